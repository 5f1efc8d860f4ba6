package com.elmetia.collection.detail;

import android.view.View;
import android.view.ViewParent;

import com.elmetia.core.ChatItem;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.base.PageHolder;
import com.elmetia.core.base.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.model.ReplyModel;
import com.elmetia.model.TopicItem;
import com.elmetia.sdk.R;
import com.elmetia.topic.api.ContentApi;
import com.kryptanium.event.Event;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestAdapter;
import com.kryptanium.notification.NotificationCenter;
import com.selrora.pet.host.Device;
import com.selrora.pet.host.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/**
 * Each test begins with a fresh launch and no community window showing, while the static seq
 * counter and results list last across tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TopicDetailTest {
    /**
     * Shared by every KEEP request; start() clears it, and tests read its last element as the
     * outcome of their latest request.
     */
    private static final List<Object> results = new ArrayList<>();
    /**
     * Stores the result on success and the error otherwise, so the last element is either the
     * expected model or a KTError.
     */
    private static final KTNetRequestAdapter KEEP = new KTNetRequestAdapter() {
        @Override
        public void onNetRequestComplete(KTNetRequest request, boolean ok, Object result, Object error) {
            results.add(ok ? result : error);
        }
    };

    @Before
    public void start() throws Exception {
        StandInServer.start();
        Device.launch();
        results.clear();
        // Closes a community window left showing, so each test opens its own pages from a known
        // state.
        if (PageHolder.isShowing()) {
            PageHolder.dismiss();
            Device.settle();
        }
    }

    private static View screen() {
        return PageHolder.getContainerView();
    }

    /**
     * Climbs from the view that shows the text to the nearest ancestor with a click listener, so
     * tapping a label inside a row clicks the row. If no view shows the text, the error lists
     * every text on screen.
     */
    private static void tap(String text) throws Exception {
        View v = Device.find(screen(), text);
        if (v == null) throw new AssertionError("no '" + text + "' in " + Device.texts(screen()));
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        Device.settle();
    }


    /**
     * Increased by openTopic and removedTopic, so user names such as "ann5" and titles such as
     * "Cats5" are unique; tests log in again with "ann" + seq.
     */
    private static int seq;

    /**
     * Fields come as name and value pairs: admin("vote", "topicId", "12", "options", "Red,Blue")
     * posts "topicId=12&options=Red%2CBlue". An odd count throws ArrayIndexOutOfBoundsException.
     * Reading the input stream sends the request and waits for the reply.
     */
    private static void admin(String path, String... fields) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(StandInServer.BASE + "community/admin/" + path).openConnection();
        c.setDoOutput(true);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) b.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(java.net.URLEncoder.encode(fields[i + 1], "UTF-8"));
        c.getOutputStream().write(b.toString().getBytes("UTF-8"));
        c.getInputStream().close();
    }

    /** A logged-in user, a topic with two replies, and the detail page opened from its list row. */
    private TopicItem openTopic(String... vote) throws Exception {
        seq++;
        LoginManager.registerUser("ann" + seq, "pw", null);
        Device.settle();
        ContentApi.createTopic("Cats" + seq, "About cats", 0, null, KEEP);
        Device.settle();
        // KEEP has just appended the created topic, so the last result is that TopicItem.
        TopicItem topic = (TopicItem) results.get(results.size() - 1);
        if (vote.length > 0) admin("vote", "topicId", "" + topic.id, "options", vote[0]);
        ContentApi.createReply("Reply one", null, topic.id, KEEP);
        Device.settle();
        ContentApi.createReply("Reply two", null, topic.id, KEEP);
        Device.settle();
        PageUtils.showNotificationPage();
        Device.settle();
        // Tapping the title in the community list opens the detail page on screen.
        tap("Cats" + seq);
        return topic;
    }

    /** The shown page of this type: the listener of the rows of a list it shows. */
    private static <T> T page(Class<T> type) {
        // Throws instead of returning null, for tests that need the page to be showing.
        T found = inside(screen(), type);
        if (found == null) throw new AssertionError("no " + type.getSimpleName());
        return found;
    }

    /**
     * Hidden subtrees are skipped. A list's rows are checked first, returning the first row
     * listener of the type. Children are scanned last to first, so a later, drawn-on-top child is
     * searched before earlier ones.
     */
    private static <T> T inside(View v, Class<T> type) {
        if (!v.isShown()) return null;
        if (v instanceof android.widget.AdapterView && com.elmetia.core.ChatAdapter.from((android.widget.AdapterView<?>) v) != null) {
            for (ChatItem item : com.elmetia.core.ChatAdapter.from((android.widget.AdapterView<?>) v).getItems()) {
                if (type.isInstance(item.getListener())) return type.cast(item.getListener());
            }
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                T t = inside(g.getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static <T extends View> T view(View v, Class<T> type) {
        // Returns the first shown view of the type in depth-first child order, or null when there
        // is none.
        if (type.isInstance(v) && v.isShown()) return type.cast(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T t = view(((android.view.ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static List<ChatItem> rows(View page, int listId) {
        // The ChatAdapter rows of the list with that id inside the given page view.
        return com.elmetia.core.ChatAdapter.from((android.widget.AdapterView<?>) page.findViewById(listId)).getItems();
    }

    private static ChatItem replyRow(TopicReplyPage page, String content) {
        for (ChatItem item : rows(page.getContentView(), R.id.kryptanium_topicrepley_listview)) {
            // Matches on exact reply content; null means no such row, which the deletion tests
            // rely on.
            if (item.getModel() instanceof ReplyModel && content.equals(((ReplyModel) item.getModel()).content)) return item;
        }
        return null;
    }

    private static void confirm() throws Exception {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Presses the confirm button of the newest dialog, the one a delete has just asked with.
        Device.find(d.getWindow().getDecorView(), org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.kt_confirm)).performClick();
        Device.settle();
    }

    @Test
    public void detailShowsTopicAndReplies() throws Exception {
        openTopic();
        TopicReplyPage page = page(TopicReplyPage.class);
        List<String> texts = Device.texts(page.getContentView());
        // The message prints the page's texts if the title, body or first reply is missing.
        assertTrue(texts.toString(), texts.contains("Cats" + seq) && texts.contains("About cats") && texts.contains("Reply one"));
        assertNotNull(replyRow(page, "Reply two"));
    }

    @Test
    public void likeAndUnlikeReply() throws Exception {
        openTopic();
        TopicReplyPage page = page(TopicReplyPage.class);
        ChatItem row = replyRow(page, "Reply one");
        ReplyModel reply = (ReplyModel) row.getModel();
        // The test expects event 2 on the row to raise the reply's like count to 1, and event 5 to
        // bring it back to 0.
        row.dispatchEvent(2, reply);
        Device.settle();
        assertEquals(1, reply.likeCount);
        row.dispatchEvent(5, reply);
        Device.settle();
        assertEquals(0, reply.likeCount);
    }

    @Test
    public void deleteOwnReply() throws Exception {
        openTopic();
        TopicReplyPage page = page(TopicReplyPage.class);
        ChatItem row = replyRow(page, "Reply one");
        row.dispatchEvent(1, row.getModel());
        Device.settle();
        // The delete waits for the dialog's confirmation; afterwards only "Reply one" has gone.
        confirm();
        assertNull(replyRow(page, "Reply one"));
        assertNotNull(replyRow(page, "Reply two"));
    }

    @Test
    public void reportReply() throws Exception {
        // The report type is registered on the server before loadCategories, so the report page
        // lists "Spam9".
        admin("report_type", "id", "7", "name", "Spam9");
        ContentApi.loadCategories(null);
        openTopic();
        TopicReplyPage page = page(TopicReplyPage.class);
        ChatItem row = replyRow(page, "Reply one");
        row.dispatchEvent(0, row.getModel());
        Device.settle();
        tap("Spam9");
        page(ReportClassifyPage.class).getContentView().findViewById(R.id.kryptanium_topic_reportbutton).performClick();
        Device.settle();
        // The completion view must be present and shown after the report is sent; clicking it
        // closes the flow.
        View done = screen().findViewById(R.id.kryptanium_report_complete);
        assertTrue(done != null && done.isShown());
        done.performClick();
        Device.settle();
    }

    @Test
    public void subRepliesSendAndDelete() throws Exception {
        openTopic();
        TopicReplyPage page = page(TopicReplyPage.class);
        ChatItem row = replyRow(page, "Reply one");
        row.dispatchEvent(7, row.getModel());
        Device.settle();
        view(screen(), android.widget.EditText.class).setText("An answer");
        // Sending from the reply editor is expected to open the sub-reply page, holding the one
        // new answer.
        tap("发送");
        SubReplyPage sub = page(SubReplyPage.class);
        List<ChatItem> answers = rows(sub.getContentView(), R.id.kt_sub_reply_listview);
        assertEquals(1, answers.size());
        answers.get(0).dispatchEvent(3, answers.get(0).getModel());
        Device.settle();
        // Event 3 on the answer opens a popup menu; menu() chooses its delete item and confirm()
        // answers the dialog.
        menu("删除");
        confirm();
        assertEquals(0, rows(sub.getContentView(), R.id.kt_sub_reply_listview).size());
    }

    @Test
    public void topicMenuDeleteClosesPage() throws Exception {
        TopicItem topic = openTopic();
        TopicReplyPage page = page(TopicReplyPage.class);
        page.getContentView().findViewById(R.id.kt_item_menu).performClick();
        Device.settle();
        menu("删除");
        confirm();
        // Deleting from the topic menu closes the detail page; fetching the topic afterwards
        // yields a KTError with code 150103.
        assertNull(inside(screen(), TopicReplyPage.class));
        ContentApi.getTopic(topic.id, KEEP);
        Device.settle();
        assertEquals(150103, ((com.elmetia.open.KTError) results.get(results.size() - 1)).code);
        assertFalse(Device.texts(screen()).contains("Cats" + seq));
    }

    @Test
    public void loggedOutReplyOpensLogin() throws Exception {
        openTopic();
        TopicReplyPage page = page(TopicReplyPage.class);
        // Logging out after the page is open makes the reply action show the login screen instead
        // of the sub-reply page.
        LoginManager.logout();
        Device.settle();
        ChatItem row = replyRow(page, "Reply one");
        row.dispatchEvent(7, row.getModel());
        Device.settle();
        assertTrue(Device.texts(screen()).contains("Another account"));
        assertNull(inside(screen(), SubReplyPage.class));
    }

    private static String str(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void moderatorLocksTopicAndRepliesStop() throws Exception {
        TopicItem topic = openTopic();
        // The current user becomes a moderator on the server and then logs in again with the same
        // name before the topic menu is used.
        admin("moderator", "userId", LoginManager.getCurrentUser().userId);
        LoginManager.loginWithUsername("ann" + seq, "pw", null);
        Device.settle();
        TopicReplyPage page = page(TopicReplyPage.class);
        page.getContentView().findViewById(R.id.kt_item_menu).performClick();
        Device.settle();
        menu(str(R.string.kt_menu_manage));
        tap(str(R.string.kt_manage_lock));
        ChatItem row = replyRow(page, "Reply one");
        row.dispatchEvent(7, row.getModel());
        Device.settle();
        // Once the topic is locked, the reply action only shows a toast and opens no sub-reply
        // page.
        assertEquals(str(R.string.kt_tip_reply_locked), ShadowToast.getTextOfLatestToast());
        assertNull(inside(screen(), SubReplyPage.class));
    }

    @Test
    public void replyImageOpensGallery() throws Exception {
        openTopic();
        TopicReplyPage page = page(TopicReplyPage.class);
        ChatItem row = replyRow(page, "Reply one");
        // The stored file's URL goes as the event's data; the gallery dialog counts it as "1/1".
        row.dispatchEvent(4, StandInServer.storeFile(new byte[] {1, 2, 3}, "a.png"));
        Device.settle();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                assertTrue(d.isShowing() && Device.texts(d.getWindow().getDecorView()).contains("1/1"));
    }

    @Test
    public void topicLikeReachesListAndErrorShowsDescription() throws Exception {
        TopicItem topic = openTopic();
        TopicReplyPage page = page(TopicReplyPage.class);
        // Liking on the detail page also changes the list row once the page goes back. After the
        // topic is deleted on the server, the unlike fails, the server's description is shown as a
        // toast and the count stays 1.
        TopicActionHelper.likeTopic(page.getContext(), topic, page);
        Device.settle();
        assertEquals(1, topic.likeCount);
        page.goBack(page.getContext());
        Device.settle();
        assertTrue(Device.texts(screen()).contains("赞 1"));
        ContentApi.deleteTopic(topic.id, KEEP);
        Device.settle();
        TopicActionHelper.unlikeTopic(page.getContext(), topic, page);
        Device.settle();
        assertEquals("The content has been removed", ShadowToast.getTextOfLatestToast());
        assertEquals(1, topic.likeCount);
    }

    private static void menu(String title) throws Exception {
        // Reads the static current field of PopupMenuParams and its window field to reach the
        // showing popup, whose content is a ListView of PopupMenuItem.
        java.lang.reflect.Field f = com.elmetia.core.base.PopupMenuParams.class.getDeclaredField("current");
        f.setAccessible(true);
        Object shown = f.get(null);
        java.lang.reflect.Field wf = shown.getClass().getDeclaredField("window");
        wf.setAccessible(true);
        android.widget.PopupWindow w = (android.widget.PopupWindow) wf.get(shown);
        android.widget.ListView list = (android.widget.ListView) w.getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((com.elmetia.widget.menu.PopupMenuItem) list.getAdapter().getItem(i)).getTitle()))) {
                // Clicks by position with a null view; the first item whose title equals the text
                // wins.
                list.performItemClick(null, i, i);
                Device.settle();
                return;
            }
        }
        // loggedOutSubReplyMenuAndScrollAfterAFailedReload checks this exact message, so it must
        // keep this wording.
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void favouriteTopic() throws Exception {
        TopicItem topic = openTopic();
        TopicReplyPage page = page(TopicReplyPage.class);
        TopicActionHelper.favoriteTopic(page.getContext(), topic, page);
        Device.settle();
        assertTrue(topic.favorited);
        TopicActionHelper.unfavoriteTopic(page.getContext(), topic, page);
        Device.settle();
        assertFalse(topic.favorited);
    }

    @Test
    public void removedTopic() throws Exception {
        seq++;
        LoginManager.registerUser("rm" + seq, "pw", null);
        Device.settle();
        ContentApi.createTopic("Gone" + seq, "x", 0, null, KEEP);
        Device.settle();
        PageUtils.showNotificationPage();
        Device.settle();
        TopicItem topic = (TopicItem) results.get(results.size() - 1);
        // The topic is deleted after the community list has loaded, so its row is still there to
        // tap; the tap shows a toast and the row goes away.
        ContentApi.deleteTopic(topic.id, KEEP);
        Device.settle();
        tap("Gone" + seq);
        assertFalse(Device.texts(screen()).contains("Gone" + seq));
        assertEquals("The content has been removed", ShadowToast.getTextOfLatestToast());
    }

    private static TopicReplyPage detail() {
        return page(TopicReplyPage.class);
    }

    /** The page on top of the window (inside the topic home's router when it has one). */
    private static Object top() {
        // When the topic home page has a router, the page that matters is the router's top page,
        // not the home page.
        Object p = PageHolder.getPanel().getTopPage();
        return p instanceof TopicHomePage && ((TopicHomePage) p).getPageRouter() != null ? ((TopicHomePage) p).getPageRouter().getTopPage() : p;
    }

    private static SubReplyPage openSubReplies(TopicReplyPage page) throws Exception {
        ChatItem row = replyRow(page, "Reply one");
        row.dispatchEvent(7, row.getModel());
        Device.settle();
        // The cast throws ClassCastException unless the reply action opened the sub-reply page.
        return (SubReplyPage) top();
    }

    private static void send(String text) throws Exception {
        view(screen(), android.widget.EditText.class).setText(text);
        // Presses the button labelled with the app's send string after filling the first shown
        // EditText.
        tap(str(R.string.kt_send));
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void voteShowsNewCountAndErrorToast() throws Exception {
        openTopic("Red,Blue");
        TopicReplyPage page = detail();
        ((android.widget.CompoundButton) Device.find(screen(), "Red")).setChecked(true);
        tap(str(R.string.kt_row_vote));
        List<String> texts = Device.texts(page.getContentView());
        // After checking "Red" and voting, the page shows the new count and the voted label.
        assertTrue(texts.toString(), texts.contains("1票") && texts.contains(str(R.string.kt_row_voted)));
        // A second vote through onItemAction is refused by the server, and the refusal is shown as
        // a toast.
        page.onItemAction(null, 1010, "2");
        Device.settle();
        assertEquals("Already voted", toast());
    }

    @Test
    public void moderatorDeletesReply() throws Exception {
        openTopic();
        admin("moderator", "userId", LoginManager.getCurrentUser().userId);
        LoginManager.loginWithUsername("ann" + seq, "pw", null);
        Device.settle();
        TopicReplyPage page = detail();
        ChatItem row = replyRow(page, "Reply one");
        // Event 6 on the reply opens a menu whose manage item leads to delete; a pull refresh then
        // reloads the list without it.
        row.dispatchEvent(6, row.getModel());
        Device.settle();
        menu(str(R.string.kt_menu_manage));
        tap(str(R.string.kt_menu_delete));
        page.onPullRefresh();
        Device.settle();
        assertNull(replyRow(page, "Reply one"));
        assertNotNull(replyRow(page, "Reply two"));
    }

    /** A pull on the detail page and on the sub-replies, and logging in, reload from the first reply, keeping the rows. */
    @Test
    public void pullToRefreshAndLoginReload() throws Exception {
        TopicItem topic = openTopic();
        TopicReplyPage page = detail();
        ContentApi.createReply("Reply three", null, topic.id, KEEP);
        Device.settle();
        // Device.pull performs a pull on the list, which reloads the replies and brings in the
        // reply created after the page opened.
        Device.pull(page.getContentView().findViewById(R.id.kryptanium_topicrepley_listview));
        assertNotNull(replyRow(page, "Reply three"));
        SubReplyPage sub = openSubReplies(page);
        ContentApi.createSubReply(((ReplyModel) replyRow(page, "Reply one").getModel()).replyId, "Late answer", 0, KEEP);
        Device.settle();
        Device.pull(sub.getContentView().findViewById(R.id.kt_sub_reply_listview));
        // The sub-reply list reloads on a pull too and then shows the one late answer.
        assertEquals(1, rows(sub.getContentView(), R.id.kt_sub_reply_listview).size());
        sub.goBack(sub.getContext());
        Device.settle();
        ContentApi.createReply("Reply four", null, topic.id, KEEP);
        // "Reply four" is created while logged in; logging out and back in reloads the detail
        // page, which then shows both the new reply and the first one.
        LoginManager.logout();
        Device.settle();
        LoginManager.loginWithUsername("ann" + seq, "pw", null);
        Device.settle();
        assertNotNull(Device.texts(page.getContentView()).toString(), replyRow(page, "Reply four"));
        assertNotNull(replyRow(page, "Reply one"));
    }

    /** A sub-reply deleted from the reply's menu on the detail page leaves the reply's row at once. */
    @Test
    public void subReplyDeletedFromTheDetailPageLeavesTheRow() throws Exception {
        openTopic();
        TopicReplyPage page = detail();
        ReplyModel reply = (ReplyModel) replyRow(page, "Reply one").getModel();
        ContentApi.createSubReply(reply.replyId, "Short-lived", 0, KEEP);
        // The sub-reply request is not settled on its own; the refresh's settle runs both before
        // the reply row is read again.
        page.onPullRefresh();
        Device.settle();
        reply = (ReplyModel) replyRow(page, "Reply one").getModel();
        View line = null;
        // Sub-reply lines show as a prefix followed by ": " and the content, so the line is found
        // by its ending; the last match wins.
        for (String text : Device.texts(screen())) {
            if (text.endsWith(": Short-lived")) line = Device.find(screen(), text);
        }
        assertEquals(1, reply.answerCount);
        line.performLongClick();
        Device.settle();
        menu(str(R.string.kt_menu_delete));
        confirm();
        // The count on the reply model drops to 0 and the text leaves the screen without another
        // refresh.
        assertEquals(0, reply.answerCount);
        assertFalse(Device.texts(screen()).toString().contains("Short-lived"));
    }

    /** Logged out, a sub-reply's menu offers no delete; a failed reload leaves the page to scroll. */
    @Test
    public void loggedOutSubReplyMenuAndScrollAfterAFailedReload() throws Exception {
        openTopic();
        TopicReplyPage page = detail();
        ContentApi.createSubReply(((ReplyModel) replyRow(page, "Reply one").getModel()).replyId, "Quiet", 0, KEEP);
        LoginManager.logout();
        page.onPullRefresh();
        Device.settle();
        View line = null;
        for (String text : Device.texts(screen())) {
            if (text.endsWith(": Quiet")) line = Device.find(screen(), text);
        }
        line.performLongClick();
        Device.settle();
        try {
            // Logged out, the long-press menu has no delete item, so menu() must throw its
            // AssertionError, which is caught and checked.
            menu(str(R.string.kt_menu_delete));
            fail("delete offered");
        } catch (AssertionError expected) {
            assertEquals("no menu item " + str(R.string.kt_menu_delete), expected.getMessage());
        }
        String url = CoreConfig.serverUrl;
        // Port 1 on the local host refuses the connection, so the refresh fails; the finally block
        // restores the URL for later tests.
        CoreConfig.serverUrl = "http://127.0.0.1:1/community/";
        try {
            page.onPullRefresh();
            Device.settle();
        } finally {
            CoreConfig.serverUrl = url;
        }
        // Scroll notifications after the failed reload must run without throwing; nothing else is
        // checked.
        NotificationCenter.post("kt.scrollup");
        NotificationCenter.post("kt.scrolldown");
        Device.settle();
    }

    /** Paging offsets: the next page starts after the rows shown, on the detail page and on sub-replies. */
    @Test
    public void pagingOffsets() throws Exception {
        TopicItem topic = openTopic();
        // Nineteen more replies make 21, one more than the first page of 20 holds.
        for (int i = 3; i <= 21; i++) ContentApi.createReply("Reply " + i, null, topic.id, KEEP);
        Device.settle();
        TopicReplyPage page = detail();
        page.onPullRefresh();
        Device.settle();
        assertEquals(20, rows(page.getContentView(), R.id.kryptanium_topicrepley_listview).size());
        page.loadNextPage();
        Device.settle();
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (ChatItem r : rows(page.getContentView(), R.id.kryptanium_topicrepley_listview)) seen.add(((ReplyModel) r.getModel()).content);
        // A set of contents is used, so a row loaded twice would leave fewer than 21 distinct
        // entries.
        assertEquals(21, seen.size());
        long replyId = ((ReplyModel) replyRow(page, "Reply one").getModel()).replyId;
        for (int i = 1; i <= 21; i++) ContentApi.createSubReply(replyId, "Answer " + i, 0, KEEP);
        Device.settle();
        SubReplyPage sub = openSubReplies(page);
        // Sub-replies page the same way: 20 first, then the 21st after loadNextPage.
        assertEquals(20, rows(sub.getContentView(), R.id.kt_sub_reply_listview).size());
        sub.loadNextPage();
        Device.settle();
        assertEquals(21, rows(sub.getContentView(), R.id.kt_sub_reply_listview).size());
    }

    @Test
    public void reportTopicNeedsLogin() throws Exception {
        admin("report_type", "id", "8", "name", "Rude9");
        ContentApi.loadCategories(null);
        TopicItem topic = openTopic();
        TopicReplyPage page = detail();
        LoginManager.logout();
        Device.settle();
        // Logged out, the report action with code 1002 opens no report page; after logging in
        // again it does.
        page.onItemAction(null, 1002, topic);
        Device.settle();
        assertNull(inside(screen(), ReportClassifyPage.class));
        LoginManager.loginWithUsername("ann" + seq, "pw", null);
        Device.settle();
        page.onItemAction(null, 1002, topic);
        Device.settle();
        tap("Rude9");
        page(ReportClassifyPage.class).getContentView().findViewById(R.id.kryptanium_topic_reportbutton).performClick();
        Device.settle();
        assertTrue(screen().findViewById(R.id.kryptanium_report_complete).isShown());
    }

    @Test
    public void addButtonSendsReplyThatShows() throws Exception {
        openTopic();
        TopicReplyPage page = detail();
        page.getContentView().findViewById(R.id.kryptanium_topic_addbutton).performClick();
        Device.settle();
        send("Reply from editor");
        Device.settle();
        assertNotNull(replyRow(page, "Reply from editor"));
    }

    @Test
    public void subReplyLikeParentAndAnswerChosenSubReply() throws Exception {
        openTopic();
        ReplyModel reply = (ReplyModel) replyRow(detail(), "Reply one").getModel();
        SubReplyPage sub = openSubReplies(detail());
        // The like button on the sub-reply page toggles the parent reply's like count: 1 after the
        // first tap, 0 after the second.
        sub.getContentView().findViewById(R.id.kt_like).performClick();
        Device.settle();
        assertEquals(1, reply.likeCount);
        sub.getContentView().findViewById(R.id.kt_like).performClick();
        Device.settle();
        assertEquals(0, reply.likeCount);
        send("First");
        ChatItem first = rows(sub.getContentView(), R.id.kt_sub_reply_listview).get(0);
        // Event 1 on the first answer is expected to direct the next send at that answer's author,
        // so "Second" replies to the current user.
        first.dispatchEvent(1, first.getModel());
        Device.settle();
        send("Second");
        for (ChatItem r : rows(sub.getContentView(), R.id.kt_sub_reply_listview)) {
            com.elmetia.model.AnswerItem a = (com.elmetia.model.AnswerItem) r.getModel();
            if (a.content.equals("Second")) assertEquals(LoginManager.getCurrentUser().userId, a.replyToUser.userId);
        }
        assertEquals(2, rows(sub.getContentView(), R.id.kt_sub_reply_listview).size());
    }

    @Test
    public void subReplyMenuUserAndTopicLink() throws Exception {
        admin("report_type", "id", "9", "name", "Off9");
        openTopic();
        admin("moderator", "userId", LoginManager.getCurrentUser().userId);
        LoginManager.loginWithUsername("ann" + seq, "pw", null);
        Device.settle();
        SubReplyPage sub = openSubReplies(detail());
        View root = sub.getContentView();
        root.findViewById(R.id.kt_item_menu).performClick();
        Device.settle();
        menu(str(R.string.kt_menu_report));
        assertTrue(Device.texts(screen()).contains("Off9"));
        // Goes back from the report page so the same menu button can be used again.
        page(ReportClassifyPage.class).goBack(sub.getContext());
        Device.settle();
        root.findViewById(R.id.kt_item_menu).performClick();
        Device.settle();
        menu(str(R.string.kt_menu_manage));
        assertTrue(Device.texts(screen()).contains(str(R.string.kt_menu_delete)));
        ((com.elmetia.fragment.BaseFragment) top()).goBack(sub.getContext());
        Device.settle();
        root.findViewById(R.id.kt_item_avatar).performClick();
        Device.settle();
        assertTrue(top() instanceof com.elmetia.profile.page.ProfileView);
        ((com.elmetia.fragment.BaseFragment) top()).goBack(sub.getContext());
        Device.settle();
        root.findViewById(R.id.kt_user_profile_to_topic_detail).performClick();
        Device.settle();
        // The link on the sub-reply page opens a detail page different from the sub-reply page.
        assertTrue(top() instanceof TopicReplyPage && top() != sub);
    }

    @Test
    public void subReplyToDeletedReplyShowsServerError() throws Exception {
        openTopic();
        TopicReplyPage page = detail();
        ReplyModel reply = (ReplyModel) replyRow(page, "Reply one").getModel();
        openSubReplies(page);
        // The reply is deleted after its sub-reply page is open, so sending fails and the server's
        // description appears as a toast.
        ContentApi.deleteReply(reply.topicId, reply.replyId, KEEP);
        Device.settle();
        send("Too late");
        assertEquals("The content has been removed", toast());
    }

    @Test
    public void topicFromNotificationInlineAndInWindow() throws Exception {
        TopicItem topic = openTopic();
        Object first = PageHolder.getPanel().getTopPage();
        // With true, the topic opens as a new detail page on the current panel; with false, after
        // the window is dismissed, it opens the window showing the topic.
        TopicActionHelper.showTopicFromNotification(topic.id, 0, true);
        Device.settle();
        assertTrue(PageHolder.getPanel().getTopPage() instanceof TopicReplyPage && PageHolder.getPanel().getTopPage() != first);
        PageHolder.dismiss();
        Device.settle();
        TopicActionHelper.showTopicFromNotification(topic.id, 2, false);
        Device.settle();
        assertTrue(PageHolder.isShowing() && Device.texts(screen()).contains("About cats"));
    }

    @Test
    public void staticObserverToastsPublishAndClearsListCache() throws Exception {
        TopicItem topic = openTopic();
        // The list cache is seeded so the assertion can prove that liking a topic clears it.
        com.kryptanium.net.RequestCache.put(ContentApi.getCacheKey(), "old list");
        TopicActionHelper.likeTopic(detail().getContext(), topic, detail());
        Device.settle();
        assertNull(com.kryptanium.net.RequestCache.get(ContentApi.getCacheKey()));
        com.elmetia.topic.TopicDraft draft = com.elmetia.topic.DraftManager.createDraft(screen().getContext());
        draft.title = "Queued" + seq;
        draft.content = "x";
        // Submitting a draft outside any page shows the create-success toast.
        TopicActionHelper.submitDraft(draft);
        Device.settle();
        assertEquals(str(R.string.kt_create_topic_success), toast());
    }

    private static android.app.Dialog gallery() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** bindImageList lays out several images in a grid; tapping the second opens the gallery there, and its close button dismisses it. */
    @Test
    public void imageGridOpensGalleryAtTappedImageAndCloses() throws Exception {
        openTopic();
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < 3; i++) urls.add(StandInServer.storeFile(new byte[] {1, 2, (byte) i}, i + ".png"));
        android.content.Context c = screen().getContext();
        android.widget.ImageView single = new android.widget.ImageView(c);
        com.elmetia.widget.KTNoScrollGridView grid = new com.elmetia.widget.KTNoScrollGridView(c);
        // Three URLs make bindImageList fill the grid with three cells; tapping cell 1 opens the
        // gallery at "2/3", and its close button dismisses it.
        PageUtils.bindImageList(urls, single, grid, false, 300, new com.elmetia.image.ImageLoader(), null);
        assertEquals(3, grid.getAdapter().getCount());
        grid.getAdapter().getView(1, null, grid).performClick();
        Device.settle();
        assertTrue(Device.texts(gallery().getWindow().getDecorView()).contains("2/3"));
        gallery().getWindow().getDecorView().findViewById(R.id.kt_close).performClick();
        Device.settle();
        assertFalse(gallery().isShowing());
    }

    /** Logged out, the guard's three modes: revalidate with a toast, forced login with a toast, login without one. */
    @Test
    public void expiredSessionThreeModes() throws Exception {
        openTopic();
        TopicReplyPage page = detail();
        // A stale token and a failed login with an unregistered name leave the session logged out.
        LoginManager.getCurrentUser().token = "stale";
        LoginManager.loginWithUsername("nobody" + seq, "pw", null);
        Device.settle();
        assertFalse(LoginManager.isLoggedIn());
        // Toasts are reset so each mode's toast, or lack of one, is seen on its own.
        ShadowToast.reset();
        // Mode 3 returns false while logged out and opens the login screen without a toast; modes
        // 2 and 1 each show the login-expired toast.
        assertFalse(PageUtils.ensureLoggedIn(page, 3, null, null));
        Device.settle();
        assertTrue(Device.texts(screen()).contains("Another account") && toast() == null);
        PageUtils.ensureLoggedIn(page, 2, null, null);
        Device.settle();
        assertEquals(str(R.string.kt_login_expired), toast());
        ShadowToast.reset();
        PageUtils.ensureLoggedIn(page, 1, null, null);
        Device.settle();
        assertEquals(str(R.string.kt_login_expired), toast());
    }

    /** Events from other pages: a topic reported elsewhere closes its detail page. */
    @Test
    public void reportedOrDeletedElsewhereClosesDetail() throws Exception {
        TopicItem topic = openTopic();
        // A reported-topic event carrying this topic closes its detail page as if the report had
        // been made elsewhere.
        Event e = new Event("kt.reportedtopic");
        e.data = topic;
        NotificationCenter.post(e);
        Device.settle();
        assertNull(inside(screen(), TopicReplyPage.class));
    }

}
