/*
 * Shows the discussion list and keeps it in step with a service through package-local broadcasts
 * that require LiveMapService.BROADCAST_PERMISSION. Setup and each swipe send a requestDiscussions
 * broadcast. The receiver, registered only between onResume and onPause, takes the reply, replaces
 * listData and calls updateListView, which sorts the list and gives the ListView a fresh adapter.
 * The menu toggles between sorting by score plus the user's vote and sorting by time.
 */
package com.velnodor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Discussions extends AppCompatActivity {
    /**
     * Replaced, not changed in place, when a reply arrives; the adapter keeps whichever list it
     * was built with.
     */
    ArrayList<Discussion> listData = new ArrayList<>();
    SwipeRefreshLayout swipeLayout;
    ListView listView;
    DiscussionsAdapter adapter;
    /**
     * True shows the highest score plus vote first, false shows the newest first; each menu
     * selection flips it.
     */
    boolean sortByScore = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discussions);
        setupToolbar();
        setupFAB();
        setupListView();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.livemap.broadcast.receiveDiscussions")) {
                // Stops the swipe spinner that onRefresh's gesture started.
                swipeLayout.setRefreshing(false);
                listData = new DiscussionList(intent.getStringExtra("content")).discussions;
                updateListView();
            }

        }
    };

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.livemap.broadcast.receiveDiscussions");
        registerReceiver(receiver, filter, LiveMapService.BROADCAST_PERMISSION, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_discussions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Flips the order on each selection; the title then names the order now shown, hot_label
        // for score and new_label for time.
        sortByScore = !sortByScore;
        if (sortByScore) {
            item.setTitle(R.string.hot_label);
            updateListView();
        } else {
            item.setTitle(R.string.new_label);
            updateListView();
        }
        return super.onOptionsItemSelected(item);
    }

    public void setupToolbar() {
        Toolbar myToolbar = findViewById(R.id.discussion_toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void onRefresh() {
        Intent intent = new Intent("com.livemap.broadcast.requestDiscussions");
        // setPackage keeps the broadcast inside this app's package.
        intent.setPackage(getPackageName());
        sendBroadcast(intent, LiveMapService.BROADCAST_PERMISSION);
    }

    public void setupListView() {
        listView = findViewById(R.id.discussions_lv);
        adapter= new DiscussionsAdapter(this, R.layout.discussions_layout, listData);
        listView.setAdapter(adapter);
        swipeLayout = findViewById(R.id.discussions_swipe);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Discussions.this.onRefresh();
            }
        });
        Intent intent = new Intent("com.livemap.broadcast.requestDiscussions");
        intent.setPackage(getPackageName());
        sendBroadcast(intent, LiveMapService.BROADCAST_PERMISSION);
    }

    public void updateListView() {
        if (sortByScore) {
            Collections.sort(listData, new Comparator<Discussion>() {
                @Override
                public int compare(Discussion o1, Discussion o2) {
                    // Sorts descending by score plus vote. For example, score 3 with vote 1 and
                    // score 5 with vote -1 both rank at 4, and Collections.sort is stable, so such
                    // ties keep their earlier order.
                    return Integer.compare(o2.score + o2.vote, o1.score + o1.vote);
                }
            });
        } else{
            Collections.sort(listData, new Comparator<Discussion>() {
                @Override
                public int compare(Discussion o1, Discussion o2) {
                    // Newest time first.
                    return o2.time.compareTo(o1.time);
                }
            });
        }
        // A new adapter is needed because the receiver may have replaced listData, and the old
        // adapter still holds the previous list.
        adapter = new DiscussionsAdapter(this, R.layout.discussions_layout, listData);
        listView.setAdapter(adapter);
    }

    public void setupFAB() {
        FloatingActionButton fab = findViewById(R.id.discussions_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Trigger create discussion activity
                Intent intent = new Intent(Discussions.this, PostDiscussion.class);
                startActivity(intent);
            }
        });
    }
}
