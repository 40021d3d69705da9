/*
 * Shows the map centre and the last search's results, and turns menu taps, typed queries and
 * result taps into permissioned broadcasts for LiveMapService or into other screens. Answers
 * arrive as broadcasts to the receiver, which is registered only between onResume and onPause. A
 * searchResults answer replaces searchResults and rebuilds trie, which feeds the query
 * suggestions, and the results list is then redrawn from them. The list's rows and the
 * searchResults lists must stay in the same order, since a tapped row is mapped back to its item
 * by position alone.
 */
package com.velnodor;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Objects;

/**
 * The map screen. The project has no map library, so this screen stands in for the map renderer
 * with a plain one: it keeps the map centre, lists what the last search found (user matches, pins
 * and ads) and offers the searches and the other screens.
 */
public class Main extends AppCompatActivity {

    //map centre
    double latitude, longitude;
    /**
     * Replaced as a whole on each searchResults broadcast; the row tap handler reads its three
     * lists by position.
     */
    SearchResults searchResults = new SearchResults();
    /**
     * Built from the current results' suggestions and used only to fill the suggestion list as the
     * user types.
     */
    Trie trie = new Trie();

    TextView centerTv;
    EditText queryEt;
    ArrayAdapter<String> suggestionsAdapter, resultsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        // Started on every create. Only the dataDeleted broadcast stops it from this screen.
        startService(new Intent(this, LiveMapService.class));

        //start where Terms put the map, until the service finds the device
        centerTv = findViewById(R.id.center_tv);
        // The coordinates are stored as strings; with none stored, the centre starts at 0, 0.
        SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        setCenter(Double.parseDouble(settings.getString("latitude", "0")),
                Double.parseDouble(settings.getString("longitude", "0")));

        setupQuery();
        setupResults();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.livemap.broadcast.searchResults");
        filter.addAction("com.livemap.broadcast.centerMap");
        filter.addAction("com.livemap.broadcast.dataDeleted");
        filter.addAction("com.livemap.broadcast.receiveChats");
        // Registered only while resumed, so broadcasts sent while another screen is in front are
        // not seen here. Only senders that hold BROADCAST_PERMISSION can reach it.
        registerReceiver(receiver, filter, LiveMapService.BROADCAST_PERMISSION, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that was never
        // registered would throw.
        unregisterReceiver(receiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // Repeats the search without any coordinates, unlike search_area, which sends the
                // current map centre.
                sendBroadcast(new Intent("com.livemap.broadcast.search"), LiveMapService.BROADCAST_PERMISSION);
                return true;
            case R.id.search_area:
                Intent area = new Intent("com.livemap.broadcast.searchArea");
                area.putExtra("latitude", latitude);
                area.putExtra("longitude", longitude);
                sendBroadcast(area, LiveMapService.BROADCAST_PERMISSION);
                return true;
            case R.id.discussions:
                startActivity(new Intent(this, Discussions.class));
                return true;
            case R.id.messages:
                startActivity(new Intent(this, Messages.class));
                return true;
            case R.id.interests:
                startActivity(new Intent(this, Search.class));
                return true;
            case R.id.drop_pin:
                // With isPin set to true, the camera sends its photo or video on to DropPin
                // instead of back here.
                Intent camera = new Intent(this, Camera.class);
                camera.putExtra("isPin", true);
                startActivity(camera);
                return true;
            case R.id.delete_data:
                // The dataDeleted broadcast, handled in the receiver, is what then stops the
                // service and returns to Terms.
                sendBroadcast(new Intent("com.livemap.broadcast.deleteData"), LiveMapService.BROADCAST_PERMISSION);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The only place the centre changes, so the stored fields and the shown text always agree;
     * R.string.mapcenter is formatted with the two doubles.
     */
    void setCenter(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        centerTv.setText(getString(R.string.mapcenter, latitude, longitude));
    }

    //the query field suggests from the results' suggestions and searches at the map centre
    public void setupQuery() {
        queryEt = findViewById(R.id.query_et);
        ListView suggestionsLv = findViewById(R.id.suggestions_lv);
        suggestionsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        suggestionsLv.setAdapter(suggestionsAdapter);
        queryEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cleared on every edit, so emptying the field leaves no suggestions shown.
                suggestionsAdapter.clear();
                if (s.length() > 0) {
                    // At most five trie entries that start with the typed text.
                    suggestionsAdapter.addAll(trie.startsWith(s.toString(), 5));
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        queryEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action with non-empty text starts a search; returning
                // false for anything else leaves it to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && queryEt.getText().length() != 0) {
                    specificSearch(queryEt.getText().toString());
                    return true;
                }
                return false;
            }
        });
        suggestionsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a suggestion fills the field, which runs the text watcher again, and
                // then searches for that suggestion right away.
                String query = suggestionsAdapter.getItem(position);
                queryEt.setText(query);
                specificSearch(query);
            }
        });
    }

    void specificSearch(String query) {
        // The query is searched around the map centre, not the device's own location.
        Intent intent = new Intent("com.livemap.broadcast.specificSearch");
        intent.putExtra("query", query);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        sendBroadcast(intent, LiveMapService.BROADCAST_PERMISSION);
    }

    //one row per user match, then per pin, then per ad, as the results hold them
    public void setupResults() {
        ListView resultsLv = findViewById(R.id.results_lv);
        resultsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        resultsLv.setAdapter(resultsAdapter);
        resultsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are user matches first, then pins, then ads, so the position is offset by
                // the earlier counts. With 2 matches and 3 pins, position 4 is pin 2 and position
                // 5 is ad 0.
                int matches = searchResults.userMatches.size();
                int pins = searchResults.pins.size();
                if (position < matches) {
                    UserMatch match = searchResults.userMatches.get(position);
                    UserMenu.newInstance(match.userID, match.toString())
                            .show(getSupportFragmentManager(), "user_menu");
                } else if (position < matches + pins) {
                    Intent intent = new Intent(Main.this, Comments.class);
                    intent.putExtra("hostID", searchResults.pins.get(position - matches).hostID);
                    startActivity(intent);
                } else {
                    showAd(searchResults.advertisements.get(position - matches - pins));
                }
            }
        });
    }

    public void updateResults() {
        // Rebuilt in the same order the tap handler assumes; the adapter updates the list on each
        // add.
        resultsAdapter.clear();
        for (UserMatch match : searchResults.userMatches) {
            resultsAdapter.add(getString(R.string.usermatch, TextUtils.join(", ", match.queries)));
        }
        for (Pin pin : searchResults.pins) {
            resultsAdapter.add(getString(R.string.pinresult, pin.description));
        }
        for (Advertisement ad : searchResults.advertisements) {
            resultsAdapter.add(getString(R.string.adresult, ad.description));
        }
    }

    //a tap on an ad counts as a click and shows it; its link counts again and opens it
    void showAd(final Advertisement ad) {
        // Viewing an ad counts as a click before the dialog opens, whether or not the link is then
        // followed.
        Intent click = new Intent("com.livemap.broadcast.clickAd");
        click.putExtra("adID", ad.adID);
        sendBroadcast(click, LiveMapService.BROADCAST_PERMISSION);
        new AlertDialog.Builder(this, R.style.AlertDialogCustom)
                .setMessage(ad.description + "\n" + ad.link)
                .setPositiveButton(R.string.openlink, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Following the link sends a second, separate clickAdLink broadcast with
                        // the same ID before WebBrowser opens.
                        Intent clickLink = new Intent("com.livemap.broadcast.clickAdLink");
                        clickLink.putExtra("adID", ad.adID);
                        sendBroadcast(clickLink, LiveMapService.BROADCAST_PERMISSION);
                        Intent browser = new Intent(Main.this, WebBrowser.class);
                        browser.putExtra("title", ad.description);
                        browser.putExtra("URL", ad.link);
                        startActivity(browser);
                    }
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    /**
     * Each action is tested in turn, and only the branch that matches the intent's action runs.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "com.livemap.broadcast.searchResults")) {
                try {
                    // A failed parse returns early, so the old results, trie and rows all stay as
                    // they were.
                    searchResults = new SearchResults(intent.getStringExtra("content"));
                } catch (IllegalArgumentException e) {
                    //a malformed answer leaves the last results shown
                    return;
                }
                // A fresh trie, so suggestions from earlier results do not linger.
                trie = new Trie();
                trie.insert(searchResults.suggestions);
                updateResults();
            }
            if (Objects.equals(intent.getAction(), "com.livemap.broadcast.centerMap")) {
                // A missing extra keeps that coordinate at its current value.
                setCenter(intent.getDoubleExtra("latitude", latitude),
                        intent.getDoubleExtra("longitude", longitude));
            }
            if (Objects.equals(intent.getAction(), "com.livemap.broadcast.dataDeleted")) {
                // Deleting the data ends the session: the service stops, Terms opens as on a first
                // run, and this screen closes.
                stopService(new Intent(Main.this, LiveMapService.class));
                startActivity(new Intent(Main.this, Terms.class));
                finish();
            }
            if (Objects.equals(intent.getAction(), "com.livemap.broadcast.receiveChats")) {
                //pass the existing chats to an open UserMenu
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    // Each open UserMenu gets its own list, built from the chat JSON strings.
                    if (fragment instanceof UserMenu) {
                        ArrayList<ChatObject> chats = new ArrayList<>();
                        for (String chat : intent.getStringArrayListExtra("chats")) {
                            chats.add(new ChatObject(chat));
                        }
                        ((UserMenu) fragment).showExistingChats(chats);
                    }
                }
            }
        }
    };
}
