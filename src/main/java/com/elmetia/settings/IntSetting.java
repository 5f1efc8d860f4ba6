package com.elmetia.settings;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.kryptanium.util.PreferenceUtil;
import com.elmetia.sdk.R;

/**
 * The hours of the day in which new-message notifications are shown, from one hour to another
 * (0-23), each kept in preferences once changed.
 */
public class IntSetting extends DefaultSetting {
    public static final String KEY_FROM = "kt_setting_notify_from";
    public static final String KEY_TO = "kt_setting_notify_to";

    private final int defaultFrom;
    private final int defaultTo;

    public IntSetting(int defaultFrom, int defaultTo) {
        this.defaultFrom = defaultFrom;
        this.defaultTo = defaultTo;
    }

    @Override
    public View createView(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView title = new TextView(context);
        title.setText(R.string.kt_setting_notify_hours);
        row.addView(title);
        row.addView(picker(context, KEY_FROM, defaultFrom));
        TextView to = new TextView(context);
        to.setText(R.string.kt_setting_notify_to);
        row.addView(to);
        row.addView(picker(context, KEY_TO, defaultTo));
        return row;
    }

    private static NumberPicker picker(final Context context, final String key, int defaultValue) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(23);
        picker.setValue(PreferenceUtil.getPreferences(context).getInt(key, defaultValue));
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                PreferenceUtil.commit(PreferenceUtil.getEditor(context).putInt(key, newValue));
            }
        });
        return picker;
    }
}
