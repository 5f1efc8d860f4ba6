/*
 * Binds one row of a user's content list from a model that is either a TopicItem or an
 * ActionEvent. The view holder is a plain View array built from the row layout's ids, with the
 * row's root view in the last slot, and onBindData and onBindListeners both address it by index.
 * For a topic the row shows its title, time and like and reply counts; for an event it shows the
 * event's own content and a source line from what the event answered, and hides the counts. Clicks
 * go out through dispatchEvent to the listener set in the constructor.
 */
package com.elmetia.topic.item;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.cache.ItemImageLoader;
import com.elmetia.core.ChatItem;
import com.elmetia.core.DataModel;
import com.elmetia.core.base.ClickListener;
import com.elmetia.core.base.ClickableListener;
import com.elmetia.core.base.PageUtils;
import com.elmetia.item.TopicChatItem;
import com.elmetia.manager.ImageManager;
import com.elmetia.model.ActionEvent;
import com.elmetia.model.AnswerItem;
import com.elmetia.model.ReplyModel;
import com.elmetia.model.TopicItem;
import com.elmetia.model.UserProfile;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;
import com.elmetia.topic.TopicImageLoader;
import com.elmetia.widget.KTEmojiText;

/**
 * A row of a user's content list: a topic (types 1 and 4), or a reply or answer event (types 2
 * and 3) with what it answered under it. Actions: 3 author (the model), 1 open (the model),
 * 2 the event's own content (the ActionEvent), 50 image (url).
 */
public class ContentAdapter extends ChatItem {
    /**
     * Must be a TopicItem or an ActionEvent, because onBindData and getIdentifier cast to
     * ActionEvent whenever it is not a TopicItem.
     */
    private final ContentModel model;
    /**
     * Loads the content images at the width used for topic rows; the avatar goes through the
     * inherited imageLoader instead.
     */
    private final TopicImageLoader contentLoader;

    public ContentAdapter(ClickableListener listener, ContentModel model, int contentType) {
        setListener(listener);
        this.model = model;
        imageLoader = new ItemImageLoader(this, ImageManager.getBitmapFetcher());
        contentLoader = new TopicImageLoader(this, null, TopicChatItem.contentWidth());
    }

    @Override
    protected Object onCreateViewHolder(View view) {
        // Other methods use these positions directly: 0 avatar, 1 name, 2 time, 3 title, 4
        // content, 5 single image, 6 image grid, 7 source, 8 like, 9 reply. Reordering the ids
        // shifts every index in onBindData and onBindListeners.
        int[] ids = { R.id.kt_item_avatar, R.id.kt_item_name, R.id.kt_item_time, R.id.kt_item_title,
                R.id.kt_item_content, R.id.kt_item_image, R.id.kt_item_images, R.id.kt_row_source,
                R.id.kt_row_like, R.id.kt_row_reply };
        // One extra slot holds the row's root view, which onBindListeners reads as
        // views[views.length - 1] to open the item.
        View[] views = new View[ids.length + 1];
        for (int i = 0; i < ids.length; i++) {
            views[i] = view.findViewById(ids[i]);
        }
        views[ids.length] = view;
        return views;
    }

    @Override
    protected void onBindData(Object viewHolder, boolean scrolling) {
        View[] views = (View[]) viewHolder;
        UserProfile author = model.getAuthor();
        ((TextView) views[1]).setText(author == null ? "" : author.nickname);
        PageUtils.loadImage(author == null ? null : author.avatarUrl, imageLoader, (ImageView) views[0], scrolling);
        // Starts as the model itself for topics and is replaced by the event's content below. Both
        // text() and the image list read it, so a null event content gives no text and a null
        // image list.
        ContentModel content = model;
        String title = null;
        String source = null;
        long time;
        if (model instanceof TopicItem) {
            TopicItem topic = (TopicItem) model;
            title = topic.title;
            time = topic.createTime;
            ((TextView) views[8]).setText(TopicChatItem.label(R.string.kt_like, topic.likeCount));
            ((TextView) views[9]).setText(TopicChatItem.label(R.string.kt_create_reply, topic.replyCount));
        } else {
            ActionEvent event = (ActionEvent) model;
            content = event.getContent();
            time = event.time;
            // The source comes from the most specific thing answered. With a sub-answer it is the
            // answer text; with an answer under a reply it is the reply text; otherwise, with a
            // topic, it is the in-topic label followed by the title. For example, an event with
            // answer and reply but no subAnswer shows reply.getContent().
            if (event.subAnswer != null && event.answer != null) {
                source = event.answer.content;
            } else if (event.answer != null && event.reply != null) {
                source = event.reply.getContent();
            } else if (event.topic != null) {
                source = views[7].getContext().getString(R.string.kt_row_in_topic) + event.topic.title;
            }
        }
        // Like and reply counts are shown only for topics; for events they are hidden, whatever
        // text they hold.
        views[8].setVisibility(model instanceof TopicItem ? View.VISIBLE : View.GONE);
        views[9].setVisibility(model instanceof TopicItem ? View.VISIBLE : View.GONE);
        ((TextView) views[2]).setText(Tools.formatTime(views[2].getContext(), time * 1000L));
        TopicChatItem.setTextOrHide((KTEmojiText) views[3], title);
        TopicChatItem.setTextOrHide((KTEmojiText) views[4], text(content));
        ((TextView) views[7]).setText(source);
        // The source stays null for topics and for events matching none of the three cases, and
        // then the line is hidden.
        views[7].setVisibility(source == null ? View.GONE : View.VISIBLE);
        PageUtils.bindImageList(content == null ? null : content.getImageUrls(), views[5], views[6], scrolling,
                TopicChatItem.contentWidth(), contentLoader, getListener());
    }

    /**
     * Reads the text field of whichever model type content is; any other type, and null, give
     * null.
     */
    private static String text(ContentModel content) {
        if (content instanceof TopicItem) {
            return ((TopicItem) content).content;
        }
        if (content instanceof ReplyModel) {
            return ((ReplyModel) content).getContent();
        }
        return content instanceof AnswerItem ? ((AnswerItem) content).content : null;
    }

    @Override
    protected void onBindListeners(Object viewHolder) {
        View[] views = (View[]) viewHolder;
        views[0].setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                // Code 3 carries the whole model rather than the author object.
                dispatchEvent(3, model);
            }
        });
        // The last slot is the root view added in onCreateViewHolder, so a tap anywhere else on
        // the row opens the item.
        views[views.length - 1].setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                dispatchEvent(1, model);
            }
        });
        // Only events make the content view clickable; for topics, null clears any listener left
        // on this view.
        views[4].setOnClickListener(model instanceof ActionEvent ? new ClickListener() {
            @Override
            public void onClicked(View v) {
                dispatchEvent(2, model);
            }
        } : null);
    }

    @Override
    public DataModel getData() {
        return model;
    }

    @Override
    public String getIdentifier() {
        // Topics are identified by their id, and events by the model's hashCode.
        return model instanceof TopicItem ? String.valueOf(((TopicItem) model).id) : String.valueOf(model.hashCode());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.kt_row_content;
    }

    @Override
    protected boolean isValidHolder(Object data) {
        return data instanceof View[];
    }
}
