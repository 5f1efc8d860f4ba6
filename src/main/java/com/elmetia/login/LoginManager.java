/*
 * Manages the signed-in user for the SDK: it starts each kind of login request, turns the server
 * result into the current user, and shows the standalone login dialog on the main thread. All
 * state is static, so every caller shares one current user, one open dialog, one login-pending
 * flag and one SNS platform name. Every login entry point sends its request through AccountApi,
 * and most funnel the completion into handleLoginResultAndSave. That method stores the last-login
 * fields and passes the profile to applyLoginUser, which swaps the user, optionally persists it,
 * and posts login, logout and avatar events through NotificationCenter. Profile edits and SNS
 * profile sync reuse AccountApi.updateProfile and post change events afterwards.
 */
package com.elmetia.login;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.kryptanium.event.Event;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestAdapter;
import com.kryptanium.plugin.KTPluginError;
import com.kryptanium.plugin.KTPluginExecutor;
import com.kryptanium.plugin.PluginManager;
import com.kryptanium.plugin.sns.KTSNS;
import com.kryptanium.plugin.sns.KTSNSAccount;
import com.kryptanium.plugin.sns.KTSNSUser;
import com.kryptanium.util.KTLog;
import com.kryptanium.util.PreferenceUtil;
import com.kryptanium.util.bitmap.BitmapUtil;
import com.kryptanium.util.bitmap.BitmapLoadListener;
import com.kryptanium.util.bitmap.ImageLoader;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account.ui.StandaloneLoginPage;
import com.elmetia.account.ui.UserListLoginPage;
import com.elmetia.analytics.AnalyticsHelper;
import com.elmetia.core.AppContextHolder;
import com.elmetia.core.Constants;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.FeatureSwitch;
import com.elmetia.core.ElmeTiaAPIInternal;
import com.elmetia.core.base.ClickListener;
import com.elmetia.core.base.ScreenMetrics;
import com.elmetia.model.FeatureFlags;
import com.elmetia.model.SessionSync;
import com.elmetia.model.SnsAccountInfo;
import com.elmetia.model.UserModel;
import com.elmetia.model.UserProfile;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.fragment.BaseFragment;
import com.elmetia.sdk.R;
import com.elmetia.tools.EventTracker;
import com.elmetia.tools.Tools;
import com.elmetia.widget.ExpressionPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Static-only holder of login state; nothing here needs an instance, and all fields are shared by
 * every caller in the process.
 */
@TargetApi(8)
public class LoginManager {

    /**
     * The dialog most recently opened by showLoginFrame; while it is showing, further
     * showLoginFrame calls return without opening a second one.
     */
    static LoginDialog currentDialog;
    /**
     * Single listener slot read by notifyLoginStatusChanged when its message is delivered; a later
     * setLoginStatusListener call replaces it.
     */
    private static KTAccountManager.OnLoginStatusChangedListener loginStatusListener;

    /**
     * The signed-in user, or null when logged out; isLoggedIn is simply a null check on this
     * field, and it changes only through applyLoginUser.
     */
    private static UserProfile currentUser;
    /**
     * Set only after a successful loginWithSnsUser, so logout knows which SNS plugin to ask to
     * clear its authorization; logout resets it to null.
     */
    private static String snsPlatform;
    /**
     * Only ever changed through setLoginPending; when true, most login calls first record a
     * LoginTrackingEvent with their inputs.
     */
    private static boolean loginPending;
    private static String loginSource;

    /**
     * Reads the Base64 JSON profile saved under "kt_login_user" and makes it current without
     * persisting it again; a missing or unreadable entry yields null, so the user ends up logged
     * out.
     */
    public static final void restoreLoginUser(Context context) {
        applyLoginUser(LoginManager.loadSavedUser(context), false);
        LoginPersistence.refresh(context, false, null);
    }

    /**
     * Builds a handler on the main looper whose callback turns message 0 into a showLoginFrame
     * call with the LoginParams carried in msg.obj; any other message code is ignored.
     */
    private static Handler createMainHandler() {
        return new Handler(Looper.getMainLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: {
                        showLoginFrame((LoginParams) msg.obj);
                    }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }


    /**
     * Opens the login dialog when no user is signed in, or reports the current user straight away.
     * The listener is not called synchronously when the dialog path is taken.
     */
    public static void showLogin(final boolean showClose, int mode, KTAccountManager.KTLoginListener listener) {
        // When the portal controls the feature and has it switched off, the listener gets a
        // failure with a KTError and no dialog is shown; a null listener means nothing is
        // reported.
        if (FeatureFlags.isPortalControlled() && !FeatureFlags.isEnabled()) {

            if (null != listener) {

                listener.onLoginResult(false,
                        null,
                        new KTError("ElmeTia Feature is disabled in portal side",
                                "ElmeTia Feature is disabled in portal side",
                                "ElmeTia Feature is disabled in portal side"));
            }
            return;
        }

        // Already signed in: report success with the current user, and show no dialog.
        if (isLoggedIn()) {
            if (listener != null) {
                listener.onLoginResult(true, getCurrentUser().toUser(), null);
            }
        } else {
            /**
             * use listener wrap
             */
            LoginDismissListener loginDismissListener = new LoginDismissListener(listener);
            LoginParams loginParams = new LoginParams();
            loginParams.showClose = showClose;
            loginParams.dismissOnFinish = false;
            loginParams.listener = listener;
            loginParams.finishOnSuccess = true;
            // Replaces the raw listener assigned a few lines above, so the caller hears the result
            // only through LoginDismissListener once the dialog is dismissed.
            loginParams.listener = loginDismissListener;
            loginParams.mode = mode;
            // flowType 1 is what makes finishLoginWithFlag dismiss the dialog on success, instead
            // of returning to a page inside it.
            loginParams.flowType = 1;

            // Posting to a main-looper handler runs showLoginFrame on the UI thread even when
            // showLogin is called from a background thread.
            Handler handler = createMainHandler();
            handler.sendMessage(handler.obtainMessage(0, loginParams));
        }
    }

    /**
     * Builds and shows the standalone login dialog: it sizes the frame, picks the first page,
     * wires the close button and mounts the page container. It expects AppContextHolder's context
     * to be an Activity, because it is cast for its layout inflater.
     */
    public static void showLoginFrame(final LoginParams loginParams) {
        // A second request while a dialog is up is dropped; its LoginParams and listener are never
        // used.
        if (currentDialog != null && currentDialog.isShowing()) {
            // user are showing either a login frame or a registration frame.
            return;
        }

        final Context context = AppContextHolder.getContext();
        Resources res = context.getResources();
        // The float cast avoids integer division. For example, resource values 16 and 9 give
        // 1.777… rather than 1. ScreenMetrics is static, so these settings affect every later
        // measure call.
        ScreenMetrics.frameRatio = res.getInteger(R.integer.kt_frame_ratio_standalone_long)
                / (float) res.getInteger(R.integer.kt_frame_ratio_standalone_short);
        ScreenMetrics.framePadding = res.getDimensionPixelSize(R.dimen.kt_frame_padding_standalone);
        ScreenMetrics.landscape = false;
        // measure derives frameRect from the ratio, padding and orientation set just above, so
        // those three assignments must come first.
        ScreenMetrics.measure(context);

        int width = ScreenMetrics.frameRect.width();
        int height = ScreenMetrics.frameRect.height();
        final ArrayList<UserModel> userModels = LoginPersistence.loadUserModels(AppContextHolder.getContext(), true);
        final ExpressionPanel expressionPanel = new ExpressionPanel(context);

        BaseFragment firstLoginPage;
        Intent intent = new Intent();
        intent.putExtra("pageSource", "show_login");
        HashMap<String, Object> initData = new HashMap<String, Object>();
        initData.put("login_settings", loginParams);
        // The saved-user list page is shown only when saved models exist, no account token is held
        // and no login is pending. In every other case, including a null or empty list, the plain
        // standalone page is used.
        if (userModels != null && userModels.size() != 0 && TextUtils.isEmpty(Tools.getAccountToken()) && !LoginManager.isLoginPending()) {
            initData.put("userModels", userModels);
            firstLoginPage = new UserListLoginPage(context, intent, initData);
        } else {
            firstLoginPage = new StandaloneLoginPage(context, intent, initData);
        }

        LoginDialog dialog = new LoginDialog(context, expressionPanel);

        expressionPanel.setRootPage(context, firstLoginPage, null, null);
        // Sets the fullscreen flag on the dialog window before it is shown.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Recorded on both the static field and the params, so the show guard and
        // finishLoginWithFlag can each reach this dialog.
        currentDialog = dialog;
        loginParams.dialog = dialog;
        loginParams.page = firstLoginPage;

        ViewGroup dialogView = (ViewGroup) (((Activity) context).getLayoutInflater().inflate(
                R.layout.kryptanium_standalone_frame, null));
        dialog.setDialogView(dialogView);
        final View btnClose = dialogView.findViewById(R.id.kt_close);
        // With showClose false, the close view stays in the layout but is hidden and disabled, so
        // the dialog can only be left through the pages themselves.
        if (loginParams.showClose) {
            btnClose.setOnClickListener(new ClickListener() {

                @Override
                public void onClicked(View v) {
                    dialog.dismissWith(context);
                }
            });
        } else {
            btnClose.setVisibility(View.GONE);
            btnClose.setEnabled(false);
        }
        // Sizes the frame to the frameRect measured above; the layout params come from
        // setDialogView, because an inflate with a null parent attaches none.
        ViewGroup.LayoutParams params = dialogView.getLayoutParams();
        params.width = width;
        params.height = height;
        dialogView.setLayoutParams(params);
        // The page container is added only after show; the analytics and event tracking calls then
        // record a display.
        dialog.show();

        View contentView = expressionPanel.getView();

        final ViewGroup contentFrame = (ViewGroup) dialogView.findViewById(R.id.kt_content);
        contentFrame.addView(contentView);


        AnalyticsHelper.trackLoginShown(context);


        EventTracker.track("standalone_login");
    }

    /**
     * Posts "kt.register" with the current user as data, so it must run after applyLoginUser has
     * installed the new user.
     */
    private static void dispatchRegisterEvent() {
        Event event = new Event("kt.register");
        event.data = getCurrentUser();
        NotificationCenter.post(event);
    }

    /**
     * Logs in a game-side user id and returns AccountApi's request value, or 0 when the call is
     * deferred. With loginBIAfterFinished set and the portal not in control, it waits for
     * "kt.bi.updated" and then calls itself once with the flag false.
     */
    public static final int loginGameUser(final String gameUserId, boolean loginBIAfterFinished,
            final KTAccountManager.KTGameUserLoginListener listener) {

        int rValue = 0;
        // On the deferred path no request is sent yet, so the returned value is 0 and the listener
        // fires only after the BI update arrives.
        if (loginBIAfterFinished && !FeatureFlags.isPortalControlled()) {
            NotificationCenter.addObserver(new Observer() {

                @Override
                public void update(Observable observable, Object data) {
                    if (data != null && data instanceof Event) {
                        Event ev = (Event) data;
                        if (ev.is("kt.bi.updated")) {
                            // The observer removes itself before calling again, so a repeated
                            // "kt.bi.updated" cannot start a second login.
                            NotificationCenter.removeObserver(this);
                            loginGameUser(gameUserId, false, listener);
                        }
                    }
                }
            }, "kt.bi.updated");
        } else {
            if (isLoginPending()) {
                LoginTrackingEvent trackingEv = new LoginTrackingEvent();
                trackingEv.type = 4;
                trackingEv.gameUserId = gameUserId;
                trackingEv.track(AppContextHolder.getContext());
            }

            // Any signed-in user is logged out before the request, so a failed game login leaves
            // nobody signed in.
            if (isLoggedIn()) {
                logout();
            }
            // Adapts the standard login listener to the game-user listener by adding the game user
            // id to each result.
            final KTAccountManager.KTLoginListener loginListener = new KTAccountManager.KTLoginListener() {

                @Override
                public void onLoginResult(boolean success, KTUser user, KTError error) {
                    if (listener != null) {
                        listener.onLoginResult(success, gameUserId, user, error);
                    }
                }
            };
            rValue = AccountApi.loginGameUser(gameUserId, new KTNetRequestAdapter() {
                @Override
                public void onNetRequestComplete(KTNetRequest req, boolean success, Object successObj, Object failObj) {
                    // persist is false here. Game-user logins therefore store no "last
                    // login" fields and do not persist the user to preferences.
                    handleLoginResultAndSave(success, successObj, failObj, loginListener, false);
                    if (success) {
                        EventTracker.track("game_login");
                    }

                    // A new registration here posts both "kt.register", from
                    // handleLoginResultAndSave, and "kt.register.dispatch", in that order.
                    if (success) {
                        UserProfile responseUserProfile = (UserProfile) successObj;
                        if (responseUserProfile.newlyRegistered) {
                            NotificationCenter.post("kt.register.dispatch");
                        }
                    }

                }
            });
        }
        return rValue;
    }

    /**
     * Username and password login; the completion goes through handleLoginResult, so a success is
     * persisted and becomes the current user.
     */
    public static final int loginWithUsername(String username, String password,
            final KTAccountManager.KTLoginListener listener) {
        // While a login is pending, the username and password are recorded on a type-2 tracking
        // event before the request is sent.
        if (isLoginPending()) {
            LoginTrackingEvent trackingEv = new LoginTrackingEvent();
            trackingEv.type = 2;
            trackingEv.username = username;
            trackingEv.credential = password;
            trackingEv.track(AppContextHolder.getContext());
        }
        return AccountApi.loginWithUsername(username, password,
                new KTNetRequestAdapter() {

                    @Override
                    public void onNetRequestComplete(KTNetRequest req, boolean success, Object successObj, Object failObj) {
                        handleLoginResult(success, successObj, failObj, listener);
                    }
                });
    }

    /**
     * Phone plus verification-code login; mode is passed to AccountApi as is, and the result is
     * handled like any persisted login.
     */
    public static final int loginWithVerifyCode(String phone, String verifyCode, int mode,
            final KTAccountManager.KTLoginListener listener) {

        return AccountApi.loginWithVerifyCode(phone, verifyCode, mode,
                new KTNetRequestAdapter() {

                    @Override
                    public void onNetRequestComplete(KTNetRequest req, boolean success, Object successObj, Object failObj) {
                        handleLoginResult(success, successObj, failObj, listener);
                    }
                });
    }

    /**
     * Logs in with a token from the SNS platform named in accountInfo; while a login is pending,
     * the token and security key are first recorded on a type-5 tracking event.
     */
    public static final int loginWithSnsToken(SnsAccountInfo accountInfo, String token, String securitykey,
            String source, KTAccountManager.KTLoginListener listener) {

        if (isLoginPending()) {
            LoginTrackingEvent trackingEv = new LoginTrackingEvent();
            trackingEv.type = 5;
            trackingEv.snsId = token;
            trackingEv.credential = securitykey;
            trackingEv.snsAccountType = accountInfo.platform;
            trackingEv.track(AppContextHolder.getContext());
        }

        return AccountApi
                .loginWithSnsToken(accountInfo.platform, token, securitykey, source, new KTNetRequestAdapter() {

                    @Override
                    public void onNetRequestComplete(KTNetRequest req, boolean success, Object successObj, Object failObj) {
                        handleLoginResult(success, successObj, failObj, listener);

                    }
                });

    }

    /**
     * Logs in with an SNS user id and token; tracking and result handling match loginWithSnsToken,
     * but a different AccountApi endpoint is used.
     */
    public static final int loginWithSnsId(SnsAccountInfo accountInfo, String snsUserId, String snsToken,
            final KTAccountManager.KTLoginListener listener) {

        if (isLoginPending()) {
            LoginTrackingEvent trackingEv = new LoginTrackingEvent();
            trackingEv.type = 5;
            trackingEv.snsId = snsUserId;
            trackingEv.credential = snsToken;
            trackingEv.snsAccountType = accountInfo.platform;
            trackingEv.track(AppContextHolder.getContext());
        }

        return AccountApi.loginWithSnsId(accountInfo.platform, snsUserId, snsToken, new KTNetRequestAdapter() {

            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean success, Object successObj, Object failObj) {
                handleLoginResult(success, successObj, failObj, listener);

            }
        });

    }


    /**
     * Registers and signs in at once; the success path is the same as a login, and a
     * newlyRegistered profile fires "kt.register".
     */
    public static final int registerUser(String username, String password, final KTAccountManager.KTLoginListener listener) {
        if (isLoginPending()) {
            LoginTrackingEvent trackingEv = new LoginTrackingEvent();
            trackingEv.type = 2;
            trackingEv.username = username;
            trackingEv.credential = password;
            trackingEv.track(AppContextHolder.getContext());
        }

        return AccountApi.registerUser(username, password, new KTNetRequestAdapter() {

            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean success, Object successObj, Object failObj) {
                handleLoginResult(success, successObj, failObj, listener);
            }
        });
    }


    /**
     * Phone-number and password login; the number is stored in the phone field of a type-6
     * tracking event.
     */
    public static final int loginWithPhone(String username, String password, final KTAccountManager.KTLoginListener listener) {
        if (isLoginPending()) {
            LoginTrackingEvent trackingEv = new LoginTrackingEvent();
            trackingEv.type = 6;
            trackingEv.phone = username;
            trackingEv.credential = password;
            trackingEv.track(AppContextHolder.getContext());
        }

        return AccountApi.loginWithPhone(username, password, new KTNetRequestAdapter() {

            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean success, Object successObj, Object failObj) {
                handleLoginResult(success, successObj, failObj, listener);
            }
        });
    }

    /**
     * Logs in with an already authorized SNS user. On success it remembers the platform for logout
     * and starts a profile sync from the SNS data.
     */
    public static final int loginWithSnsUser(final String platform, final KTSNSUser snsUser,
            final KTAccountManager.KTLoginListener listener) {
        if (isLoginPending()) {
            LoginTrackingEvent trackingEv = new LoginTrackingEvent();
            trackingEv.type = 3;
            trackingEv.snsAccountType = platform;
            trackingEv.snsId = snsUser.getUserId();
            trackingEv.track(AppContextHolder.getContext());
        }

        final String userId = snsUser.getUserId();
        return AccountApi.loginWithSns(platform, userId,
                new KTNetRequestAdapter() {

                    @Override
                    public void onNetRequestComplete(KTNetRequest req, boolean success, Object successObj, Object failObj) {
                        if (success) {
                            // Set before handleLoginResult, so listeners woken by the login events
                            // already see the platform recorded.
                            snsPlatform = platform;
                        }
                        // The SNS user id is attached to any failure error, so listeners can tell
                        // which account failed.
                        if (failObj != null) {
                            KTError error = (KTError) failObj;
                            error.context = userId;
                        }

                        handleLoginResult(success, successObj, failObj, listener);
                        if (success) {
                            // The sync works on a copy taken after the login is applied;
                            // loginCompleted is false, so without an avatar upload it pushes
                            // changes only when the profile's needsSync is set.
                            syncSnsProfile(((UserProfile) successObj).copy(), snsUser, false);
                        }
                    }

                });
    }

    /**
     * Asks the SNS plugin to authorize, then continues with loginWithSnsUser; an authorization
     * failure goes to notifySnsError.
     */
    public final static void loginWithSns(final String platform, final KTAccountManager.KTLoginListener listener) {
        KTSNS.authorize(AppContextHolder.getContext(), platform, new KTPluginExecutor.CallbackAdapter() {

            @Override
            public void onExecutionSuccess(Object result) {
                KTSNSAccount account = (KTSNSAccount) result;
                // A null result is cast to a null KTPluginError, so notifySnsError reports its
                // generic "SNS Plugin Error".
                if (account != null) {
                    loginWithSnsUser(platform, account.toSNSUser(), listener);
                } else {
                    notifySnsError((KTPluginError) result, listener);
                }
            }

            @Override
            public void onExecutionFailure(KTPluginError error) {
                notifySnsError(error, listener);
            }
        });
    }

    /**
     * Turns a plugin error into a KTError, keeping its description, reason, suggestion and code; a
     * null plugin error gives a generic error with no code set.
     */
    private final static void notifySnsError(KTPluginError pe, KTAccountManager.KTLoginListener listener) {
        if (listener != null) {
            KTError error;
            if (pe != null) {
                error = new KTError(pe.description, pe.failureReason, pe.recoverySuggestion);
                error.code = pe.code;
                listener.onLoginResult(false, null, error);
            } else {
                error = new KTError("SNS Plugin Error", "SNS Plugin Error", "SNS Plugin Error");
                listener.onLoginResult(false, null, error);
            }
        }
    }

    /**
     * Requests a password reset for the username; the listener gets the username back with either
     * success or the KTError from failObj.
     */
    public static final void resetPassword(
            final String username,
            final ElmeTiaAPIInternal.OnResetPasswordListener listener) {
        AccountApi.requestPasswordReset(username, new KTNetRequestAdapter() {

            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean success, Object successObj, Object failObj) {
                if (listener != null) {
                    if (success) {
                        listener.onResetPasswordResult(true, username, null);
                    } else {
                        KTError error = (KTError) failObj;
                        listener.onResetPasswordResult(false, username, error);
                    }
                }
            }
        });
    }

    /**
     * Changes only the nickname by sending a copy of the current profile; when no one is signed
     * in, the listener gets the unauthorized error and nothing is sent.
     */
    public static final void setNickname(final String newNickname, final KTAccountManager.OnSetNicknameListener listener) {
        if (!isLoggedIn()) {
            if (listener != null) {
                listener.onSetNicknameResult(false, newNickname, null, createUnauthorizedError());
            }
        } else {
            // Edits a copy so the live current user is not changed before the server agrees.
            UserProfile profile = getCurrentUser().copy();
            profile.nickname = newNickname;
            AccountApi.updateProfile(profile, null, new KTNetRequestAdapter() {

                @Override
                public void onNetRequestComplete(KTNetRequest req, boolean success, Object successObj, Object failObj) {
                    if (success) {
                        UserProfile responseProfile = (UserProfile) successObj;
                        if (listener != null) {
                            // On success the listener receives the server's response profile
                            // rather than the local copy.
                            listener.onSetNicknameResult(true, newNickname, responseProfile.toUser(), null);
                        }
                    } else {
                        KTError error = (KTError) failObj;
                        if (listener != null) {
                            listener.onSetNicknameResult(false, newNickname, null, error);
                        }
                    }
                }
            });
        }
    }

    /**
     * Validates and sends a nickname, avatar and gender change. Gender must be 0, 1 or 2, and at
     * least one change must be present. For example, (null, null, 0) fails with "Invalid
     * parameter", and gender 3 fails with "Invalid parameter:gender 3".
     */
    public static final void updateProfile(final String nickname, final String imagePath, final int gender,
                                           final KTAccountManager.OnUpdateProfileListener listener) {
        if (!isLoggedIn()) {
            if (listener != null) {
                listener.onUpdateProfileResult(false, null, createUnauthorizedError());
            }
        } else if (gender >= 0 && gender <= 2) {

            // imageData stays null when no path is given, which lets the emptiness check below
            // treat the avatar as unchanged.
            byte[] imageData = null;
            if (!TextUtils.isEmpty(imagePath)) {
                // A path that cannot be decoded into an avatar-sized bitmap fails at once, and no
                // request is sent.
                Bitmap bitmap = BitmapUtil.optimizeBitmap(imagePath,
                        Constants.AVATAR_SIZE, Constants.AVATAR_SIZE);
                if (bitmap == null) {
                    if (listener != null) {
                        listener.onUpdateProfileResult(false, null, new KTError(
                                -2, "Invalid parameter:avatarPath " + imagePath));
                    }
                    return;
                }
                imageData = BitmapUtil.bitmapToJpeg(bitmap);
            }
            // Gender 0 counts as no change here, so a request that only sets gender 0 with no name
            // or image is rejected.
            if (TextUtils.isEmpty(nickname) && gender == 0 && imageData == null) {
                if (listener != null) {
                    listener.onUpdateProfileResult(false, null, new KTError(
                            -2, "Invalid parameter"));
                }
            } else {
                // A fresh profile carries only gender and nickname, plus the optional image bytes,
                // rather than a copy of the current user.
                final UserProfile profile = new UserProfile();
                profile.gender = gender;
                profile.nickname = nickname;

                AccountApi.updateProfile(profile, imageData, new KTNetRequestAdapter() {

                    @Override
                    public void onNetRequestComplete(KTNetRequest req, boolean success, Object successObj, Object failObj) {
                        if (success) {
                            UserProfile responseProfile = (UserProfile) successObj;
                            if (listener != null) {
                                listener.onUpdateProfileResult(true, responseProfile.toUser(), null);
                            }
                            // A successful non-empty nickname sets the "kt_set_nickname_enable"
                            // preference to true.
                            if (!TextUtils.isEmpty(profile.nickname)) {
                                PreferenceUtil.putBoolean(AppContextHolder.getContext(),
                                        "kt_set_nickname_enable", true);
                            }
                        } else {
                            KTError error = (KTError) failObj;
                            if (listener != null) {
                                listener.onUpdateProfileResult(false, null, error);
                            }
                        }
                    }
                });
            }
        } else {
            if (listener != null) {
                listener.onUpdateProfileResult(false, null, new KTError(
                        -2, "Invalid parameter:gender " + gender));
            }
        }
    }

    /**
     * Pulls profile data from the SNS platform into localProfile and pushes it to the server. When
     * the server accepts, five fields are copied onto the current user, which is saved, and five
     * change events are posted. A plugin failure is ignored.
     */
    private static void syncSnsProfile(final UserProfile localProfile, final KTSNSUser sns, final boolean loginCompleted) {
        KTSNS.requestUserInfo(AppContextHolder.getContext(), sns.getSnsType(), new KTPluginExecutor.CallbackAdapter() {
            @Override
            public void onExecutionSuccess(Object result) {
                // copies the server's updated profile onto the logged-in user
                final KTNetRequestAdapter modifyProfileListener = new KTNetRequestAdapter() {

                    @Override
                    public void onNetRequestComplete(KTNetRequest req, boolean success, Object successObj, Object failObj) {
                        if (success) {
                            UserProfile netPro = (UserProfile) successObj;
                            UserProfile localPro = getCurrentUser();
                            // The current user may have logged out while the requests ran; in that
                            // case, or with a null response, nothing is copied or posted.
                            if (netPro == null || localPro == null)
                                return;
                            // The fields are copied onto whoever is current now, not onto
                            // localProfile, which is only a copy.
                            localPro.avatarUrl = netPro.avatarUrl;
                            localPro.city = netPro.city;
                            localPro.gender = netPro.gender;
                            localPro.nickname = netPro.nickname;
                            localPro.username = netPro.username;
                            saveCurrentUserToPrefs(AppContextHolder.getContext());
                            // notify observers of the changed profile fields
                            NotificationCenter.post("kt.avatar.changed");
                            NotificationCenter.post("kt.gender.changed");
                            NotificationCenter.post("kt.city.changed");
                            NotificationCenter.post("kt.nickname.changed");
                            NotificationCenter.post("kt.username.changed");

                        } else {
                            KTError error = (KTError) failObj;
                            KTLog.d("KTLoginManager", "setValueAndEventNickName.netUserAccountModifyprofile failed, errorCode = " + error.code);
                        }

                    }
                };

                KTSNSUser sns = (KTSNSUser) result;
                // The SNS city, gender and nickname always overwrite the copy, even when the SNS
                // values are empty.
                localProfile.city = sns.getCity();
                localProfile.gender = sns.getGender();

                KTLog.v("KTLoginManager", "syncSNS:sns.nickname=" + sns.getNickname());
                localProfile.nickname = sns.getNickname();
                KTLog.v("KTLoginManager", "syncSNS:user.nickname=" + localProfile.nickname);

                // Prefers the large avatar and falls back to the normal one when the large URL is
                // empty.
                String avatarUrl = sns.getLargeAvatarUrl();
                if (TextUtils.isEmpty(avatarUrl)) {
                    avatarUrl = sns.getAvatarUrl();
                }
                // The SNS avatar is downloaded and uploaded only when the profile has none yet. A
                // failed load still sends the profile update, with null image bytes.
                if (!TextUtils.isEmpty(avatarUrl) && TextUtils.isEmpty(localProfile.avatarUrl)) {
                    ImageLoader imageLoader = new ImageLoader();
                    imageLoader.setCacheEnabled(true);
                    imageLoader.load(avatarUrl, new BitmapLoadListener() {

                        @Override
                        public void onLoaded(String imageUrl, Bitmap bmp) {
                            byte[] avatarData = null;
                            if (bmp != null) {
                                avatarData = BitmapUtil.bitmapToJpeg(bmp, Constants.AVATAR_QUALITY);
                            }
                            AccountApi.updateProfile(localProfile, avatarData, modifyProfileListener);
                        }

                        @Override
                        public void onLoadStarted(String imageUrl) {

                        }
                    });
                } else if ((localProfile.needsSync || loginCompleted)
                        && !TextUtils.isEmpty(sns.getNickname())) {
                    // Without an avatar upload, the profile is sent only when a sync is due and
                    // the SNS nickname is non-empty; otherwise the server is not contacted.
                    AccountApi.updateProfile(localProfile, null, modifyProfileListener);
                }
            }

            @Override
            public void onExecutionFailure(KTPluginError error) {

            }
        });
    }

    public static final UserProfile getCurrentUser() {
        return currentUser;
    }

    /**
     * Persists the current user, or removes the saved entry when no one is signed in.
     */
    public static final boolean saveCurrentUserToPrefs(Context context) {
        return saveUser(context, getCurrentUser());
    }

    /**
     * Saves a profile as Base64 of its UTF-8 JSON under "kt_login_user" and also hands it to
     * LoginPersistence. A null profile removes the key and returns true. An encoding exception is
     * swallowed and returns false.
     */
    public static final boolean saveUser(final Context context, final UserProfile userProfile) {

        boolean isSuccess = false;


        if (userProfile != null) {
            // Only profiles with an empty sessionKey are written; any other profile is left
            // unsaved and the method returns false.
            if (TextUtils.isEmpty(userProfile.sessionKey)) {
                try {
                    PreferenceUtil.putString(context, "kt_login_user",
                            Base64.encodeToString(userProfile.toJson().toString().getBytes("utf-8"), Base64.DEFAULT));
                    LoginPersistence.saveUser(context, userProfile);
                    isSuccess = true;
                } catch (Exception ex) { /* ignore */ }
            }
        } else {
            PreferenceUtil.remove(context, "kt_login_user");
            isSuccess = true;
        }


        return isSuccess;
    }

    /**
     * Reverses saveUser's encoding: Base64 decode, then UTF-8, then JSON. A missing key, bad
     * Base64 or bad JSON yields null, and failures are logged.
     */
    private final static UserProfile loadSavedUser(Context context) {
        String userString = PreferenceUtil.getPreferences(context)
                .getString("kt_login_user", null);
        UserProfile userProfile = null;
        if (!TextUtils.isEmpty(userString)) {
            try {
                byte[] bytes = Base64.decode(userString, Base64.DEFAULT);
                userString = new String(bytes, "utf-8");
                userProfile = UserProfile.fromJson(new JSONObject(userString));
            } catch (Exception ex) {
                KTLog.e("KTLoginManager", "loadUserInfo failed", ex);
            }
        }
        return userProfile;
    }

    /**
     * Public setter that always persists; setLoginUser(null) is how logout and the two cleared
     * error codes remove the saved user.
     */
    public static void setLoginUser(UserProfile userProfile) {
        applyLoginUser(userProfile, true);
    }

    /**
     * Mutates the live current user in place and saves it through the profile itself; with no one
     * signed in, nothing happens and no event is posted.
     */
    public static final void setAvatarUrl(String value) {
        UserProfile userProfile = getCurrentUser();
        if (userProfile != null) {
            userProfile.avatarUrl = value;
            userProfile.save();

            NotificationCenter.post(new Event("kt.avatar.changed"));
        }
    }

    /**
     * Installs a new current user, optionally saves it, and posts events only for what changed.
     * With both old and new users null, no login event is posted, yet "kt.avatar.changed" still
     * fires, because a null user counts as an avatar change.
     */
    public static final void applyLoginUser(UserProfile userProfile, boolean persist) {
        KTLog.v("KryptaniumAccount", "setLoginUser:" + userProfile);
        // Starts as a reference comparison, which handles either side being null. When both are
        // present it is replaced by a userId comparison, so refreshing the same account with a new
        // object is not a login change.
        boolean loginChanged = currentUser != userProfile;
        boolean avatarChanged = false;
        if (currentUser != null && userProfile != null) {
            loginChanged = !currentUser.userId.equals(userProfile.userId);
        }
        // For example, an old avatar "a" and a new null avatar count as changed through the third
        // test; an old null avatar and a new "b" count as changed through the fourth.
        if (currentUser == null
                || userProfile == null
                || (currentUser.avatarUrl != null && !currentUser.avatarUrl.equals(userProfile.avatarUrl))
                || (userProfile.avatarUrl != null && !userProfile.avatarUrl.equals(currentUser.avatarUrl))) {
            avatarChanged = true;
        }

        // Assigned before the events are posted, so observers calling getCurrentUser or isLoggedIn
        // see the new state.
        currentUser = userProfile;

        Context context = AppContextHolder.getContext();
        // restoreLoginUser passes false so
        // that it does not write back what it just read.
        if (persist && context != null) {
            saveUser(context, userProfile);
        }

        // A login change posts either "kt.login" or "kt.logout", followed by
        // "kt.loginstatus.changed"; both carry the new profile, which is null on logout.
        if (loginChanged) {
            Event ev = new Event(userProfile != null ? "kt.login"
                    : "kt.logout");
            ev.data = userProfile;
            NotificationCenter.post(ev);

            Event statusEvent = new Event("kt.loginstatus.changed");
            statusEvent.data = userProfile;
            NotificationCenter.post(statusEvent);
        }

        if (avatarChanged) {
            NotificationCenter.post(new Event("kt.avatar.changed"));
        }
    }

    /**
     * Returns the value stored by the last persisted login that had a username, or null if none
     * ever did; the email, region code and phone getters below work the same way.
     */
    public final static String getLastLoginUsername() {
        return PreferenceUtil.getPreferences(AppContextHolder.getContext())
                .getString("kt_last_login_username", null);
    }

    public final static String getLastLoginEmail() {
        return PreferenceUtil.getPreferences(AppContextHolder.getContext())
                .getString("kt_last_login_email", null);
    }

    public final static String getLastLoginPhoneRegionCode() {
        return PreferenceUtil
                .getPreferences(AppContextHolder.getContext()).getString(
                        "kt_last_login_phone_regioncode", null);
    }

    public final static String getLastLoginPhoneNumber() {
        return PreferenceUtil
                .getPreferences(AppContextHolder.getContext()).getString(
                        "kt_last_login_phonenumber", null);
    }

    /**
     * The persisted form used by every login path except the game-user login.
     */
    public final static void handleLoginResult(boolean success, Object successObj, Object failObj,
                                               KTAccountManager.KTLoginListener listener) {
        handleLoginResultAndSave(success, successObj, failObj, listener, true);
    }

    /**
     * Applies a login outcome. On success it optionally records last-login fields, installs the
     * user, syncs the session, fires the register event for new accounts, and then tells the
     * listener. On failure failObj must be a KTError, because its code is read without a null
     * check.
     */
    public final static void handleLoginResultAndSave(boolean success, Object successObj, Object failObj,
                                                      KTAccountManager.KTLoginListener listener, boolean persist) {
        if (success) {
            UserProfile user = (UserProfile) successObj;
            // When persist is false, no "last login" fields are stored and
            // applyLoginUser does not save the user.
            if (persist) {
                SharedPreferences.Editor editor = PreferenceUtil.getEditor(AppContextHolder.getContext());
                // Only non-empty fields are written, so earlier values survive. A phone-only login
                // after a username login keeps the old username in "kt_last_login_username".
                if (!TextUtils.isEmpty(user.username)) {
                    editor.putString("kt_last_login_username", user.username);
                }
                if (!TextUtils.isEmpty(user.email)) {
                    editor.putString("kt_last_login_email", user.email);
                }
                if (!TextUtils.isEmpty(user.phoneRegionCode)) {
                    editor.putString("kt_last_login_phone_regioncode", user.phoneRegionCode);
                }
                if (!TextUtils.isEmpty(user.phone)) {
                    editor.putString("kt_last_login_phonenumber", user.phone);
                }
                // Committed before applyLoginUser, so login observers already see the updated
                // last-login values.
                PreferenceUtil.commit(editor);
            }

            applyLoginUser(user, persist);

            // Runs after the user is installed, so the session sync works with the new account.
            SessionSync.syncSession();

            if (success && user.newlyRegistered) {
                dispatchRegisterEvent();
            }

            if (listener != null) {
                listener.onLoginResult(true, user.toUser(), null);
            }
        } else {
            KTError error = (KTError) failObj;

            // These two error codes also sign the current user out and clear the saved profile
            // before the failure is reported; other codes leave the user in place.
            switch (error.code) {
                case 150101:
                case 150104:
                    setLoginUser(null);
                    break;
                default:
                    break;
            }

            if (listener != null) {
                listener.onLoginResult(false, null, error);
            }
        }

    }

    /**
     * Clears and unsaves the user first, then asks the SNS plugin to drop its authorization, but
     * only when a platform was recorded and its plugin is loaded.
     */
    public static final void logout() {
        setLoginUser(null);
        if (snsPlatform != null) {
            if (PluginManager.getPlugin(snsPlatform) != null) {
                // signout
                KTPluginExecutor.execute(AppContextHolder.getContext(), snsPlatform, "clearAuthorization", null,
                        null);
            }
            snsPlatform = null;
        }
    }

    public final static boolean isLoggedIn() {
        return currentUser != null;
    }

    public static final boolean isLoginPending() {
        return loginPending;
    }

    public static final void setLoginPending(boolean pending) {
        loginPending = pending;
    }

    /**
     * Records a type-1 tracking event while a login is pending; it leaves the pending flag itself
     * unchanged.
     */
    public final static void cancelPendingLogin() {
        if (LoginManager.isLoginPending()) {
            LoginTrackingEvent trackingEv = new LoginTrackingEvent();
            trackingEv.type = 1;
            trackingEv.track(AppContextHolder.getContext());
        }
    }

    public static final void setLoginSource(String source) {
        loginSource = source;
    }

    /**
     * Error with code 11101, returned by setNickname and updateProfile when no user is signed in.
     */
    public final static KTError createUnauthorizedError() {
        KTError error = new KTError("UnauthorizeError,please login", "UnauthorizeError,please login",
                "UnauthorizeError,please login");
        error.code = 11101;
        return error;
    }


    public static void setLoginStatusListener(final KTAccountManager.OnLoginStatusChangedListener listener) {
        loginStatusListener = listener;
    }


    /**
     * Notifies the listener on the main thread.
     */
    public static void notifyLoginStatusChanged(final KTUser user) {
        // Each call creates a new main-looper handler; the user is captured now, but the listener
        // field is read only when the message runs.
        if (loginStatusListener != null) {
            new Handler(Looper.getMainLooper(), new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    if (user == null) {
                        loginStatusListener.onLoginStatusChanged(false, null);
                    } else {
                        loginStatusListener.onLoginStatusChanged(true, user);
                    }
                    return false;
                }
            }).sendEmptyMessage(0);
        }
    }




    /**
     * Shorthand for a successful finish.
     */
    public static void finishLogin(Context context, final LoginParams loginParams, BaseFragment fragment) {
        finishLoginWithFlag(context, loginParams, fragment, true);
    }

    /**
     * Ends a login or registration flow. "kt.loginregister.finish" is always posted, but a false
     * flag does nothing more.
     */
    public static void finishLoginWithFlag(Context context, final LoginParams loginParams, BaseFragment fragment,
            boolean loginSuccessFlag) {
        NotificationCenter.post("kt.loginregister.finish");
        if (loginSuccessFlag) {
            // In the dialog flow set up by showLogin, only the dialog is dismissed here; the
            // caller's listener is not called at this point.
            if (loginParams.flowType == 1 && loginParams.dialog != null) {
                loginParams.dialog.dismissWith(context);
            } else {
                // back to login
                if (loginParams.page != null) {
                    // Outside that flow, the saved first page is reattached and opened again, or
                    // the current page is closed when none was saved.
                    ExpressionPanel expressionPanel = fragment.getExpressionPanel();
                    expressionPanel.attach(context, loginParams.page);
                    expressionPanel.openWith(context, null, null);
                } else {
                    fragment.closePage(context);
                }


                // This needs a signed-in user, because getCurrentUser().toUser() is called without
                // a null check.
                if (loginParams.listener != null) {
                    loginParams.listener.onLoginResult(true, getCurrentUser().toUser(), null);
                }
            }

        }
    }

    /**
     * Decides whether the current user must still add contact details. Email-registration setups
     * need a non-empty, verified email, and phone setups need a non-empty phone. The check reads
     * the current user directly, so it needs someone signed in whenever profileRequired is set.
     */
    public static boolean needsProfileCompletion() {
        boolean needsCompletion = false;
        if (CoreConfig.profileRequired) {
            boolean isEmail = FeatureSwitch.isEmailRegistration();
            UserProfile userProfile = LoginManager.getCurrentUser();
            if (isEmail) {
                if (TextUtils.isEmpty(userProfile.email) || !userProfile.emailVerified) {
                    needsCompletion = true;
                }
            } else {
                if (TextUtils.isEmpty(userProfile.phone)) {
                    needsCompletion = true;
                }
            }
        }
        return needsCompletion;
    }

    /**
     * Matches only when the state agrees with the event, so a stale "kt.login" that arrives after
     * a logout returns false.
     */
    public static boolean isLoginEvent(Event event) {
        return isLoggedIn() && event != null && event.is("kt.login");
    }

    /**
     * Likewise true only for "kt.logout" while nobody is signed in.
     */
    public static boolean isLogoutEvent(Event event) {
        return !isLoggedIn() && event != null && event.is("kt.logout");
    }

    /**
     * Holds a login result until the dialog reports "kt.login.dismiss", then reports to the
     * wrapped listener once. This way the caller hears one outcome per dialog, whether the user
     * finished or cancelled.
     */
    static class LoginDismissListener implements KTAccountManager.KTLoginListener, Observer {
        private KTAccountManager.KTLoginListener listener;
        private KTUser user;
        private KTError error;
        private boolean success;

        LoginDismissListener(KTAccountManager.KTLoginListener listener) {
            this.listener = listener;
            // Registration happens in the constructor, so each showLogin that reaches the dialog
            // path adds one observer, which stays until the next dismiss event.
            NotificationCenter.addObserver(this, "kt.login.dismiss");
        }

        @Override
        public void onLoginResult(boolean success, KTUser user, KTError error) {
            this.user = user;
            this.success = success;
            this.error = error;
        }

        @Override
        public void update(Observable observable, Object data) {
            // Removed on the first notification of any kind, so the wrapper fires at most once.
            NotificationCenter.removeObserver(this);
            if (((Event) data).is("kt.login.dismiss") && listener != null) {
                // No success was recorded, but a user may have signed in by another path, so the
                // current login state is used as a fallback.
                if (!success) {
                    success = isLoggedIn();
                    if (success) {
                        user = getCurrentUser().toUser();
                    }
                }

                // Closing the dialog with no result and no user is reported as a "Cancelled"
                // error.
                if (!success && error == null) {
                    error = new KTError("Cancelled", "Cancelled", "Cancelled");
                }

                listener.onLoginResult(success, user, error);
            }
            // Everything is cleared, including the wrapped listener, so a stray later call reaches
            // nobody.
            success = false;
            error = null;
            user = null;
            listener = null;
        }
    }


}
