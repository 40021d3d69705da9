/*
 * Drives the Search activity the way a user would. `open` taps the add button or a list row to
 * bring up the dialog fragment tagged search_fragment, `add` fills that dialog and confirms it,
 * and `row` and `icon` read back a freshly built row view from the list's adapter. The tests check
 * how queries are shown, which icon each leading character gets, editing, deleting with the
 * negative button, and the refusals for an empty query and for an eleventh entry.
 */
package com.velnodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    Search search;
    ListView list;

    /**
     * A negative position means a new interest, opened from the floating button; any other
     * position opens that row for editing. Both paths look the fragment up under the same tag, so
     * the result is null if no dialog came up.
     */
    SearchFragment open(int position) {
        if (position < 0) {
            search.findViewById(R.id.searches_fab).performClick();
        } else {
            list.performItemClick(null, position, position);
        }
        return (SearchFragment) search.getSupportFragmentManager().findFragmentByTag("search_fragment");
    }

    void press(SearchFragment fragment, int button) {
        ((AlertDialog) fragment.getDialog()).getButton(button).performClick();
        // Runs whatever the click left queued on the main looper, so the dialog and list reflect
        // the button before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void add(String query, String description, boolean isPublic) {
        SearchFragment fragment = open(-1);
        fragment.queryEt.setText(query);
        fragment.descriptionEt.setText(description);
        fragment.publicToggle.setChecked(isPublic);
        press(fragment, DialogInterface.BUTTON_POSITIVE);
    }

    String row(int position, int id) {
        // Builds a new row view through the adapter instead of reading one on screen, so any
        // position can be checked without layout.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    int icon(int position) {
        ImageView icon = list.getAdapter().getView(position, null, list).findViewById(R.id.search_iv);
        // Compares resource ids: the shadow remembers which drawable resource the image was
        // created from.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void interestsAreListedAddedEditedAndDeleted() {
        // Written before the activity is built so the list starts from an empty container; the
        // count of 5 after five adds depends on it.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putString("searches", new SearchContainer().toString()).apply();
        search = Robolectric.buildActivity(Search.class).setup().get();
        list = search.findViewById(R.id.searches);

        add("#Coffee", "flat white", true);
        add("@ana", "", false);
        add("&bike", "", false);
        add("$desk", "", false);
        add("chess", "", false);
        assertEquals(5, list.getAdapter().getCount());
        // The row shows the query lower-cased without its leading '#', while the edit dialog below
        // still shows "#coffee", so the prefix is kept and only hidden in the list.
        assertEquals("coffee", row(0, R.id.query_tv));
        assertEquals("flat white", row(0, R.id.description_tv));
        // The leading character picks the icon, checked in insertion order: '#' hashtag, '@' at,
        // '&' buy, '$' sell, and none the plain search icon.
        int[] icons = {R.drawable.hashtag, R.drawable.at, R.drawable.buy, R.drawable.sell, R.drawable.search};
        for (int i = 0; i < icons.length; i++) {
            assertEquals(icons[i], icon(i));
        }

        SearchFragment edit = open(0);
        assertEquals("#coffee", edit.queryEt.getText().toString());
        edit.descriptionEt.setText("espresso");
        press(edit, DialogInterface.BUTTON_POSITIVE);
        assertEquals("espresso", row(0, R.id.description_tv));
        assertEquals(5, list.getAdapter().getCount());

        // The negative button of an edit dialog deletes the entry: "@ana" at position 1 goes, and
        // "&bike" moves up, shown as "bike".
        press(open(1), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("bike", row(1, R.id.query_tv));
        //a closed dialog is gone for good: none shows again when the screen comes back
        assertNull(search.getSupportFragmentManager().findFragmentByTag("search_fragment"));
    }

    @Test
    public void emptyQueriesAndAnEleventhInterestAreRefused() {
        // No searches preference is written first here, unlike the test above.
        search = Robolectric.buildActivity(Search.class).setup().get();
        list = search.findViewById(R.id.searches);
        // An empty query is refused with a toast and nothing is added, even with a description and
        // the public toggle set.
        add("", "nothing to search", true);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(search.getString(R.string.querycantbeempty), ShadowToast.getTextOfLatestToast());

        // Eleven adds: the first ten are kept, and the eleventh is refused with the maxinterests
        // toast, which must be the latest toast shown.
        for (int i = 0; i < 11; i++) {
            add("#topic" + i, "", true);
        }
        assertEquals(10, list.getAdapter().getCount());
        assertEquals(search.getString(R.string.maxinterests), ShadowToast.getTextOfLatestToast());
    }
}
