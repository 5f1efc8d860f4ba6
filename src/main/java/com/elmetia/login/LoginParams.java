package com.elmetia.login;

import com.elmetia.fragment.BaseFragment;
import com.elmetia.open.KTAccountManager;

/**
 * How one login flow runs: its listener, its dialog or page, and its choices.
 */
public class LoginParams {
    /**
     * Fields left unset keep Java's defaults: false, 0 and null.
     */
    public boolean forceLogin;
    public boolean showClose;
    public boolean dismissOnFinish;
    public boolean finishOnSuccess;
    public int mode;
    /** 1: the flow runs in the login dialog, which closes when it ends. */
    public int flowType;
    public KTAccountManager.KTLoginListener listener;
    public LoginDialog dialog;
    /** The login page opened for the flow. */
    public BaseFragment page;
}
