/*
 * Shows the signed-in user's message inbox as a paged, pull-to-refresh list and handles what the
 * user does with each message. When lastMsgId is 0, a first load sends queryNew with a message id
 * stored in preferences and passes that reply to ResponseDispatcher. Only then does it request one
 * page of messages after lastMsgId. Each page moves lastMsgId forward, becomes MessageItem rows
 * that either replace the adapter or are appended to it, and has its status-"0" entries reported
 * as read. Row actions reach onItemAction, which routes to delete, block, reply, a popup menu,
 * topic or collection pages, or an image gallery.
 */
package com.elmetia.inbox.page;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestAdapter;
import com.kryptanium.event.Event;
import com.kryptanium.util.KTLog;
import com.kryptanium.util.PreferenceUtil;
import com.elmetia.collection.detail.CollectionsDetailsController;
import com.elmetia.collection.detail.TopicReplyPage;
import com.elmetia.core.AppContextHolder;
import com.elmetia.core.AudioManager;
import com.elmetia.core.ChatAdapter;
import com.elmetia.core.ChatItem;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.NewMsgStatus;
import com.elmetia.core.ResponseDispatcher;
import com.elmetia.core.api.MsgBoxApi;
import com.elmetia.core.base.BaseChatPage;
import com.elmetia.core.base.ClickListener;
import com.elmetia.core.base.ClickableListener;
import com.elmetia.core.base.HeaderFactory;
import com.elmetia.core.base.PageHolder;
import com.elmetia.core.base.PageUtils;
import com.elmetia.core.base.PopupMenuParams;
import com.elmetia.data.response.MessageListResponse;
import com.elmetia.dialog.DialogHelper;
import com.elmetia.fragment.BaseFragment.ControllerConfig;
import com.elmetia.item.MessageItem;
import com.elmetia.login.LoginManager;
import com.elmetia.model.CollectionModel;
import com.elmetia.model.ContentItem;
import com.elmetia.model.MessageModel;
import com.elmetia.model.PhotoItem;
import com.elmetia.model.TopicItem;
import com.elmetia.open.KTError;
import com.elmetia.open.ElmeTia;
import com.elmetia.sdk.R;
import com.elmetia.settings.page.SettingsPage;
import com.elmetia.tools.EventTracker;
import com.elmetia.tracking.ClickTracker;
import com.elmetia.user.UserActionApi;
import com.elmetia.widget.menu.PopupMenu;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The base page drives the lifecycle hooks overridden here (configure, initViews, onPageLoad,
 * onPullRefresh, onEvent). This class supplies the inbox request chain and the per-row actions.
 */
public class MsgBoxListPage extends BaseChatPage implements ClickableListener {

    /**
     * Paging cursor. 0 makes onPageLoad run queryNew before loading; each successful page replaces
     * it with the server's lastMsgId, and onPullRefresh resets it to 0.
     */
    private int lastMsgId = 0;
    /**
     * Backing list handed to ChatAdapter for the first page. Later pages are appended to this same
     * list, which is how the existing adapter sees them. onDestroy drops it.
     */
    private ArrayList<ChatItem> messages;
    /**
     * Set in initViews. Popup anchors and row lookups use this field, while removeItem and
     * showItems look the view up again by id.
     */
    private ListView listView;

    /**
     * While true, onPullRefresh only stops the refresh indicator instead of reloading. showItems
     * clears it whenever a page is shown.
     */
    private boolean reloadPending;
    private boolean standaloneMode;

    /**
     * Tracks click 1 and calls NewMsgStatus.setStatus(1, false), the same reset onDestroy
     * performs, so opening and closing the page both clear that status.
     */
    public MsgBoxListPage(Context context, Intent intent, HashMap<String, Object> extras) {
        super(context, intent, extras);
        ClickTracker.instance().track(1);

        NewMsgStatus.setStatus(1, false);

        // With a null intent, standaloneMode keeps its default of false. The header later receives
        // it through ViewConfig.standalone.
        if (intent != null) {
            this.standaloneMode = intent.getBooleanExtra("standalone-mode", false);
        }
    }

    @Override
    protected void configure(ControllerConfig options) {
        // The base config is filled first, then the inbox layout, the page name "inbox" and the
        // refreshable flag are set on top of it.
        super.configure(options);
        options.layoutId = R.layout.kryptanium_msgbox_layout;
        options.pageName = "inbox";

        options.refreshable = true;
    }

    @Override
    protected String[] getEventNames() {
        // With login disabled in CoreConfig, the page listens only for login status changes, which
        // onEvent turns into a full refresh. Otherwise it keeps the base event names.
        if (!CoreConfig.loginEnabled) {
            // Watch login status change
            return new String[] {
                    "kt.loginstatus.changed"
            };
        }

        return super.getEventNames();
    }

    @Override
    protected void initViews(Context context, View contentView) {
        // The loading indicator shown here is hidden in loadMessages' callback, so the first
        // onPageLoad call must follow it.
        super.initViews(context, contentView);
        PageHolder.trackAction("action-open-msgbox");
        listView = (ListView) contentView.findViewById(R.id.kryptanium_msgbox_listview);
        bindListView(listView);

        showLoading();
        onPageLoad();
    }

    @Override
    protected View createTitleBar(final Context context) {
        // The header gets a title and the standalone flag. If login is enabled it also gets a
        // clear-all delete action; otherwise it gets a settings action, but only for a logged-in
        // user. With login disabled and no user, there are no actions at all.
        HeaderFactory.ViewConfig viewConfig = new HeaderFactory.ViewConfig();
        viewConfig.title = context.getString(R.string.kt_inbox);
        viewConfig.standalone = standaloneMode;

        if (CoreConfig.loginEnabled) {
            // The clear-all flag is only set when login and CoreConfig.showClearAll are both on.
            if (CoreConfig.showClearAll) {
                viewConfig.showClearAll = true;
            }
            viewConfig.addAction(R.drawable.kryptanium_icon_delete, new ClickListener() {

                @Override
                public void onClicked(View v) {
                    final ListView listView = (ListView) getContentView().findViewById(R.id.kryptanium_msgbox_listview);
                    String msg = context.getString(R.string.kt_warning_clear_all_messages);
                    // With no list view, no adapter or zero rows there is nothing to clear, so no
                    // confirm dialog is shown.
                    if (listView == null || ChatAdapter.from(listView) == null
                            || ChatAdapter.from(listView).getCount() <= 0) {
                        return;
                    }

                    DialogHelper.showConfirm(context, null, msg, R.string.kt_clear, R.string.kt_cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog can be confirmed after the page is gone, so a
                                    // destroyed page skips the request.
                                    if (isDestroyed()) {
                                        return;
                                    }

                                    // The clear request is sent only when this helper returns
                                    // true.
                                    if (!PageUtils.ensureLoggedInDefault(MsgBoxListPage.this, null)) {
                                        return;
                                    }

                                    showLoading();
                                    // hideLoading runs on both outcomes. On success the adapter
                                    // captured from the click is emptied in place rather than
                                    // reloaded; on failure the error object is shown as a toast.
                                    int reqId = MsgBoxApi.clearAll(new KTNetRequestAdapter() {

                                        @Override
                                        public void onNetRequestComplete(KTNetRequest request, boolean success,
                                                Object successObj, Object failureObj) {
                                            hideLoading();
                                            if (success) {
                                                ChatAdapter chatAdapter = ChatAdapter.from(listView);
                                                chatAdapter.clearItems();
                                                chatAdapter.notifyChanged();
                                            }
                                            else {
                                                PageUtils.showErrorToast(failureObj);
                                            }
                                        }
                                    });
                                    // The request id is registered with the base page, as for the
                                    // other loads on this page.
                                    addRequest(reqId);
                                }
                            }, true);
                }
            });
        }
        else
        {
            if (LoginManager.isLoggedIn()) {
                viewConfig.addAction(R.drawable.kryptanium_setting_btn_icon,
                        new ClickListener() {

                            @Override
                            public void onClicked(View v) {
                                SettingsPage page = new SettingsPage(context, null);
                                openPage(context, page);
                            }
                        });
            }
        }
        return HeaderFactory.create(context, this, viewConfig);
    }

    @Override
    public void onShow(Context context) {
        super.onShow(context);
    }

    @Override
    public void onDestroy(Context context) {
        // Repeats the constructor's status reset and drops the message list, then clears the
        // AudioManager queue and cache before the base teardown runs.
        NewMsgStatus.setStatus(1, false);
        messages = null;
        AudioManager.queue.clear();
        AudioManager.cache.clear();

        super.onDestroy(context);
    }

    @Override
    protected void onPageLoad() {
        // Example: lastMsgId 0 with a stored "kt_query_last_msgid" sends queryNew with that string
        // (or "0" if unset), dispatches the reply, then calls loadMessages whether or not queryNew
        // succeeded. A nonzero cursor goes straight to loadMessages.
        if (lastMsgId == 0) {
            int reqId = MsgBoxApi.queryNew(
                    PreferenceUtil.getPreferences(AppContextHolder.getContext()).getString("kt_query_last_msgid", "0"),
                    new KTNetRequestAdapter() {

                        @Override
                        public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj,
                                Object failureObj) {
                            ResponseDispatcher.getInstance().dispatch(success, successObj, failureObj);
                            loadMessages();
                        }
                    });
            addRequest(reqId);
        }
        else {
            loadMessages();
        }
    }

    private void loadMessages() {
        // pageSize is captured as final so the same value is sent with the request and later given
        // to updateLoadState.
        final int pageSize = getPageSize();
        int reqId = MsgBoxApi.loadMessages(lastMsgId, pageSize, new KTNetRequestAdapter() {

            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj,
                                             Object failureObj) {
                // The response can arrive after the page is destroyed; the views must not be
                // touched then.
                if (isDestroyed()) {
                    return;
                }

                // The offset is read before the list changes. showItems uses it to decide between
                // replacing the list and appending to it.
                final int position = getOffset();
                hideLoading();
                // The pull-to-refresh indicator is stopped on both success and failure.
                getRefreshView().onRefreshComplete();

                MessageListResponse msgListResp = null;
                if (success) {
                    msgListResp = (MessageListResponse) successObj;
                    if (msgListResp != null) {
                        ArrayList<ContentItem> models = msgListResp.getItems();

                        // The server's cursor replaces lastMsgId, so the next loadMessages
                        // continues after this page. A success with a null body leaves the cursor
                        // unchanged but still reports success.
                        lastMsgId = Integer.parseInt(msgListResp.lastMsgId);
                        showItems(toItems(models), position);

                        // markAsRead gets the raw models, not the wrapped items, because it reads
                        // MessageModel.status and id.
                        markAsRead(models);
                    }
                    notifyLoadSucceeded();
                }
                else {
                    // On failure the error object is cast to KTError; its code is logged and its
                    // description is reported to EventTracker before the base page is told the
                    // load failed.
                    KTError error = (KTError) failureObj;
                    KTLog.d("YpMsgBoxListPage", "postRequestStoreData failed, errorCode = "
                            + error.code);

                    EventTracker.reportError(error.description);
                    notifyLoadFailed();
                }
                // msgListResp stays null on failure or on an empty success body. Both cases reach
                // updateLoadState together with the failure flag and the requested page size.
                updateLoadState(msgListResp, !success, pageSize);
            }
        });
        addRequest(reqId);
    }

    private ArrayList<ChatItem> toItems(ArrayList<ContentItem> models) {
        // A null list counts as 0 models and gives an empty item list. Each model is cast to
        // MessageModel and wrapped with this page as its owner.
        int count = models == null ? 0 : models.size();
        ArrayList<ChatItem> items = new ArrayList<ChatItem>();
        for (int idx = 0; idx < count; ++idx) {
            MessageItem item = new MessageItem(this, (MessageModel) models.get(idx));
            items.add(item);
        }

        return items;
    }

    /**
     * Removes the item from the adapter; deleteMessage calls it after the
     * server confirms the delete.
     */
    public void removeItem(final MessageItem item) {
        // The view is looked up again by id; if it is missing, the removal is skipped.
        ListView listView = (ListView) getContentView().findViewById(R.id.kryptanium_msgbox_listview);
        if (listView != null) {
            ChatAdapter adapter = ChatAdapter.from(listView);
            adapter.removeItem(item);
            adapter.notifyChanged();
        }
    }

    private void showItems(ArrayList<ChatItem> items, int position) {
        // Example: the first page of 20 items replaces messages and gets a new ChatAdapter. A
        // second page of 20 is attached to that adapter and appended, leaving 40 in messages
        // before a single notifyChanged.
        reloadPending = false;
        ListView listView = (ListView) getContentView().findViewById(R.id.kryptanium_msgbox_listview);
        if (isFirstPage(position)) {
            messages = items;
            listView.setAdapter(new ChatAdapter(getContext(), listView, messages));
        }
        else {
            ChatAdapter adapter = ChatAdapter.from(listView);
            int count = items == null ? 0 : items.size();
            for (int i = 0; i < count; i++) {
                ChatItem item = items.get(i);
                item.attachAdapter(adapter);
                messages.add(item);
            }
            adapter.notifyChanged();
        }
        onListUpdated(position, items.size());
    }

    private void onListUpdated(int position, int newItems) {
    }

    private void markAsRead(final ArrayList<ContentItem> items) {
        // Only messages with status "0" and a non-null id are collected, each preceded by a comma.
        // Example: ids 11 ("0"), 12 ("1"), 13 ("0") give ",11,13". A page with none of them sends
        // no request.
        String contentIds = "";
        int count = items.size();
        for (int i = 0; i < count; i++) {
            MessageModel message = (MessageModel) items.get(i);
            String status = message.status;
            String msgId = message.id;
            contentIds = status != null && msgId != null && status.equals("0") ? contentIds + "," + msgId
                    : contentIds;
        }

        if (!TextUtils.isEmpty(contentIds)) {
            // Sent without a callback and without addRequest, so its result is not observed.
            MsgBoxApi.markRead(contentIds, null);
        }
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
    }

    @Override
    public void onPullRefresh() {
        super.onPullRefresh();
        if (!reloadPending) {
            lastMsgId = 0;
            reloadData();
        }
        else {
            getRefreshView().onRefreshComplete();
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected int[] getClickIds() {
        return null;
    }

    private void deleteMessage(final ChatItem chatItem, final MessageModel message) {
        // Nothing is sent unless the login helper returns true. The row is removed only after the
        // server confirms the delete, and a failure shows a toast.
        if (!PageUtils.ensureLoggedInDefault(MsgBoxListPage.this, null)) {
            return;
        }

        showLoading();
        int reqId = MsgBoxApi.deleteMessage(message.id,
                new KTNetRequestAdapter() {

                    @Override
                    public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj,
                            Object failureObj) {
                        hideLoading();
                        if (success) {
                            removeItem((MessageItem) chatItem);
                        }
                        else {
                            PageUtils.showErrorToast(failureObj);
                        }
                    }
                });

        addRequest(reqId);
    }

    private void blockSender(final ChatItem chatItem, final MessageModel message) {
        // Unlike delete, no loading indicator is shown and the request is not registered. On
        // success the row is updated in place with update(1, 0, null).
        UserActionApi.setBlocked(this, message.id, true,
                new KTNetRequestAdapter() {

                    @Override
                    public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj,
                            Object failureObj) {
                        if (isDestroyed()) {
                            return;
                        }

                        if (success) {
                            chatItem.update(1, 0, null);
                        }
                    }
                });
    }

    @Override
    public void onItemAction(final ChatItem chatItem, int actionId, Object data) {
        final MessageModel message = (MessageModel) data;
        switch (actionId) {
            case 2:
                deleteMessage(chatItem, message);
                break;
            case 4:
                blockSender(chatItem, message);
                break;
            case 3:
                // The reply is sent with a null callback. The message text goes to EventTracker.
                int reqId = MsgBoxApi.reply(message.id, null);
                addRequest(reqId);
                EventTracker.track(message.text);
                break;
            // Action 5 stops audio for the target, closes ElmeTia and marks the action read.
            case 5: {
                onMessageOpened(message);
                break;
            }
            case 6: {
                // Action 6 opens the inbox popup menu anchored to this row's view. Its only
                // handled item is delete, which takes the same path as action 2.
                PopupMenuParams.Options config = new PopupMenuParams.Options();
                config.menuResId = R.menu.kryptanium_menu_inbox;
                config.listener = new PopupMenu.PopupMenuListener() {

                    @Override
                    public void onMenuItemClick(PopupMenu menu, MenuItem item) {
                        if (item.getItemId() == R.id.kt_menu_delete) {
                            deleteMessage(chatItem, message);
                        }
                    }

                    @Override
                    public void onDismiss(PopupMenu menu) {
                    }
                };

                config.anchor = PageUtils.findViewForItem(listView, chatItem);
                showPopupMenu(config);
                break;
            }
            case 7: {
                openTopic(message);
                break;
            }
            case 8: {
                openCollection(message);
                break;
            }
            case 0: {
                // Action 0 opens the gallery in preview mode, with a PhotoItem built only from the
                // message's imageUrl.
                PhotoItem photoItem = new PhotoItem();
                photoItem.url = message.imageUrl;

                Intent intent = new Intent();
                HashMap<String, Object> extras = new HashMap<String, Object>();
                intent.putExtra("image_isPreview", true);
                extras.put("image_single_url", photoItem);
                PageUtils.showImageGallery(intent, extras, this);
                break;
            }
        }
    }

    private void openTopic(final MessageModel message) {
        // Nothing happens when targetId is empty. Example: targetId "42" gives TopicItem.id 42L
        // and opens the reply page. The message is then marked action-read and read on the server,
        // and its local row is set to status "1" and redrawn, so markAsRead will not send it
        // again.
        final HashMap<String, Object> extras = new HashMap<String, Object>();
        TopicItem item = new TopicItem();
        if (!TextUtils.isEmpty(message.targetId)) {
            item.id = Long.parseLong(message.targetId);
            extras.put("model", item);

            TopicReplyPage page = new TopicReplyPage(AppContextHolder.getContext(), null, extras);
            openPage(getContext(), page);

            MsgBoxApi.markActionRead(message.id, new KTNetRequestAdapter() {

                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success,
                                                 Object successObj, Object failureObj) {
                }
            });
            MsgBoxApi.markRead(message.id, null);
            ChatItem chatItem = PageUtils.findItemByKey(listView, message.getKey());
            if (chatItem != null) {
                MessageModel chatItemModel = (MessageModel) chatItem.getModel();
                chatItemModel.status = "1";
                chatItem.refresh(listView);
            }
        }
    }

    private void openCollection(final MessageModel message) {
        final HashMap<String, Object> extras = new HashMap<String, Object>();
        CollectionModel item = new CollectionModel();
        // Same flow as openTopic, but targetId is passed as a string, so no parse is needed.
        if (!TextUtils.isEmpty(message.targetId)) {
            item.id = message.targetId;
            extras.put("model", item);
            // The "source" extra tells the collection page it was opened from "msgbox".
            extras.put("source", "msgbox");

            CollectionsDetailsController page = new CollectionsDetailsController(AppContextHolder.getContext(), null, extras);
            openPage(getContext(), page);

            MsgBoxApi.markActionRead(message.id, new KTNetRequestAdapter() {

                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success,
                                                 Object successObj, Object failureObj) {
                }
            });
            MsgBoxApi.markRead(message.id, null);
            ChatItem chatItem = PageUtils.findItemByKey(listView, message.getKey());
            if (chatItem != null) {
                MessageModel chatItemModel = (MessageModel) chatItem.getModel();
                chatItemModel.status = "1";
                chatItem.refresh(listView);
            }
        }
    }

    public void onMessageOpened(MessageModel message) {
        // Audio is stopped by targetId, not by message id. Unlike openTopic, nothing calls
        // markRead and the row's status is not changed locally; the markActionRead reply is
        // ignored.
        AudioManager.getInstance().stop(message.targetId);
        ElmeTia.dismiss();

        MsgBoxApi.markActionRead(message.id,
                new KTNetRequestAdapter() {

                    @Override
                    public void onNetRequestComplete(KTNetRequest request, boolean success,
                            Object successObj, Object failureObj) {
                    }
                });
    }

    @Override
    protected void onEvent(Event notification) {
        // Only the login-status event is handled, and it runs the same reset as a pull refresh.
        String name = notification.name;
        if ("kt.loginstatus.changed".equals(name)) {
            onPullRefresh();
        }
    }

    @Override
    public int[] getListIds() {
        return new int[]{
                R.id.kryptanium_msgbox_listview
        };
    }

    @Override
    public boolean isEnabled() {
        // The page is enabled only when CoreConfig does not allow guests.
        return !CoreConfig.allowGuest;
    }

    @Override
    protected ListView getListView() {

        return listView;
    }

    @Override
    protected int[] getEmptyTextIds() {
        // The second entry supplies the text for an empty list.
        return new int[]{
                0,
                R.string.kt_no_messages
        };
    }
}
