/*
 * Shows one topic as a list whose header rows are a reward campaign row, a vote campaign row and
 * the topic itself, followed by paged replies, and routes every tap on those rows to report,
 * delete, like, vote, menu, gallery or editor actions. Control runs initViews, then loadTopic,
 * then, when the topic carries reward topics, loadRewardStatus, then refreshHeaders, which adds
 * the header rows and only then starts loadReplies. Two topic objects are kept: topic is the
 * latest fetched copy, and previousTopic is the one it replaced, which broadcast events adjust
 * before the header is refreshed. The pullRefreshing and replyLoading flags are shared by the
 * topic and reply callbacks to decide who hides the loading view and whether another reply request
 * may start.
 */
package com.elmetia.collection.detail;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kryptanium.event.Event;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestAdapter;
import com.kryptanium.plugin.KTPlugin;
import com.kryptanium.plugin.KTPluginError;
import com.kryptanium.plugin.KTPluginExecutor;
import com.kryptanium.plugin.sns.KTSNS;
import com.kryptanium.util.SysUtils;
import com.kryptanium.util.bitmap.BatchDownloadListener;
import com.kryptanium.util.bitmap.BitmapUtil;
import com.elmetia.topic.DraftManager;
import com.elmetia.topic.TopicDraft;
import com.elmetia.topic.api.ContentApi;
import com.elmetia.core.AppContextHolder;
import com.elmetia.core.ChatAdapter;
import com.elmetia.core.ChatItem;
import com.elmetia.core.Constants;
import com.elmetia.core.FeatureSwitch;
import com.elmetia.core.reward.RewardApi;
import com.elmetia.core.base.BaseChatPage;
import com.elmetia.core.base.ClickListener;
import com.elmetia.core.base.ClickableListener;
import com.elmetia.core.base.HeaderFactory;
import com.elmetia.core.base.PageUtils;
import com.elmetia.core.base.PopupMenuParams;
import com.elmetia.core.base.ScreenMetrics;
import com.elmetia.data.reply.ReplyListResult;
import com.elmetia.fragment.BaseFragment;
import com.elmetia.item.ReplyListItem;
import com.elmetia.item.VoteListItem;
import com.elmetia.login.LoginManager;
import com.elmetia.media.ImageCache;
import com.elmetia.model.AnswerItem;
import com.elmetia.model.ContentItem;
import com.elmetia.model.FeatureFlags;
import com.elmetia.model.PageResult;
import com.elmetia.model.PhotoItem;
import com.elmetia.model.ReplyModel;
import com.elmetia.model.RewardModel;
import com.elmetia.model.SessionSync;
import com.elmetia.model.TopicExtra;
import com.elmetia.model.TopicItem;
import com.elmetia.model.UserProfile;
import com.elmetia.open.KTError;
import com.elmetia.open.KTRewardItem;
import com.elmetia.pagination.request.base.PageParams;
import com.elmetia.profile.page.ProfileView;
import com.elmetia.promotion.KTPromoteManager;
import com.elmetia.promotion.KTPromotePosition;
import com.elmetia.sdk.R;
import com.elmetia.share.ShareContent;
import com.elmetia.share.ShareHelper;
import com.elmetia.tools.EventTracker;
import com.elmetia.tools.Tools;
import com.elmetia.dialog.DialogHelper;
import com.elmetia.ui.TopicHeader;
import com.elmetia.widget.KTCompoundText;
import com.elmetia.widget.PressEffectListener;
import com.elmetia.widget.PullRefreshView;
import com.elmetia.widget.menu.PopupMenu;
import com.elmetia.widget.menu.PopupMenu2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 话题回复页面
 */
@TargetApi(5)
public class TopicReplyPage extends BaseChatPage implements ClickableListener {

    /**
     * Starts as the "model" passed in and is replaced by each successful fetch; a failed fetch and
     * onDestroy set it to null, which several click handlers test before acting.
     */
    private TopicItem topic;
    /**
     * The topic object that was current before the latest successful fetch; it stays null until
     * one fetch succeeds, and the like, favorite, lock and highlight events change counts and
     * flags on it.
     */
    private TopicItem previousTopic;
    /**
     * Backs the reply adapter: a first-page load replaces it, and each later page appends its rows
     * to it.
     */
    private ArrayList<ChatItem> replyItems;
    /**
     * Built lazily by refreshHeaders and reused on later refreshes; showRemovedState and onDestroy
     * null it, so the next refreshHeaders builds a new one.
     */
    private TopicHeader topicHeader;
    /**
     * Taken from "source_draft"; the reply editor reuses it only while its status is 0, and
     * otherwise gets a new draft made from the topic.
     */
    private TopicDraft draft;
    /**
     * When set, loadTopic cancels this request's task before it starts a new fetch.
     */
    private KTNetRequest netRequest;
    /**
     * The floating reply button; it is visible only while the topic allows replies, and it slides
     * out and in on the scroll events.
     */
    private TextView addButton;

    /**
     * Header row that offers share rewards; it is inflated once and reused on refresh, and it is
     * null again after removeRewardCampaign or showRemovedState.
     */
    private View rewardCampaignView;
    /**
     * Header row for an ongoing vote, inflated from the same layout as the reward row with its
     * title and share button hidden.
     */
    private View voteCampaignView;
    /**
     * Static, so it is shared by every instance of this page; onDestroy sets it to null.
     */
    public static CheckBox campaignCheckBox;
    private ListView replyListView;
    final KTPromotePosition replyAdPosition = KTPromoteManager.positionById("ad_reply_list");
    /**
     * True while a reply request started by onPageLoad is in flight, so a second paging call does
     * not start a duplicate; the reply callback resets it.
     */
    private boolean replyLoading = false;
    /**
     * Set once in the constructor; it gates both the reward campaign row, whose click shares, and
     * the share action in the title bar.
     */
    private boolean shareEnabled;
    /**
     * Set by onPullRefresh; the next topic failure or reply callback clears it instead of calling
     * hideLoading, since a pull refresh shows no loading view (onPageLoad skips showLoading while
     * it is set).
     */
    private boolean pullRefreshing;
    /**
     * Read from the "standalone-mode" intent extra and handed to the title bar config.
     */
    private boolean standaloneMode;

    /**
     * @param data 参数：model,source_draft 类型：TopicItem,
     *            TopicDraft
     */
    public TopicReplyPage(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent, data);
        // The data values are cast without a check, so a value of the wrong type throws
        // ClassCastException; a missing key leaves the field null.
        topic = (TopicItem) data.get("model");
        draft = (TopicDraft) data.get("source_draft");
        // A null intent counts as not standalone.
        standaloneMode = intent != null ? intent.getBooleanExtra("standalone-mode", false) : false;
        // Region 0 asks KTSNS for "China" plugins and any other region for "International" ones;
        // only plugins that support the "postStatus" action are returned.
        ArrayList<KTPlugin> plugins = KTSNS.pluginsWithActionSupported(context, "postStatus", FeatureSwitch
                .getRegion() == 0 ? "China" : "International");
        // A null or empty plugin list turns sharing off, which also hides the reward campaign row
        // and the share action.
        shareEnabled = (plugins != null && !plugins.isEmpty());
    }

    @Override
    protected void configure(BaseFragment.ControllerConfig conf) {
        super.configure(conf);
        // The layout must contain the reply list, the add button and the pull-refresh group, since
        // later code looks them up by these ids and casts them.
        conf.layoutId = R.layout.kryptanium_topicreply_layout;
        conf.pageType = 1;
        conf.refreshable = true;
        conf.hasFooter = true;
        conf.pageName = "topic";
        conf.showTitleBar = true;
    }

    @Override
    protected String[] getEventNames() {
        // Events the base page subscribes this page to; "kt.createdreply" and "kt.deletedreply"
        // are not listed and are only observed once onClick or onReplyDeleted registers them.
        return new String[] {
            "kt.deletedtopic",
            "kt.scrollup",
            "kt.scrolldown",
            "kt.likedtopic",
            "kt.unlikedtopic",
            "kt.favoritedtopic",
            "kt.unfavoritedtopic",
            "kt.likedreply",
            "kt.unlikedreply",
            "kt.login",
            "kt.reportedtopic",
            "kt.reportedreply",
            "kt.locktopicchange",
            "kt.highlighttopicchange",
            "kt.unhighlighttopicchange",
        };
    }

    @Override
    protected void initViews(Context context, View view) {
        // Binds the reply list before starting the topic fetch; header rows and replies are added
        // later, when the fetch callbacks run.
        super.initViews(context, view);
        replyListView = (ListView) view.findViewById(R.id.kryptanium_topicrepley_listview);
        addButton = (TextView) view.findViewById(R.id.kryptanium_topic_addbutton);
        bindListView(replyListView);
        loadTopic();
    }

    private void updateAddButton() {
        // Shows the button with a slide-in when the topic allows replies; otherwise hides it
        // outright with no animation.
        if (topic.isReplyEnabled()) {
            addButton.setVisibility(View.VISIBLE);

            // The language tag is compared in iOS style: "zh-Hans" gets 16sp text and every other
            // language gets 12sp, since setTextSize with a float takes scaled pixels.
            String lange = SysUtils.iOSStyleLanguage(AppContextHolder.getContext());
            if (!lange.equals("zh-Hans")) {
                addButton.setTextSize(12f);
            }
            else {
                addButton.setTextSize(16f);
            }

            Animation inAnim = AnimationUtils.loadAnimation(getContext(), R.anim.kryptanium_bottom_in);
            // The overshoot interpolator carries the button slightly past its resting place before
            // it settles back.
            inAnim.setInterpolator(new OvershootInterpolator());
            Animation.AnimationListener listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation inAnimation) {
                    // Re-enables the button when the slide-in starts, because the scroll-up
                    // slide-out disables it when it ends.
                    if (addButton != null) {
                        addButton.setEnabled(true);
                        addButton.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                }
            };
            inAnim.setAnimationListener(listener);
            addButton.startAnimation(inAnim);
        }
        else {
            addButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onShow(Context context) {
        super.onShow(context);
        // The scroll observers exist only while the page is shown, so a hidden page never slides
        // its button in response to another page's scrolling.
        NotificationCenter.addObserver(this, "kt.scrollup");
        NotificationCenter.addObserver(this, "kt.scrolldown");
    }

    @Override
    public void onHide(Context context) {
        super.onHide(context);
        NotificationCenter.removeObserver(this, "kt.scrollup");
        NotificationCenter.removeObserver(this, "kt.scrolldown");
    }

    @Override
    public void onDestroy(Context context) {
        // Drops the topic, the reply list and the header before the base teardown; callbacks that
        // arrive later test isDestroyed or topic before they touch these.
        topic = null;
        if (replyItems != null) {
            replyItems.clear();
            replyItems = null;
        }
        topicHeader = null;
        campaignCheckBox = null;
        super.onDestroy(context);
    }

    /**
     * 初始化话题头部列表项(话题内容、打赏提示、投票提示)并加载回复
     *
     * @param contentView
     */
    private void refreshHeaders(View contentView) {
        final Activity activity = (Activity) getContext();
        // The header is created once and then reused; the caller binds the fresh topic to it after
        // this method returns.
        if (topicHeader == null) {
            topicHeader = new TopicHeader(topic, this);
            topicHeader.init();
        }

        final ListView listView = (ListView) contentView.findViewById(R.id.kryptanium_topicrepley_listview);

        // The reward row needs both reward info and a share plugin; its icons are downloaded
        // first, and header rows and replies are only added inside the download callback, so
        // replies wait for the icons.
        if (this.topic.rewardInfo != null && shareEnabled) {
            int rewardSize = this.topic.rewardInfo.rewards.size();
            String[] icons = new String[rewardSize];
            // Each reward icon URL is turned into a thumbnail URL, ICON_SIZE pixels on each side.
            for (int i = 0; i < rewardSize; i++) {
                icons[i] = EventTracker.getThumbnailUrl(this.topic.rewardInfo.rewards.get(i).getIcon(),
                        Constants.ICON_SIZE, Constants.ICON_SIZE);
            }

            BitmapUtil.batchDownload(icons, ImageCache.defaultCache(), new BatchDownloadListener() {
                @Override
                public void onDownloadFinished(String[] urls, Bitmap[] images) {
                    // The download can finish after the page has closed, and then nothing is
                    // touched.
                    if (!isDestroyed()) {
                        // The vote row is removed before the reward row is shown and added again
                        // after it, and the topic header is removed and added last, so header rows
                        // always sit in the order reward, vote, topic.
                        removeVoteCampaign();
                        showRewardCampaign(urls, images);
                        showVoteCampaign();
                        listView.removeHeaderView(topicHeader.getView());
                        // Passing false as isSelectable keeps the topic header from being
                        // selectable as a list item.
                        listView.addHeaderView(topicHeader.getView(), null, false);
                        // Replies load only after every header row is in place.
                        loadReplies();
                    }
                }

                @Override
                public void onDownloadFailed(String[] urls) {
                    // Without icons the campaign shows the default one, and the topic and replies
                    // still load.
                    onDownloadFinished(urls, new Bitmap[urls.length]);
                }
            });
        }
        else {
            // Without a reward row, any old reward row is detached and the vote row is shown or
            // hidden on its own.
            listView.removeHeaderView(topicHeader.getView());
            if (null != this.rewardCampaignView) {
                listView.removeHeaderView(this.rewardCampaignView);
            }
            showVoteCampaign();

            // Adding the header again at the end places it below the vote row.
            listView.removeHeaderView(topicHeader.getView());
            listView.addHeaderView(topicHeader.getView(), null, false);
            loadReplies();
        }
    }

    /**
     * 移除打赏提示
     */
    private void removeRewardCampaign() {
        // Nulling the field makes the next showRewardCampaign inflate a new row and attach its
        // listeners and header again.
        if (rewardCampaignView != null) {
            ListView listView = (ListView) getContentView().findViewById(R.id.kryptanium_topicrepley_listview);
            listView.removeHeaderView(rewardCampaignView);
            rewardCampaignView = null;
        }
    }

    /**
     * Fills the reward row from the downloaded icons; images holds one entry per reward in the
     * same order, and a failed download passes all nulls.
     */
    private void showRewardCampaign(String[] urls, Bitmap[] images) {
        final Activity activity = (Activity) getContext();
        boolean createdBefore = false;
        if (rewardCampaignView == null) {
            rewardCampaignView = activity.getLayoutInflater().inflate(R.layout.kt_topic_sharecampaign, null);
        }
        else {
            createdBefore = true;
        }
        Bitmap icon = null;
        // The row icon is the first non-null bitmap; with images [null, b1, b2] it is b1, and with
        // all nulls the default reward drawable is used.
        int rewardSize = this.topic.rewardInfo.rewards.size();
        for (int i = 0; i < rewardSize; i++) {
            icon = images[i];
            if (icon != null) {
                break;
            }
        }
        ImageView imageView = (ImageView) rewardCampaignView.findViewById(R.id.kt_icon);
        if (icon != null) {
            imageView.setImageBitmap(icon);
        }
        else {
            imageView.setImageResource(R.drawable.kryptanium_icon_reward);
        }
        // Builds "<label> " and then, for each reward, an image key when it has an icon, then the
        // name, 'x' and the value, with ", " between rewards.
        StringBuilder sb = new StringBuilder();
        sb.append(activity.getString(R.string.kt_campaign_rewards) + " ");
        HashMap<String, Bitmap> imagesMap = new HashMap<String, Bitmap>();
        for (int i = 0; i < rewardSize; i++) {
            icon = images[i];
            if (icon != null) {
                // The key is i plus the current time in milliseconds as text: at time 1000, reward
                // A×5 with an icon and B×2 without one give "1000Ax5, Bx2" with map {"1000":
                // iconA}, and KTCompoundText draws the mapped bitmap where its key appears.
                String identifier = String.valueOf(i + System.currentTimeMillis());
                sb.append(identifier);
                imagesMap.put(identifier, icon);
            }
            KTRewardItem rewardItem = this.topic.rewardInfo.rewards.get(i);
            sb.append(rewardItem.getName());
            sb.append('x');
            sb.append(rewardItem.getValue());
            if (i < rewardSize - 1) {
                sb.append(", ");
            }
        }
        KTCompoundText contenTextView = (KTCompoundText) rewardCampaignView.findViewById(R.id.kt_content);
        contenTextView.setTextImageMap(imagesMap);
        contenTextView.setImageText(sb.toString());

        TextView tv = (TextView) rewardCampaignView.findViewById(R.id.kt_item_time);
        String hint = getContext().getResources().getString(R.string.kt_campaign_remain) + " ";
        // The time shows only when it is not negative and the formatter returns text; otherwise
        // the view goes INVISIBLE, so it keeps its space in the layout.
        long time = this.topic.rewardInfo.remainTime;
        String timeText = Tools.formatRemainingTime(time);
        if (time >= 0 && timeText != null) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(hint + timeText);
        }
        else {
            tv.setVisibility(View.INVISIBLE);
        }

        // Listeners and the list header are attached only when the row was just inflated, so a
        // refresh neither adds the row twice nor stacks listeners.
        if (!createdBefore) {
            rewardCampaignView.setOnTouchListener(new PressEffectListener());
            rewardCampaignView.setOnClickListener(new ClickListener() {

                @Override
                public void onClicked(View v) {
                    // Tapping the reward row starts the same share flow as the title bar's share
                    // action.
                    shareTopic();
                }
            });
            ((ListView) getContentView().findViewById(R.id.kryptanium_topicrepley_listview))
                    .addHeaderView(rewardCampaignView);
        }
    }

    /**
     * 显示投票提示
     */
    private void showVoteCampaign() {
        // hintType 2 returns at once and leaves any existing row as it is.
        if (this.topic.hintType == 2) {
            return;
        }
        else if (this.topic.hintType == 1) {
            // hintType 1 shows the row only while voteInfo exists and has time left; otherwise the
            // row is removed.
            if (this.topic.voteInfo == null || this.topic.voteInfo.remainingTime <= 0) {
                removeVoteCampaign();
                return;
            }
        }
        else if (this.topic.hintType == 0) {
            // hintType 0 removes the row, and any other value falls through and shows it.
            removeVoteCampaign();
            return;
        }
        Activity activity = (Activity) getContext();
        boolean createdBefore = false;
        if (this.voteCampaignView == null) {
            this.voteCampaignView = activity.getLayoutInflater().inflate(R.layout.kt_topic_sharecampaign, null);
        }
        else {
            createdBefore = true;
        }
        // The shared layout's title, share button and button text are hidden, so the vote row
        // shows only the icon, the text and the time.
        TextView sharecampaignButton = (TextView) this.voteCampaignView.findViewById(R.id.kt_item_title);
        sharecampaignButton.setVisibility(View.GONE);

        sharecampaignButton = (TextView) this.voteCampaignView.findViewById(R.id.kt_item_sharecampaign_button);
        sharecampaignButton.setVisibility(View.GONE);

        sharecampaignButton = (TextView) this.voteCampaignView.findViewById(R.id.kt_item_sharecampaign_button_text);
        sharecampaignButton.setVisibility(View.GONE);

        ImageView imageView = (ImageView) this.voteCampaignView.findViewById(R.id.kt_icon);
        imageView.setImageResource(R.drawable.kryptanium_icon_vote);
        imageView.setBackgroundResource(R.color.kt_theme_color);
        KTCompoundText contenTextView = (KTCompoundText) this.voteCampaignView.findViewById(R.id.kt_content);
        Context context = AppContextHolder.getContext();
        // The ongoing-vote string is formatted with the topic's vote count, in the same way
        // updateVoteText rebuilds it after a vote.
        String hintText = context.getString(R.string.kt_vote_is_ongoing);
        hintText = EventTracker.formatText(hintText, new Object[] {
            EventTracker.formatNumber(this.topic.voteCount + "", 3)
        });
        contenTextView.setImageText(hintText);
        TextView tv = (TextView) this.voteCampaignView.findViewById(R.id.kt_item_time);
        String hint = getContext().getResources().getString(R.string.kt_campaign_remain) + " ";
        // Remaining time follows the same rule as the reward row: it is shown only when not
        // negative and formattable.
        long time = this.topic.voteInfo.remainingTime;
        String timeText = Tools.formatRemainingTime(time);
        if (time >= 0 && timeText != null) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(hint + timeText);
        }
        else {
            tv.setVisibility(View.INVISIBLE);
        }

        // The row is added to the list only when it was just inflated; a reused row already sits
        // in the list.
        if (!createdBefore) {
            ((ListView) getContentView().findViewById(R.id.kryptanium_topicrepley_listview))
                    .addHeaderView(voteCampaignView);
        }
    }

    /**
     * 移除投票提示
     */
    private void removeVoteCampaign() {
        // Nulling the field makes the next showVoteCampaign inflate a fresh row, which is how
        // refreshHeaders moves it below the reward row.
        if (this.voteCampaignView != null) {
            ListView listView = ((ListView) getContentView().findViewById(R.id.kryptanium_topicrepley_listview));
            listView.removeHeaderView(voteCampaignView);
            voteCampaignView = null;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // What 1 is posted 300 ms after every reply load finishes; it plays a scale animation on
        // the reward row's share button when that row exists, and the message still goes on to the
        // base handler.
        switch (msg.what) {
            case 1: {
                if (rewardCampaignView != null) {
                    Animation anim = AnimationUtils.loadAnimation(rewardCampaignView.getContext(),
                            R.anim.kt_button_scale);
                    TextView sharecampaignButton = (TextView) rewardCampaignView
                            .findViewById(R.id.kt_item_sharecampaign_button);
                    sharecampaignButton.startAnimation(anim);
                }
            }
                break;
        }
        return super.handleMessage(msg);
    }

    /**
     * 拉取当前话题数据
     */
    private void loadTopic() {
        if (this.netRequest != null) {
            this.netRequest.getTask().cancel();
        }
        // With no topic there is nothing to fetch, so pending requests are cleared instead.
        if (topic != null) {
            // loading topic data
            addRequest(ContentApi.getTopic(this.topic.id, new KTNetRequestAdapter() {
                @Override
                public void onNetRequestComplete(KTNetRequest connector, boolean isSucceed, Object result,
                        Object failure) {
                    if (!isDestroyed()) {
                        if (isSucceed) {
                            // On success the old object moves to previousTopic and the fetched one
                            // becomes topic.
                            previousTopic = topic;
                            topic = (TopicItem) result;
                            // When the topic lists reward topics, the header refresh waits until
                            // loadRewardStatus has their status, and that method then runs the
                            // same four steps.
                            if (topic.extra != null && topic.extra.rewardTopics != null
                                    && topic.extra.rewardTopics.size() > 0) {
                                loadRewardStatus(topic.extra.rewardTopics);
                            }
                            else {
                                // refreshHeaders runs before bindTopic because it is what creates
                                // topicHeader the first time.
                                refreshHeaders(getContentView());
                                updateFavoriteState(false);
                                topicHeader.bindTopic(topic);
                                updateAddButton();
                            }
                        }
                        else {
                            // On failure the pull indicator is finished, the loading view hidden
                            // or the pull flag cleared, the error state shown and the topic
                            // dropped.
                            View content = getContentView();
                            PullRefreshView pullRefreshView = (PullRefreshView) content
                                    .findViewById(R.id.kryptanium_pull_refresh_viewgroup);
                            pullRefreshView.onRefreshComplete();
                            if (pullRefreshing) {
                                pullRefreshing = false;
                            }
                            else {
                                hideLoading();
                            }
                            showError();
                            topic = null;

                            KTError error = (KTError) failure;
                            // The failure is cast to KTError; code 150103 also strips all headers
                            // and replies through showRemovedState.
                            if (error.code == 150103) {
                                showRemovedState();
                            }
                            PageUtils.showErrorToast(failure);
                        }
                    }
                }
            }));
        }
        else {
            clearRequests();
        }
    }

    /**
     * 拉取奖励话题的状态
     * 
     * @param rewardTopics
     */
    private void loadRewardStatus(final ArrayList<TopicItem> rewardTopics) {
        // Joins the ids with commas and trims the trailing comma: ids 7, 9 and 12 give "7,9,12,",
        // then "7,9,12"; a null or empty list gives "".
        int size = rewardTopics == null ? 0 : rewardTopics.size();
        String tids = "";
        for (int i = 0; i < size; i++) {
            long tid = rewardTopics.get(i).id;
            tids = tids + tid + ",";
        }
        if (tids.length() > 0) {
            tids = tids.substring(0, tids.length() - 1);
        }
        // Copied into a final local so the callback loops over the same number of topics.
        final int count = size;
        addRequest(ContentApi.getRewardTopics(tids, (PageParams) null, new KTNetRequestAdapter() {

            @Override
            public void onNetRequestComplete(KTNetRequest connector, boolean isSucceed, Object result, Object error) {
                // The loading view is hidden whatever the outcome.
                hideLoading();
                if (isSucceed) {
                    PageResult pageResult = (PageResult) result;
                    if (pageResult != null) {
                        ArrayList<ContentItem> rewardList = pageResult.getItems();
                        // For each reward topic, the first summary whose topicId matches gets that
                        // topic attached; every item in the result is cast to TopicItem.Summary.
                        for (int i = 0; i < count; i++) {
                            TopicItem curRewardTopic = rewardTopics.get(i);
                            int size2 = rewardList == null ? 0 : rewardList.size();
                            for (int j = 0; j < size2; j++) {
                                if (curRewardTopic.id == ((TopicItem.Summary) rewardList.get(j)).topicId) {
                                    ((TopicItem.Summary) rewardList.get(j)).attachTopic(curRewardTopic);
                                    break;
                                }
                            }
                        }
                    }
                }
                // Runs whether or not the reward status request succeeded, so headers, favorite
                // state and the add button are always refreshed once the topic is loaded, unless
                // the page has closed meanwhile.
                if (!isDestroyed()) {
                    refreshHeaders(getContentView());
                    updateFavoriteState(false);
                    topicHeader.bindTopic(topic);
                    updateAddButton();
                }
            }

        }));
    }

    // show topic removed status
    private void showRemovedState() {
        // The button is disabled as well as hidden, so a running slide animation cannot make it
        // tappable again.
        if (addButton != null) {
            addButton.setEnabled(false);
            addButton.setVisibility(View.GONE);
        }

        // Each header row is detached and its field nulled, so a later refreshHeaders would build
        // them all anew.
        ListView listView = (ListView) getContentView().findViewById(R.id.kryptanium_topicrepley_listview);
        if (topicHeader != null && topicHeader.getView() != null) {
            listView.removeHeaderView(topicHeader.getView());
            topicHeader = null;
        }
        if (voteCampaignView != null) {
            listView.removeHeaderView(voteCampaignView);
            voteCampaignView = null;
        }
        if (rewardCampaignView != null) {
            listView.removeHeaderView(rewardCampaignView);
            rewardCampaignView = null;
        }
        // An adapter over a null list replaces the reply adapter before the base list state is
        // cleared, so no old reply rows stay visible.
        listView.setAdapter(new ChatAdapter(getContext(), listView, null));
        clearList();
    }

    @Override
    protected void onPageLoad() {
        // The loading view is skipped during a pull refresh, which shows its own indicator.
        if (!pullRefreshing) {
            showLoading();
        }
        // replyLoading keeps a second paging call from starting a request while one is in flight;
        // refreshHeaders calls loadReplies directly and does not check it.
        if (!this.replyLoading) {
            this.replyLoading = true;
            loadReplies();
        }
    }

    private void loadReplies() {
        // Offset, page size and page index are read when the request starts, and the index is kept
        // for the callback, so the result binds to the page that was asked for.
        int from = getOffset();
        final int pageSize = getPageSize();
        final int pageIndex = getPageIndex();
        addRequest(ContentApi.getReplies(topic.id, from, pageSize, 1, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest connector, boolean isSucceed, Object result, Object error) {
                ReplyListResult replyList = null;
                // During a pull refresh only the flag is cleared, since no loading view was shown.
                if (pullRefreshing) {
                    pullRefreshing = false;
                }
                else {
                    hideLoading();
                }
                View content = getContentView();
                PullRefreshView pullRefreshView = (PullRefreshView) content
                        .findViewById(R.id.kryptanium_pull_refresh_viewgroup);
                pullRefreshView.onRefreshComplete();

                if (isSucceed) {
                    replyList = (ReplyListResult) result;
                    // toReplyItems wraps each model in a ReplyListItem row; a null list gives no
                    // rows.
                    ArrayList<ContentItem> list = replyList.getItems();
                    ArrayList<ChatItem> items = toReplyItems(list);
                    bindReplies(items, pageIndex);
                    // Replies may be closed on a topic already loaded, so the add button is hidden
                    // again here.
                    if (topic != null && !topic.isReplyEnabled()) {
                        addButton.setVisibility(View.GONE);
                    }
                    showContent();
                }
                else {
                    // The error is cast to KTError for its description before the error state
                    // shows.
                    EventTracker.showToast(((KTError) error).description);
                    showError();
                }

                // animate the share campaign button shortly after loading
                Handler handler = getHandler();
                Message msg = handler.obtainMessage(1, 0, 0);
                handler.sendMessageDelayed(msg, 300);

                // On failure replyList is still null and the failure flag is true; the page size
                // lets the base decide whether more pages remain.
                updateLoadState(replyList, !isSucceed, pageSize);
                // Cleared last, after the page is bound, so onPageLoad can start the next page.
                replyLoading = false;
            }
        }));
    }

    private ArrayList<ChatItem> toReplyItems(ArrayList<ContentItem> list) {
        // Every item is cast to ReplyModel; a null list yields an empty, never null, list.
        int size = list == null ? 0 : list.size();
        ArrayList<ChatItem> items = new ArrayList<ChatItem>();
        for (int i = 0; i < size; i++) {
            ChatItem item = new ReplyListItem(this, (ReplyModel) list.get(i));
            items.add(item);
        }
        return items;
    }

    private void bindReplies(ArrayList<ChatItem> items, int pageIndex) {
        ChatAdapter adapter = null;
        if (replyListView != null) {
            // The first page replaces replyItems and installs a new adapter; a later page attaches
            // each row to the current adapter and appends it to replyItems.
            if (isFirstPage(pageIndex)) {
                replyItems = items;
                adapter = new ChatAdapter(getContext(), replyListView, replyItems);
                replyListView.setAdapter(adapter);
            }
            else {
                adapter = ChatAdapter.from(replyListView);
                int size = items == null ? 0 : items.size();
                for (int i = 0; i < size; i++) {
                    ChatItem item = items.get(i);
                    item.attachAdapter(adapter);
                    replyItems.add(item);
                }
                adapter.notifyChanged();
            }
        }
        updateReplyWidth(pageIndex, items.size());
        if (adapter != null) {
            adapter.notifyChanged();
        }
    }

    private void updateReplyWidth(int pageIndex, int size) {
        int listViewWidth = ScreenMetrics.pageBounds.width();
        SysUtils.px2dip(AppContextHolder.getContext(), listViewWidth);
    }

    public void onReplyDeleted(ChatItem item) {
        NotificationCenter.addObserver(this, "kt.deletedreply");
        // Both topic objects lose one reply, so the count stays right whichever one the header
        // shows; this needs previousTopic, so at least one fetch must have succeeded.
        topic.replyCount--;
        previousTopic.replyCount--;
        topicHeader.refresh(true);

        ListView listView = (ListView) getContentView().findViewById(R.id.kryptanium_topicrepley_listview);
        ChatAdapter adapter = ChatAdapter.from(listView);
        // The row is removed from the adapter directly, with no reload of the reply list.
        adapter.removeItem(item);
        adapter.notifyChanged();
    }

    @Override
    protected View createTitleBar(Context context) {
        Activity activity = (Activity) context;
        // Sets up the title bar: the favorite action with id 1, read back by updateFavoriteState,
        // and a share action when sharing is on.
        HeaderFactory.ViewConfig config = new HeaderFactory.ViewConfig();
        config.showBackButton = true;
        config.standalone = standaloneMode;
        config.hasMore = true;
        config.addAction(R.drawable.kt_icon_favorite_large, new ClickListener() {

            @Override
            public void onClicked(View v) {
                // After a failed fetch topic is null and the tap only shows a removed-content
                // toast; otherwise it toggles the favorite through TopicActionHelper, and the
                // change returns as a favorite event.
                if (topic == null) {
                    EventTracker.showToast(R.string.kt_content_already_removed);
                }
                else {
                    if (topic.favorited) {
                        TopicActionHelper.unfavoriteTopic(getContext(), topic, TopicReplyPage.this);
                    }
                    else {
                        TopicActionHelper.favoriteTopic(getContext(), topic, TopicReplyPage.this);
                    }
                }
            }
        }, 1, topic.favorited);

        // Share is added only when a plugin supports posting; isFastClick drops rapid repeat taps.
        if (shareEnabled) {
            config.addAction(R.drawable.kryptanium_icon_share, new ClickListener() {
                @Override
                public void onClicked(View v) {
                    if (topic == null) {
                        EventTracker.showToast(R.string.kt_content_already_removed);
                    }
                    else {
                        if (!Tools.isFastClick()) {
                            shareTopic();
                        }
                    }
                }
            });
        }

        return HeaderFactory.create(context, this, config);
    }

    private void shareTopic() {
        // show popup dialog, to select share destination
        ShareContent shareData = new ShareContent();
        // The share text is a template formatted with the app name, and the title, link, subject
        // and summary come from the topic.
        String shareText = getContext().getString(R.string.kt_topic_share);
        shareText = EventTracker.formatText(shareText, new Object[] {
            FeatureFlags.appName,
        });
        shareData.title = topic.title;
        shareData.text = shareText;
        shareData.url = topic.url;
        shareData.successEvent = "elmetia_sns_share_success";
        shareData.subject = topic.shareSubject;
        shareData.description = topic.shareSummary;
        // Without reward info both reward flags are true, so no reward check or reward follows the
        // share.
        shareData.skipRewardCheck = topic.rewardInfo == null;
        shareData.withoutReward = topic.rewardInfo == null;
        shareData.directShare = false;
        shareData.type = 0;
        shareData.contentId = String.valueOf(topic.id);
        ArrayList<String> images = topic.images;
        // The first topic image is used, and a non-empty media cover overrides it.
        if (images != null && !images.isEmpty()) {
            shareData.imageUrl = images.get(0);
        }
        if (topic.getMedia() != null) {
            if (!TextUtils.isEmpty(topic.getMedia().coverUrl)) {
                shareData.imageUrl = topic.getMedia().coverUrl;
            }
        }

        PopupMenuParams.Options options = new PopupMenuParams.Options();
        // The share popup is anchored to the title bar anchor at the same width, at the top right.
        options.anchor = getAnchorView();
        options.width = options.anchor.getWidth();
        options.gravity = Gravity.RIGHT | Gravity.TOP;
        options.mode = 1;
        // With rewards, a successful share asks for the share reward; if it is available, the
        // reward row is removed, the reward page opens and the reward is marked seen; if not, an
        // expiry toast shows and the row is removed.
        if (topic.rewardInfo != null) {
            shareData.callback = new KTPluginExecutor.CallbackAdapter() {
                @Override
                public void onExecutionSuccess(Object pluginResult) {
                    int requestId = RewardApi.requestShareReward(0, String.valueOf(topic.id), null, new KTNetRequestAdapter() {
                        @Override
                        public void onNetRequestComplete(KTNetRequest connector, boolean isSucceed, Object result,
                                Object error) {
                            if (isSucceed) {
                                RewardModel model = (RewardModel) result;
                                if (model.available) {
                                    removeRewardCampaign();
                                    HashMap<String, Object> data = new HashMap<String, Object>();
                                    data.put("model", model);
                                    ShareRewardPage page = new ShareRewardPage(getContext(), null, data);
                                    openPage(getContext(), page);
                                    RewardApi.markRewardSeen(model.rewardId, null);
                                }
                                else {
                                    EventTracker.showToast(R.string.kt_reward_expired);
                                    removeRewardCampaign();
                                }
                            }
                            else {
                                PageUtils.showErrorToast(error);
                            }
                        }
                    });
                    // The reward request id is handed to addRequest like every other request this
                    // page makes.
                    addRequest(requestId);
                }

                @Override
                public void onExecutionFailure(KTPluginError error) {
                }
            };
        }
        PageUtils.setPopupBounds(options);
        ShareHelper.share(this, AppContextHolder.getContext(), shareData, options);
    }

    @Override
    public int[] getClickIds() {
        // The add button is the only view routed to onClick.
        return new int[] {
            R.id.kryptanium_topic_addbutton
        };
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.kryptanium_topic_addbutton) {
            // Acts only when ensureLoggedInDefault returns true.
            if (PageUtils.ensureLoggedInDefault(this, null)) {
                // The created-reply observer is added here, so a reply posted from the editor
                // reaches onEvent and reloads this page.
                NotificationCenter.addObserver(this, "kt.createdreply");
                Context context = getContext();
                HashMap<String, Object> data = new HashMap<String, Object>();
                // The stored draft is reused only when it exists with status 0; otherwise a new
                // draft is made from the current topic.
                data.put("draft", draft == null || draft.status != 0 ? DraftManager.createTopicDraft(
                        getContext(), topic) : draft);
                openPage(context, new ReplyEditorPage(context, new Intent(), data));
            }
        }
    }

    /** A tap on the error state loads the topic and its replies again, as a pull does. */
    @Override
    protected void onReload(Context context) {
        // Shows the content first, so the error view is gone before the refresh starts.
        showContent();
        onPullRefresh();
    }

    @Override
    public void onPullRefresh() {
        super.onPullRefresh();
        // The flag is set before loadTopic, so the callbacks that follow clear it rather than hide
        // a loading view.
        pullRefreshing = true;
        loadTopic();
    }

    private void reportReply(ReplyModel replyItem) {
        if (PageUtils.ensureLoggedInDefault(this, null)) {
            HashMap<String, Object> data = new HashMap<String, Object>();
            // The report page gets the reply id, the report type "reportTopicReply" and the model
            // itself.
            data.put("reportId", replyItem.replyId);
            data.put("type", "reportTopicReply");
            data.put("model", replyItem);
            ReportClassifyPage page = new ReportClassifyPage(getContext(), null, data);
            openPage(getContext(), page);
        }
    }

    /**
     * The animate argument is false after a fetch and true when a favorite event arrives.
     */
    private void updateFavoriteState(boolean animate) {
        View anchorView = getAnchorView();
        // Id 1 is the favorite action registered in createTitleBar. The view is only touched when
        // its selection differs from the model, so the animation plays only on a real change.
        final View favoriteBtn = anchorView.findViewById(1);
        if (favoriteBtn.isSelected() != topic.favorited) {
            favoriteBtn.setSelected(topic.favorited);
            if (animate) {
                favoriteBtn.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.kryptanium_icon_scale));
            }
        }
    }

    private void confirmDeleteReply(final ChatItem reply, final ReplyModel replyItem) {
        // Nothing happens unless the user is logged in; the reply is deleted only after the user
        // confirms.
        if (!PageUtils.ensureLoggedInDefault(this, null)) {
            return;
        }
        Context context = getContext();
        DialogHelper.showConfirm(context, null, context.getString(R.string.kt_warning_delete_content),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        showLoading();
                        int requestId = ContentApi.deleteReply(replyItem.topicId, replyItem.replyId,
                                new KTNetRequestAdapter() {

                            @Override
                            public void onNetRequestComplete(KTNetRequest connector, boolean isSucceed, Object result,
                                    Object error) {
                                // On success the row leaves the list through onReplyDeleted, and
                                // "kt.deletedreply" is posted with the deleted model; on failure
                                // the error description shows as a toast.
                                hideLoading();
                                if (isSucceed) {
                                    onReplyDeleted(reply);
                                    Event e = new Event("kt.deletedreply");
                                    e.data = replyItem;
                                    NotificationCenter.post(e);

                                }
                                else {
                                    EventTracker.showToast(((KTError) error).description);
                                }
                            }
                        });
                        addRequest(requestId);
                    }
                }, true);
    }

    private void confirmDeleteSubReply(final ChatItem parent, final AnswerItem item) {
        // Same confirm-then-delete flow as for replies, by the sub-reply's own id.
        if (!PageUtils.ensureLoggedInDefault(this, null)) {
            return;
        }
        Context context = getContext();
        DialogHelper.showConfirm(context, null, context.getString(R.string.kt_warning_delete_content),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        showLoading();
                        int requestId = ContentApi.deleteSubReply(item.id, new KTNetRequestAdapter() {

                            @Override
                            public void onNetRequestComplete(KTNetRequest connector, boolean isSucceed, Object result,
                                    Object error) {
                                hideLoading();
                                if (isSucceed) {
                                    // On success the parent reply row gets the deleted answer
                                    // through update code 10.
                                    parent.update(10, 0, item);
                                }
                                else {
                                    EventTracker.showToast(((KTError) error).description);
                                }
                            }
                        });
                        addRequest(requestId);
                    }
                }, true);
    }

    @Override
    public void onItemAction(final ChatItem chatItem, int action, Object obj) {
        // Item rows and the header report taps as action codes: 0 report, 1 delete, 2 like, 5
        // unlike, 3 and 1005 user page, 4 one image, 6 reply menu, 7 and 10 sub-reply page, 8
        // sub-reply menu, 9 profile, 50 gallery, 1001 to 1004 topic actions, 1008 topic menu, 1010
        // vote; obj is cast to the type each code expects.
        switch (action) {
            case 0: {
                ReplyModel replyItem = (ReplyModel) obj;
                reportReply(replyItem);
                break;
            }
            case 1: {
                final ReplyModel replyItem = (ReplyModel) obj;
                confirmDeleteReply(chatItem, replyItem);
                break;
            }
            case 2: {
                ReplyModel replyItem = (ReplyModel) obj;
                TopicActionHelper.likeReply(getContext(), replyItem, this);
                break;
            }
            case 3:
            case 1005: {
                PageUtils.openUserPage(this, obj);
                break;
            }
            case 4: {
                PhotoItem photo = new PhotoItem();
                // A single image URL opens the gallery in preview mode.
                photo.url = (String) obj;
                Intent intent = new Intent();
                HashMap<String, Object> data = new HashMap<String, Object>();
                intent.putExtra("image_isPreview", true);
                data.put("image_single_url", photo);
                PageUtils.showImageGallery(intent, data, this);
                break;
            }
            case 5: {
                ReplyModel replyItem = (ReplyModel) obj;
                TopicActionHelper.unlikeReply(getContext(), replyItem, this);
                break;
            }
            case 6: {
                // Finds the row view that shows this item, then its menu button, to anchor the
                // popup.
                View anchorView = PageUtils.findViewForItem(
                        (ListView) getContentView().findViewById(R.id.kryptanium_topicrepley_listview), chatItem)
                        .findViewById(R.id.kt_item_menu);
                PopupMenuParams.Options options = new PopupMenuParams.Options();
                options.anchor = anchorView;
                options.gravity = Gravity.RIGHT | Gravity.TOP;
                options.menu = new PopupMenu2(getContext());
                ((Activity) getContext()).getMenuInflater().inflate(R.menu.kryptanium_menu_topic, options.menu);
                final ReplyModel replyModel = (ReplyModel) obj;
                // Delete stays only for the user's own reply; manage is removed when no one is
                // logged in or the session role is 0.
                if (!replyModel.getUser().isSelf()) {
                    options.menu.removeItem(R.id.kt_menu_delete);
                }
                if (LoginManager.getCurrentUser() == null || SessionSync.role == 0) {
                    options.menu.removeItem(R.id.kt_menu_manage);
                }
                options.listener = new PopupMenu.PopupMenuListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                    }

                    @Override
                    public void onMenuItemClick(PopupMenu menu, MenuItem item) {
                        int itemId = item.getItemId();
                        if (itemId == R.id.kt_menu_report) {
                            reportReply((ReplyModel) obj);
                        }
                        else if (itemId == R.id.kt_menu_delete) {
                            confirmDeleteReply(chatItem, (ReplyModel) obj);
                        }
                        else if (itemId == R.id.kt_menu_manage) {
                            HashMap<String, Object> data = new HashMap<String, Object>();
                            data.put("model", replyModel);
                            data.put("type", 3);
                            ManagePage managePage = new ManagePage(getContext(),
                                    null, data);
                            openPage(getContext(), managePage);
                        }

                    }
                };
                showPopupMenu(options);
                break;
            }
            case 7:
            case 10: {
                // Nothing happens without a topic; a locked topic shows a toast instead.
                if (topic != null) {
                    if (!topic.locked) {
                        if (PageUtils.ensureLoggedInDefault(this, null)) {
                            HashMap<String, Object> data = new HashMap<String, Object>(1);
                            data.put("model", (ReplyModel) obj);
                            // Code 10 opens the keyboard only when the topic allows replies; code
                            // 7 never opens it.
                            if (action == 10) {
                                data.put("isShowSoftInput", topic.isReplyEnabled());
                            }
                            else {
                                data.put("isShowSoftInput", false);
                            }
                            SubReplyPage replyPage = new SubReplyPage(getContext(), null, data);
                            openPage(getContext(), replyPage);
                        }
                    }
                    else {
                        EventTracker.showToast(R.string.kt_tip_reply_locked);
                    }
                }
                break;
            }
            case 8: {
                // For code 8, obj is a map carrying the tapped view under "selectview" and the
                // sub-reply under "replymodel".
                final HashMap<String, Object> map = (HashMap<String, Object>) obj;
                View view = (View) map.get("selectview");
                showSubReplyMenu((AnswerItem) map.get("replymodel"), view, chatItem);
                break;
            }
            case 9: {
                UserProfile mProfileModel = (UserProfile) obj;
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("model", mProfileModel);
                ProfileView profilePage = new ProfileView(
                        AppContextHolder.getContext(), null, data);
                openPage(AppContextHolder.getContext(), profilePage);
                break;
            }
            case 50: {

                // The gallery list holds the topic images and then every promotion image with a
                // non-empty URL: topic images a and b with one promotion p give [a, b, p];
                // TopicActionHelper then finds the tapped image's start index.
                String selectedImage = (String) obj;
                ArrayList<PhotoItem> images = new ArrayList<PhotoItem>();
                if (this.topic.getImageUrls() != null) {
                    for (String image : this.topic.getImageUrls()) {
                        PhotoItem photo = new PhotoItem();
                        photo.url = image;
                        images.add(photo);
                    }
                }
                if (this.topic.extra != null && this.topic.extra.promotions != null) {
                    for (TopicExtra.Promotion promo : this.topic.extra.promotions) {
                        if (!TextUtils.isEmpty(promo.imageUrl)) {
                            PhotoItem photo = new PhotoItem();
                            photo.url = promo.imageUrl;
                            images.add(photo);
                        }
                    }
                }
                ListView listView = this.replyListView;
                ChatAdapter adapter = ChatAdapter.from(listView);
                int index = TopicActionHelper.indexOfImage(adapter, selectedImage, images);
                Intent intent = new Intent();
                HashMap<String, Object> data = new HashMap<String, Object>();

                intent.putExtra("image_isPreview", true);
                intent.putExtra("image_postion", index);
                intent.putExtra("promote_enabled", true);
                data.put("image_urls", images);
                PageUtils.showImageGallery(intent, data, this);
                break;
            }

            case 1001: {
                TopicActionHelper.deleteTopic(getContext(), (TopicItem) obj, this);
                break;
            }
            case 1002: {
                TopicActionHelper.reportTopic(getContext(), (TopicItem) obj, this);
                break;
            }
            case 1003: {
                TopicActionHelper.addRewardPostFromDraft(getContext(), (TopicItem) obj, this);
                break;
            }
            case 1004: {
                TopicActionHelper.deleteDraft(getContext(), (TopicItem) obj, this);
                break;
            }
            case 1008: {
                // findViewById returns the first menu button in the content view.
                View anchorView = getContentView().findViewById(R.id.kt_item_menu);
                PopupMenuParams.Options options = new PopupMenuParams.Options();
                options.anchor = anchorView;
                options.gravity = Gravity.RIGHT | Gravity.TOP;
                options.menu = new PopupMenu2(getContext());
                ((Activity) getContext()).getMenuInflater().inflate(R.menu.kryptanium_menu_topic, options.menu);
                // This local shadows the field, so the manage entry passes the event's topic.
                final TopicItem topic = (TopicItem) obj;
                // Delete stays only for the topic's author; manage is removed when no one is
                // logged in or the user's permission is 0.
                if (!topic.author.isSelf()) {
                    options.menu.removeItem(R.id.kt_menu_delete);
                }
                if (LoginManager.getCurrentUser() == null || LoginManager.getCurrentUser().permission == 0) {
                    options.menu.removeItem(R.id.kt_menu_manage);
                }
                options.listener = new PopupMenu.PopupMenuListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                    }

                    @Override
                    public void onMenuItemClick(PopupMenu menu, MenuItem item) {
                        int itemId = item.getItemId();
                        if (itemId == R.id.kt_menu_report) {
                            TopicActionHelper.reportTopic(getContext(), (TopicItem) obj, TopicReplyPage.this);
                        }
                        else if (itemId == R.id.kt_menu_delete) {
                            TopicActionHelper.deleteTopic(getContext(), (TopicItem) obj, TopicReplyPage.this);
                        }
                        else if (itemId == R.id.kt_menu_manage) {
                            HashMap<String, Object> data = new HashMap<String, Object>();
                            data.put("model", topic);
                            data.put("type", 1);
                            ManagePage managePage = new ManagePage(getContext(),
                                    null, data);
                            openPage(getContext(), managePage);
                        }

                    }
                };
                showPopupMenu(options);
                break;
            }
            case 1010:
                if (PageUtils.ensureLoggedInDefault(this, null)) {
                    // Before the request, VoteListItem.voting is set and the header's vote button
                    // is disabled.
                    VoteListItem.voting = true;
                    topicHeader.voteButton.setEnabled(false);
                    final String voteResult = (String) obj;
                    ContentApi.vote("" + topic.id, voteResult, new KTNetRequestAdapter() {
                        @Override
                        public void onNetRequestComplete(KTNetRequest connector, boolean isSucceed, Object result,
                                Object error) {
                            if (!isDestroyed()) {
                                if (isSucceed) {
                                    // On success, records the choice, counts the vote locally and
                                    // updates the vote campaign text, when it shows, without
                                    // refetching the topic.
                                    topic.myVote = voteResult;
                                    topic.voteCount += 1;
                                    topicHeader.update(2, 1, result);
                                    if (voteCampaignView != null) {
                                        updateVoteText();
                                    }
                                }
                                else {
                                    topicHeader.update(2, 0, error);
                                    KTError kterror = (KTError) error;
                                    // Code 150103 gets its own toast; every other error shows the
                                    // generic error toast.
                                    if (kterror.code == 150103) {
                                        EventTracker.showToast(R.string.kt_error_150103);
                                    }
                                    else {
                                        PageUtils.showErrorToast(error);
                                    }
                                }
                            }
                        }
                    });
                }
                break;

        }
    }

    private void showSubReplyMenu(final AnswerItem replyModel, View anchorView, final ChatItem reply) {
        PopupMenuParams.Options options = new PopupMenuParams.Options();
        options.anchor = anchorView;
        options.menu = new PopupMenu2(getContext());
        ((Activity) getContext()).getMenuInflater().inflate(R.menu.kryptanium_menu_topic, options.menu);
        // Delete stays for the author of the sub-reply or for any user with permission, and is
        // removed when no one is logged in. Manage and report are always removed, so delete is the
        // only possible entry.
        if (LoginManager.getCurrentUser() == null
                || !replyModel.user.userId.equals(LoginManager.getCurrentUser().userId)
                && LoginManager.getCurrentUser().permission == 0) {
            // Because && binds tighter than ||, the test reads: no user, or not the author and
            // permission 0.
            options.menu.removeItem(R.id.kt_menu_delete);
        }
        // Manage and report are removed from the menu whoever the user is.
        options.menu.removeItem(R.id.kt_menu_manage);
        options.menu.removeItem(R.id.kt_menu_report);
        options.listener = new PopupMenu.PopupMenuListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
            }

            @Override
            public void onMenuItemClick(PopupMenu menu, MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.kt_menu_delete) {
                    confirmDeleteSubReply(reply, replyModel);
                }
            }
        };
        // The menu is shown by casting the app-wide context to Activity, so that context must hold
        // an Activity when the menu opens.
        PopupMenuParams.show((Activity) AppContextHolder.getContext(), options);
    }

    private void updateVoteText() {
        // Rebuilds only the vote text after a vote, formatted as in showVoteCampaign; the caller
        // checks that the row exists.
        View view = voteCampaignView;
        KTCompoundText tvContent = (KTCompoundText) view.findViewById(R.id.kt_content);
        Context context = AppContextHolder.getContext();
        String hintText = context.getString(R.string.kt_vote_is_ongoing);
        hintText = EventTracker.formatText(hintText, new Object[] {
            EventTracker.formatNumber(this.topic.voteCount + "", 3)
        });
        tvContent.setImageText(hintText);
    }

    @Override
    protected void onEvent(Event event) {
        super.onEvent(event);

        // The reply count is bumped on previousTopic, because the header was bound to a topic that
        // reloadData will reload.
        if (event.is("kt.createdreply")) {
            previousTopic.replyCount++;
            topicHeader.refresh(true);

            // Reloads after the header refresh, so the new reply also shows in the list.
            reloadData();
        }
        else if (event.is("kt.deletedtopic")) {
            // Any deleted-topic event closes the page; the event data is not compared with this
            // topic.
            closePage(getContext());
        }

        else if (event.is("kt.scrollup")) {
            // add topic button
            if (topic != null && topic.isReplyEnabled() && addButton != null) {
                Animation outAnim = AnimationUtils.loadAnimation(getContext(), R.anim.kryptanium_bottom_out);
                // fillAfter holds the button at its off-screen end position.
                outAnim.setFillAfter(true);
                outAnim.setInterpolator(new OvershootInterpolator());
                Animation.AnimationListener listener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        // A view animation moves only the drawing, so the button would still take
                        // taps where it stands; it is disabled when the slide-out ends.
                        if (addButton != null) {
                            addButton.setEnabled(false);
                        }
                    }
                };
                outAnim.setAnimationListener(listener);
                addButton.startAnimation(outAnim);
            }
        }
        else if (event.is("kt.scrolldown")) {
            // add topic button
            if (topic != null && topic.isReplyEnabled() && addButton != null) {
                // Slides the button back in, enabling and showing it when the animation starts.
                Animation inAnim = AnimationUtils.loadAnimation(getContext(), R.anim.kryptanium_bottom_in);
                inAnim.setInterpolator(new OvershootInterpolator());
                Animation.AnimationListener listener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation inAnimation) {
                        if (addButton != null) {
                            addButton.setEnabled(true);
                            addButton.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        if (addButton == null) {
                        }
                    }
                };
                inAnim.setAnimationListener(listener);
                addButton.startAnimation(inAnim);
            }
        }
        else if (event.is("kt.likedtopic")) {
            // Counts change only when the event's topic id matches previousTopic; a like adds one
            // and sets liked, an unlike removes one and clears it.
            TopicItem topic = (TopicItem) event.data;
            if (previousTopic != null && topic.id == previousTopic.id) {
                if (previousTopic != null) {
                    previousTopic.likeCount++;
                    previousTopic.liked = true;
                }
                // if not destroyed
                if (!isDestroyed() && topicHeader != null) {
                    topicHeader.update(1, 0, null);
                }
            }
        }
        else if (event.is("kt.unlikedtopic")) {// on
                                                   // notify,dec
                                                   // like number
                                                   // and like
                                                   // status
            TopicItem topic = (TopicItem) event.data;
            if (previousTopic != null && topic.id == previousTopic.id) {
                if (previousTopic != null) {
                    previousTopic.likeCount--;
                    previousTopic.liked = false;
                }
                // if not destroyed
                if (!isDestroyed() && topicHeader != null) {
                    topicHeader.update(1, 0, null);
                }
            }
        }
        else if (event.is("kt.favoritedtopic")) {
            // Favorite events change previousTopic's count and flag, then update the title bar
            // icon with animation.
            TopicItem item = (TopicItem) event.data;
            if (previousTopic != null && item.id == previousTopic.id) {
                if (previousTopic != null) {
                    previousTopic.favoriteCount++;
                    previousTopic.favorited = true;
                }
                updateFavoriteState(true);
            }
        }
        else if (event.is("kt.unfavoritedtopic")) {
            TopicItem item = (TopicItem) event.data;
            if (previousTopic != null && item.id == previousTopic.id) {
                if (previousTopic != null) {
                    previousTopic.favoriteCount--;
                    previousTopic.favorited = false;
                }
                updateFavoriteState(true);
            }
        }
        else if (LoginManager.isLoginEvent(event)) {
            // A login runs a full pull refresh, so the topic and replies reload for the new user.
            onPullRefresh();
        }
        else if (event.is("kt.likedreply") || event.is("kt.unlikedreply")) {
            ReplyModel replyItem = (ReplyModel) event.data;
            ListView listView = replyListView;
            // The row is found by the reply's key, told the like changed through update code 2 and
            // redrawn in place.
            ChatItem item = PageUtils.findItemByKey(listView, replyItem.getKey());
            if (item != null) {
                item.update(2, 0, null);
                item.refresh(listView);
            }
        }
        else if (event.is("kt.reportedtopic")) {
            // A reported topic closes the page, if it is still open.
            if (!isDestroyed()) {
                closePage(getContext());
            }
        }
        else if (event.is("kt.reportedreply")) {
            ReplyModel replyItem = (ReplyModel) event.data;
            ListView listView = replyListView;
            // A reported reply's row is found by its reply id as text and removed from the
            // adapter.
            ChatItem item = PageUtils.findItemByKey(listView, String.valueOf(replyItem.replyId));
            if (item != null) {
                ChatAdapter adapter = ChatAdapter.from(listView);
                adapter.removeItem(item);
                adapter.notifyChanged();
            }
        }
        else if (event.is("kt.locktopicchange")) {
            TopicItem topic = (TopicItem) event.data;
            if (previousTopic != null) {
                // The lock flag is copied from the event's topic with no id check, and the header
                // then refreshes.
                previousTopic.locked = topic.locked;
            }
            if (!isDestroyed() && topicHeader != null) {
                topicHeader.update(1, 0, null);
            }
        }
        else if (event.is("kt.highlighttopicchange")
                || event.is("kt.unhighlighttopicchange")) {
            TopicItem topic = (TopicItem) event.data;
            if (previousTopic != null) {
                // The highlight flag is copied the same way, with no id check.
                previousTopic.highlighted = topic.highlighted;
            }
            if (!isDestroyed() && topicHeader != null) {
                topicHeader.update(1, 0, null);
            }
        }
    }

    @Override
    public int[] getListIds() {
        return new int[] {
            R.id.kryptanium_topicrepley_listview
        };
    }

    @Override
    protected ListView getListView() {
        return (ListView) getContentView().findViewById(R.id.kryptanium_topicrepley_listview);
    }

    @Override
    protected int[] getEmptyTextIds() {
        // Two empty-state strings are handed to the base page, the no-more-replies text first and
        // the no-replies-yet text second.
        return new int[] {
                R.string.kt_no_more_reply, R.string.kt_no_reply_yet
        };
    }

}
