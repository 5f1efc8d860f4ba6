/*
 * Runs LoginManager's account flows under Robolectric against the StandInServer started before
 * each test: login dialog pages, registration, username, phone, verify-code, game-user and SNS
 * logins, session save and restore, logout, password reset, nickname and profile updates. Each
 * test drives LoginManager by direct calls or by typing into and clicking the dialog found through
 * currentDialog, then calls Device.settle before asserting. Results come back through listener and
 * told into the shared results list, two entries per call, and notifications go through recorder
 * into events. LoginManager's dialog and status listener are static, so start clears them before
 * each test.
 */
package com.elmetia.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.elmetia.core.AppContextHolder;
import com.elmetia.core.CoreConfig;
import com.elmetia.model.UserProfile;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.sdk.R;
import com.kryptanium.event.Event;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.plugin.sns.KTSNS;
import com.kryptanium.plugin.sns.KTSNSUser;
import com.kryptanium.util.PreferenceUtil;
import com.kryptanium.util.bitmap.BitmapLoadListener;
import com.kryptanium.util.bitmap.ImageLoader;
import com.selrora.pet.host.CommunityService;
import com.selrora.pet.host.Device;
import com.selrora.pet.host.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observer;

import org.cocos2dx.cpp.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The account's jobs, from LoginManager's calls and the login pages, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginManagerTest {
    /**
     * The Robolectric application, used wherever LoginManager or PreferenceUtil needs a context.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** What the listeners were told, in order: success, then the user or the error. */
    private final List<Object> results = new ArrayList<Object>();
    /**
     * One listener shared by the tests, so every reply lands in results in call order.
     */
    private final KTAccountManager.KTLoginListener listener = (ok, user, error) -> told(ok, user, error);
    /**
     * Names of the notifications that recorder received, in the order they were posted.
     */
    private final List<String> events = new ArrayList<String>();
    /**
     * Assumes the data of each notification it observes is an Event and keeps only its name.
     */
    private final Observer recorder = (observable, data) -> events.add(((Event) data).name);

    /**
     * LoginManager's fields are static and outlive a test, so the previous test's dialog and
     * status listener are cleared here before the device is launched.
     */
    @Before
    public void start() throws Exception {
        StandInServer.start();
        LoginManager.currentDialog = null;
        LoginManager.setLoginStatusListener(null);
        Device.launch();
        LoginPersistence.refresh(app, true, null);
    }

    /**
     * NotificationCenter is static, so the recorder must be removed or it would keep receiving
     * notifications after this test ends.
     */
    @After
    public void stop() {
        NotificationCenter.removeObserver(recorder);
    }

    /**
     * On failure it reads error.description, so a failure reply must carry a non-null error.
     */
    private void told(boolean ok, Object userOrNull, KTError error) {
        results.add(ok);
        results.add(ok ? userOrNull : error.description);
    }

    /**
     * Only valid after a login page has been shown; before that currentDialog is null.
     */
    private View dialog() {
        return LoginManager.currentDialog.getWindow().getDecorView();
    }

    private List<String> texts() {
        return Device.texts(dialog());
    }

    /**
     * Sets the text directly, with no key events, so the page reads it only when a button is
     * clicked.
     */
    private void type(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    /**
     * Settles after the click so any server call it starts has finished before the test asserts.
     */
    private void click(String text) throws Exception {
        Device.find(dialog(), text).performClick();
        Device.settle();
    }

    /**
     * Encodes a blank ARGB bitmap of the given size as PNG; the quality of 100 does not matter for
     * a lossless format.
     */
    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Saves a user, then launches a second time so the new launch must restore that user from
     * storage.
     */
    @Test
    public void startKeepsTheActivityRestoresTheSessionAndPostsItsPause() throws Exception {
        UserProfile saved = new UserProfile();
        saved.userId = "42";
        saved.username = "kept";
        LoginManager.saveUser(app, saved);

        Device.launch();
        assertSame(AppActivity.getInstance(), AppContextHolder.getContext());
        assertTrue(CoreConfig.enabled);
        assertEquals("pet-community-key", CoreConfig.appKey);
        assertEquals("kept", LoginManager.getCurrentUser().username);
        NotificationCenter.addObserver(recorder, "kt.activity.pause");
        // Pausing the first activity on the device stack should post exactly one pause
        // notification.
        Device.stack.get(0).pause();
        assertEquals(Arrays.asList("kt.activity.pause"), events);
    }

    @Test
    public void showLoginOffersTheLoginPageOrTheSavedUsersAndReportsClosing() throws Exception {
        // With nobody logged in, the login page is shown, and Close reports a failure with
        // "Cancelled".
        LoginManager.showLogin(true, 0, listener);
        Device.settle();
        assertEquals(Arrays.asList("Log in", "Register", "Close"), texts());
        click("Close");
        assertEquals(Arrays.asList(false, "Cancelled"), results);

        UserProfile mira = new UserProfile();
        mira.userId = "7";
        mira.username = "mira";
        // Once a user is set, showLogin(true) reports success at results index 2 before any
        // settle, and the dialog ends up hidden.
        LoginManager.setLoginUser(mira);
        LoginManager.showLogin(true, 0, listener);
        assertEquals(true, results.get(2));
        Device.settle();
        assertFalse(LoginManager.currentDialog.isShowing());

        // After logout with a user saved, showLogin(false) shows the saved-user list, the name
        // plus "Another account".
        LoginManager.logout();
        LoginManager.showLogin(false, 0, listener);
        Device.settle();
        assertEquals(Arrays.asList("mira", "Another account"), texts());
    }

    @Test
    public void registerOnTheLoginPage() throws Exception {
        NotificationCenter.addObserver(recorder, "kt.register");
        LoginManager.showLogin(false, 0, listener);
        Device.settle();
        type(R.id.kt_login_username, "rhea");
        type(R.id.kt_login_password, "secret");
        // Registering logs the user in, posts kt.register, stores kt_login_user in preferences,
        // closes the dialog and passes the KTUser to the listener as results[1].
        click("Register");

        assertEquals("rhea", LoginManager.getCurrentUser().username);
        assertEquals(Arrays.asList("kt.register"), events);
        assertTrue(PreferenceUtil.getPreferences(app).contains("kt_login_user"));
        assertFalse(LoginManager.currentDialog.isShowing());
        assertEquals("rhea", ((KTUser) results.get(1)).username);
    }

    @Test
    public void loginOnTheLoginPage() throws Exception {
        // The null listener adds nothing to results, so results[0] below is the dialog login's own
        // reply.
        LoginManager.registerUser("nora", "right", null);
        Device.settle();
        LoginManager.logout();
        LoginManager.showLogin(true, 0, listener);
        Device.settle();
        // Picking the saved name opens the login page with an empty password; the first Log in
        // only shows the prompt.
        click("nora");

        click("Log in");
        assertEquals(Arrays.asList("nora", "Enter a user name and a password", "Log in", "Register", "Close"), texts());
        type(R.id.kt_login_password, "wrong");
        click("Log in");
        assertTrue(texts().contains("Wrong user name or password"));
        assertFalse(LoginManager.isLoggedIn());
        type(R.id.kt_login_password, "right");
        click("Log in");
        assertEquals("nora", LoginManager.getCurrentUser().username);
        assertEquals(true, results.get(0));
        assertFalse(LoginManager.currentDialog.isShowing());
    }

    @Test
    public void loginWithPhoneWithVerifyCodeAndAsGameUser() throws Exception {
        LoginManager.registerUser("13900000005", "pw5", null);
        Device.settle();
        LoginManager.logout();
        LoginManager.loginWithPhone("13900000005", "pw5", listener);
        Device.settle();
        String userId = LoginManager.getCurrentUser().userId;
        assertEquals("13900000005", LoginManager.getCurrentUser().phone);

        LoginManager.logout();
        CommunityService.sentCodes.put("13900000005", "2468");
        // The code is placed in sentCodes directly instead of being requested, and the verify-code
        // login must reach the same account as the phone login.
        LoginManager.loginWithVerifyCode("13900000005", "2468", 0, listener);
        Device.settle();
        assertEquals(userId, LoginManager.getCurrentUser().userId);

        NotificationCenter.addObserver(recorder, "kt.register.dispatch");
        LoginManager.loginGameUser("hero-5", false, (ok, gameUserId, user, error) -> told(ok, gameUserId, error));
        Device.settle();
        // Each reply adds two entries, so indexes 0, 2 and 4 are the success flags of the phone,
        // verify-code and game-user logins, and index 5 is the game user id.
        assertEquals(Arrays.asList(true, true, true, "hero-5"),
                Arrays.asList(results.get(0), results.get(2), results.get(4), results.get(5)));
        assertEquals(Arrays.asList("kt.register.dispatch"), events);
        // The game-user login switches to a different account than the phone account.
        assertFalse(userId.equals(LoginManager.getCurrentUser().userId));
    }

    @Test
    public void sessionIsSavedRestoredAndEnded() throws Exception {
        List<String> heard = new ArrayList<String>();
        // Each entry records the state, the user name and whether the call came on the main
        // looper.
        LoginManager.setLoginStatusListener((loggedIn, user) -> heard.add(loggedIn + " "
                + (user == null ? null : user.username) + " " + (Looper.myLooper() == Looper.getMainLooper())));
        LoginManager.registerUser("sami", "pw6", null);
        Device.settle();

        // Clears the in-memory user only; restoreLoginUser must bring sami back from storage.
        LoginManager.applyLoginUser(null, false);
        LoginManager.restoreLoginUser(app);
        assertEquals("sami", LoginManager.getCurrentUser().username);
        assertEquals("sami", LoginManager.getLastLoginUsername());

        NotificationCenter.addObserver(recorder, "kt.logout");
        LoginManager.logout();
        assertFalse(PreferenceUtil.getPreferences(app).contains("kt_login_user"));
        assertEquals(Arrays.asList("kt.logout"), events);

        // The stale token makes the username login fail with "Session expired, please log in
        // again" and leaves nobody logged in.
        UserProfile stale = new UserProfile();
        stale.userId = "6";
        stale.username = "sami";
        stale.token = "from-before-the-server-restarted";
        LoginManager.setLoginUser(stale);
        LoginManager.loginWithUsername("sami", "pw6", listener);
        Device.settle();
        assertFalse(LoginManager.isLoggedIn());
        assertEquals(Arrays.asList(false, "Session expired, please log in again"), results);
        // Six changes, each on the main looper: register, clear, restore, logout, setting the
        // stale user, and the failed login logging it out.
        assertEquals(Arrays.asList("true sami true", "false null true", "true sami true", "false null true",
                "true sami true", "false null true"), heard);
    }

    @Test
    public void resetPasswordSetNicknameAndUpdateProfileWithAvatar() throws Exception {
        LoginManager.registerUser("pia", "pw7", null);
        Device.settle();
        LoginManager.resetPassword("pia", (ok, username, error) -> told(ok, username, error));
        Device.settle();
        LoginManager.resetPassword("nobody", (ok, username, error) -> told(ok, username, error));
        Device.settle();
        LoginManager.setNickname("Pia", (ok, nickname, user, error) -> told(ok, user.nickname, error));
        Device.settle();
        File file = File.createTempFile("avatar", ".png");
        FileOutputStream out = new FileOutputStream(file);
        out.write(png(400, 300));
        out.close();
        LoginManager.updateProfile("Pia P", file.getPath(), 2, (ok, user, error) -> told(ok, user, error));
        Device.settle();
        // results pairs, in order: reset for pia succeeds with the name, reset for nobody fails,
        // the nickname set returns "Pia", and the profile update succeeds with the user at index
        // 7.
        assertEquals(Arrays.asList(true, "pia", false, "No such user", true, "Pia", true), results.subList(0, 7));
        KTUser user = (KTUser) results.get(7);
        assertEquals(Arrays.asList("Pia P", 2), Arrays.asList(user.nickname, user.gender));

        final Bitmap[] shown = new Bitmap[1];
        // Loads the uploaded avatar back from its URL.
        new ImageLoader().load(user.avatarUrl, new BitmapLoadListener() {
            @Override
            public void onLoadStarted(String imageUrl) {
            }

            @Override
            public void onLoaded(String imageUrl, Bitmap bitmap) {
                shown[0] = bitmap;
            }
        });
        Device.settle();
        // The 400 by 300 upload is expected back at half size, 200 by 150.
        assertEquals(200, shown[0].getWidth());
        assertEquals(150, shown[0].getHeight());
    }

    @Test
    public void snsLoginSyncsTheProfileAndReportsARefusal() throws Exception {
        // Stores a 64 by 64 image and uses its URL as the SNS avatar.
        String avatarUrl = StandInServer.storeFile(png(64, 64), "sns.png");
        KTSNS.signIn(new KTSNSUser("weibo", "wb-8", "Wei", "Hangzhou", 1, avatarUrl));
        LoginManager.loginWithSns("weibo", listener);
        Device.settle();
        UserProfile user = LoginManager.getCurrentUser();
        assertEquals(Arrays.asList("Wei", "Hangzhou", 1), Arrays.asList(user.nickname, user.city, user.gender));
        // The avatar must now be served from the server's files path.
        assertTrue(user.avatarUrl.startsWith(StandInServer.BASE + "files/"));

        // Only weibo was signed in, so asking for qq ends in "Authorization refused" at results
        // indexes 2 and 3.
        LoginManager.loginWithSns("qq", listener);
        Device.settle();
        assertEquals(Arrays.asList(false, "Authorization refused"), results.subList(2, 4));
    }
}
