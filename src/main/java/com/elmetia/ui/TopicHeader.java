/*
 * Builds and keeps one standalone header view for a topic page. init inflates the layout, creates
 * the Holder, tags the view with it, wires the listeners and binds once; refresh and bindTopic
 * later rebind that same holder, and do nothing before init. Binding fills the author, time, a
 * locked or highlighted tag, the text, images, video, the vote block and the counts from the
 * current TopicItem. voteItems keeps one VoteListItem per option so that ticks survive rebinds.
 * The vote button joins the ticked option ids, and onEvent with code 2 clears the shared voting
 * flag and updates the vote counts before rebinding.
 */
package com.elmetia.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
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
import com.elmetia.item.TopicChatItem;
import com.elmetia.item.VoteListItem;
import com.elmetia.manager.ImageManager;
import com.elmetia.model.TopicItem;
import com.elmetia.model.UserProfile;
import com.elmetia.model.VoteOption;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;
import com.elmetia.topic.TopicImageLoader;
import com.elmetia.widget.KTEmojiText;

import java.util.ArrayList;

/**
 * The topic itself at the head of the topic page: author, title, text, images, video, its vote
 * and its counts. Actions: 1005 author (UserProfile), 1008 menu (on kt_item_menu), 1010 vote (the
 * chosen option ids joined by ","), 50 image (url). Updates: 1 counts or flags changed, 2 the vote
 * was answered (position 1 sent, 0 failed).
 */
public class TopicHeader extends ChatItem {
    /** The vote button; the page disables it while a vote is being sent. */
    public View voteButton;

    /**
     * Replaced by bindTopic. The listeners read this field when clicked, so clicks after a rebind
     * refer to the new topic.
     */
    private TopicItem topic;
    private View view;
    private Holder holder;
    private TopicImageLoader contentLoader;
    /**
     * Matches topic.voteOptions by index: entry i is the item for option i. Its size decides in
     * bindVote whether earlier ticks are carried over.
     */
    private final ArrayList<VoteListItem> voteItems = new ArrayList<VoteListItem>();

    public TopicHeader(TopicItem topic, ClickableListener listener) {
        setListener(listener);
        this.topic = topic;
        imageLoader = new ItemImageLoader(this, ImageManager.getBitmapFetcher());
        contentLoader = new TopicImageLoader(this, null, TopicChatItem.contentWidth());
    }

    /** Builds the header's view. */
    public void init() {
        // Inflated without a parent; the view reaches the page only through getView.
        view = LayoutInflater.from(AppContextHolder.getContext()).inflate(getLayoutId(), null);
        holder = (Holder) onCreateViewHolder(view);
        // Stores the holder as the view's tag, the same kind of object isValidHolder accepts.
        view.setTag(holder);
        voteButton = holder.voteButton;
        onBindListeners(holder);
        onBindData(holder, false);
    }

    public View getView() {
        return view;
    }

    /** Shows another (freshly loaded) instance of the topic. */
    public void bindTopic(TopicItem topic) {
        this.topic = topic;
        // Emptying the list makes the next bindVote see a size mismatch whenever the new topic has
        // options, so ticks from the old instance are not carried over.
        voteItems.clear();
        refresh(true);
    }

    /** Binds the topic into the header again. */
    public void refresh(boolean countsChanged) {
        if (holder != null) {
            onBindData(holder, false);
        }
    }

    @Override
    protected Object onCreateViewHolder(View view) {
        Holder holder = new Holder();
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
        holder.voteOptions = (ViewGroup) view.findViewById(R.id.kt_row_vote_options);
        holder.voteButton = (TextView) view.findViewById(R.id.kt_row_vote_button);
        holder.like = (TextView) view.findViewById(R.id.kt_row_like);
        holder.reply = (TextView) view.findViewById(R.id.kt_row_reply);
        return holder;
    }

    @Override
    protected void onBindData(Object viewHolder, boolean scrolling) {
        Holder holder = (Holder) viewHolder;
        UserProfile author = topic.author;
        holder.name.setText(author == null ? "" : author.nickname);
        // Unlike list rows, the header always loads as not scrolling.
        PageUtils.loadImage(author == null ? null : author.avatarUrl, imageLoader, holder.avatar, false);
        // Uses the view from init, so binding needs init to have run; createTime is in seconds and
        // is scaled to milliseconds.
        holder.time.setText(Tools.formatTime(view.getContext(), topic.createTime * 1000L));
        // A locked topic shows the locked label even if it is also highlighted.
        if (topic.locked) {
            holder.tag.setVisibility(View.VISIBLE);
            holder.tag.setText(R.string.kt_row_locked);
        } else if (topic.highlighted) {
            holder.tag.setVisibility(View.VISIBLE);
            holder.tag.setText(R.string.kt_recommended_topics);
        } else {
            holder.tag.setVisibility(View.GONE);
        }
        TopicChatItem.setTextOrHide(holder.title, topic.title);
        TopicChatItem.setTextOrHide(holder.content, topic.content);
        PageUtils.bindImageList(topic.getImageUrls(), holder.image, holder.images, false, TopicChatItem.contentWidth(),
                contentLoader, getListener());
        TopicChatItem.bindVideo(holder.video, topic, false);
        bindVote(holder);
        holder.like.setText(TopicChatItem.label(R.string.kt_like, topic.likeCount));
        holder.like.setSelected(topic.liked);
        holder.reply.setText(TopicChatItem.label(R.string.kt_create_reply, topic.replyCount));
    }

    private void bindVote(Holder holder) {
        // Option views are rebuilt on every bind, and new VoteListItem objects replace the old
        // ones.
        holder.voteOptions.removeAllViews();
        ArrayList<VoteOption> options = topic.voteOptions;
        int count = options == null ? 0 : options.size();
        boolean voted = !TextUtils.isEmpty(topic.myVote);
        // Ticks carry over only when the option count matches the item count from the last bind.
        // With 3 items and 3 options, ticks are kept by index; with 3 items and 4 options, the
        // list starts over empty.
        boolean keep = voteItems.size() == count;
        if (!keep) {
            voteItems.clear();
        }
        for (int i = 0; i < count; i++) {
            VoteListItem item = new VoteListItem(options.get(i), voted);
            // A rebind keeps what the user ticked; after voting the user's own options show ticked.
            item.setChecked(keep && voteItems.get(i).isChecked() || voted && isMyVote(options.get(i).id));
            // When keeping, the slot is overwritten so the list stays the same length as the
            // options.
            if (keep) {
                voteItems.set(i, item);
            } else {
                voteItems.add(item);
            }
            holder.voteOptions.addView(item.getView(null, false));
        }
        holder.voteOptions.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        holder.voteButton.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        holder.voteButton.setText(voted ? R.string.kt_row_voted : R.string.kt_row_vote);
        // Disabled once the user has voted, and also while any vote is being sent, because
        // VoteListItem.voting is a static flag shared by every header.
        holder.voteButton.setEnabled(!voted && !VoteListItem.voting);
    }

    /**
     * myVote holds option ids joined by ","; for example, "a,c" matches options a and c but not b.
     * Callers make sure myVote is non-empty first, since split on null would throw.
     */
    private boolean isMyVote(String optionId) {
        for (String id : topic.myVote.split(",")) {
            if (id.equals(optionId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onBindListeners(Object viewHolder) {
        Holder holder = (Holder) viewHolder;
        holder.avatar.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                dispatchEvent(1005, topic.author);
            }
        });
        holder.menu.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                dispatchEvent(1008, topic);
            }
        });
        holder.voteButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                // Walks voteItems in option order. Ticks on the first and third of options with
                // ids 7, 8 and 9 send "7,9", and with nothing ticked no event is sent.
                StringBuilder chosen = new StringBuilder();
                for (VoteListItem item : voteItems) {
                    if (item.isChecked()) {
                        if (chosen.length() > 0) {
                            chosen.append(',');
                        }
                        chosen.append(item.getOption().id);
                    }
                }
                if (chosen.length() > 0) {
                    dispatchEvent(1010, chosen.toString());
                }
            }
        });
    }

    @Override
    public void onEvent(int event, int position, Object tag) {
        // Code 2 always clears the voting flag, whether or not the vote went through; any other
        // code only rebinds.
        if (event == 2) {
            VoteListItem.voting = false;
            if (position == 1) {
                // The server's answer holds the counts after this vote, when it sends them.
                if (tag instanceof TopicItem && ((TopicItem) tag).voteOptions != null) {
                    topic.voteOptions = ((TopicItem) tag).voteOptions;
                } else {
                    // countMyVote reads topic.myVote, so the new vote is counted only if myVote
                    // already holds the chosen ids when this event arrives.
                    countMyVote();
                }
            }
        }
        refresh(true);
    }

    /** Adds the user's vote to the chosen options' counts. */
    private void countMyVote() {
        // Without options or without a vote there is nothing to count, and this also keeps
        // isMyVote from splitting a null string.
        if (topic.voteOptions == null || TextUtils.isEmpty(topic.myVote)) {
            return;
        }
        for (VoteOption option : topic.voteOptions) {
            if (isMyVote(option.id)) {
                option.count++;
            }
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
        return R.layout.kt_row_topic_header;
    }

    @Override
    protected boolean isValidHolder(Object data) {
        return data instanceof Holder;
    }

    /**
     * Typed views found once in onCreateViewHolder; tag holds the locked or recommended label.
     */
    static class Holder {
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
        ViewGroup voteOptions;
        TextView voteButton;
        TextView like;
        TextView reply;
    }
}
