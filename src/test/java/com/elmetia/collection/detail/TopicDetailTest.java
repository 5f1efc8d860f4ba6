package com.elmetia.collection.detail;

import android.view.View;
import android.view.ViewParent;

import com.elmetia.core.base.PageHolder;
import com.elmetia.core.base.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.model.TopicItem;
import com.elmetia.topic.api.ContentApi;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestAdapter;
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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TopicDetailTest {
    private static final List<Object> results = new ArrayList<>();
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
        if (PageHolder.isShowing()) {
            PageHolder.dismiss();
            Device.settle();
        }
    }

    private static View screen() {
        return PageHolder.getContainerView();
    }

    private static void tap(String text) throws Exception {
        View v = Device.find(screen(), text);
        if (v == null) throw new AssertionError("no '" + text + "' in " + Device.texts(screen()));
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        Device.settle();
    }


    private static int seq;

    private static void admin(String path, String... fields) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(StandInServer.BASE + "community/admin/" + path).openConnection();
        c.setDoOutput(true);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) b.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(java.net.URLEncoder.encode(fields[i + 1], "UTF-8"));
        c.getOutputStream().write(b.toString().getBytes("UTF-8"));
        c.getInputStream().close();
    }

    /** A logged-in user, a topic with two replies, and the detail page opened from its list row. */
    private TopicItem openTopic() throws Exception {
        seq++;
        LoginManager.registerUser("ann" + seq, "pw", null);
        Device.settle();
        ContentApi.createTopic("Cats" + seq, "About cats", 0, null, KEEP);
        Device.settle();
        TopicItem topic = (TopicItem) results.get(results.size() - 1);
        ContentApi.createReply("Reply one", null, topic.id, KEEP);
        Device.settle();
        ContentApi.createReply("Reply two", null, topic.id, KEEP);
        Device.settle();
        PageUtils.showNotificationPage();
        Device.settle();
        tap("Cats" + seq);
        return topic;
    }

    /** The shown page of this type: the listener of the rows of a list it shows. */
    private static <T> T page(Class<T> type) {
        T found = inside(screen(), type);
        if (found == null) throw new AssertionError("no " + type.getSimpleName());
        return found;
    }

    private static <T> T inside(View v, Class<T> type) {
        if (!v.isShown()) return null;
        if (v instanceof android.widget.AdapterView && com.elmetia.core.ChatAdapter.from((android.widget.AdapterView<?>) v) != null) {
            for (com.elmetia.core.ChatItem item : com.elmetia.core.ChatAdapter.from((android.widget.AdapterView<?>) v).getItems()) {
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
        if (type.isInstance(v) && v.isShown()) return type.cast(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T t = view(((android.view.ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static List<com.elmetia.core.ChatItem> rows(View page, int listId) {
        return com.elmetia.core.ChatAdapter.from((android.widget.AdapterView<?>) page.findViewById(listId)).getItems();
    }

    private static com.elmetia.core.ChatItem replyRow(TopicReplyPage page, String content) {
        for (com.elmetia.core.ChatItem item : rows(page.getContentView(), com.elmetia.sdk.R.id.kryptanium_topicrepley_listview)) {
            if (item.getModel() instanceof com.elmetia.model.ReplyModel && content.equals(((com.elmetia.model.ReplyModel) item.getModel()).content)) return item;
        }
        return null;
    }

    private static void confirm() throws Exception {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        Device.find(d.getWindow().getDecorView(), org.robolectric.RuntimeEnvironment.getApplication().getString(com.elmetia.sdk.R.string.kt_confirm)).performClick();
        Device.settle();
    }

    @Test
    public void detailShowsTopicAndReplies() throws Exception {
        openTopic();
        TopicReplyPage page = page(TopicReplyPage.class);
        List<String> texts = Device.texts(page.getContentView());
        org.junit.Assert.assertTrue(texts.toString(), texts.contains("Cats" + seq) && texts.contains("About cats") && texts.contains("Reply one"));
        org.junit.Assert.assertNotNull(replyRow(page, "Reply two"));
    }

    @Test
    public void likeAndUnlikeReply() throws Exception {
        openTopic();
        TopicReplyPage page = page(TopicReplyPage.class);
        com.elmetia.core.ChatItem row = replyRow(page, "Reply one");
        com.elmetia.model.ReplyModel reply = (com.elmetia.model.ReplyModel) row.getModel();
        row.dispatchEvent(2, reply);
        Device.settle();
        org.junit.Assert.assertEquals(1, reply.likeCount);
        row.dispatchEvent(5, reply);
        Device.settle();
        org.junit.Assert.assertEquals(0, reply.likeCount);
    }

    @Test
    public void deleteOwnReply() throws Exception {
        openTopic();
        TopicReplyPage page = page(TopicReplyPage.class);
        com.elmetia.core.ChatItem row = replyRow(page, "Reply one");
        row.dispatchEvent(1, row.getModel());
        Device.settle();
        confirm();
        org.junit.Assert.assertNull(replyRow(page, "Reply one"));
        org.junit.Assert.assertNotNull(replyRow(page, "Reply two"));
    }

    @Test
    public void reportReply() throws Exception {
        admin("report_type", "id", "7", "name", "Spam9");
        ContentApi.loadCategories(null);
        openTopic();
        TopicReplyPage page = page(TopicReplyPage.class);
        com.elmetia.core.ChatItem row = replyRow(page, "Reply one");
        row.dispatchEvent(0, row.getModel());
        Device.settle();
        tap("Spam9");
        page(ReportClassifyPage.class).getContentView().findViewById(com.elmetia.sdk.R.id.kryptanium_topic_reportbutton).performClick();
        Device.settle();
        View done = screen().findViewById(com.elmetia.sdk.R.id.kryptanium_report_complete);
        org.junit.Assert.assertTrue(done != null && done.isShown());
        done.performClick();
        Device.settle();
    }

    @Test
    public void subRepliesSendAndDelete() throws Exception {
        openTopic();
        TopicReplyPage page = page(TopicReplyPage.class);
        com.elmetia.core.ChatItem row = replyRow(page, "Reply one");
        row.dispatchEvent(7, row.getModel());
        Device.settle();
        view(screen(), android.widget.EditText.class).setText("An answer");
        tap("发送");
        SubReplyPage sub = page(SubReplyPage.class);
        List<com.elmetia.core.ChatItem> answers = rows(sub.getContentView(), com.elmetia.sdk.R.id.kt_sub_reply_listview);
        org.junit.Assert.assertEquals(1, answers.size());
        answers.get(0).dispatchEvent(3, answers.get(0).getModel());
        Device.settle();
        menu("删除");
        confirm();
        org.junit.Assert.assertEquals(0, rows(sub.getContentView(), com.elmetia.sdk.R.id.kt_sub_reply_listview).size());
    }

    @Test
    public void topicMenuDeleteClosesPage() throws Exception {
        TopicItem topic = openTopic();
        TopicReplyPage page = page(TopicReplyPage.class);
        page.getContentView().findViewById(com.elmetia.sdk.R.id.kt_item_menu).performClick();
        Device.settle();
        menu("删除");
        confirm();
        org.junit.Assert.assertNull(inside(screen(), TopicReplyPage.class));
        ContentApi.getTopic(topic.id, KEEP);
        Device.settle();
        org.junit.Assert.assertEquals(150103, ((com.elmetia.open.KTError) results.get(results.size() - 1)).code);
        org.junit.Assert.assertFalse(Device.texts(screen()).contains("Cats" + seq));
    }

    @Test
    public void loggedOutReplyOpensLogin() throws Exception {
        openTopic();
        TopicReplyPage page = page(TopicReplyPage.class);
        LoginManager.logout();
        Device.settle();
        com.elmetia.core.ChatItem row = replyRow(page, "Reply one");
        row.dispatchEvent(7, row.getModel());
        Device.settle();
        org.junit.Assert.assertTrue(Device.texts(screen()).contains("Another account"));
        org.junit.Assert.assertNull(inside(screen(), SubReplyPage.class));
    }

    private static String str(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void moderatorLocksTopicAndRepliesStop() throws Exception {
        TopicItem topic = openTopic();
        admin("moderator", "userId", LoginManager.getCurrentUser().userId);
        LoginManager.loginWithUsername("ann" + seq, "pw", null);
        Device.settle();
        TopicReplyPage page = page(TopicReplyPage.class);
        page.getContentView().findViewById(com.elmetia.sdk.R.id.kt_item_menu).performClick();
        Device.settle();
        menu(str(com.elmetia.sdk.R.string.kt_menu_manage));
        tap(str(com.elmetia.sdk.R.string.kt_manage_lock));
        com.elmetia.core.ChatItem row = replyRow(page, "Reply one");
        row.dispatchEvent(7, row.getModel());
        Device.settle();
        org.junit.Assert.assertEquals(str(com.elmetia.sdk.R.string.kt_tip_reply_locked), ShadowToast.getTextOfLatestToast());
        org.junit.Assert.assertNull(inside(screen(), SubReplyPage.class));
    }

    @Test
    public void replyImageOpensGallery() throws Exception {
        openTopic();
        TopicReplyPage page = page(TopicReplyPage.class);
        com.elmetia.core.ChatItem row = replyRow(page, "Reply one");
        row.dispatchEvent(4, StandInServer.storeFile(new byte[] {1, 2, 3}, "a.png"));
        Device.settle();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                org.junit.Assert.assertTrue(d.isShowing() && Device.texts(d.getWindow().getDecorView()).contains("1/1"));
    }

    @Test
    public void topicLikeReachesListAndErrorShowsDescription() throws Exception {
        TopicItem topic = openTopic();
        TopicReplyPage page = page(TopicReplyPage.class);
        TopicActionHelper.likeTopic(page.getContext(), topic, page);
        Device.settle();
        org.junit.Assert.assertEquals(1, topic.likeCount);
        page.goBack(page.getContext());
        Device.settle();
        org.junit.Assert.assertTrue(Device.texts(screen()).contains("赞 1"));
        ContentApi.deleteTopic(topic.id, KEEP);
        Device.settle();
        TopicActionHelper.unlikeTopic(page.getContext(), topic, page);
        Device.settle();
        org.junit.Assert.assertEquals("The content has been removed", ShadowToast.getTextOfLatestToast());
        org.junit.Assert.assertEquals(1, topic.likeCount);
    }

    private static void menu(String title) throws Exception {
        java.lang.reflect.Field f = com.elmetia.core.base.PopupMenuParams.class.getDeclaredField("current");
        f.setAccessible(true);
        Object shown = f.get(null);
        java.lang.reflect.Field wf = shown.getClass().getDeclaredField("window");
        wf.setAccessible(true);
        android.widget.PopupWindow w = (android.widget.PopupWindow) wf.get(shown);
        android.widget.ListView list = (android.widget.ListView) w.getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((com.elmetia.widget.menu.PopupMenuItem) list.getAdapter().getItem(i)).getTitle()))) {
                list.performItemClick(null, i, i);
                Device.settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void favouriteTopic() throws Exception {
        TopicItem topic = openTopic();
        TopicReplyPage page = page(TopicReplyPage.class);
        TopicActionHelper.favoriteTopic(page.getContext(), topic, page);
        Device.settle();
        org.junit.Assert.assertTrue(topic.favorited);
        TopicActionHelper.unfavoriteTopic(page.getContext(), topic, page);
        Device.settle();
        org.junit.Assert.assertFalse(topic.favorited);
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
        ContentApi.deleteTopic(topic.id, KEEP);
        Device.settle();
        tap("Gone" + seq);
        org.junit.Assert.assertFalse(Device.texts(screen()).contains("Gone" + seq));
        org.junit.Assert.assertEquals("The content has been removed", ShadowToast.getTextOfLatestToast());
    }

}
