package com.elmetia.login;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.kryptanium.notification.NotificationCenter;
import com.elmetia.widget.ExpressionPanel;

/**
 * The login dialog over the game. It shows the login pages' panel in its frame; the back key goes
 * back a page, and closing it posts "kt.login.dismiss".
 */
public class LoginDialog extends Dialog {
    private final ExpressionPanel panel;

    public LoginDialog(Context context, ExpressionPanel panel) {
        // A translucent theme without a title bar, so the window behind stays visible around the
        // panel.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.panel = panel;
    }

    public void setDialogView(ViewGroup view) {
        setContentView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void dismissWith(Context context) {
        // The notification is posted after the dialog is dismissed.
        dismiss();
        NotificationCenter.post("kt.login.dismiss");
    }

    @Override
    public void onBackPressed() {
        // The back key never closes the dialog itself; the panel decides what going back does.
        panel.goBack(getContext());
    }
}
