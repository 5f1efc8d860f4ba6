/*
 * Shows one reward's icon, name and amount as a read-only row. The constructor gives it an image
 * loader on the shared bitmap fetcher, and binding starts the icon load only when the reward has
 * an icon.
 */
package com.elmetia.item;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.cache.ItemImageLoader;
import com.elmetia.core.ChatItem;
import com.elmetia.core.DataModel;
import com.elmetia.manager.ImageManager;
import com.elmetia.open.KTRewardItem;
import com.elmetia.sdk.R;

/**
 * One reward of a share campaign: its icon, name and amount. It has no actions.
 */
public class RewardListItem extends ChatItem {
    private KTRewardItem reward;

    public RewardListItem(KTRewardItem reward) {
        this.reward = reward;
        imageLoader = new ItemImageLoader(this, ImageManager.getBitmapFetcher());
    }

    @Override
    protected Object onCreateViewHolder(View view) {
        Holder holder = new Holder();
        holder.icon = (ImageView) view.findViewById(R.id.kt_item_image);
        holder.name = (TextView) view.findViewById(R.id.kt_item_title);
        holder.value = (TextView) view.findViewById(R.id.kt_row_count);
        return holder;
    }

    @Override
    protected void onBindData(Object viewHolder, boolean scrolling) {
        Holder holder = (Holder) viewHolder;
        holder.name.setText(reward.getName());
        // The amount is prefixed with x, so a value of 5 reads as x5.
        holder.value.setText("x" + reward.getValue());
        if (reward.getIcon() != null) {
            // The loader gets the negation of scrolling, so binds made during a scroll pass false.
            imageLoader.load(reward.getIcon(), holder.icon, !scrolling);
        }
    }


    @Override
    public DataModel getData() {
        // Rewards carry no DataModel; getModel hands out the reward itself.
        return null;
    }

    @Override
    public Object getModel() {
        return reward;
    }

    @Override
    public String getIdentifier() {
        // The name serves as the identifier, so two rewards with the same name share one.
        return reward.getName();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.kt_row_reward;
    }

    @Override
    protected boolean isValidHolder(Object data) {
        return data instanceof Holder;
    }

    static class Holder {
        ImageView icon;
        TextView name;
        TextView value;
    }
}
