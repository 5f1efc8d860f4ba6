/*
 * Shares content by posting a status through a social plugin. share gathers the plugins that can
 * post a status for the current region. With none it shows a toast and stops. With directShare
 * set, or with exactly one plugin, it posts to the first plugin at once. Otherwise it lists the
 * plugins in a popup menu whose item ids are their list indexes. post turns the ShareContent
 * fields into the status map and, from the result, tracks the share, posts the success event and
 * passes the outcome to the content's callback while the page is still alive.
 */
package com.elmetia.share;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;
import android.widget.Toast;

import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.plugin.KTPlugin;
import com.kryptanium.plugin.KTPluginError;
import com.kryptanium.plugin.KTPluginExecutor;
import com.kryptanium.plugin.sns.KTSNS;
import com.elmetia.analytics.ShareTracker;
import com.elmetia.core.FeatureSwitch;
import com.elmetia.core.base.PopupMenuParams;
import com.elmetia.fragment.BaseFragment;
import com.elmetia.login.LoginManager;
import com.elmetia.sdk.R;
import com.elmetia.widget.menu.PopupMenu;
import com.elmetia.widget.menu.PopupMenu2;

import java.util.ArrayList;
import java.util.HashMap;

/** Shares a topic or a collection by posting a status on a social network the user picks. */
public class ShareHelper {

    /**
     * Offers the platforms that can post a status in the SDK's popup menu, placed by the options
     * (or posts to the first one at once with directShare, or when there is only one), then posts
     * the content.
     */
    public static void share(final BaseFragment page, final Context context, final ShareContent content,
            PopupMenuParams.Options options) {
        // Region 0 selects the "China" plugin set; any other region value selects "International".
        final ArrayList<KTPlugin> plugins = KTSNS.pluginsWithActionSupported(context, "postStatus",
                FeatureSwitch.getRegion() == 0 ? "China" : "International");
        if (plugins.isEmpty()) {
            Toast.makeText(context, R.string.kt_share_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        // For example, two plugins without directShare fall through to the menu, while one plugin
        // is posted to directly.
        if (content.directShare || plugins.size() == 1) {
            post(page, context, content, ((KTSNS.Platform) plugins.get(0)).getName());
            return;
        }
        PopupMenu2 menu = new PopupMenu2(context);
        for (int i = 0; i < plugins.size(); i++) {
            // The item id is the plugin's index in plugins, so the click listener can map the
            // tapped item back to its plugin with get(item.getItemId()).
            menu.add(0, i, i, ((KTSNS.Platform) plugins.get(i)).getName());
        }
        // The menu and listener are written into the caller's options object, which
        // PopupMenuParams.show then uses.
        options.menu = menu;
        options.listener = new PopupMenu.PopupMenuListener() {

            @Override
            public void onMenuItemClick(PopupMenu popup, MenuItem item) {
                post(page, context, content, ((KTSNS.Platform) plugins.get(item.getItemId())).getName());
            }
        };
        // context must be an Activity here; any other Context fails this cast.
        PopupMenuParams.show((Activity) context, options);
    }

    private static void post(final BaseFragment page, final Context context, final ShareContent content,
            final String platform) {
        // Null ShareContent fields are still put, as null values, under their keys.
        HashMap<String, String> status = new HashMap<String, String>();
        status.put("title", content.title);
        status.put("text", content.text);
        status.put("url", content.url);
        status.put("subject", content.subject);
        status.put("description", content.description);
        status.put("thumbnailUrl", content.thumbnailUrl);
        // With showImage false the imageUrl key is left out of the status entirely.
        if (content.showImage) {
            status.put("imageUrl", content.imageUrl);
        }
        KTSNS.postStatus(context, platform, status, new KTPluginExecutor.CallbackAdapter() {

            @Override
            public void onExecutionSuccess(Object result) {
                // Tracked only on success, under the name "share_" plus the platform name.
                ShareTracker.track(context, "share_" + platform, LoginManager.isLoggedIn());
                if (content.successEvent != null) {
                    NotificationCenter.post(content.successEvent);
                }
                // Success reaches the callback only when skipRewardCheck is off and the page has
                // not been destroyed.
                if (content.callback != null && !content.skipRewardCheck && !page.isDestroyed()) {
                    content.callback.onExecutionSuccess(result);
                }
            }

            @Override
            public void onExecutionFailure(KTPluginError error) {
                // The toast is shown even after the page is destroyed.
                Toast.makeText(context, R.string.kt_share_failed, Toast.LENGTH_SHORT).show();
                // Unlike the success path, failure ignores skipRewardCheck and reaches the
                // callback whenever the page is alive.
                if (content.callback != null && !page.isDestroyed()) {
                    content.callback.onExecutionFailure(error);
                }
            }
        });
    }
}
