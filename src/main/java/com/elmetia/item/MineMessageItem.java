/*
 * Binds one chat message the user sent into a row showing a date, avatar, send state and one of
 * three content boxes chosen by message.type. Taps and long presses become dispatched actions
 * carrying the KTChatMessage. onEvent changes the item's message and flags, and only event 202
 * redraws a view; the other events take effect on the next bind. Listeners read the message field
 * when clicked, so after event 102 swaps in a new copy, they dispatch that copy.
 */
package com.elmetia.item;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetia.cache.ItemImageLoader;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.core.AppContextHolder;
import com.elmetia.core.ChatItem;
import com.elmetia.core.DataModel;
import com.elmetia.core.base.ClickableListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.manager.ImageManager;
import com.elmetia.model.ItemData;
import com.elmetia.sdk.R;
import com.elmetia.tools.EventTracker;
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTEmojiText;

/**
 * A row of the chat for a message the user sent: text (3), image (2) or voice (1), with its state:
 * "sending" while it goes, a mark to tap for the menu of a failed one. A tap on an image asks for
 * the preview (100), on a voice to play it (15) or stop it (16); a long press the menu (101).
 */
public class MineMessageItem extends ChatItem {
    private KTChatMessage message;
    /**
     * Built once from the constructor's message and keyed by its recordId, while getIdentifier
     * uses messageId.
     */
    private final ItemData data;
    private boolean showTime;

    static class Holder {
        TextView date;
        ImageView avatar;
        TextView again;
        TextView state;
        LinearLayout textBox;
        KTEmojiText text;
        LinearLayout imageBox;
        ImageView image;
        RelativeLayout voiceLayout;
        View voiceButton;
        ImageView voice;
        TextView voiceTime;
    }

    public MineMessageItem(ClickableListener listener, final KTChatMessage msg, boolean showTime) {
        setListener(listener);
        this.message = msg;
        this.showTime = showTime;
        data = new ItemData(msg) {
            @Override
            public String getKey() {
                return msg.recordId;
            }
        };
        imageLoader = new ItemImageLoader(this, ImageManager.getBitmapFetcher());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.kryptanium_adapter_item_chat_mine;
    }

    @Override
    protected Object onCreateViewHolder(View view) {
        Holder h = new Holder();
        h.date = (TextView) view.findViewById(R.id.kryptanium_chat_me_msg_date);
        h.avatar = (ImageView) view.findViewById(R.id.kt_item_avatar);
        h.again = (TextView) view.findViewById(R.id.kryptanium_chat_me_msg_again);
        h.state = (TextView) view.findViewById(R.id.kryptanium_chat_me_msg_state);
        h.textBox = (LinearLayout) view.findViewById(R.id.kryptanium_chat_me_msg_box_text);
        h.text = (KTEmojiText) view.findViewById(R.id.kryptanium_chat_me_msg_text);
        h.imageBox = (LinearLayout) view.findViewById(R.id.kryptanium_chat_me_msg_box_imageview);
        h.image = (ImageView) view.findViewById(R.id.kryptanium_chat_me_msg_imageview);
        h.voiceLayout = (RelativeLayout) view.findViewById(R.id.kryptanium_chat_me_msg_voice_layout);
        h.voiceButton = view.findViewById(R.id.kryptanium_chat_me_msg_voice_button);
        h.voice = (ImageView) view.findViewById(R.id.kryptanium_chat_me_msg_voice);
        h.voiceTime = (TextView) view.findViewById(R.id.kryptanium_chat_me_msg_voice_time);
        return h;
    }

    @Override
    protected void onBindListeners(Object viewHolder) {
        Holder h = (Holder) viewHolder;
        // The text box, image box, voice button and image share one long-press listener, so each
        // opens the same menu (101). Returning true keeps a tap from following.
        View.OnLongClickListener menu = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                dispatchEvent(101, message);
                return true;
            }
        };
        h.textBox.setOnLongClickListener(menu);
        h.imageBox.setOnLongClickListener(menu);
        h.voiceButton.setOnLongClickListener(menu);
        h.image.setOnLongClickListener(menu);
        h.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchEvent(100, message);
            }
        });
        h.voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isPlaying picks the action: 16 stops a voice that is playing, 15 starts one that
                // is not.
                dispatchEvent(message.isPlaying ? 16 : 15, message);
            }
        });
        h.again.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the mark shown on a failed message dispatches 7.
                dispatchEvent(7, message);
            }
        });
    }

    @Override
    protected void onBindData(Object viewHolder, boolean scrolling) {
        Holder h = (Holder) viewHolder;
        // The date shows only when showTime is set and the time is positive; a time of 0 hides it
        // even with showTime.
        h.date.setVisibility(showTime && message.time > 0 ? View.VISIBLE : View.GONE);
        if (showTime && message.time > 0) {
            h.date.setText(Tools.formatTime(AppContextHolder.getContext(), message.time));
        }
        String avatar = message.sender == null ? null : message.sender.avatar();
        if (avatar != null && avatar.length() > 0) {
            // getBitmap returns only a cached bitmap and starts a fetch otherwise. The first bind
            // can therefore set null, and the avatar appears on a later bind, such as event 202.
            h.avatar.setImageBitmap(ImageLoader.getBitmap(AppContextHolder.getContext(),
                    EventTracker.getThumbnailUrl(avatar, com.elmetia.core.Constants.AVATAR_SIZE, com.elmetia.core.Constants.AVATAR_SIZE), true, false));
        }
        h.again.setVisibility(message.status == KTChatMessage.STATUS_FAILED ? View.VISIBLE : View.GONE);
        h.state.setVisibility(message.status == KTChatMessage.STATUS_SENDING ? View.VISIBLE : View.GONE);
        // The sending text is set on every bind, but the view is visible only while the status is
        // sending.
        h.state.setText(R.string.kt_chat_sending);
        // Each of types 3, 2 and 1 shows exactly one box; any other type hides all three and binds
        // no content.
        h.textBox.setVisibility(message.type == 3 ? View.VISIBLE : View.GONE);
        h.imageBox.setVisibility(message.type == 2 ? View.VISIBLE : View.GONE);
        h.voiceLayout.setVisibility(message.type == 1 ? View.VISIBLE : View.GONE);
        if (message.type == 3) {
            h.text.setImageText(message.text);
        } else if (message.type == 2) {
            // The local media path is loaded scaled to fit within 240 by 240.
            imageLoader.loadScaled(message.media.path, 240, 240, h.image, !scrolling);
        } else if (message.type == 1) {
            // A round time of 12 shows as 12 followed by a double-quote mark.
            h.voiceTime.setText(message.media.getRoundTime() + "\"");
            // The voice drawable has to be an AnimationDrawable for this cast. Stopping also
            // selects frame 0, so an idle voice shows its first frame rather than the frame where
            // it stopped.
            AnimationDrawable animation = (AnimationDrawable) h.voice.getDrawable();
            if (message.isPlaying) {
                animation.start();
            } else {
                animation.stop();
                animation.selectDrawable(0);
            }
        }
    }

    /** 0 sent, 1 failed, 8 a voice handed over, 102 a new copy of the message, 201 playing stopped, 202 bind the view again. */
    @Override
    public void onEvent(int event, int arg, Object tag) {
        switch (event) {
        case 0:
            message.status = KTChatMessage.STATUS_SENT;
            break;
        case 1:
            message.status = KTChatMessage.STATUS_FAILED;
            break;
        case 4:
            // Event 4 turns the date on for this row.
            showTime = true;
            break;
        case 102:
            // The tag has to be a KTChatMessage; it replaces message both for binding and for the
            // listeners.
            message = (KTChatMessage) tag;
            break;
        case 201:
            // Only the flag is cleared; the animation stops when the view is next bound.
            message.isPlaying = false;
            break;
        case 202:
            // The tag is the row view, whose own tag is the Holder; anything else is ignored.
            // Binding passes scrolling false, as for a list at rest.
            if (tag instanceof View && ((View) tag).getTag() instanceof Holder) {
                onBindData(((View) tag).getTag(), false);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public DataModel getData() {
        return data;
    }

    @Override
    public String getIdentifier() {
        return message.messageId;
    }

    @Override
    protected boolean isValidHolder(Object holder) {
        return holder instanceof Holder;
    }
}
