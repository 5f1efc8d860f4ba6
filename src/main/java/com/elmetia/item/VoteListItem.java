package com.elmetia.item;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.elmetia.core.ChatItem;
import com.elmetia.core.DataModel;
import com.elmetia.model.VoteOption;
import com.elmetia.sdk.R;

/**
 * One option of a topic's vote, in the topic header: a box to choose it and its count. The
 * boxes are locked while a vote is being sent (voting) and once the user has voted.
 */
public class VoteListItem extends ChatItem {
    /** True from the tap on the vote button until the server has answered. */
    public static boolean voting;

    private VoteOption option;
    /**
     * voted has no setter, so it keeps the value given at construction.
     */
    private boolean voted;
    /**
     * The user's choice lives in the item, so it outlasts recycled views.
     */
    private boolean checked;

    public VoteListItem(VoteOption option, boolean voted) {
        this.option = option;
        this.voted = voted;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public VoteOption getOption() {
        return option;
    }

    @Override
    protected Object onCreateViewHolder(View view) {
        Holder holder = new Holder();
        holder.check = (CheckBox) view.findViewById(R.id.kt_row_check);
        holder.count = (TextView) view.findViewById(R.id.kt_row_count);
        return holder;
    }

    @Override
    protected void onBindData(Object viewHolder, boolean scrolling) {
        Holder holder = (Holder) viewHolder;
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setText(option.text);
        holder.check.setChecked(checked);
        // The static voting flag locks every option at once, not only this one.
        holder.check.setEnabled(!voted && !voting);
        // Counts show only once voted. The {0} in kt_row_vote_count becomes the count, e.g. 12.
        holder.count.setText(voted ? holder.count.getContext().getString(R.string.kt_row_vote_count)
                .replace("{0}", String.valueOf(option.count)) : "");
        // The listener was taken off so that setChecked above does not report; it goes back on.
        onBindListeners(holder);
    }

    @Override
    protected void onBindListeners(Object viewHolder) {
        ((Holder) viewHolder).check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Only the item's field changes; nothing is dispatched.
                checked = isChecked;
            }
        });
    }


    @Override
    public DataModel getData() {
        return null;
    }

    @Override
    public Object getModel() {
        return option;
    }

    @Override
    public String getIdentifier() {
        return option.id;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.kt_row_vote;
    }

    @Override
    protected boolean isValidHolder(Object data) {
        return data instanceof Holder;
    }

    static class Holder {
        CheckBox check;
        TextView count;
    }
}
