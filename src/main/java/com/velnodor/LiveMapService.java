/*
 * Runs as a background Android service that sits between the app's screens and a server
 * connection, relaying requests and replies as permission-guarded broadcasts. Screens broadcast
 * actions such as search, sendMsg or dropPin. A single receiver turns each one into a
 * SocketMessage sent through socketClient, in most branches only while its running flag is set,
 * and shows a toast otherwise. Replies come back as server.receive broadcasts whose type picks a
 * local action: storing chats and messages in the encrypted SQLCipher database, posting
 * notifications, or rebroadcasting content to the screens. onCreate sets up the UUID, database,
 * receiver and connection that every handler relies on, and onDestroy releases them.
 */
package com.velnodor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class LiveMapService extends Service {

    //communication with native keys library
    static {
        // The library is loaded when the class initializes, before any instance exists. This order
        // is required because the field initializers below call the native getDBPass and
        // getServerAddress while the service object is being constructed.
        System.loadLibrary("keys");
    }

    //only holders of this signature permission (this app) send or receive its broadcasts
    static final String BROADCAST_PERMISSION = "com.velnodor.permission.BROADCAST";

    //variables
    String databasePassword = getDBPass();
    /**
     * Both strings come from the native library at construction. serverAddress is reused for every
     * new SocketClient, including the delayed reconnect, and databasePassword opens db in
     * onCreate.
     */
    String serverAddress = getServerAddress();
    /**
     * Per-install user ID, read from or created in the settings preferences in onCreate. It is the
     * second argument of every outgoing SocketMessage and decides in insertMsg whether a stored
     * message leaves its chat unread.
     */
    String UUID;
    /**
     * Replaced with a new instance on each reconnect attempt, so the handlers always read whatever
     * client the field currently holds. Its running flag gates most outgoing requests.
     */
    protected SocketClient socketClient;
    /**
     * Supplies the coordinates sent with searches, discussions and pins. Callers check
     * canGetLocation and call getLocation before reading latitude and longitude.
     */
    GPSTracker gpsTracker;
    DatabaseHelper databaseHelper;
    /**
     * Writable encrypted database, opened in onCreate and closed in onDestroy. The chat helpers
     * below all use it, and the readers take column index 1 of each row as the JSON text to
     * rebuild objects from.
     */
    SQLiteDatabase db;
    NotificationManager notificationManager;
    /**
     * Created while the service is instantiated on the main thread, so the delayed reconnect also
     * runs there. onDestroy removes any pending reconnect through this handler.
     */
    Handler handler = new Handler();

    /**
     * One receiver handles every action registered in onCreate. Each action is tested by its own
     * independent if, and since the action strings differ, at most one branch matches a given
     * intent.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver(){
        // Runs on the main thread for each broadcast. Server replies arrive as server.receive,
        // with the raw message text in the content extra and any binary payload in attachment; all
        // other actions come from the app's screens.
        public void onReceive(Context context, Intent intent) {
    //receive from server
    if (Objects.equals(intent.getAction(), "com.livemap.broadcast.server.receive")) {
        // The content extra is parsed into type, sender and content. The type string selects which
        // of the branches below runs, and a type that matches none of them is ignored.
        SocketMessage socketMessage =
                new SocketMessage(intent.getStringExtra("content"));
        if(intent.hasExtra("attachment")){
            // Attachment bytes travel as a separate extra and are copied onto the parsed message,
            // so the picture and media branches below can forward them.
            socketMessage.attachment = intent.getByteArrayExtra("attachment");
        }
        //announcements
        if(socketMessage.type.equals("announce")){
            // Announcements reuse the sender field as the notification title and the content as
            // its text.
            createAnnouncement(context, socketMessage.sender,
                    socketMessage.content);
        }
        //search results
        if(socketMessage.type.equals("searchResults")){
            //send content to map
            Intent i = new Intent("com.livemap.broadcast.searchResults");
            i.putExtra("content", socketMessage.content);
            // Like every broadcast in this service, it is sent with BROADCAST_PERMISSION, so only
            // receivers holding that permission get the results.
            sendBroadcast(i, BROADCAST_PERMISSION);
        }
        //new chats
        if(socketMessage.type.equals("receiveChat")){
            // A chat this user was added to. Its JSON carries the chat and its latest message, and
            // insertChat stores both as separate rows.
            ChatObject chatObject = new ChatObject(socketMessage.content);
            insertChat(chatObject);
            SharedPreferences settings =
                    getSharedPreferences("settings", Context.MODE_PRIVATE);
            // The notify setting defaults to on when it was never saved. A new chat raises a
            // notification only if it also arrives marked unread.
            if(settings.getBoolean("notify", true)){
                if(chatObject.unRead) {
                    createChatNotification(chatObject, chatObject.title, chatObject.lastMessage);
                }
            }
            // Screens are told to reload their chat lists even when no notification is shown.
            Intent i = new Intent("com.livemap.broadcast.newMsg");
            sendBroadcast(i, BROADCAST_PERMISSION);
        }
        //chat lists
        if(socketMessage.type.equals("receiveChatList")){
            //send content to activity
            Intent i = new Intent("com.livemap.broadcast.receiveChatList");
            i.putExtra("chatID", socketMessage.sender);
            // A split limit of -1 keeps trailing empty entries. For example, content "a,b," yields
            // [a, b, ""], and empty content yields a list holding one empty string rather than an
            // empty list.
            i.putExtra("list",
                    new ArrayList<>(
                            Arrays.asList(socketMessage.content.split(",", -1))
            ));
            sendBroadcast(i, BROADCAST_PERMISSION);
        }
        //new msgs
        if(socketMessage.type.equals("receiveMsg")){
            // A message for a chat that is not stored locally is dropped entirely: nothing is
            // saved, notified or broadcast.
            ChatObject chatObject = getChatObject(socketMessage.sender);
            if(chatObject != null){
                Message msg = new Message(socketMessage.content);
                // insertMsg also rewrites the chat's last message and unread flag before the
                // notification below is built.
                insertMsg(socketMessage.sender, msg);
                SharedPreferences settings =
                        getSharedPreferences("settings", Context.MODE_PRIVATE);
                if(settings.getBoolean("notify", true)){
                    // Unlike a new chat, every incoming message notifies whenever the setting is
                    // on. createChatNotification itself skips messages whose ID is negative.
                    createChatNotification(chatObject, chatObject.title, msg);
                }
                Intent i = new Intent("com.livemap.broadcast.newMsg");
                sendBroadcast(i, BROADCAST_PERMISSION);
            }
        }
        //leaving chat
        if(socketMessage.type.equals("leaveChat")){
            // When the server reports a chat as left, the chat and all of its messages are removed
            // from the local database.
            deleteChat(socketMessage.sender);
            //delete notification if app was closed
            cancelChatNotification(socketMessage.sender);
            Intent i = new Intent("com.livemap.broadcast.leftChat");
            i.putExtra("chatID", socketMessage.sender);
            sendBroadcast(i, BROADCAST_PERMISSION);
        }

        //discussions
        if(socketMessage.type.equals("receiveDiscussions")){
            //send content to map
            Intent i = new Intent("com.livemap.broadcast.receiveDiscussions");
            i.putExtra("content", socketMessage.content);
            sendBroadcast(i, BROADCAST_PERMISSION);
        }
        if(socketMessage.type.equals("receiveDiscussionThread")){
            //send content to comments
            Intent i = new Intent("com.livemap.broadcast.receiveDiscussionThread");
            i.putExtra("content", socketMessage.content);
            sendBroadcast(i, BROADCAST_PERMISSION);
        }
        if(socketMessage.type.equals("discussionDeleted")){
            //send content to comments
            Intent i = new Intent("com.livemap.broadcast.discussionDeleted");
            // In deletion replies the ID travels in the sender field, while picture and media
            // replies carry their ID in content.
            i.putExtra("discussionID", socketMessage.sender);
            sendBroadcast(i, BROADCAST_PERMISSION);
        }
        if(socketMessage.type.equals("receivePinThread")){
            //send content to comments
            Intent i = new Intent("com.livemap.broadcast.receivePinThread");
            i.putExtra("content", socketMessage.content);
            sendBroadcast(i, BROADCAST_PERMISSION);
        }
        if(socketMessage.type.equals("pinDeleted")){
            //send content to comments
            Intent i = new Intent("com.livemap.broadcast.pinDeleted");
            i.putExtra("hostID", socketMessage.sender);
            sendBroadcast(i, BROADCAST_PERMISSION);
        }
        if(socketMessage.type.equals("receiveDiscussionPic")){
            Intent i = new Intent("com.livemap.broadcast.receiveDiscussionPic");
            i.putExtra("discussionID", socketMessage.content);
            // The pic extra is added only when bytes arrived, so receivers can check for its
            // presence.
            if(socketMessage.attachment != null){
                i.putExtra("pic", socketMessage.attachment);
            }
            sendBroadcast(i, BROADCAST_PERMISSION);
        }
        if(socketMessage.type.equals("receivePinPic")){
            Intent i = new Intent("com.livemap.broadcast.receivePinPic");
            i.putExtra("hostID", socketMessage.content);
            i.putExtra("media", socketMessage.attachment);
            sendBroadcast(i, BROADCAST_PERMISSION);
        }
        if(socketMessage.type.equals("receivePinVid")){
            Intent i = new Intent("com.livemap.broadcast.receivePinVid");
            i.putExtra("hostID", socketMessage.content);
            i.putExtra("media", socketMessage.attachment);
            sendBroadcast(i, BROADCAST_PERMISSION);
        }
        if(socketMessage.type.equals("notifyComment")){
            SharedPreferences settings =
                    getSharedPreferences("settings", Context.MODE_PRIVATE);
            if(settings.getBoolean("notify", true)){
                // The sender field holds the thread ID and content holds the notification text.
                // The ID also decides, in createCommentNotification, whether the thread is treated
                // as a discussion or a pin.
                createCommentNotification(socketMessage.sender, socketMessage.content);
            }
            //refresh comment thread
            Intent i = new Intent("com.livemap.broadcast.newComment");
            // The refresh broadcast goes out whether or not a notification was shown.
            i.putExtra("threadID", socketMessage.sender);
            sendBroadcast(i, BROADCAST_PERMISSION);
        }
        if(socketMessage.type.equals("dataDeleted")){
            // Clearing every preference also removes the stored UUID and the notify and search
            // settings, so the next onCreate generates a new UUID. The UUID field in memory keeps
            // its value until then.
            getApplicationContext().getSharedPreferences("settings",
                    Context.MODE_PRIVATE).edit().clear().apply();
            // Empties both the chats and messages tables.
            deleteAll();
            Intent i = new Intent("com.livemap.broadcast.dataDeleted");
            sendBroadcast(i, BROADCAST_PERMISSION);
        }
    }

    //from socket
    if (Objects.equals(intent.getAction(), "com.livemap.broadcast.server.status")) {
        // The connection reports its state here. When running, a search broadcast is sent, which
        // this same receiver picks up to run a fresh location search.
        if(intent.getBooleanExtra("running", false)){
            //refresh search
            Intent searchIntent =
                    new Intent("com.livemap.broadcast.search");
            sendBroadcast(searchIntent, BROADCAST_PERMISSION);
        } else{
            //attempt to reconnect
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After 3000 ms a new SocketClient replaces the current one. Each not-running
                    // status that reaches this branch schedules one more attempt three seconds
                    // later, and onDestroy removes an attempt that is still pending.
                    socketClient = new SocketClient(serverAddress, 1111,
                            UUID, LiveMapService.this);
                }
            }, 3000);
        }
    }

    //from activities
    if(Objects.equals(intent.getAction(), "com.livemap.broadcast.search")) {
        //get user coordinates for search
        if (gpsTracker.canGetLocation()) {
            // getLocation refreshes the tracker's fix. The map is recentred on that fix even when
            // the search cannot be sent.
            gpsTracker.getLocation();
            //tell the map to move to the new location
            Intent i = new Intent("com.livemap.broadcast.centerMap");
            i.putExtra("latitude", gpsTracker.getLatitude());
            i.putExtra("longitude", gpsTracker.getLongitude());
            sendBroadcast(i, BROADCAST_PERMISSION);

            //only send if connected
            if (socketClient.running) {
                //send searchContainer to the server
                SharedPreferences settings = getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
                // The saved searches string seeds the container, and both display flags default to
                // true when unset. The same container is built again after a pin is dropped.
                SearchContainer searchContainer =
                        new SearchContainer(settings.getString("searches", ""));
                searchContainer.showUserMatches = settings.getBoolean("showUserMatches",
                        true);
                searchContainer.showPins = settings.getBoolean("showPins", true);
                searchContainer.userID = UUID;
                searchContainer.latitude = gpsTracker.getLatitude();
                searchContainer.longitude = gpsTracker.getLongitude();
                SocketMessage socketMessage = new SocketMessage("search", UUID, "",
                        searchContainer.toString());
                socketClient.send(socketMessage);
            } else {
                Toast.makeText(context, R.string.unabletoconnect, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, R.string.unabletogetlocation, Toast.LENGTH_SHORT).show();
        }
    }
    // Coordinates come from the intent, not the tracker. A missing extra defaults to 0, so with no
    // coordinates the content is "0.0,0.0"; the query is passed alongside it.
    if(Objects.equals(intent.getAction(), "com.livemap.broadcast.specificSearch")) {
        //only send if connected
        if(socketClient.running) {
            //send searchContainer to the server
            SocketMessage socketMessage =
                    new SocketMessage("specificSearch", UUID,
                            intent.getStringExtra("query"), //query
                            //coordinates
                            Double.toString(intent.getDoubleExtra("latitude", 0)) + "," +
                                    Double.toString(intent.getDoubleExtra("longitude", 0)));
            socketClient.send(socketMessage);
        } else{
            Toast.makeText(context, R.string.unabletoconnect, Toast.LENGTH_SHORT).show();
        }
    }
    // Uses the same "latitude,longitude" encoding as specificSearch, for the point the map
    // supplies, with no query.
    if(Objects.equals(intent.getAction(), "com.livemap.broadcast.searchArea")) {
        //only send if connected
        if(socketClient.running) {
            //send searchContainer to the server
            SocketMessage socketMessage =
                    new SocketMessage("searchArea", UUID, "",
                            Double.toString(intent.getDoubleExtra("latitude", 0)) + "," +
                                    Double.toString(intent.getDoubleExtra("longitude", 0))
                    );
            socketClient.send(socketMessage);
        } else{
            Toast.makeText(context, R.string.unabletoconnect, Toast.LENGTH_SHORT).show();
        }
    }
    // Answered from the local database only, so it works without a connection. Each chat goes out
    // as its JSON string, in the order getChats sorts them.
    if(Objects.equals(intent.getAction(), "com.livemap.broadcast.getChats")) {
        //request and broadcast locally saved chats
        ArrayList<ChatObject> chatObjectArrayList = getChats();
        ArrayList<String> strings = new ArrayList<>();
        for(ChatObject o: chatObjectArrayList){
            strings.add(o.toString());
        }
        Intent i = new Intent("com.livemap.broadcast.receiveChats");
        i.putStringArrayListExtra("chats", strings);
        sendBroadcast(i, BROADCAST_PERMISSION);
    }
    // Opening a chat asks the server to check it when connected, then always serves the stored
    // messages, so the screen shows local history even offline.
    if(Objects.equals(intent.getAction(), "com.livemap.broadcast.openChat")) {
        //request and broadcast local chat msgs
        if(socketClient.running){
            socketClient.send(new SocketMessage("checkChat", UUID,
                    intent.getStringExtra("chatID"),
                    ""));
        }
        //set chat read
        setRead(intent.getStringExtra("chatID"));
        // setRead runs first, so the stored chat is no longer unread when a later getChats lists
        // it. The messages are loaded in the order getChatMessages sorts them.
        ArrayList<Message> messageArrayList =
                getChatMessages(intent.getStringExtra("chatID"));
        ArrayList<String> strings = new ArrayList<>();
        for(Message o: messageArrayList){
            strings.add(o.toString());
        }
        Intent i = new Intent("com.livemap.broadcast.receiveMessages");
        i.putExtra("chatID", intent.getStringExtra("chatID"));
        i.putStringArrayListExtra("messages", strings);
        sendBroadcast(i, BROADCAST_PERMISSION);
        //delete chat notification
        cancelChatNotification(intent.getStringExtra("chatID"));
    }
    // The first message gets ID 0, the current time and this UUID as sender. It is wrapped with
    // the title in a ChatObject, serialized, and sent together with the partner's ID.
    if(Objects.equals(intent.getAction(), "com.livemap.broadcast.startChat")) {
        //only send if connected
        if(socketClient.running) {
            //make message
            Message messageObject = new Message(intent.getStringExtra("message"),
                                            new Date(), UUID,0);
            //make chat
            ChatObject chatObject = new ChatObject(intent.getStringExtra("title"),
                    "", false, 0, messageObject);
            //send to server
            SocketMessage socketMessage =
                    new SocketMessage("startChat", UUID,
                            intent.getStringExtra("partnerID"),
                            chatObject.toString()
                    );
            socketClient.send(socketMessage);
            //don't start chat till request is returned
        } else{
            Toast.makeText(context, R.string.unabletoconnect, Toast.LENGTH_SHORT).show();
        }
    }
    if(Objects.equals(intent.getAction(), "com.livemap.broadcast.joinChat")) {
        //only send if connected
        if(socketClient.running) {
            //send to server
            SocketMessage socketMessage =
                    new SocketMessage("joinChat", UUID,
                            intent.getStringExtra("chatID"),
                            intent.getStringExtra("userID")
                    );
            socketClient.send(socketMessage);
        } else{
            Toast.makeText(context, R.string.unabletoconnect, Toast.LENGTH_SHORT).show();
        }
    }
    // Here the connection check is part of the action test itself, so when offline the request is
    // dropped with no toast.
    if(Objects.equals(intent.getAction(), "com.livemap.broadcast.requestChatList")
            && socketClient.running) {
            //send to server
            SocketMessage socketMessage =
                    new SocketMessage("requestChatList", UUID,
                            "",
                            intent.getStringExtra("chatID")
                    );
            socketClient.send(socketMessage);
    }
    if(Objects.equals(intent.getAction(), "com.livemap.broadcast.sendMsg")) {
        //send msg
        if(socketClient.running) {
            //make message
            Message messageObject =
                    new Message(intent.getStringExtra("message"), new Date(), UUID,
                            intent.getIntExtra("ID", 0));
            //send to server
            SocketMessage socketMessage =
                    new SocketMessage("sendMsg", UUID,
                            intent.getStringExtra("chatID"),
                            messageObject.toString()
                    );
            // The message is sent first and then stored. Because its sender is this UUID,
            // insertMsg leaves the chat marked read; the ID extra defaults to 0 when missing.
            socketClient.send(socketMessage);
            //insert into db
            insertMsg(intent.getStringExtra("chatID"), messageObject);
            //notify ChatActivity
            Intent i = new Intent("com.livemap.broadcast.newMsg");
            sendBroadcast(i, BROADCAST_PERMISSION);
        } else{
            Toast.makeText(context, R.string.unabletoconnect, Toast.LENGTH_SHORT).show();
        }
    }
    // Asks the server to remove userID from chatID. The local chat rows are not touched here.
    if(Objects.equals(intent.getAction(), "com.livemap.broadcast.removeUser")) {
        //only send if connected
        if(socketClient.running) {
            //send to server
            SocketMessage socketMessage=
                    new SocketMessage("remove", UUID,
                            intent.getStringExtra("userID"),
                            intent.getStringExtra("chatID")
                    );
            socketClient.send(socketMessage);
        } else{
            Toast.makeText(context, R.string.unabletoconnect, Toast.LENGTH_SHORT).show();
        }
    }
    // Leaving is only requested here. The local chat is deleted when the server replies with a
    // leaveChat message.
    if(Objects.equals(intent.getAction(), "com.livemap.broadcast.leaveChat")) {
        //only send if connected
        if(socketClient.running) {
            //send to server
            SocketMessage socketMessage=
                    new SocketMessage("leaveChat", UUID,
                            intent.getStringExtra("chatID"),
                            ""
                    );
            socketClient.send(socketMessage);
        } else{
            Toast.makeText(context, R.string.unabletoconnect, Toast.LENGTH_SHORT).show();
        }
    }
    // Ending a chat, like leaving it, changes nothing locally in this branch.
    if(Objects.equals(intent.getAction(), "com.livemap.broadcast.endChat")) {
        //only send if connected
        if(socketClient.running) {
            //send to server
            SocketMessage socketMessage =
                    new SocketMessage("endChat", UUID,
                            intent.getStringExtra("chatID"), "");
            socketClient.send(socketMessage);
        } else{
            Toast.makeText(context, R.string.unabletoconnect, Toast.LENGTH_SHORT).show();
        }
    }
    if(Objects.equals(intent.getAction(), "com.livemap.broadcast.postDiscussion")) {
        //get coordinates
        if (gpsTracker.canGetLocation()) {
            gpsTracker.getLocation();
            //only send if connected
            if (socketClient.running) {
                Discussion discussionObject;
                // A media extra selects the image variant: the Discussion is built with true in
                // the argument before the public flag, and the bytes are sent as the attachment.
                // Otherwise that argument is false and no attachment is sent.
                if(intent.hasExtra("media")){
                    //create discussion
                    discussionObject = new Discussion(UUID,
                            intent.getStringExtra("description"),
                            new Date(), //timestamp
                            0, 0, 0, //likes, dislikes, comments,
                            true, intent.getBooleanExtra("public", true),
                            gpsTracker.getLatitude(), gpsTracker.getLongitude());
                    SocketMessage socketMessage =
                            new SocketMessage("postDiscussionImg", UUID, "",
                                    discussionObject.toString(),
                                    intent.getByteArrayExtra("media")
                            );
                    socketClient.send(socketMessage);
                } else{
                    //create discussion
                    discussionObject = new Discussion(UUID,
                            intent.getStringExtra("description"),
                            new Date(), //timestamp
                            0, 0, 0, //likes, dislikes, comments,
                            false, intent.getBooleanExtra("public", true),
                            gpsTracker.getLatitude(), gpsTracker.getLongitude());
                    SocketMessage socketMessage =
                            new SocketMessage("postDiscussion", UUID, "",
                                    discussionObject.toString()
                            );
                    socketClient.send(socketMessage);
                }

                //refresh discussions to get updated list
                SocketMessage discussionRequest =
                        new SocketMessage("requestDiscussions", UUID, "",
                                Double.toString(gpsTracker.getLatitude()) + "," +
                                        Double.toString(gpsTracker.getLongitude())
                        );
                // A discussion list request for the same coordinates follows the post immediately,
                // on the same connection.
                socketClient.send(discussionRequest);
            } else{
                Toast.makeText(context, R.string.unabletoconnect, Toast.LENGTH_SHORT).show();
            }
        } else{
            Toast.makeText(context, R.string.unabletogetlocation, Toast.LENGTH_SHORT).show();
        }
    }
    // Ad clicks are sent only when connected. Otherwise they are dropped with no toast, unlike
    // most other actions.
    if(Objects.equals(intent.getAction(), "com.livemap.broadcast.clickAd")){
        //only send if connected
        if(socketClient.running) {
            //send to server
            SocketMessage socketMessage=
                    new SocketMessage("clickAd", UUID,
                            intent.getStringExtra("adID"),
                            ""
                    );
            socketClient.send(socketMessage);
        }
    }
    if(Objects.equals(intent.getAction(), "com.livemap.broadcast.clickAdLink")) {
        //only send if connected
        if (socketClient.running) {
            //send to server
            SocketMessage socketMessage =
                    new SocketMessage("clickAdLink", UUID,
                            intent.getStringExtra("adID"),
                            ""
                    );
            socketClient.send(socketMessage);
        }
    }
    if(Objects.equals(intent.getAction(), "com.livemap.broadcast.dropPin")) {
        //get user coordinates for search
        if (gpsTracker.canGetLocation()) {
            //only send if connected
            if (socketClient.running) {
                //grab user coordinates
                gpsTracker.getLocation();
                //add time to current time for end time
                int minutes;
                // The endTime extra is multiplied by 60 to get minutes, and 0 or a missing extra
                // gives the 30-minute default. For example, endTime 2 gives 120 minutes, so the
                // pin's end is now plus 7,200,000 ms.
                if(intent.getIntExtra("endTime", 0) > 0){
                    minutes = intent.getIntExtra("endTime", 0) * 60;
                } else{
                    minutes = 30;
                }
                //create pin
                Pin pinObject = new Pin(UUID, intent.getStringExtra("description"),
                        new Date(new Date().getTime() + TimeUnit.MINUTES.toMillis(minutes)),
                        0, 0, 0, intent.getBooleanExtra("public", true),
                        gpsTracker.getLatitude(), gpsTracker.getLongitude());
                // mediaType 1 sends an image pin and 2 a video pin, each with the media bytes
                // attached. Any other value sends no pin message, although the search refresh
                // below still goes out.
                if(intent.getIntExtra("mediaType", 0) == 1){
                    SocketMessage socketMessage =
                            new SocketMessage("dropImgPin", UUID, "", pinObject.toString(),
                                    intent.getByteArrayExtra("media"));
                    socketClient.send(socketMessage);
                }
                if(intent.getIntExtra("mediaType", 0) ==2){
                    SocketMessage socketMessage =
                            new SocketMessage("dropVidPin", UUID, "", pinObject.toString(),
                                    intent.getByteArrayExtra("media"));
                    socketClient.send(socketMessage);
                }
                //refresh search (this shows the pin on the map right after dropping)
                SharedPreferences settings = getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
                // Builds the same search container as the search action, using the coordinates
                // just used for the pin.
                SearchContainer searchContainer =
                        new SearchContainer(settings.getString("searches", ""));
                searchContainer.showUserMatches = settings.getBoolean("showUserMatches", true);
                searchContainer.showPins = settings.getBoolean("showPins", true);
                searchContainer.userID = UUID;
                searchContainer.latitude = gpsTracker.getLatitude();
                searchContainer.longitude = gpsTracker.getLongitude();
                SocketMessage socketMessage = new SocketMessage("search", UUID, "",
                        searchContainer.toString());
                socketClient.send(socketMessage);
            } else {
                Toast.makeText(context, R.string.unabletoconnect, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, R.string.unabletogetlocation, Toast.LENGTH_SHORT).show();
        }
    }
    if(Objects.equals(intent.getAction(), "com.livemap.broadcast.postComment")) {
        //only send if connected
        if (socketClient.running) {
            //create comment
            Comment comment = new Comment(intent.getStringExtra("comment"),
                    intent.getStringExtra("threadID"), new Date(), UUID, 0);
            //send
            SocketMessage socketMessage =
                    new SocketMessage("postComment", UUID, "",
                            comment.toString()
                    );
            socketClient.send(socketMessage);
        } else {
            Toast.makeText(context, R.string.unabletoconnect, Toast.LENGTH_SHORT).show();
        }
    }
    if(Objects.equals(intent.getAction(), "com.livemap.broadcast.requestDiscussions")) {
        //get coordinates
        if (gpsTracker.canGetLocation()) {
            //only send if connected
            if (socketClient.running) {
                // In this branch the fix is refreshed only after both the location and connection
                // checks pass.
                gpsTracker.getLocation();
                SocketMessage discussionRequest =
                        new SocketMessage("requestDiscussions", UUID, "",
                                Double.toString(gpsTracker.getLatitude()) + "," +
                                        Double.toString(gpsTracker.getLongitude())
                        );
                socketClient.send(discussionRequest);
            } else{
                Toast.makeText(context, R.string.unabletoconnect, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, R.string.unabletogetlocation, Toast.LENGTH_SHORT).show();
        }
    }
    if(Objects.equals(intent.getAction(), "com.livemap.broadcast.requestDiscussionThread")) {
        //only send if connected
        if (socketClient.running) {
            //send request
            SocketMessage socketMessage =
                    new SocketMessage("requestDiscussionThread", UUID,
                            intent.getStringExtra("discussionID"), "");
            // Any notification for this thread is then cancelled, since createCommentNotification
            // tags it with the same ID.
            socketClient.send(socketMessage);
            //cancel notifications
            cancelCommentNotification(intent.getStringExtra("discussionID"));
        } else{
            Toast.makeText(context, R.string.unabletoconnect, Toast.LENGTH_SHORT).show();
        }
    }
    if(Objects.equals(intent.getAction(), "com.livemap.broadcast.requestPinThread")) {
        //only send if connected
        if (socketClient.running) {
            //send request
            SocketMessage socketMessage =
                    new SocketMessage("requestPinThread", UUID, intent.getStringExtra("hostID"), "");
            // Mirrors the discussion thread request, keyed by hostID; that ID also serves as the
            // notification tag to cancel.
            socketClient.send(socketMessage);
            //cancel notifications
            cancelCommentNotification(intent.getStringExtra("hostID"));
        } else{
            Toast.makeText(context, R.string.unabletoconnect, Toast.LENGTH_SHORT).show();
        }
    }
    if(Objects.equals(intent.getAction(), "com.livemap.broadcast.vote")) {
        //only send if connected
        if (socketClient.running) {
            //send vote
            SocketMessage socketMessage =
                    new SocketMessage("vote", UUID, intent.getStringExtra("discussionID"),
                            intent.getStringExtra("vote"));
            // The vote extra is passed through unchanged as the message content.
            socketClient.send(socketMessage);
        } else{
            Toast.makeText(context, R.string.unabletoconnect, Toast.LENGTH_SHORT).show();
        }
    }
    if(Objects.equals(intent.getAction(), "com.livemap.broadcast.updateThreadNotify")) {
        //only send if connected
        if (socketClient.running) {
            // The boolean is sent as the text "1" or "0". A missing extra counts as false and
            // sends "0".
            if(intent.getBooleanExtra("notify", false)){
                //send 1
                SocketMessage socketMessage =
                        new SocketMessage("updateThreadNotify", UUID, intent.getStringExtra("discussionID"),
                                "1");
                socketClient.send(socketMessage);
            } else{
                //send 0
                SocketMessage socketMessage =
                        new SocketMessage("updateThreadNotify", UUID, intent.getStringExtra("discussionID"),
                                "0");
                socketClient.send(socketMessage);
            }
        } else{
            Toast.makeText(context, R.string.unabletoconnect, Toast.LENGTH_SHORT).show();
        }
    }
    if(Objects.equals(intent.getAction(), "com.livemap.broadcast.requestDiscussionPic")) {
        //only send if connected
        if (socketClient.running) {
            //send request
            SocketMessage socketMessage =
                    new SocketMessage("requestDiscussionPic", UUID,
                            intent.getStringExtra("discussionID"), "");
            socketClient.send(socketMessage);
        } else{
            Toast.makeText(context, R.string.unabletoconnect, Toast.LENGTH_SHORT).show();
        }
    }
    if(Objects.equals(intent.getAction(), "com.livemap.broadcast.requestPinMedia")) {
        //only send if connected
        if (socketClient.running) {
            //send request
            SocketMessage socketMessage =
                    new SocketMessage("requestPinMedia", UUID,
                            intent.getStringExtra("hostID"), "");
            socketClient.send(socketMessage);
        } else{
            Toast.makeText(context, R.string.unabletoconnect, Toast.LENGTH_SHORT).show();
        }
    }
    if(Objects.equals(intent.getAction(), "com.livemap.broadcast.report")) {
        //only send if connected
        if (socketClient.running) {
            //create report object
            Report report = new Report(intent.getStringExtra("offenderID"),
                    UUID, intent.getIntExtra("type", 0),
                    intent.getStringExtra("description"),
                    intent.getStringExtra("JSON"));
            //send
            SocketMessage socketMessage =
                    new SocketMessage("report", UUID, "", report.toString());
            // The report combines the offender's ID, this user, a type that defaults to 0, a
            // description and a JSON string from the intent. It is sent in serialized form.
            socketClient.send(socketMessage);
        } else{
            Toast.makeText(context, R.string.unabletoconnect, Toast.LENGTH_SHORT).show();
        }
    }
    // Notifications are cleared at once, even offline, but local data is removed only when the
    // server answers with dataDeleted.
    if(Objects.equals(intent.getAction(), "com.livemap.broadcast.deleteData")) {
        //delete notifications
        notificationManager.cancelAll();
        //only send if connected
        if (socketClient.running) {
            //send delete request
            SocketMessage socketMessage =
                    new SocketMessage("deleteData", UUID, "", "");
            socketClient.send(socketMessage);
        } else{
            Toast.makeText(context, R.string.unabletoconnect, Toast.LENGTH_SHORT).show();
        }
    }

            }
    };

    /**
     * Returning null means the service cannot be bound, so screens reach it only through
     * broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Setup order matters. The UUID must exist before any message is built, the channel before any
     * notification, and SQLCipher's native libraries must load before the database opens. The
     * receiver is registered before the SocketClient is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The UUID persists across restarts. It is generated once and saved, and only clearing all
        // settings resets it.
        if(settings.contains("UUID")){
            UUID = settings.getString("UUID", "");
        } else{
            UUID = java.util.UUID.randomUUID().toString();
            settings.edit().putString("UUID", UUID).apply();
        }
        //start the GPSTracker
        gpsTracker = new GPSTracker(this);
        //create NotificationManager
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        //create notification channel MUST for Oreo or higher
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // Every notification builder in this service names the livemap channel ID created
            // here.
            NotificationChannel channel = new NotificationChannel("livemap", "LiveMap",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        //load up database
        SQLiteDatabase.loadLibs(this);
        databaseHelper = DatabaseHelper.getInstance(this);
        // The password from the native library unlocks the encrypted database, and db stays open
        // for the service's lifetime.
        db = databaseHelper.getWritableDatabase(databasePassword);
        //register to socketClient broadcasts
        IntentFilter filter = new IntentFilter();
        // Every action handled in the receiver must be listed here, or broadcasts carrying it
        // never reach the receiver.
        filter.addAction("com.livemap.broadcast.search");
        filter.addAction("com.livemap.broadcast.specificSearch");
        filter.addAction("com.livemap.broadcast.searchArea");
        filter.addAction("com.livemap.broadcast.getChats");
        filter.addAction("com.livemap.broadcast.openChat");
        filter.addAction("com.livemap.broadcast.startChat");
        filter.addAction("com.livemap.broadcast.joinChat");
        filter.addAction("com.livemap.broadcast.requestChatList");
        filter.addAction("com.livemap.broadcast.sendMsg");
        filter.addAction("com.livemap.broadcast.removeUser");
        filter.addAction("com.livemap.broadcast.leaveChat");
        filter.addAction("com.livemap.broadcast.endChat");
        filter.addAction("com.livemap.broadcast.postDiscussion");
        filter.addAction("com.livemap.broadcast.clickAd");
        filter.addAction("com.livemap.broadcast.clickAdLink");
        filter.addAction("com.livemap.broadcast.dropPin");
        filter.addAction("com.livemap.broadcast.postComment");
        filter.addAction("com.livemap.broadcast.requestDiscussions");
        filter.addAction("com.livemap.broadcast.requestDiscussionThread");
        filter.addAction("com.livemap.broadcast.requestPinThread");
        filter.addAction("com.livemap.broadcast.vote");
        filter.addAction("com.livemap.broadcast.updateThreadNotify");
        filter.addAction("com.livemap.broadcast.requestDiscussionPic");
        filter.addAction("com.livemap.broadcast.requestPinMedia");
        filter.addAction("com.livemap.broadcast.report");
        filter.addAction("com.livemap.broadcast.deleteData");
        filter.addAction("com.livemap.broadcast.server.status");
        filter.addAction("com.livemap.broadcast.server.receive");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            //only accept broadcasts sent from within this app
            registerReceiver(receiver, filter, BROADCAST_PERMISSION, null, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter, BROADCAST_PERMISSION, null);
        }
        //connect once the receiver hears the connection's status
        socketClient = new SocketClient(serverAddress, 1111, UUID, this);
    }

    /**
     * Each start request for an already running service triggers a fresh search when connected.
     * The return value is the base class default.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //a screen started the service again: refresh the search as on connect
        if (socketClient.running) {
            sendBroadcast(new Intent("com.livemap.broadcast.search"), BROADCAST_PERMISSION);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Tears down what onCreate set up. Removing the handler's callbacks stops a queued reconnect
     * from creating a new SocketClient after the service is gone, and the socket is ended only if
     * it is running.
     */
    @Override
    public void onDestroy() {
        //close db
        db.close();
        //unregister receiver and drop a pending reconnect
        unregisterReceiver(receiver);
        handler.removeCallbacksAndMessages(null);
        //end the socketClient
        if (socketClient.running){
            socketClient.end();
        }
        //stop gpstracker
        gpsTracker.stopUsingGPS();
        super.onDestroy();
    }

    /**
     * Utility method to insert new chat into database.
     *
     * @param  chat The ChatObject to be inserted
     * @see ChatObject
     */
    public void insertChat(ChatObject chat){
        // Two rows are written: the chat JSON keyed by chatID, and the chat's last message in
        // messages, so the opening message appears in getChatMessages.
        ContentValues values = new ContentValues();
        values.put("chatID",chat.chatID);
        values.put("JSON",chat.toString());
        db.insert("chats", null, values);
        ContentValues msgValues = new ContentValues();
        msgValues.put("chatID",chat.chatID);
        msgValues.put("JSON",chat.lastMessage.toString());
        db.insert("messages", null, msgValues);
    }

    /**
     * Utility method to delete chat from database.
     *
     * @param  chatID chat's ID in database
     */
    public void deleteChat(String chatID){
        // Messages are deleted along with the chat, so no rows remain for that ID. The ID is bound
        // as a parameter.
        db.execSQL("DELETE FROM chats WHERE chatID = ?", new String[] {chatID});
        db.execSQL("DELETE FROM messages WHERE chatID = ?", new String[] {chatID});
    }

    /**
     * Utility method to insert new msg into database.
     *
     * @param  chatID chatID associated with msg
     * @param  message The msg to be inserted
     * @see Message
     */
    public void insertMsg(String chatID, Message message){
        // A message for an unknown chat is not stored, and the chat row is not created.
        ChatObject chat = getChatObject(chatID);
        if(chat != null) {
            chat.lastMessage = message;
            //only a message from someone else is new to the user
            chat.unRead = !UUID.equals(message.senderID);
            // The chat row is rewritten with the new last message and unread flag before the
            // message row is added. For example, an incoming message whose senderID differs from
            // UUID sets unRead to true, while one sent from this device sets it to false.
            db.execSQL("UPDATE chats SET json = ? WHERE chatID = ? ",
                    new String[]{chat.toString(), chatID});
            ContentValues messageValues = new ContentValues();
            messageValues.put("chatID", chatID);
            messageValues.put("json", message.toString());
            db.insert("messages", null, messageValues);
        }
    }

    /**
     * Both natives are resolved from the keys library loaded in the static block.
     */
    public native String getServerAddress();
    public native String getDBPass();

    /**
     * Utility method to delete all chat data in database.
     */
    public void deleteAll(){
        // Clears every chat and message row but keeps the tables, so later inserts work without
        // setup.
        db.execSQL("DELETE FROM chats");
        db.execSQL("DELETE FROM messages");
    }

    /**
     * Utility method to retrieve all chats from database.
     *
     * @return complete list of all user's chats
     * @see ChatObject
     */
    public ArrayList<ChatObject> getChats(){
        ArrayList<ChatObject> arrayList = new ArrayList<>();
        // On an empty table moveToFirst fails and isAfterLast is true, so the loop never runs and
        // an empty list is returned.
        Cursor cursor = db.rawQuery("SELECT * FROM chats", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            arrayList.add(new ChatObject(cursor.getString(1)));
            cursor.moveToNext();
        }
        cursor.close();
        // The order comes from ChatObject's own comparison, and receivers of receiveChats get the
        // chats in this order.
        Collections.sort(arrayList);
        return arrayList;
    }

    /**
     * Utility method to retrieve all msgs of a chat from database.
     *
     * @param chatID chatID associated with msgs
     * @return complete list of all chat's msgs
     * @see Message
     */
    public ArrayList<Message> getChatMessages(String chatID){
        ArrayList<Message> arrayList = new ArrayList<>();
        // Only rows with this chatID are read, and each one is rebuilt from its JSON column. An
        // unknown chatID yields an empty list.
        Cursor cursor = db.rawQuery("SELECT * FROM messages WHERE chatID = ? ",
                new String[]{chatID});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            arrayList.add(new Message(cursor.getString(1)));
            cursor.moveToNext();
        }
        cursor.close();
        // Messages are sorted by Message's own comparison, not by the order in which they were
        // inserted.
        Collections.sort(arrayList);
        return arrayList;
    }

    /**
     * Utility method to retrieve a chat object from database.
     *
     * @param chatID chatID associated with chat
     * @return chatObject from ID
     * @see ChatObject
     */
    public ChatObject getChatObject(String chatID){
        ChatObject chatObject;
        Cursor cursor = db.rawQuery("SELECT * FROM chats WHERE chatID = ? ",
                new String[]{chatID});
        // Only the first matching row is read. A null result means the chat is not stored, and
        // callers test for it before using the chat.
        if(cursor.moveToFirst()){
            chatObject = new ChatObject(cursor.getString(1));
        } else{
            chatObject = null;
        }
        cursor.close();
        return chatObject;
    }

    /**
     * Set chat read in database.
     *
     * @param chatID chatID associated with chat
     */
    public void setRead(String chatID){
        // Does nothing for an unknown chat. Otherwise the stored JSON is rewritten with unRead set
        // to false.
        ChatObject chatObject = getChatObject(chatID);
        if(chatObject != null) {
            chatObject.unRead = false;
            db.execSQL("UPDATE chats SET json = ? WHERE chatID = ? ",
                    new String[]{chatObject.toString(), chatID});
        }
    }

    /**
     * Notify chat message.
     *
     * @param chat chat Object
     * @param title title to display
     * @param message message to display
     */
    public void createChatNotification(ChatObject chat, String title, Message message){
        // A negative ID produces no notification. Otherwise the ID picks one of six colours; for
        // example, ID 14 gives 14 % 6 = 2, purple. The early return keeps the index from going
        // negative.
        if(message.ID < 0){
            return;
        }
        int[] backgrounds = {R.color.blue, R.color.red,
                R.color.purple, R.color.orange,
                R.color.green, R.color.grey};
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "livemap")
                        .setContentTitle(title)
                        .setContentText(message.message)
                        .setColor(ContextCompat.getColor(this, backgrounds[message.ID % 6]))
                        .setSmallIcon(R.drawable.messages)
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setVibrate(new long[]{0, 1000, 1000})
                        .setOngoing(false)
                        .setAutoCancel(true);
        //Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(this, Chat.class);
        Bundle params = new Bundle();
        params.putString("chatObject", chat.toString());
        resultIntent.putExtras(params);
        // The request code is the hash of the chat ID, giving each chat its own PendingIntent, so
        // FLAG_UPDATE_CURRENT replaces only that chat's stored extras.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, chat.chatID.hashCode(), resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        // With tag chatID and id 1, a new message replaces that chat's previous notification, and
        // cancelChatNotification removes it using the same pair.
        notificationManager.notify(chat.chatID, 1,
                builder.build());
    }

    /**
     * Cancel chat notification.
     *
     * @param chatID chatID associated with chat
     */
    public void cancelChatNotification(String chatID){
        // Must use the same tag and id pair as createChatNotification for the cancel to match.
        notificationManager.cancel(chatID, 1);
    }

    /**
     * Create comment notification.
     *
     * @param ID discussion or pin ID associated with the thread
     * @param title text to display
     */
    public void createCommentNotification(String ID, String title){
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "livemap")
                        .setContentText(title)
                        .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setVibrate(new long[]{0, 1000, 1000})
                        .setOngoing(false)
                        .setAutoCancel(true);
        //Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(this, Comments.class);
        Bundle params = new Bundle();
        // A comma in the ID marks a discussion. For example, "x,7" opens Comments with
        // discussionID, while "x7" is treated as a pin and passed as hostID.
        if(ID.contains(",")){
            //discussion, not pin (pin ID doesn't contain comma)
            builder.setContentTitle("New reply to discussion")
                    .setSmallIcon(R.drawable.discussion);
            params.putString("discussionID", ID);
        } else{
            builder.setContentTitle("New reply to pin")
                    .setSmallIcon(R.drawable.pin_normal);
            params.putString("hostID", ID);
        }
        resultIntent.putExtras(params);
        // As with chats, the request code comes from the ID's hash, so each thread keeps separate
        // PendingIntent extras.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, ID.hashCode(), resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        // Tagged with the thread ID and id 1, so repeated replies to one thread replace each other
        // and cancelCommentNotification can remove them.
        notificationManager.notify(ID, 1,
                builder.build());
    }

    /**
     * Cancel comment notification.
     *
     * @param ID thread ID associated with comment
     */
    public void cancelCommentNotification(String ID){
        notificationManager.cancel(ID, 1);
    }

    /**
     * Create announcement notification.
     *
     * @param context context
     * @param title title to display
     * @param content message to display
     */
    public void createAnnouncement(Context context, String title, String content){
        // Builds the notification from the receiver's context rather than the service.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "livemap")
                        .setContentTitle(title)
                        .setContentText(content)
                        .setSmallIcon(R.drawable.flat_logo)
                        .setColor(ContextCompat.getColor(context, R.color.colorAccent))
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setVibrate(new long[]{0, 1000, 1000})
                        .setOngoing(false)
                        .setAutoCancel(true);
        // The fixed tag and id mean each new announcement replaces the one shown before it.
        notificationManager.notify("announcement", 1,
                builder.build());
    }
}
