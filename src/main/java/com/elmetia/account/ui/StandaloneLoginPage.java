package com.elmetia.account.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elmetia.core.base.ClickListener;
import com.elmetia.fragment.BaseFragment;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginParams;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.sdk.R;

import java.util.HashMap;

/**
 * The login page: a user name and a password, to log in or to register. A failure is shown on the
 * page; a success finishes the login flow of the page's "login_settings".
 */
public class StandaloneLoginPage extends BaseFragment {
    private final LoginParams loginParams;
    private final String username;

    public StandaloneLoginPage(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);
        loginParams = (LoginParams) params.get("login_settings");
        username = (String) params.get("username");
    }

    @Override
    protected void configure(ControllerConfig config) {
        config.layoutId = R.layout.kt_login_standalone;
    }

    @Override
    protected void initViews(final Context context, View view) {
        final EditText nameText = (EditText) view.findViewById(R.id.kt_login_username);
        final EditText passwordText = (EditText) view.findViewById(R.id.kt_login_password);
        final TextView messageText = (TextView) view.findViewById(R.id.kt_login_message);
        nameText.setText(username);
        ClickListener submit = new ClickListener() {

            @Override
            public void onClicked(View v) {
                String name = nameText.getText().toString().trim();
                String password = passwordText.getText().toString();
                if (name.isEmpty() || password.isEmpty()) {
                    messageText.setText(R.string.kt_login_empty);
                    return;
                }
                messageText.setText(null);
                KTAccountManager.KTLoginListener listener = new KTAccountManager.KTLoginListener() {

                    @Override
                    public void onLoginResult(boolean success, KTUser user, KTError error) {
                        if (success) {
                            LoginManager.finishLogin(context, loginParams, StandaloneLoginPage.this);
                        } else {
                            messageText.setText(error.description);
                        }
                    }
                };
                if (v.getId() == R.id.kt_register) {
                    LoginManager.registerUser(name, password, listener);
                } else {
                    LoginManager.loginWithUsername(name, password, listener);
                }
            }
        };
        view.findViewById(R.id.kt_login).setOnClickListener(submit);
        view.findViewById(R.id.kt_register).setOnClickListener(submit);
    }
}
