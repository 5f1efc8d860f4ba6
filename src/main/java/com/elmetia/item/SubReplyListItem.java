/*
 * Binds one answer on the sub-reply page: the author's name and avatar, the time, text prefixed
 * with the user it replies to, and its images. Both loaders are made in the constructor, and the
 * image-list loader is sized by TopicChatItem.contentWidth. The static helpers of TopicChatItem
 * and PageUtils do the hiding and the image layout. Taps and the long press go to the listener
 * through dispatchEvent with the answer.
 */
package com.elmetia.item;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.cache.ItemImageLoader;
import com.elmetia.core.ChatItem;
import com.elmetia.core.DataModel;
import com.elmetia.core.base.ClickListener;
import com.elmetia.core.base.ClickableListener;
import com.elmetia.core.base.PageUtils;
import com.elmetia.manager.ImageManager;
import com.elmetia.model.AnswerItem;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;
import com.elmetia.topic.TopicImageLoader;
import com.elmetia.widget.KTEmojiText;

/**
 * An answer on the sub-reply page. Actions (all with the AnswerItem): 0 author, 1 answer it,
 * 3 long press (the page offers delete to its author), 50 image (url).
 */
public class SubReplyListItem extends ChatItem {
    private AnswerItem answer;
    private TopicImageLoader contentLoader;

    public SubReplyListItem(ClickableListener listener, AnswerItem answer) {
        setListener(listener);
        this.answer = answer;
        imageLoader = new ItemImageLoader(this, ImageManager.getBitmapFetcher());
        // Content images are laid out for the same width as a topic's: the screen width less the
        // row padding.
        contentLoader = new TopicImageLoader(this, null, TopicChatItem.contentWidth());
    }

    @Override
    protected Object onCreateViewHolder(View view) {
        Holder holder = new Holder();
        holder.itemView = view;
        holder.avatar = (ImageView) view.findViewById(R.id.kt_item_avatar);
        holder.name = (TextView) view.findViewById(R.id.kt_item_name);
        holder.time = (TextView) view.findViewById(R.id.kt_item_time);
        // Answers have no title, so the layout's title view is hidden once, when the holder is
        // made.
        view.findViewById(R.id.kt_item_title).setVisibility(View.GONE);
        holder.content = (KTEmojiText) view.findViewById(R.id.kt_item_content);
        holder.image = (ImageView) view.findViewById(R.id.kt_item_image);
        holder.images = view.findViewById(R.id.kt_item_images);
        return holder;
    }

    @Override
    protected void onBindData(Object viewHolder, boolean scrolling) {
        Holder holder = (Holder) viewHolder;
        // A missing user leaves the name empty and hands a null avatar URL to PageUtils.loadImage.
        holder.name.setText(answer.user == null ? "" : answer.user.nickname);
        PageUtils.loadImage(answer.user == null ? null : answer.user.avatarUrl, imageLoader, holder.avatar, scrolling);
        // createTime is in seconds and formatTime takes milliseconds, so 90 becomes 90000.
        holder.time.setText(Tools.formatTime(holder.itemView.getContext(), answer.createTime * 1000L));
        String text = answer.content;
        // Only a reply-to user with a nickname adds the prefix. For nickname Bo and content ok,
        // the text is the kt_create_reply string followed by " Bo: ok". A null content leaves just
        // the prefix.
        if (answer.replyToUser != null && !TextUtils.isEmpty(answer.replyToUser.nickname)) {
            text = holder.itemView.getContext().getString(R.string.kt_create_reply) + " "
                    + answer.replyToUser.nickname + ": " + (text == null ? "" : text);
        }
        // Text that is null or only whitespace hides the content view.
        TopicChatItem.setTextOrHide(holder.content, text);
        PageUtils.bindImageList(answer.images, holder.image, holder.images, scrolling,
                TopicChatItem.contentWidth(), contentLoader, getListener());
    }

    @Override
    protected void onBindListeners(Object viewHolder) {
        Holder holder = (Holder) viewHolder;
        holder.avatar.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                dispatchEvent(0, answer);
            }
        });
        holder.itemView.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                dispatchEvent(1, answer);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                dispatchEvent(3, answer);
                // Returning true consumes the long press, so the row's click (action 1) does not
                // also fire.
                return true;
            }
        });
    }


    @Override
    public DataModel getData() {
        return answer;
    }

    @Override
    public String getIdentifier() {
        return String.valueOf(answer.id);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.kt_row_sub_reply;
    }

    @Override
    protected boolean isValidHolder(Object data) {
        return data instanceof Holder;
    }

    static class Holder {
        View itemView;
        ImageView avatar;
        TextView name;
        TextView time;
        KTEmojiText content;
        ImageView image;
        View images;
    }
}
