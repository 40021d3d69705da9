/*
 * Shows one chat and exchanges everything about it through broadcasts that require
 * LiveMapService.BROADCAST_PERMISSION. onCreate decodes the chat from the JSON extra "chatObject"
 * and builds the views. onResume registers the receiver and sends openChat; the list is filled
 * only when a receiveMessages broadcast for this chatID arrives, and that replaces its contents.
 * Sending, leaving, ending and listing participants all go out as broadcasts keyed by chatID. A
 * myID of 0 marks the host, who gets the host menu and remove buttons in the participants dialog.
 */
package com.velnodor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Chat extends AppCompatActivity {

    //views
    ListView listView;
    ChatAdapter adapter;
    TextView msgBox;
    ImageButton sendBtn;

    //data
    ArrayList<Message> listData;
    ChatObject chatObject;
    /**
     * Tint resources indexed by the palette number myID % 6; the six entries cover every index a
     * non-negative ID yields.
     */
    int[] colors = {R.color.blue, R.color.red, R.color.purple, R.color.orange, R.color.green, R.color.grey};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        Bundle extras = getIntent().getExtras();
        // ChatObject throws IllegalArgumentException on malformed JSON, so a bad extra makes
        // activity creation fail here.
        chatObject = new ChatObject(extras.getString("chatObject"));

        // Palette number for this user, e.g. myID 8 gives 2; it picks both the tint resource and
        // the toolbar hex colour.
        int color = chatObject.myID % 6;

        setupChat(color);
        setupToolbar(chatObject.title, color);

        // setupListView must run before the receiver is registered in onResume, because
        // updateListView uses the adapter and list view it creates.
        setupListView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver listens only while the activity is resumed, so broadcasts sent while it is
        // paused are missed; openChat is sent again on every resume.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.livemap.broadcast.newMsg");
        filter.addAction("com.livemap.broadcast.leftChat");
        filter.addAction("com.livemap.broadcast.receiveMessages");
        filter.addAction("com.livemap.broadcast.receiveChats");
        filter.addAction("com.livemap.broadcast.receiveChatList");
        // Only senders holding the permission reach this receiver. onPause unregisters it, so the
        // two calls must stay paired.
        registerReceiver(receiver, filter, LiveMapService.BROADCAST_PERMISSION, null);

        Intent intent = new Intent("com.livemap.broadcast.openChat");
        intent.putExtra("chatID", chatObject.chatID);

        // Announces this chat as open; the list changes only when a later receiveMessages
        // broadcast carries this chatID.
        sendBroadcast(intent, LiveMapService.BROADCAST_PERMISSION);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // myID 0 is treated as the host, the same test that sets isHost for the participants
        // dialog.
        if (chatObject.myID == 0)
            getMenuInflater().inflate(R.menu.menu_chat_host, menu);

        else
            getMenuInflater().inflate(R.menu.menu_chat, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        // Each item sends a broadcast carrying only chatID. None of them finishes the activity
        // here; it closes when a leftChat broadcast for this chat arrives.
        switch (menuItem.getItemId()) {
            case R.id.leave_btn:
                intent = new Intent("com.livemap.broadcast.leaveChat");
                intent.putExtra("chatID", chatObject.chatID);
                sendBroadcast(intent, LiveMapService.BROADCAST_PERMISSION);
                return true;
            case R.id.end_btn:
                intent = new Intent("com.livemap.broadcast.endChat");
                intent.putExtra("chatID", chatObject.chatID);
                sendBroadcast(intent, LiveMapService.BROADCAST_PERMISSION);
                return true;
            // The dialog is shown only when a receiveChatList broadcast for this chat reaches the
            // receiver.
            case R.id.participants:
                intent = new Intent("com.livemap.broadcast.requestChatList");
                intent.putExtra("chatID", chatObject.chatID);
                sendBroadcast(intent, LiveMapService.BROADCAST_PERMISSION);
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    public void setupChat(int color) {
        msgBox = findViewById(R.id.msg_box);
        // MULTIPLY tints the existing background drawable with the user's palette colour rather
        // than replacing it.
        msgBox.getBackground().setColorFilter(ContextCompat.getColor(getApplicationContext(), colors[color]), PorterDuff.Mode.MULTIPLY);

        sendBtn = findViewById(R.id.send_btn);
        sendBtn.setColorFilter(ContextCompat.getColor(getApplicationContext(), colors[color]), PorterDuff.Mode.MULTIPLY);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty text is ignored. The sent message is not added to the list here; the list
                // changes only through updateListView.
                if (!msgBox.getText().toString().equals("")) {
                    Intent intent = new Intent("com.livemap.broadcast.sendMsg");
                    intent.putExtra("chatID", chatObject.chatID);
                    intent.putExtra("ID", chatObject.myID);
                    intent.putExtra("message", msgBox.getText().toString());
                    sendBroadcast(intent, LiveMapService.BROADCAST_PERMISSION);

                    msgBox.setText("");
                }
            }
        });
    }

    public void setupToolbar(String title, int color) {
        Toolbar toolbar = findViewById(R.id.chat_toolbar);
        setTitle(title);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Indexed by the same palette number as the colors field, so both arrays need six entries.
        String[] colour = {"#1976d2", "#d32f2f", "#512da8", "#e64a19", "#388e3c", "#455a64"};
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(colour[color])));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Up navigation only closes the activity; no leaveChat broadcast is sent.
                finish();
            }
        });
    }

    public void setupListView() {
        listView = findViewById(R.id.chat_lv);
        listData = new ArrayList<>();

        // The adapter keeps listData as its backing list; later updates go through the adapter's
        // clear and addAll rather than swapping that list.
        adapter = new ChatAdapter(Chat.this, R.layout.chat_layout_sent, listData, chatObject.myID);
        listView.setAdapter(adapter);
        // On the still-empty list this selects -1; scrolling to the last row happens in
        // updateListView.
        listView.setSelection(adapter.getCount() - 1);
    }

    public void updateListView(ArrayList<Message> messages) {
        // Only the field is reassigned. The adapter still holds the list from setupListView, so
        // clear and addAll are what change the display.
        listData = messages;

        adapter.clear();
        adapter.addAll(listData);
        adapter.notifyDataSetChanged();

        // Posted so the scroll runs after the list view has taken in the new items; getCount() - 1
        // is the last row.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.smoothScrollToPosition(listView.getCount() - 1);
            }
        });
    }

    /**
     * Dialog listing participants by their position in the list, with remove buttons when the
     * viewer is the host.
     */
    public static class Participants extends DialogFragment {

        ListView listView;
        ArrayList<String> participants;
        boolean isHost;
        String chatID;

        /**
         * The values are passed in an arguments Bundle so the framework can recreate the fragment
         * and onCreateDialog can still read them.
         */
        static Participants newInstance(ArrayList<String> participants, boolean isHost, String chatID) {
            Participants f = new Participants();
            Bundle args = new Bundle();
            args.putStringArrayList("participants", participants);
            args.putBoolean("isHost", isHost);
            args.putString("chatID", chatID);
            f.setArguments(args);

            return f;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            participants = getArguments().getStringArrayList("participants");
            isHost = getArguments().getBoolean("isHost");
            chatID = getArguments().getString("chatID");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
            listView = new ListView(getActivity());
            listView.setPadding(20, 20, 20, 20);

            ParticipantsAdapter adapter = new ParticipantsAdapter(getContext(), R.layout.participants_layout, participants, isHost, chatID);
            listView.setAdapter(adapter);

            // The empty handler is enough, because pressing an AlertDialog button dismisses the
            // dialog by itself.
            builder.setView(listView).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });

            return builder.create();
        }

        class ParticipantsAdapter extends ArrayAdapter<String> {
            boolean isHost;
            String chatID;

            ParticipantsAdapter(Context context, int layout, List<String> list, boolean isHost, String chatID) {
                super(context, layout, list);
                this.isHost = isHost;
                this.chatID = chatID;
            }

            @SuppressLint({"InflateParams", "SetTextI18n"})
            @NonNull
            @Override
            public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

                //Get participant
                final String participant = getItem(position);

                // Check if an existing view is being reused, otherwise inflate the view
                final ViewHolder viewHolder;

                if (convertView == null) {
                    viewHolder = new ViewHolder();
                    LayoutInflater inflater = LayoutInflater.from(getContext());

                    convertView = inflater.inflate(R.layout.participants_layout, null);
                    viewHolder.IDTV = convertView.findViewById(R.id.IDTV);
                    viewHolder.remove = convertView.findViewById(R.id.remove);

                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                viewHolder.IDTV.setText(Integer.toString(position));

                int[] colors = {R.color.blue, R.color.red, R.color.purple, R.color.orange, R.color.green, R.color.grey};
                viewHolder.IDTV.getBackground().setColorFilter(ContextCompat.getColor(getContext(), colors[position % 6]), PorterDuff.Mode.MULTIPLY);

                // The row position is the participant number shown. Row 0 shows the op label and
                // the others their index; for example, row 7 shows 7 tinted with palette slot 1.
                if (position == 0)
                    viewHolder.IDTV.setText(R.string.op);

                else viewHolder.IDTV.setText(Integer.toString(position));

                // Numbers from 100 up get size 20, all others size 14.
                if (position > 99)
                    viewHolder.IDTV.setTextSize(20);
                else viewHolder.IDTV.setTextSize(14);

                //a reused row starts as a new one
                viewHolder.remove.setEnabled(true);
                viewHolder.remove.setText("");

                // Only the host gets a remove label and handler. The click sends the captured
                // participant string as userID with this chatID and then closes the dialog.
                if (isHost) {
                    viewHolder.remove.setText(R.string.remove);
                    viewHolder.remove.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent("com.livemap.broadcast.removeUser");
                            intent.putExtra("userID", participant);
                            intent.putExtra("chatID", chatID);
                            getActivity().sendBroadcast(intent, LiveMapService.BROADCAST_PERMISSION);

                            dismiss();
                        }
                    });
                }

                // Row 0 can never be removed, even by the host. These checks come after the host
                // block so they override its label.
                if (position == 0) {
                    viewHolder.remove.setEnabled(false);
                    viewHolder.remove.setText("");
                }

                // An empty string marks a participant who left. The entry still holds its
                // position, so the rows after it keep their numbers.
                if (participant.isEmpty()) {
                    viewHolder.remove.setEnabled(false);
                    viewHolder.remove.setText("Left Chat");
                }

                // The holder is stored on every pass so a recycled row can reuse its looked-up
                // views.
                convertView.setTag(viewHolder);

                return convertView;
            }

            private class ViewHolder {
                private TextView IDTV;
                private Button remove;
            }
        }

    }

    /**
     * Each branch tests the action with Objects.equals, so a null action matches none. The
     * chat-specific actions also require the chatID extra to equal this chat's ID.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (Objects.equals(intent.getAction(), "com.livemap.broadcast.leftChat") && intent.getStringExtra("chatID").equals(chatObject.chatID)) {
                Toast.makeText(context, R.string.chatended, Toast.LENGTH_SHORT).show();
                finish();
            }

            // A new message in any chat makes this activity send openChat for its own chat again
            // instead of adding the message itself.
            if (Objects.equals(intent.getAction(), "com.livemap.broadcast.newMsg")) {
                Intent openChat = new Intent("com.livemap.broadcast.openChat");
                openChat.putExtra("chatID", chatObject.chatID);
                sendBroadcast(openChat, LiveMapService.BROADCAST_PERMISSION);
            }

            if (Objects.equals(intent.getAction(), "com.livemap.broadcast.receiveMessages") && intent.getStringExtra("chatID").equals(chatObject.chatID)) {
                ArrayList<Message> messages = new ArrayList<>();
                // Each string is one serialised Message, and the whole parsed list replaces what
                // is displayed.
                for (String message : intent.getStringArrayListExtra("messages")) {
                    messages.add(new Message(message));
                }

                updateListView(messages);
            }

            // Parsed chats go to every attached UserMenu fragment, such as one opened by tapping a
            // sender badge; with none attached, nothing happens.
            if (Objects.equals(intent.getAction(), "com.livemap.broadcast.receiveChats")) {
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                for (Fragment fragment : fragments) {
                    if (fragment instanceof UserMenu) {
                        ArrayList<ChatObject> chats = new ArrayList<>();
                        for (String chat : intent.getStringArrayListExtra("chats")) {
                            chats.add(new ChatObject(chat));
                        }

                        ((UserMenu) fragment).showExistingChats(chats);
                    }
                }
            }

            if (Objects.equals(intent.getAction(), "com.livemap.broadcast.receiveChatList") && intent.getStringExtra("chatID").equals(chatObject.chatID)) {
                FragmentManager fm = getSupportFragmentManager();
                // myID 0 sets isHost, which makes the dialog show remove buttons.
                Participants participants = Participants.newInstance(intent.getStringArrayListExtra("list"), chatObject.myID == 0, chatObject.chatID);
                participants.show(fm, "participants");
            }
        }
    };
}
