/*
 * Binds one ReplyModel into a topic-page row of author, time, content, images, like and reply
 * counts and a short list of its answers, and turns taps on those parts into dispatched actions.
 * Two loaders are kept: imageLoader for the avatar, and contentLoader for the reply's images.
 * Answer lines are built in code on every bind. onEvent only changes the model, so a deleted
 * answer disappears on the next bind.
 */
package com.elmetia.item;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.cache.ItemImageLoader;
import com.elmetia.core.AppContextHolder;
import com.elmetia.core.ChatItem;
import com.elmetia.core.DataModel;
import com.elmetia.core.base.ClickListener;
import com.elmetia.core.base.ClickableListener;
import com.elmetia.core.base.PageUtils;
import com.elmetia.manager.ImageManager;
import com.elmetia.model.AnswerItem;
import com.elmetia.model.ReplyModel;
import com.elmetia.model.UserProfile;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;
import com.elmetia.topic.TopicImageLoader;
import com.elmetia.widget.KTEmojiText;

import java.util.HashMap;
import java.util.List;

/**
 * A reply on the topic page: author, text, images, like and reply buttons and the first answers
 * to it. Actions: 3 author (UserProfile), 2/5 like and unlike, 6 row menu (on kt_item_menu),
 * 7 open its answers, 10 answer it, 8 long press on an answer ({"selectview", "replymodel"}),
 * 50 image (url). Updates: 2 like changed, 10 an answer (the AnswerItem) was deleted.
 */
public class ReplyListItem extends ChatItem {
    private ReplyModel reply;
    /**
     * Given TopicChatItem.contentWidth(), the same width passed to bindImageList for the reply's
     * images.
     */
    private TopicImageLoader contentLoader;

    public ReplyListItem(ClickableListener listener, ReplyModel reply) {
        setListener(listener);
        this.reply = reply;
        imageLoader = new ItemImageLoader(this, ImageManager.getBitmapFetcher());
        contentLoader = new TopicImageLoader(this, null, TopicChatItem.contentWidth());
    }

    @Override
    protected Object onCreateViewHolder(View view) {
        Holder holder = new Holder();
        holder.itemView = view;
        holder.avatar = (ImageView) view.findViewById(R.id.kt_item_avatar);
        holder.name = (TextView) view.findViewById(R.id.kt_item_name);
        holder.time = (TextView) view.findViewById(R.id.kt_item_time);
        holder.menu = view.findViewById(R.id.kt_item_menu);
        // The layout has a title view this item never fills, so it is hidden once when the holder
        // is made.
        view.findViewById(R.id.kt_item_title).setVisibility(View.GONE);
        holder.content = (KTEmojiText) view.findViewById(R.id.kt_item_content);
        holder.image = (ImageView) view.findViewById(R.id.kt_item_image);
        holder.images = view.findViewById(R.id.kt_item_images);
        holder.answers = (ViewGroup) view.findViewById(R.id.kt_row_sub_replies);
        holder.like = (TextView) view.findViewById(R.id.kt_row_like);
        holder.reply = (TextView) view.findViewById(R.id.kt_row_reply);
        return holder;
    }

    @Override
    protected void onBindData(Object viewHolder, boolean scrolling) {
        Holder holder = (Holder) viewHolder;
        UserProfile author = reply.getUser();
        holder.name.setText(author == null ? "" : author.nickname);
        PageUtils.loadImage(author == null ? null : author.avatarUrl, imageLoader, holder.avatar, scrolling);
        // The create time is in seconds. Multiplying by 1000L gives milliseconds in long
        // arithmetic, since a value like 1,700,000,000 times 1000 would overflow an int.
        holder.time.setText(Tools.formatTime(holder.itemView.getContext(), reply.getCreateTime() * 1000L));
        // A removed reply always shows the removed notice, even when its content is empty.
        if (reply.isRemoved()) {
            holder.content.setVisibility(View.VISIBLE);
            holder.content.setText(R.string.kt_content_already_removed);
        } else {
            TopicChatItem.setTextOrHide(holder.content, reply.getContent());
        }
        PageUtils.bindImageList(reply.getImages(), holder.image, holder.images, scrolling,
                TopicChatItem.contentWidth(), contentLoader, getListener());
        holder.like.setText(TopicChatItem.label(R.string.kt_like, reply.likeCount));
        // A likeState above 0 counts as liked; it marks the button selected and also picks the tap
        // action below.
        holder.like.setSelected(reply.likeState > 0);
        holder.reply.setText(TopicChatItem.label(R.string.kt_create_reply, reply.answerCount));
        bindAnswers(holder);
    }

    /** One line per answer shown under the reply: "name: text". */
    private void bindAnswers(Holder holder) {
        // The container is reused with the holder, so earlier answer lines are removed before this
        // reply's are added.
        holder.answers.removeAllViews();
        List<AnswerItem> answers = reply.answers;
        // A null answers list counts as none and hides the container.
        int count = answers == null ? 0 : answers.size();
        holder.answers.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < count; i++) {
            final AnswerItem answer = answers.get(i);
            final TextView line = new TextView(holder.answers.getContext());
            // Text size 13 is in scaled pixels; the padding of 2 is in plain pixels.
            line.setTextSize(13);
            line.setTextColor(AppContextHolder.getContext().getResources().getColor(R.color.kt_theme_secondary_textcolor));
            line.setPadding(0, 2, 0, 2);
            // An answer with no user shows as ": " followed by its text.
            line.setText((answer.user == null ? "" : answer.user.nickname) + ": " + answer.content);
            line.setOnClickListener(new ClickListener() {
                @Override
                public void onClicked(View v) {
                    // Tapping an answer line opens all the reply's answers (7), the same as a tap
                    // on the row.
                    dispatchEvent(7, reply);
                }
            });
            line.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("selectview", line);
                    map.put("replymodel", answer);
                    // The map carries the pressed line and its AnswerItem under the keys
                    // "selectview" and "replymodel".
                    dispatchEvent(8, map);
                    return true;
                }
            });
            holder.answers.addView(line);
        }
        // The more line appears only when the total exceeds the answers held. With 2 held and
        // answerCount 5, it shows the label with {0} replaced by 5.
        if (reply.answerCount > count) {
            TextView more = new TextView(holder.answers.getContext());
            more.setTextSize(13);
            more.setTextColor(AppContextHolder.getContext().getResources().getColor(R.color.kt_row_tag));
            more.setText(AppContextHolder.getContext().getString(R.string.kt_row_sub_reply_more).replace("{0}", String.valueOf(reply.answerCount)));
            more.setOnClickListener(new ClickListener() {
                @Override
                public void onClicked(View v) {
                    dispatchEvent(7, reply);
                }
            });
            holder.answers.addView(more);
        }
    }

    @Override
    protected void onBindListeners(Object viewHolder) {
        Holder holder = (Holder) viewHolder;
        holder.avatar.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                // getUser() is dispatched as it is, even when null.
                dispatchEvent(3, reply.getUser());
            }
        });
        holder.itemView.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                dispatchEvent(7, reply);
            }
        });
        holder.reply.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                dispatchEvent(10, reply);
            }
        });
        holder.like.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                // A liked reply dispatches 5 and an unliked one 2; likeState itself is not changed
                // here.
                dispatchEvent(reply.likeState > 0 ? 5 : 2, reply);
            }
        });
        holder.menu.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                dispatchEvent(6, reply);
            }
        });
    }

    @Override
    public void onEvent(int event, int position, Object tag) {
        // The count drops only when the tag was in the list, so deleting the same answer a second
        // time leaves it unchanged. With answers null, nothing happens.
        if (event == 10 && reply.answers != null && reply.answers.remove(tag)) {
            reply.answerCount--;
        }
    }

    @Override
    public DataModel getData() {
        return reply;
    }

    @Override
    public String getIdentifier() {
        return reply.getKey();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.kt_row_reply;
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
        View menu;
        KTEmojiText content;
        ImageView image;
        View images;
        ViewGroup answers;
        TextView like;
        TextView reply;
    }
}
