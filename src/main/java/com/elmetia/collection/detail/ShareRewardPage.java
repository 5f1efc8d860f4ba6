/*
 * Lists the rewards in the RewardModel passed under "model" and lets the user claim them with the
 * action button. The constructor registers for login and reads the model, and initViews fills the
 * list through loadAll before showing content. A claim goes through RewardHelper; on success this
 * page opens ShareRewardCompletePage and closes itself. A login event also starts a claim.
 */
package com.elmetia.collection.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.kryptanium.event.Event;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestAdapter;
import com.elmetia.core.ChatAdapter;
import com.elmetia.core.ChatItem;
import com.elmetia.core.base.HeaderFactory;
import com.elmetia.fragment.BaseFragment;
import com.elmetia.item.RewardListItem;
import com.elmetia.login.LoginManager;
import com.elmetia.model.ContentItem;
import com.elmetia.model.RewardModel;
import com.elmetia.open.KTRewardItem;
import com.elmetia.reward.RewardHelper;
import com.elmetia.sdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShareRewardPage extends BaseFragment {
    private RewardModel model;
    private ListView rewardList;

    private ImageView alphaView;

    public ShareRewardPage(Context context, Intent intent,
                           HashMap<String, Object> param) {
        super(context, intent);
        registerEvent("kt.login");
        // param must hold a RewardModel under "model"; its rewards fill the list and its rewardId
        // is sent when claiming.
        model = (RewardModel) param.get("model");
    }

    @Override
    protected String[] getEventNames() {
        // Both the login-register finish event and the login event are delivered to onEvent.
        return new String[]{"kt.loginregister.finish",
                "kt.login"};
    }

    @Override
    protected void configure(ControllerConfig controllerConfig) {
        super.configure(controllerConfig);
        controllerConfig.layoutId = R.layout.kt_snssahre_reward;
        controllerConfig.pageName = "topicshare_success";
        controllerConfig.keepAlive = true;
    }

    @Override
    protected void initViews(Context context, View controllerView) {
        super.initViews(context, controllerView);
        loadAll();
        showContent();
    }

    @Override
    protected View createTitleBar(Context context) {
        HeaderFactory.ViewConfig cfg = new HeaderFactory.ViewConfig();
        cfg.showBackButton = true;
        cfg.title = context.getString(R.string.kt_reward);
        return HeaderFactory.create(context, this, cfg);
    }

    private void loadAll() {
        // findViews must run first because hideAlpha and showRewards use the views it looks up.
        findViews();
        hideAlpha();
        onDataLoaded();
        // rewards is passed through a raw List so it can be read as ContentItem entries;
        // buildItems then casts each entry to KTRewardItem.
        ArrayList<ChatItem> items = buildItems((List) model.rewards);
        showRewards(items);
    }


    @Override
    public void onShow(Context context) {
        super.onShow(context);
    }

    @Override
    public void onDestroy(Context context) {

        // The list reference is dropped before the base teardown runs.
        rewardList = null;

        super.onDestroy(context);
    }

    public void findViews() {
        rewardList = (ListView) getContentView().findViewById(R.id.kt_list);
        alphaView = (ImageView) getContentView().findViewById(
                R.id.kryptanium_redemption_listview_alpha);
    }

    public void hideAlpha() {
        alphaView.setVisibility(View.GONE);
    }

    public void onDataLoaded() {

    }

    private ArrayList<ChatItem> buildItems(List<ContentItem> rewards) {
        ArrayList<ChatItem> items = new ArrayList<ChatItem>();
        for (ContentItem reward : rewards) {
            RewardListItem item = new RewardListItem((KTRewardItem) reward);
            items.add(item);
        }
        return items;
    }

    private void showRewards(ArrayList<ChatItem> rewards) {
        // The adapter is built over the whole reward list at once; nothing is appended later.
        ChatAdapter adapter = new ChatAdapter(getContext(), rewardList, rewards);
        rewardList.setAdapter(adapter);
        adapter.notifyChanged();
    }


    @Override
    public int[] getClickIds() {
        return new int[]{R.id.kt_action};
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.kt_action) {
            claimReward();
        }
    }

    private void claimReward() {
        RewardHelper.claimReward(this, model.rewardId, false, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success,
                                             Object result, Object error) {
                // A failed claim, or a page already destroyed when the reply arrives, leaves
                // everything as it is with no message.
                if (success && (!isDestroyed())) {
                    ShareRewardCompletePage page = new ShareRewardCompletePage(getContext(), null, null);
                    // The completion page is opened before this page closes itself.
                    openPage(getContext(), page);
                    closePage(getContext(), null, null);
                }
            }
        });
    }

    @Override
    protected void onEvent(Event event) {
        super.onEvent(event);

        // Any event LoginManager counts as a login starts the claim request again.
        if (LoginManager.isLoginEvent(event)) {
            claimReward();
        } else if ("kt.loginregister.finish".equals(event.name)) {
            return;
        }
    }


    @Override
    public boolean handleMessage(Message msg) {

        return super.handleMessage(msg);
    }
}
