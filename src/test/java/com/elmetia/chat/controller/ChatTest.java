package com.elmetia.chat.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatUser;
import com.elmetia.core.base.PageHolder;
import com.elmetia.core.base.PageUtils;
import com.elmetia.fragment.BaseFragment;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserProfile;
import com.elmetia.profile.page.ProfileView;
import com.elmetia.sdk.R;
import com.kryptanium.event.Event;
import com.kryptanium.notification.NotificationCenter;
import com.selrora.pet.host.Device;
import com.selrora.pet.host.StandInServer;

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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {
    private static int runs;
    private final Application app = RuntimeEnvironment.getApplication();
    private String me;
    private String other;
    private UserProfile otherProfile;
    /** My user id. */
    private String mine;

    @Before
    public void start() throws Exception {
        StandInServer.start();
        Device.launch();
        runs++;
        other = "bob" + runs;
        me = "amy" + runs;
        LoginManager.registerUser(other, "pw", null);
        Device.settle();
        otherProfile = LoginManager.getCurrentUser();
        LoginManager.registerUser(me, "pw", null);
        Device.settle();
        mine = LoginManager.getCurrentUser().userId;
    }

    @After
    public void close() throws Exception {
        PageHolder.dismiss();
        Device.settle();
    }

    /** Logs in as the other user, sends the text to me through KTChat, and logs back in as me. */
    private KTChatMessage sendAsOther(String text) throws Exception {
        UserProfile mine = LoginManager.getCurrentUser();
        LoginManager.loginWithUsername(other, "pw", null);
        Device.settle();
        KTChatMessage message = new KTChatMessage();
        message.type = 3;
        message.text = text;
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
        models.put("model", otherProfile);
        BaseFragment top = PageHolder.getPanel().getTopPage();
        top.openPage(top.getContext(), new ProfileView(top.getContext(), null, models));
        Device.settle();
        Device.find(PageHolder.getContainerView(), "Send a message").performClick();
        Device.settle();
        return (ChatPageController) PageHolder.getPanel().getTopPage();
    }

    private View screen() {
        return PageHolder.getContainerView();
    }

    private List<String> rows(ChatPageController chat) {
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
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (Device.texts(row).contains(text)) {
                list.performItemClick(row, i, i);
                Device.settle();
                return;
            }
        }
        throw new AssertionError(text + " not in the menu");
    }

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
        listen("kt.chat.message.markasread.success");
        ChatPageController chat = openChat();
        assertTrue(rows(chat).contains("hello amy"));
        assertEquals(1, heard.size());
        assertEquals(KTChatMessage.STATUS_READ, ((KTChatMessage) heard.get(0).data).status);
        listen("kt.chat.session.content.changed");
        chat.goBack(chat.getContext());
        Device.settle();
        assertEquals("kt.chat.session.content.changed", heard.get(heard.size() - 1).name);
        assertEquals(otherProfile.userId, ((KTChatUser) heard.get(heard.size() - 1).data).userId);
    }

    @Test
    public void pullToRefreshPutsEarlierMessagesOnTop() throws Exception {
        for (int i = 0; i < 22; i++) {
            sendAsOther("m" + i);
        }
        ChatPageController chat = openChat();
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
        chat.getContentView().findViewById(R.id.kryptanium_chat_sendbutton).performClick();
        assertTrue(rows(chat).contains("Sending"));
        Device.settle();
        assertTrue(rows(chat).contains("hi bob"));
        assertFalse(rows(chat).contains("Sending"));
        assertFalse(rows(chat).contains("!"));
    }

    @Test
    public void sendTextCarriesNicknameAndIsCutAt500() throws Exception {
        LoginManager.setNickname("Amy", null);
        Device.settle();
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
        field.setSelection(1);
        Device.find(panel, "\ud83d\ude00").performClick();
        assertEquals("a\ud83d\ude00", field.getText().toString());
        Device.find(panel, "\u232b").performClick();
        assertEquals("a", field.getText().toString());
    }

    @Test
    public void incomingMessageShowsAtTheBottomAndTellsTheTab() throws Exception {
        listen("kt.tab.updated");
        ChatPageController chat = openChat();
        sendAsOther("are you there");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(KTChat.POLL_MILLIS));
        Device.settle();
        List<String> rows = rows(chat);
        assertEquals("are you there", rows.get(rows.size() - 1));
        assertEquals("chat", heard.get(0).data);
    }

    @Test
    public void longPressCopiesText() throws Exception {
        sendAsOther("copy me");
        ChatPageController chat = openChat();
        View window = screen().getRootView();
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
        tapHeaderMore(chat);
        pickMenu("Block");
        Dialog confirm = ShadowDialog.getLatestDialog();
        Device.find(confirm.getWindow().getDecorView(), "确定").performClick();
        Device.settle();
        listen("kt.chat.message.send.failed");
        sendAsOther("let me in");
        assertEquals(1, heard.size());
    }

    private void tapHeaderMore(ChatPageController chat) throws Exception {
        View bar = chat.getAnchorView();
        List<View> clickable = new ArrayList<View>();
        collectClickable(bar, clickable);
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
        android.app.Activity activity = Device.top();
        // the system's permission screen: the device answers it below
        shadowOf(app).getNextStartedActivity();
        assertEquals(android.Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] { android.Manifest.permission.RECORD_AUDIO }, new int[] { android.content.pm.PackageManager.PERMISSION_DENIED });
        Device.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Device.texts(dialog.getWindow().getDecorView()).toString().contains("use the microphone"));
        assertEquals(View.GONE, chat.getContentView().findViewById(R.id.kryptanium_chat_voice_button).getVisibility());
    }

    @Test
    public void failedMessageOffersResendWhichSendsItAgain() throws Exception {
        LoginManager.loginWithUsername(other, "pw", null);
        Device.settle();
        KTChat.blockUser(app, new KTChatUser(mine, null, null));
        Device.settle();
        LoginManager.loginWithUsername(me, "pw", null);
        Device.settle();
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
        Device.find(list.getChildAt(0), "!").performClick();
        Device.settle();
        pickMenu("Send again");
        assertEquals(2, heard.size());
        assertEquals(1, messagesWith(chat, "anyone?"));
    }

    private int messagesWith(ChatPageController chat, String text) {
        int n = 0;
        for (String row : rows(chat)) {
            n += row.equals(text) ? 1 : 0;
        }
        return n;
    }
}
