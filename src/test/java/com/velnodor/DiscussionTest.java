/*
 * Covers discussions and pin threads against the stub server. Peers post, drop pins, comment and
 * vote by sending socket messages, and helpers wait until server.discussions or server.pins
 * reflects each step. The app side is driven through the Discussions, PostDiscussion and Comments
 * screens and broadcasts. Assertions read row views built straight from the adapters, the server's
 * stored threads, votes and reports, and posted notifications.
 */
package com.velnodor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DiscussionTest extends ServerTestCase {

    /** What the peer's LiveMapService sends for a discussion; waits till the server keeps it and gives its id. */
    private String discuss(Peer poster, String text, long age, double latitude, byte[] photo) {
        Discussion discussion = new Discussion(poster.user, text, new Date(new Date().getTime() - age), 0, 0, 0,
                photo != null, true, latitude, LONGITUDE);
        poster.send(new SocketMessage(photo != null ? "postDiscussionImg" : "postDiscussion", poster.user, "",
                discussion.toString(), photo));
        // A one-element array, because the lambda can only capture effectively final locals.
        final String[] id = new String[1];
        await(() -> {
            for (StubServer.CommentThread thread : server.discussions.values()) {
                if (text.equals(thread.discussion.description)) {
                    id[0] = thread.discussion.discussionID;
                }
            }
            return id[0] != null;
        });
        return id[0];
    }

    private void drop(Peer host, String type, byte[] media, int minutes) {
        // minutes * 60000L is computed in long arithmetic, so large values cannot overflow int; 30
        // gives an expiry 1,800,000 ms ahead, and -1 a pin already expired. The server keys pins
        // by host user id.
        Pin pin = new Pin(host.user, "pin of " + host.user, new Date(new Date().getTime() + minutes * 60000L),
                0, 0, 0, true, LATITUDE, LONGITUDE);
        host.send(new SocketMessage(type, host.user, "", pin.toString(), media));
        await(() -> server.pins.containsKey(host.user));
    }

    private void comment(Peer commenter, String threadID, String text) {
        // A thread id containing a comma is looked up among discussions; any other id is taken as
        // a pin's host user id.
        StubServer.CommentThread thread = threadID.contains(",") ? server.discussions.get(threadID)
                : server.pins.get(threadID);
        // The count is read before sending, so the await sees the increase even if the comment
        // lands at once.
        int count = thread.comments.size();
        commenter.send(new SocketMessage("postComment", commenter.user, "",
                new Comment(text, threadID, new Date(), commenter.user, 0).toString()));
        await(() -> thread.comments.size() > count);
    }

    private static SocketMessage vote(Peer voter, String threadID, int vote) {
        // The vote goes as a decimal string, with the thread id in the third field of the
        // SocketMessage.
        return new SocketMessage("vote", voter.user, threadID, Integer.toString(vote));
    }

    private static Comments open(String key, String threadID) {
        // key is "discussionID" for a discussion thread or "hostID" for a pin.
        return Robolectric.buildActivity(Comments.class, new Intent().putExtra(key, threadID)).setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View row(Discussions screen, int position) {
        return screen.adapter.getView(position, null, screen.listView);
    }

    private static View row(Comments screen, int position) {
        return screen.adapter.getView(position, null, screen.listView);
    }

    /**
     * Depth-first search for the first EditText under view, returning null when there is none;
     * this way the dialog's field needs no view id.
     */
    private static EditText field(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The screen's button opens PostFragment; its Post button sends the comment. */
    private static void postComment(Comments screen, String text) {
        // The fab's click adds the post_fragment dialog, which is looked up right after.
        screen.findViewById(R.id.discussion_view_fab).performClick();
        AlertDialog dialog = (AlertDialog) ((Comments.PostFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("post_fragment")).getDialog();
        field(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued main-looper work after the Post press, including the dialog's dismissal.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike postComment's support AlertDialog, these fragments use the framework AlertDialog.
     */
    private static void press(android.support.v4.app.DialogFragment fragment) {
        ((android.app.AlertDialog) fragment.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nearbyDiscussionsAreListedHotOrNewAndVotedOnFromTheirRows() {
        Peer b = peer("user-b"), c = peer("user-c");
        String older = discuss(b, "older #brunch", 3600000, LATITUDE, null);
        String newer = discuss(b, "newer", 0, LATITUDE, null);
        // The third discussion lies one degree of latitude away and is left out, so the list holds
        // two.
        discuss(b, "far away", 0, LATITUDE + 1, null);
        c.send(vote(c, older, 1));
        // c's upvote gives the older discussion a score of 1, so the hot order puts it first.
        await(() -> server.discussions.get(older).vote("user-c") == 1);

        Discussions screen = Robolectric.buildActivity(Discussions.class).setup().get();
        await(() -> screen.adapter.getCount() == 2);
        assertEquals("older #brunch", text(row(screen, 0), R.id.content_tv));
        RoboMenuItem sort = new RoboMenuItem(R.id.sort);
        // Switching sort sets the item's title to the new label and orders the newest first.
        screen.onOptionsItemSelected(sort);
        assertEquals(screen.getString(R.string.new_label), sort.getTitle());
        assertEquals("newer", text(row(screen, 0), R.id.content_tv));

        View newerRow = row(screen, 0), olderRow = row(screen, 1);
        newerRow.findViewById(R.id.upvote_btn).performClick();
        olderRow.findViewById(R.id.downvote_btn).performClick();
        // Counters change at once on the row: newer 0+1 = 1, older 1-1 = 0. The server records the
        // same votes afterwards.
        assertEquals("1", text(newerRow, R.id.counter_tv));
        assertEquals("0", text(olderRow, R.id.counter_tv));
        String me = service.get().UUID;
        await(() -> server.discussions.get(newer).vote(me) == 1 && server.discussions.get(older).vote(me) == -1);
        // hot again: the own vote counts, 0+1 before 1-1
        screen.onOptionsItemSelected(sort);
        assertEquals("newer", text(row(screen, 0), R.id.content_tv));

        // a row that showed a photo and replies shows neither for a discussion without them
        DiscussionsAdapter rows = new DiscussionsAdapter(screen, R.layout.discussions_layout, Arrays.asList(
                new Discussion(older, "photo", new Date(), 0, 0, 2, true, true, LATITUDE, LONGITUDE),
                new Discussion(newer, "text", new Date(), 0, 0, 0, false, true, LATITUDE, LONGITUDE)));
        // The row built for the photo discussion with two replies is rebound to a text-only
        // discussion with none. The image must be cleared and the count left empty.
        View reused = rows.getView(1, rows.getView(0, null, screen.listView), screen.listView);
        assertNull(((ImageView) reused.findViewById(R.id.has_media)).getDrawable());
        assertEquals("", text(reused, R.id.num_comments));
    }

    @Test
    public void aDiscussionIsPostedWithItsPhotoAndTheListRefreshes() {
        ActivityController<Discussions> list = Robolectric.buildActivity(Discussions.class).setup();
        // Waits for the list's first load before the fab opens PostDiscussion.
        awaitBroadcast("receiveDiscussions");
        list.get().findViewById(R.id.discussions_fab).performClick();
        Intent start = shadowOf(list.get()).getNextStartedActivity();
        // The list is paused while posting and resumed after, and the resumed list shows the new
        // discussion.
        list.pause();
        PostDiscussion post = Robolectric.buildActivity(PostDiscussion.class, start).setup().get();
        post.onOptionsItemSelected(new RoboMenuItem(R.id.post_btn));
        // An empty description is refused with a toast, and the screen stays open.
        assertEquals(post.getString(R.string.descriptioncantbeempty), ShadowToast.getTextOfLatestToast());
        assertFalse(post.isFinishing());

        post.imageBtn.performClick();
        Intent camera = shadowOf(post).getNextStartedActivityForResult().intent;
        // Returns the shared photo under "pic", as Camera does for a discussion.
        shadowOf(post).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("pic", CameraTest.photo));
        shadowOf(Looper.getMainLooper()).idle();
        post.editText.setText("picnic at the pier");
        // Turning the toggle off posts the discussion with isPublic false.
        post.publicToggle.setChecked(false);
        post.onOptionsItemSelected(new RoboMenuItem(R.id.post_btn));
        assertTrue(post.isFinishing());
        list.resume();
        await(() -> list.get().adapter.getCount() == 1);
        assertEquals("picnic at the pier", text(row(list.get(), 0), R.id.content_tv));
        StubServer.CommentThread posted = server.discussions.values().iterator().next();
        assertEquals(service.get().UUID, posted.ownerID);
        assertFalse(posted.discussion.isPublic);
        // The 64x48 source arrives at the server 64 high, so its width and height were swapped
        // before sending.
        assertEquals(64, BitmapFactory.decodeByteArray(posted.media, 0, posted.media.length).getHeight());
    }

    @Test
    public void aDiscussionsThreadShowsItsPhotoAndTakesVotesCommentsFollowsAndReports() {
        Peer b = peer("user-b");
        String id = discuss(b, "lost a cat #help", 0, LATITUDE, CameraTest.photo);
        comment(b, id, "grey, with a collar");
        Comments screen = open("discussionID", id);
        // Waits for both the poster's comment and the photo to load.
        await(() -> screen.adapter.getCount() == 1 && screen.content_iv.getDrawable() != null);
        assertEquals("lost a cat #help", screen.contentTv.getText().toString());
        // The poster's own comment is labelled OP, and a peer's unrotated photo shows at its
        // 64-pixel width.
        assertEquals("OP", text(row(screen, 0), R.id.IDTV));
        assertEquals(64, ((BitmapDrawable) screen.content_iv.getDrawable()).getBitmap().getWidth());

        String me = service.get().UUID;
        screen.upvote.performClick();
        // The counter shows the vote at once, and the server later records it as 1.
        assertEquals("1", screen.counterTv.getText().toString());
        postComment(screen, "seen her near the park");
        await(() -> screen.adapter.getCount() == 2);
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("post_fragment"));
        // The app user is the first commenter besides the poster, so its comment is numbered 1.
        assertEquals("1", text(row(screen, 1), R.id.IDTV));
        assertEquals("seen her near the park", text(row(screen, 1), R.id.content_tv));
        assertEquals(1, server.discussions.get(id).vote(me));

        MenuItem notify = ((Toolbar) screen.findViewById(R.id.discussion_toolbar)).getMenu().findItem(R.id.notify);
        screen.onOptionsItemSelected(notify);
        // Each press toggles the icon between notify and notify_off, and the app user is added to
        // or removed from the server's followers.
        assertEquals(R.drawable.notify, shadowOf(notify.getIcon()).getCreatedFromResId());
        await(() -> server.discussions.get(id).followers.contains(me));
        screen.onOptionsItemSelected(notify);
        assertEquals(R.drawable.notify_off, shadowOf(notify.getIcon()).getCreatedFromResId());
        await(() -> !server.discussions.get(id).followers.contains(me));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.report));
        shadowOf(Looper.getMainLooper()).idle();
        ReportFragment report = (ReportFragment) screen.getSupportFragmentManager().findFragmentByTag("report");
        // A report from the thread menu targets the discussion's poster.
        assertEquals("user-b", report.offenderID);
        report.dismiss();

        // deleteData from b removes its discussion. The next comment from the open screen then
        // closes it with the discussiondeleted toast.
        b.send(new SocketMessage("deleteData", "user-b", "", ""));
        await(() -> server.discussions.isEmpty());
        postComment(screen, "any news?");
        await(screen::isFinishing);
        assertEquals(screen.getString(R.string.discussiondeleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPinsThreadShowsItsVideoOrPhotoAndTakesVotesAndAnExpiredPinCloses() throws IOException {
        Peer b = peer("user-b"), c = peer("user-c"), d = peer("user-d");
        byte[] video = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
        // b's and c's pins expire in 30 minutes, while d's expired a minute ago.
        drop(b, "dropVidPin", video, 30);
        drop(c, "dropImgPin", CameraTest.photo, 30);
        drop(d, "dropImgPin", CameraTest.photo, -1);
        Comments withVideo = open("hostID", "user-b"), withPhoto = open("hostID", "user-c"),
                expired = open("hostID", "user-d");
        // Waits for the video file, the photo, the pin text and the expired pin's screen closing.
        await(() -> withVideo.videoFile != null && withPhoto.content_iv.getDrawable() != null
                && withVideo.contentTv.length() > 0 && expired.isFinishing());
        // The video bytes are written to videoFile unchanged.
        assertArrayEquals(video, Files.readAllBytes(withVideo.videoFile.toPath()));
        assertEquals("pin of user-b", withVideo.contentTv.getText().toString());
        assertEquals(expired.getString(R.string.pinended), ShadowToast.getTextOfLatestToast());

        withVideo.downvote.performClick();
        assertEquals("-1", withVideo.counterTv.getText().toString());
        await(() -> server.pins.get("user-b").vote(service.get().UUID) == -1);
    }

    @Test
    public void aCommentOnAFollowedThreadNotifiesOpensItAndRefreshesIt() {
        // Two discussions posted by the app user through broadcasts; comments on them produce
        // notifications below.
        send(new Intent("com.livemap.broadcast.postDiscussion").putExtra("description", "chess at noon"));
        send(new Intent("com.livemap.broadcast.postDiscussion").putExtra("description", "book swap #books"));
        await(() -> server.discussions.size() == 2);
        Peer c = peer("user-c");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String id = null;
        // keySet order is not fixed, so the thread for the book discussion is chosen by
        // description rather than by position.
        for (String threadID : server.discussions.keySet()) {
            comment(c, threadID, "count me in");
            await(() -> shadowOf(manager).getNotification(threadID, 1) != null);
            if (server.discussions.get(threadID).discussion.description.startsWith("book")) {
                id = threadID;
            }
        }
        //each notification opens its own thread
        for (String threadID : server.discussions.keySet()) {
            // Each thread's notification carries an intent for its own discussionID.
            assertEquals(threadID, shadowOf(shadowOf(manager).getNotification(threadID, 1).contentIntent)
                    .getSavedIntent().getStringExtra("discussionID"));
        }
        Notification notification = shadowOf(manager).getNotification(id, 1);
        assertEquals("count me in", shadowOf(notification).getContentText().toString());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Comments.class.getName(), tap.getComponent().getClassName());
        Comments screen = Robolectric.buildActivity(Comments.class, tap).setup().get();
        await(() -> screen.adapter.getCount() == 1);
        assertEquals("book swap #books", screen.contentTv.getText().toString());
        // Opening the thread cancels its notification, and a later comment from c refreshes the
        // open list.
        assertNull(shadowOf(manager).getNotification(id, 1));
        comment(c, id, "bringing three");
        await(() -> screen.adapter.getCount() == 2);
    }

    @Test
    public void aReportOnACommentSendsTheTypeDescriptionAndComment() {
        Peer b = peer("user-b"), c = peer("user-c");
        String id = discuss(b, "garage sale", 0, LATITUDE, null);
        comment(c, id, "cheap pills at example.com");
        Comments screen = open("discussionID", id);
        await(() -> screen.adapter.getCount() == 1);
        row(screen, 0).findViewById(R.id.IDTV).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The user menu's positive button opens the report dialog for that comment's author.
        press((UserMenu) screen.getSupportFragmentManager().findFragmentByTag("user_menu"));
        ReportFragment report = (ReportFragment) screen.getSupportFragmentManager().findFragmentByTag("report");
        // Spinner position 1 arrives on the server as report type 1.
        report.spinner.setSelection(1);
        report.description.setText("spam link");
        press(report);
        await(() -> server.reports.size() == 1);
        Report sent = server.reports.get(0);
        assertEquals("user-c", sent.offenderID);
        assertEquals(service.get().UUID, sent.reporterID);
        assertEquals(1, sent.type);
        assertEquals("spam link", sent.description);
        // The report's JSON holds the reported comment.
        assertEquals("cheap pills at example.com", new Comment(sent.JSON).comment);
    }

    @Test
    public void commentersKeepTheirNumbersAndTheCounterIsTheOthersScorePlusMyVote() {
        Peer b = peer("user-b"), c = peer("user-c"), d = peer("user-d");
        String id = discuss(b, "quiz night", 0, LATITUDE, null);
        // b is the poster, so OP; c is the first other commenter (1), d the second (2), and c
        // keeps 1 on a later comment.
        comment(b, id, "starts at 8");
        comment(c, id, "need a team");
        comment(d, id, "me too");
        comment(c, id, "join us");
        // c votes +1, and d votes +1 then -1, where d's later vote replaces the first. The app
        // user votes +1 through the broadcast.
        c.send(vote(c, id, 1));
        d.send(vote(d, id, 1));
        d.send(vote(d, id, -1));
        send(new Intent("com.livemap.broadcast.vote").putExtra("discussionID", id).putExtra("vote", "1"));
        StubServer.CommentThread thread = server.discussions.get(id);
        await(() -> thread.vote("user-c") == 1 && thread.vote("user-d") == -1 && thread.vote(service.get().UUID) == 1);

        Comments screen = open("discussionID", id);
        await(() -> screen.adapter.getCount() == 4);
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            numbers.add(text(row(screen, i), R.id.IDTV));
        }
        assertEquals(Arrays.asList("OP", "1", "2", "1"), numbers);
        // The counter shows the others' score plus the app user's vote: (+1 - 1) + 1 = 1.
        assertEquals("1", screen.counterTv.getText().toString());

        // a row reused for the user's own comment keeps neither the badge size nor the menu of the last
        CommentsAdapter rows = new CommentsAdapter(screen, R.layout.comments_layout, Arrays.asList(
                new Comment("late", id, new Date(), "user-c", 120),
                new Comment("mine", id, new Date(), service.get().UUID, 1)));
        // Row 0 (another user, number 120) is rebound to the app user's own comment. Its IDTV must
        // match a fresh row's text size exactly and carry no click listener.
        TextView fresh = rows.getView(1, null, screen.listView).findViewById(R.id.IDTV);
        TextView reused = rows.getView(1, rows.getView(0, null, screen.listView), screen.listView).findViewById(R.id.IDTV);
        assertEquals(fresh.getTextSize(), reused.getTextSize(), 0);
        assertFalse(reused.hasOnClickListeners());
    }
}
