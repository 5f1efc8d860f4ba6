/*
 * Shows a fixed confirmation page after a share reward has been claimed, with the reward title in
 * its header and content taken only from its layout. The one registered click, the action button,
 * closes the page.
 */
package com.elmetia.collection.detail;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elmetia.core.base.HeaderFactory;
import com.elmetia.fragment.BaseFragment;
import com.elmetia.sdk.R;

import java.util.HashMap;

public class ShareRewardCompletePage extends BaseFragment {

    /**
     * Only context and intent reach the base, and param is ignored, so callers such as
     * ShareRewardPage pass null.
     */
    public ShareRewardCompletePage(Context context, Intent intent,
                                   HashMap<String, Object> param) {
        super(context, intent);
    }

    @Override
    protected void configure(ControllerConfig controllerConfig) {
        super.configure(controllerConfig);
        controllerConfig.layoutId = R.layout.kt_snsshare_reward_complete;
        controllerConfig.pageName = "topicshare_reward_claimed";
        controllerConfig.keepAlive = true;
    }

    @Override
    protected void initViews(Context context, View controllerView) {
        super.initViews(context, controllerView);
        showContent();
    }

    @Override
    protected View createTitleBar(Context context) {
        HeaderFactory.ViewConfig cfg = new HeaderFactory.ViewConfig();
        cfg.title = context.getString(R.string.kt_reward);
        return HeaderFactory.create(context, this, cfg);
    }


    @Override
    public void onShow(Context context) {
        super.onShow(context);
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
    }

    @Override
    public int[] getClickIds() {
        // Only the ids listed here are routed to onClick.
        return new int[]{R.id.kt_action};
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.kt_action) {
            closePage(getContext(), null, null);
        }
    }
}
