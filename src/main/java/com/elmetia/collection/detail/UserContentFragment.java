/*
 * Shows a paged list of one user's content, chosen by the integer "type" from the view models:
 * topics (1), replies (2), reply notifications (3) or topics in review (4). configure sets the
 * layout, paging and page name for that type. initViews binds the list and starts the first load,
 * and onPageLoad then sends the matching ContentApi request. For topic pages the listener makes a
 * second request for summaries and attaches them to the topics before the rows are set.
 * Pull-to-refresh and reply create or delete events clear the list and reload it, and row actions
 * open user, topic, reply or answer pages.
 */
package com.elmetia.collection.detail;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.kryptanium.event.Event;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestAdapter;
import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.answer.page.AnswerDetailPage;
import com.elmetia.fragment.BaseFragment.ControllerConfig;
import com.elmetia.core.AppContextHolder;
import com.elmetia.core.ChatAdapter;
import com.elmetia.core.ChatItem;
import com.elmetia.core.NewMsgStatus;
import com.elmetia.core.base.BaseChatPage;
import com.elmetia.core.base.ClickableListener;
import com.elmetia.core.base.HeaderFactory;
import com.elmetia.core.base.PageUtils;
import com.elmetia.model.ActionEvent;
import com.elmetia.model.AnswerItem;
import com.elmetia.model.ContentItem;
import com.elmetia.model.PageResult;
import com.elmetia.model.ReplyModel;
import com.elmetia.model.TopicItem;
import com.elmetia.model.UserProfile;
import com.elmetia.open.KTError;
import com.elmetia.sdk.R;
import com.elmetia.service.request.option.RequestConfig;
import com.elmetia.tools.EventTracker;
import com.elmetia.topic.api.ContentApi;
import com.elmetia.topic.item.ContentAdapter;
import com.elmetia.topic.item.ContentModel;

import java.util.ArrayList;
import java.util.HashMap;

public class UserContentFragment extends BaseChatPage implements
		ClickableListener {

	/**
	 * Assigned in initViews and null before it, which unbindListScroll checks for.
	 */
	private ListView listView;
	/**
	 * Its userId is sent with each content request in onPageLoad, so a missing "user" entry fails
	 * there.
	 */
	private UserProfile user;
	/**
	 * Selects the request, page name, title, empty texts and row behaviour; a value outside 1 to 4
	 * sends no request.
	 */
	private int contentType;
	/**
	 * Comes from the "is_myprofile" intent extra and is false when there is no intent; it only
	 * picks page names for types 1 and 2.
	 */
	private boolean isMyProfile;

	public UserContentFragment(Context context, Intent intent, HashMap<String, Object> viewModels) {
		super(context, intent, viewModels);

		user = (UserProfile) viewModels.get("user");
		// Unboxing requires a non-null Integer under "type".
		contentType = (Integer) viewModels.get("type");
		isMyProfile = null != intent
				&& intent.getBooleanExtra("is_myprofile", false);
	}

	@Override
	protected ChatItem createAdapter(Object model) {
		// Each row adapter gets the content type so one adapter class renders all four kinds.
		return new ContentAdapter(this, (ContentModel) model, contentType);
	}

	@Override
	protected void onPageLoad() {

		int limit = getPageSize();
		// Offset and limit are passed into the listener so results land at the position they were
		// requested for.
		final int offset = getOffset();

		showLoading();

		// Only topic requests (types 1 and 4) carry the extra params.
		if (1 == contentType) {
			addRequest(ContentApi
					.getUserTopics(user.userId, offset, limit, getExtraParams(),
							createRequestListener(offset, limit)));
		} else if (4 == contentType) {
			addRequest(ContentApi
					.getInReviewTopics(user.userId, offset, limit, getExtraParams(),
							createRequestListener(offset, limit)));
		} else if (2 == contentType) {
			addRequest(ContentApi.getUserReplies(user.userId, offset, limit,
					createRequestListener(offset, limit)));
		} else if (3 == contentType) {
			addRequest(ContentApi.getReplyNotifications(user.userId, offset, limit,
					createRequestListener(offset, limit)));
		}
	}

	/**
	 * Builds one listener per page request, closing over its offset and limit for setItems and
	 * updateLoadState.
	 */
	private KTNetRequestListener createRequestListener(final int offset, final int limit){
		return new KTNetRequestAdapter() {
			
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success,
					Object data, Object error) {
				// Stays null on failure, which the shared updateLoadState call below relies on.
				PageResult result = null;
				hideLoading();
				if (success) {
					result = (PageResult) data;
					if (contentType == 1) {
						final ArrayList<ContentItem> items = result.getItems();
						if (null != items && items.size() > 0) {
							// load the summaries of the listed topics and attach them before showing the list
							final StringBuilder topicIds = new StringBuilder();
							int len = items.size();
							// Collects topic ids as a comma list; non-topic items are skipped, so
							// ids 7 and 9 give "7,9,".
							for (int i = 0; i < len; i++) {
								if (items.get(i) instanceof TopicItem) {
									topicIds.append(((TopicItem) items.get(i)).id).append(",");
								}
							}

							// Drops the trailing comma, turning "7,9," into "7,9".
							topicIds.deleteCharAt(topicIds.length() - 1);
							int reqId = ContentApi
									.getTopicSummaries(topicIds.toString(), (RequestConfig) null, new KTNetRequestAdapter() {
										
										@Override
										public void onNetRequestComplete(KTNetRequest req,
												boolean success, Object data, Object error) {
											
											hideLoading();
											if (success) {
												PageResult result = (PageResult) data;
												if (null != result
														&& null != result.getItems()) {
													final ArrayList<ContentItem> topics = result
															.getItems();
													int len = topics.size();
													TopicItem.Summary summary;
													// Each summary is matched to its topic by a linear
													// scan of the page items, stopping at the first id
													// match; every entry in the summary result is cast
													// to TopicItem.Summary.
													for (int i = 0; i < len; i++) {
														summary = (TopicItem.Summary) topics
																.get(i);

														for (int j = 0, counts = items
																.size(); j < counts; j++) {
															if (items.get(j) instanceof TopicItem) {
																TopicItem item = (TopicItem) items.get(j);
																if (item.id == summary.topicId) {
																	summary.attachTopic(item);
																	break;
																}
															}
														}
													}
												}

												// Without summaries the topics are shown unfilled.
												setItems(items, offset);
												notifyLoadSucceeded();
												updateLoadState(result, false, limit);
											} else {
												// On summary failure the load is reported failed, so
												// an empty page offers to try again.
												EventTracker
														.showToast(((KTError) error).description);
												notifyLoadFailed();
											}
											
										}
									});

							// The summary request is registered the same way as the page requests.
							addRequest(reqId);

						} else {
							// An empty page still counts as a success, so the empty-list texts can
							// appear.
							setItems(result.getItems(), offset);
							notifyLoadSucceeded();
						}
					} else {
						setItems(result.getItems(), offset);
						notifyLoadSucceeded();
					}
				} else {
					// Page request failed: shows the error as a toast and reports the load failed.
					PageUtils.showErrorToast(error);
					notifyLoadFailed();
					result = null;
				}
				// Called on both outcomes; with a failed load result is null and the flag marks
				// the error. For topic lists the summary callback runs it again once the rows are set.
				updateLoadState(result, !success, limit);
				// Ends the pull-to-refresh spinner on both outcomes; for topic pages this happens
				// before the summaries arrive.
				getRefreshView().onRefreshComplete();
			}
		};
		
	}
	
	@Override
	public void onPullRefresh() {
		// Clearing first keeps reloaded pages from being added after stale rows.
		clearList();
		reloadData();
	}

	@Override
	protected ListView getListView() {
		return listView;
	}

	@Override
	protected void configure(ControllerConfig requestConfig) {

		super.configure(requestConfig);

		requestConfig.layoutId = R.layout.kt_user_topics;
		// Twenty rows per page starting at page 1, for all four types.
		requestConfig.pageSize = 20;
		requestConfig.startPage = 1;

		// Each of the four types turns refreshing on; page names differ by type and, for topics
		// and replies, by own profile.
		if (1 == contentType) {
			requestConfig.pageName = isMyProfile ? "my_topics"
					: "user_ptopics";

			if (isMyProfile) {
			}
			requestConfig.refreshable = true;
		} else if (4 == contentType) {
			requestConfig.pageName = "my_inreview_topics";
			requestConfig.refreshable = true;
		} else if (2 == contentType) {
			requestConfig.pageName = isMyProfile ? "my_replies"
					: "user_replies";

			if (isMyProfile) {
			}
			requestConfig.refreshable = true;
		} else if (3 == contentType) {
			requestConfig.pageName = "my_notifacations";
			requestConfig.refreshable = true;
		}
	}

	@Override
	protected String[] getEventNames() {
		// These are the same four names onEvent tests; any of them triggers a full refresh.
		return new String[] { "kt.deletedreply", "kt.deletedsubreply",
				"kt.createdreply", "kt.createsubreply" };
	}

	@Override
	protected void initViews(Context context, View root) {
		super.initViews(context, root);

		// Set before bindListView and reloadData, because getListView returns this field.
		listView = (ListView) root.findViewById(R.id.kt_list);

		bindListView(listView);
		reloadData();

		// Opening the in-review or notification list clears the matching NewMsgStatus flag (1024
		// for type 4, 8 for type 3).
		if (4 == contentType) {
			NewMsgStatus.setStatus(1024, false);
		} else if (3 == contentType) {

			NewMsgStatus.setStatus(8, false);
		}
	}

	@Override
	protected View createTitleBar(Context context) {

		HeaderFactory.ViewConfig viewConfig = new HeaderFactory.ViewConfig();
		viewConfig.showBackButton = true;

		// Each of the four types maps to its own title string; other values leave the id at 0.
		int titleId = 0;
		switch (contentType) {
		case 1:
			titleId = R.string.kt_create_topic;
			break;

		case 2:
			titleId = R.string.kt_create_reply;
			break;

		case 3:
			titleId = R.string.kt_reply_notify;
			break;

		case 4:
			titleId = R.string.kt_in_review;
			break;
		}

		viewConfig.title = AppContextHolder.getContext().getResources()
				.getString(titleId);

		return HeaderFactory.create(getContext(), this, viewConfig);
	}

	@Override
	public void onItemAction(ChatItem item, int action, Object extra) {
		switch (action) {
		// Action 3 opens the author page of the content passed as extra.
		case 3: {
			PageUtils.openUserPage(UserContentFragment.this,
					((ContentModel) extra).getAuthor());
			break;
		}

		case 50: {
			// Action 50 passes the string extra to the image preview along with the list view.
			TopicActionHelper.previewImage((String) extra, listView, this, true);
		}
			break;
		case 1:
			// Action 1: topic rows open the topic; reply and notification rows carry an
			// ActionEvent whose type picks the page.
			if (1 == contentType) {
				PageUtils.openTopicFromList(getContext(), this, extra);
			} else if (2 == contentType
					|| 3 == contentType) {

				// Event type 0 opens the reply thread and type 1 opens the answer detail; either
				// does nothing when its model is null.
				ActionEvent event = (ActionEvent) extra;

				if (event.type == 0) {
					HashMap<String, Object> data = new HashMap<String, Object>(1);

					final ReplyModel reply = event.reply;

					if (reply != null) {
						// The ReplyModel held by the event is detached from its parent in place
						// before SubReplyPage receives it.
						reply.parentId = 0;
						reply.parent = null;

						data.put("model", reply);
						SubReplyPage page = new SubReplyPage(getContext(), null, data);
						openPage(getContext(), page);
					}
				} else if (event.type == 1) {
					if (event.answer != null) {
						HashMap<String, Object> data = new HashMap<String, Object>(
								1);
						data.put("replyAnswerId", event.answer.id);
						AnswerDetailPage page = new AnswerDetailPage(
								getContext(), null, data);

						openPage(getContext(), page);
					}
				}
			}

			break;

		case 2: {
			// Action 2 chooses the page by the class of the event content: reply, topic or answer.
			ActionEvent event = (ActionEvent) extra;
			ContentModel model = event.getContent();

			if (model instanceof ReplyModel) {
				HashMap<String, Object> data = new HashMap<String, Object>(
						1);

				final ReplyModel reply = (ReplyModel) model;
				// The same in-place detaching as for action 1, applied to the event content.
				reply.parentId = 0;
				reply.parent = null;

				data.put("model", reply);
				SubReplyPage page = new SubReplyPage(getContext(), null, data);
				openPage(getContext(), page);

			} else if (model instanceof TopicItem) {
				PageUtils.openTopicFromList(getContext(), UserContentFragment.this, model);
			} else if (model instanceof AnswerItem) {
				HashMap<String, Object> data = new HashMap<String, Object>(
						1);
				// A sub-answer id is preferred over the answer id when both are present.
				if (event.subAnswer != null) {
					data.put("replyAnswerId", event.subAnswer.id);
				} else {
					data.put("replyAnswerId", event.answer.id);
				}
				AnswerDetailPage page = new AnswerDetailPage(
						getContext(), null, data);

				openPage(getContext(), page);
			}
			break;
		}

		}
	}

	/**
	 * Unbinds the chat adapter attached to the list, if any; the checks cover a destroy before
	 * initViews or a list with no adapter.
	 */
	private void unbindListScroll() {
		if (null != listView) {
			ChatAdapter chatAdapter = ChatAdapter.from(listView);
			if (null != chatAdapter) {
				chatAdapter.unbind();
			}
		}
	}

	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);

		unbindListScroll();
	}

	@Override
	public void onEvent(Event event) {

		super.onEvent(event);

		// Each reply create or delete event reloads the list from the first page through
		// onPullRefresh.
		if (event.is("kt.deletedreply")
				|| event.is("kt.deletedsubreply")
				|| event.is("kt.createdreply")
				|| event.is("kt.createsubreply")) {
			onPullRefresh();
		}
	}

	@Override
	public void onShow(Context context) {

		super.onShow(context);
	}

	@Override
	public int[] getListIds() {
		return new int[] { R.id.kt_list };
	}

	@Override
	protected int[] getEmptyTextIds() {
		// Topic types share one pair of texts and reply types another; any other type returns
		// null.
		int[] resIds = null;
		switch (contentType) {
		case 1:
		case 4:
			resIds = new int[] {
					R.string.kt_no_more_topic,
					R.string.kt_no_topic_yet, };
			break;
		case 2:
			resIds = new int[] {
					R.string.kt_no_more_reply,
					R.string.kt_no_reply_yet,
			};
			break;
		case 3:
			resIds = new int[] {
					R.string.kt_no_more_reply,
					R.string.kt_no_reply_yet,
			};
			break;
		}
		return resIds;
	}
}
