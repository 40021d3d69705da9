/*
 * Robolectric tests of Main that stand in for its service by broadcasting what the service would
 * send and reading back the broadcasts Main sends. Each test gets a fresh Main whose saved centre
 * is written to the settings preferences first. The broadcast helper idles the main looper so
 * Main's receivers have run before a test asserts. The lastSent helper checks outgoing requests,
 * and receiveResults delivers one canned answer that holds a user match, a pin, an ad and four
 * suggestions.
 */
package com.velnodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    Main main;

    @Before
    public void openMain() {
        // The centre has to be in the settings before the activity is built, because the first
        // test expects the centre shown at setup to come from these values.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putString("latitude", "40.706867").putString("longitude", "-73.992230").apply();
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    /**
     * Sends with the service's permission, so the intent reaches the receivers that are registered
     * for it; the idle call then runs them before control returns.
     */
    static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent, LiveMapService.BROADCAST_PERMISSION);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last broadcast the app sent with this action. */
    static Intent lastSent(String action) {
        // Scans every recorded broadcast and keeps the last match, so a request sent twice yields
        // its latest extras.
        Intent last = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        assertNotNull(action + " was not sent", last);
        return last;
    }

    /**
     * Serialises the results with toString, as the service does, so Main's parsing of that text is
     * tested too.
     */
    void receiveResults() {
        SearchResults results = new SearchResults();
        results.userMatches.add(new UserMatch(new ArrayList<>(Arrays.asList("#coffee")),
                new ArrayList<>(Arrays.asList("a flat white")), "user-2", 40.7, -73.99));
        results.pins.add(new Pin("host-3", "street fair #music", new Date(), 0, 0, 0, true, 40.7, -73.99));
        Advertisement ad = new Advertisement("{\"adID\":\"ad-1\",\"description\":\"Bakery\","
                + "\"link\":\"https:\\/\\/example.com\\/bakery\",\"latitude\":40.7,\"longitude\":-73.99}");
        results.advertisements.add(ad);
        // "#łódź" checks that suggestion prefixes work past ASCII.
        results.suggestions.addAll(Arrays.asList("#coffee", "#cooking", "#music", "#łódź"));
        Intent intent = new Intent("com.livemap.broadcast.searchResults");
        intent.putExtra("content", results.toString());
        broadcast(intent);
    }

    @Test
    public void startsTheServiceAtTheSavedCentre() {
        assertEquals(LiveMapService.class.getName(),
                shadowOf(main).getNextStartedService().getComponent().getClassName());
        TextView center = main.findViewById(R.id.center_tv);
        // The centre is shown to five decimals, so 40.706867 rounds to 40.70687 and -73.992230 to
        // -73.99223.
        assertTrue(center.getText().toString().contains("40.70687, -73.99223"));

        Intent centerMap = new Intent("com.livemap.broadcast.centerMap");
        centerMap.putExtra("latitude", 51.5);
        centerMap.putExtra("longitude", -0.12);
        broadcast(centerMap);
        assertTrue(center.getText().toString().contains("51.50000, -0.12000"));
    }

    @Test
    public void resultsShowMatchesPinsAndAdsAndTapsDoTheirJobs() {
        receiveResults();
        ListView results = main.findViewById(R.id.results_lv);
        // One row per match, pin and ad, in that order, each with its kind as a prefix; the match
        // row shows its first query.
        assertEquals(3, results.getAdapter().getCount());
        assertEquals("Match: #coffee", results.getAdapter().getItem(0));
        assertEquals("Pin: street fair #music", results.getAdapter().getItem(1));
        assertEquals("Ad: Bakery", results.getAdapter().getItem(2));
        // an answer without its pins is not shown as the whole answer
        Intent partial = new Intent("com.livemap.broadcast.searchResults");
        // This answer has no pins key at all, and the list keeps its three earlier rows.
        partial.putExtra("content", "{\"userMatches\":[],\"advertisements\":[],\"suggestions\":[]}");
        broadcast(partial);
        assertEquals(3, results.getAdapter().getCount());

        // a match opens the user menu, which is handed the stored chats
        results.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        UserMenu menu = (UserMenu) main.getSupportFragmentManager().findFragmentByTag("user_menu");
        assertEquals("user-2", menu.getArguments().getString("userID"));
        lastSent("com.livemap.broadcast.getChats");
        Intent chats = new Intent("com.livemap.broadcast.receiveChats");
        chats.putStringArrayListExtra("chats", new ArrayList<>(Arrays.asList(new ChatObject("Coffee", "chat-1",
                false, 0, new Message("hi", new Date(), "me", 0)).toString())));
        broadcast(chats);
        // One stored chat leaves two children in the menu's layout.
        assertEquals(2, menu.linearLayout.getChildCount());

        // a pin opens its comments
        results.performItemClick(null, 1, 1);
        Intent comments = shadowOf(main).getNextStartedActivity();
        assertEquals(Comments.class.getName(), comments.getComponent().getClassName());
        assertEquals("host-3", comments.getStringExtra("hostID"));

        // an ad counts a click; its link counts again and opens the page
        results.performItemClick(null, 2, 2);
        assertEquals("ad-1", lastSent("com.livemap.broadcast.clickAd").getStringExtra("adID"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The link is counted under its own action, separate from the clickAd sent for the tap.
        assertEquals("ad-1", lastSent("com.livemap.broadcast.clickAdLink").getStringExtra("adID"));
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(WebBrowser.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://example.com/bakery", browser.getStringExtra("URL"));
    }

    @Test
    public void queryFieldSuggestsFromTheResultsAndSearchesAtTheCentre() {
        receiveResults();
        EditText query = main.findViewById(R.id.query_et);
        ListView suggestions = main.findViewById(R.id.suggestions_lv);
        query.setText("#co");
        // "#co" is a prefix of "#coffee" and "#cooking", so two suggestions are shown; "#music"
        // and "#łódź" are left out.
        assertEquals(2, suggestions.getAdapter().getCount());
        query.setText("#ł");
        assertEquals("#łódź", suggestions.getAdapter().getItem(0));
        query.setText("#m");
        assertEquals("#music", suggestions.getAdapter().getItem(0));

        suggestions.performItemClick(null, 0, 0);
        Intent search = lastSent("com.livemap.broadcast.specificSearch");
        assertEquals("#music", search.getStringExtra("query"));
        // A tapped suggestion searches at the saved centre from openMain, not at any device
        // location.
        assertEquals(40.706867, search.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(-73.992230, search.getDoubleExtra("longitude", 0), 1e-9);

        query.setText("bikes");
        // The keyboard's search action sends whatever is typed, even text that no suggestion
        // holds.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("bikes", lastSent("com.livemap.broadcast.specificSearch").getStringExtra("query"));
    }

    @Test
    public void menuActionsOpenTheirScreensOrSendTheirRequests() {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        lastSent("com.livemap.broadcast.search");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.search_area));
        assertEquals(-73.992230, lastSent("com.livemap.broadcast.searchArea").getDoubleExtra("longitude", 0), 1e-9);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.delete_data));
        lastSent("com.livemap.broadcast.deleteData");

        List<Class<?>> screens = Arrays.<Class<?>>asList(Discussions.class, Messages.class, Search.class, Camera.class);
        int[] items = {R.id.discussions, R.id.messages, R.id.interests, R.id.drop_pin};
        shadowOf(main).getNextStartedService();
        // The items and the screens are paired by index, so the two arrays must stay in the same
        // order.
        for (int i = 0; i < items.length; i++) {
            main.onOptionsItemSelected(new RoboMenuItem(items[i]));
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens.get(i).getName(), next.getComponent().getClassName());
        }
        // Nothing is left in the queue, so each item started exactly one screen.
        assertTrue(shadowOf(main).getNextStartedActivity() == null);
    }

    @Test
    public void deletedDataStopsTheServiceAndReturnsToTerms() {
        broadcast(new Intent("com.livemap.broadcast.dataDeleted"));
        assertEquals(LiveMapService.class.getName(),
                shadowOf(main).getNextStoppedService().getComponent().getClassName());
        assertEquals(Terms.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
