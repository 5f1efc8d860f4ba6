/*
 * Shows one reply, passed as a ReplyModel under "model", in two header views above a paged list of
 * its sub-replies, with an input panel for posting new ones. initViews binds the views and builds
 * the input panel; loadContent then adds the headers and loads the first page, and loadSubReplies
 * fetches pages that fillReplies either replaces or appends. The reply's replyToId and replyToUser
 * are shared state: an action on a sub-reply sets them, a click on the header resets them, and
 * createSubReply sends replyToId. Deletes ask for confirmation and post notifications, and like
 * events refresh the like button from the model.
 */
package com.elmetia.collection.detail;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.kryptanium.event.Event;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestAdapter;
import com.elmetia.core.AppContextHolder;
import com.elmetia.core.ChatAdapter;
import com.elmetia.core.ChatItem;
import com.elmetia.core.base.BaseChatPage;
import com.elmetia.core.base.ClickableListener;
import com.elmetia.core.base.HeaderFactory;
import com.elmetia.core.base.InputPanel;
import com.elmetia.core.base.PageUtils;
import com.elmetia.core.base.PopupMenuParams;
import com.elmetia.core.base.ScreenMetrics;
import com.elmetia.dialog.DialogHelper;
import com.elmetia.fragment.BaseFragment;
import com.elmetia.image.BaseImageLoader;
import com.elmetia.media.ImageConfig;
import com.elmetia.item.SubReplyListItem;
import com.elmetia.login.LoginManager;
import com.elmetia.model.AnswerItem;
import com.elmetia.model.ContentItem;
import com.elmetia.model.PageResult;
import com.elmetia.model.PhotoItem;
import com.elmetia.model.ReplyModel;
import com.elmetia.model.TopicItem;
import com.elmetia.open.KTError;
import com.elmetia.res.DefaultImages;
import com.elmetia.sdk.R;
import com.elmetia.tools.EventTracker;
import com.elmetia.tools.Tools;
import com.elmetia.topic.TopicImageLoader;
import com.elmetia.topic.api.ContentApi;
import com.elmetia.widget.ActionButton;
import com.elmetia.widget.ExpressionPanel;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.PullRefreshView;
import com.elmetia.widget.menu.PopupMenu;
import com.elmetia.widget.menu.PopupMenu2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SubReplyPage extends BaseChatPage implements View.OnClickListener, ClickableListener, InputPanel.Listener
{
	private ListView replyListView;
	private ReplyModel reply;
	private ExpressionPanel inputView;
	private ViewGroup replyHeaderView;

	private View replyHeaderView2;
	private ViewGroup inputContainer;

	private ActionButton likeButton;

	private InputPanel inputPanel;

	private boolean showSoftInput;

	private int listFirstPosition;

	private int listOffset;

	private boolean firstLoad = true;

	public SubReplyPage(Context context, Intent intent, HashMap<String, Object> params)
	{
		super(context, intent, params);
		reply = (ReplyModel) params.get("model");
		if (params.containsKey("isShowSoftInput")) {
			showSoftInput = (Boolean) params.get("isShowSoftInput");
		}
		// The keyboard opens on first load only when asked for and the reply accepts replies;
		// without the key the flag stays false.
		showSoftInput &= reply.canReply();
	}

	@Override
	protected void configure(BaseFragment.ControllerConfig controllerConfig)
	{
		super.configure(controllerConfig);
		controllerConfig.layoutId = R.layout.kryptanium_reply_details;
		controllerConfig.pageName = "reply";
		controllerConfig.refreshable = true;
		controllerConfig.keepAlive = true;
	}

	@Override
	protected String[] getEventNames()
	{
		return new String[] { "kt.likedreply", "kt.unlikedreply", };
	}

	@Override
	protected void initViews(Context context, View controllerView)
	{
		super.initViews(context, controllerView);
		bindViews(controllerView);
		inputView = new ExpressionPanel(context, (ViewFlipper) inputContainer);
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Input is limited to 200 characters through the panel's params.
		params.put("maxLength", 200);
		inputPanel = new InputPanel(getContext(), params, this);
		inputView.setRootPage(getContext(), inputPanel, null, null);
		setInputView(inputView);
		// loadContent must run before bindHeaderListeners because the header views it attaches
		// listeners to are created in addHeaders.
		loadContent(controllerView);
		bindHeaderListeners();
		showContent();
	}

	private void bindViews(View controllerView)
	{
		replyListView = (ListView) controllerView.findViewById(R.id.kt_sub_reply_listview);
		inputContainer = (ViewGroup) controllerView.findViewById(R.id.kt_input_container);
	}

	private void addHeaders()
	{
		replyHeaderView = (ViewGroup) View.inflate(AppContextHolder.getContext(), R.layout.kt_topic_sub_replay_list_header, null);
		replyHeaderView2 = View.inflate(AppContextHolder.getContext(), R.layout.kt_user_profile_sub_reply_header2, null);
		replyHeaderView2.findViewById(R.id.kt_user_profile_to_replay_detail).setVisibility(View.GONE);
		replyHeaderView2.findViewById(R.id.kt_tag).setVisibility(View.GONE);

		// Because the list has header views, its adapter comes back wrapped in a
		// HeaderViewListAdapter, which fillReplies and deleteSubReply unwrap.
		replyListView.addHeaderView(replyHeaderView);
		replyListView.addHeaderView(replyHeaderView2);

		if (reply != null) {
			ImageView avatarImage = (ImageView) replyHeaderView.findViewById(R.id.kt_item_avatar);
			String avaterUrl = reply.isRemoved() ? null : reply.getUser().avatarUrl;
			// For a removed reply the avatar URL is null, so the default avatar shows; the title
			// becomes "..." and the time is left empty, and createTime is multiplied by 1000 in
			// long arithmetic so large values do not overflow int.
			PageUtils.loadImage(avaterUrl, new BaseImageLoader(avatarImage, DefaultImages.defaultAvatar()), avatarImage, false);
			((TextView) replyHeaderView.findViewById(R.id.kt_item_title)).setText(reply.isRemoved() ? "..." : reply.getUser().nickname);
			((TextView) replyHeaderView.findViewById(R.id.kt_item_time)).setText(reply.isRemoved() ? "" : String.valueOf(Tools.formatTime(getContext(), reply.getCreateTime() * 1000L)));

			KTEmojiText contentText = ((KTEmojiText) replyHeaderView.findViewById(R.id.kt_item_content));
			if (reply.isRemoved()) {
				contentText.setText(R.string.kt_content_already_removed);
			}
			else {
				contentText.setVisibility(View.VISIBLE);
				contentText.setImageText(reply.getContent().trim());
			}
			List<String> images = reply.getImages();
			ImageView imageview = (ImageView) replyHeaderView.findViewById(R.id.kt_item_image);
			View divideview = replyHeaderView.findViewById(R.id.kt_item_images);
			// Images show only for a non-null, non-empty list; otherwise both the image view and
			// its divider are hidden.
			if ((null != images) && (!images.isEmpty())) {
				TopicImageLoader loader = new TopicImageLoader(imageview, ImageConfig.defaultOptions(), ScreenMetrics.imageSize);
				loader.setLimit(-1);
				PageUtils.bindImageList(images, imageview, divideview, false, ScreenMetrics.imageSize, loader, this);
			}
			else {
				imageview.setVisibility(View.GONE);
				divideview.setVisibility(View.GONE);
			}

			likeButton = new ActionButton(getContext(), replyHeaderView.findViewById(R.id.kt_like));
			likeButton.setIcon(R.drawable.kt_icon_like);
			likeButton.setCount(reply.likeCount);
			// Any likeState above zero shows the button as checked.
			likeButton.setChecked(getContext(), reply.likeState > 0, false);
			likeButton.getView().setVisibility(View.VISIBLE);

			// This local button shadows the reply field only within this block and just sets the
			// icon; its clicks come through bindHeaderListeners.
			ActionButton reply = new ActionButton(getContext(), replyHeaderView.findViewById(R.id.kt_sub_replay));
			reply.setIcon(R.drawable.kryptanium_icon_reply);
		}
	}

	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		if (id == R.id.kt_like) {
			// likeState 1 means liked, so the click unlikes; any other value sends a like.
			boolean isLike = reply.likeState == 1;
			if (isLike) {
				TopicActionHelper.unlikeReply(getContext(), reply, this);
			}
			else {
				TopicActionHelper.likeReply(getContext(), reply, this);
			}
		}
		else if (id == R.id.kt_item_avatar) {
			PageUtils.openUserPage(this, reply.getUser());
		}
		else if (id == R.id.kt_item_title || id == R.id.kt_item_time || id == R.id.kt_item_content || id == R.id.kt_sub_replay) {
			if (reply.canReply()) {
				inputPanel.showInput();
				// Clicking the header targets the reply itself, so the reply target is cleared and
				// the hint reset before anything is sent.
				reply.replyToId = 0;
				reply.replyToUser = null;
				inputPanel.setHint(null);

			}
			else {
				EventTracker.showToast(R.string.kt_locked);
			}

		}
		else if (id == R.id.kt_item_menu) {
			PopupMenuParams.Options params = new PopupMenuParams.Options();
			params.anchor = view;
			params.gravity = Gravity.RIGHT | Gravity.TOP;
			// The topic menu is inflated, then trimmed by the user's rights before it is shown.
			params.menu = new PopupMenu2(getContext());
			((Activity) getContext()).getMenuInflater().inflate(R.menu.kryptanium_menu_topic, params.menu);
			// Only the author can delete the reply.
			if (!reply.getUser().isSelf()) {
				params.menu.removeItem(R.id.kt_menu_delete);
			}
			// Manage is offered only to a logged-in user whose permission is non-zero.
			if ((LoginManager.getCurrentUser() == null) || LoginManager.getCurrentUser().permission == 0) {
				params.menu.removeItem(R.id.kt_menu_manage);
			}
			params.listener = new PopupMenu.PopupMenuListener() {
				@Override
				public void onDismiss(PopupMenu popupMenu) {
				}

				@Override
				public void onMenuItemClick(PopupMenu popupMenu, MenuItem item)
				{
					int id = item.getItemId();
					if (id == R.id.kt_menu_report) {
						reportReply();
					}
					else if (id == R.id.kt_menu_delete) {
						deleteTopicReply();
					}
					else if (id == R.id.kt_menu_manage) {
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("model", reply);
						// Type 3 is the content type given to ManagePage for a reply.
						params.put("type", 3);
						ManagePage pannel = new ManagePage(getContext(), null, params);
						openPage(getContext(), pannel);
					}
				}
			};
			showPopupMenu(params);
		}
		else if (id == R.id.kt_user_profile_to_topic_detail) {
			// A TopicItem that carries only the topic id, with isDeleted forced to false, is
			// enough to open the topic.
			TopicItem item = new TopicItem()
			{

				@Override
				public boolean isDeleted()
				{
					return false;
				}
			};
			item.id = reply.topicId;
			PageUtils.openTopicFromList(getContext(), this, item);
		}
	}

	private void loadContent(View controllerView)
	{
		addHeaders();
		// When the page opens aimed at a sub-reply, the hint reads the create-reply text, a space,
		// the target's nickname and a colon; replyToUser must then be non-null.
		if (reply.replyToId != 0) {
			StringBuilder builder = new StringBuilder();
			builder.append(AppContextHolder.getContext().getString(R.string.kt_create_reply));
			builder.append(" ");
			builder.append(reply.replyToUser.nickname);
			builder.append(":");
			inputPanel.setHint(builder.toString());
		}
		bindListView(replyListView);
		showLoading();
		// The first page is loaded through the pull-refresh path, so it fills a fresh adapter.
		onPullRefresh();

	}

	private void bindHeaderListeners()
	{
		replyHeaderView.findViewById(R.id.kt_item_menu).setOnClickListener(this);

		replyHeaderView.findViewById(R.id.kt_like).setOnClickListener(this);
		replyHeaderView.findViewById(R.id.kt_sub_replay).setOnClickListener(this);
		replyHeaderView.findViewById(R.id.kt_item_avatar).setOnClickListener(this);
		replyHeaderView.findViewById(R.id.kt_item_title).setOnClickListener(this);
		replyHeaderView.findViewById(R.id.kt_item_time).setOnClickListener(this);
		replyHeaderView.findViewById(R.id.kt_item_content).setOnClickListener(this);
		// A touch on the list or on the header hides the input; returning false lets scrolling and
		// clicks go on as usual.
		replyListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				inputPanel.hideInput();
				return false;
			}
		});

		replyHeaderView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				inputPanel.hideInput();
				return false;
			}
		});

		replyHeaderView2.findViewById(R.id.kt_user_profile_to_topic_detail).setOnClickListener(this);
	}

	private void fillReplies(ArrayList<? extends ContentItem> replies, int start)
	{
		// A null list is treated as empty.
		int size = replies == null ? 0 : replies.size();
		ArrayList<ChatItem> abstractItems = new ArrayList<ChatItem>();
		for (int i = 0; i < size; ++i) {
			AnswerItem item = (AnswerItem) replies.get(i);
			abstractItems.add(new SubReplyListItem(this, item));
			// On the first page, the index of the sub-reply matching replyToId is kept; a match at
			// the third item stores 2.
			if (isFirstPage(start)) {
				if (item.id == reply.replyToId) {
					listFirstPosition = i;
				}
			}
		}
		// Later pages are appended to the existing adapter, which has to be unwrapped from the
		// header wrapper first.
		if (!isFirstPage(start)) {
			ChatAdapter adapter = (ChatAdapter) ((HeaderViewListAdapter) replyListView.getAdapter()).getWrappedAdapter();
			adapter.appendItems(abstractItems);
		}
		else {
			// The keyboard is offered only on the very first load, not on later refreshes.
			if (firstLoad) {
				if (showSoftInput) {
					inputPanel.showInput();
				}
			}
			firstLoad = false;
			// A first-page result, after a refresh too, replaces all rows with a new adapter.
			ChatAdapter adapter = new ChatAdapter(getContext(), replyListView, abstractItems);
			replyListView.setAdapter(adapter);
		}
	}

	@Override
	protected View createTitleBar(Context context)
	{
		HeaderFactory.ViewConfig cfg = new HeaderFactory.ViewConfig();
		cfg.showBackButton = true;
		cfg.title = AppContextHolder.getContext().getResources().getString(R.string.kt_create_reply);
		return HeaderFactory.create(getContext(), this, cfg);
	}

	private void createSubReply(String text)
	{
		// A replyToId of 0 posts to the reply itself; success announces "kt.createsubreply" and
		// reloads from the first page, and on failure a toast appears only when an error object is
		// present.
		int requestId = ContentApi.createSubReply(reply.replyId, text, reply.replyToId, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				if (success) {
					NotificationCenter.post("kt.createsubreply");
					onPullRefresh();
				}
				else {
					if (error != null) {
						PageUtils.showErrorToast(error);
					}
				}
			}
		});
		// addRequest ties the request to the page.
		addRequest(requestId);
	}

	private void reportReply()
	{
		// Reporting opens ReportClassifyPage only once ensureLoggedInDefault returns true.
		if (PageUtils.ensureLoggedInDefault(this, null)) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("reportId", reply.replyId);
			params.put("type", "reportTopicReply");
			params.put("model", reply);
			ReportClassifyPage page = new ReportClassifyPage(getContext(), null, params);
			openPage(getContext(), page);
		}
	}

	private void deleteTopicReply()
	{
		if (PageUtils.ensureLoggedInDefault(this, null)) {
			Context context = getContext();
			DialogHelper.showConfirm(context, null, context.getString(R.string.kt_warning_delete_content), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					showLoading();
					// The delete is sent only after the user confirms; success posts
					// "kt.deletedreply" with this reply as data and closes the page.
					int requestId = ContentApi.deleteReply(reply.topicId, reply.replyId, new KTNetRequestAdapter() {

						@Override
						public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error)
						{
							hideLoading();
							if (success) {
								Event event = new Event("kt.deletedreply");
								event.data = reply;
								NotificationCenter.post(event);

								closePage(getContext(), null, null);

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

	}

	private void deleteSubReply(final AnswerItem item)
	{
		if (PageUtils.ensureLoggedInDefault(this, null)) {
			Context context = getContext();
			DialogHelper.showConfirm(context, null, context.getString(R.string.kt_warning_delete_content), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					showLoading();
					// Success removes the row locally by the sub-reply's id as a string key and
					// posts "kt.deletedsubreply" without reloading.
					int requestId = ContentApi.deleteSubReply(item.id, new KTNetRequestAdapter() {

						@Override
						public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error)
						{
							hideLoading();
							if (success) {
								ChatAdapter adapter = (ChatAdapter) ((HeaderViewListAdapter) replyListView.getAdapter()).getWrappedAdapter();
								adapter.removeById("" + item.id);
								adapter.notifyChanged();

								NotificationCenter.post("kt.deletedsubreply");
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
	}

	@Override
	public void onEvent(Event event)
	{
		super.onEvent(event);
		// Both like events refresh the button from the reply's current likeCount and likeState,
		// not from the event data.
		if (event.is("kt.likedreply")) {
			likeButton.setCount(reply.likeCount);
			likeButton.setChecked(getContext(), reply.likeState > 0 ? true : false, true);
		}
		else if (event.is("kt.unlikedreply")) {
			likeButton.setCount(reply.likeCount);
			likeButton.setChecked(getContext(), reply.likeState > 0 ? true : false, true);
		}
	}

	@Override
	public void onItemAction(ChatItem item, int action, Object param)
	{
		AnswerItem subReply = null;
		// subReply stays null when param is not an AnswerItem, and cases 0 and 1 read it without a
		// check.
		if (param instanceof AnswerItem) {
			subReply = (AnswerItem) param;
		}
		// Action codes: 0 opens the author's page, 1 targets a sub-reply, 2 hides the input, 3
		// offers delete and 50 opens the image gallery.
		switch (action) {
			case 0:
				PageUtils.openUserPage(this, subReply.user);
				break;
			case 1:
				if (reply.canReply()) {
					// Targeting a sub-reply sets the state that createSubReply sends, and the hint
					// reads "<create-reply text> nickname:".
					reply.replyToId = subReply.id;
					reply.replyToUser = subReply.user;
					StringBuilder builder = new StringBuilder();
					builder.append(AppContextHolder.getContext().getString(R.string.kt_create_reply));
					builder.append(" ");
					builder.append(subReply.user.nickname);
					builder.append(":");
					inputPanel.showInput();
					inputPanel.setHint(builder.toString());

				}
				else {
					EventTracker.showToast(R.string.kt_locked);
				}

				break;
			case 2:
				inputPanel.hideInput();
				break;
			case 3:
				// This local shadows the reply field, which is why case 50 reaches the page's
				// reply through this.reply.
				AnswerItem reply = (AnswerItem) param;
				long id = Long.parseLong(reply.user.userId);

				// User ids are strings parsed to long, and the menu opens only for a logged-in
				// user's own sub-reply.
				if ((LoginManager.getCurrentUser() != null) && (id == (Long.valueOf(LoginManager.getCurrentUser().userId)))) {
					showReplyMenu(item, reply);
				}
				break;
			case 50:
				String url = (String) param;
				// The gallery lists only the main reply's images; indexOfImage finds where the
				// clicked url sits among them.
				ArrayList<PhotoItem> imageUrls = new ArrayList<PhotoItem>();
				if (this.reply.getImages() != null) {
					for (String imgurl : this.reply.getImages()) {
						PhotoItem imageItem = new PhotoItem();
						imageItem.url = imgurl;
						imageUrls.add(imageItem);
					}
				}
				int index = TopicActionHelper.indexOfImage(ChatAdapter.from(replyListView), url, imageUrls);
				Intent intent = new Intent();
				HashMap<String, Object> params = new HashMap<String, Object>();
				intent.putExtra("image_isPreview", true);
				intent.putExtra("image_postion", index);
				intent.putExtra("promote_enabled", true);
				params.put("image_urls", imageUrls);
				PageUtils.showImageGallery(intent, params, this);
				break;
			default:
				break;
		}
	}

	private void showReplyMenu(ChatItem item, final AnswerItem reply)
	{
		PopupMenuParams.Options params = new PopupMenuParams.Options();
		// The menu anchors to the avatar in the row view found for this item.
		params.anchor = PageUtils.findViewForItem(replyListView, item).findViewById(R.id.kt_item_avatar);
		params.menu = new PopupMenu2(getContext());
		((Activity) getContext()).getMenuInflater().inflate(R.menu.kryptanium_menu_topic, params.menu);

		// With manage and report removed, any item chosen from this menu deletes the sub-reply.
		params.menu.removeItem(R.id.kt_menu_manage);
		params.menu.removeItem(R.id.kt_menu_report);

		params.listener = new PopupMenu.PopupMenuListener() {

			@Override
			public void onDismiss(PopupMenu popupMenu) {
			}

			@Override
			public void onMenuItemClick(PopupMenu popupMenu, MenuItem item)
			{
				deleteSubReply(reply);
			}
		};
		showPopupMenu(params);
	}

	@Override
	protected void onPageLoad()
	{
		loadSubReplies();
	}

	@Override
	protected ListView getListView()
	{
		return replyListView;
	}

	/**
	 * The base's pull refresh makes getPageIndex() return the first page again, so fillReplies
	 * rebuilds the adapter instead of appending.
	 */
	@Override
	public void onPullRefresh()
	{
		super.onPullRefresh();
		onPageLoad();
	}

	private void loadSubReplies()
	{
		final int start = getPageIndex();
		int count = getPageSize();

		// The request offset is page index times page size, so page 2 with size 20 asks from item
		// 40.
		ContentApi.loadSubReplies(reply.replyId, start * count, count, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error)
			{
				// Results that arrive after the page is destroyed are dropped before any view is
				// touched.
				if (isDestroyed()) {
					return;
				}
				hideLoading();
				// The pull-to-refresh spinner stops whether the load succeeded or failed.
				PullRefreshView pullView = (PullRefreshView) getContentView().findViewById(R.id.kryptanium_pull_refresh_viewgroup);
				pullView.onRefreshComplete();

				PageResult results = null;
				if (success) {
					results = (PageResult) result;
					ArrayList<ContentItem> items = results.getItems();
					fillReplies(items, start);
					showContent();
				}
				else {
					EventTracker.showToast(((KTError) error).description);
					showError();
				}
				// updateLoadState runs on failure too, with null results, so paging state always
				// advances or stops.
				updateLoadState(results, !success, count);
			}
		});
	}

	@Override
	public void onSend(String text)
	{

		// Before sending, the first visible position and the pixel top of the first child (0 when
		// the list has no children) are saved.
		listFirstPosition = replyListView.getFirstVisiblePosition();
		View view = replyListView.getChildAt(0);
		int top = 0;
		if (view != null) {
			top = view.getTop();
		}
		listOffset = top;
		createSubReply(text);
	}
}
