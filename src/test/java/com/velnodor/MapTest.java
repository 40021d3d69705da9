/*
 * Integration tests that drive Main, DropPin and PostDiscussion against the test server and a
 * running LiveMapService, both set up by ServerTestCase. Peers stand in for other users: they
 * register interests and drop pins straight on the server. The tests then check the rows Main
 * lists, what the server stored, and the toasts shown when location or the connection fails. Most
 * checks use await, because answers come back asynchronously from the socket. The helpers write
 * settings in the same form the app's own screens use.
 */
package com.velnodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MapTest extends ServerTestCase {

    static final double FAR = LATITUDE + 0.5; //about 55 km north: beyond the 10 km radius
    /**
     * The ad rows every search near LATITUDE is expected to end with, in this order; a search at
     * FAR lists none.
     */
    static final String[] ADS = {"Ad: Fresh coffee and pastries, open every morning",
            "Ad: Weekend bike rentals by the river", "Ad: Used books, two for one this week"};

    /** Main once the service's first search is answered, its centre where Terms left it. */
    private Main openMain(double latitude) {
        // The centre goes into the settings before Main is built, so the new screen starts out at
        // this point.
        app.getSharedPreferences("settings", 0).edit().putString("latitude", Double.toString(latitude))
                .putString("longitude", Double.toString(LONGITUDE)).apply();
        awaitBroadcast("searchResults");
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    private List<String> rows(Main main) {
        List<String> rows = new ArrayList<>();
        // Copies the adapter's rows in order so they can be compared as one list.
        for (int i = 0; i < main.resultsAdapter.getCount(); i++) {
            rows.add(main.resultsAdapter.getItem(i));
        }
        return rows;
    }

    private void awaitRows(Main main, String... rows) {
        List<String> wanted = new ArrayList<>(Arrays.asList(rows));
        // Waiting only on the count, then comparing the whole list, makes a wrong list of the
        // right length fail at once.
        await(() -> rows(main).size() == wanted.size());
        assertEquals(wanted, rows(main));
    }

    /** A user at (latitude, LONGITUDE) with one saved interest and, unless null, a photo pin: what it finds. */
    private SearchResults peerAt(String user, double latitude, String interest, boolean isPublic, String pin, int pinMinutes) {
        Peer peer = peer(user);
        SearchContainer interests = new SearchContainer();
        interests.add(interest, "", isPublic);
        // The peer's search is what the server keeps for this user, so other users can find the
        // interest and the position through it.
        interests.userID = user;
        interests.latitude = latitude;
        interests.longitude = LONGITUDE;
        peer.send(new SocketMessage("search", user, "", interests.toString()));
        // The results are those from before the peer's own pin is dropped.
        SearchResults found = new SearchResults(peer.await("searchResults").content);
        if (pin != null) {
            // The expiry is now plus pinMinutes minutes: 30 puts it 1,800,000 ms ahead, and -1
            // puts it a minute behind, so the pin has already expired. The long literal keeps the
            // product in long.
            peer.send(new SocketMessage("dropImgPin", user, "", new Pin(user, pin,
                    new Date(System.currentTimeMillis() + pinMinutes * 60000L), 0, 0, 0, true, latitude, LONGITUDE)
                    .toString(), CameraTest.photo));
            // Waits until the server holds the pin, so a later search can find it.
            await(() -> server.pins.containsKey(user));
        }
        return found;
    }

    /** As Search/SearchFragment save it. */
    private void saveInterest(String query, boolean isPublic) {
        SharedPreferences settings = app.getSharedPreferences("settings", 0);
        // Reads the saved list and adds to it, so repeated calls add up instead of replacing one
        // another.
        SearchContainer interests = new SearchContainer(settings.getString("searches", ""));
        interests.add(query, "", isPublic);
        settings.edit().putString("searches", interests.toString()).apply();
    }

    /** DropPin as Camera starts it with a photo. */
    private void dropPin(String description) {
        Intent photo = new Intent();
        photo.putExtra("pic", CameraTest.photo);
        DropPin dropPin = Robolectric.buildActivity(DropPin.class, photo).setup().get();
        ((EditText) dropPin.findViewById(R.id.editText)).setText(description);
        // Lets the text change reach DropPin before posting.
        shadowOf(Looper.getMainLooper()).idle();
        dropPin.onOptionsItemSelected(new RoboMenuItem(R.id.post_btn));
    }

    private void postDiscussion() {
        PostDiscussion post = Robolectric.buildActivity(PostDiscussion.class).setup().get();
        ((EditText) post.findViewById(R.id.editText)).setText("who is around?");
        post.onOptionsItemSelected(new RoboMenuItem(R.id.post_btn));
    }

    private void assertEachToasts(int message, Runnable... actions) {
        for (Runnable action : actions) {
            // The reset keeps a toast from an earlier action from passing the check for this one.
            ShadowToast.reset();
            action.run();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void refreshSendsInterestsFlagsAndLocationAndListsWhatIsNearby() {
        saveInterest("#coffee", false);
        // The pin is 0.01 degrees away, about 1.1 km, well inside the radius.
        peerAt("user-b", LATITUDE + 0.01, "#coffee", true, "street fair #music", 30);
        Main main = openMain(LATITUDE);
        // The device moves to LATITUDE + 0.02, and the refresh below is expected to search there
        // and move the centre there.
        setLocation(LATITUDE + 0.02, LONGITUDE);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        awaitRows(main, "Match: #coffee", "Pin: street fair #music", ADS[0], ADS[1], ADS[2]);
        assertEquals("user-b", main.searchResults.userMatches.get(0).userID);
        assertEquals(main.getString(R.string.mapcenter, LATITUDE + 0.02, LONGITUDE),
                ((TextView) main.findViewById(R.id.center_tv)).getText().toString());

        SearchContainer sent = server.searches.get(service.get().UUID);
        // The saved interest is private, yet it is still sent as a query. Both result flags are
        // true, since this test never sets them.
        assertEquals(Arrays.asList("#coffee"), sent.queries);
        assertTrue(sent.showUserMatches && sent.showPins);
        assertEquals(LATITUDE + 0.02, sent.latitude, 1e-9);
    }

    @Test
    public void queryFindsWhatMatchesItAtTheMapCentre() {
        peerAt("user-b", FAR, "#music", true, "street fair #music", 30);
        peerAt("user-c", FAR, "#chess", true, "chess club", 30);
        Main main = openMain(FAR);
        EditText query = main.findViewById(R.id.query_et);
        query.setText("#music");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Only the queried interest is listed. The #chess user and their pin are not, and no ad
        // rows appear at FAR.
        awaitRows(main, "Match: #music", "Pin: street fair #music");
    }

    @Test
    public void searchThisAreaSearchesAtTheMapCentreNotTheDevice() {
        peerAt("user-b", FAR, "#music", false, "night market", 30);
        Main main = openMain(FAR);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.search_area));
        // The peer's interest is private and nothing is queried, so the pin at FAR is the only
        // row; a search from near LATITUDE could not reach it.
        awaitRows(main, "Pin: night market");
    }

    @Test
    public void droppedPinGoesWithItsPhotoAndIsFoundByTheAppAndAPeer() {
        Main main = openMain(LATITUDE);
        dropPin("street fair #music");
        awaitRows(main, "Pin: street fair #music", ADS[0], ADS[1], ADS[2]);
        byte[] media = server.pins.get(service.get().UUID).media;
        //DropPin sends the 64x48 photo as it shows it, turned a quarter
        assertEquals(64, BitmapFactory.decodeByteArray(media, 0, media.length).getHeight());

        // A peer at the same spot searching for #music finds the app's pin, with the service's
        // UUID as its host.
        Pin found = peerAt("user-b", LATITUDE, "#music", true, null, 0).pins.get(0);
        assertEquals(service.get().UUID, found.hostID);
        assertEquals("street fair #music", found.description);
    }

    @Test
    public void announcementBecomesANotification() {
        // The announcement's text before the bar becomes the title and the text after it becomes
        // the body, as the asserts below expect.
        server.announce("Road works|Main St closed till noon");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(manager).getNotification("announcement", 1) != null);
        Notification notification = shadowOf(manager).getNotification("announcement", 1);
        assertEquals("Road works", shadowOf(notification).getContentTitle().toString());
        assertEquals("Main St closed till noon", shadowOf(notification).getContentText().toString());
    }

    @Test
    public void tappedAdAndItsLinkAreCountedAndTheLinkOpens() {
        Main main = openMain(LATITUDE);
        //Main starts the service that already runs: it refreshes the search for the new screen
        service.withIntent(shadowOf(main).getNextStartedService()).startCommand(0, 1);
        awaitRows(main, ADS);
        ((ListView) main.findViewById(R.id.results_lv)).performItemClick(null, 0, 0);
        await(() -> server.adClicks.containsKey("ad1"));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> server.adLinkClicks.containsKey("ad1"));
        // After the link tap the ad's click count is still 1, so the link is counted apart from
        // the tap.
        assertEquals(1, (int) server.adClicks.get("ad1"));
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(WebBrowser.class.getName(), browser.getComponent().getClassName());
        // The first ad row leads to this link.
        assertEquals("https://example.com/coffee", browser.getStringExtra("URL"));
    }

    @Test
    public void deletingMyDataClearsServerSettingsAndChatsAndReturnsToTerms() {
        String me = service.get().UUID;
        Main main = openMain(LATITUDE);
        peer("user-b").send(new SocketMessage("startChat", "user-b", me,
                new ChatObject("Coffee", "", false, 0, new Message("hi", new Date(), "user-b", 0)).toString()));
        dropPin("street fair");
        // Both must be in place first, so that the delete below has a pin to remove and a chat to
        // leave.
        await(() -> server.pins.containsKey(me) && !service.get().getChats().isEmpty());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.delete_data));
        await(main::isFinishing);
        assertFalse(server.searches.containsKey(me) || server.pins.containsKey(me));
        // The chat itself stays on the server; only this user is taken out of its members.
        assertFalse(server.chats.values().iterator().next().members.contains(me));
        assertTrue(app.getSharedPreferences("settings", 0).getAll().isEmpty());
        assertTrue(service.get().getChats().isEmpty());
        assertEquals(Terms.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withNoFixYetOrLocationOffSearchPostAndPinToastAndSendNothing() {
        Main main = openMain(LATITUDE);
        // Cleared so that the final check sees only what gets sent from here on.
        server.searches.clear();
        //a first run with location on and no fix yet
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        service.destroy();
        // A new service starts with no location fix, as on a first run.
        service = Robolectric.buildService(LiveMapService.class).create();
        awaitConnected(service.get().UUID);
        Runnable[] searchPostAndPin = {() -> main.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)),
                this::postDiscussion, () -> dropPin("street fair")};
        assertEachToasts(R.string.unabletogetlocation, searchPostAndPin);
        //then location switched off
        shadowOf(locationManager).setLocationEnabled(false);
        assertEachToasts(R.string.unabletogetlocation, searchPostAndPin);
        //an ad click is not held back: once it is in, all that was sent before it is too
        Intent click = new Intent("com.livemap.broadcast.clickAd");
        click.putExtra("adID", "ad1");
        send(click);
        await(() -> server.adClicks.containsKey("ad1"));
        // Had the search, the discussion or either pin been sent, the server would hold it by now,
        // since the ad click sent after them has arrived.
        assertTrue(server.searches.isEmpty() && server.discussions.isEmpty() && server.pins.isEmpty());
    }

    @Test
    public void withTheServerDownEachActionToastsUnableToConnect() {
        Main main = openMain(LATITUDE);
        server.close();
        // Waits until the client has seen the server close, so each action hits a connection that
        // is down.
        await(() -> !service.get().socketClient.running);
        EditText query = main.findViewById(R.id.query_et);
        // The query needs text so that the search action has something to send.
        query.setText("#music");
        assertEachToasts(R.string.unabletoconnect,
                () -> main.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)),
                () -> query.onEditorAction(EditorInfo.IME_ACTION_SEARCH),
                () -> main.onOptionsItemSelected(new RoboMenuItem(R.id.search_area)),
                this::postDiscussion,
                () -> dropPin("street fair"),
                () -> main.onOptionsItemSelected(new RoboMenuItem(R.id.delete_data)));
    }

    @Test
    public void onlyPublicNearbyLiveResultsTheFlagsAllowAreFound() {
        saveInterest("#coffee", false);
        peerAt("user-b", LATITUDE + 0.01, "#coffee", false, "private interest, live pin", 30);
        // 0.2 degrees is about 22 km, outside the 10 km radius, so this user's match and pin must
        // not be found.
        peerAt("user-c", LATITUDE + 0.2, "#coffee", true, "far pin", 30);
        peerAt("user-d", LATITUDE - 0.01, "#coffee", true, "expired pin", -1);
        Main main = openMain(LATITUDE);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // The only match is user-d: near and public, though its pin has expired. user-b's pin is
        // listed although its interest is private.
        awaitRows(main, "Match: #coffee", "Pin: private interest, live pin", ADS[0], ADS[1], ADS[2]);
        assertEquals("user-d", main.searchResults.userMatches.get(0).userID);

        // With both flags off, a refresh is expected to list the ads and nothing else.
        app.getSharedPreferences("settings", 0).edit().putBoolean("showUserMatches", false)
                .putBoolean("showPins", false).apply();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        awaitRows(main, ADS);
    }
}
