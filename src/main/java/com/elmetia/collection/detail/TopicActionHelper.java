/*
 * Static helpers drive topic actions for the UI: liking, favoriting, deleting and reporting
 * topics, liking replies, queuing topic drafts for publishing, showing search suggestions, and
 * building styled text, tag images and image-gallery arguments. A static initializer registers one
 * observer with NotificationCenter and creates a main-looper Handler. The share and notification
 * entry points only post a Message with a numeric code and a payload, and the Handler opens the
 * matching page on the main thread. The topic network actions check login, send a ContentApi
 * request and hand the request index to the fragment; on success they update the model in place
 * and post an event, and the observer answers some of these events by dropping the cached
 * ContentApi response. The suggestion flow, the task queue and the tag drawable each keep their
 * own static state, shared by every caller.
 */
package com.elmetia.collection.detail;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestAdapter;
import com.kryptanium.net.RequestCache;
import com.kryptanium.event.Event;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.Task;
import com.kryptanium.util.SysUtils;
import com.kryptanium.util.TaskQueue;
import com.elmetia.analytics.ShareTracker;
import com.elmetia.core.AppContextHolder;
import com.elmetia.core.ChatAdapter;
import com.elmetia.core.ChatContent;
import com.elmetia.core.ChatItem;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.FeatureGate;
import com.elmetia.core.base.PageHolder;
import com.elmetia.core.base.PageUtils;
import com.elmetia.core.base.PopupMenuParams;
import com.elmetia.dialog.DialogHelper;
import com.elmetia.fragment.BaseFragment;
import com.elmetia.login.LoginManager;
import com.elmetia.model.CollectionModel;
import com.elmetia.model.HistoryRecord;
import com.elmetia.model.PhotoItem;
import com.elmetia.model.ReplyModel;
import com.elmetia.model.SearchResult;
import com.elmetia.model.TopicItem;
import com.elmetia.model.UserProfile;
import com.elmetia.model.VideoItem;
import com.elmetia.open.KTError;
import com.elmetia.open.ElmeTia;
import com.elmetia.sdk.R;
import com.elmetia.tools.EventTracker;
import com.elmetia.topic.DraftManager;
import com.elmetia.topic.TopicDraft;
import com.elmetia.topic.TopicPublishTask;
import com.elmetia.topic.api.ContentApi;
import com.elmetia.topic.item.ContentModel;
import com.elmetia.widget.ExpressionPanel;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.menu.PopupMenu;
import com.elmetia.widget.menu.PopupMenu2;
import com.elmetia.widget.menu.PopupMenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * This class provides convenient methods for topic sharing, liking, favoriting,
 * deleting, reporting and search suggestions.
 */
@TargetApi(8)
public class TopicActionHelper {

    /**
     * Bound to the main looper in the static initializer, so messages posted from any thread by
     * the entry points below are handled on the UI thread. It exists as soon as the class is
     * loaded, before any entry point can run.
     */
    private static Handler actionHandler;

    static {
        // One observer serves every event name registered below. It reacts only while
        // CoreConfig.enabled is true and ignores notifications whose payload is not an Event.
        Observer observer = new Observer() {

            @Override
            public void update(Observable observable, Object data) {
                if (!CoreConfig.enabled) {
                    return;
                } else if (data == null || !(data instanceof Event)) {
                    return;
                }
                Event event = (Event) data;
                // When a queued-task batch tagged "topic" completes, the task list in userInfo is
                // tallied: state 2 counts as completed and states 3 and 4 as failed. Only the
                // failed count decides which toast appears.
                if (event.is("kt.queuedtask.execute.complete")) {
                    if ("topic".equals(event.data)) {
                        List<Task> tasks = (List<Task>) event.userInfo;
                        int completed = 0;
                        int failed = 0;
                        for (Task task : tasks) {
                            if (task.state == 2) {
                                completed++;
                            }
                            if (task.state == 3
                                    || task.state == 4) {
                                failed++;
                            }
                        }
                        // No toast is shown at all unless isShowing() returns true. With zero
                        // failures the success text appears; otherwise the count is formatted into
                        // the partial-failure string, e.g. 2 failed tasks give that string filled
                        // with 2.
                        if (ElmeTia.isShowing()) {
                            if (failed == 0) {
                                EventTracker.showToast(R.string.kt_create_topic_success);
                            } else {
                                String message = EventTracker.formatText(AppContextHolder
                                        .getContext().getResources()
                                        .getString(R.string.kt_upload_failed_part), new Object[] {
                                    failed
                                });
                                EventTracker.showToast(message);
                            }
                        }
                    }
                } else if (event.is("kt.likedtopic")
                        || event.is("kt.unlikedtopic")
                        || event.is("kt.unfavoritedtopic")
                        || event.is("kt.favoritedtopic")
                        || event.is("kt.createdreply")
                        || event.is("kt.deletedreply")) {
                    // Any like, favorite or reply change drops the cached ContentApi response
                    // under getCacheKey(), so the next load fetches fresh data instead of the
                    // cached copy. The like and favorite helpers below post four of these events
                    // on success, so their success path clears the cache through this observer.
                    RequestCache.remove(ContentApi.getCacheKey());
                }
            }
        };
        // Registration happens once, at class load, and nothing in this class removes the
        // observer.
        NotificationCenter.addObserver(observer, "kt.queuedtask.execute.complete");
        NotificationCenter.addObserver(observer, "kt.likedtopic");
        NotificationCenter.addObserver(observer, "kt.unlikedtopic");
        NotificationCenter.addObserver(observer, "kt.unfavoritedtopic");
        NotificationCenter.addObserver(observer, "kt.favoritedtopic");
        NotificationCenter.addObserver(observer, "kt.createdreply");
        NotificationCenter.addObserver(observer, "kt.deletedreply");
        // Message codes are 1 for a screenshot share, 2 for an image share, 3 for a topic from a
        // notification, 4 for a video share and 5 for a collection from a notification. Each case
        // casts msg.obj to the payload shape its sender builds, so a sender and its case must
        // change together.
        actionHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: {
                        Context context = AppContextHolder.getContext();
                        Intent intent = new Intent();
                        // Payload from shareScreenshot: index 0 becomes the draft title and index
                        // 1 its content.
                        String[] topicValues = (String[]) msg.obj;
                        intent.putExtra("standalone-mode", true);
                        intent.putExtra("screenshot", true);
                        intent.putExtra("pageSource", "quick_share_screenshot");

                        // Each share starts from a fresh draft, opened in standalone mode in a
                        // TopicEditPage. The share and a take_screenshot event are tracked after
                        // the page is opened.
                        TopicDraft topic = DraftManager.createDraft(context);
                        topic.title = topicValues[0];
                        topic.content = topicValues[1];

                        HashMap<String, Object> args = new HashMap<String, Object>();
                        args.put("draft", topic);
                        PageHolder.openPage(new TopicEditPage(context, intent, args));
                        ShareTracker.track(AppContextHolder.getContext(),
                                "quick_share_screenshot",
                                LoginManager.isLoggedIn());
                        EventTracker.track("take_screenshot");
                    }
                        break;
                    case 2: {
                        Intent intent = new Intent();
                        // Payload from quickShareImage is [path, title, content]: index 0 is
                        // attached as the draft's image, and indexes 1 and 2 become title and
                        // content.
                        String[] topicValues = (String[]) msg.obj;
                        TopicDraft topic = DraftManager.createDraft(AppContextHolder.getContext());
                        topic.title = topicValues[1];
                        topic.content = topicValues[2];
                        topic.addImage(null, topicValues[0], true);

                        intent.putExtra("standalone-mode", true);
                        HashMap<String, Object> args = new HashMap<String, Object>();
                        args.put("draft", topic);

                        intent.putExtra("pageSource", "quick_share_image");
                        PageHolder.openPage(new TopicEditPage(AppContextHolder.getContext(), intent, args));
                        ShareTracker.track(AppContextHolder.getContext(),
                                "quick_share_image", LoginManager.isLoggedIn());
                        EventTracker.track("quick_share");
                    }
                        break;
                    case 3: {
                        // Payload from showTopicFromNotification, which always sets all three
                        // keys, so the unboxing casts do not meet null. Only the id is set on the
                        // new TopicItem, so the reply page receives that bare model.
                        Map<String, Object> info = (Map<String, Object>) msg.obj;
                        boolean inline = (Boolean) info.get("inline");
                        Intent intent = new Intent();
                        // The standalone-mode flag is the inverse of inline.
                        intent.putExtra("standalone-mode", !inline);
                        TopicItem topic = new TopicItem();
                        topic.id = (Long) info.get("topicId");
                        int from = (Integer) info.get("from");
                        // A from value of 0, 1 or 2 maps to one of three page sources; any other
                        // value leaves the source null, and null is what goes into the intent.
                        String source = null;
                        if (from == 0) {
                            source = "mid_notification";
                        } else if (from == 1) {
                            source = "interstitial_notification";
                        } else if (from == 2) {
                            source = "link";
                        }
                        intent.putExtra("pageSource", source);
                        HashMap<String, Object> args = new HashMap<String, Object>();
                        args.put("model", topic);
                        TopicReplyPage page = new TopicReplyPage(AppContextHolder.getContext(), intent, args);
                        // Inline opens the page inside the top page of the current panel and
                        // tracks nothing; with no current panel nothing opens. Otherwise the page
                        // opens standalone and the share is tracked with the source.
                        if (inline) {
                            ExpressionPanel current = PageHolder.getPanel();
                            if (current != null) {
                                BaseFragment f = (BaseFragment) current.getTopPage();
                                f.openPage(AppContextHolder.getContext(), page);
                            }
                        } else {
                            PageHolder.openPage(page);
                            ShareTracker.track(AppContextHolder.getContext(),
                                    source, LoginManager.isLoggedIn());
                        }
                    }
                        break;
                    case 4: {
                        Intent intent = new Intent();
                        // Payload from quickShareVideo is [path, title, content]: index 0 becomes
                        // the local path of a new VideoItem that is set as the draft's video.
                        String[] topicValues = (String[]) msg.obj;
                        TopicDraft topic = DraftManager.createDraft(AppContextHolder.getContext());
                        topic.title = topicValues[1];
                        topic.content = topicValues[2];
                        VideoItem item = new VideoItem();
                        item.localPath = topicValues[0];
                        topic.video = item;

                        intent.putExtra("standalone-mode", true);
                        HashMap<String, Object> args = new HashMap<String, Object>();
                        args.put("draft", topic);

                        intent.putExtra("pageSource", "quick_share_video");
                        PageHolder.openPage(new TopicEditPage(AppContextHolder.getContext(), intent, args));
                        ShareTracker.track(AppContextHolder.getContext(),
                                "quick_share_video", LoginManager.isLoggedIn());
                    }
                        break;
                    case 5: {
                        // Payload from showCollectionFromNotification. The boxed long id is turned
                        // into text with toString() for CollectionModel.id, and the args also
                        // carry "notification" as the source.
                        Map<String, Object> info = (Map<String, Object>) msg.obj;
                        boolean inline = (Boolean) info.get("inline");
                        Intent intent = new Intent();
                        intent.putExtra("standalone-mode", !inline);
                        CollectionModel collectionModel = new CollectionModel();
                        collectionModel.id = info.get("collectionId").toString();
                        int from = (Integer) info.get("from");
                        String source = null;
                        if (from == 0) {
                            source = "";
                        } else if (from == 1) {
                            source = "";
                        }
                        intent.putExtra("pageSource", source);
                        HashMap<String, Object> args = new HashMap<String, Object>();
                        args.put("model", collectionModel);
                        args.put("source", "notification");
                        CollectionsDetailsController page = new CollectionsDetailsController(
                                AppContextHolder.getContext(), intent, args);
                        // Same inline or standalone split as code 3: the inline path needs a
                        // current panel, and only the standalone path is tracked.
                        if (inline) {
                            ExpressionPanel current = PageHolder.getPanel();
                            if (current != null) {
                                BaseFragment f = (BaseFragment) current.getTopPage();
                                f.openPage(AppContextHolder.getContext(), page);
                            }
                        } else {
                            PageHolder.openPage(page);
                            ShareTracker.track(AppContextHolder.getContext(), source,
                                    LoginManager.isLoggedIn());
                        }
                    }
                        break;
                }
                // Returning false lets the Handler go on to its own handleMessage, which for a
                // plain Handler does nothing further.
                return false;
            }

        });
    }

    /**
     * Posts a screenshot-share request for the main thread. When CoreConfig.enabled or the feature
     * gate is off, the call is dropped without any feedback.
     */
    public static void shareScreenshot(String topic, String topicTag) {
        // 2048 is the feature bit checked before screenshot sharing
        if (CoreConfig.enabled && FeatureGate.isEnabled(2048L)) {
            // Order matters: the handler reads index 0 as the title and index 1 as the content.
            String[] topicValues = new String[] {
                    topic, topicTag
            };
            Message msg = actionHandler.obtainMessage(1, topicValues);
            msg.sendToTarget();
        }
    }

    /**
     * Boxes the arguments into a map that handler case 3 unpacks. It can be called from any thread
     * because the page is opened later on the main looper.
     */
    public static void showTopicFromNotification(long topicId, int from, boolean inline) {
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put("topicId", topicId);
        info.put("from", from);
        info.put("inline", inline);
        Message msg = actionHandler.obtainMessage(3, info);
        msg.sendToTarget();
    }

    /**
     * Like showTopicFromNotification, it posts without checking CoreConfig.enabled; handler case 5
     * opens the collection details page.
     */
    public static void showCollectionFromNotification(long collectionId, int from, boolean inline) {
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put("collectionId", collectionId);
        info.put("from", from);
        info.put("inline", inline);
        Message msg = actionHandler.obtainMessage(5, info);
        msg.sendToTarget();
    }

    /**
     * Posts code 2 with [path, title, content] only while CoreConfig.enabled is set; the handler
     * depends on that element order.
     */
    public static void quickShareImage(String path, String title, String content) {
        if (CoreConfig.enabled) {
            String[] values = new String[] {
                    path, title, content
            };
            Message msg = actionHandler.obtainMessage(2, values);
            msg.sendToTarget();
        }
    }

    /**
     * Also requires the video feature; when it is off nothing is posted and no page opens.
     */
    public static void quickShareVideo(String path, String title, String content) {
        if (CoreConfig.enabled && CoreConfig.videoFeature.isEnabled()) {
            String[] values = new String[] {
                    path, title, content
            };
            Message msg = actionHandler.obtainMessage(4, values);
            msg.sendToTarget();
        }
    }

    /**
     * True only when the current launch intent carries the image-share action and PageHolder has
     * not yet recorded that action as handled.
     */
    public static boolean isImageShareAction() {
        return "ui-action-share-image".equals(PageHolder.getIntent().getStringExtra("action"))
                && !PageHolder.hasHandledAction("ui-action-share-image");
    }

    /**
     * Shows the tag view for admins and for any moderatorLevel above 0, labelled as admin whenever
     * isAdmin is set, even for a user who is also a moderator. It then colors the name view to
     * match. A null container or profile returns without touching any view, and a missing tag view
     * only skips the tag.
     */
    public static void updateTopicTag(Context context, View container, UserProfile profile,
            boolean highlightUsername) {
        if (container == null || profile == null) {
            return;
        }
        boolean showTag = profile.isAdmin || profile.moderatorLevel > 0;
        View view = container.findViewById(R.id.kt_item_tag);
        if (view != null) {
            view.setVisibility(showTag ? View.VISIBLE : View.GONE);
            if (showTag) {
                ((TextView) view).setText(profile.isAdmin ? R.string.kt_account_adm
                        : R.string.kt_account_mod);
            }
        }
        TextView userText = (TextView) container.findViewById(R.id.kt_item_title);
        Resources res = context.getResources();
        // Tagged users always get the theme color; highlightUsername only chooses between two
        // colors for untagged users.
        if (showTag) {
            userText.setTextColor(res.getColor(R.color.kt_theme_color));
        } else {
            int colorId = highlightUsername ? R.color.kt_theme_primary_textcolor_dark
                    : R.color.kt_theme_hint_textcolor;
            userText.setTextColor(res.getColor(colorId));
        }
    }

    /**
     * Opens the report-category page for this topic once the login check passes. The intent
     * carries the fragment's page source, and the args hold the topic id, the topic itself and the
     * type reportTopic.
     */
    public static void reportTopic(Context context, final TopicItem topic, final BaseFragment fragment) {
        Intent intent = new Intent();
        intent.putExtra("pageSource", fragment.getTrackInfo().source);
        if (PageUtils.ensureLoggedInDefault(fragment, intent)) {
            HashMap<String, Object> args = new HashMap<String, Object>();
            args.put("reportId", topic.id);
            args.put("type", "reportTopic");
            args.put("model", topic);
            fragment.openPage(context, new ReportClassifyPage(context, intent, args));
        }
    }

    /**
     * Requires login, then asks for confirmation, and the request starts only from the dialog's
     * click callback. On success it posts kt.deletedtopic without a data payload; on failure it
     * shows an error toast built from the failure object.
     */
    public static void deleteTopic(Context context, final TopicItem topic, final BaseFragment fragment) {
        if (PageUtils.ensureLoggedInDefault(fragment, null)) {
            DialogHelper.showConfirm(context, null,
                    context.getString(R.string.kt_warning_delete_content),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The loading indicator stays up until the request callback hides it,
                            // on success and on failure alike.
                            fragment.showLoading();
                            int idx = ContentApi.deleteTopic(topic.id, new KTNetRequestAdapter() {

                                @Override
                                public void onNetRequestComplete(KTNetRequest request,
                                        boolean success, Object result, Object failure) {
                                    fragment.hideLoading();
                                    if (success) {
                                        Event deleteEvent = new Event(
                                                "kt.deletedtopic");
                                        NotificationCenter.post(deleteEvent);
                                    } else {
                                        PageUtils.showErrorToast(failure);
                                    }
                                }
                            });
                            fragment.addRequest(idx);
                        }
                    }, true);
        }
    }

    /**
     * Sends the unfavorite request after the login check. On success only, it decrements
     * favoriteCount, clears favorited on the given topic object and posts that object as the event
     * data, so observers receive the updated model. A failure is cast to KTError and its
     * description is shown.
     */
    public static void unfavoriteTopic(Context context, final TopicItem topic, final BaseFragment fragment) {
        Intent intent = new Intent();
        intent.putExtra("pageSource", fragment.getTrackInfo().source);
        if (PageUtils.ensureLoggedInDefault(fragment, intent)) {
            fragment.showLoading();
            int idx = ContentApi.unfavoriteTopic(topic.id, new KTNetRequestAdapter() {

                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success,
                        Object result, Object failure) {
                    fragment.hideLoading();
                    if (success) {
                        // The count is adjusted locally rather than read back from the server,
                        // e.g. a count of 3 becomes 2.
                        topic.favoriteCount--;
                        topic.favorited = false;
                        Event favoriteEvent = new Event(
                                "kt.unfavoritedtopic");
                        favoriteEvent.data = topic;
                        NotificationCenter.post(favoriteEvent);
                    } else {
                        KTError error = (KTError) failure;
                        EventTracker.showToast(error.description);
                    }
                }
            });
            fragment.addRequest(idx);
        }
    }

    /**
     * Same shape as unfavoriteTopic, but the id is sent as a string. Success raises likeCount by
     * one and sets liked before posting kt.likedtopic, which also makes the static observer clear
     * the cached ContentApi response.
     */
    public static void likeTopic(Context context, final TopicItem topic, final BaseFragment fragment) {
        Intent intent = new Intent();
        intent.putExtra("pageSource", fragment.getTrackInfo().source);
        if (PageUtils.ensureLoggedInDefault(fragment, intent)) {
            fragment.showLoading();
            int idx = ContentApi.likeTopic(String.valueOf(topic.id),
                    new KTNetRequestAdapter() {

                        @Override
                        public void onNetRequestComplete(KTNetRequest request, boolean success,
                                Object result, Object failure) {
                            fragment.hideLoading();
                            if (success) {
                                topic.likeCount++;
                                topic.liked = true;
                                Event likeEvent = new Event(
                                        "kt.likedtopic");
                                likeEvent.data = topic;
                                NotificationCenter.post(likeEvent);
                            } else {
                                KTError error = (KTError) failure;
                                EventTracker.showToast(error.description);
                            }
                        }
                    });
            fragment.addRequest(idx);
        }
    }

    /**
     * Mirror of likeTopic: on success likeCount drops by one, liked is cleared and kt.unlikedtopic
     * is posted with the topic.
     */
    public static void unlikeTopic(Context context, final TopicItem topic, final BaseFragment fragment) {
        Intent intent = new Intent();
        intent.putExtra("pageSource", fragment.getTrackInfo().source);
        if (PageUtils.ensureLoggedInDefault(fragment, intent)) {
            fragment.showLoading();
            int idx = ContentApi.unlikeTopic(String.valueOf(topic.id),
                    new KTNetRequestAdapter() {

                        @Override
                        public void onNetRequestComplete(KTNetRequest request, boolean success,
                                Object result, Object failure) {
                            fragment.hideLoading();
                            if (success) {
                                topic.likeCount--;
                                topic.liked = false;
                                Event unlikeEvent = new Event(
                                        "kt.unlikedtopic");
                                unlikeEvent.data = topic;
                                NotificationCenter.post(unlikeEvent);
                            } else {
                                KTError error = (KTError) failure;
                                EventTracker.showToast(error.description);
                            }
                        }
                    });
            fragment.addRequest(idx);
        }
    }

    /**
     * Mirror of unfavoriteTopic: on success favoriteCount rises by one, favorited is set and
     * kt.favoritedtopic is posted with the topic.
     */
    public static void favoriteTopic(Context context, final TopicItem topic, final BaseFragment fragment) {
        Intent intent = new Intent();
        intent.putExtra("pageSource", fragment.getTrackInfo().source);
        if (PageUtils.ensureLoggedInDefault(fragment, intent)) {
            fragment.showLoading();
            int idx = ContentApi.favoriteTopic(topic.id, new KTNetRequestAdapter() {

                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success,
                        Object result, Object failure) {
                    fragment.hideLoading();
                    if (success) {
                        topic.favoriteCount++;
                        topic.favorited = true;
                        Event favoriteEvent = new Event(
                                "kt.favoritedtopic");
                        favoriteEvent.data = topic;
                        NotificationCenter.post(favoriteEvent);
                    } else {
                        KTError error = (KTError) failure;
                        EventTracker.showToast(error.description);
                    }
                }
            });
            fragment.addRequest(idx);
        }
    }

    /**
     * Holds the latest trimmed keyword of showTopicSuggestions as one value shared by every
     * caller. The request callback reads it to see whether the keyword was cleared while the
     * request ran.
     */
    private static String searchKeyword;

    /**
     * Null or empty keywords dismiss the popup. Otherwise the keyword is trimmed and, only in
     * portrait, local history matches are taken at once and a remote search is started; the popup
     * is built when that search succeeds. In landscape nothing happens and any open popup is left
     * as it is; a failed search also leaves the popup unchanged.
     */
    public static void showTopicSuggestions(final View view, BaseFragment fragment, String searchKeyword,
            final PopupMenu.PopupMenuListener listener) {
        TopicActionHelper.searchKeyword = searchKeyword;
        if (!TextUtils.isEmpty(TopicActionHelper.searchKeyword)) {
            TopicActionHelper.searchKeyword = TopicActionHelper.searchKeyword.trim();
            boolean portrait = view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            if (portrait) {
                // Trimming can leave an empty string, e.g. "   " becomes "", which fails this
                // check and dismisses the popup.
                if (TopicActionHelper.searchKeyword.length() >= 1) {
                    // Local matches are captured now, before the request, so the popup combines
                    // history as it was at this call with the remote result.
                    final ArrayList<HistoryRecord> local = matchLocalTopics(TopicActionHelper.searchKeyword);
                    int idx = ContentApi.searchTopics(TopicActionHelper.searchKeyword, "",
                            new KTNetRequestAdapter() {

                                @Override
                                public void onNetRequestComplete(KTNetRequest request,
                                        boolean success, Object result, Object failure) {
                                    if (success) {
                                        SearchResult searchResult = (SearchResult) result;
                                        ArrayList<HistoryRecord> remote = null;
                                        if (searchResult != null) {
                                            remote = searchResult.records;
                                        }
                                        // the keyword may have been cleared while the request was running
                                        if (!TextUtils.isEmpty(TopicActionHelper.searchKeyword)) {
                                            showSuggestionPopup(view, local, remote, listener);
                                        } else {
                                            PopupMenuParams.dismiss();
                                        }
                                    }
                                }
                            });
                    // The fragment keeps the request index, as with the other network calls here.
                    fragment.addRequest(idx);
                } else {
                    PopupMenuParams.dismiss();
                }
            }
        } else {
            PopupMenuParams.dismiss();
        }
    }

    /**
     * Returns the first two saved searches at most whose keyword contains the given text,
     * case-sensitively and in saved order. It returns null when no history is loaded and an empty
     * list when nothing matches. E.g. history [java, javascript, kotlin, java8] with "java" gives
     * [java, javascript].
     */
    private static ArrayList<HistoryRecord> matchLocalTopics(String searchKeyword) {
        ArrayList<HistoryRecord> topics = SearchHistory.loadSearches(AppContextHolder.getContext());
        ArrayList<HistoryRecord> results = null;
        if (topics != null) {
            results = new ArrayList<HistoryRecord>();
            for (HistoryRecord history : topics) {
                if (!TextUtils.isEmpty(searchKeyword)) {
                    if (history.keyword.contains(searchKeyword)) {
                        results.add(history);
                        if (results.size() == 2) {
                            break;
                        }
                    }
                }
            }
        }
        return results;
    }

    /**
     * Builds the menu from up to two non-empty local keywords with the recent icon, then adds
     * remote keywords with the search icon, skipping any whose title is already in the menu. E.g.
     * local [cat, cats] and remote [cat, dog, cow] give cat, cats, dog, cow. An empty menu
     * dismisses the popup instead of showing it.
     */
    private static void showSuggestionPopup(View anchor, ArrayList<HistoryRecord> topics,
            ArrayList<HistoryRecord> remote, PopupMenu.PopupMenuListener listener) {
        Context context = AppContextHolder.getContext();
        PopupMenu2 menu = new PopupMenu2(context);
        int max = 2;
        if (topics != null) {
            int count = 0;
            for (int i = 0; i < topics.size(); i++) {
                String keyword = topics.get(i).keyword;
                if (!TextUtils.isEmpty(keyword)) {
                    PopupMenuItem item = new PopupMenuItem(context);
                    item.setTitle(keyword);
                    item.setIcon(R.drawable.kryptanium_icon_recent);
                    menu.addItem(item);
                    count++;
                    if (count == 2) {
                        break;
                    }
                }
            }
        }
        if (remote != null) {
            // A remote list sets the limit to five, and the limit counts only the items added from
            // that list, so the menu can hold up to seven entries.
            max = 5;
            int count = 0;
            for (int i = 0; i < remote.size(); i++) {
                String keyword = remote.get(i).keyword;
                if (!TextUtils.isEmpty(keyword)) {
                    boolean exist = false;
                    for (int j = 0; j < menu.size(); j++) {
                        if (menu.getItem(j).getTitle().equals(keyword)) {
                            exist = true;
                            break;
                        }
                    }
                    if (!exist) {
                        PopupMenuItem item = new PopupMenuItem(context);
                        item.setTitle(keyword);
                        item.setIcon(R.drawable.kryptanium_icon_search);
                        menu.addItem(item);
                        count++;
                    }
                    // This check is reached only for a non-empty keyword, and duplicates never
                    // raise the count, so neither duplicates nor empty keywords use up the limit.
                    if (count == max) {
                        break;
                    }
                }

            }
        }
        if (menu.size() == 0) {
            PopupMenuParams.dismiss();
        } else {
            PopupMenuParams.Options opts = new PopupMenuParams.Options();
            opts.menu = menu;
            opts.outsideTouchable = true;
            opts.anchor = anchor;
            opts.listener = listener;
            opts.centerHorizontal = false;
            PageUtils.setPopupBounds(opts);
            // The context from AppContextHolder is cast to Activity, so the holder must hold an
            // Activity whenever suggestions are shown.
            PopupMenuParams.show((Activity) context, opts);
        }
    }

    /**
     * Created lazily by getTaskQueue and shared by every publish started through submitDraft.
     */
    private static TaskQueue taskQueue;

    /**
     * Synchronized so that concurrent first calls create only one queue, which runs at most five
     * tasks at a time.
     */
    public static synchronized TaskQueue getTaskQueue() {
        if (taskQueue == null) {
            taskQueue = new TaskQueue();
            taskQueue.setMaxConcurrent(5);
        }
        return taskQueue;
    }

    /**
     * Sets the draft's status to 1, then hands the draft to a new TopicPublishTask that starts on
     * the shared queue.
     */
    public static void submitDraft(TopicDraft draft) {
        TopicPublishTask task = new TopicPublishTask();
        draft.status = 1;
        task.draft = draft;
        TaskQueue taskQueue = getTaskQueue();
        task.start(taskQueue);
    }

    /** The reply draft of this topic that is kept after a failure, or null. */
    private static TopicDraft draftOf(TopicItem topic) {
        // Linear scan that returns the first draft whose originalTopic id equals the topic's id;
        // drafts without an originalTopic are skipped.
        for (TopicDraft draft : DraftManager.getDrafts()) {
            if (draft.originalTopic != null && draft.originalTopic.id == topic.id) {
                return draft;
            }
        }
        return null;
    }

    /** Sends again the reply draft that failed for this topic. */
    public static void addRewardPostFromDraft(Context context, TopicItem topic, BaseFragment fragment) {
        // With no matching draft nothing is sent; the context and fragment arguments are not used.
        TopicDraft draft = draftOf(topic);
        if (draft != null) {
            submitDraft(draft);
        }
    }

    /**
     * Removes the topic's reply draft by its id through DraftManager; when the topic has no such
     * draft, this does nothing.
     */
    public static void deleteDraft(Context context, TopicItem topic, BaseFragment fragment) {
        TopicDraft draft = draftOf(topic);
        if (draft != null) {
            DraftManager.removeDraft(context, draft.id);
        }
    }

    /**
     * Likes a reply after the login check without showing a loading indicator. On success
     * likeCount rises by one, likeState becomes 1 and kt.likedreply is posted with the reply;
     * otherwise the KTError description is shown as a toast.
     */
    public static void likeReply(Context context, final ReplyModel reply,
            final BaseFragment fragment) {
        if (PageUtils.ensureLoggedInDefault(fragment, null)) {
            int idx = ContentApi.likeReply(reply.replyId, reply.topicId,
                    new KTNetRequestAdapter() {

                        @Override
                        public void onNetRequestComplete(KTNetRequest request, boolean success,
                                Object result, Object failure) {
                            if (success) {
                                reply.likeCount++;
                                reply.likeState = 1;
                                Event event = new Event(
                                        "kt.likedreply");
                                event.data = reply;
                                NotificationCenter.post(event);
                            } else {
                                KTError error = (KTError) failure;
                                EventTracker.showToast(error.description);
                            }
                        }
                    });
            fragment.addRequest(idx);
        }
    }

    /**
     * Reverse of likeReply: success lowers likeCount by one, sets likeState to 0 and posts
     * kt.unlikedreply. Its callback also calls hideLoading on the fragment.
     */
    public static void unlikeReply(Context context, final ReplyModel reply, final BaseFragment fragment) {
        if (PageUtils.ensureLoggedInDefault(fragment, null)) {
            int idx = ContentApi.unlikeReply(reply.replyId, reply.topicId, new KTNetRequestAdapter() {

                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success,
                        Object result, Object failure) {
                    fragment.hideLoading();
                    if (success) {
                        reply.likeCount--;
                        reply.likeState = 0;
                        Event event = new Event(
                                "kt.unlikedreply");
                        event.data = reply;
                        NotificationCenter.post(event);
                    } else {
                        KTError error = (KTError) failure;
                        EventTracker.showToast(error.description);
                    }
                }
            });
            fragment.addRequest(idx);
        }
    }

    /**
     * Built once on first use and reused for every recommended label, so it keeps the resources
     * and text size in effect when it was first created.
     */
    private static BitmapDrawable recommendedTagDrawable;

    /**
     * Registers the tag drawable under the key "recommended" and sets text that starts with that
     * key followed by a label. The label is the trimmed recommendTag if set, else the item's
     * display text, else a bracketed image tip when topicCardEnabled is true, else nothing after
     * the space. E.g. a recommendTag of " hot " yields "recommended hot".
     */
    public static void setTopicImageText(KTEmojiText view, TopicItem item, boolean topicCardEnabled) {
        if (recommendedTagDrawable == null) {
            recommendedTagDrawable = createRecommendedTagDrawable();
        }
        view.addImageSpan("recommended", recommendedTagDrawable);
        CharSequence title = item.getDisplayText();
        if (!TextUtils.isEmpty(item.recommendTag)) {
            view.setImageText("recommended " + item.recommendTag.trim());
        } else if (!TextUtils.isEmpty(title)) {
            view.setImageText("recommended " + title);
        } else {
            if (topicCardEnabled) {
                view.setImageText("recommended ["
                        + AppContextHolder.getContext().getString(R.string.kt_tip_chattype_image)
                        + "]");
            } else {
                view.setImageText("recommended ");
            }
        }
    }

    /**
     * Same tag as setTopicImageText, but the given title is used as is, without trimming or
     * fallbacks.
     */
    public static void setRecommendedText(KTEmojiText view, CharSequence title) {
        if (recommendedTagDrawable == null) {
            recommendedTagDrawable = createRecommendedTagDrawable();
        }
        view.addImageSpan("recommended", recommendedTagDrawable);
        view.setImageText("recommended " + title);
    }

    /**
     * Draws the recommended label into a bitmap sized to the text. Its width is twice the
     * horizontal padding plus the text bounds width, and its height is twice the vertical padding
     * plus the icon height dimension. E.g. if dip2px gives 8 for the horizontal padding and the
     * text is 60 pixels wide, the bitmap is 76 pixels wide. The drawable's bounds are set to the
     * bitmap size so it can be used directly as a span.
     */
    public static BitmapDrawable createRecommendedTagDrawable() {
        Context context = AppContextHolder.getContext();
        Resources res = context.getResources();
        String text = res.getString(R.string.kt_recommended_topics);
        int horPadding = SysUtils.dip2px(context, 4f);
        int verPadding = SysUtils.dip2px(context, 2f);
        Paint paint = new Paint();
        paint.setColor(0xffe74c3c);
        paint.setTextSize(res.getDimensionPixelSize(R.dimen.kryptanium_text_size_medium));
        Rect bounds = new Rect();
        // getTextBounds measures the glyphs at the text size set just above, so the size has to be
        // set before this call.
        paint.getTextBounds(text, 0, text.length(), bounds);
        int indicatorWidth = horPadding * 2 + bounds.width();
        int indicatorHeight = verPadding * 2
                + res.getDimensionPixelSize(R.dimen.kt_topic_recommended_icon_heigh);
        Bitmap bitmap = Bitmap.createBitmap(indicatorWidth, indicatorHeight, Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        RectF rect = new RectF();
        // The outline rectangle is inset by this amount on the top and left and by twice it on the
        // right and bottom, and the same value is the corner radius.
        int padding = SysUtils.dip2px(context, 1f);
        rect.top = padding;
        rect.left = padding;
        rect.right = indicatorWidth - (padding * 2);
        rect.bottom = indicatorHeight - (padding * 2);
        paint.setStyle(Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(SysUtils.dip2px(context, 1f));
        canvas.drawRoundRect(rect, padding, padding, paint);
        paint.setStyle(Style.FILL);
        paint.setFakeBoldText(true);
        paint.setTextAlign(Paint.Align.CENTER);
        // Text is centered at half the width. The baseline is (height - ascent) / 2 - padding, and
        // since ascent is negative this moves it down, e.g. height 40, ascent -20 and padding 2
        // give 28.
        canvas.drawText(text, indicatorWidth / 2, (indicatorHeight - paint.ascent()) / 2.0f
                - padding, paint);
        BitmapDrawable drawable = new BitmapDrawable(res, bitmap);
        drawable.setBounds(0, 0, indicatorWidth, indicatorHeight);
        return drawable;
    }

    /**
     * Collects the image urls of all list items into {@code out} and returns the
     * position of {@code url} among them, or the number of images if it is not found.
     */
    public static int indexOfImage(ChatAdapter adapter, String url, List<PhotoItem> out) {
        // Only ContentModel contents add urls, in list order. The search then walks all of out,
        // including any entries it held before the call, comparing without regard to case; e.g.
        // urls [a, b] then [c] with url "C" return 2. When the adapter is null or the url empty,
        // nothing is collected, but out is still searched.
        int idx = 0;
        if (adapter != null && !TextUtils.isEmpty(url)) {
            List<ChatItem> items = adapter.getItems();
            List<String> urls;
            if (items != null) {
                for (ChatItem chatItem : items) {
                    ChatContent content = chatItem.getContent();
                    if (content instanceof ContentModel) {
                        urls = ((ContentModel) content).getImageUrls();
                    } else {
                        urls = null;
                    }
                    if (urls != null) {
                        for (int n = 0, nsize = urls.size(); n < nsize; n++) {
                            PhotoItem photo = new PhotoItem();
                            photo.url = urls.get(n);
                            out.add(photo);
                        }
                    }
                }
            }
        }
        Iterator<PhotoItem> iterator = out.iterator();
        while (iterator.hasNext() && !url.equalsIgnoreCase(iterator.next().url)) {
            idx++;
        }
        return idx;
    }

    public static void previewImage(String imageUrl, ListView previewWidget, BaseFragment fragment,
            boolean promoteEnabled) {
        // Collects the list's photos and the clicked image's position, then opens the gallery in
        // preview mode with the photos under image_urls. Because the position comes from
        // indexOfImage, an unknown url gives a position equal to the photo count.
        ArrayList<PhotoItem> photos = new ArrayList<PhotoItem>();
        Intent intent = new Intent();
        HashMap<String, Object> args = new HashMap<String, Object>();
        intent.putExtra("image_isPreview", true);
        intent.putExtra("image_postion", indexOfImage(
                ChatAdapter.from(previewWidget), imageUrl, photos));
        intent.putExtra("promote_enabled", promoteEnabled);
        args.put("image_urls", photos);
        PageUtils.showImageGallery(intent, args, fragment);
    }

    /**
     * Joins the three parts and colors them primary, hint and secondary, in that order; an empty
     * text2 gets no span. E.g. "Ann", " replied " and "hi" get spans 0-3, 3-12 and 12-14.
     */
    public static Spanned buildColoredText(String text1, String text2, String text3) {
        Resources res = AppContextHolder.getContext().getResources();
        ForegroundColorSpan span1 = new ForegroundColorSpan(
                res.getColor(R.color.kt_theme_primary_textcolor));
        ForegroundColorSpan span2 = new ForegroundColorSpan(
                res.getColor(R.color.kt_theme_hint_textcolor));
        ForegroundColorSpan span3 = new ForegroundColorSpan(
                res.getColor(R.color.kt_theme_secondary_textcolor));
        SpannableString spanStyleText = new SpannableString(text1 + text2 + text3);
        int start = 0;
        int end = start + text1.length();
        spanStyleText.setSpan(span1, start, end, 0);
        start = end;
        if (!TextUtils.isEmpty(text2)) {
            end = start + text2.length();
            spanStyleText.setSpan(span2, start, end, 0);
            start = end;
        }
        end = start + text3.length();
        spanStyleText.setSpan(span3, start, end, 0);
        return spanStyleText;
    }

}
