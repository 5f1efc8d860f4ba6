/*
 * Binds one topic row and also exposes static helpers that the other list items share:
 * contentWidth for image sizing, setTextOrHide, bindVideo and label. onBindData fills in the
 * author, the time, a locked or recommended tag and the title. Unless the summary read mode is on,
 * it also binds the text, images and video, and it binds the three counts last. Taps turn into
 * dispatchEvent codes, and like and favourite pick their code from the topic's current flag.
 * onEvent adjusts the shared TopicItem and can rebind a given row view.
 */
package com.elmetia.item;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.cache.ItemImageLoader;
import com.elmetia.core.AppContextHolder;
import com.elmetia.core.ChatItem;
import com.elmetia.core.DataModel;
import com.elmetia.core.ReadModel;
import com.elmetia.core.base.ClickListener;
import com.elmetia.core.base.ClickableListener;
import com.elmetia.core.base.PageUtils;
import com.elmetia.manager.ImageManager;
import com.elmetia.model.TopicItem;
import com.elmetia.model.UserProfile;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;
import com.elmetia.topic.TopicImageLoader;
import com.elmetia.video.ui.VideoCard;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.PressEffectListener;

/**
 * A topic in a list: author, title, text, images, video and the like, favourite and reply counts.
 * Actions to the listener: 0 author (the UserProfile), 1 open (the topic), 3 reply, 4/5 like and
 * unlike, 6/7 favourite and unfavourite, 10 row menu (anchored on kt_item_menu), 50 image (url).
 * Updates: 1 like changed, 2 favourite changed, 3 a reply was removed, 4 rebind into the given
 * row view.
 */
public class TopicChatItem extends ChatItem {
    private TopicItem topic;
    private TopicImageLoader contentLoader;

    public TopicChatItem(ClickableListener listener, TopicItem topic) {
        setListener(listener);
        this.topic = topic;
        imageLoader = new ItemImageLoader(this, ImageManager.getBitmapFetcher());
        // The content loader is built once per item, for the width contentWidth gives at
        // construction.
        contentLoader = new TopicImageLoader(this, null, contentWidth());
    }

    /** The width content images may take: the screen less the row's padding. */
    public static int contentWidth() {
        Context context = AppContextHolder.getContext();
        // For a 1080-pixel-wide screen with 24 pixels of padding per side, this gives 1080 - 48 =
        // 1032.
        return context.getResources().getDisplayMetrics().widthPixels
                - 2 * context.getResources().getDimensionPixelSize(R.dimen.kt_row_padding);
    }

    /** Shows text, or hides the view when there is none. */
    public static void setTextOrHide(KTEmojiText view, CharSequence text) {
        // The test trims first, so text made only of spaces also hides the view; text that is
        // shown is trimmed too.
        if (text == null || TextUtils.isEmpty(text.toString().trim())) {
            // Clearing the text keeps a reused view from holding an earlier row's words while it
            // is hidden.
            view.setText("");
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setImageText(text.toString().trim());
        }
    }

    /** Shows the topic's video as its card, or hides the card when the topic has none. */
    public static void bindVideo(View cardView, TopicItem topic, boolean scrolling) {
        cardView.setVisibility(topic.video == null ? View.GONE : View.VISIBLE);
        if (topic.video != null) {
            // A fresh VideoCard is filled on every bind and handed to PageUtils.bindVideoCard;
            // running takes the scrolling flag as it is.
            VideoCard card = new VideoCard();
            card.rootView = cardView;
            card.video = topic.video;
            card.topic = topic;
            card.width = contentWidth();
            card.running = scrolling;
            PageUtils.bindVideoCard(card);
        }
    }

    /** An action's label with its count when there is one, e.g. "赞 3". */
    public static String label(int textId, int count) {
        String text = AppContextHolder.getContext().getString(textId);
        // A count of 0 or less gives the bare label. Otherwise Tools.formatCount formats the
        // number, so 3 likes give the like string, a space and the formatted 3.
        return count > 0 ? text + " " + Tools.formatCount(count) : text;
    }

    @Override
    protected Object onCreateViewHolder(View view) {
        Holder holder = new Holder();
        holder.itemView = view;
        holder.avatar = (ImageView) view.findViewById(R.id.kt_item_avatar);
        holder.name = (TextView) view.findViewById(R.id.kt_item_name);
        holder.time = (TextView) view.findViewById(R.id.kt_item_time);
        holder.tag = (TextView) view.findViewById(R.id.kt_row_tag);
        holder.menu = view.findViewById(R.id.kt_item_menu);
        holder.title = (KTEmojiText) view.findViewById(R.id.kt_item_title);
        holder.content = (KTEmojiText) view.findViewById(R.id.kt_item_content);
        holder.image = (ImageView) view.findViewById(R.id.kt_item_image);
        holder.images = view.findViewById(R.id.kt_item_images);
        holder.video = view.findViewById(R.id.kt_item_video);
        holder.like = (TextView) view.findViewById(R.id.kt_row_like);
        holder.favorite = (TextView) view.findViewById(R.id.kt_row_favorite);
        holder.reply = (TextView) view.findViewById(R.id.kt_row_reply);
        return holder;
    }

    @Override
    protected void onBindData(Object viewHolder, boolean scrolling) {
        Holder holder = (Holder) viewHolder;
        UserProfile author = topic.author;
        holder.name.setText(author == null ? "" : author.nickname);
        PageUtils.loadImage(author == null ? null : author.avatarUrl, imageLoader, holder.avatar, scrolling);
        // createTime is in seconds; it is turned into milliseconds for formatTime.
        holder.time.setText(Tools.formatTime(holder.itemView.getContext(), topic.createTime * 1000L));
        // Locked wins over highlighted; a topic that is neither hides the tag.
        if (topic.locked) {
            holder.tag.setVisibility(View.VISIBLE);
            holder.tag.setText(R.string.kt_row_locked);
        } else if (topic.highlighted) {
            holder.tag.setVisibility(View.VISIBLE);
            holder.tag.setText(R.string.kt_recommended_topics);
        } else {
            holder.tag.setVisibility(View.GONE);
        }
        setTextOrHide(holder.title, topic.title);
        // The summary read mode shows a topic by its title alone.
        boolean summary = ReadModel.current == ReadModel.summary;
        setTextOrHide(holder.content, summary ? null : topic.content);
        // Summary mode also hides the single image, the image grid and the video card, which the
        // other branch would bind.
        if (summary) {
            holder.image.setVisibility(View.GONE);
            holder.images.setVisibility(View.GONE);
            holder.video.setVisibility(View.GONE);
        } else {
            // Image clicks reach the same listener as the row's other actions.
            PageUtils.bindImageList(topic.getImageUrls(), holder.image, holder.images, scrolling, contentWidth(),
                    contentLoader, getListener());
            bindVideo(holder.video, topic, scrolling);
        }
        // The counts are bound last and from the current model, so after onEvent changes them, a
        // rebind shows the new numbers.
        bindCounts(holder);
    }

    private void bindCounts(Holder holder) {
        holder.like.setText(label(R.string.kt_like, topic.likeCount));
        // The selected state marks that the user has liked the topic, and the same goes for
        // favourite below.
        holder.like.setSelected(topic.liked);
        holder.favorite.setText(label(R.string.kt_row_favorite, topic.favoriteCount));
        holder.favorite.setSelected(topic.favorited);
        holder.reply.setText(label(R.string.kt_create_reply, topic.replyCount));
    }

    @Override
    protected void onBindListeners(Object viewHolder) {
        Holder holder = (Holder) viewHolder;
        holder.avatar.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                // The author is sent as it is, including null when the topic has none.
                dispatchEvent(0, topic.author);
            }
        });
        holder.itemView.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                dispatchEvent(1, topic);
            }
        });
        // A PressEffectListener is set as the row's touch listener alongside its click listener.
        holder.itemView.setOnTouchListener(new PressEffectListener());
        holder.reply.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                dispatchEvent(3, topic);
            }
        });
        holder.like.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                // The code comes from topic.liked at tap time: a liked topic sends 5, otherwise 4.
                // The item does not flip the flag itself.
                dispatchEvent(topic.liked ? 5 : 4, topic);
            }
        });
        holder.favorite.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                // Favourite makes the same choice: a favourited topic sends 7, otherwise 6.
                dispatchEvent(topic.favorited ? 7 : 6, topic);
            }
        });
        holder.menu.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                dispatchEvent(10, topic);
            }
        });
    }

    @Override
    public void onEvent(int event, int position, Object tag) {
        // The model is shared with the pages that sent the like, favourite or reply request, so
        // the next binding shows the new counts; 4 rebinds into the row view given at once.
        if (event == 3 && topic.replyCount > 0) {
            // Guarding on a positive count keeps replyCount from going below zero: at 0, a removal
            // leaves it at 0.
            topic.replyCount--;
        }
        // Events 1 and 2 change nothing here. Event 4 rebinds only when tag is a View whose own
        // tag is this class's Holder; anything else is ignored.
        if (event == 4 && tag instanceof View && isValidHolder(((View) tag).getTag())) {
            // The rebind passes scrolling as false, whatever the list is doing.
            onBindData(((View) tag).getTag(), false);
        }
    }

    @Override
    public DataModel getData() {
        return topic;
    }

    @Override
    public String getIdentifier() {
        return String.valueOf(topic.id);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.kt_row_topic;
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
        TextView tag;
        View menu;
        KTEmojiText title;
        KTEmojiText content;
        ImageView image;
        View images;
        View video;
        TextView like;
        TextView favorite;
        TextView reply;
    }
}
