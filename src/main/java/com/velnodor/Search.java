/*
 * Loads the saved searches through SearchContainer from the "searches" string in the "settings"
 * preferences and shows them in a list. The floating button opens SearchFragment to add a search,
 * and tapping a row opens it to edit or delete that row. Both paths install a dismiss listener
 * that reloads the list once the dialog closes, because the fragment writes its changes straight
 * to preferences.
 */
package com.velnodor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the saved searches and lets the user add, edit or delete them.
 * The searches are stored in a JSON, which is then saved as a string in SharedPreferences.
 */

public class Search extends AppCompatActivity {
    ArrayList<SearchObject> listData;
    ListView listView;
    SearchAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        setupToolbar();
        setupFAB();
        setupListView();
    }

    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.search_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    public void setupFAB() {
        FloatingActionButton FAB = findViewById(R.id.searches_fab);
        FAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getSupportFragmentManager();
                // Index -1 tells SearchFragment to create a new search.
                SearchFragment newSearch = SearchFragment.newInstance("", -1);
                newSearch.show(fm, "search_fragment");
                // Runs the show transaction now, so the fragment has built its dialog and
                // getDialog is not null on the next line.
                fm.executePendingTransactions();
                newSearch.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Setting this listener replaces the one DialogFragment installed on its
                        // dialog, so the fragment's own dismiss handling is forwarded here first.
                        newSearch.onDismiss(dialog);
                        // Preferences edited with apply() are visible in memory at once, so this
                        // reload sees the change.
                        updateListView();
                    }
                });
            }
        });
    }

    public void setupListView() {
        listView = findViewById(R.id.searches);
        SharedPreferences preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        String searchesJson = preferences.getString("searches", "");
        SearchContainer container = new SearchContainer(searchesJson);
        // Row positions equal indices in the container's parallel lists, because getObjectArray
        // keeps their order.
        listData = container.getObjectArray();
        adapter = new SearchAdapter(this, R.layout.searches_layout, listData);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FragmentManager fm = getSupportFragmentManager();
                // The row position is passed as the index, which SearchFragment uses to load, save
                // or delete that entry.
                SearchFragment newSearch = SearchFragment.newInstance("", position);
                newSearch.show(fm, "search_fragment");
                fm.executePendingTransactions();
                newSearch.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        newSearch.onDismiss(dialog);
                        updateListView();
                    }
                });
            }
        });
    }

    public void updateListView() {
        SharedPreferences preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        String searchesJson = preferences.getString("searches", "");
        SearchContainer container = new SearchContainer(searchesJson);
        listData = container.getObjectArray();
        // The adapter was built on the previous list, so it is cleared and refilled rather than
        // pointed at the new list.
        adapter.clear();
        adapter.addAll(listData);
        adapter.notifyDataSetChanged();
    }
}
