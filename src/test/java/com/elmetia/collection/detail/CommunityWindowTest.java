/*
 * Robolectric tests of the community window as the game opens it: the topic home with its tabs and
 * title-bar icons, the category lists inside it, the pages its rows open, and the standalone
 * inbox. Each test seeds data through category(), which creates an operator category with a fresh
 * id, registers a writer and posts the given topics into it. Helpers open the window, tap tabs and
 * icons, and read popup menus, footers and the page router's top page, settling after each step.
 * start() resets the inbox mode and the reading mode, and stop() removes the event recorder and
 * dismisses the window so the next test starts closed.
 */
package com.elmetia.collection.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.elmetia.core.ChatAdapter;
import com.elmetia.core.ChatItem;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.ReadModel;
import com.elmetia.core.base.ImageGalleryPage;
import com.elmetia.core.base.PageHolder;
import com.elmetia.core.base.PageUtils;
import com.elmetia.fragment.BaseFragment;
import com.elmetia.inbox.page.MsgBoxListPage;
import com.elmetia.login.LoginManager;
import com.elmetia.model.TopicItem;
import com.elmetia.open.ElmeTia;
import com.elmetia.profile.page.ProfileView;
import com.elmetia.sdk.R;
import com.elmetia.topic.api.ContentApi;
import com.kryptanium.event.Event;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestAdapter;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.PreferenceUtil;
import com.selrora.pet.host.Device;
import com.selrora.pet.host.StandInServer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The community window as the game opens it: the topic home, its lists and the standalone inbox. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommunityWindowTest {
    /**
     * Category ids start at 100 and are never reused within the class; tests that post into the
     * category just made refer to it as nextCategory - 1.
     */
    private static int nextCategory = 100;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<String>();
    /**
     * Records the name of every event posted to the names a test registers it for, in arrival
     * order.
     */
    private final Observer recorder = (observable, data) -> events.add(((Event) data).name);
    /**
     * Holds each result or error delivered to answer; no test here reads it back.
     */
    private final List<Object> answers = new ArrayList<Object>();
    /**
     * Shared callback for requests whose outcome the test checks through the screen instead.
     */
    private final KTNetRequestAdapter answer = new KTNetRequestAdapter() {
        @Override
        public void onNetRequestComplete(KTNetRequest request, boolean ok, Object result, Object error) {
            answers.add(ok ? result : error);
        }
    };

    @Before
    public void start() throws Exception {
        StandInServer.start();
        Device.launch();
        // Tests expect the topic home unless one sets the inbox to open on its own.
        CoreConfig.notificationStandalone = false;
        // Full-text mode is the baseline the read-mode test switches away from.
        ReadModel.current = ReadModel.fullText;
    }

    @After
    public void stop() throws Exception {
        NotificationCenter.removeObserver(recorder);
        // Dismisses the window and settles, so the next test's window() opens a fresh one.
        ElmeTia.dismiss();
        Device.settle();
    }

    /** A category of the operator's, with these topics in it, written by a new user. */
    private String category(String... titles) throws Exception {
        // The id is both the category's id on the server and the number in its name, "类别" followed
        // by the id.
        int id = nextCategory++;
        String name = "类别" + id;
        new KTNetRequest(StandInServer.BASE + "community/admin/category").addField("id", String.valueOf(id))
                .addField("name", name).start(answer);
        // Each category gets its own writer named after its id, so registrations never collide.
        LoginManager.registerUser("writer" + id, "pw", null);
        Device.settle();
        // Topics are created one by one with a settle after each, so they reach the server in the
        // order given.
        for (String title : titles) {
            ContentApi.createTopic(title, title + " 的内容", id, null, answer);
            Device.settle();
        }
        // Returns the category's display name, which is what the category menu shows.
        return name;
    }

    private View window() throws Exception {
        // Opens the window as the notification entry does and returns the container that holds
        // every page.
        PageUtils.showNotificationPage();
        Device.settle();
        return PageHolder.getContainerView();
    }

    private void tap(View view) throws Exception {
        assertNotNull(view);
        view.performClick();
        Device.settle();
    }

    private View popup() {
        // Always the most recent popup window; earlier popups are not reachable here.
        return org.robolectric.Shadows.shadowOf(app).getLatestPopupWindow().getContentView();
    }

    /** Picks the entry with this title from the popup menu shown last. */
    private void choose(String title) throws Exception {
        // The popup's content must be a ListView of MenuItems, else the casts fail.
        ListView menu = (ListView) popup();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((android.view.MenuItem) menu.getAdapter().getItem(i)).getTitle()))) {
                // The click passes a null view and uses the position as the id.
                menu.performItemClick(null, i, i);
                Device.settle();
                return;
            }
        }
        // Fails the test when the menu has no such title.
        throw new AssertionError("no entry " + title);
    }

    /** The titles of the popup menu shown last. */
    private List<String> entries() {
        ListView menu = (ListView) popup();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(((android.view.MenuItem) menu.getAdapter().getItem(i)).getTitle()));
        }
        return titles;
    }

    private List<String> texts() {
        return Device.texts(PageHolder.getContainerView());
    }

    /** Taps the topic home's tab that shows this text. */
    private void tab(String text) throws Exception {
        // Each child of the tab view is checked for a descendant showing the text, and the first
        // such child is tapped.
        ViewGroup tabs = (ViewGroup) PageHolder.getContainerView().findViewById(R.id.kryptanium_topic_tabview);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (Device.find(tabs.getChildAt(i), text) != null) {
                tap(tabs.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("no tab " + text);
    }

    /** The topic home's title-bar icons: search, then manage. */
    private View icon(int index) {
        // The icons are the ImageView siblings of the header title, in child order.
        ViewGroup bar = (ViewGroup) PageHolder.getContainerView().findViewById(R.id.kt_header_title).getParent();
        List<View> icons = new ArrayList<View>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageView) {
                icons.add(bar.getChildAt(i));
            }
        }
        return icons.get(index);
    }

    /** Opens the window and picks a category from the all tab's menu. */
    private ListView openCategory(String name) throws Exception {
        // The all-topics tab is tapped to open its category menu, and the menu entry named after
        // the category filters the list.
        View root = window();
        tab("全部话题");
        choose(name);
        return (ListView) root.findViewById(R.id.kryptanium_topic_listview);
    }

    private static TopicItem topicAt(ListView list, int position) {
        // Each list entry is a ChatItem wrapping its TopicItem; positions that hold something else
        // fail the cast.
        return (TopicItem) ((ChatItem) list.getAdapter().getItem(position)).getData();
    }

    /** The list's footer text while it shows. */
    private static String footer(ListView list) {
        android.widget.TextView footer = (android.widget.TextView) list.findViewById(R.id.kt_list_footer_text);
        // Null when the footer is hidden, so a test can tell a hidden footer from one with empty
        // text.
        return footer.getVisibility() == View.VISIBLE ? footer.getText().toString() : null;
    }

    private BaseFragment top() {
        return PageHolder.getPanel().getTopPage();
    }

    /** The page on top inside the topic home's content area, where its lists open their pages. */
    private BaseFragment shown() {
        // Lists inside the topic home open their pages in its own router, not on the main panel.
        return ((TopicHomePage) top()).getPageRouter().getTopPage();
    }

    @Test
    public void homeShowsTheTabsAndTheCategoryMenuFiltersTheList() throws Exception {
        // Two categories are seeded so the all tab shows both topics and picking one category
        // leaves only its topic.
        String cats = category("猫的话题");
        category("狗的话题");
        View root = window();
        List<String> texts = texts();
        assertTrue(texts.toString(), texts.contains("全部话题") && texts.contains("精华"));
        // The video tab is absent while the video feature is off.
        assertFalse(texts.contains("视频"));
        assertTrue(texts.contains("猫的话题") && texts.contains("狗的话题"));

        // The first tap on the already-selected all tab opens its category menu, which lists
        // "全部话题" as well as the categories.
        tab("全部话题");
        assertTrue(entries().contains("全部话题"));
        choose(cats);
        texts = texts();
        assertTrue(texts.toString(), texts.contains(cats) && texts.contains("猫的话题"));
        assertFalse(texts.contains("狗的话题"));

        // The window is dismissed so the tabs are rebuilt once the feature flag changes.
        ElmeTia.dismiss();
        // The finally block turns the feature off again even if the check fails, so later tests
        // see no video tab.
        CoreConfig.videoFeature.setEnabled(true);
        try {
            window();
            assertTrue(texts().contains("视频"));
        } finally {
            CoreConfig.videoFeature.setEnabled(false);
        }
    }

    @Test
    public void searchIconOpensTheSearchPage() throws Exception {
        window();
        tap(icon(0));
        assertTrue(top() instanceof SearchTopicPage);
    }

    @Test
    public void readModeMenuSavesTheModeAndRedrawsTheLists() throws Exception {
        // Picking the summary entry from the manage icon's menu must set the current mode, store
        // it in preferences, post one change event, and redraw the list showing the title but no
        // longer the body.
        String name = category("读法");
        // Only the display-mode change event is recorded, so the count of 1 means exactly one such
        // post.
        NotificationCenter.addObserver(recorder, "kt.topiclistdisplaymodechange");
        openCategory(name);
        assertTrue(texts().contains("读法 的内容"));

        tap(icon(1));
        // In full-text mode the menu offers a single entry, the summary mode.
        assertEquals(List.of("摘要模式"), entries());
        choose("摘要模式");
        assertEquals(ReadModel.summary, ReadModel.current);
        // The preference holds the mode as an int; -1 is returned only if nothing was stored.
        assertEquals(ReadModel.summary, PreferenceUtil.getPreferences(app).getInt("kt_community_read_model", -1));
        assertEquals(1, events.size());
        assertTrue(texts().contains("读法"));
        assertFalse(texts().contains("读法 的内容"));
    }

    @Test
    public void scrollingTheListPostsItsDirectionAndHidesTheTabsAwayFromTheTop() throws Exception {
        // Twenty-five topics give the list room to scroll down and back up.
        String[] titles = new String[25];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = "滚动" + i;
        }
        ListView list = openCategory(category(titles));
        View tabs = PageHolder.getContainerView().findViewById(R.id.kryptanium_topic_tabview);
        // The recorder listens for the up, down and top scroll events only after the list has
        // opened.
        NotificationCenter.addObserver(recorder, "kt.scrollup");
        NotificationCenter.addObserver(recorder, "kt.scrolldown");
        NotificationCenter.addObserver(recorder, "kt.scrolltop");
        // Moving to position 10 and then 15 scrolls away from the top; the tabs must be gone at 15
        // and back at 0.
        list.setSelection(10);
        Device.settle();
        list.setSelection(15);
        Device.settle();
        assertEquals(View.GONE, tabs.getVisibility());
        list.setSelection(0);
        Device.settle();
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // The exact order of the four recorded events for the three moves is checked, not just
        // their presence.
        assertEquals(List.of("kt.scrollup", "kt.scrolltop", "kt.scrolldown", "kt.scrolltop"), events);
    }

    @Test
    public void backKeyGoesToThePageUnderTheOneInFront() throws Exception {
        ListView list = openCategory(category("返回"));
        // Tapping the first row opens its topic inside the home's router.
        tap(list.getChildAt(0));
        assertTrue(shown() instanceof TopicReplyPage);
        // The first Back closes the topic and leaves the window showing with the list at router
        // index 0; the second closes the window.
        back();
        assertTrue(PageHolder.isShowing());
        assertEquals(0, ((TopicHomePage) top()).getPageRouter().indexOf(shown()));
        back();
        assertFalse(PageHolder.isShowing());
    }

    @Test
    public void backFromAScrolledTopicShowsTheTabsOfTheListAtItsTop() throws Exception {
        ListView list = openCategory(category("长帖"));
        // Twelve replies are added to the first topic so its reply list can scroll; all are sent
        // before the single settle.
        for (int i = 0; i < 12; i++) {
            ContentApi.createReply("回复" + i, null, topicAt(list, 0).id, answer);
        }
        Device.settle();
        tap(list.getChildAt(0));
        View tabs = PageHolder.getContainerView().findViewById(R.id.kryptanium_topic_tabview);
        ListView replies = (ListView) shown().getContentView().findViewById(R.id.kryptanium_topicrepley_listview);
        // Scrolling to the last reply hides the tabs; going back to the list must show them again.
        replies.setSelection(replies.getCount() - 1);
        Device.settle();
        assertEquals(View.GONE, tabs.getVisibility());
        back();
        assertEquals(View.VISIBLE, tabs.getVisibility());
    }

    @Test
    public void aTabChangeOpensOneListAndOnlyTheSelectedTabOpensTheMenu() throws Exception {
        window();
        // Each tab change must leave a single list at router index 0: the featured tab shows a
        // CategoryTopicsPage, the all tab an AllTopicsPage that is not one.
        tab("精华");
        assertTrue(shown() instanceof CategoryTopicsPage);
        assertEquals(0, ((TopicHomePage) top()).getPageRouter().indexOf(shown()));
        tab("全部话题");
        assertTrue(shown() instanceof AllTopicsPage && !(shown() instanceof CategoryTopicsPage));
        assertEquals(0, ((TopicHomePage) top()).getPageRouter().indexOf(shown()));
        // No popup has been shown yet, since the tap on the all tab only switched to it.
        assertEquals(null, org.robolectric.Shadows.shadowOf(app).getLatestPopupWindow());
        // A second tap on the now-selected all tab opens its menu.
        tab("全部话题");
        assertTrue(entries().contains("全部话题"));
    }

    /** The device's Back key on the community window. */
    private void back() throws Exception {
        // The window is reached as a shown dialog holding a kt_close view; Back is sent to each
        // such dialog.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.kt_close) != null) {
                dialog.onBackPressed();
            }
        }
        Device.settle();
    }

    @Test
    public void listPagesThroughTheTopicsAndPullRefreshes() throws Exception {
        String[] titles = new String[25];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = "第" + i + "帖";
        }
        String name = category(titles);
        ListView list = openCategory(name);
        // Scrolling to the last row pages in every topic until the footer reports there are no
        // more.
        list.setSelection(list.getCount() - 1);
        Device.settle();
        // All 25 topics are in the adapter after paging, and the no-more-topics footer shows.
        assertEquals(25, ChatAdapter.from(list).getCount());
        assertEquals("没有更多话题了", footer(list));

        // The new topic goes into the category made above, whose id is nextCategory - 1.
        ContentApi.createTopic("新帖", "刚发的", nextCategory - 1, null, answer);
        Device.settle();
        // The list returns to its top before the pull, and the pull must bring the new topic in at
        // position 0.
        list.setSelection(0);
        Device.settle();
        Device.pull(list);
        assertEquals("新帖", topicAt(list, 0).title);
    }

    @Test
    public void emptyCategoryUnreachableServerAndTapToTryAgain() throws Exception {
        // A category with no titles shows the empty-list footer; the second category then gives
        // the retried load something to show.
        String name = category();
        assertEquals("还没有话题", footer(openCategory(name)));
        ElmeTia.dismiss();
        category("再试一次");

        String url = CoreConfig.serverUrl;
        // The window opens against an unreachable address, so the home shows the load-failed text;
        // the real URL is restored before the retry.
        CoreConfig.serverUrl = "http://127.0.0.1:1/community/";
        try {
            window();
            assertTrue(texts().toString(), texts().contains(app.getString(R.string.kt_page_load_failed)));
        } finally {
            CoreConfig.serverUrl = url;
        }
        // Tapping the failure text reloads against the restored server and the text goes away.
        tap(Device.find(PageHolder.getContainerView(), app.getString(R.string.kt_page_load_failed)));
        assertFalse(texts().contains(app.getString(R.string.kt_page_load_failed)));
        ListView list = (ListView) PageHolder.getContainerView().findViewById(R.id.kryptanium_topic_listview);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only ChatItem entries are topics; other adapter entries are skipped when collecting
            // titles.
            if (list.getAdapter().getItem(i) instanceof ChatItem) {
                titles.add(topicAt(list, i).title);
            }
        }
        assertTrue(titles.toString(), titles.contains("再试一次"));
    }

    @Test
    public void rowActionsOpenPagesAndChangeTheTopic() throws Exception {
        String name = category("行动");
        ListView list = openCategory(name);
        View row = list.getChildAt(0);

        // Avatar, row body and reply button each open their page in the home's router, and each is
        // closed with handleBackPressed before the next tap.
        tap(row.findViewById(R.id.kt_item_avatar));
        assertTrue(shown() instanceof ProfileView);
        shown().handleBackPressed(app);
        Device.settle();
        tap(row);
        assertTrue(shown() instanceof TopicReplyPage);
        shown().handleBackPressed(app);
        Device.settle();
        tap(row.findViewById(R.id.kt_row_reply));
        assertTrue(shown() instanceof ReplyEditorPage);
        shown().handleBackPressed(app);
        Device.settle();

        // Like and favorite are each tapped twice; the first pair must show both counts at 1, the
        // second must return both labels to their bare text.
        tap(row.findViewById(R.id.kt_row_like));
        tap(row.findViewById(R.id.kt_row_favorite));
        // The row is taken again from the list after the taps instead of reusing the earlier view.
        row = list.getChildAt(0);
        assertTrue(Device.texts(row).toString(), Device.texts(row).containsAll(List.of("赞 1", "收藏 1")));
        tap(row.findViewById(R.id.kt_row_like));
        tap(row.findViewById(R.id.kt_row_favorite));
        row = list.getChildAt(0);
        assertTrue(Device.texts(row).toString(), Device.texts(row).containsAll(List.of("赞", "收藏")));

        // The row menu must offer report and delete, in that order, for this topic.
        tap(row.findViewById(R.id.kt_item_menu));
        assertEquals(List.of("举报", "删除"), entries());
    }

    @Test
    public void lockedTopicRefusesAReply() throws Exception {
        String name = category("锁帖");
        ListView list = openCategory(name);
        TopicItem topic = topicAt(list, 0);
        // Only the adapter's own TopicItem is marked locked; the server is not told.
        topic.locked = true;
        tap(list.getChildAt(0).findViewById(R.id.kt_row_reply));
        // The reply button then shows the locked toast and opens no editor.
        assertEquals("该话题已锁定，不能回复", ShadowToast.getTextOfLatestToast());
        assertFalse(shown() instanceof ReplyEditorPage);
    }

    @Test
    public void imageRowPreviewsTheImage() throws Exception {
        String name = category();
        // An 8 by 8 PNG becomes the topic's single image, posted into the empty category just
        // made.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        ArrayList<byte[]> images = new ArrayList<byte[]>();
        images.add(png.toByteArray());
        ContentApi.createTopic("有图", "看图", nextCategory - 1, images, answer);
        Device.settle();
        ListView list = openCategory(name);
        tap(list.getChildAt(0).findViewById(R.id.kt_item_image));
        // The image tap must put the image gallery on top of PageUtils.currentPopup, not of the
        // window's panel.
        assertTrue(PageUtils.currentPopup.getTopPage() instanceof ImageGalleryPage);
        // The gallery's dialog is dismissed so it does not stay open past the test.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void eventsFromOtherPagesUpdateTheRows() throws Exception {
        String name = category("留下", "被举报");
        ListView list = openCategory(name);
        // The later-created topic comes first, so position 0 holds the second title given to
        // category().
        TopicItem reported = topicAt(list, 0);
        assertEquals("被举报", reported.title);
        // A report event carrying the topic must remove that row and leave the other.
        Event event = new Event("kt.reportedtopic");
        event.data = reported;
        NotificationCenter.post(event);
        Device.settle();
        assertFalse(texts().contains("被举报"));
        assertTrue(texts().contains("留下"));

        // The remaining topic is deleted on the server, then a delete event with no data is
        // posted; the row must still go.
        ContentApi.deleteTopic(topicAt(list, 0).id,
                answer);
        Device.settle();
        NotificationCenter.post(new Event("kt.deletedtopic"));
        Device.settle();
        assertFalse(texts().contains("留下"));
        assertTrue(texts().contains("被举报"));
    }

    @Test
    public void standaloneInboxOpensOnItsOwn() throws Exception {
        // With the inbox set to open on its own, the window must put the message list on top as
        // the first page of the panel.
        CoreConfig.notificationStandalone = true;
        window();
        assertTrue(top() instanceof MsgBoxListPage);
        assertEquals(1, PageHolder.getPanel().indexOf(top()) + 1);
    }
}
