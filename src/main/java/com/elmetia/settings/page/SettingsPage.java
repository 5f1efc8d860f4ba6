/*
 * Builds the settings page: configure picks the page's layout, then initViews hands a fresh
 * PageSettings to PageUtils.addPageSettings and adds the view each listed setting creates to the
 * layout's list container.
 */
package com.elmetia.settings.page;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.elmetia.core.base.PageUtils;
import com.elmetia.fragment.BaseFragment;
import com.elmetia.sdk.R;
import com.elmetia.settings.DefaultSetting;
import com.elmetia.settings.PageSettings;

/** Lists the SDK's settings; each keeps a change in preferences at once. */
public class SettingsPage extends BaseFragment {

    public SettingsPage(Context context, Intent intent) {
        super(context, intent, null);
    }

    @Override
    protected void configure(ControllerConfig config) {
        super.configure(config);
        // The layout must contain a LinearLayout with the id kt_settings_list, because initViews
        // casts the found view to one.
        config.layoutId = R.layout.kt_settings_page;
    }

    @Override
    protected void initViews(Context context, View view) {
        super.initViews(context, view);
        PageSettings settings = new PageSettings();
        PageUtils.addPageSettings(settings);
        // A view with another type here throws ClassCastException, and a missing one leaves list
        // null so the first addView fails.
        LinearLayout list = (LinearLayout) view.findViewById(R.id.kt_settings_list);
        for (DefaultSetting setting : settings.getSettings()) {
            // Views are appended in the order the settings were added to PageSettings.
            list.addView(setting.createView(context));
        }
    }
}
