/*
 * Robolectric tests that drive the chat page through its views against StandInServer. Each test
 * registers two fresh users and ends logged in as "me". Whatever the other side does is done by
 * logging in as the other user and then back again. openChat reaches the chat through the
 * notification page, the other user's profile and its "Send a message" button. Tests then check
 * row texts, view states and the events that listen() has gathered into the shared heard list.
 */
package com.elmetia.chat.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.elmetia.album.picker.PhotoPicker;
import com.elmetia.chat.ChatCache;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatMedia;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatUser;
import com.elmetia.core.base.ImageGalleryPage;
import com.elmetia.core.base.PageHolder;
import com.elmetia.core.base.PageUtils;
import com.elmetia.fragment.BaseFragment;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserProfile;
import com.elmetia.open.ElmeTia;
import com.elmetia.profile.page.ProfileView;
import com.elmetia.sdk.R;
import com.kryptanium.event.Event;
import com.kryptanium.notification.NotificationCenter;
import com.selrora.pet.host.Device;
import com.selrora.pet.host.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Native graphics mode gives real pixel data to the bitmaps that file() compresses and that the
 * chat rows decode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {
    /**
     * Static, so it keeps counting across the fresh instance JUnit makes for each test: the third
     * setup registers "bob3" and "amy3", and no test reuses a name.
     */
    private static int runs;
    private final Application app = RuntimeEnvironment.getApplication();
    private String me;
    private String other;
    /**
     * Captured right after the other user registers, so it holds the other user's profile even
     * though "me" registers later and becomes the current user.
     */
    private UserProfile otherProfile;
    /** My user id. */
    private String mine;

    /**
     * The order matters: the other user registers first so its profile can be read, and "me"
     * registers last so every test begins logged in as me.
     */
    @Before
    public void start() throws Exception {
        StandInServer.start();
        Device.launch();
        runs++;
        other = "bob" + runs;
        me = "amy" + runs;
        LoginManager.registerUser(other, "pw", null);
        // Every login change is followed by Device.settle before getCurrentUser is read.
        Device.settle();
        otherProfile = LoginManager.getCurrentUser();
        LoginManager.registerUser(me, "pw", null);
        Device.settle();
        mine = LoginManager.getCurrentUser().userId;
    }

    @After
    public void close() throws Exception {
        // Closes the panel so that the next test's openChat starts from an empty holder.
        PageHolder.dismiss();
        Device.settle();
    }

    /** Logs in as the other user, sends the text to me through KTChat, and logs back in as me. */
    private KTChatMessage sendAsOther(String text) throws Exception {
        KTChatMessage message = new KTChatMessage();
        // In these tests 3 marks text, 2 an image, 1 voice and 4 a friend notice, as the type
        // assertions below show.
        message.type = 3;
        message.text = text;
        return sendAsOther(message);
    }

    /** The other user blocks me; then I am logged in again. */
    private void blockedByOther() throws Exception {
        LoginManager.loginWithUsername(other, "pw", null);
        Device.settle();
        KTChat.blockUser(app, new KTChatUser(mine, null, null));
        Device.settle();
        LoginManager.loginWithUsername(me, "pw", null);
        Device.settle();
    }

    private KTChatMessage sendAsOther(KTChatMessage message) throws Exception {
        // This local shadows the String field of the same name. It is read before switching users,
        // so the receiver is whoever was logged in when the method was called.
        UserProfile mine = LoginManager.getCurrentUser();
        LoginManager.loginWithUsername(other, "pw", null);
        Device.settle();
        // The sender is read only after the switch, so it is the other user.
        message.sender = KTChat.currentLoginUser(app);
        message.receiver = new KTChatUser(mine.userId, mine.nickname, null);
        KTChat.sendMessage(app, message);
        Device.settle();
        LoginManager.loginWithUsername(me, "pw", null);
        Device.settle();
        return message;
    }

    /** Opens the window, the other user's page in it, and the chat from there. */
    private ChatPageController openChat() throws Exception {
        PageUtils.showNotificationPage();
        Device.settle();
        HashMap<String, Object> models = new HashMap<String, Object>();
        // ProfileView looks up the profile under the key "model"; passing otherProfile makes this
        // page, and so the chat opened from it, belong to the other user.
        models.put("model", otherProfile);
        BaseFragment top = PageHolder.getPanel().getTopPage();
        top.openPage(top.getContext(), new ProfileView(top.getContext(), null, models));
        Device.settle();
        Device.find(PageHolder.getContainerView(), "Send a message").performClick();
        Device.settle();
        // The cast holds only if "Send a message" pushed a ChatPageController on top.
        return (ChatPageController) PageHolder.getPanel().getTopPage();
    }

    private View screen() {
        return PageHolder.getContainerView();
    }

    private List<String> rows(ChatPageController chat) {
        // Builds every row from the adapter with no recycled view, so rows count even when the
        // list is not laid out. The texts of all rows are flattened into one list in row order.
        ListView list = (ListView) chat.getContentView().findViewById(R.id.kryptanium_chat_listview);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.addAll(Device.texts(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }

    /** The rows' texts that are messages "m<n>". */
    private List<String> messages(ChatPageController chat) {
        List<String> texts = new ArrayList<String>();
        for (String text : rows(chat)) {
            // Keeps only whole matches: "m12" stays, while "hello amy", "m" and "m1x" are dropped.
            if (text.matches("m\\d+")) {
                texts.add(text);
            }
        }
        return texts;
    }

    private void type(ChatPageController chat, String text) {
        ((EditText) chat.getContentView().findViewById(R.id.kryptanium_chat_messagetext)).setText(text);
    }

    private void tap(ChatPageController chat, int id) throws Exception {
        chat.getContentView().findViewById(id).performClick();
        Device.settle();
    }

    /** Picks the entry with the text in the popup menu shown last. */
    private void pickMenu(String text) throws Exception {
        // Uses the popup Robolectric recorded last, so it must be called right after the action
        // that opened the menu. The popup's content view must be a ListView.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (Device.texts(row).contains(text)) {
                // The position is passed as the id as well as the index.
                list.performItemClick(row, i, i);
                Device.settle();
                return;
            }
        }
        throw new AssertionError(text + " not in the menu");
    }

    /**
     * Holds the events of every name listened to in arrival order, across all listeners of the
     * test. Index checks therefore depend on what was listened to and when.
     */
    private final List<Event> heard = new ArrayList<Event>();

    private void listen(String name) {
        NotificationCenter.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object data) {
                heard.add((Event) data);
            }
        }, name);
    }

    @Test
    public void openChatLoadsMessagesMarksThemReadAndTellsWhenLeft() throws Exception {
        sendAsOther("hello amy");
        // Listening starts after the message was sent and before the chat opens, so the one event
        // heard is the mark-as-read of that message.
        listen("kt.chat.message.markasread.success");
        otherProfile.avatarUrl = "http://127.0.0.1:1/bob.png"; // an avatar that does not download
        ChatPageController chat = openChat();
        assertTrue(rows(chat).contains("hello amy"));
        assertEquals(1, heard.size());
        assertEquals(KTChatMessage.STATUS_READ, ((KTChatMessage) heard.get(0).data).status);
        // Added after the first check; the assertions read the last event, because the earlier one
        // is still in heard.
        listen("kt.chat.session.content.changed");
        chat.goBack(chat.getContext());
        Device.settle();
        assertEquals("kt.chat.session.content.changed", heard.get(heard.size() - 1).name);
        assertEquals(otherProfile.userId, ((KTChatUser) heard.get(heard.size() - 1).data).userId);
    }

    @Test
    public void pullToRefreshPutsEarlierMessagesOnTop() throws Exception {
        // Twenty-two messages, m0 to m21.
        for (int i = 0; i < 22; i++) {
            sendAsOther("m" + i);
        }
        ChatPageController chat = openChat();
        // The first page holds the latest twenty, m2 to m21. One pull refresh adds m0 and m1 on
        // top, which makes 22 rows from m0 to m21.
        assertEquals("m2", messages(chat).get(0));
        chat.onPullRefresh();
        Device.settle();
        List<String> rows = messages(chat);
        assertEquals("m0", rows.get(0));
        assertEquals("m21", rows.get(rows.size() - 1));
        assertEquals(22, rows.size());
    }

    @Test
    public void sendTextShowsSendingThenSentAndEmptyFieldSendsNothing() throws Exception {
        ChatPageController chat = openChat();
        View send = chat.getContentView().findViewById(R.id.kryptanium_chat_sendbutton);
        assertEquals(View.GONE, send.getVisibility());
        type(chat, "hi bob");
        assertEquals(View.VISIBLE, send.getVisibility());
        // The click is checked before settling so that the "Sending" state is visible; after
        // Device.settle it must be gone.
        chat.getContentView().findViewById(R.id.kryptanium_chat_sendbutton).performClick();
        assertTrue(rows(chat).contains("Sending"));
        Device.settle();
        assertTrue(rows(chat).contains("hi bob"));
        assertFalse(rows(chat).contains("Sending"));
        // "!" is the failed mark that the resend and delete tests tap.
        assertFalse(rows(chat).contains("!"));
    }

    @Test
    public void sendTextCarriesNicknameAndIsCutAt500() throws Exception {
        LoginManager.setNickname("Amy", null);
        Device.settle();
        // Logs in again after the nickname change, before the chat opens and sends.
        LoginManager.loginWithUsername(me, "pw", null);
        Device.settle();
        listen("kt.chat.message.send.success");
        ChatPageController chat = openChat();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 600; i++) {
            text.append('x');
        }
        type(chat, text.toString());
        tap(chat, R.id.kryptanium_chat_sendbutton);
        KTChatMessage sent = (KTChatMessage) heard.get(0).data;
        // 600 typed characters go out as 500.
        assertEquals(500, sent.text.length());
        assertTrue(new String(sent.getExtra()).contains("\"sender_nickname\":\"Amy\""));
    }

    @Test
    public void emojiPanelInsertsAndDeletes() throws Exception {
        ChatPageController chat = openChat();
        tap(chat, R.id.kryptanium_chat_expression);
        View panel = chat.getContentView().findViewById(R.id.kryptanium_chat_expression_layout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        type(chat, "a");
        EditText field = (EditText) chat.getContentView().findViewById(R.id.kryptanium_chat_messagetext);
        // The cursor sits after "a", where the emoji is inserted.
        field.setSelection(1);
        Device.find(panel, "\ud83d\ude00").performClick();
        // The emoji is a surrogate pair, so the field grows from 1 to 3 chars. The erase key then
        // removes both chars at once and leaves "a".
        assertEquals("a\ud83d\ude00", field.getText().toString());
        Device.find(panel, "\u232b").performClick();
        assertEquals("a", field.getText().toString());
        // a letter after a one-char symbol goes alone
        field.setText("\u2600b");
        // With the cursor after "b", the erase key removes only "b" and leaves the one-char sun
        // symbol.
        field.setSelection(2);
        Device.find(panel, "\u232b").performClick();
        assertEquals("\u2600", field.getText().toString());
    }

    @Test
    public void incomingMessageShowsAtTheBottomAndTellsTheTab() throws Exception {
        listen("kt.tab.updated");
        ChatPageController chat = openChat();
        sendAsOther("are you there");
        // Advances the main looper by one poll interval so that the page fetches the message sent
        // while it was open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(KTChat.POLL_MILLIS));
        Device.settle();
        List<String> rows = rows(chat);
        assertEquals("are you there", rows.get(rows.size() - 1));
        // The first tab update event names the "chat" tab.
        assertEquals("chat", heard.get(0).data);
    }

    @Test
    public void longPressCopiesText() throws Exception {
        sendAsOther("copy me");
        ChatPageController chat = openChat();
        View window = screen().getRootView();
        // The window is measured and laid out at 480x800 so the ListView creates child views;
        // getChildAt(0) is null before layout.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        ListView list = (ListView) chat.getContentView().findViewById(R.id.kryptanium_chat_listview);
        ((View) Device.find(list.getChildAt(0), "copy me").getParent()).performLongClick();
        Device.settle();
        pickMenu("Copy");
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy me", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void blockAsksThenTheServerRefusesTheirMessages() throws Exception {
        ChatPageController chat = openChat();
        chat.onClick(chat.getContentView()); // no-op id
        View more = chat.getAnchorView();
        assertNotNull(more);
        // Taps the header's last clickable view, the more button, whose menu offers Block.
        tapHeaderMore(chat);
        pickMenu("Block");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(Device.texts(confirm.getWindow().getDecorView()).toString().contains("Block " + otherProfile.nickname + "?"));
        // The confirm dialog's positive button.
        Device.find(confirm.getWindow().getDecorView(), "确定").performClick();
        Device.settle();
        // After blocking, the header shows the nickname with " (blocked)".
        assertTrue(Device.texts(chat.getAnchorView()).contains(otherProfile.nickname + " (blocked)"));
        listen("kt.chat.message.send.failed");
        sendAsOther("let me in");
        // The other user's send after the block produces exactly one send failure.
        assertEquals(1, heard.size());
    }

    private void tapHeaderMore(ChatPageController chat) throws Exception {
        View bar = chat.getAnchorView();
        List<View> clickable = new ArrayList<View>();
        collectClickable(bar, clickable);
        // Collection is depth-first and parents come before children, so the last entry is the
        // deepest, rightmost clickable view in the header.
        clickable.get(clickable.size() - 1).performClick();
        Device.settle();
    }

    private void collectClickable(View view, List<View> out) {
        if (view.hasOnClickListeners()) {
            out.add(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                collectClickable(g.getChildAt(i), out);
            }
        }
    }

    @Test
    public void logoutWhileOpenShowsTheChatLoginPage() throws Exception {
        openChat();
        LoginManager.logout();
        Device.settle();
        assertTrue(PageHolder.getPanel().getTopPage() instanceof ChatLoginController);
        assertTrue(Device.texts(screen()).contains("Log in to chat"));
    }

    @Test
    public void voiceModeAsksForTheMicrophoneAndExplainsWhenDenied() throws Exception {
        ChatPageController chat = openChat();
        chat.getContentView().findViewById(R.id.kryptanium_chat_voice).performClick();
        android.app.Activity activity = (android.app.Activity) com.elmetia.core.AppContextHolder.getContext();
        // the system's permission screen: the device answers it below
        shadowOf(app).getNextStartedActivity();
        assertEquals(android.Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Answers the request with the code the activity recorded, denying RECORD_AUDIO.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] { android.Manifest.permission.RECORD_AUDIO }, new int[] { android.content.pm.PackageManager.PERMISSION_DENIED });
        Device.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String appName = com.kryptanium.util.SysUtils.getAppName(app);
        assertTrue(Device.texts(dialog.getWindow().getDecorView()).containsAll(List.of("Allow " + appName + " to use the microphone",
                "Turn on the microphone for " + appName + " in the settings")));
        // After a denial, voice mode stays off: the hold-to-talk button is not shown.
        assertEquals(View.GONE, chat.getContentView().findViewById(R.id.kryptanium_chat_voice_button).getVisibility());
        // The dialog's settings button, which must open this app's details page.
        Device.find(dialog.getWindow().getDecorView(), "去设置").performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getData().toString());
    }

    @Test
    public void failedMessageOffersResendWhichSendsItAgain() throws Exception {
        // Since the other user has blocked me, every send from me fails.
        blockedByOther();
        listen("kt.chat.message.send.failed");
        ChatPageController chat = openChat();
        type(chat, "anyone?");
        tap(chat, R.id.kryptanium_chat_sendbutton);
        assertEquals(1, heard.size());
        View window = screen().getRootView();
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        ListView list = (ListView) chat.getContentView().findViewById(R.id.kryptanium_chat_listview);
        // Tapping the failed mark opens the menu with "Send again".
        Device.find(list.getChildAt(0), "!").performClick();
        Device.settle();
        pickMenu("Send again");
        assertEquals(2, heard.size());
        // The resend fails again, giving a second failure event, yet the text is still in one row.
        // The message is sent again in place and not added as a copy.
        assertEquals(1, messagesWith(chat, "anyone?"));
    }

    private int messagesWith(ChatPageController chat, String text) {
        int n = 0;
        for (String row : rows(chat)) {
            // Counts whole-text matches only.
            n += row.equals(text) ? 1 : 0;
        }
        return n;
    }

    /** The window laid out, so the list has its rows as views. */
    private ListView shown(ChatPageController chat) {
        View window = screen().getRootView();
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        return (ListView) chat.getContentView().findViewById(R.id.kryptanium_chat_listview);
    }

    /** The media store's images: the rows put in are handed back by a query. */
    private static class Images extends ContentProvider {
        private final List<String> paths = new ArrayList<String>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA });
            for (int i = 0; i < paths.size(); i++) {
                rows.addRow(new Object[] { i + 1L, paths.get(i) });
            }
            return rows;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            paths.add(values.getAsString(MediaStore.Images.Media.DATA));
            return ContentUris.withAppendedId(uri, paths.size());
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }
    }

    private File file(String name, boolean image) throws Exception {
        File file = new File(app.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        if (image) {
            // An 8x8 PNG for images; any other file gets three plain bytes, which the voice tests
            // use as audio content.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        } else {
            out.write(new byte[] { 1, 2, 3 });
        }
        out.close();
        return file;
    }

    private KTChatMessage sendFileAsOther(int type, File file) throws Exception {
        KTChatMessage message = new KTChatMessage();
        message.type = type;
        message.media = new KTChatMedia();
        message.media.path = file.getPath();
        // Every media message gets a 3000 ms duration, image or voice.
        message.media.duration = 3000;
        return sendAsOther(message);
    }

    private void tapLast(ListView list, int id) throws Exception {
        // Uses the last laid-out child, the newest row, so the list must be laid out first, as
        // shown() does.
        list.getChildAt(list.getChildCount() - 1).findViewById(id).performClick();
        Device.settle();
    }

    @Test
    public void albumImageIsSentAndOpensInThePreview() throws Exception {
        File beach = file("beach.png", true);
        // Marks external storage as mounted for the album picker.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        listen("kt.chat.message.send.success");
        ChatPageController chat = openChat();
        // The provider is registered and the row inserted after the chat opens and before the
        // album is tapped, so the picker's query finds beach.png.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Images());
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, beach.getPath());
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        tap(chat, R.id.kryptanium_chat_addbutton);
        tap(chat, R.id.kryptanium_chat_album);
        assertTrue(PageHolder.getPanel().getTopPage() instanceof PhotoPicker);
        Device.find(screen(), "beach.png").performClick();
        Device.settle();
        // Picking the image returns to the same chat page and sends it as type 2.
        assertSame(chat, PageHolder.getPanel().getTopPage());
        assertEquals(2, ((KTChatMessage) heard.get(0).data).type);
        tapLast(shown(chat), R.id.kryptanium_chat_me_msg_imageview);
        assertTrue(PageUtils.currentPopup.getTopPage() instanceof ImageGalleryPage);
        // Closes the gallery dialog so that it does not stay open.
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void theirImageIsDownloadedBeforeThePreview() throws Exception {
        KTChatMessage sent = sendFileAsOther(2, file("sunset.png", true));
        ChatPageController chat = openChat();
        ListView list = shown(chat);
        File local = new File(app.getCacheDir(), "chat-" + sent.messageId);
        local.delete(); // Robolectric's BitmapFactory.decodeFile leaves an empty file where the row looked for the image
        tapLast(list, R.id.kryptanium_chat_other_msg_imageview);
        // The cached copy was deleted above, so an equal length proves the tap downloaded the
        // sender's file again.
        assertEquals(new File(app.getCacheDir(), "sunset.png").length(), local.length());
        assertTrue(PageUtils.currentPopup.getTopPage() instanceof ImageGalleryPage);
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void screenshotOpensThePreviewAndIsSentWhenItCloses() throws Exception {
        listen("kt.chat.message.send.success");
        ChatPageController chat = openChat();
        tap(chat, R.id.kryptanium_chat_screenshot);
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        // Nothing is sent while the preview is open.
        assertTrue(heard.isEmpty());
        List<View> taps = new ArrayList<View>();
        collectClickable(preview.getWindow().getDecorView(), taps);
        // The first clickable view in the preview's window closes it, and closing sends the
        // screenshot.
        taps.get(0).performClick(); // a tap closes the preview
        Device.settle();
        assertFalse(preview.isShowing());
        KTChatMessage sent = (KTChatMessage) heard.get(0).data;
        assertEquals(2, sent.type);
        assertTrue(sent.media.path.contains("screenshot-"));
    }

    private View voiceMode(ChatPageController chat) throws Exception {
        // Granting the permission first turns voice mode on without the dialog.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        tap(chat, R.id.kryptanium_chat_voice);
        return chat.getContentView().findViewById(R.id.kryptanium_chat_voice_button);
    }

    private void touch(View button, int action, float x) {
        // A touch at height 10 with the given x; x 2000 is used as a point off the button.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
    }

    /** Holds the button a little over the shortest press (real time), the page's looper running by hand. */
    private void hold(View button) throws Exception {
        touch(button, MotionEvent.ACTION_DOWN, 10);
        // Twelve rounds of 100 ms looper time plus 100 ms real sleep hold the button for about 1.2
        // s on both clocks. The first voice message therefore lasts at least 1000 ms.
        for (int i = 0; i < 12; i++) {
            idle(100);
            Thread.sleep(100);
        }
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void holdToTalkSendsAVoiceMessageAndStopsAtSixtySeconds() throws Exception {
        listen("kt.chat.message.send.success");
        ChatPageController chat = openChat();
        View button = voiceMode(chat);
        assertEquals(View.VISIBLE, button.getVisibility());
        hold(button);
        touch(button, MotionEvent.ACTION_UP, 10);
        idle(100);
        Device.settle();
        KTChatMessage voice = (KTChatMessage) heard.get(0).data;
        assertEquals(1, voice.type);
        assertTrue(voice.media.duration >= 1000);
        hold(button);
        // Sixty seconds on the looper end the second recording without a release, and a second
        // send event arrives.
        idle(60000);
        Device.settle();
        assertEquals(2, heard.size()); // sent without letting go
        touch(button, MotionEvent.ACTION_UP, 10);
        Device.settle();
        // Letting go after the automatic stop sends nothing more.
        assertEquals(2, heard.size());
    }

    @Test
    public void cancelledOrPausedRecordingIsNotSent() throws Exception {
        listen("kt.chat.message.send.success");
        listen("kt.chat.talk.stopped");
        ChatPageController chat = openChat();
        View button = voiceMode(chat);
        hold(button);
        touch(button, MotionEvent.ACTION_MOVE, 2000); // dragged off: release to cancel
        touch(button, MotionEvent.ACTION_UP, 2000);
        idle(100);
        Device.settle();
        hold(button);
        // The second recording is stopped by pausing the SDK while the button is still held.
        ElmeTia.onPause(Device.top());
        touch(button, MotionEvent.ACTION_UP, 10);
        idle(100);
        Device.settle();
        // Two events were heard, the last being a talk stop. The list having no adapter shows that
        // no message row was added.
        assertEquals(2, heard.size());
        assertEquals("kt.chat.talk.stopped", heard.get(1).name);
        assertNull(((ListView) chat.getContentView().findViewById(R.id.kryptanium_chat_listview)).getAdapter());
    }

    @Test
    public void voiceMessagePlaysAfterDownloadIsMarkedPlayedAndASecondTapStops() throws Exception {
        KTChatMessage voice = sendFileAsOther(1, file("hello.amr", false));
        listen("kt.chat.message.play.started");
        listen("kt.chat.message.play.stopped");
        ChatPageController chat = openChat();
        String local = new File(app.getCacheDir(), "chat-" + voice.messageId).getPath();
        // The media info is registered under the path the download will write to, so the player
        // has a 3000 ms clip to play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(3000, 0));
        View row = shown(chat).getChildAt(0);
        View mark = row.findViewById(R.id.kryptanium_chat_other_msg_voice_new_msg);
        // Before playing, the unplayed mark shows and ChatCache has no played flag.
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertFalse(ChatCache.isRoundPlayed(voice));
        row.findViewById(R.id.kryptanium_chat_other_msg_voice_tag).performClick();
        Device.settle();
        assertEquals("kt.chat.message.play.started", heard.get(0).name);
        // The first tap downloads the file, starts playback, hides the mark and records the
        // message as played.
        assertTrue(new File(local).exists());
        assertEquals(View.GONE, mark.getVisibility());
        assertTrue(ChatCache.isRoundPlayed(voice));
        // Waits 400 ms of real time while playback runs, before the second tap stops it.
        Thread.sleep(400);
        row = shown(chat).getChildAt(0);
        row.findViewById(R.id.kryptanium_chat_other_msg_voice_tag).performClick();
        Device.settle();
        assertEquals("kt.chat.message.play.stopped", heard.get(heard.size() - 1).name);
        assertEquals(2, heard.size());
        // bound again into a row that showed the mark, the played message hides it
        ListView list = shown(chat);
        row = list.getChildAt(0);
        // Shows the mark by hand and rebinds the same row view; the row must hide the mark again
        // for a played message.
        row.findViewById(R.id.kryptanium_chat_other_msg_voice_new_msg).setVisibility(View.VISIBLE);
        list.getAdapter().getView(list.getPositionForView(row), row, list);
        assertEquals(View.GONE, row.findViewById(R.id.kryptanium_chat_other_msg_voice_new_msg).getVisibility());
        shown(chat).getChildAt(0).findViewById(R.id.kryptanium_chat_other_msg_voice_tag).performLongClick();
        Device.settle();
        pickMenu("Delete"); // the played mark goes with the message
        // Deleting the message removes its played flag as well.
        assertFalse(ChatCache.isRoundPlayed(voice));
    }

    @Test
    public void friendNoticeBoundIntoAVoiceRowShowsOnlyTheNotice() throws Exception {
        sendFileAsOther(1, file("hi.amr", false));
        KTChatMessage notice = new KTChatMessage();
        notice.type = 4;
        // The friend notice carries my user id in its extra JSON.
        notice.setExtra(("{\"userId\":\"" + mine + "\"}").getBytes("UTF-8"));
        sendAsOther(notice);
        ListView list = shown(openChat());
        View voiceRow = list.getChildAt(0);
        // Binds the notice into the voice row's view as its recycled view, so leftover voice views
        // must be hidden.
        View row = list.getAdapter().getView(list.getPositionForView(voiceRow) + 1, voiceRow, list);
        assertEquals(View.GONE, row.findViewById(R.id.kryptanium_chat_other_msg_voice_layout).getVisibility());
        assertTrue(Device.texts(row).contains(app.getString(R.string.kt_friendship_created_session_for_sender)));
    }

    @Test
    public void deleteFromTheLongPressMenuAndFromAFailedMessage() throws Exception {
        sendAsOther("m1");
        sendAsOther("m2");
        blockedByOther();
        ChatPageController chat = openChat();
        ListView list = shown(chat);
        ((View) Device.find(list.getChildAt(0), "m1").getParent()).performLongClick();
        Device.settle();
        pickMenu("Delete");
        type(chat, "anyone?");
        tap(chat, R.id.kryptanium_chat_sendbutton);
        Device.find(shown(chat), "!").performClick();
        Device.settle();
        // The failed "anyone?" is deleted through its "!" menu.
        pickMenu("Delete");
        assertEquals(0, messagesWith(chat, "anyone?"));
        chat.onPullRefresh();
        Device.settle();
        // Refreshing reloads the history; only m2 remaining shows that both deletes lasted.
        assertEquals(java.util.Arrays.asList("m2"), messages(chat));
    }

    @Test
    public void headerMenuProfileOpensTheirPage() throws Exception {
        ChatPageController chat = openChat();
        tapHeaderMore(chat);
        pickMenu("Profile");
        assertTrue(PageHolder.getPanel().getTopPage() instanceof ProfileView);
        // The opened page shows the other user's name.
        assertTrue(Device.texts(screen()).contains(other));
    }
}
