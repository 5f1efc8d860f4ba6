/*
 * Displays one collection: a header for the collection, an optional share-campaign header listing
 * rewards, and the collection's topics in a list with a footer line. Loading starts in
 * createContentView with loadCollection. Its callback swaps in the fetched model and rebuilds the
 * headers through updateHeader, which may first download reward icons. It then hands the topics to
 * loadTopicSummaries, which fetches brief summaries and installs a fresh adapter through
 * showTopics. The collection field is shared state: a failed load or onDestroy nulls it, so share
 * triggers and like events check it first. Pull refresh and reloadData re-enter the same load
 * path.
 */
package com.elmetia.collection.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestAdapter;
import com.kryptanium.event.Event;
import com.kryptanium.plugin.KTPlugin;
import com.kryptanium.plugin.KTPluginError;
import com.kryptanium.plugin.KTPluginExecutor;
import com.kryptanium.plugin.sns.KTSNS;
import com.kryptanium.util.KTLog;
import com.kryptanium.util.bitmap.BatchDownloadListener;
import com.kryptanium.util.bitmap.BitmapUtil;
import com.elmetia.analytics.AnalyticsHelper;
import com.elmetia.core.AppContextHolder;
import com.elmetia.core.ChatAdapter;
import com.elmetia.core.ChatItem;
import com.elmetia.core.Constants;
import com.elmetia.core.FeatureSwitch;
import com.elmetia.core.base.BaseChatPage;
import com.elmetia.core.base.ClickListener;
import com.elmetia.core.base.ClickableListener;
import com.elmetia.core.base.HeaderFactory;
import com.elmetia.core.base.PageUtils;
import com.elmetia.core.base.PopupMenuParams;
import com.elmetia.core.reward.RewardApi;
import com.elmetia.fragment.BaseFragment.ControllerConfig;
import com.elmetia.header.CollectionHeader;
import com.elmetia.item.TopicChatItem;
import com.elmetia.media.ImageCache;
import com.elmetia.model.BaseModel;
import com.elmetia.model.CollectionModel;
import com.elmetia.model.FeatureFlags;
import com.elmetia.model.PageResult;
import com.elmetia.model.RewardModel;
import com.elmetia.model.TopicItem;
import com.elmetia.open.KTError;
import com.elmetia.open.KTRewardItem;
import com.elmetia.promotion.KTPromoteManager;
import com.elmetia.promotion.KTPromotePosition;
import com.elmetia.protocol.api.options.RequestOptions;
import com.elmetia.sdk.R;
import com.elmetia.share.ShareHelper;
import com.elmetia.share.ShareContent;
import com.elmetia.tools.EventTracker;
import com.elmetia.tools.Tools;
import com.elmetia.topic.api.ContentApi;
import com.elmetia.widget.KTCompoundText;
import com.elmetia.widget.PressEffectListener;
import com.elmetia.widget.PullRefreshView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own ClickableListener, so the ids from getClickIds are the ones onClick compares
 * against.
 */
public class CollectionsDetailsController extends BaseChatPage implements ClickableListener {
    private CollectionHeader collectionHeader;
    private ListView listView;
    private TextView footerText;
    /**
     * The current model: replaced on each successful load and set to null by a failed load or
     * onDestroy.
     */
    private CollectionModel collection;
    /**
     * Holds the model that was current just before the latest successful load replaced it.
     */
    private CollectionModel oldCollection;
    /** The id the page was opened for; loads ask for it even after a failure nulls collection. */
    private final String collectionId;
    private String source;
    /**
     * True when at least one SNS plugin supports "postStatus" for the current region. It is fixed
     * at construction and gates both the title bar share action and the campaign header.
     */
    private boolean shareSupported;
    /**
     * Read from the "standalone-mode" intent extra, defaulting to false without an intent, and
     * passed to the title bar config.
     */
    private boolean standalone;
    /**
     * Set by onPullRefresh just before it reloads; read and cleared by the failure branch of the
     * load callback.
     */
    private boolean pendingLoad = false;
    private boolean loading = false;
    final KTPromotePosition promotePosition = KTPromoteManager.positionById("ad_collection_detail");
    // cached share campaign header, inflated on first use
    private View shareCampaignView;

    public CollectionsDetailsController(Context activity, Intent intent, HashMap<String, Object> params) {
        super(activity, intent, params);
        // The caller must put a CollectionModel under "model"; its id is read on the next line, so
        // a missing model throws a NullPointerException here.
        collection = (CollectionModel) params.get("model");
        collectionId = collection.id;
        source = (String) params.get("source");
        standalone = intent != null && intent.getBooleanExtra("standalone-mode", false);
        // Region 0 queries plugins for "China" and any other region for "International"; a null or
        // empty result leaves sharing off.
        ArrayList<KTPlugin> plugins = KTSNS.pluginsWithActionSupported(
                activity, "postStatus",
                FeatureSwitch.getRegion() == 0 ? "China" : "International");
        shareSupported = plugins != null && !plugins.isEmpty();
    }

    @Override
    protected void configure(ControllerConfig config) {
        super.configure(config);
        config.layoutId = R.layout.kryptanium_collections_detail_layout;
        config.pageName = "collection";
        config.refreshable = true;
    }

    @Override
    protected String[] getEventNames() {
        // These are the events this page listens for; onEvent reacts only to the like and unlike
        // ones.
        return new String[] {
                "kt.deletedtopic",
                "kt.likedtopic",
                "kt.unlikedtopic"
        };
    }

    @Override
    protected View createContentView(Context activity) {
        View view = super.createContentView(activity);
        listView = (ListView) view.findViewById(R.id.kryptanium_collections_listview);

        // The footer is inflated through the application-held context cast to Activity, so that
        // context must be an Activity when the view is built.
        View footer = ((Activity)AppContextHolder.getContext()).getLayoutInflater().inflate(
                R.layout.kryptanium_adapterview_footer, null);
        footer.setVisibility(View.VISIBLE);
        footer.setOnClickListener(null);
        footerText = (TextView) footer.findViewById(R.id.kryptanium_footerview_text);
        footerText.setVisibility(View.VISIBLE);
        // The footer starts with the "no more topic" text; a successful load switches it to "no
        // topic yet" when the collection has no topics.
        footerText.setText(R.string.kt_no_more_topic);
        listView.addFooterView(footer);

        // The first load starts only after listView and footerText are assigned, because its
        // callback writes to both.
        loadCollection();

        return view;
    }

    @Override
    public void onShow(Context activity) {
        super.onShow(activity);
        // Each time the page is shown, one view event is logged with the opening source and the
        // fixed collection id.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("source_page", source);
        params.put("collection_id", collectionId);
        AnalyticsHelper.logEvent(AppContextHolder.getContext(), "collection_view", params);
    }

    @Override
    public void onResume(Context activity) {
        super.onResume(activity);
    }

    @Override
    public void onPause(Context activity) {
        super.onPause(activity);
    }

    @Override
    public void onDestroy(Context activity) {
        // Dropping the model and header here is paired with the isDestroyed checks in the load and
        // icon download callbacks, which then skip all view work.
        collection = null;
        collectionHeader = null;
        super.onDestroy(activity);
    }

    /**
     * Builds the CollectionHeader once and reuses it across reloads. With a campaign and sharing
     * available, the page appears only after the reward icons download. Otherwise any old campaign
     * header is detached and the page appears at once. The collection header is always removed
     * before being re-added, so a reload never stacks a second copy.
     */
    private void updateHeader(View root) {
        Activity activity = (Activity) getContext();
        if (collectionHeader == null) {
            // The header is constructed from the model current at first use; later loads pass the
            // new model through setCollection after this method returns.
            collectionHeader = new CollectionHeader(collection, this);
            collectionHeader.createView();
        }

        if (collection.campaign != null && shareSupported) {
            int length = collection.campaign.rewards.size();
            String[] iconUrls = new String[length];
            for (int index = 0; index < length; ++index) {
                // Each reward's icon becomes an ICON_SIZE-square thumbnail URL. The array index
                // matches the reward index, and showShareCampaign relies on that alignment when it
                // reads the bitmaps back.
                iconUrls[index] = EventTracker.getThumbnailUrl(
                        collection.campaign.rewards.get(index).getIcon(),
                        Constants.ICON_SIZE,
                        Constants.ICON_SIZE);
            }
            BitmapUtil.batchDownload(iconUrls, ImageCache.defaultCache(), new BatchDownloadListener() {
                @Override
                public void onDownloadFinished(String[] urls, Bitmap[] bitmaps) {
                    // The download finishes asynchronously, so the page may already be torn down
                    // when this runs.
                    if (!isDestroyed()) {
                        showShareCampaign(urls, bitmaps);
                        // Removing and re-adding the collection header after showShareCampaign
                        // keeps it below the campaign header, which that method adds first. The
                        // false flag makes the collection header non-selectable.
                        listView.removeHeaderView(collectionHeader.getView());
                        listView.addHeaderView(collectionHeader.getView(), null, false);
                        showContent();
                    }
                }

                @Override
                public void onDownloadFailed(String[] urls) {
                    // Without icons the campaign keeps its icon view's image, and the page shows.
                    onDownloadFinished(urls, new Bitmap[urls.length]);
                }
            });
        } else {
            // ListView.removeHeaderView returns false when the view is not attached, so these
            // removals are harmless on the first load.
            listView.removeHeaderView(collectionHeader.getView());
            removeShareCampaignView();
            listView.removeHeaderView(collectionHeader.getView());
            listView.addHeaderView(collectionHeader.getView(), null, false);
            showContent();
        }
    }

    /**
     * Detaches and forgets the campaign view, so a later showShareCampaign inflates a new one and
     * wires its click listener again. It runs when a reload has no campaign and after a reward
     * claim.
     */
    private void removeShareCampaignView() {
        if(shareCampaignView != null) {

            ListView listView = (ListView) getContentView().findViewById(R.id.kryptanium_collections_listview);
            listView.removeHeaderView(shareCampaignView);
            shareCampaignView = null;
        }
    }
    /**
     * Fills the campaign header from collection.campaign and the downloaded bitmaps. bitmaps[i]
     * belongs to reward i, and every entry is null when the download failed.
     */
    private void showShareCampaign(String[] urls, Bitmap[] bitmaps) {
        Activity activity = (Activity) getContext();
        boolean existing = false;
        // Records whether the view was inflated earlier, so the touch and click listeners and the
        // header add happen only once per inflated view.
        if(shareCampaignView == null)
            shareCampaignView = activity.getLayoutInflater().inflate(
                    R.layout.kt_topic_sharecampaign, null);
        else
            existing = true;
        TextView button = (TextView) shareCampaignView.findViewById(R.id.kt_item_title);
        button.setText(R.string.kt_campaign_share_Collections);
        int length = collection.campaign.rewards.size();
        Bitmap symbol = null;
        // Picks the first non-null bitmap as the campaign icon. For bitmaps [null, B, C] the loop
        // stops at B; if all entries are null, symbol stays null and the icon is left unchanged.
        for (int index = 0; index < length; ++index) {
            symbol = bitmaps[index];
            if (symbol != null) {
                break;
            }
        }
        if (symbol != null) {
            ((ImageView) shareCampaignView.findViewById(R.id.kt_icon))
                    .setImageBitmap(symbol);
        }

        // Builds the label followed by, for each reward, an optional icon key and then name, 'x'
        // and value, with entries joined by ", ". For Gold worth 5 with an icon and Gem worth 2
        // without one, this gives label + key + "Goldx5, Gemx2".
        StringBuilder reward = new StringBuilder();
        reward.append(activity.getString(R.string.kt_campaign_rewards));
        HashMap<String, Bitmap> bitmapMap = new HashMap<String, Bitmap>();

        for (int index = 0; index < length; ++index) {
            if (bitmaps[index] != null) {
                // unique placeholder key that the compound text replaces with the icon
                String key = String.valueOf(index + System.currentTimeMillis());
                reward.append(key);
                bitmapMap.put(key, bitmaps[index]);
            }
            KTRewardItem item = collection.campaign.rewards.get(index);
            reward.append(item.getName());
            reward.append('x');
            reward.append(item.getValue());
            if (index < length - 1) {
                reward.append(", ");
            }
        }
        KTCompoundText message = (KTCompoundText) shareCampaignView.findViewById(R.id.kt_content);
        // Each key placed in the map is the same string appended to the reward text, so each icon
        // lands where its reward entry begins.
        message.setTextImageMap(bitmapMap);
        message.setImageText(reward.toString());
        TextView campaignTimeView = (TextView)shareCampaignView.findViewById(R.id.kt_item_time);
        String remainTimeText = getContext().getResources().getString(R.string.kt_campaign_remain) + " ";
        long remainTime = collection.campaign.remainTime;
        String remainTimeLabel = Tools.formatRemainingTime(remainTime);
        // The remaining time shows only when it is non-negative and the formatter returns a label.
        // INVISIBLE rather than GONE keeps the row's layout space.
        if (remainTime >= 0 && remainTimeLabel != null) {
            campaignTimeView.setVisibility(View.VISIBLE);
            campaignTimeView.setText(remainTimeText + remainTimeLabel);
        } else {
            campaignTimeView.setVisibility(View.INVISIBLE);
        }
        // An existing view already has its listeners and is already a list header, so only a
        // freshly inflated view is wired up and added.
        if (!existing) {
            shareCampaignView.setOnTouchListener(new PressEffectListener());
            shareCampaignView.setOnClickListener(new ClickListener() {
                @Override
                public void onClicked(View clickedView) {
                    // As the title bar's button: a failed load has nulled the collection.
                    if(collection == null){
                        EventTracker.showToast(R.string.kt_content_already_removed);
                    } else {
                        share();
                    }
                }
            });

            ListView listView = (ListView)getContentView().findViewById(R.id.kryptanium_collections_listview);
            // Added with the default, selectable header flag, unlike the collection header.
            listView.addHeaderView(shareCampaignView);
        }
    }

    /**
     * Message 1 is posted 300 ms after every completed load. It plays the scale animation on the
     * campaign's share button whenever a campaign header exists. Every message is still passed on
     * to super.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                if(shareCampaignView != null) {
                    Animation likeAnim = AnimationUtils.loadAnimation(shareCampaignView.getContext(),
                            R.anim.kt_button_scale);
                    TextView button = (TextView) shareCampaignView.findViewById(R.id.kt_item_sharecampaign_button);
                    button.startAnimation(likeAnim);
                }
                break;
        }
        return super.handleMessage(msg);
    }

    /**
     * Always requests by the stored collectionId rather than the model, which may be null after a
     * failure. The request is registered through addRequest.
     */
    private void loadCollection() {
        final KTNetRequestAdapter callback = new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean succeeded,
                                             Object result, Object error) {
                // After destroy the callback does nothing at all, which includes not posting the
                // animation message.
                if (!isDestroyed()) {
                    PullRefreshView pullView = (PullRefreshView) getContentView().findViewById(R.id.kryptanium_pull_refresh_viewgroup);
                    // The pull indicator is stopped on success and on failure alike.
                    pullView.onRefreshComplete();
                    hideLoading();

                    if (succeeded) {
                        // The previous item is kept in oldCollection.
                        oldCollection = collection;
                        collection = (CollectionModel) result;
                        // updateHeader runs before setCollection, so a header built on the first
                        // load already holds the new model. On later loads, setCollection pushes
                        // the new model into it.
                        updateHeader(getContentView());
                        collectionHeader.setCollection(collection);
                        if (collection.topics == null || collection.topics.size() == 0) {
                            footerText.setText(R.string.kt_no_topic_yet);
                        } else {
                            footerText.setText(R.string.kt_no_more_topic);
                        }
                        // Empty or null topics still go through here; loadTopicSummaries then
                        // shows an empty list without making a request.
                        loadTopicSummaries(collection.topics);
                    } else {
                        // A pull refresh sets pendingLoad; the first failure afterwards clears the
                        // flag instead of calling hideLoading.
                        if(pendingLoad) {
                            pendingLoad = false;
                        } else{
                            hideLoading();
                        }
                        showError();
                        // The collection is nulled on failure, so the share button and the campaign
                        // header show the "already removed" toast instead of sharing.
                        collection = null;
                        // The error is assumed to be a KTError; a different or null error object
                        // would throw here.
                        KTError ktError = (KTError) error;
                        // Only this code clears the list and both headers through resetList; any
                        // other failure leaves the previously shown content in place.
                        if(ktError.code == 150103){
                            resetList();
                        }
                        PageUtils.showErrorToast(error);
                    }

                    Handler handler = getHandler();
                    handler.sendMessageDelayed(handler.obtainMessage(
                            1, 0, 0), 300);
                }
            }
        };

        addRequest(ContentApi.requestCollection(collectionId, callback));
    }

    /**
     * Joins the topic ids with commas; for example, ids 7, 9 and 12 give "7,9,12". When there are
     * no ids, the topics are shown immediately without a request. Otherwise, summaries are fetched
     * and attached before the list is rebuilt.
     */
    private void loadTopicSummaries(final ArrayList<TopicItem> topics) {
        final int length = topics == null ? 0 : topics.size();
        String ids = "";
        for (int index = 0; index < length; ++index) {
            ids += topics.get(index).id + ",";
        }
        // Strips the trailing comma left by the loop; it is skipped for an empty string.
        if (ids.length() > 0)
            ids = ids.substring(0, ids.length() - 1);
        if (TextUtils.isEmpty(ids)) {
            showTopics(topics);
            showContent();
        } else {
            RequestOptions options = RequestOptions.create();
            options.brief = true;
            addRequest(ContentApi.requestTopicSummaries(ids, options, new KTNetRequestAdapter() {
                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean succeeded,
                                                 Object result, Object error) {
                    hideLoading();

                    if (succeeded) {
                        PageResult ret = (PageResult)result;
                        if (ret != null) {
                            ArrayList<BaseModel> summaries = ret.getItems();
                            // For each topic, the first summary whose topicId matches receives the
                            // topic. Topics without a matching summary are still listed. The cost
                            // grows as topics times summaries.
                            for (int i = 0; i < length; ++i) {
                                TopicItem topic = topics.get(i);
                                int count = summaries == null ? 0 : summaries.size();
                                for(int j = 0; j < count; j++) {
                                    if(topic.id == ((TopicItem.Summary) summaries.get(j)).topicId) {
                                        ((TopicItem.Summary) summaries.get(j)).attachTopic(topic);
                                        break;
                                    }
                                }
                            }
                            // The adapter is replaced only when a page result came back, but the
                            // content view is shown either way.
                            showTopics(topics);
                        }
                        showContent();
                    } else {
                        // On failure the description is shown as a toast and the error state
                        // appears, while the list keeps its earlier adapter.
                        KTError ktError = (KTError) error;
                        KTLog.d("KTCollectionsDetailsController","topicSummaries failed, errorCode = " +
                                ktError.code);
                        EventTracker.showToast(ktError.description);
                        showError();
                    }
                }
            }));
        }
    }

    /**
     * Detaches both headers and nulls them, so the next successful load builds a new
     * CollectionHeader and campaign view. The installed adapter has a null item list.
     */
    private void resetList(){
        ListView listView = (ListView) getContentView().findViewById(R.id.kryptanium_collections_listview);
        if (collectionHeader != null && collectionHeader.getView() != null) {
            listView.removeHeaderView(collectionHeader.getView());
            collectionHeader = null;
        }
        if(shareCampaignView != null){
            listView.removeHeaderView(shareCampaignView);
            shareCampaignView = null;
        }
        listView.setAdapter(new ChatAdapter(getContext(), listView, null));
        showError();
    }

    @Override
    protected void reloadData() {
        loadCollection();
    }

    /**
     * Wraps each topic in a TopicChatItem; a new adapter is installed on every call, so earlier
     * rows are replaced rather than appended.
     */
    private void showTopics(ArrayList<TopicItem> topics) {
        int count = topics == null ? 0 : topics.size();
        ArrayList<ChatItem> items = new ArrayList<ChatItem>();
        for (int index = 0; index < count; ++index) {
            TopicItem topic = topics.get(index);
            items.add(new TopicChatItem(this, topic));
        }
        ChatAdapter adapter = new ChatAdapter(getContext(), listView, items);
        listView.setAdapter(adapter);
    }

    @Override
    protected View createTitleBar(Context activity) {
        Activity bsActivity = (Activity) activity;
        HeaderFactory.ViewConfig viewConfig = new HeaderFactory.ViewConfig();
        viewConfig.title = bsActivity.getString(R.string.kt_collection);
        viewConfig.showBackButton = true;
        viewConfig.standalone = standalone;
        viewConfig.closeVisible = true;
        // The share action exists only when a plugin was found at construction. Its listener
        // checks for a null model on each tap, and Tools.isFastClick drops rapid repeat taps.
        if(shareSupported){
            viewConfig.addAction(R.drawable.kryptanium_icon_share, new ClickListener() {

                @Override
                public void onClicked(View clickedView) {
                    if(collection == null){
                        EventTracker.showToast(R.string.kt_content_already_removed);
                    } else if(!Tools.isFastClick()) {
                        share();
                    }
                }
            });
        }

        return HeaderFactory.create(activity, this, viewConfig);
    }

    /**
     * Builds the share content from the current collection, so the model must be non-null; both
     * share triggers check this first. Without a campaign, the reward check is skipped and the
     * share is marked as carrying no reward.
     */
    private void share() {
        ShareContent params = new ShareContent();
        String format = EventTracker.formatText(
                getContext().getString(R.string.kt_topic_share),
                new Object[] { FeatureFlags.appName });
        params.title = collection.title;
        params.text = format;
        params.url = collection.shareUrl;
        params.successEvent = "elmetia_sns_share_success";
        params.thumbnailUrl = collection.thumbnailUrl;
        params.description = collection.description;
        params.skipRewardCheck = collection.campaign == null;
        params.withoutReward = collection.campaign == null;
        params.showImage = false;
        params.type = 1;
        params.contentId = String.valueOf(collection.id);
        params.imageUrl = collection.imageUrl;

        PopupMenuParams.Options placement = new PopupMenuParams.Options();
        // The popup is anchored to the anchor view at its full width, aligned top-right.
        placement.anchor = getAnchorView();
        placement.width = placement.anchor.getWidth();
        placement.gravity = Gravity.TOP | Gravity.RIGHT;
        placement.mode = 1;

        // a successful share in a campaign claims the reward
        if(collection.campaign != null) {
            // Only a campaign share gets a callback. After a successful platform share it requests
            // the share reward for this collection id, and addRequest ties that request to the
            // page.
            params.callback = new KTPluginExecutor.CallbackAdapter(){
                @Override
                public void onExecutionSuccess(Object data) {

                    int requestId = RewardApi.requestShareReward(
                            1,
                            String.valueOf(collection.id),
                            null,
                            new KTNetRequestAdapter(){
                                @Override
                                public void onNetRequestComplete(KTNetRequest request,
                                                                 boolean succeeded,
                                                                 Object result, Object error) {
                                    if (succeeded) {
                                        RewardModel share = (RewardModel) result;
                                        // An available reward opens the reward page and is marked
                                        // seen; an unavailable one shows the expired toast. Either
                                        // way, the campaign header is removed, so it is not
                                        // offered again until a reload recreates it.
                                        if(share.available) {
                                            removeShareCampaignView();
                                            HashMap<String, Object> params = new HashMap<String, Object>();
                                            params.put("model", share);
                                            ShareRewardPage page = new ShareRewardPage(getContext(), null, params);
                                            openPage(getContext(), page);
                                            RewardApi.markRewardSeen(share.rewardId, null);
                                        } else{
                                            EventTracker.showToast(R.string.kt_reward_expired);
                                            removeShareCampaignView();
                                        }
                                    } else {
                                        PageUtils.showErrorToast(error);
                                    }
                                }

                            }

                    );
                    addRequest(requestId);
                }
                @Override
                public void onExecutionFailure(KTPluginError error) {
                }
            };
        }

        PageUtils.setPopupBounds(placement);

        ShareHelper.share(this,
                AppContextHolder.getContext(),
                params,
                placement);
    }

    @Override
    public int[] getClickIds() {
        return new int[]{R.id.kryptanium_topic_addbutton};
    }

    @Override
    public void onClick(View clicked) {
        if(clicked.getId() == R.id.kryptanium_topic_addbutton)
        {
        }
    }

    @Override
    public void onPullRefresh() {
        super.onPullRefresh();
        pendingLoad = true;
        loadCollection();
    }

    @Override
    public void onItemAction(ChatItem item, int actionType, Object extra) {
        switch(actionType) {
            case 0:
                PageUtils.openUserPage(this, extra);
                break;
            case 1:
            {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("model", extra);
                TopicReplyPage page = new TopicReplyPage(getContext(),null, params);
                openPage(getContext(),page);

                HashMap<String,Object> replyParams = new HashMap<String, Object>();
                replyParams.put("collection_id", collectionId);
                replyParams.put("topic_id", ((TopicItem)extra).id);
                AnalyticsHelper.logEvent(getContext(),"collection_topic_view", replyParams);
                break;
            }
            case 50:
                TopicActionHelper.previewImage((String)extra, listView, this, true);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onEvent(Event notification) {
        super.onEvent(notification);
        if (notification.is("kt.deletedtopic")) {
            // nothing to update for a deleted topic
        } else if (notification.is("kt.likedtopic")) {
            // collection is null after a failed load, so then only the header is refreshed.
            if(collection != null){
                ++collection.likeCount;
            }
            if(!isDestroyed()){
                if(collectionHeader != null){
                    collectionHeader.update(1, 0, null);
                }
            }
        }  else if (notification.is("kt.unlikedtopic")) {
            if(collection != null){
                --collection.likeCount;
            }
            if(!isDestroyed()){
                if(collectionHeader != null){
                    collectionHeader.update(1, 0, null);
                }
            }
        }
    }

    @Override
    public int[] getListIds() {
        return new int[]{R.id.kryptanium_collections_listview};
    }

    @Override
    protected ListView getListView() {
        return (ListView)getContentView().findViewById(R.id.kryptanium_collections_listview);
    }
}
