/*
 * Exercises chats against the stub server inherited from ServerTestCase. Peer objects send socket
 * messages as another user's service would. The app's side is driven through broadcasts and the
 * Chat, Messages, UserMenu and NewChat screens. Results are checked on the chats the service
 * stores, on member lists in server.chats, on messages that peers receive and on posted
 * notifications. chatFrom and chatWith create a chat from either side and block until the service
 * has stored it. Tests create their chats first, then open screens and wait for the adapters to
 * fill.
 */
package com.velnodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;

public class ChatTest extends ServerTestCase {

    /**
     * Linear scan of the service's chats by title, returning the first match or null. Titles are
     * unique within each test, so the first match is the intended chat.
     */
    ChatObject stored(String title) {
        for (ChatObject chat : service.get().getChats()) {
            if (chat.title.equals(title)) {
                return chat;
            }
        }
        return null;
    }

    /** The peer starts a chat with the app's user, as its own service would. */
    ChatObject chatFrom(Peer peer, String title, String text, Date time) {
        // The ChatObject goes out with an empty id. Callers use the stored copy returned below,
        // whose chatID is the one the app and server use.
        peer.send(new SocketMessage("startChat", peer.user, service.get().UUID,
                new ChatObject(title, "", false, 0, new Message(text, time, peer.user, 0)).toString()));
        // Delivery is asynchronous, so this polls until the service holds a chat with this title.
        await(() -> stored(title) != null);
        return stored(title);
    }

    /** What NewChat sends: the app's user starts a chat with the peer. */
    ChatObject chatWith(Peer peer, String title) {
        // The same broadcast NewChat sends: partner, title and a first message of "hello".
        Intent intent = new Intent("com.livemap.broadcast.startChat");
        intent.putExtra("partnerID", peer.user);
        intent.putExtra("title", title);
        intent.putExtra("message", "hello");
        send(intent);
        await(() -> stored(title) != null);
        return stored(title);
    }

    Chat open(ChatObject chat) {
        Intent intent = new Intent(app, Chat.class).putExtra("chatObject", chat.toString());
        return Robolectric.buildActivity(Chat.class, intent).setup().get();
    }

    /**
     * Builds a fresh row with no view to reuse, straight from the adapter, so a row can be
     * inspected without the list being laid out.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Waits until a fragment with this tag has been added, then casts it unchecked to the type the
     * caller expects; a wrong type fails with ClassCastException at the call site.
     */
    static <T extends DialogFragment> T shown(FragmentActivity activity, String tag) {
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The fragment's dialog must be a framework AlertDialog; button is one of the
     * DialogInterface.BUTTON_ constants.
     */
    static void press(DialogFragment fragment, int button) {
        ((AlertDialog) fragment.getDialog()).getButton(button).performClick();
    }

    /**
     * Notifications are looked up by tag (a chat id in these tests) and id 1; the result is null
     * when none is posted.
     */
    Notification notification(String tag) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(tag, 1);
    }

    /**
     * Sets up a sender in Coffee and a second chat, Tea, then opens the user menu on b's message
     * to check its three actions: add to another chat, start a new chat and report.
     */
    @Test
    public void userMenuOnAChatMessageStartsAddsToAChatAndReports() {
        Peer b = peer("user-b"), c = peer("user-c");
        ChatObject coffee = chatFrom(b, "Coffee", "hi", new Date());
        ChatObject tea = chatFrom(c, "Tea", "hey", new Date());
        Chat chat = open(coffee);
        await(() -> chat.listView.getAdapter().getCount() == 1);

        row(chat.listView, 0).findViewById(R.id.IDTV).performClick();
        UserMenu menu = shown(chat, "user_menu");
        // Three children are expected: the first starts a new chat (used below), and one of the
        // others is the add button for Tea.
        await(() -> menu.linearLayout.getChildCount() == 3);
        // If no button reads "Add to 'Tea'", add stays null and the click throws, failing the
        // test.
        Button add = null;
        for (int i = 0; i < 3; i++) {
            Button button = (Button) menu.linearLayout.getChildAt(i);
            if (button.getText().toString().equals("Add to 'Tea'")) {
                add = button;
            }
        }
        add.performClick();
        await(() -> b.received.stream().anyMatch(message -> message.type.equals("receiveChat")
                && new ChatObject(message.content).chatID.equals(tea.chatID)));
        // Members are kept in join order: c created Tea, the app user joined as partner, and b is
        // appended by the add.
        assertEquals(Arrays.asList(c.user, service.get().UUID, b.user), server.chats.get(tea.chatID).members);

        row(chat.listView, 0).findViewById(R.id.IDTV).performClick();
        ((UserMenu) shown(chat, "user_menu")).linearLayout.getChildAt(0).performClick();
        assertEquals(b.user, ((NewChat) shown(chat, "new_chat")).partnerID);

        row(chat.listView, 0).findViewById(R.id.IDTV).performClick();
        // The menu's positive button opens a ReportFragment aimed at the sender.
        press(shown(chat, "user_menu"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(b.user, ((ReportFragment) shown(chat, "report")).offenderID);
    }

    /**
     * A NewChat dialog with an empty message is dismissed with a toast and sends nothing, while a
     * complete one reaches both users.
     */
    @Test
    public void newChatNeedsBothFieldsAndReachesBothUsers() {
        Peer b = peer("user-b");
        Messages messages = Robolectric.buildActivity(Messages.class).setup().get();
        // Each pair is {title, message}: the first pair is rejected for its empty message and the
        // second is posted.
        String[][] inputs = {{"Coffee", ""}, {"Coffee", "hi"}};
        for (String[] input : inputs) {
            NewChat.newInstance(b.user).show(messages.getSupportFragmentManager(), "new_chat");
            NewChat newChat = shown(messages, "new_chat");
            newChat.title.setText(input[0]);
            newChat.message.setText(input[1]);
            press(newChat, DialogInterface.BUTTON_POSITIVE);
            // The dialog is dismissed in both cases, so the second round can show a new one under
            // the same tag.
            await(() -> messages.getSupportFragmentManager().findFragmentByTag("new_chat") == null);
            if (input[1].isEmpty()) {
                assertEquals(app.getString(R.string.pleasefillin), ShadowToast.getTextOfLatestToast());
            }
        }
        // Only the second input was sent, so the first receiveChat b gets carries "hi". b sees it
        // unread, as partner with myID 1.
        ChatObject partner = new ChatObject(b.await("receiveChat").content);
        assertEquals("hi", partner.lastMessage.message);
        assertTrue(partner.unRead);
        assertEquals(1, partner.myID);
        await(() -> messages.listView.getAdapter().getCount() == 1);
        assertEquals(partner.chatID, stored("Coffee").chatID);
        // The starter's own copy has myID 0, and exactly one chat exists on the server.
        assertEquals(0, stored("Coffee").myID);
        assertEquals(1, server.chats.size());

        // the app's user as the partner: stored and notified; each notification opens its own chat
        Peer c = peer("user-c");
        ChatObject tea = chatFrom(c, "Tea", "are you free?", new Date());
        ChatObject lunch = chatFrom(c, "Lunch", "noon?", new Date());
        assertEquals(1, tea.myID);
        assertEquals("are you free?", shadowOf(notification(tea.chatID)).getContentText().toString());
        for (ChatObject chat : Arrays.asList(tea, lunch)) {
            // getSavedIntent unwraps the notification's PendingIntent. Each of two chats from the
            // same peer must keep the intent for its own chat id.
            Intent tap = shadowOf(notification(chat.chatID).contentIntent).getSavedIntent();
            assertEquals(chat.chatID, new ChatObject(tap.getStringExtra("chatObject")).chatID);
        }
    }

    /**
     * Old comes from a peer an hour back (3600000 ms) and stays unread. New is started by the app
     * user, so it sorts first and is read.
     */
    @Test
    public void chatsListShowsNewestFirstUnreadInBoldAndOpensAChat() {
        ChatObject old = chatFrom(peer("user-c"), "Old", "hey", new Date(System.currentTimeMillis() - 3600000));
        chatWith(peer("user-b"), "New");
        Messages messages = Robolectric.buildActivity(Messages.class).setup().get();
        await(() -> messages.listView.getAdapter().getCount() == 2);

        TextView[] titles = new TextView[2];
        for (int i = 0; i < 2; i++) {
            titles[i] = row(messages.listView, i).findViewById(R.id.title_tv);
        }
        assertEquals("New", titles[0].getText().toString());
        // A null typeface counts as not bold, so this passes for null or any non-bold style.
        assertFalse(titles[0].getTypeface() != null && titles[0].getTypeface().getStyle() == Typeface.BOLD);
        assertEquals("Old", titles[1].getText().toString());
        assertEquals(Typeface.BOLD, titles[1].getTypeface().getStyle());

        // a row that showed an unread chat with a three-digit sender shows a read one as a new row would
        MessagesAdapter rows = new MessagesAdapter(messages, R.layout.messages_layout, Arrays.asList(
                new ChatObject("Busy", "chat-1", true, 0, new Message("hi", new Date(), "user-x", 120)),
                new ChatObject("Quiet", "chat-2", false, 0, new Message("hi", new Date(), "user-y", 1))));
        // The reused row first showed Busy (unread, sender number 120) and is then rebound to
        // Quiet. It must match a freshly built row in title style and in IDTV text size, compared
        // with delta 0, so exactly.
        View fresh = rows.getView(1, null, messages.listView);
        View reused = rows.getView(1, rows.getView(0, null, messages.listView), messages.listView);
        Typeface reusedTitle = ((TextView) reused.findViewById(R.id.title_tv)).getTypeface();
        assertFalse(reusedTitle != null && reusedTitle.getStyle() == Typeface.BOLD);
        assertEquals(((TextView) fresh.findViewById(R.id.IDTV)).getTextSize(),
                ((TextView) reused.findViewById(R.id.IDTV)).getTextSize(), 0);

        // Position 1 is Old, given the newest-first order checked above.
        messages.listView.performItemClick(null, 1, 1);
        Intent opened = shadowOf(messages).getNextStartedActivity();
        assertEquals(Chat.class.getName(), opened.getComponent().getClassName());
        assertEquals(old.chatID, new ChatObject(opened.getStringExtra("chatObject")).chatID);
    }

    @Test
    public void chatShowsHistorySendsAndReceives() {
        Peer b = peer("user-b");
        long now = System.currentTimeMillis();
        // Two messages from b, two minutes and one minute ago. The service stores both, and the
        // chat's notification shows the later one.
        ChatObject coffee = chatFrom(b, "Coffee", "hi", new Date(now - 120000));
        b.send(new SocketMessage("sendMsg", b.user, coffee.chatID,
                new Message("are you there?", new Date(now - 60000), b.user, 0).toString()));
        await(() -> service.get().getChatMessages(coffee.chatID).size() == 2);
        assertEquals("are you there?", shadowOf(notification(coffee.chatID)).getContentText().toString());

        ActivityController<Chat> opened = Robolectric.buildActivity(Chat.class,
                new Intent(app, Chat.class).putExtra("chatObject", coffee.toString())).setup();
        Chat chat = opened.get();
        await(() -> chat.listView.getAdapter().getCount() == 2);
        assertEquals("hi", ((Message) chat.listView.getAdapter().getItem(0)).message);
        // Opening the chat cancels its notification.
        assertNull(notification(coffee.chatID));

        chat.msgBox.setText("yes");
        chat.sendBtn.performClick();
        Message sent = new Message(b.await("receiveMsg").content);
        assertEquals("yes", sent.message);
        // The app user is the partner in a chat started by a peer, so its messages carry ID 1,
        // matching myID 1 for such chats.
        assertEquals(1, sent.ID);
        await(() -> chat.listView.getAdapter().getCount() == 3);

        b.send(new SocketMessage("sendMsg", b.user, coffee.chatID,
                new Message("great", new Date(), b.user, 0).toString()));
        // A peer's message arrives on the open screen, and the list and the service then both hold
        // four messages.
        await(() -> chat.listView.getAdapter().getCount() == 4);
        assertEquals("great", ((Message) chat.listView.getAdapter().getItem(3)).message);
        assertEquals(4, service.get().getChatMessages(coffee.chatID).size());

        // the user's own message, sent right before leaving the chat, leaves it read
        chat.msgBox.setText("bye");
        chat.sendBtn.performClick();
        // The screen is paused right after the send, before b's copy is awaited. The chat must
        // still be stored as read, not flagged unread by the app user's own message.
        opened.pause();
        assertEquals("bye", new Message(b.await("receiveMsg").content).message);
        assertFalse(service.get().getChatObject(coffee.chatID).unRead);
    }

    @Test
    public void hostSeesParticipantsAndRemovesOne() {
        Peer b = peer("user-b"), c = peer("user-c");
        ChatObject team = chatWith(b, "Team");
        Intent join = new Intent("com.livemap.broadcast.joinChat");
        join.putExtra("chatID", team.chatID);
        join.putExtra("userID", c.user);
        // The join broadcast adds c to the app user's chat. c then leaves on its own, and c.await
        // blocks until the leave reaches it.
        send(join);
        c.await("receiveChat");
        c.send(new SocketMessage("leaveChat", c.user, team.chatID, ""));
        c.await("leaveChat");

        Chat chat = open(team);
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.participants));
        Chat.Participants participants = shown(chat, "participants");
        // Three rows in member order: the app user (host), b (active) and c (left). Only b can be
        // removed.
        assertEquals(3, participants.listView.getAdapter().getCount());
        Button[] remove = new Button[3];
        for (int i = 0; i < 3; i++) {
            remove[i] = row(participants.listView, i).findViewById(R.id.remove);
        }
        assertFalse(remove[0].isEnabled());
        assertEquals("Remove", remove[1].getText().toString());
        assertEquals("Left Chat", remove[2].getText().toString());
        assertFalse(remove[2].isEnabled());

        // a row reused for an active participant offers Remove again
        View reused = participants.listView.getAdapter().getView(1, row(participants.listView, 0),
                participants.listView);
        assertTrue(reused.findViewById(R.id.remove).isEnabled());

        remove[1].performClick();
        // b receives leaveChat with the chat id in its sender field.
        assertEquals(team.chatID, b.await("leaveChat").sender);
        // Removed and departed members are blanked to "" in place, so member positions never
        // shift.
        assertEquals(Arrays.asList(service.get().UUID, "", ""), server.chats.get(team.chatID).members);
    }

    @Test
    public void leavingAndEndingCloseTheChatAndDeleteIt() {
        Peer b = peer("user-b"), c = peer("user-c");
        ChatObject coffee = chatFrom(b, "Coffee", "hi", new Date());
        ChatObject tea = chatWith(c, "Tea");
        // Each case pairs a chat with a menu item. The app user only joined Coffee, so it leaves;
        // it started Tea, so it ends it.
        Object[][] cases = {{coffee, R.id.leave_btn}, {tea, R.id.end_btn}};
        for (Object[] item : cases) {
            ChatObject chatObject = (ChatObject) item[0];
            Chat chat = open(chatObject);
            chat.onOptionsItemSelected(new RoboMenuItem((Integer) item[1]));
            await(chat::isFinishing);
            assertEquals(app.getString(R.string.chatended), ShadowToast.getTextOfLatestToast());
            assertNull(service.get().getChatObject(chatObject.chatID));
            // Either way the service drops the chat and its messages, and the screen finishes with
            // the chatended toast.
            assertTrue(service.get().getChatMessages(chatObject.chatID).isEmpty());
        }
        // Leaving blanks only the app user's slot, while ending tells c and removes the chat from
        // the server.
        assertEquals(Arrays.asList(b.user, ""), server.chats.get(coffee.chatID).members);
        assertEquals(tea.chatID, c.await("leaveChat").sender);
        assertFalse(server.chats.containsKey(tea.chatID));
    }

    @Test
    public void onlyTheHostIsOfferedRemoveAndEnd() {
        Peer b = peer("user-b"), c = peer("user-c");
        ChatObject coffee = chatFrom(b, "Coffee", "hi", new Date());
        // b adds c, so the chat has three members and the app user is neither creator nor host.
        b.send(new SocketMessage("joinChat", b.user, coffee.chatID, c.user));
        c.await("receiveChat");

        Chat chat = open(coffee);
        Toolbar toolbar = chat.findViewById(R.id.chat_toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.leave_btn));
        assertNull(toolbar.getMenu().findItem(R.id.end_btn));
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.participants));
        Chat.Participants participants = shown(chat, "participants");
        for (int i = 0; i < 3; i++) {
            Button remove = row(participants.listView, i).findViewById(R.id.remove);
            // No row offers Remove, including the rows of the two active members.
            assertFalse(remove.getText().toString().equals("Remove"));
        }
    }

    @Test
    public void openingAChatThatEndedWhileOfflineClosesIt() {
        Peer b = peer("user-b");
        ChatObject coffee = chatFrom(b, "Coffee", "hi", new Date());
        String me = service.get().UUID;
        // Ends the socket link and waits until the server has dropped the user. b then ends the
        // chat while the app is offline, and the test waits for the reconnect.
        service.get().socketClient.end();
        await(() -> !server.users.containsKey(me));
        b.send(new SocketMessage("endChat", b.user, coffee.chatID, ""));
        await(() -> !server.chats.containsKey(coffee.chatID));
        awaitConnected(me);

        // The stored chat no longer exists on the server, so opening it finishes the screen, shows
        // chatended and deletes the local copy.
        Chat chat = open(coffee);
        await(chat::isFinishing);
        assertEquals(app.getString(R.string.chatended), ShadowToast.getTextOfLatestToast());
        assertNull(service.get().getChatObject(coffee.chatID));
    }
}
