/*
 * Lists the user's chats and keeps the list current while the screen is visible. onResume
 * registers a receiver for new-message, chat-list and left-chat broadcasts, then asks for the chat
 * list. A new message or a left chat triggers another request, and each chat-list reply rebuilds
 * the list. Tapping a row opens Chat with that chat serialized as text. onPause unregisters the
 * receiver, so updates arrive only between onResume and onPause.
 */
package com.velnodor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Objects;

public class Messages extends AppCompatActivity {
    ListView listView;
    MessagesAdapter adapter;
    ArrayList<ChatObject> listData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        // inflate toolbar
        setupToolbar();

        // setup chat list and listener
        setupListView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // setup intent filter
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.livemap.broadcast.newMsg");
        intentFilter.addAction("com.livemap.broadcast.receiveChats");
        intentFilter.addAction("com.livemap.broadcast.leftChat");

        // register receivers
        registerReceiver(receiver, intentFilter, LiveMapService.BROADCAST_PERMISSION, null);

        requestChats();
    }

    private void requestChats() {
        Intent getChats = new Intent("com.livemap.broadcast.getChats");
        getChats.setPackage(getPackageName());
        sendBroadcast(getChats, LiveMapService.BROADCAST_PERMISSION);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // would throw.
        unregisterReceiver(receiver);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "com.livemap.broadcast.newMsg")) {
                requestChats();
            }

            if (Objects.equals(intent.getAction(), "com.livemap.broadcast.receiveChats")) {
                ArrayList<ChatObject> chatObjects = new ArrayList<>();
                ArrayList<String> chats = intent.getStringArrayListExtra("chats");

                // Each string is handed to ChatObject's String constructor, keeping the order of
                // the received list.
                for (String chat: chats) {
                    chatObjects.add(new ChatObject(chat));
                }

                updateListView(chatObjects);
            }

            if (Objects.equals(intent.getAction(), "com.livemap.broadcast.leftChat")) {
                requestChats();
            }
        }
    };

    public void setupToolbar() {
        // inflate actionbar/toolbar
        Toolbar actionToolbar = findViewById(R.id.messages_toolbar);
        setSupportActionBar(actionToolbar);

        // home button
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        actionToolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                }
        );
    }

    public void setupListView() {
        listView = findViewById(R.id.messages);
        // Starts empty, so the screen shows no rows until the first chat list arrives.
        listData = new ArrayList<>();
        adapter = new MessagesAdapter(this, R.layout.messages_layout, listData);
        listView.setAdapter(adapter);
    }

    public void updateListView(ArrayList<ChatObject> chats) {
        listData = chats;
        // A new adapter is built for every reply rather than updating the old one. listData is
        // reassigned so that clicks index into the list currently shown.
        adapter = new MessagesAdapter(this, R.layout.messages_layout, listData);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(Messages.this, Chat.class);
                Bundle b = new Bundle();
                // The chat is passed as its toString text under chatObject, for Chat to rebuild.
                b.putString("chatObject", listData.get(position).toString());
                intent.putExtras(b);
                startActivity(intent);
            }
        });
    }
}
