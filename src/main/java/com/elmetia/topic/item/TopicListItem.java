/*
 * Shows a topic or reply draft while its publish task runs: its text, a progress bar and a status
 * line. The holder is a three-view array. onBindData reads the task's draft and progress on every
 * bind. onEvent with code 1 stores a new percentage in the task and rebinds the view passed as the
 * tag, provided that view's tag is a valid holder.
 */
package com.elmetia.topic.item;

import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elmetia.core.ChatItem;
import com.elmetia.core.DataModel;
import com.elmetia.core.base.ClickableListener;
import com.elmetia.sdk.R;
import com.elmetia.topic.TopicDraft;
import com.elmetia.topic.TopicPublishTask;
import com.elmetia.widget.KTEmojiText;

/**
 * A topic or reply still being sent: its text and the sending progress. Update 1 with the
 * progress in percent (and the row's view) moves the bar at once.
 */
public class TopicListItem extends ChatItem {
    private TopicPublishTask task;

    public TopicListItem(ClickableListener listener, TopicPublishTask task) {
        setListener(listener);
        this.task = task;
    }

    @Override
    protected Object onCreateViewHolder(View view) {
        return new View[] {
                view.findViewById(R.id.kt_item_title), view.findViewById(R.id.kt_row_progress),
                view.findViewById(R.id.kt_row_status)
        };
    }

    @Override
    protected void onBindData(Object viewHolder, boolean scrolling) {
        View[] views = (View[]) viewHolder;
        TopicDraft draft = task.draft;
        // The title wins over the content. A draft with an empty title shows its content, and a
        // missing draft shows an empty string.
        String text = draft == null ? "" : (TextUtils.isEmpty(draft.title) ? draft.content : draft.title);
        ((KTEmojiText) views[0]).setImageText(text == null ? "" : text.trim());
        ((ProgressBar) views[1]).setProgress(task.progress);
        TextView status = (TextView) views[2];
        // The failure text is shown only when the draft has a reason and status 0. Otherwise the
        // publishing label has "{0}" replaced by the percentage, so progress 40 puts "40" in the
        // label.
        if (draft != null && !TextUtils.isEmpty(draft.failureReason) && draft.status == 0) {
            status.setText(status.getContext().getString(R.string.kt_row_publish_failed) + ": " + draft.failureReason);
        } else {
            status.setText(status.getContext().getString(R.string.kt_row_publishing).replace("{0}", String.valueOf(task.progress)));
        }
    }


    @Override
    public void onEvent(int event, int position, Object tag) {
        if (event == 1) {
            // For this event, position carries the progress percentage, not a list position.
            task.progress = position;
            // The view's tag is checked first, so a view whose tag is not a View array is left
            // alone and only the stored progress changes.
            if (tag instanceof View && isValidHolder(((View) tag).getTag())) {
                onBindData(((View) tag).getTag(), false);
            }
        }
    }

    @Override
    public DataModel getData() {
        // This item has no data model; getModel hands out the publish task instead.
        return null;
    }

    @Override
    public Object getModel() {
        return task;
    }

    @Override
    public String getIdentifier() {
        // Needs task.draft to be non-null, whereas onBindData tolerates a null draft.
        return String.valueOf(task.draft.id);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.kt_row_draft_task;
    }

    @Override
    protected boolean isValidHolder(Object data) {
        return data instanceof View[];
    }
}
