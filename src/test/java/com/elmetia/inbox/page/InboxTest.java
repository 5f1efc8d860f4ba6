/*
 * Drives the inbox page end to end under Robolectric. Each test registers users, creates topics,
 * likes, replies or system messages through StandInServer and the app's APIs, then opens the inbox
 * through the community window. It acts on visible views found by their text, and checks both the
 * rendered rows and what the server holds for the current user. Helpers share the `last` field:
 * any asynchronous call handed the `keep` listener stores its outcome there, so Device.settle must
 * run before it is read. The per-instance `suffix` keeps the reused names ann, bob, dan and eve,
 * and message titles, apart between tests.
 */
package com.elmetia.inbox.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.elmetia.collection.detail.CollectionsDetailsController;
import com.elmetia.collection.detail.TopicReplyPage;
import com.elmetia.core.AppContextHolder;
import com.elmetia.core.ChatAdapter;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.api.MsgBoxApi;
import com.elmetia.core.base.ImageGalleryPage;
import com.elmetia.core.base.PageHolder;
import com.elmetia.core.base.PageUtils;
import com.elmetia.data.response.MessageListResponse;
import com.elmetia.fragment.BaseFragment;
import com.elmetia.login.LoginManager;
import com.elmetia.model.ContentItem;
import com.elmetia.model.MessageModel;
import com.elmetia.model.TopicItem;
import com.elmetia.open.ElmeTia;
import com.elmetia.sdk.R;
import com.elmetia.settings.page.SettingsPage;
import com.elmetia.topic.api.ContentApi;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestAdapter;
import com.kryptanium.util.PreferenceUtil;
import com.selrora.pet.host.Device;
import com.selrora.pet.host.InboxService;
import com.selrora.pet.host.StandInServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The inbox's jobs, from the community window, against the server stand-in's messages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InboxTest {
    /**
     * Counts test instances made in this JVM; JUnit builds a fresh instance for each test method,
     * so every test gets its own number in the suffix.
     */
    private static int names;
    /**
     * Outcome of the latest request given `keep`; each new request overwrites it, so read it right
     * after settling.
     */
    private Object last;
    private final KTNetRequestAdapter keep = new KTNetRequestAdapter() {
        @Override
        public void onNetRequestComplete(KTNetRequest request, boolean ok, Object result, Object error) {
            // On failure the error object is stored instead, so a helper casting `last` to the
            // expected result type fails with a ClassCastException rather than reading stale data.
            last = ok ? result : error;
        }
    };
    /**
     * Counter plus nanoTime modulo 100000; for example the third instance at nanoTime 1234567890
     * gets "i3" + "67890" = "i367890".
     */
    private final String suffix = "i" + (++names) + System.nanoTime() % 100000;

    @Before
    public void start() throws Exception {
        // Runs before every test, starting StandInServer and then launching the device.
        StandInServer.start();
        Device.launch();
    }

    @After
    public void restore() {
        // Two tests switch loginEnabled off; resetting it after each test keeps that from leaking
        // on, even when an assertion failed.
        CoreConfig.loginEnabled = true;
    }

    @Test
    public void openingShowsTheMessagesAndMarksThemRead() throws Exception {
        // Ann owns the topic; bob's like and reply each produce a message in ann's inbox.
        user("ann");
        long topic = topic();
        user("bob");
        ContentApi.likeTopic(String.valueOf(topic), keep);
        ContentApi.createReply("Nice one", null, topic, keep);
        Device.settle();
        login("ann");

        openInbox();

        List<String> texts = Device.texts(PageHolder.getContainerView());
        assertTrue(texts.toString(), texts.contains("Nice one"));
        // The like and the reply both show bob's name, so his label appears exactly twice.
        assertEquals(2, texts.stream().filter(("bob" + suffix)::equals).count());
        List<MessageModel> stored = stored();
        // Opening saves the id of the newest message under kt_query_last_msgid; stored() is newest
        // first, so index 0 must match it.
        assertEquals(stored.get(0).id, PreferenceUtil.getPreferences(AppContextHolder.getContext())
                .getString("kt_query_last_msgid", null));
        for (MessageModel message : stored) {
            assertTrue(message.isRead());
        }
    }

    @Test
    public void anEmptyInboxSaysSoAndAFailedLoadShowsTheErrorAndIsReported() throws Exception {
        user("eve");
        openInbox();
        // A freshly registered user has no messages, so the empty-state text shows.
        assertTrue(Device.texts(PageHolder.getContainerView()).contains("暂无消息"));

        PageHolder.dismiss();
        // Logging out makes the next load fail, which the error row and the log must both reflect.
        LoginManager.logout();
        Device.settle();
        // Clears earlier logs so only those from this failed load are checked.
        ShadowLog.clear();
        openInbox();

        assertTrue(Device.texts(PageHolder.getContainerView()).contains("Loading failed. Tap to try again."));
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventTracker")) {
            // The failure counts as reported only when logged at ERROR level under the
            // EventTracker tag with "Not logged in" in the message.
            reported |= item.type == Log.ERROR && item.msg.contains("Not logged in");
        }
        assertTrue(reported);
    }

    @Test
    public void pullToRefreshAndALoginChangeLoadTheNewestMessages() throws Exception {
        CoreConfig.loginEnabled = false;
        String ann = user("ann");
        InboxService.sendSystemMessage(ann, "Welcome" + suffix, "Hello", null, null);
        String dan = user("dan");
        InboxService.sendSystemMessage(dan, "Dan's news" + suffix, "Hi", null, null);
        login("ann");
        MsgBoxListPage page = openInbox();
        // Sent after the page loaded, so only the pull to refresh can bring it in.
        InboxService.sendSystemMessage(ann, "Later" + suffix, "Again", null, null);

        Device.pull(page.getListView());

        List<String> texts = Device.texts(PageHolder.getContainerView());
        // Newest first: Later must be present and appear above Welcome.
        assertTrue(texts.toString(), texts.indexOf("Later" + suffix) >= 0
                && texts.indexOf("Later" + suffix) < texts.indexOf("Welcome" + suffix));

        // Switching user while the page is open must reload dan's messages and drop ann's.
        login("dan");

        texts = Device.texts(PageHolder.getContainerView());
        assertTrue(texts.toString(), texts.contains("Dan's news" + suffix));
        assertFalse(texts.contains("Welcome" + suffix));
    }

    @Test
    public void clearAllAsksAndEmptiesTheInbox() throws Exception {
        String ann = user("ann");
        InboxService.sendSystemMessage(ann, "One" + suffix, "a", null, null);
        InboxService.sendSystemMessage(ann, "Two" + suffix, "b", null, null);
        MsgBoxListPage page = openInbox();

        // The header's clear label opens a confirmation dialog; the same label inside the dialog
        // confirms.
        tap(PageHolder.getContainerView(), "清空");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Device.texts(dialog.getWindow().getDecorView()).contains("确定清空全部消息吗？"));
        tap(dialog.getWindow().getDecorView(), "清空");

        // Both the list adapter and the server must be empty afterwards.
        assertEquals(0, rows(page).getCount());
        assertFalse(Device.texts(PageHolder.getContainerView()).contains("One" + suffix));
        assertTrue(stored().isEmpty());
    }

    @Test
    public void clearAllWhileLoggedOutOpensTheLoginPageAndKeepsTheMessages() throws Exception {
        String ann = user("ann");
        InboxService.sendSystemMessage(ann, "Keep" + suffix, "a", null, null);
        MsgBoxListPage page = openInbox();
        // Logged out after the load, so the row is still on screen when clear is confirmed.
        LoginManager.logout();
        Device.settle();

        tap(PageHolder.getContainerView(), "清空");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "清空");

        // Confirming while logged out puts a login page on top instead of clearing.
        assertTrue(PageHolder.getPanel().getTopPage() != page);
        assertTrue(PageHolder.getPanel().getTopPage().getClass().getSimpleName().contains("Login"));
        assertEquals(1, rows(page).getCount());
        // Logging back in shows the server kept the message.
        login("ann");
        assertEquals(1, stored().size());
    }

    @Test
    public void theImageOfAMessageOpensInTheGallery() throws Exception {
        String ann = user("ann");
        // Stores a 4x4 PNG on the server; its URL becomes the message's image.
        String url = StandInServer.storeFile(png(), "gift.png");
        InboxService.sendSystemMessage(ann, "Gift" + suffix, "Look", url, null, null);
        MsgBoxListPage page = openInbox();

        PageUtils.findViewForItem(page.getListView(), rows(page).getItem(0))
                .findViewById(R.id.kt_item_image).performClick();
        Device.settle();

        // The gallery opens in the popup panel, not in the main page panel.
        assertTrue(PageUtils.currentPopup.getTopPage() instanceof ImageGalleryPage);
    }

    @Test
    public void theDeleteButtonAndTheRowMenuDeleteAMessage() throws Exception {
        String ann = user("ann");
        InboxService.sendSystemMessage(ann, "Old" + suffix, "a", null, null);
        InboxService.sendSystemMessage(ann, "New" + suffix, "b", null, null);
        MsgBoxListPage page = openInbox();

        // The first delete label found belongs to the top row, the newer message, so New goes and
        // Old stays.
        tap(PageHolder.getContainerView(), "删除");
        assertEquals(1, rows(page).getCount());
        assertFalse(Device.texts(PageHolder.getContainerView()).contains("New" + suffix));

        // A long press on the remaining row opens a popup menu with its own delete entry.
        PageUtils.findViewForItem(page.getListView(), rows(page).getItem(0)).performLongClick();
        Device.settle();
        View entry = Device.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView(), "删除");
        // Climbs from the matched text view to the menu row that is a direct child of the
        // ListView, so performItemClick gets that row and its position.
        while (!(entry.getParent() instanceof ListView)) {
            entry = (View) entry.getParent();
        }
        ListView menu = (ListView) entry.getParent();
        menu.performItemClick(entry, menu.getPositionForView(entry), 0);
        Device.settle();

        assertEquals(0, rows(page).getCount());
        assertTrue(stored().isEmpty());
    }

    @Test
    public void replyingMarksTheMessageAnswered() throws Exception {
        user("ann");
        long topic = topic();
        user("bob");
        ContentApi.createReply("Question?", null, topic, keep);
        Device.settle();
        login("ann");
        openInbox();

        // The single message from bob carries a reply button.
        View reply = Device.find(PageHolder.getContainerView(), "回复");
        reply.performClick();
        Device.settle();

        // After replying, the button is disabled and the server records the message as replied.
        assertFalse(reply.isEnabled());
        assertTrue(stored().get(0).replied);
    }

    @Test
    public void blockingTheSenderKeepsTheirLikesOut() throws Exception {
        user("ann");
        long topic = topic();
        // A second topic, liked only after the block, so the block can be checked.
        long other = topic();
        user("bob");
        ContentApi.likeTopic(String.valueOf(topic), keep);
        Device.settle();
        login("ann");
        MsgBoxListPage page = openInbox();

        // A long press on the sender's avatar blocks bob; the adapter refresh then renders the
        // blocked label.
        PageUtils.findViewForItem(page.getListView(), rows(page).getItem(0))
                .findViewById(R.id.kt_item_avatar).performLongClick();
        Device.settle();
        rows(page).notifyDataSetChanged();
        Device.settle();
        assertTrue(Device.texts(PageHolder.getContainerView()).contains("bob" + suffix + " 已屏蔽"));

        // Bob's later like must not reach ann, so her inbox still holds only the first like.
        login("bob");
        ContentApi.likeTopic(String.valueOf(other), keep);
        Device.settle();
        login("ann");
        assertEquals(1, stored().size());
    }

    @Test
    public void aGameMessageClosesTheWindow() throws Exception {
        String ann = user("ann");
        InboxService.sendSystemMessage(ann, "Feed your pet" + suffix, "It is hungry", null, null);
        openInbox();

        // Tapping a message with no action type closes the community window and marks its action
        // read.
        tap(PageHolder.getContainerView(), "Feed your pet" + suffix);

        assertFalse(ElmeTia.isShowing());
        assertTrue(stored().get(0).actionRead);
    }

    @Test
    public void topicAndCollectionMessagesOpenWhatTheyNameAndAreRead() throws Exception {
        String ann = user("ann");
        long topic = topic();
        // The admin endpoint creates a collection holding the topic; its id comes from data.id of
        // the reply.
        String collection = admin("admin/collection", "title=Best+pets" + suffix + "&topicIds=" + topic)
                .getJSONObject("data").getString("id");
        // The last two arguments give the action type and the id of what the message opens.
        InboxService.sendSystemMessage(ann, "Read this" + suffix, "a", "topic", String.valueOf(topic));
        InboxService.sendSystemMessage(ann, "New collection" + suffix, "b", "collection", collection);
        MsgBoxListPage page = openInbox();

        tap(PageHolder.getContainerView(), "Read this" + suffix);
        BaseFragment top = PageHolder.getPanel().getTopPage();
        assertTrue(top instanceof TopicReplyPage);
        // The topic page shows the body that topic() always uses.
        assertTrue(Device.texts(top.getContentView()).contains("Hello pets"));

        // Goes back to the inbox before tapping the second message.
        top.handleBackPressed(top.getContext());
        Device.settle();
        tap(PageHolder.getContainerView(), "New collection" + suffix);
        top = PageHolder.getPanel().getTopPage();
        assertTrue(top instanceof CollectionsDetailsController);
        assertTrue(Device.texts(top.getContentView()).toString(),
                Device.texts(top.getContentView()).contains("Best pets" + suffix));
        for (MessageModel message : stored()) {
            assertTrue(message.isRead() && message.actionRead);
        }
    }

    @Test
    public void settingsListTheSettingsAndKeepAChange() throws Exception {
        CoreConfig.loginEnabled = false;
        user("ann");
        MsgBoxListPage page = openInbox();

        // The settings button is the view right after the header title in the same bar.
        View title = PageHolder.getContainerView().findViewById(R.id.kt_header_title);
        ViewGroup bar = (ViewGroup) title.getParent();
        bar.getChildAt(bar.indexOfChild(title) + 1).performClick();
        Device.settle();
        BaseFragment settings = PageHolder.getPanel().getTopPage();
        assertTrue(settings instanceof SettingsPage);
        List<String> texts = Device.texts(settings.getContentView());
        assertTrue(texts.toString(), texts.contains("Tell me about new messages") && texts.contains("Notify from"));
        CheckBox box = (CheckBox) Device.find(settings.getContentView(), "Tell me about new messages");
        boolean was = box.isChecked();
        box.performClick();
        // Leaving and reopening settings checks that the toggle persisted, not just the checkbox
        // state.
        settings.handleBackPressed(settings.getContext());
        Device.settle();

        bar.getChildAt(bar.indexOfChild(title) + 1).performClick();
        Device.settle();
        settings = PageHolder.getPanel().getTopPage();
        box = (CheckBox) Device.find(settings.getContentView(), "Tell me about new messages");
        assertEquals(!was, box.isChecked());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageAfterTheLastMessage() throws Exception {
        String ann = user("ann");
        for (int i = 1; i <= 25; i++) {
            InboxService.sendSystemMessage(ann, "M" + i + suffix, "x", null, null);
        }
        MsgBoxListPage page = openInbox();
        // The first page holds 20 of the 25 messages.
        assertEquals(20, rows(page).getCount());

        // Selecting the last loaded row, index 19, reaches the end of the list and loads the
        // remaining 5.
        page.getListView().setSelection(19);
        Device.settle();

        ChatAdapter rows = rows(page);
        assertEquals(25, rows.getCount());
        // M25 was sent last, so row i holds M(25 - i): row 0 is M25 and row 24 is M1, proving the
        // pages join with no gap or repeat.
        for (int i = 0; i < 25; i++) {
            assertEquals("M" + (25 - i) + suffix, ((MessageModel) ((com.elmetia.core.ChatItem) rows.getItem(i)).getModel()).title);
        }
    }

    // --- helpers

    private String user(String name) throws Exception {
        // Registration leaves the new user signed in, so getCurrentUser gives the id used to
        // address system messages.
        LoginManager.registerUser(name + suffix, "pw", null);
        Device.settle();
        return LoginManager.getCurrentUser().userId;
    }

    private void login(String name) throws Exception {
        // Uses the same password user() registered with.
        LoginManager.loginWithUsername(name + suffix, "pw", null);
        Device.settle();
    }

    private long topic() throws Exception {
        // Creates a topic by the current user with body "Hello pets"; its id is read from `last`
        // after settling.
        ContentApi.createTopic("Topic" + suffix, "Hello pets", 0, null, keep);
        Device.settle();
        return ((TopicItem) last).id;
    }

    /** Opens the community window and its inbox tab. */
    private MsgBoxListPage openInbox() throws Exception {
        // Opens the community window, then taps the inbox tab; the cast assumes the inbox page
        // ended on top.
        PageUtils.showNotificationPage();
        Device.settle();
        tap(PageHolder.getContainerView(), "消息");
        return (MsgBoxListPage) PageHolder.getPanel().getTopPage();
    }

    private static void tap(View root, String text) throws Exception {
        View view = Device.find(root, text);
        // On a miss the failure message lists every text visible under the root.
        assertNotNull(text + " in " + Device.texts(root), view);
        // Labels often sit inside clickable containers, so this climbs to the nearest clickable
        // ancestor, stopping at the root if none is clickable.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        Device.settle();
    }

    private static ChatAdapter rows(MsgBoxListPage page) {
        return ChatAdapter.from(page.getListView());
    }

    /** The current user's messages on the server, newest first. */
    private List<MessageModel> stored() throws Exception {
        // Loads up to 100 messages from offset 0, more than any test sends.
        MsgBoxApi.loadMessages(0, 100, keep);
        Device.settle();
        List<MessageModel> messages = new ArrayList<MessageModel>();
        for (ContentItem item : ((MessageListResponse) last).getItems()) {
            messages.add((MessageModel) item);
        }
        return messages;
    }

    private static JSONObject admin(String path, String form) throws Exception {
        // POSTs a form to the community path on StandInServer; the form must already be
        // URL-encoded, as "Best+pets" shows.
        HttpURLConnection c = (HttpURLConnection) new URL(StandInServer.BASE + "community/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        // Reads the whole body as UTF-8 JSON; a non-2xx status makes getInputStream throw an
        // IOException.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }

    private static byte[] png() {
        // Encodes a 4x4 ARGB bitmap as PNG, a lossless format, so the quality value of 100 has no
        // effect.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
