/*
 * Tests LiveMapService without any server. `fromServer` wraps a SocketMessage in the
 * "server.receive" intent that SocketClient would hand the service, and MainTest's helpers deliver
 * intents and fetch the last broadcast of an action. One test destroys and recreates the service
 * to show chats and messages are read back afterwards. The other checks the notification raised
 * for a message from member number 6.
 */
package com.velnodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.content.ContextCompat;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    /** What SocketClient hands the service for each message from the server. */
    static void fromServer(SocketMessage message) {
        Intent intent = new Intent("com.livemap.broadcast.server.receive");
        // Only the content extra is set; no attachment goes with these messages.
        intent.putExtra("content", message.toString());
        MainTest.broadcast(intent);
    }

    @Test
    public void chatsAndMessagesSurviveARestartOfTheService() {
        // Reset once here and not between the two services below, so the second service starts
        // with whatever the first left in the shared helper.
        DatabaseHelper.instance = null;
        ServiceController<LiveMapService> service = Robolectric.buildService(LiveMapService.class).create();
        ChatObject chat = new ChatObject("Coffee", "chat-1", true, 1, new Message("hi", new Date(0), "them", 0));
        fromServer(new SocketMessage("receiveChat", "", "", chat.toString()));
        fromServer(new SocketMessage("receiveMsg", "chat-1", "",
                new Message("and you?", new Date(60000), "them", 0).toString()));
        service.destroy();

        // The first service is already destroyed, so the chat and both messages must come back
        // from what it stored, not from its memory.
        Robolectric.buildService(LiveMapService.class).create();
        Intent open = new Intent("com.livemap.broadcast.openChat");
        open.putExtra("chatID", "chat-1");
        MainTest.broadcast(open);
        ArrayList<String> messages = MainTest.lastSent("com.livemap.broadcast.receiveMessages")
                .getStringArrayListExtra("messages");
        // Both messages come back in the order they were received, the earlier one first.
        assertEquals(2, messages.size());
        assertEquals("hi", new Message(messages.get(0)).message);
        assertEquals("and you?", new Message(messages.get(1)).message);

        MainTest.broadcast(new Intent("com.livemap.broadcast.getChats"));
        ArrayList<String> chats = MainTest.lastSent("com.livemap.broadcast.receiveChats")
                .getStringArrayListExtra("chats");
        assertEquals(1, chats.size());
        ChatObject stored = new ChatObject(chats.get(0));
        // The chat's last message is the later "and you?", not the "hi" the chat object was
        // created with.
        assertEquals("and you?", stored.lastMessage.message);
        assertFalse(stored.unRead);
    }

    @Test
    public void messagesFromTheSeventhMemberOnNotifyInTheFirstColour() {
        DatabaseHelper.instance = null;
        Robolectric.buildService(LiveMapService.class).create();
        // The chat object is built with member number 0, and the message below carries 6 as its
        // last argument: the seventh member counting from 0.
        ChatObject chat = new ChatObject("Big", "chat-7", false, 0, new Message("welcome", new Date(0), "me", 0));
        fromServer(new SocketMessage("receiveChat", "", "", chat.toString()));
        fromServer(new SocketMessage("receiveMsg", "chat-7", "",
                new Message("hello all", new Date(60000), "seventh", 6).toString()));

        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up by the chat id as tag and 1 as id; the test fails if no notification was
        // posted under that pair.
        Notification notification = shadowOf(manager).getNotification("chat-7", 1);
        assertEquals("hello all", shadowOf(notification).getContentText().toString());
        assertEquals(ContextCompat.getColor(app, R.color.blue), notification.color);
    }
}
