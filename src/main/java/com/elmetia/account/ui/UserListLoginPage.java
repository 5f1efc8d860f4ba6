package com.elmetia.account.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmetia.core.base.ClickListener;
import com.elmetia.fragment.BaseFragment;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The users who logged in on this device: picking one opens the login page with that user name,
 * "another account" opens it empty.
 */
public class UserListLoginPage extends BaseFragment {
    private final HashMap<String, Object> params;

    public UserListLoginPage(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);
        this.params = params;
    }

    @Override
    protected void configure(ControllerConfig config) {
        config.layoutId = R.layout.kt_login_user_list;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void initViews(final Context context, View view) {
        ViewGroup list = (ViewGroup) view.findViewById(R.id.kt_list);
        for (final UserModel user : (ArrayList<UserModel>) params.get("userModels")) {
            TextView row = new TextView(context);
            row.setText(user.username);
            row.setPadding(0, 24, 0, 24);
            row.setOnClickListener(new ClickListener() {

                @Override
                public void onClicked(View v) {
                    openLoginPage(context, user.username);
                }
            });
            list.addView(row);
        }
        view.findViewById(R.id.kt_login_other).setOnClickListener(new ClickListener() {

            @Override
            public void onClicked(View v) {
                openLoginPage(context, null);
            }
        });
    }

    private void openLoginPage(Context context, String username) {
        HashMap<String, Object> pageParams = new HashMap<String, Object>();
        pageParams.put("login_settings", params.get("login_settings"));
        pageParams.put("username", username);
        getExpressionPanel().openPage(context, new StandaloneLoginPage(context, new Intent(), pageParams), null, null);
    }
}
