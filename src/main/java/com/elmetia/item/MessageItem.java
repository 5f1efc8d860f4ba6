/*
 * Binds one inbox message into a row of avatar, name, unread mark, text, optional image, time and
 * reply/delete buttons, and turns taps and long presses into dispatched actions carrying the
 * MessageModel. Besides the message, the only state is blocked, which onEvent sets and onBindData
 * reads. A block therefore shows only once the row is bound again. Holder caches the row's views
 * once per inflated view, so each bind only fills them.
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
import com.elmetia.model.MessageModel;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTEmojiText;

/**
 * An inbox message. Actions (all with the MessageModel): a tap opens what it points at (7 a
 * topic, 8 a collection, 5 anything else), 0 its image, 2 delete, 3 reply, 4 block the sender (long press
 * on the avatar), 6 menu (long press on the row). Update 1: the sender is blocked.
 */
public class MessageItem extends ChatItem {
    private MessageModel message;
    /**
     * Set only by update 1 and never cleared; it adds a suffix to the name and hides the reply
     * button.
     */
    private boolean blocked;

    public MessageItem(ClickableListener listener, MessageModel message) {
        setListener(listener);
        this.message = message;
        imageLoader = new ItemImageLoader(this, ImageManager.getBitmapFetcher());
    }

    @Override
    protected Object onCreateViewHolder(View view) {
        Holder holder = new Holder();
        holder.itemView = view;
        holder.avatar = (ImageView) view.findViewById(R.id.kt_item_avatar);
        holder.name = (TextView) view.findViewById(R.id.kt_item_name);
        holder.unread = view.findViewById(R.id.kt_newmsg);
        holder.text = (KTEmojiText) view.findViewById(R.id.kt_item_content);
        holder.image = (ImageView) view.findViewById(R.id.kt_item_image);
        holder.time = (TextView) view.findViewById(R.id.kt_item_time);
        holder.reply = (TextView) view.findViewById(R.id.kt_row_reply);
        holder.delete = view.findViewById(R.id.kt_row_delete);
        return holder;
    }

    @Override
    protected void onBindData(Object viewHolder, boolean scrolling) {
        Holder holder = (Holder) viewHolder;
        // The sender's name wins; an empty or null one falls back to the message title.
        String name = TextUtils.isEmpty(message.senderName) ? message.title : message.senderName;
        if (blocked) {
            // For a name "Ann" this gives "Ann " followed by the blocked label; a null name gives
            // the label alone.
            name = (name == null ? "" : name + " ") + holder.itemView.getContext().getString(R.string.kt_row_blocked);
        }
        holder.name.setText(name);
        holder.unread.setVisibility(message.isRead() ? View.GONE : View.VISIBLE);
        TopicChatItem.setTextOrHide(holder.text, message.text);
        holder.time.setText(Tools.formatTime(holder.itemView.getContext(), message.time));
        PageUtils.loadImage(message.senderAvatarUrl, imageLoader, holder.avatar, scrolling);
        // With no image url the image view is hidden, so a reused row does not go on showing
        // another message's picture.
        if (!TextUtils.isEmpty(message.imageUrl)) {
            holder.image.setVisibility(View.VISIBLE);
            imageLoader.load(message.imageUrl, holder.image, !scrolling);
        } else {
            holder.image.setVisibility(View.GONE);
        }
        // The reply button shows only for reply-type messages from an unblocked sender. It is
        // disabled once the message has been replied to.
        holder.reply.setVisibility(message.type == MessageModel.TYPE_REPLY && !blocked ? View.VISIBLE : View.GONE);
        holder.reply.setEnabled(!message.replied);
    }

    @Override
    protected void onBindListeners(Object viewHolder) {
        Holder holder = (Holder) viewHolder;
        holder.itemView.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                // equals is called on the constant, so a null targetType falls through to action
                // 5.
                if (MessageModel.TARGET_TOPIC.equals(message.targetType)) {
                    dispatchEvent(7, message);
                } else if (MessageModel.TARGET_COLLECTION.equals(message.targetType)) {
                    dispatchEvent(8, message);
                } else {
                    dispatchEvent(5, message);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                dispatchEvent(6, message);
                // Returning true consumes the long press, so no tap follows it.
                return true;
            }
        });
        holder.avatar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                dispatchEvent(4, message);
                return true;
            }
        });
        holder.image.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                dispatchEvent(0, message);
            }
        });
        holder.delete.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                dispatchEvent(2, message);
            }
        });
        holder.reply.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                // The message is marked replied and the button disabled before dispatching. Later
                // binds therefore keep the button disabled, and a second tap on this view does
                // nothing.
                message.replied = true;
                v.setEnabled(false);
                dispatchEvent(3, message);
            }
        });
    }

    @Override
    public void onEvent(int event, int position, Object tag) {
        // Only event 1 is handled; any other event is ignored.
        if (event == 1) {
            blocked = true;
        }
    }

    @Override
    public DataModel getData() {
        return null;
    }

    @Override
    public Object getModel() {
        return message;
    }

    @Override
    public String getIdentifier() {
        return message.getKey();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.kt_row_message;
    }

    @Override
    protected boolean isValidHolder(Object data) {
        return data instanceof Holder;
    }

    static class Holder {
        View itemView;
        ImageView avatar;
        TextView name;
        View unread;
        KTEmojiText text;
        ImageView image;
        TextView time;
        TextView reply;
        View delete;
    }
}
