package com.elmetia.collection.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmetia.core.ChatAdapter;
import com.elmetia.core.base.PageHolder;
import com.elmetia.core.base.PageUtils;
import com.elmetia.fragment.BaseFragment;
import com.elmetia.login.LoginManager;
import com.elmetia.model.HistoryRecord;
import com.elmetia.sdk.R;
import com.elmetia.topic.api.ContentApi;
import com.elmetia.widget.menu.PopupMenuItem;
import com.elmetia.profile.page.ProfileView;
import com.selrora.pet.host.Device;
import com.selrora.pet.host.StandInServer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Search, from the topic home's search icon in the community window, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {
    /**
     * Counts registrations across the whole test class and is never reset, so each test registers
     * a different user name.
     */
    private static int users;

    @Before
    public void start() throws Exception {
        // The server starts before the device launches, and settle lets registration finish before
        // any test body runs, so every test begins with its own newly registered user.
        StandInServer.start();
        Device.launch();
        // The counter plus the current System.nanoTime() value keeps names distinct, for example
        // "searcher3" followed by the nanosecond count.
        LoginManager.registerUser("searcher" + (++users) + System.nanoTime(), "pw", null);
        Device.settle();
    }

    /** A word no other test uses (the server is shared by the class's tests). */
    private static String fresh(String word) {
        // Base 36 keeps the suffix short: a nanoTime of 1295 becomes "zz", so fresh("rare") could
        // give "rarezz". The suffix holds only digits and lowercase letters, so the caller's word
        // sets the case and spacing.
        return word + Long.toString(System.nanoTime(), 36);
    }

    private static void topic(String title, String content, ArrayList<byte[]> images) throws Exception {
        // Category 0, the given images (callers pass null when there are none) and no listener;
        // settle runs the queued request before the caller goes on to search for it.
        ContentApi.createTopic(title, content, 0, images, null);
        Device.settle();
    }

    private static BaseFragment top() {
        // The page on top of the community window's panel, used to see which page a tap or Back
        // has opened.
        return PageHolder.getPanel().getTopPage();
    }

    /** Opens the community window and taps the topic home's search icon. */
    private static SearchTopicPage openSearch() throws Exception {
        PageUtils.showNotificationPage();
        Device.settle();
        // The search icon is found by the drawable resource it was created from, anywhere under
        // the window's container.
        icon(PageHolder.getContainerView(), R.drawable.kryptanium_icon_search).performClick();
        Device.settle();
        // The cast throws ClassCastException if the tap opened any page other than the search
        // page.
        return (SearchTopicPage) top();
    }

    private static EditText field(BaseFragment page) {
        // The lookup goes through whatever page is passed, reading that page's header input field.
        return (EditText) page.getContentView().findViewById(R.id.kt_header_input);
    }

    /** Types the keyword and presses the keyboard's search key. */
    private static void search(SearchTopicPage page, String keyword) throws Exception {
        // Setting the text alone does not search; the IME_ACTION_SEARCH editor action submits the
        // keyword, just as the keyboard's search key does.
        field(page).setText(keyword);
        Device.settle();
        field(page).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Device.settle();
    }

    /** What the community window does on the device's Back key. */
    private static void back() throws Exception {
        // top() is resolved at call time, so Back acts on whatever page is showing, usually a
        // result page returning to the search page.
        top().handleBackPressed(top().getContext());
        Device.settle();
    }

    private static List<String> history(BaseFragment page) {
        // Device.texts reads the history list's shown texts in row order, including the trailing
        // clear-history row when there is history.
        return Device.texts(page.getContentView().findViewById(R.id.kryptanium_topic_search_listview));
    }

    /** The hot words without their ranks. */
    private static List<String> hotWords(BaseFragment page) {
        List<String> words = new ArrayList<String>();
        for (String shown : Device.texts(page.getContentView().findViewById(R.id.kryptanium_search_hot_gridview))) {
            // Each grid cell reads like "1  word". Taking the substring from the first space gives
            // "  word", and trim() leaves "word".
            words.add(shown.substring(shown.indexOf(' ')).trim());
        }
        return words;
    }

    /** The list row that shows the text. */
    private static View row(View root, String text) {
        // Starts at the view showing the text and climbs parents until the next parent is a
        // ListView, giving the row view whose click the list handles.
        View view = Device.find(root, text);
        while (!(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static View icon(View root, int drawable) {
        // Matches an ImageView whose drawable Robolectric records as created from the given
        // resource id.
        if (root instanceof ImageView && ((ImageView) root).getDrawable() != null
                && shadowOf(((ImageView) root).getDrawable()).getCreatedFromResId() == drawable) {
            return root;
        }
        // Depth first in child order, so the first match wins and null means no match under root;
        // for a plain View the loop ends at once.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = icon(((ViewGroup) root).getChildAt(i), drawable);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(int id) {
        // Resolves a string resource from the test application, so assertions follow the app's own
        // text.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void searchPageShowsHotWordsMostSearchedFirstAndHistoryNewestFirst() throws Exception {
        String rare = fresh("rare");
        String often = fresh("often");
        SearchTopicPage page = openSearch();
        // A fresh search page shows no history rows, not even the clear row.
        assertEquals(Collections.emptyList(), history(page));
        // Each search opens results and back() returns, so the three searches reach history and
        // the hot words one after another.
        search(page, often);
        back();
        search(page, rare);
        back();
        search(page, often);
        back();

        // Back from the results lands on the same search page instance, with its lists refreshed.
        assertSame(page, top());
        List<String> hot = hotWords(page);
        // "often" was searched twice and "rare" once, so "often" must appear and rank before
        // "rare"; on failure the message prints the whole list.
        assertTrue(hot.toString(), hot.indexOf(often) >= 0 && hot.indexOf(often) < hot.indexOf(rare));
        // History is newest first and a repeat is not added again: searching often, rare, often
        // leaves rare above the first often, with the clear row last.
        assertEquals(Arrays.asList(rare, often, text(R.string.kt_clear_search_history)), history(page));
    }

    @Test
    public void typingSuggestsHistoryAndTopicsAndChoosingOneSearchesIt() throws Exception {
        String word = fresh("sugg");
        // Six titles share the fresh word, so typing it matches them all.
        for (int i = 1; i <= 6; i++) {
            topic(word + " topic " + i, "text", null);
        }
        SearchTopicPage page = openSearch();
        // Three searches put three keywords sharing the word into history.
        for (String old : new String[] { word + " old1", word + " old2", word + " old3" }) {
            search(page, old);
            back();
        }

        // Typing without submitting brings up the suggestion popup, which Robolectric reports as
        // the latest PopupWindow.
        field(page).setText(word);
        Device.settle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = (ListView) popup.getContentView();
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(((PopupMenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        }
        // The popup is expected to list two history keywords ahead of five topics, newest topic
        // first, so neither "old3" nor "topic 1" appears.
        assertEquals(Arrays.asList(word + " old1", word + " old2", word + " topic 6", word + " topic 5",
                word + " topic 4", word + " topic 3", word + " topic 2"), shown);

        // Position 2 is the first topic suggestion, "topic 6". Choosing it should close the popup,
        // fill the field and open the results.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Device.settle();
        assertFalse(popup.isShowing());
        assertEquals(word + " topic 6", field(page).getText().toString());
        assertTrue(top() instanceof SearchResultPage);
        assertTrue(Device.texts(top().getContentView()).contains(word + " topic 6"));
    }

    @Test
    public void keyboardSearchHotWordAndHistoryRowOpenResultsAndAnEmptyFieldNone() throws Exception {
        String word = fresh("a"); // first among the hot words searched as often
        topic("About " + word, "first", null);
        SearchTopicPage page = openSearch();
        // Spaces only: the search key must leave the search page on top.
        search(page, "   ");
        assertSame(page, top());

        search(page, word);
        assertTrue(top() instanceof SearchResultPage);
        assertTrue(Device.texts(top().getContentView()).contains("About " + word));
        back();

        // The history row saved by the previous search opens the same results.
        Device.find(page.getContentView().findViewById(R.id.kryptanium_topic_search_listview), word).performClick();
        Device.settle();
        assertTrue(top() instanceof SearchResultPage);
        assertTrue(Device.texts(top().getContentView()).contains("About " + word));
        back();

        // By this point the word has been searched twice; the grid is expected to show it at rank
        // 1, written as the rank, two spaces, then the word.
        View grid = page.getContentView().findViewById(R.id.kryptanium_search_hot_gridview);
        Device.find(grid, "1  " + word).performClick();
        Device.settle();
        assertTrue(Device.texts(top().getContentView()).contains("About " + word));
    }

    @Test
    public void clearAsksFirstThenEmptiesTheHistory() throws Exception {
        SearchTopicPage page = openSearch();
        search(page, fresh("gone"));
        back();
        View clear = page.getContentView().findViewById(R.id.kryptanium_search_clear_button);

        // The first press is answered with Cancel, so the stored history still holds its one
        // keyword.
        clear.performClick();
        Device.settle();
        Dialog ask = ShadowDialog.getLatestDialog();
        Device.find(ask.getWindow().getDecorView(), text(R.string.kt_cancel)).performClick();
        Device.settle();
        assertEquals(1, SearchHistory.loadSearches(page.getContext()).size());

        clear.performClick();
        Device.settle();
        ask = ShadowDialog.getLatestDialog();
        // The dialog must show the clear-history question before Confirm is pressed.
        assertTrue(Device.texts(ask.getWindow().getDecorView()).contains(text(R.string.kt_confirm_clear_search)));
        Device.find(ask.getWindow().getDecorView(), text(R.string.kt_confirm)).performClick();
        Device.settle();
        // Both the shown list and the stored history end up empty.
        assertEquals(Collections.emptyList(), history(page));
        assertEquals(0, SearchHistory.loadSearches(page.getContext()).size());
    }

    @Test
    public void resultsListTitleOrContentMatchesPageByPage() throws Exception {
        String word = fresh("page");
        // Twelve topics match by title and twelve by content, 24 in all; the extra topic matches
        // neither.
        for (int i = 1; i <= 12; i++) {
            topic("title " + word + " " + i, "plain", null);
            topic("t" + i, "content " + word + " " + i, null);
        }
        topic("other", "nothing here", null);
        SearchTopicPage page = openSearch();
        // Searching the upper-cased word checks that matching ignores case.
        search(page, word.toUpperCase());
        SearchResultPage results = (SearchResultPage) top();
        ListView list = (ListView) results.getContentView().findViewById(R.id.kryptanium_topic_listview);
        // The first page holds 20 of the 24 matches.
        assertEquals(20, ChatAdapter.from(list).getCount());

        // Selecting the last row scrolls to the end, which loads the next page. All 24 matches
        // then fill the list, and the footer says there are no more topics.
        list.setSelection(list.getCount() - 1);
        Device.settle();
        assertEquals(24, ChatAdapter.from(list).getCount());
        TextView footer = (TextView) results.getContentView().findViewById(R.id.kt_list_footer_text);
        assertEquals(text(R.string.kt_no_more_topic), footer.getText().toString());
    }

    @Test
    public void resultsShowTheEmptyStateWhenNothingMatches() throws Exception {
        SearchTopicPage page = openSearch();
        search(page, fresh("nomatch"));
        assertTrue(top() instanceof SearchResultPage);
        // With no match the results page still opens, and its footer is visible with the no-topic
        // text.
        TextView footer = (TextView) top().getContentView().findViewById(R.id.kt_list_footer_text);
        assertEquals(text(R.string.kt_no_topic_yet), footer.getText().toString());
        assertEquals(View.VISIBLE, footer.getVisibility());
    }

    @Test
    public void resultRowsOpenTheTopicTheUserAndTheImage() throws Exception {
        String word = fresh("row");
        // A 4 by 4 PNG is attached, so the result row has an image view to tap.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        topic("Row " + word, "with image", new ArrayList<byte[]>(Collections.singletonList(png.toByteArray())));
        SearchTopicPage page = openSearch();
        search(page, word);
        BaseFragment results = top();

        // The click goes through row() so the ListView's item handler opens the detail page.
        row(results.getContentView(), "Row " + word).performClick();
        Device.settle();
        assertTrue(top() instanceof TopicReplyPage);
        back();

        // findViewById returns the first avatar in the list, which here is the only result row.
        results.getContentView().findViewById(R.id.kt_item_avatar).performClick();
        Device.settle();
        assertTrue(top() instanceof ProfileView);
        back();

        // Keeping the latest dialog first lets assertNotSame prove that the image tap opened a new
        // one.
        Dialog window = ShadowDialog.getLatestDialog();
        results.getContentView().findViewById(R.id.kt_item_image).performClick();
        Device.settle();
        assertNotSame(window, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void historyKeepsTenSkipsARepeatInAnotherCaseAndClears() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Eleven saves are made but history keeps ten, so Word1 falls off.
        for (int i = 1; i <= 11; i++) {
            SearchHistory.saveSearch(context, record("Word" + i));
        }
        // "WORD5" repeats "Word5" apart from case, so it is skipped and Word5 keeps its place and
        // spelling.
        SearchHistory.saveSearch(context, record("WORD5"));
        List<String> kept = new ArrayList<String>();
        for (HistoryRecord r : SearchHistory.loadSearches(context)) {
            kept.add(r.keyword);
        }
        // loadSearches returns the kept records oldest first, Word2 through Word11.
        assertEquals(Arrays.asList("Word2", "Word3", "Word4", "Word5", "Word6", "Word7", "Word8", "Word9", "Word10",
                "Word11"), kept);

        SearchHistory.clearSearches(context);
        assertEquals(0, SearchHistory.loadSearches(context).size());
        // After clearing, a keyword that differs only in case from a removed one is saved again in
        // its own case.
        SearchHistory.saveSearch(context, record("word5"));
        assertEquals("word5", SearchHistory.loadSearches(context).get(0).keyword);
    }

    private static HistoryRecord record(String keyword) {
        HistoryRecord record = new HistoryRecord();
        record.keyword = keyword;
        return record;
    }
}
