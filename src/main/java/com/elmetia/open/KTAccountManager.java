package com.elmetia.open;

/**
 * The listeners of the account calls.
 */
public class KTAccountManager {

    public interface KTLoginListener {
        void onLoginResult(boolean success, KTUser user, KTError error);
    }

    public interface KTGameUserLoginListener {
        void onLoginResult(boolean success, String gameUserId, KTUser user, KTError error);
    }

    public interface OnLoginStatusChangedListener {
        void onLoginStatusChanged(boolean loggedIn, KTUser user);
    }

    public interface OnSetNicknameListener {
        void onSetNicknameResult(boolean success, String nickname, KTUser user, KTError error);
    }

    public interface OnUpdateProfileListener {
        void onUpdateProfileResult(boolean success, KTUser user, KTError error);
    }
}
