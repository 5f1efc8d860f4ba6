/*
 * Robolectric tests that drive topic and reply publishing through the SDK's own pages and check
 * the results on screen, in the drafts and on the local server run by StandInServer. Before each
 * test, start() brings up that server and the device, clears the publish wait and registers a new
 * user. Each test then finds and clicks views by their visible text, and reads back what the
 * server now serves. The later tests pin the drafts' rules: saving on pause, loading back from the
 * drafts file, keeping drafts whose send failed, and surviving bad drafts. The static serial, the
 * static SDK state and each test's events list are shared between the helpers and the tests.
 */
package com.elmetia.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.elmetia.collection.detail.ReplyEditorPage;
import com.elmetia.collection.detail.TopicActionHelper;
import com.elmetia.collection.detail.TopicCategoryPage;
import com.elmetia.collection.detail.TopicEditPage;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.base.PageHolder;
import com.elmetia.core.base.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.media.ImageConfig;
import com.elmetia.model.PageResult;
import com.elmetia.model.TopicItem;
import com.elmetia.open.ElmeTia;
import com.elmetia.sdk.R;
import com.elmetia.topic.api.ContentApi;
import com.kryptanium.event.Event;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestAdapter;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.Task;
import com.selrora.pet.host.Device;
import com.selrora.pet.host.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Static, so it carries over between test instances; start() raises it once per test, which
     * gives each test its own user name, titles and category ids. The start value lies in
     * 0..99999; for example nanoTime 12345678 gives 45678.
     */
    private static int serial = (int) (System.nanoTime() % 100000);
    /**
     * Filled by recorder only for the event names a test subscribes it to; stop() unsubscribes it
     * so later tests post nothing into this list.
     */
    private final List<Event> events = new ArrayList<Event>();
    private final Observer recorder = (o, data) -> events.add((Event) data);

    @Before
    public void start() throws Exception {
        StandInServer.start();
        Device.launch();
        waitSince(0);
        // The incremented serial keeps the user name new even against a server that keeps users
        // from earlier tests.
        LoginManager.registerUser("pub" + (++serial), "pw", null);
        Device.settle();
    }

    @After
    public void stop() {
        // The video feature is turned on by two tests; switching it off here keeps it from leaking
        // into the next test.
        PageHolder.dismiss();
        NotificationCenter.removeObserver(recorder);
        CoreConfig.videoFeature.setEnabled(false);
    }

    /** Sets the time of the last publish request, from which the next waits 10 s. */
    private static void waitSince(long time) throws Exception {
        // The field is static, so setLong takes null as its target. Passing 0 puts the last
        // request far in the past, so nothing waits; passing the current time makes the next
        // publish wait.
        Field field = TopicPublishTask.class.getDeclaredField("lastRequestTime");
        field.setAccessible(true);
        field.setLong(null, time);
    }

    /**
     * Posts a form to a server path and returns the response body, failing the test unless the
     * status is 200. Arguments after the path are key and value in turn, so an odd count runs past
     * the array. For example ("p", "id", "701", "name", "Big Cat5") sends "id=701&name=Big+Cat5".
     */
    private static String admin(String path, String... pairs) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            // Only values are URL-encoded, so keys must already be form-safe.
            body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(StandInServer.BASE + path).openConnection();
        // Asking for output makes HttpURLConnection send a POST.
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        assertEquals(200, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Writes a solid-colour w by h PNG into the app's cache folder, so tests have a real image
     * file of a known shape.
     */
    private File picture(String name, int w, int h) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static Object top() {
        return PageHolder.getPanel().getTopPage();
    }

    private static void tap(String text) {
        // The failure message lists every visible text, so a failed tap shows what was on screen
        // instead.
        View view = Device.find(PageHolder.getContainerView(), text);
        assertNotNull(text + " in " + Device.texts(PageHolder.getContainerView()), view);
        view.performClick();
    }

    private String text(int id) {
        return app.getString(id);
    }

    /** The topics of a category, as the server serves them. */
    private static List<TopicItem> topics(int category) throws Exception {
        final List<TopicItem> topics = new ArrayList<TopicItem>();
        ContentApi.getTopics(category, 0, 50, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean ok, Object result, Object error) {
                for (Object item : ((PageResult) result).items) {
                    topics.add((TopicItem) item);
                }
            }
        });
        Device.settle();
        return topics;
    }

    private static TopicItem createTopic(String title, int category) throws Exception {
        // A one-element array, because the anonymous callback can only write through an
        // effectively final variable; it stays null if the callback has not run.
        final TopicItem[] topic = new TopicItem[1];
        ContentApi.createTopic(title, "text of " + title, category, null, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean ok, Object result, Object error) {
                topic[0] = (TopicItem) result;
            }
        });
        Device.settle();
        return topic[0];
    }

    /**
     * Returns the first draft whose title equals the given one, or null; calling equals on the
     * argument copes with drafts that have no title.
     */
    private static TopicDraft draftTitled(String title) {
        for (TopicDraft draft : DraftManager.getDrafts()) {
            if (title.equals(draft.title)) {
                return draft;
            }
        }
        return null;
    }

    @Test
    public void writeTopicFromAQuickShareImageWithItsCategory() throws Exception {
        // Categories 700..899, with the second at +200 (900..1099), so the two never clash. For
        // example serial 1234 gives 734 and 934. The second, similar name puts more than one entry
        // in the picker.
        int category = 700 + serial % 200;
        admin("community/admin/category", "id", String.valueOf(category), "name", "Big Cat" + serial);
        admin("community/admin/category", "id", String.valueOf(category + 200), "name", "Cat" + serial);
        PageUtils.showNotificationPage();
        Device.settle();
        // Subscribed before sharing, so every progress and done event of this publish lands in
        // events.
        NotificationCenter.addObserver(recorder, "kt.createtopic.progress");
        NotificationCenter.addObserver(recorder, "kt.createdtopic");
        File image = picture("share" + serial + ".png", 80, 40);

        TopicActionHelper.quickShareImage(image.getPath(), "Shared " + serial, "look at this");
        Device.settle();
        assertTrue(top() instanceof TopicEditPage);
        assertTrue(Device.texts(PageHolder.getContainerView()).contains("Shared " + serial));
        tap(text(R.string.kt_topic_category));
        Device.settle();
        assertTrue(top() instanceof TopicCategoryPage);
        tap("Big Cat" + serial);
        // Picking a category leaves the picker open; going back returns to the editor, which must
        // now show the caption, a full-width colon and the chosen name.
        PageHolder.getPanel().goBack(app);
        Device.settle();
        assertTrue(Device.texts(PageHolder.getContainerView()).contains(text(R.string.kt_topic_category) + "：Big Cat" + serial));
        tap(text(R.string.kt_send));
        Device.settle();

        assertEquals(text(R.string.kt_create_topic_success), ShadowToast.getTextOfLatestToast());
        List<TopicItem> published = topics(category);
        assertEquals(1, published.size());
        assertEquals("look at this", published.get(0).content);
        // Bytes 0xFF 0xD8 open every JPEG file, so the PNG shared above was re-encoded as JPEG
        // before upload.
        byte[] jpeg = fetch(published.get(0).images.get(0));
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // A sent draft is removed from the drafts.
        assertEquals(null, draftTitled("Shared " + serial));
        // The first recorded event is progress at 100 and the last is the done event.
        assertTrue(events.get(0).is("kt.createtopic.progress") && events.get(0).arg1 == 100);
        assertTrue(events.get(events.size() - 1).is("kt.createdtopic"));
    }

    @Test
    public void anEmptyTopicIsNotSent() throws Exception {
        // Categories 300..499 keep this range apart from the video (500..699) and share
        // (700..1099) tests.
        int category = 300 + serial % 200;
        PageUtils.showNotificationPage();
        Device.settle();
        // none.png is never written, and both title and text are empty.
        TopicActionHelper.quickShareImage(new File(app.getCacheDir(), "none.png").getPath(), "", "");
        Device.settle();
        // Clearing the draft's images leaves nothing to send.
        TopicEditPage page = (TopicEditPage) top();
        ((TopicDraft) page.getExtraParams().get("draft")).images.clear();
        tap(text(R.string.kt_send));
        Device.settle();
        // A refused send keeps the editor open and queues no task.
        assertTrue(top() instanceof TopicEditPage);
        assertTrue(TopicActionHelper.getTaskQueue().getTasks().isEmpty());
        assertEquals(0, topics(category).size());
    }

    @Test
    public void writeReplyFromTheDetailPage() throws Exception {
        TopicItem topic = createTopic("Asked " + serial, 0);
        NotificationCenter.addObserver(recorder, "kt.createdreply");
        TopicActionHelper.showTopicFromNotification(topic.id, 2, false);
        Device.settle();
        PageHolder.getContainerView().findViewById(R.id.kryptanium_topic_addbutton).performClick();
        Device.settle();
        assertTrue(top() instanceof ReplyEditorPage);
        // Replies use the same draft class; the editor's draft carries type 1.
        TopicDraft draft = (TopicDraft) ((ReplyEditorPage) top()).getExtraParams().get("draft");
        assertEquals(1, draft.type);
        EditText input = findEdit(PageHolder.getContainerView());
        input.setText("my answer " + serial);
        tap(text(R.string.kt_send));
        Device.settle();

        assertEquals("kt.createdreply", events.get(0).name);
        assertTrue(Device.texts(PageHolder.getContainerView()).contains("my answer " + serial));
        assertFalse(DraftManager.getDrafts().contains(draft));
    }

    /**
     * Searches depth-first, parent before children, and returns the first EditText found, or null
     * if the tree has none.
     */
    private static EditText findEdit(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void publishVideoTopicAndCancelAnUpload() throws Exception {
        CoreConfig.videoFeature.setEnabled(true);
        // Categories 500..699 apart from the other tests.
        int category = 500 + serial % 200;
        File video = new File(app.getCacheDir(), "clip" + serial + ".mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // The video file holds only known text, so comparing the bytes served later checks
            // that the upload is byte for byte.
            out.write(("pet video " + serial).getBytes("UTF-8"));
        }
        PageUtils.showNotificationPage();
        Device.settle();
        TopicActionHelper.quickShareVideo(video.getPath(), "Clip " + serial, "my pet");
        Device.settle();
        TopicDraft draft = (TopicDraft) ((TopicEditPage) top()).getExtraParams().get("draft");
        draft.category = category;
        tap(text(R.string.kt_send));
        Device.settle();
        List<TopicItem> published = topics(category);
        assertEquals("Clip " + serial, published.get(0).title);
        // The admin topic call returns JSON whose data object holds the uploaded video's URL.
        String served = new org.json.JSONObject(admin("community/content/topic", "appKey", CoreConfig.appKey,
                "topicId", String.valueOf(published.get(0).id))).getJSONObject("data").getString("videoUrl");
        assertEquals("pet video " + serial, new String(fetch(served), "UTF-8"));

        // A second one is cancelled once its upload has begun: the draft stays, unsent.
        TopicActionHelper.quickShareVideo(video.getPath(), "Cut " + serial, "cancelled");
        Device.settle();
        final TopicDraft second = (TopicDraft) ((TopicEditPage) top()).getExtraParams().get("draft");
        second.category = category;
        // Cancels every queued task at the first progress event, that is once the upload has
        // begun.
        Observer canceller = (o, data) -> {
            for (Task task : TopicActionHelper.getTaskQueue().getTasks()) {
                task.cancel();
            }
        };
        NotificationCenter.addObserver(canceller, "kt.createtopic.progress");
        tap(text(R.string.kt_send));
        Device.settle();
        // Removed at once so later progress events in this test cancel nothing.
        NotificationCenter.removeObserver(canceller);
        assertEquals(0, second.status);
        assertTrue(DraftManager.getDrafts().contains(second));
        // Still 1: only the first clip reached the server.
        assertEquals(1, topics(category).size());
    }

    /** A published video shows its card in the list and on its page: a tap plays it, and without a network the card toasts. */
    @Test
    public void videoTopicShowsItsCardThatOpensTheVideo() throws Exception {
        CoreConfig.videoFeature.setEnabled(true);
        File file = new File(app.getCacheDir(), "card" + serial + ".mp4");
        java.nio.file.Files.write(file.toPath(), "card video".getBytes("UTF-8"));
        TopicDraft draft = DraftManager.createDraft(app);
        draft.title = "Card " + serial;
        draft.content = "watch";
        draft.video = new com.elmetia.model.VideoItem();
        draft.video.localPath = file.getPath();
        draft.video.duration = 12;
        // Submitted without the editor, with a 12-second video, which the cards show as 0:12.
        TopicActionHelper.submitDraft(draft);
        Device.settle();
        PageUtils.showNotificationPage();
        Device.settle();
        // Closes any popup left open, so the list view is the one searched.
        if (PageUtils.currentPopup != null) PageUtils.currentPopup.onClose(app);
        // The title's text view sits inside its row; walking up the parents stops at the first
        // ancestor that holds the video card.
        View row = Device.find(PageHolder.getContainerView(), "Card " + serial);
        while (row.findViewById(R.id.kt_item_video) == null) row = (View) row.getParent();
        View card = row.findViewById(R.id.kt_item_video);
        assertTrue(Device.texts(card).contains("0:12"));
        card.findViewById(R.id.kryptanium_video_layout).performClick();
        Device.settle();
        // Tapping the card opens the video page in the popup; its KTVideo's play URL must serve
        // the bytes uploaded above.
        com.elmetia.video.ui.VideoTopicsPage page = (com.elmetia.video.ui.VideoTopicsPage) PageUtils.currentPopup.getTopPage();
        assertEquals("card video", new String(fetch(((com.elmetia.model.KTVideo) page.getExtraParams().get("KTVideo")).getPlayUrl()), "UTF-8"));
        PageUtils.currentPopup.onClose(app);
        // An empty intent and empty map still open the player page.
        PageUtils.showVideoView(new android.content.Intent(), new java.util.HashMap<String, Object>(), null);
        Device.settle();
        assertTrue(top() instanceof com.elmetia.video.ui.VideoPlayerPage);
        PageHolder.getPanel().goBack(app);
        Device.settle();

        // The row opens the topic's page, whose header shows the same card.
        row.performClick();
        Device.settle();
        View header = ((com.elmetia.fragment.BaseFragment) ((com.elmetia.collection.detail.TopicHomePage) top()).getPageRouter().getTopPage())
                .getContentView().findViewById(R.id.kt_item_video);
        assertTrue(Device.texts(header).contains("0:12"));
        android.net.ConnectivityManager network = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network, tapping the card toasts instead of playing.
        org.robolectric.Shadows.shadowOf(network).setActiveNetworkInfo(null);
        header.findViewById(R.id.kryptanium_video_layout).performClick();
        assertEquals(text(R.string.kt_network_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareScreenshotOpensTheEditorWithTheGameScreen() throws Exception {
        TopicActionHelper.shareScreenshot("Screen " + serial, "my game");
        Device.settle();
        TopicDraft draft = (TopicDraft) ((TopicEditPage) top()).getExtraParams().get("draft");
        assertEquals("Screen " + serial, draft.title);
        assertTrue(new File(draft.images.get(0).path).length() > 0);
    }

    @Test
    public void draftsBeingSentShowInTheAllTopicsListWithProgress() throws Exception {
        // Sets the last request to now, so the publish is held for the wait and the draft stays
        // queued while the list is checked.
        waitSince(System.currentTimeMillis());
        TopicDraft draft = DraftManager.createDraft(app);
        draft.title = "Waiting " + serial;
        draft.content = "soon";
        TopicActionHelper.submitDraft(draft);
        PageUtils.showNotificationPage();
        Device.settle();
        List<String> texts = Device.texts(PageHolder.getContainerView());
        assertTrue(texts.toString(), texts.contains("Waiting " + serial));
        // A hand-made progress event for the queued task; the row text replaces {0} in the
        // publishing string with its arg1, so 42 shows as that text with 42.
        Event progress = new Event("kt.createtopic.progress");
        progress.arg1 = 42;
        progress.data = TopicActionHelper.getTaskQueue().getTasks().get(0);
        NotificationCenter.post(progress);
        assertTrue(Device.texts(PageHolder.getContainerView()).contains(
                text(R.string.kt_row_publishing).replace("{0}", "42")));
        // Lifting the wait, sleeping and settling lets the held task send; afterwards the draft is
        // gone.
        waitSince(0);
        Thread.sleep(400);
        Device.settle();
        assertEquals(null, draftTitled("Waiting " + serial));
    }

    @Test
    public void detailImagesAreSizedToTheirAspectEvenWhenNotCached() throws Exception {
        ArrayList<byte[]> images = new ArrayList<byte[]>();
        images.add(java.nio.file.Files.readAllBytes(picture("wide" + serial + ".png", 200, 100).toPath()));
        final TopicItem[] topic = new TopicItem[1];
        ContentApi.createTopic("Wide " + serial, "wide", 0, images, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean ok, Object result, Object error) {
                topic[0] = (TopicItem) result;
            }
        });
        Device.settle();
        ImageView view = new ImageView(Device.top());
        view.setLayoutParams(new android.view.ViewGroup.LayoutParams(10, 10));
        // The view starts at 10 by 10 and the image is not in any cache, so the new size can only
        // come from the loaded picture.
        new TopicImageLoader(view, ImageConfig.defaultOptions(), 1000).load(topic[0].images.get(0), view, true);
        Device.settle();
        assertNotNull(view.getDrawable());
        // The picture is 200 by 100, so the width must be twice the height.
        assertEquals(2 * view.getLayoutParams().height, view.getLayoutParams().width);
    }

    // The rules the jobs rest on.

    /** Waits until the drafts' background thread has done what was asked of it so far. */
    private static void drain() throws Exception {
        // get() blocks the test thread until the empty task has run.
        com.elmetia.tools.EventTracker.getExecutor().submit(() -> { }).get();
    }

    @Test
    public void draftsSaveOnPauseAndLoadBackOnlyFromVersionOne() throws Exception {
        NotificationCenter.addObserver(recorder, "kt.newmsgstatus.changed");
        TopicDraft blank = DraftManager.createDraft(app);
        // A new draft joins the list only once it is saved.
        assertFalse(DraftManager.getDrafts().contains(blank));
        TopicDraft draft = DraftManager.createDraft(app);
        draft.title = "Kept " + serial;
        draft.content = "body";
        draft.category = 7;
        draft.addImage("k", "/tmp/x.png", true);
        draft.failureReason = "offline";
        DraftManager.updateDraft(app, draft);
        TopicDraft other = DraftManager.createDraft(app);
        other.content = "other";
        DraftManager.updateDraft(app, other);
        // Saving the first draft again after other puts it back at index 0, so a save moves a
        // draft to the front.
        DraftManager.updateDraft(app, draft);
        assertEquals(draft, DraftManager.getDrafts().get(0));
        // The last status event carries 512 and 1; the same 512 is passed to
        // NewMsgStatus.setStatus below.
        Event badge = events.get(events.size() - 1);
        assertTrue(badge.arg1 == 512 && badge.arg2 == 1);

        // Pausing saves the drafts in the background; drain() waits for that save.
        ElmeTia.onPause(Device.top());
        drain();
        // The game starts again: the SDK's start brings the kept drafts back, and a save keeps them.
        DraftManager.getDrafts().clear();
        CoreConfig.enabled = false;
        Device.launch();
        drain();
        assertEquals("offline", draftTitled("Kept " + serial).failureReason);
        TopicDraft later = DraftManager.createDraft(app);
        later.content = "later";
        DraftManager.updateDraft(app, later);
        drain();
        final List<TopicDraft> loaded = new ArrayList<TopicDraft>();
        Handler handler = new Handler(Looper.getMainLooper(), msg -> loaded.addAll((List<TopicDraft>) msg.obj));
        // The handler gets the loaded list on the main looper, so settle() must run before loaded
        // is read.
        DraftManager.loadDrafts(app, handler);
        drain();
        Device.settle();
        TopicDraft back = draftTitled("Kept " + serial);
        assertEquals(draft.id, back.id);
        assertEquals("body", back.content);
        assertEquals(7, back.category);
        assertEquals("/tmp/x.png", back.images.get(0).path);
        assertEquals("offline", back.failureReason);
        assertTrue(loaded.contains(back));

        // Removing by id drops the draft from the in-memory list at once.
        DraftManager.removeDraft(app, back.id);
        assertEquals(null, draftTitled("Kept " + serial));
        com.elmetia.core.NewMsgStatus.setStatus(512, false);
        assertFalse(DraftManager.updateNewMsgStatus(true));

        // drain() first, so no pending save overwrites the file written by hand next.
        drain();
        // Mode 0 is MODE_PRIVATE, which replaces the file. It starts with version 2, a count of 1
        // and one draft's JSON.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("elmetia_drafts", 0))) {
            out.writeInt(2);
            out.writeInt(1);
            out.writeUTF(other.toJSON());
        }
        DraftManager.loadDrafts(app, null);
        drain();
        // A file of any version other than 1 loads no drafts.
        assertTrue(DraftManager.getDrafts().isEmpty());
    }

    @Test
    public void aFailedPublishKeepsTheDraftAndTheTaskLimitIsTold() throws Exception {
        PageUtils.showNotificationPage();
        Device.settle();
        TopicItem gone = new TopicItem();
        gone.id = 987654321L;
        // A reply draft for a topic id the server never made, so its send fails.
        TopicDraft reply = DraftManager.createTopicDraft(app, gone);
        reply.content = "into the void";
        DraftManager.updateDraft(app, reply);
        TopicActionHelper.submitDraft(reply);
        Device.settle();
        assertEquals(0, reply.status);
        // A failed send keeps the draft unsent, shows the failure toast and records a non-empty
        // reason.
        assertEquals("有1条内容发送失败", ShadowToast.getTextOfLatestToast());
        assertTrue(reply.failureReason != null && !reply.failureReason.isEmpty());
        assertTrue(DraftManager.getDrafts().contains(reply));

        // Holds the first send so it is still running when the second is submitted.
        waitSince(System.currentTimeMillis());
        // With one task allowed, the second submit is over the limit; the toast fills {0} with 1,
        // and the draft stays unsent.
        TopicActionHelper.getTaskQueue().setMaxConcurrent(1);
        try {
            TopicDraft first = DraftManager.createDraft(app);
            first.content = "first " + serial;
            TopicActionHelper.submitDraft(first);
            TopicDraft second = DraftManager.createDraft(app);
            second.content = "second " + serial;
            TopicActionHelper.submitDraft(second);
            Device.settle();
            assertEquals(text(R.string.kt_topic_task_limit).replace("{0}", "1"), ShadowToast.getTextOfLatestToast());
            assertEquals(0, second.status);
            assertTrue(DraftManager.getDrafts().contains(second));
        } finally {
            TopicActionHelper.getTaskQueue().setMaxConcurrent(5);
            waitSince(0);
            Thread.sleep(400);
            Device.settle();
        }
    }

    /** Loads the drafts back from their file once the saves asked for so far are done. */
    private void reload() throws Exception {
        // Draining before loading lets pending saves reach the file; draining after lets the load
        // finish.
        drain();
        DraftManager.loadDrafts(app, null);
        drain();
    }

    @Test
    public void aDraftWhoseImageCannotBeCopiedIsStillSaved() throws Exception {
        TopicDraft draft = DraftManager.createDraft(app);
        draft.title = "Folder " + serial;
        // A folder in place of the picture: copying it into the drafts' images fails.
        draft.addImage("f", app.getCacheDir().getPath(), true);
        DraftManager.updateDraft(app, draft);
        // Saving still writes the draft even though copying its image failed.
        reload();
        assertNotNull(draftTitled("Folder " + serial));
    }

    @Test
    public void aDraftTooLongForTheFileDoesNotLoseTheOthers() throws Exception {
        TopicDraft kept = DraftManager.createDraft(app);
        TopicDraft longer = DraftManager.createDraft(app);
        kept.title = "Short " + serial;
        DraftManager.updateDraft(app, kept);
        // 70000 characters. The drafts file stores each draft with writeUTF, as the hand-written
        // file above does, and writeUTF refuses more than 65535 encoded bytes; the shorter draft
        // must still load.
        longer.content = new String(new char[70000]).replace('\0', 'x');
        DraftManager.updateDraft(app, longer);
        reload();
        assertNotNull(draftTitled("Short " + serial));
    }
}
