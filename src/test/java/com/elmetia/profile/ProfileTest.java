/*
 * Drives the community profile pages under Robolectric against a StandInServer started before each
 * test, checking them by their shown texts and top-page types. Tests register accounts through
 * LoginManager and create topics and replies through ContentApi, with keep storing each result in
 * last. Then they open a user page from the notification page and tap through the profile view,
 * content lists, account info, and phone and email binding pages. Names come from fresh so that
 * each registration is distinct. Where a test sets FeatureSwitch or CoreConfig.serverUrl, it is
 * reset afterwards.
 */
package com.elmetia.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elmetia.answer.page.AnswerDetailPage;
import com.elmetia.collection.detail.SubReplyPage;
import com.elmetia.collection.detail.TopicReplyPage;
import com.elmetia.core.base.BaseChatPage;
import com.elmetia.model.ReplyModel;
import com.elmetia.sdk.R;

import com.elmetia.account.api.AccountApi;
import com.elmetia.core.ChatAdapter;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.FeatureSwitch;
import com.elmetia.core.base.AccountInfoPage;
import com.elmetia.core.base.PageHolder;
import com.elmetia.core.base.PageUtils;
import com.elmetia.fragment.BaseFragment;
import com.elmetia.login.LoginManager;
import com.elmetia.model.TopicItem;
import com.elmetia.model.UserProfile;
import com.selrora.pet.ElmeTiaSdkDelegate;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.profile.page.ProfileView;
import com.elmetia.profile.ui.EmailBindingPage;
import com.elmetia.profile.ui.EmailVerifyPage;
import com.elmetia.profile.ui.PhoneBindingPage;
import com.elmetia.topic.api.ContentApi;
import com.kryptanium.event.Event;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestAdapter;
import com.kryptanium.notification.NotificationCenter;
import com.selrora.pet.host.CommunityService;
import com.selrora.pet.host.Device;
import com.selrora.pet.host.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
    /**
     * Shared by every test in the run, so fresh names and phone numbers differ between tests.
     */
    private static int serial;
    /**
     * Holds the result of the last request that completed through keep.
     */
    private final Object[] last = new Object[1];
    /**
     * Records the result even when the request failed, so callers that cast last[0] expect a
     * success.
     */
    private final KTNetRequestAdapter keep = new KTNetRequestAdapter() {
        @Override
        public void onNetRequestComplete(KTNetRequest request, boolean ok, Object result, Object error) {
            last[0] = result;
        }
    };

    /**
     * Each test starts the server and launches the device again before it runs.
     */
    @Before
    public void start() throws Exception {
        StandInServer.start();
        Device.launch();
    }

    /**
     * Turns email binding off again so the one test that enables it does not change the page that
     * binding opens in later tests.
     */
    @After
    public void reset() {
        FeatureSwitch.setEmailBindingEnabled(false);
    }

    /**
     * Appends the next serial number and a time-based number, so names like "ann" followed by
     * digits do not repeat within a run.
     */
    private static String fresh(String name) {
        return name + (++serial) + System.nanoTime() % 100000;
    }

    /**
     * The page on top of the panel; every helper below reads from or acts on it.
     */
    private static BaseFragment top() {
        return PageHolder.getPanel().getTopPage();
    }

    private static List<String> texts() {
        return Device.texts(top().getContentView());
    }

    /**
     * Fails with the page's texts in the message when no view shows the given text.
     */
    private static void tap(String text) throws Exception {
        View view = Device.find(top().getContentView(), text);
        assertNotNull(text + " in " + texts(), view);
        view.performClick();
        Device.settle();
    }

    /** Opens the community window, then the user's page from it. */
    private static void openUserPage(UserProfile user) throws Exception {
        PageUtils.showNotificationPage();
        Device.settle();
        PageUtils.openUserPage(top(), user);
        Device.settle();
        assertTrue(top() instanceof ProfileView);
    }

    /**
     * Creates the topic as the current user and returns the id of the TopicItem that keep stored.
     */
    private long topic(String title) throws Exception {
        ContentApi.createTopic(title, "About " + title, 0, null, keep);
        Device.settle();
        return ((TopicItem) last[0]).id;
    }

    /**
     * The index counts EditText fields in depth-first child order, so 0 is the first field on the
     * page.
     */
    private static void type(int index, String text) {
        List<EditText> fields = new ArrayList<>();
        collectFields(top().getContentView(), fields);
        fields.get(index).setText(text);
    }

    private static void collectFields(View view, List<EditText> fields) {
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectFields(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }

    @Test
    public void userPageShowsTheServersProfileAndOffersAccountCallsOnlyOnOwnPage() throws Exception {
        // Ann's profile is changed on the server, with nickname Annie and gender 2, and she posts
        // one topic.
        String other = fresh("ann");
        LoginManager.registerUser(other, "pw", null);
        Device.settle();
        UserProfile profile = LoginManager.getCurrentUser().copy();
        profile.nickname = "Annie";
        profile.gender = 2;
        AccountApi.updateProfile(profile, null, keep);
        Device.settle();
        topic(fresh("Cats"));
        UserProfile ann = LoginManager.getCurrentUser().copy();
        // The nickname is cleared locally, so showing "Annie" proves the page takes the profile
        // from the server.
        ann.nickname = null;

        openUserPage(ann);
        List<String> shown = texts();
        assertTrue(shown.toString(), shown.contains("Annie"));
        // Gender 2 shows as "女", and the topic line reads 1 topic and 0 replies.
        assertTrue(shown.contains("女"));
        assertTrue(shown.contains("话题 1 · 回复 0"));
        assertTrue(shown.contains("账号信息"));
        assertTrue(shown.contains("绑定账号"));

        // Registering bob logs him in, so ann's page is now someone else's and must hide the
        // account and binding entries and "审核中".
        LoginManager.registerUser(fresh("bob"), "pw", null);
        Device.settle();
        openUserPage(ann);
        shown = texts();
        assertTrue(shown.contains("Annie"));
        assertFalse(shown.contains("账号信息"));
        assertFalse(shown.contains("绑定账号"));
        assertFalse(shown.contains("审核中"));
    }

    @Test
    public void userContentListsTopicsRepliesNotificationsAndReviewAndClearsTheirFlags() throws Exception {
        String title = fresh("Dogs");
        LoginManager.registerUser(fresh("cid"), "pw", null);
        Device.settle();
        UserProfile cid = LoginManager.getCurrentUser().copy();
        long id = topic(title);
        LoginManager.registerUser(fresh("dan"), "pw", null);
        Device.settle();
        // Dan replies to cid's topic, which is what later shows under "回复我的".
        ContentApi.createReply("Nice dog", null, id, keep);
        Device.settle();
        LoginManager.loginWithUsername(cid.username, "pw", null);
        Device.settle();
        final List<Integer> cleared = new ArrayList<>();
        // Records arg1 of each status-change event whose arg2 is 0.
        Observer flags = (o, data) -> {
            Event event = (Event) data;
            if (event.arg2 == 0) {
                cleared.add(event.arg1);
            }
        };
        NotificationCenter.addObserver(flags, "kt.newmsgstatus.changed");

        openUserPage(cid);
        tap("发表话题");
        assertTrue(texts().toString(), texts().contains(title));
        // Each list page is popped so that the next tap lands on the user page again.
        PageHolder.getPanel().goBack(Device.top());
        Device.settle();
        tap("回复");
        assertTrue(texts().toString(), texts().contains("还没有回复"));
        PageHolder.getPanel().goBack(Device.top());
        Device.settle();
        tap("回复我的");
        assertTrue(texts().toString(), texts().contains("Nice dog"));
        PageHolder.getPanel().goBack(Device.top());
        Device.settle();
        tap("审核中");
        assertTrue(texts().toString(), texts().contains("还没有话题"));
        NotificationCenter.removeObserver(flags);
        // Exactly two flags are expected to be cleared, in this order, across the four lists.
        assertEquals(List.of(8, 1024), cleared);
    }

    @Test
    public void userTopicsWhoseSummariesFailOfferToTryAgain() throws Exception {
        LoginManager.registerUser(fresh("eve"), "pw", null);
        Device.settle();
        UserProfile eve = LoginManager.getCurrentUser().copy();
        String title = fresh("Owls");
        topic(title);
        openUserPage(eve);
        String url = CoreConfig.serverUrl;
        try {
            // the list is asked for at once; the summaries asked for after it find no server
            Device.find(top().getContentView(), "发表话题").performClick();
            CoreConfig.serverUrl = "http://127.0.0.1:1/community/";
            Device.settle();
        } finally {
            // Restored in finally so that later tests reach the server even if the click throws.
            CoreConfig.serverUrl = url;
        }
        // Tapping the load-failed text retries with the real URL, and the topic title then
        // appears.
        tap(top().getContext().getString(R.string.kt_page_load_failed));
        assertTrue(texts().toString(), texts().contains(title));
    }

    @Test
    public void accountInfoShowsWhatTheServerHoldsForTheUser() throws Exception {
        String name = fresh("eve");
        LoginManager.registerUser(name, "pw", null);
        Device.settle();
        openUserPage(LoginManager.getCurrentUser());
        tap("账号信息");
        assertTrue(top() instanceof AccountInfoPage);
        assertTrue(texts().toString(), texts().contains("用户名：" + name));
    }

    @Test
    public void phoneBindingSendsACodeRefusesAWrongOneAndBindsWithTheRightOne() throws Exception {
        LoginManager.registerUser(fresh("fay"), "pw", null);
        Device.settle();
        openUserPage(LoginManager.getCurrentUser());
        tap("绑定账号");
        assertTrue(top() instanceof PhoneBindingPage);
        // Serial makes the number unique per test, for example serial 5 gives 13910000005.
        String phone = "139" + (10000000 + serial);
        type(0, phone);
        tap("发送验证码");
        String code = CommunityService.sentCodes.get(phone);
        assertNotNull(code);
        // The "x" prefix makes the code certain to be wrong, so the bind must fail and leave no
        // phone on the account.
        type(1, "x" + code);
        tap("绑定");
        assertEquals("Wrong verify code", ShadowToast.getTextOfLatestToast());
        assertNull(LoginManager.getCurrentUser().phone);

        // A new code is requested, and the latest one recorded for the phone is typed in.
        tap("发送验证码");
        type(1, CommunityService.sentCodes.get(phone));
        tap("绑定");
        assertFalse(top() instanceof PhoneBindingPage);
        assertEquals(phone, LoginManager.getCurrentUser().phone);
        tap("账号信息");
        // Accepts the phone either in the labelled line or anywhere in the page's texts.
        assertTrue(texts().contains("手机：" + phone) || texts().toString().contains(phone));
    }

    @Test
    public void regionButtonOpensTheCountryPicker() throws Exception {
        LoginManager.registerUser(fresh("gus"), "pw", null);
        Device.settle();
        openUserPage(LoginManager.getCurrentUser());
        tap("绑定账号");
        // The device's locale is the United States.
        tap("+1");
        // The country picker is checked as the latest popup window the application has opened and
        // as showing.
        assertNotNull(org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertTrue(org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void emailBindingPicksThePageByTheAccountsEmailState() throws Exception {
        // With email binding on, "绑定账号" opens the email page instead of the phone page.
        FeatureSwitch.setEmailBindingEnabled(true);
        LoginManager.registerUser(fresh("hal"), "pw", null);
        Device.settle();
        openUserPage(LoginManager.getCurrentUser());
        tap("绑定账号");
        assertTrue(top() instanceof EmailBindingPage);
        String email = fresh("hal") + "@pets.test";
        type(0, email);
        tap("绑定");
        // Bound but not verified: the verify page sends the code again.
        assertTrue(top() instanceof EmailVerifyPage);
        String code = CommunityService.sentCodes.get(email);
        assertNotNull(code);
        PageHolder.getPanel().goBack(Device.top());
        Device.settle();
        // Removing the code makes the get below succeed only if requestAccountBinding sent a new
        // one.
        CommunityService.sentCodes.remove(email);
        PageUtils.requestAccountBinding(top(), 0);
        Device.settle();
        assertTrue(top() instanceof EmailVerifyPage);
        type(0, CommunityService.sentCodes.get(email));
        tap("确定");
        assertTrue(LoginManager.getCurrentUser().emailVerified);
        // Verified: nothing more to bind.
        BaseFragment page = top();
        PageUtils.requestAccountBinding(page, 0);
        Device.settle();
        // Once the email is verified, requestAccountBinding opens no page, so the top page stays
        // the same object.
        assertTrue(top() == page);
    }

    @Test
    public void gameUserLoginAskedDuringTheStartRunsOnceTheBiStepHasEnded() throws Exception {
        final Object[] got = new Object[1];
        // Starts the SDK first, so the game-user login is asked for while the start is still
        // running.
        ElmeTiaSdkDelegate.init("1", "key");
        // Passing true here is what makes the login wait for the start to finish.
        LoginManager.loginGameUser(fresh("g"), true, new KTAccountManager.KTGameUserLoginListener() {
            @Override
            public void onLoginResult(boolean ok, String gameUserId, KTUser user, KTError error) {
                got[0] = user;
            }
        });
        Device.settle();
        assertNotNull(got[0]);
        assertTrue(LoginManager.isLoggedIn());
    }

    /**
     * The list view that the content pages show under the id kt_list.
     */
    private static ListView list() {
        return (ListView) top().getContentView().findViewById(R.id.kt_list);
    }

    /** Taps a view of a row by its id, or the row itself for 0. */
    private static void tapInRow(int row, int id) throws Exception {
        // The row index counts visible child views of the ListView, not adapter positions.
        View view = list().getChildAt(row);
        (id == 0 ? view : view.findViewById(id)).performClick();
        Device.settle();
    }

    @Test
    public void userContentPagesAndItsRowsOpenTheUserTopicSubRepliesAndAnswer() throws Exception {
        LoginManager.registerUser(fresh("ivy"), "pw", null);
        Device.settle();
        UserProfile ivy = LoginManager.getCurrentUser().copy();
        long id = 0;
        // 21 topics are posted, one more than the first page holds, so loadNextPage must add the
        // last one.
        for (int i = 0; i < 21; i++) {
            id = topic(fresh("Fish"));
        }
        ContentApi.createReply("Mine", null, id, keep);
        Device.settle();
        // Ivy's own reply, which jon then answers with a sub-reply.
        long mine = ((ReplyModel) last[0]).replyId;
        LoginManager.registerUser(fresh("jon"), "pw", null);
        Device.settle();
        ContentApi.createSubReply(mine, "Answer to ivy", 0, keep);
        Device.settle();
        ContentApi.createReply("Hello ivy", null, id, keep);
        Device.settle();
        LoginManager.loginWithUsername(ivy.username, "pw", null);
        Device.settle();

        openUserPage(ivy);
        tap("发表话题");
        assertEquals(20, ChatAdapter.from(list()).getCount());
        ((BaseChatPage) top()).loadNextPage();
        Device.settle();
        assertEquals(21, ChatAdapter.from(list()).getCount());
        tapInRow(0, 0);
        assertTrue(top() instanceof TopicReplyPage);
        PageHolder.getPanel().goBack(Device.top());
        Device.settle();
        // The avatar of the first row opens that user's profile, and two backs return to the user
        // page.
        tapInRow(0, R.id.kt_item_avatar);
        assertTrue(top() instanceof ProfileView);
        PageHolder.getPanel().goBack(Device.top());
        PageHolder.getPanel().goBack(Device.top());
        Device.settle();

        tap("回复我的");
        // Newest first: jon's reply, then his answer to ivy's reply.
        assertEquals(2, ChatAdapter.from(list()).getCount());
        tapInRow(0, 0);
        assertTrue(top() instanceof SubReplyPage);
        PageHolder.getPanel().goBack(Device.top());
        Device.settle();
        // The content of the second row, jon's answer, opens the answer detail page.
        tapInRow(1, R.id.kt_item_content);
        assertTrue(top() instanceof AnswerDetailPage);
    }

    @Test
    public void aReplyEventRefreshesTheUsersReplies() throws Exception {
        LoginManager.registerUser(fresh("kim"), "pw", null);
        Device.settle();
        long id = topic(fresh("Birds"));
        openUserPage(LoginManager.getCurrentUser());
        // The replies list starts out empty before the reply is created.
        tap("回复");
        assertTrue(texts().contains("还没有回复"));
        ContentApi.createReply("Tweet", null, id, keep);
        Device.settle();
        // Posting kt.createdreply makes the open list reload and show the new reply.
        NotificationCenter.post("kt.createdreply");
        Device.settle();
        assertTrue(texts().toString(), texts().contains("Tweet"));
        assertFalse(texts().contains("还没有回复"));
    }
}
