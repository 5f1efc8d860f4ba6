package com.elmetia.settings;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.kryptanium.util.PreferenceUtil;
import com.elmetia.core.CoreConfig;
import com.elmetia.sdk.R;

/**
 * A setting on the settings page. This one is the switch for new-message notifications: its value
 * is kept in preferences and in CoreConfig.notificationEnabled.
 */
public class DefaultSetting {
    public static final String KEY_NOTIFICATION = "kt_setting_notification";

    public static DefaultSetting create() {
        return new DefaultSetting();
    }

    /** The setting's row on the settings page; a change is kept at once. */
    public View createView(final Context context) {
        CheckBox box = new CheckBox(context);
        box.setText(R.string.kt_setting_notification);
        box.setChecked(PreferenceUtil.getPreferences(context).getBoolean(KEY_NOTIFICATION,
                CoreConfig.notificationEnabled));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                CoreConfig.notificationEnabled = checked;
                PreferenceUtil.putBoolean(context, KEY_NOTIFICATION, checked);
            }
        });
        return box;
    }
}
