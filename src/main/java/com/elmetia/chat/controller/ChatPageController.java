/*
 * Drives the chat screen for one conversation. It binds the input bar (text, emoji panel, add
 * panel with album and screenshot, and hold-to-talk voice) and shows messages in a ListView
 * through a ChatAdapter. It reacts to KTChat events in onEvent. Outgoing text, image and voice
 * messages are built here, handed to KTChat.sendMessage and appended at once as rows; later send,
 * read, download and playback events find those rows again by recordId and update them. Voice
 * recording spans the touch listener, the Handler messages in handleMessage and the talk events,
 * which share the recording flag, timer and volume view until stopTalk resets them.
 */
package com.elmetia.chat.controller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.kryptanium.event.Event;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.KTLog;
import com.kryptanium.util.KeyboardUtils;
import com.kryptanium.util.SysUtils;
import com.kryptanium.util.bitmap.BitmapLoadListener;
import com.elmetia.activity.PhotoPickListener;
import com.elmetia.album.picker.PhotoPicker;
import com.elmetia.chat.ChatCache;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatGroup;
import com.elmetia.chat.KTChatMedia;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.chat.KTChatUser;
import com.elmetia.core.AppContextHolder;
import com.elmetia.core.AudioManager;
import com.elmetia.core.ChatAdapter;
import com.elmetia.core.ChatItem;
import com.elmetia.core.Constants;
import com.elmetia.core.FeatureGate;
import com.elmetia.core.PermissionListener;
import com.elmetia.core.base.BaseChatPage;
import com.elmetia.core.base.ClickListener;
import com.elmetia.core.base.ClickableListener;
import com.elmetia.core.base.EditTextHelper;
import com.elmetia.core.base.HeaderFactory;
import com.elmetia.core.base.PageHolder;
import com.elmetia.core.base.PageUtils;
import com.elmetia.core.base.PopupMenuParams;
import com.elmetia.dialog.DialogHelper;
import com.elmetia.fragment.BaseFragment.ControllerConfig;
import com.elmetia.item.ChatOtherItem;
import com.elmetia.item.MineMessageItem;
import com.elmetia.login.LoginManager;
import com.elmetia.model.EmojiItem;
import com.elmetia.model.ItemData;
import com.elmetia.model.PhotoItem;
import com.elmetia.model.UserProfile;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.tools.EmojiParser;
import com.elmetia.tools.ScreenshotHelper;
import com.elmetia.tools.ScreenshotPicker;
import com.elmetia.image.ImageLoader;
import com.elmetia.profile.page.ProfileView;
import com.elmetia.widget.ChatVolumeView;
import com.elmetia.widget.ExpressionPanel;
import com.elmetia.widget.PressEffectListener;
import com.elmetia.widget.menu.PopupMenu;
import com.elmetia.widget.menu.PopupMenu2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(8)
public class ChatPageController extends BaseChatPage implements ClickableListener {

	private static final String LOG_TAG = "KTChatController";

	private ListView listView;
	private ChatAdapter adapter;
	private KTChatTarget target;
	private KTChatUser currentUser;
	/**
	 * Each flag is set by its own avatar callback and read by the other one, so whichever load
	 * ends second sees both set.
	 */
	private boolean userAvatarLoaded;
	private boolean targetAvatarLoaded;

	/**
	 * Wall-clock time of the last voice tap that reached playback; with another message queued, a
	 * tap less than 400 ms after it only refreshes its row.
	 */
	private long lastPlayTime;
	/**
	 * Set when messages are received, sent, marked read or deleted here; onHide posts a
	 * session-changed event for this target only when it is true.
	 */
	private boolean hasNewMessages;

	private String groupId;

	/**
	 * The timer ticks once per second while talking; volumeView is the recording overlay found by
	 * setTabsClickable(false) and cleared again by stopTalk.
	 */
	private TimerTask talkTimerTask;
	private Timer talkTimer;
	private ChatVolumeView volumeView;

	private ExpressionPanel expressionPanel;
	private boolean talkStarted;

	/**
	 * Static, so it is shared by every instance; the polling loop in beginRecording runs while it
	 * is true and onResume skips its work while it is set.
	 */
	public static boolean recording;
	/**
	 * A release sooner than this (1000 ms) after the press is treated as a cancel, and
	 * talk-stopped durations at or below it are not sent.
	 */
	private int minPressMillis = 1000;
	private boolean paused = false;

	private int chatType;

	/**
	 * Milliseconds that worker threads sleep before asking KTChat to play a voice message.
	 */
	private int playDelayMillis = 200;
	/**
	 * True while the text field is the active input; the add, expression and voice modes set it
	 * false and resetInputMode sets it back.
	 */
	private boolean textInputMode = true;
	/**
	 * Recording cap: passed to KTChat.startTalk as the int 60000 and, divided by 1000, the second
	 * count past which the talk timer stops counting.
	 */
	long maxTalkMillis = 60 * 1000L;
	/**
	 * Seconds shown by the talk timer; starts at 1, rises once per tick and is put back to 1 by
	 * resetTalkTimers.
	 */
	int talkElapsedSeconds = 1;

	public static long lastActionTime = 0;
	private long pressDownTime = 0;
	private long pressUpTime = 0;

	/**
	 * Set when a short press is cancelled through Handler message 10, so case 9 does not send the
	 * recording attached to its message; stopTalk clears it.
	 */
	private boolean talkCancelled = false;
	/**
	 * Goes false while the finger is dragged well outside the hold button; sendVoice then deletes
	 * the recording instead of sending it and sets this back to true.
	 */
	private boolean sendOnRelease = true;

	/**
	 * The params map must hold an Integer under "chatType"; a missing key fails when it is
	 * unboxed. Only type 1 takes a target from params, keeps the page alive and runs initTarget;
	 * any other type leaves target null here.
	 */
	public ChatPageController(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent);
		chatType = (Integer) params.get("chatType");
		switch (chatType) {
		case 1:
			getPageConfig().keepAlive = true;
			target = (KTChatTarget) params.get("target");
			initTarget(context);
			break;
		default:
			break;
		}
	}

	/**
	 * refreshable enables onPullRefresh, which requests history that is prepended to the list.
	 */
	@Override
	protected void configure(ControllerConfig config) {
		super.configure(config);
		config.layoutId = R.layout.kryptanium_chat_layout;
		config.pageName = "chat";
		config.refreshable = true;
	}

	/**
	 * Does nothing without a target. Marks the target active in ChatCache (onHide clears it),
	 * creates the play queue and marks unread messages read up front. playQueue is created only
	 * here, so the voice tap and playback handlers rely on a target having been set through this
	 * method.
	 */
	private void initTarget(Context context) {
		if (target != null) {
			ChatCache.setActiveTargetId(target.getId());
			playQueue = new ArrayList<KTChatMessage>();
			if (KTChat.unreadMessageCount(context, target) > 0) {
				KTChat.markMessagesAsRead(getContext(), target);
				hasNewMessages = true;
			}
			currentUser = KTChat.currentLoginUser(getContext());
			ChatCache.cacheUser(LoginManager.getCurrentUser(), currentUser);
		}
	}

	/**
	 * Names delivered to onEvent; names handled there but not listed, such as
	 * kt_image_preview_finish and the guild logout event, need their own
	 * NotificationCenter.addObserver call, which the screenshot and group-info branches make.
	 */
	@Override
	protected String[] getEventNames() {
		return new String[] { "kt.chat.message.receive_success", "kt.chat.message.receive_failed",
				"kt.chat.message.send.success", "kt.chat.message.send.failed",
				"kt.chat.messages.get.success", "kt.chat.messages.get.failed",
				"kt.chat.messages.download.success", "kt.chat.messages.download.failed",
				"kt.chat.user.block.success", "kt.chat.user.block.failed",
				"kt.chat.userinfo.get.success", "kt.chat.userinfo.get.failed",
				"kt.chat.messages.load.success", "kt.chat.messages.load.failed",
				"kt.chat.user.logout.success", "kt.chat.talk.started",
				"kt.chat.talk.stopped", "kt.chat.talk.start.failed",
				"kt.chat.talk.stop.failed", "kt.chat.message.play.failed", "kt.chat.message.play.started",
				"kt.chat.message.play.stopped", "kt.chat.message.play.updated", "kt.chat.message.play.stop.failed",
				"kt.chat.message.markasread.success", "kt.chat.talk.stop.time.over",
				"kt.activity.pause", "kt.activity.resume" };
	}

	/**
	 * Returns at once without a target. currentUser must be non-null because its avatar is read
	 * directly. An empty avatar passes a null URL to the loader. showLoading here is matched by
	 * hideLoading in whichever callback runs second.
	 */
	private void loadAvatars() {
		if (target == null) {
			return;
		}
		showLoading();
		String url = null;
		if (!TextUtils.isEmpty(currentUser.avatar())) {
			url = CommonUtils
					.getThumbnailUrl(currentUser.avatar(), Constants.AVATAR_SIZE, Constants.AVATAR_SIZE);
		}
		String targetUrl = null;
		if (!TextUtils.isEmpty(target.avatar())) {
			targetUrl = CommonUtils
					.getThumbnailUrl(target.avatar(), Constants.AVATAR_SIZE, Constants.AVATAR_SIZE);
		}
		// Messages are requested only after both avatar loads end; the two callbacks can finish in
		// either order. A failed load ends as one with no avatar.
		ImageLoader.loadBitmap(getContext(), url, new BitmapLoadListener() {

			@Override
			public void onFailed(final String url) {
				onLoaded(url, null);
			}

			@Override
			public void onLoaded(final String url, final Bitmap bitmap) {
				userAvatarLoaded = true;
				if (targetAvatarLoaded) {
					KTChat.requestMessages(getContext(), target, false);
					hideLoading();
					refreshTitle();
				}
			}
		}, false);
		ImageLoader.loadBitmap(getContext(), targetUrl, new BitmapLoadListener() {

			@Override
			public void onFailed(final String url) {
				onLoaded(url, null);
			}

			@Override
			public void onLoaded(final String url, final Bitmap bitmap) {
				targetAvatarLoaded = true;
				if (userAvatarLoaded) {
					KTChat.requestMessages(getContext(), target, false);
					hideLoading();
					refreshTitle();
				}
			}
		}, false);
	}

	/**
	 * bindViews must run before bindInputListeners, which uses the views it finds. Both set a
	 * touch listener on voiceHoldButton and a view keeps only one, so the recording listener set
	 * later is the one in force. For type 1 chats user info is requested so the blocked state in
	 * the title can be updated when it arrives.
	 */
	@Override
	protected void initViews(Context context, View contentView) {
		super.initViews(context, contentView);
		bindViews(contentView);
		bindInputListeners();

		// The expression panel writes into inputEditText through this helper and is then installed
		// as the page's input view.
		EditTextHelper helper = new EditTextHelper(context, inputEditText, 2, 8);
		expressionPanel = new ExpressionPanel(context);
		expressionPanel.init(context, helper, null, null);
		setInputView(expressionPanel);

		switch (chatType) {
		case 1:
			KTChat.requestUserInfo(getContext(), (KTChatUser) target);
			break;
		default:
			break;
		}
		loadAvatars();// get user & target avatars
	}

	/**
	 * Swaps the waiting layout for the conversation layout; reached when group info for the
	 * matching groupId arrives.
	 */
	private void showNormalLayout() {
		hideLoading();
		refreshTitle();
		View view = getContentView();
		View normalLayout = view.findViewById(R.id.kryptanium_chat_waiting_layout);
		normalLayout.setVisibility(View.GONE);
		normalLayout = view.findViewById(R.id.kryptanium_chat_normal_layout);
		normalLayout.setVisibility(View.VISIBLE);
		refreshTitle();
	}

	/**
	 * Reverse of showNormalLayout: the conversation is hidden and the waiting layout shown, with
	 * the error text visible only when non-empty, so null or "" leaves just the waiting view.
	 */
	private void showErrorState(String error) {
		hideLoading();
		refreshTitle();
		View view = getContentView();
		View normalLayout = view.findViewById(R.id.kryptanium_chat_normal_layout);
		normalLayout.setVisibility(View.GONE);
		normalLayout = view.findViewById(R.id.kryptanium_chat_waiting_layout);
		normalLayout.setVisibility(View.VISIBLE);
		TextView errorTextView = (TextView) view.findViewById(R.id.kryptanium_chat_error_text);
		if (!TextUtils.isEmpty(error)) {
			errorTextView.setVisibility(View.VISIBLE);
			errorTextView.setText(error);
		} else {
			errorTextView.setVisibility(View.GONE);
		}

	}

	/**
	 * Input bar views, each looked up once in bindViews.
	 */
	EditText inputEditText;
	TextView sendButton;
	ImageView addButton;
	ImageView voiceButton;
	TextView voiceHoldButton;
	RelativeLayout messageBox;
	LinearLayout addLayout;
	LinearLayout buttonLayout;
	ImageView expressionButton;
	ImageView albumButton;
	ImageView screenshotButton;
	FrameLayout expressionLayout;
	ImageView voiceToKeyboardButton;
	ImageView expressionToKeyboardButton;
	ImageView addToKeyboardButton;
	ScrollView inputScrollView;
	View cannotClickLayer;
	/**
	 * Recording kept from a talk that reached the time cap or a stop-time-over event; Handler
	 * message 9 falls back to it when the message carries no recording, and stopTalk clears it.
	 */
	KTChatMessage lastTalkMessage;

	private String sessionId;

	/**
	 * Wires the hold-to-talk touch handling, the text watcher that swaps send and add buttons,
	 * focus handling and the keyboard layout listener.
	 */
	private void bindInputListeners() {
		voiceHoldButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View view, final MotionEvent event) {
				// Bounds are in view-local coordinates, so the touch is inside when 0 <= x <=
				// width and 0 <= y <= height.
				int left = 0;
				int top = 0;
				int right = view.getWidth();
				int bottom = view.getHeight();
				int tX = (int) event.getX();
				int tY = (int) event.getY();
				// talkBackground and colorMatrix are refreshed on every event; beginRecording,
				// reached from ACTION_DOWN through startTalk, reads colorMatrix, so it has to be
				// created before startTalk runs.
				talkBackground = view.getBackground();
				int action = event.getAction();
				colorMatrix = new ColorMatrix();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					pressDownTime = System.currentTimeMillis();
					((TextView) view).setText(AppContextHolder.getContext().getResources()
							.getString(R.string.kt_release_to_send));
					startTalk(view);
					if (volumeView != null) {
						volumeView.setState(0);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (volumeView != null) {
						// A 50 px margin around the button still counts as inside: on a 200 px
						// wide button a finger at x=240 keeps the send state, while at x=251 the
						// overlay switches to cancel and the release will delete the recording.
						if (tX < left - 50 || tX > right + 50 || tY < top - 50 || tY > bottom + 50) {
							volumeView.setState(1);
							voiceHoldButton.setText(AppContextHolder.getContext().getResources()
									.getString(R.string.kt_release_to_cancel));
							sendOnRelease = false;
						} else {
							volumeView.setState(0);
							voiceHoldButton.setText(AppContextHolder.getContext().getResources()
									.getString(R.string.kt_release_to_send));
							sendOnRelease = true;
						}
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					if (talkBackground != null) {
						talkBackground.setColorFilter(null);
					}
					view.invalidate();
					pressUpTime = System.currentTimeMillis();
					// cannotClickLayer is non-null only after setTabsClickable(false) found the
					// overlay during startTalk, so without it a release ends nothing here.
					if (cannotClickLayer != null) {
						long t = pressUpTime - pressDownTime;
						// Example: down at 10,000 ms and up at 10,600 ms gives 600 < 1000, so
						// message 10 cancels the press; a 1,500 ms hold stops the talk in KTChat
						// and posts message 9, which finishes and sends it.
						if (t < minPressMillis) {
							Message m = new Message();
							m.what = 10;
							m.obj = talkBackground;
							getHandler().sendMessage(m);
						} else {
							KTChat.stopTalk(getContext());
							getHandler().sendEmptyMessage(9);
						}
					}
					break;
				default:
					break;
				}
				return true;
			}
		});
		inputEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
				if (!textInputMode) {
				}

			}

			@Override
			public void afterTextChanged(final Editable s) {
				// Typing while the add panel is open returns to text mode first; resetInputMode
				// hides the send button, and the check below shows it again when text is present.
				if (addLayout.getVisibility() == View.VISIBLE) {
					resetInputMode();
				}

				// Send and add share one slot: empty text shows add, any text shows send.
				if (inputEditText.getText().toString().length() == 0) {
					sendButton.setVisibility(View.GONE);
					addButton.setVisibility(View.VISIBLE);
				} else {
					sendButton.setVisibility(View.VISIBLE);
					addButton.setVisibility(View.GONE);
				}
			}
		});
		inputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean isFocus) {
				if (isFocus) {
					inputEditText.setFocusable(true);
					inputEditText.setFocusableInTouchMode(true);
					inputEditText.requestFocus();
					inputEditText.requestFocusFromTouch();
				}
			}
		});
		// The listener registered here is removed again in onHide.
		registerLayoutListener();
	}

	/**
	 * Looks up the input views, hides the gated buttons and picks the initial layout by chat type.
	 */
	private void bindViews(final View contentView) {
		listView = (ListView) contentView.findViewById(R.id.kryptanium_chat_listview);

		sendButton = (TextView) contentView.findViewById(R.id.kryptanium_chat_sendbutton);
		sendButton.setOnTouchListener(new PressEffectListener());
		addButton = (ImageView) contentView.findViewById(R.id.kryptanium_chat_addbutton);
		inputEditText = (EditText) contentView.findViewById(R.id.kryptanium_chat_messagetext);
		inputScrollView = (ScrollView) contentView.findViewById(R.id.kryptanium_chat_message_scrollview);
		messageBox = (RelativeLayout) contentView.findViewById(R.id.kryptanium_chat_messagebox);
		addLayout = (LinearLayout) contentView.findViewById(R.id.kryptanium_chat_add_layout);
		expressionLayout = (FrameLayout) contentView.findViewById(R.id.kryptanium_chat_expression_layout);
		voiceButton = (ImageView) contentView.findViewById(R.id.kryptanium_chat_voice);
		buttonLayout = (LinearLayout) contentView.findViewById(R.id.kryptanium_chat_button_layout);
		voiceHoldButton = (TextView) contentView.findViewById(R.id.kryptanium_chat_voice_button);
		expressionButton = (ImageView) contentView.findViewById(R.id.kryptanium_chat_expression);
		albumButton = (ImageView) contentView.findViewById(R.id.kryptanium_chat_album);
		screenshotButton = (ImageView) contentView.findViewById(R.id.kryptanium_chat_screenshot);
		voiceToKeyboardButton = (ImageView) contentView.findViewById(R.id.kryptanium_chat_voice_to_keyboard);
		expressionToKeyboardButton = (ImageView) contentView.findViewById(R.id.kryptanium_chat_expression_to_keyboard);
		addToKeyboardButton = (ImageView) contentView.findViewById(R.id.kryptanium_chat_addbutton_to_keyboard);
		// This press effect is replaced by the recording listener that bindInputListeners sets
		// afterwards.
		voiceHoldButton.setOnTouchListener(new PressEffectListener());

		// Screenshot and album buttons stay visible only when their FeatureGate flags are enabled.
		if (!FeatureGate.isEnabled(2048L)) {
			screenshotButton.setVisibility(View.GONE);
		}

		if (!FeatureGate.isEnabled(4096L)) {
			albumButton.setVisibility(View.GONE);
		}

		// The ratio is long side over short side, so orientation does not change it; 480x320 and
		// 320x480 both give exactly 1.5.
		Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		float ratio = 0f;
		if (screenWidth > screenHeight) {
			ratio = (float) screenWidth / (float) screenHeight;
		} else {
			ratio = (float) screenHeight / (float) screenWidth;
		}
		// The extra bottom margin applies only for an exact 1.5 ratio, a non-empty groupId and
		// portrait orientation.
		if (ratio == 1.5 && !TextUtils.isEmpty(groupId)) {
			RelativeLayout normalLayout = (RelativeLayout) contentView
					.findViewById(R.id.kryptanium_chat_normal_layout);
			RelativeLayout.LayoutParams normalLayoutParam = (RelativeLayout.LayoutParams) normalLayout
					.getLayoutParams();
			Configuration mConfiguration = AppContextHolder.getContext().getResources().getConfiguration();
			if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
				normalLayoutParam.bottomMargin = getContext().getResources().getDimensionPixelSize(
						R.dimen.kryptanium_chat_guild_margin_bottom);
			}
		}

		// Type 1 chats show the conversation at once; other types hide both layouts until
		// showNormalLayout or showErrorState picks one.
		switch (chatType) {
		case 1:
			View normalView = contentView.findViewById(R.id.kryptanium_chat_waiting_layout);
			normalView.setVisibility(View.GONE);
			normalView = contentView.findViewById(R.id.kryptanium_chat_normal_layout);
			normalView.setVisibility(View.VISIBLE);
			break;
		default:
			normalView = contentView.findViewById(R.id.kryptanium_chat_waiting_layout);
			normalView.setVisibility(View.GONE);
			normalView = contentView.findViewById(R.id.kryptanium_chat_normal_layout);
			normalView.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Runs on every global layout of the window content. A visible frame reaching the screen
	 * height is read as no keyboard: the list stops stacking from the bottom and jumps to its last
	 * row. A shorter frame with no adapter or five or fewer rows stacks from the bottom so the few
	 * messages sit just above the input bar.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
			Rect rect = new Rect();
			((Activity) getContext()).getWindow().findViewById(android.R.id.content)
					.getWindowVisibleDisplayFrame(rect);

			if (rect.bottom == screenHeight) { // 软键盘已经 收起时，listview 都要高度
				if (listView.isStackFromBottom()) {
					listView.setStackFromBottom(false);
					if ((adapter != null) && (adapter.getCount() > 0)) {
						listView.setSelection(adapter.getCount() - 1);
					}
				}
			} else if (rect.height() > 0) {
				if ((adapter == null) || ((adapter != null) && (adapter.getCount() <= 5))) {
					listView.setStackFromBottom(true);
				}
			}
		}
	};

	private void registerLayoutListener() {
		Activity activity = (Activity) getContext();
		activity.getWindow().findViewById(android.R.id.content).getViewTreeObserver()
				.addOnGlobalLayoutListener(layoutListener);
	}

	/**
	 * Shows a timestamp when the list is empty or more than 300000 ms (5 minutes) passed since the
	 * last row's message. Example: last at 1,000,000 and new at 1,400,000 gives 400,000, so the
	 * time shows; at 1,200,000 it does not. With rows present, a message with time 0 or less, or a
	 * last row without a message, shows no time.
	 */
	private ChatItem createItem(final KTChatMessage msg) {
		boolean showTime = (adapter == null || adapter.getCount() == 0);
		if (!showTime && msg.time > 0) {
			int idx = adapter.getCount() - 1;
			ItemData data = (ItemData) ((ChatItem) adapter.getItem(idx)).getData();
			KTChatMessage lastMsg = (KTChatMessage) data.getValue();
			if (lastMsg != null) {
				long delta = msg.time - lastMsg.time;
				if (delta > 300000L) {
					showTime = true;
				} else {
					showTime = false;
				}
			}
		}
		ChatItem ret = null;
		// Own messages get currentUser as sender and target as receiver; received ones in type 1
		// chats get the reverse, and in other types keep the parties they came with.
		if (ChatCache.isSentByMe(msg)) {
			msg.sender = currentUser;
			msg.receiver = target;
			ret = new MineMessageItem(ChatPageController.this, msg, showTime);
		} else {
			switch (chatType) {
			case 1:
				msg.sender = target;
				msg.receiver = currentUser;
				break;
			default:
				break;
			}
			ret = new ChatOtherItem(ChatPageController.this, msg, showTime);
		}
		return ret;
	}

	/**
	 * Edits at the cursor: the "delete" code removes what is before it, "dummy" and empty codes do
	 * nothing, and any other code is parsed into displayable text and inserted.
	 */
	private void fillEmoji(final EmojiItem emoji) {
		KeyboardUtils.hideKeyboard(inputEditText);
		int index = inputEditText.getSelectionStart();
		String code = emoji.code;
		if ("delete".equals(code)) {
			String s = inputEditText.getText().toString();
			// Nothing is removed when the cursor is at the start of the text.
			if (index > 0) {
				String lastChar = s.substring(index - 1, index);
				String last2Char = null;
				if (index >= 2) {
					last2Char = s.substring(index - 2, index);
				}
				// The pattern covers supplementary-plane ranges written as surrogate pairs plus
				// some single-unit symbol ranges. A single-unit symbol matches lastChar and one
				// unit goes; when the last two units together fully match, as for a two-unit emoji
				// whose low half alone matches nothing, both go so no half pair remains.
				Pattern pat = Pattern
						.compile(
								"[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]|\u2b55\ufe0f",
								Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
				Matcher lastMatcher = pat.matcher(lastChar);
				Matcher last2Matcher = null;
				if (last2Char != null) {
					last2Matcher = pat.matcher(last2Char);
				}
				// if last char equals emoj delete 1 chars
				if (lastMatcher.find() || last2Char == null || !last2Matcher.matches()) {
					inputEditText.getText().delete(index - 1, index);
				} else {
					// else it equals emoj delete 2 char
					inputEditText.getText().delete(index - 2, index);
				}
			}
		} else if (!"dummy".equals(code) && !TextUtils.isEmpty(code)) {
			CharSequence cs = EmojiParser.parse(getContext(), code);
			inputEditText.getText().insert(index, cs);
		}
	}

	/**
	 * Turns a loaded batch into rows in the given order. The first row always shows its time and
	 * each later one shows it when more than 300000 ms after the previous message in the batch,
	 * not the list. A null list yields no rows. Sender and receiver are rewritten as in
	 * createItem.
	 */
	private ArrayList<ChatItem> buildItems(final ArrayList<KTChatMessage> messages) {
		int length = messages == null ? 0 : messages.size();
		ArrayList<ChatItem> ret = new ArrayList<ChatItem>();
		KTChatMessage msg;
		for (int index = 0; index < length; index++) {
			msg = messages.get(index);
			boolean showTime = index == 0;
			if (!showTime) {
				long delta = msg.time - messages.get(index - 1).time;
				if (delta > 300000L) {
					showTime = true;
				} else {
					showTime = false;
				}
			}

			if (ChatCache.isSentByMe(msg)) {
				msg.sender = currentUser;
				msg.receiver = target;
				ret.add(new MineMessageItem(ChatPageController.this, msg, showTime));
			} else {
				switch (chatType) {
				case 1:
					msg.receiver = currentUser;
					msg.sender = target;
					break;
				default:
					break;
				}
				ret.add(new ChatOtherItem(ChatPageController.this, msg, showTime));
			}
		}
		return ret;
	}

	/**
	 * scrollToBottom is read before the new rows go in, so only a user already at the last row is
	 * kept there. The first batch creates the adapter and selects the last row; later batches are
	 * inserted at index 0 when prepend is true, or appended.
	 */
	private void refreshList(final ArrayList<ChatItem> items, final boolean prepend) {
		if (listView != null) {
			boolean scrollToBottom = listView.getLastVisiblePosition() == (adapter == null ? 0 : adapter.getCount() - 1);
			if (scrollToBottom) {
				listView.setSelection(adapter.getCount() - 1);
				listView.smoothScrollToPosition(adapter.getCount() - 1);
			}
			if (adapter == null) {
				adapter = new ChatAdapter(getContext(), listView, items);
				listView.setAdapter(adapter);
				adapter.notifyChanged();
				listView.setSelection(adapter.getCount() - 1);
			} else {
				if (prepend) {
					adapter.insertItems(items, 0);
				} else {
					adapter.appendItems(items);
				}
				adapter.notifyChanged();
			}
		}

	}

	/**
	 * Adds one row, creating the adapter for the first. refresh forces a scroll to the end, as for
	 * messages sent from this page; received messages pass false and scroll only when the last row
	 * was already visible.
	 */
	private void appendItem(final ChatItem item, final boolean refresh) {
		if (listView != null) {
			boolean scrollToBottom = refresh
					|| listView.getLastVisiblePosition() == (adapter == null ? 0 : adapter.getCount() - 1);
			if (adapter == null) {
				ArrayList<ChatItem> items = new ArrayList<ChatItem>();
				items.add(item);
				adapter = new ChatAdapter(getContext(), listView, items);
				listView.setAdapter(adapter);
				adapter.notifyChanged();
			} else {
				adapter.addItem(item);
				adapter.notifyChanged();
			}
			if (scrollToBottom) {
				listView.setSelection(adapter.getCount() - 1);
				listView.smoothScrollToPosition(adapter.getCount() - 1);
			}
		}
	}

	/**
	 * Background of the hold button and the matrix used to dim it while recording; the touch
	 * listener sets both on every event.
	 */
	Drawable talkBackground;
	ColorMatrix colorMatrix;

	/**
	 * Asks before blocking; the outcome arrives as the user.block events, where success sets
	 * isBlocked and refreshes the title.
	 */
	private void confirmBlock(final KTChatTarget target) {

		String msg = AppContextHolder.getContext().getString(R.string.kt_warning_block_chatuser);
		msg = CommonUtils.formatText(msg, new Object[] { target.displayName() });
		DialogHelper.showConfirm(getContext(), AppContextHolder.getContext().getString(R.string.kt_block_chat),
				msg, R.string.kt_confirm, R.string.kt_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						KTChat.blockUser(getContext(), (KTChatUser) target);
					}
				}, true);
	}

	/**
	 * Only type 1 chats get a title and an action; other types get an empty header config.
	 */
	@Override
	protected View createTitleBar(final Context context) {
		HeaderFactory.ViewConfig c = new HeaderFactory.ViewConfig();
		switch (chatType) {
		case 1:
			fillHeader(c);
			break;
		default:
			break;
		}
		return HeaderFactory.create(context, this, c);
	}

	/**
	 * Casts target to KTChatUser, so it serves one-to-one chats only. A blocked user's title uses
	 * the blocked-user pattern. The action opens a menu with profile and block items, dropping
	 * block when the user is already blocked.
	 */
	private void fillHeader(final HeaderFactory.ViewConfig c) {
		KTChatUser user = (KTChatUser) target;
		if (user.isBlocked) {
			c.title = CommonUtils.formatText(AppContextHolder.getContext().getString(
					R.string.kt_pattern_blocked_user), new Object[] { target.displayName() });
		} else {
			c.title = target.displayName();
		}
		c.addAction(R.drawable.kryptanium_more, new ClickListener() {

			@Override
			public void onClicked(final View v) {
				KeyboardUtils.hideKeyboard(getContentView());
				Context context = AppContextHolder.getContext();
				Activity activity = (Activity) context;
				MenuInflater inflater = activity.getMenuInflater();

				PopupMenu2 menu = new PopupMenu2(activity);
				inflater.inflate(R.menu.kryptanium_menu_chatusers, menu);
				if (((KTChatUser) target).isBlocked) {
					menu.removeItem(R.id.kryptanium_menuitem_chatuser_block_chat);
				}
				PopupMenuParams.Options builder = new PopupMenuParams.Options();
				builder.anchor = getAnchorView();
				// The popup is shifted right by the anchor's full width.
				builder.offsetX = builder.anchor.getWidth();
				builder.listener = new PopupMenu.PopupMenuListener() {

					@Override
					public void onMenuItemClick(final PopupMenu menu, final MenuItem menuItem) {
						// Any menu choice stops voice playback first.
						KTChat.stopPlay(getContext());
						int itemId = menuItem.getItemId();
						if (itemId == R.id.kryptanium_menuitem_chatuser_profile) {
							Context context = AppContextHolder.getContext();
							UserProfile u = new UserProfile();
							u.userId = target.getId();
							HashMap<String, Object> extraParmas = new HashMap<String, Object>();
							extraParmas.put("model", u);
							ProfileView controller = new ProfileView(context, null, extraParmas);
							if (!isBusy()) {
								openPage(context, controller);
							}
						} else if (itemId == R.id.kryptanium_menuitem_chatuser_block_chat) {
							confirmBlock(target);
						}
					}

					@Override
					public void onDismiss(final PopupMenu menu) {
					}
				};

				builder.menu = menu;
				if (!isBusy()) {
					showPopupMenu(builder);
				}
			}
		});
	}

	/**
	 * Restores bottom alignment and hides the add panel only while the expression panel is gone;
	 * while it shows, the message box keeps its placement.
	 */
	public void hideAddPanel() {
		if (expressionLayout.getVisibility() == View.GONE) {
			RelativeLayout.LayoutParams messageBoxParam = (RelativeLayout.LayoutParams) messageBox.getLayoutParams();
			messageBoxParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			messageBox.setLayoutParams(messageBoxParam);
			addLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Puts the message box back at the parent bottom and hides the expression panel without any
	 * check.
	 */
	public void hideExpressionPanel() {
		RelativeLayout.LayoutParams messageBoxParam = (RelativeLayout.LayoutParams) messageBox.getLayoutParams();
		messageBoxParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		messageBox.setLayoutParams(messageBoxParam);
		expressionLayout.setVisibility(View.GONE);
	}

	/**
	 * Handles the ids from getClickIds. Opening a panel first resets to text mode so only one
	 * panel is open, then anchors messageBox above it; addRule with 0 removes ALIGN_PARENT_BOTTOM,
	 * which would otherwise pull the box down against the ABOVE rule.
	 */
	@Override
	public void onClick(final View view) {
		int viewId = view.getId();
		Context context = AppContextHolder.getContext();
		final Activity activity = (Activity) context;
		if (viewId == R.id.kryptanium_chat_addbutton) {
			resetInputMode();
			textInputMode = false;
			addToKeyboardButton.setVisibility(View.VISIBLE);

			buttonLayout.setVisibility(View.GONE);
			KeyboardUtils.hideKeyboard(getContentView());
			RelativeLayout.LayoutParams messageBoxParam = (RelativeLayout.LayoutParams) messageBox.getLayoutParams();
			messageBoxParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			messageBoxParam.addRule(RelativeLayout.ABOVE, R.id.kryptanium_chat_add_layout);
			messageBox.setLayoutParams(messageBoxParam);
			addLayout.setVisibility(View.VISIBLE);
			expressionLayout.setVisibility(View.GONE);
		} else if (viewId == R.id.kryptanium_chat_sendbutton) {
			hideAddPanel();
			sendText();

		} else if (viewId == R.id.kryptanium_chat_album) {
			// The album needs external storage; without it only a toast is shown.
			if (SysUtils.isExternalStorageAvailabe(getContext())) {
				resetInputMode();
				openAlbum(activity, null);

			} else {
				CommonUtils.showToast(R.string.kt_sdcard_unavailable);
			}
		} else if (viewId == R.id.kryptanium_chat_screenshot) {
			// The picked screenshot is removed from the media store and its path kept in
			// lastImagePath; it is sent when kt_image_preview_finish arrives in onEvent. Only the
			// first photo is used, so photos must be non-empty.
			ScreenshotPicker.pick((Activity) getContext(), false, new ScreenshotPicker.Callback() {
				@Override
				public void onPicked(byte method, final ArrayList<PhotoItem> photos) {
					if ((photos != null) && (photos.get(0) != null)) {
						NotificationCenter.addObserver(ChatPageController.this, "kt_image_preview_finish");
						PageUtils.removeFromMediaStore(getContext().getContentResolver(), photos.get(0).mediaUri);
						lastImagePath = photos.get(0).path;
					}
				}
			});

			if (!TextUtils.isEmpty(groupId)) {
				ScreenshotHelper.setEnabled(false);
			}
		} else if (viewId == R.id.kryptanium_chat_voice) {
			// Voice mode needs the record-audio permission; when it is refused a dialog explains,
			// with the app name filled into both strings.
			CommonUtils.requestPermission(getContext(), new PermissionListener(
					android.Manifest.permission.RECORD_AUDIO) {

				@Override
				public void onResult(boolean granted, boolean explanation) {
					if (granted) {
						// granted record audio permission
						resetInputMode();
						KeyboardUtils.hideKeyboard(getContentView());
						inputScrollView.setVisibility(View.GONE);
						voiceHoldButton.setVisibility(View.VISIBLE);
						voiceButton.setVisibility(View.GONE);
						voiceToKeyboardButton.setVisibility(View.VISIBLE);
						textInputMode = false;
					} else {
						Context appContext = AppContextHolder.getContext();
						String appName = SysUtils.getAppName(appContext);
						String content = CommonUtils.formatText(appContext
								.getString(R.string.kt_allow_record_audio),
								new Object[] { appName });
						String button = CommonUtils.formatText(appContext
								.getString(R.string.kt_activate_audio),
								new Object[] { appName });
						PageUtils.showPermissionDialog(appContext, content, button);
					}
				}
			});
		} else if (viewId == R.id.kryptanium_chat_expression) {
			resetInputMode();
			expressionButton.setVisibility(View.GONE);
			expressionToKeyboardButton.setVisibility(View.VISIBLE);
			textInputMode = false;
			KeyboardUtils.hideKeyboard(getContentView());
			expressionLayout.setVisibility(View.VISIBLE);
			// The panel view is removed and added again on each open so the frame holds only that
			// view.
			expressionLayout.removeAllViews();
			expressionLayout.addView(expressionPanel.getView());
			RelativeLayout.LayoutParams messageBoxParam = (RelativeLayout.LayoutParams) messageBox.getLayoutParams();
			messageBoxParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			messageBoxParam.addRule(RelativeLayout.ABOVE, R.id.kryptanium_chat_expression_layout);
			messageBox.setLayoutParams(messageBoxParam);
			addLayout.setVisibility(View.GONE);
		} else if (viewId == R.id.kryptanium_chat_voice_to_keyboard || viewId == R.id.kryptanium_chat_expression_to_keyboard
				|| viewId == R.id.kryptanium_chat_addbutton_to_keyboard) {
			// Each of the three back-to-keyboard buttons returns to text mode and shows the
			// keyboard.
			resetInputMode();
			KeyboardUtils.showKeyboard(getContext());
		}
	}

	/**
	 * Returns every input control to the text-mode state and closes both panels; the send button
	 * is hidden whatever is typed, until the next edit runs afterTextChanged.
	 */
	public void resetInputMode() {
		textInputMode = true;
		inputScrollView.setVisibility(View.VISIBLE);
		inputEditText.setFocusable(true);
		inputEditText.setFocusableInTouchMode(true);
		inputEditText.requestFocus();
		voiceToKeyboardButton.setVisibility(View.GONE);
		expressionToKeyboardButton.setVisibility(View.GONE);
		addToKeyboardButton.setVisibility(View.GONE);
		voiceHoldButton.setVisibility(View.GONE);
		voiceButton.setVisibility(View.VISIBLE);
		expressionButton.setVisibility(View.VISIBLE);
		buttonLayout.setVisibility(View.VISIBLE);
		sendButton.setVisibility(View.GONE);
		addButton.setVisibility(View.VISIBLE);
		hideAddPanel();
		hideExpressionPanel();
	}

	/**
	 * Opens the photo picker limited to one image; picked photos are sent as image messages
	 * through sendPhotos.
	 */
	public void openAlbum(final Activity activity, final String albumId) {
		PhotoPicker popController = null;
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("imageMaxCount", 1);
		params.put("photoRequestListener", new PhotoPickListener() {
			@Override
			public void onPhotosPicked(final ArrayList<PhotoItem> photos) {
				hideAddPanel();
				if (photos != null) {
					sendPhotos(photos);
				}
			}
		});
		popController = new PhotoPicker(AppContextHolder.getContext(), null, params);
		openPage(getContext(), popController);
	}

	/**
	 * Prefers largeImagePath and falls back to path. An existing file opens the gallery; a missing
	 * one is downloaded only when download is true. The download-success event calls back with
	 * download false, so a file still missing then is not fetched again.
	 */
	private void previewImage(final KTChatMessage message, final boolean download) {
		String url = message.media.largeImagePath;
		if (TextUtils.isEmpty(url)) {
			url = message.media.path;
		}
		if (!TextUtils.isEmpty(url)) {
			File imageFile = new File(url);
			if (imageFile.exists()) {
				PhotoItem vo = new PhotoItem();
				vo.path = url;
				Intent intent = new Intent();
				HashMap<String, Object> extra = new HashMap<String, Object>();

				intent.putExtra("image_isPreview", true);
				extra.put("image_single_url", vo);
				PageUtils.showImageGallery(intent, extra, this);
			} else {
				if (download) {
					showLoading();
					KTChat.downloadMessage(getContext(), message);
				}
			}
		}
	}

	private ArrayList<KTChatMessage> playQueue;

	/**
	 * Looks at path first and then largeImagePath, the reverse of previewImage. An existing file
	 * is played on a worker thread after playDelayMillis; a missing one is downloaded when asked,
	 * and the download-success event then plays it.
	 */
	private void playVoice(final KTChatMessage message, final boolean download) {
		String url = message.media.path;
		if (TextUtils.isEmpty(url)) {
			url = message.media.largeImagePath;
		}
		if (!TextUtils.isEmpty(url)) {
			File imageFile = new File(url);
			if (imageFile.exists()) {
				CommonUtils.getExecutor().execute(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(playDelayMillis);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						String key = message.messageId;
						JSONObject jo = ChatCache.getPlayedVoices();
						// Records the message as played when it is new to the played-voices object
						// and under 7 days old: 7*24*3600*1000 = 604,800,000 ms, which still fits
						// in an int.
						if (!jo.has(key) && (System.currentTimeMillis() - message.time) < (7 * 24 * 3600 * 1000)) {
							try {
								jo.put(key, message.time);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						KTChat.playMessage(getContext(), message);

					}
				});
			} else {
				if (download) {
					showLoading();
					KTChat.downloadMessage(getContext(), message);
				}
			}
		}
	}

	/**
	 * Copy is offered only for type 3 messages, the type sendText builds; delete is always there.
	 * The popup is centred on the row's view. Delete stops playback, removes the message from
	 * storage and the list, and for received messages drops its played-voices entry.
	 */
	private void showMessageMenu(final Object data, final ChatItem item) {
		final KTChatMessage msg = (KTChatMessage) data;

		Context context = AppContextHolder.getContext();
		Activity activity = (Activity) context;
		MenuInflater inflater = activity.getMenuInflater();
		PopupMenu2 menu = new PopupMenu2(activity);
		inflater.inflate(R.menu.kryptanium_menu_chatitems, menu);
		if (msg.type != 3) {
			menu.removeItem(R.id.kryptanium_menuitem_chatitems_copy);
		}
		PopupMenuParams.Options builder = new PopupMenuParams.Options();
		builder.menu = menu;
		View anchor = PageUtils.findViewForItem(listView, item);
		builder.anchor = anchor;
		builder.gravity = Gravity.CENTER_HORIZONTAL;
		builder.offsetX = anchor.getWidth() / 2;
		builder.offsetY = -anchor.getHeight() / 2;
		builder.listener = new PopupMenu.PopupMenuListener() {
			@Override
			public void onMenuItemClick(final PopupMenu menu, final MenuItem menuItem) {
				if (menuItem.getItemId() == R.id.kryptanium_menuitem_chatitems_copy) {
					copyText(msg.text);
				} else if (menuItem.getItemId() == R.id.kryptanium_menuitem_chatitems_delete) {
					KTChat.stopPlay(getContext());
					KTChat.deleteMessage(getContext(), msg);
					if (listView != null) {
						adapter.removeItem(item);
						adapter.notifyChanged();
					}
					if (!ChatCache.isSentByMe(msg)) {
						JSONObject jo = ChatCache.getPlayedVoices();
						String key = msg.messageId;
						if (jo.has(key)) {
							jo.remove(key);
						}
					}
				}
			}

			@Override
			public void onDismiss(final PopupMenu menu) {

			}
		};

		showPopupMenu(builder);
	}

	/**
	 * text must be non-null; an empty string leaves the clipboard as it was.
	 */
	protected void copyText(final String text) {
		if (text.length() > 0) {
			ClipboardManager clip = (ClipboardManager) AppContextHolder.getContext()
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clip.setText(text);
		}
	}

	protected void onDetach() {

	}

	/**
	 * Views whose clicks reach onClick; the hold-to-talk button is driven by its touch listener
	 * instead.
	 */
	@Override
	protected int[] getClickIds() {
		return new int[] { R.id.kryptanium_chat_addbutton, R.id.kryptanium_chat_sendbutton,
				R.id.kryptanium_chat_album, R.id.kryptanium_chat_screenshot,
				R.id.kryptanium_chat_voice_to_keyboard, R.id.kryptanium_chat_expression_to_keyboard,
				R.id.kryptanium_chat_addbutton_to_keyboard, R.id.kryptanium_chat_voice,
				R.id.kryptanium_chat_expression };
	}

	/**
	 * Undoes what initTarget and registerLayoutListener set up: playback stops, the active target
	 * is cleared, the session is deactivated and the layout listener removed. The session-changed
	 * event is posted only when hasNewMessages was set.
	 */
	@Override
	public void onHide(final Context context) {
		KTChat.stopPlay(getContext());
		ChatCache.setActiveTargetId(null);
		KTChat.deactivateSession(context, target);
		if (hasNewMessages) {
			Event event = new Event("kt.chat.session.content.changed");
			event.data = target;
			NotificationCenter.post(event);
		}
		((Activity) getContext()).getWindow().findViewById(android.R.id.content).getViewTreeObserver()
		.removeGlobalOnLayoutListener(layoutListener);
		super.onHide(context);
	}

	/**
	 * Photos without a path are skipped; each other one becomes its own image message.
	 */
	private void sendPhotos(ArrayList<PhotoItem> items) {
		if (items != null) {
			for (PhotoItem vo : items) {
				if (vo.path != null) {
					sendImage(vo.path);
				}

			}
		}
	}

	/**
	 * Builds a type 2 message with the image path as both media paths and any typed text as its
	 * text, sends it, clears the input and appends its row with a forced scroll.
	 */
	private void sendImage(String url) {
		setLoading(true);
		String text = inputEditText.getText().toString();
		KTChatMessage message = new KTChatMessage();
		message.text = text;
		message.receiver = target;
		message.sender = currentUser;
		message.type = 2;
		message.status = KTChatMessage.STATUS_SENDING;

		byte[] extra = null;
		JSONObject formatExtra = new JSONObject();
		// This local holds the login profile and shadows the chat-user field from here on;
		// message.sender above was already set from the field.
		UserProfile currentUser = LoginManager.getCurrentUser();
		try {
			formatExtra.putOpt("sender_nickname", currentUser.nickname);
			formatExtra.putOpt("sender_headurl", currentUser.avatarUrl);
			// The extra is the JSON text as bytes in the platform default charset; putOpt skips
			// null values, so a profile without nickname or avatar leaves those keys out.
			extra = formatExtra.toString().getBytes();
			message.setExtra(extra);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		KTChatMedia media = new KTChatMedia();
		media.path = url;
		media.largeImagePath = url;
		message.media = media;
		KTChat.sendMessage(getContext(), message);

		inputEditText.setText("");
		ChatItem item = createItem(message);
		appendItem(item, true);

	}

	/**
	 * Text longer than 500 characters is cut to its first 500, so 620 typed characters go out as
	 * 500.
	 */
	private void sendText() {
		setLoading(true);
		String text = inputEditText.getText().toString();

		if (text.length() > 500) {
			text = text.substring(0, 500);
		}

		KTChatMessage message = new KTChatMessage();
		message.text = text;
		message.receiver = target;
		message.sender = currentUser;
		message.type = 3;
		message.status = KTChatMessage.STATUS_SENDING;

		byte[] extra = null;
		JSONObject formatExtra = new JSONObject();
		UserProfile currentUser = LoginManager.getCurrentUser();
		try {
			formatExtra.putOpt("sender_nickname", currentUser.nickname);
			formatExtra.putOpt("sender_headurl", currentUser.avatarUrl);
			extra = formatExtra.toString().getBytes();
			message.setExtra(extra);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		KTChat.sendMessage(getContext(), message);

		inputEditText.setText("");
		// The send-success and send-failed events find this row again by the message's recordId.
		ChatItem item = createItem(message);
		appendItem(item, true);
	}

	private String lastImagePath;

	/**
	 * Each event is matched by name in turn.
	 */
	@Override
	public void onEvent(final Event event) {
		// One-to-one messages add a row only when the sender is the open target, and the chat tab
		// is notified either way; group messages are matched by receiver id and do not notify the
		// tab.
		if (event.is("kt.chat.message.receive_success")) {
			hasNewMessages = true;
			KTChatMessage message = (KTChatMessage) event.data;
			KTChatTarget receiver = message.receiver;
			if (receiver instanceof KTChatUser) {
				if (target != null && message.sender.getId().equals(target.getId())) {
					message.sender = target;
					message.receiver = currentUser;
					ChatItem item = createItem((KTChatMessage) event.data);
					appendItem(item, false);
					KTChat.markMessageAsRead(getContext(), message);
					hasNewMessages = true;
				}
				CommonUtils.notifyTabUpdated("chat");
			} else {
				if (receiver instanceof KTChatGroup) {// group
					if (target != null && receiver.getId().equals(target.getId())) {
						ChatItem item = createItem((KTChatMessage) event.data);
						appendItem(item, false);
						KTChat.markMessageAsRead(getContext(), message);
						hasNewMessages = true;
					}
				}
			}
		} else if (event.is("kt.chat.message.send.success")) {
			KTLog.d(LOG_TAG, "KTChatController.sendMessageSuccess");
			CommonUtils.notifyTabUpdated("chat");
			hasNewMessages = true;
			// The pending row is found by recordId and updated with the sent message. When its
			// index is above 1 and more than 300000 ms passed since the previous row's message, it
			// is updated with code 4 as well. Each row change here ends with code 202 and the
			// row's view from PageUtils.findViewForItem.
			KTChatMessage message = (KTChatMessage) event.data;
			String id = message.recordId;
			if (adapter != null) {
				ChatItem item = adapter.findByRecordId(id);
				if (item != null) {
					item.update(0, 0, event.data);
					int idx = adapter.indexOfRecordId(message.recordId);
					if (idx > 1) {
						ChatItem prev = (ChatItem) adapter.getItem(idx - 1);
						KTChatMessage prevMsg = (KTChatMessage) ((ItemData) prev.getData()).getValue();
						if (prevMsg != null) {
							long delta = message.time - prevMsg.time;
							if (delta > 300000L) {
								item.update(4, event.code, event.data);
							}
						}
					}
					KTLog.d(LOG_TAG, "KTChatController.refreshItem");
					item.update(202, 0, PageUtils.findViewForItem(listView, item));
				}
			}
		} else if (event.is("kt.chat.message.send.failed")) {
			hasNewMessages = true;
			String id = ((KTChatMessage) event.data).recordId;
			ChatItem item = adapter == null ? null : adapter.findByRecordId(id);
			if (item != null) {
				item.update(1, event.code, event.data);
				item.update(202, event.code, PageUtils.findViewForItem(listView, item));
			}
		} else if (event.is("kt.chat.messages.load.success")) {
			// Ends the pull-to-refresh spinner whether or not the batch holds messages.
			getRefreshView().onRefreshComplete();
			ArrayList<KTChatMessage> messages = (ArrayList<KTChatMessage>) event.data;
			if (messages != null && !messages.isEmpty()) {
				for (KTChatMessage msg : messages) {
					// Own messages cache the login profile against their sender; received ones in
					// type 1 chats take target as sender and are marked read when unread.
					if (ChatCache.isSentByMe(msg)) {
						ChatCache.cacheUser(LoginManager.getCurrentUser(), (KTChatUser) msg.sender);
					} else {
						switch (chatType) {
						case 1:
							msg.sender = target;
							break;
						default:
							break;
						}
						if (msg.status == KTChatMessage.STATUS_UNREAD) {
							KTChat.markMessageAsRead(getContext(), msg);
							hasNewMessages = true;
						}
					}
				}
				// For each row already shown, one message is dropped from the end of the batch.
				// Example: with 3 rows shown and 10 loaded, the last 3 go and 7 are prepended;
				// with 12 rows and 10 loaded the batch empties and no rows are added.
				if (adapter != null && adapter.getCount() > 0) {
					for (int count = adapter.getCount(); count > 0; count--) {
						if (messages.size() != 0) {
							messages.remove(messages.size() - 1);
						}
					}
					setLoading(false);
				}
				ArrayList<ChatItem> items = buildItems(messages);
				refreshList(items, true);
			}
		} else if (event.is("kt.chat.messages.load.failed")) {
			getRefreshView().onRefreshComplete();
		} else if (event.is("kt.chat.messages.get.success")) {
			// requestMessages is the same call loadAvatars makes, with false.
			KTChat.requestMessages(getContext(), target, false);
		} else if (event.is("kt.chat.messages.download.success")) {
			hideLoading();
			KTChatMessage msg = (KTChatMessage) event.data;
			// After a download, type 2 messages are previewed with download false so no second
			// fetch starts; others are recorded as played under the same 7-day rule as playVoice
			// and played.
			if (msg.type == 2) {
				previewImage(msg, false);
			} else {
				String key = msg.messageId;
				JSONObject jo = ChatCache.getPlayedVoices();
				if (!jo.has(key) && (System.currentTimeMillis() - msg.time) < (7 * 24 * 3600 * 1000)) {
					try {
						jo.put(key, msg.time);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				KTChat.playMessage(getContext(), msg);
			}
		} else if (event.is("kt.chat.messages.download.failed")) {
			hideLoading();
		} else if (event.is("kt.chat.user.block.success")) {
			// target is cast to KTChatUser, so this branch expects a one-to-one chat.
			hideLoading();
			((KTChatUser) target).isBlocked = true;
			refreshTitle();
		} else if (event.is("kt.chat.user.block.failed")) {
			hideLoading();
			CommonUtils.showToast(R.string.kt_update_failed);
		} else if (event.is("kt.chat.userinfo.get.success")) {
			hideLoading();
			KTChatUser user = (KTChatUser) event.data;
			// Only a reply for the open target changes its blocked flag and title.
			if (user.userId.equals(((KTChatUser) target).userId)) {
				((KTChatUser) target).isBlocked = user.isBlocked;
				refreshTitle();
			}
		} else if (event.is("kt.chat.userinfo.get.failed")) {
			hideLoading();
		} else if (event.is("kt.chat.user.logout.success")) {
			// Logout ends any recording before the login page opens.
			stopTalk();
			ChatLoginController loginController = new ChatLoginController(getContext(), null);
			openPage(getContext(), loginController);
		} else if (event.is("kt.chat.talk.stopped")) {
			// Duration picks the path: at or above maxTalkMillis (60000) the message is only kept
			// in lastTalkMessage; between minPressMillis and the cap, such as 5000 ms, it goes to
			// Handler message 9 to be sent; 1000 ms or less does nothing here.
			long time = ((KTChatMessage) event.data).media.duration;
			if (time >= maxTalkMillis) {
				lastTalkMessage = (KTChatMessage) event.data;
			} else if (time < maxTalkMillis && time > minPressMillis) {
				Message m = new Message();
				m.what = 9;
				m.obj = event.data;
				getHandler().sendMessage(m);
				AudioManager.getInstance().resumeSound();
			}
		} else if (event.is("kt.chat.talk.started")) {
			AudioManager.getInstance().pauseSound();
			// The timer thread posts to the Handler once per second, the first tick at once:
			// message 8 with the count while talkElapsedSeconds is at most 60, and message 2 once
			// it passes 60.
			talkTimer = new Timer();
			talkTimerTask = new TimerTask() {
				@Override
				public void run() {
					Message m = new Message();
					if (talkElapsedSeconds > (maxTalkMillis / 1000)) {
						m.what = 2;
					} else {
						m.what = 8;
						m.arg1 = talkElapsedSeconds;
						m.obj = talkBackground;
					}
					getHandler().sendMessage(m);
					talkElapsedSeconds++;
				}
			};
			talkTimer.schedule(talkTimerTask, 0, 1000);
		} else if (event.is("kt.chat.talk.start.failed")) {
			// A failed start restores background sound, shows a toast and resets both KTChat's and
			// this page's talk state.
			AudioManager.getInstance().resumeSound();
			CommonUtils.showToast(getContext().getResources()
					.getString(R.string.kt_unable_to_record));
			KTChat.stopTalk(getContext());
			stopTalk();
		} else if (event.is("kt.chat.message.play.failed")) {
			// The row is refreshed and the message dropped from the queue; any exception along the
			// way empties the queue instead.
			AudioManager.getInstance().resumeSound();
			try {
				playMessage((KTChatMessage) event.data);
				playQueue.remove(event.data);
			} catch (Exception e) {
				playQueue.clear();
				e.printStackTrace();
			}
		} else if (event.is("kt.chat.message.play.started")) {
			AudioManager.getInstance().pauseSound();
		} else if (event.is("kt.chat.message.play.stopped")) {
			// With several queued, every row but the last is refreshed and only the last entry is
			// kept; with one, its row is refreshed and it leaves the queue.
			if (playQueue.size() > 1) {
				for (int i = 0; i < playQueue.size(); i++) {
					if (playQueue.size() - 1 != i) {
						playMessage(playQueue.get(i));
					}
				}
				KTChatMessage msg = playQueue.get(playQueue.size() - 1);
				playQueue.clear();
				playQueue.add(msg);
			} else if (playQueue.size() == 1) {
				playMessage(playQueue.remove(0));
			}
			AudioManager.getInstance().resumeSound();
		} else if (event.is("kt.chat.message.play.updated")) {

		} else if (event.is("kt.chat.message.play.stop.failed")) {

		} else if (event.is("kt.chat.talk.stop.failed")) {
			// A failed stop discards the recording.
			KTChatMessage msg = (KTChatMessage) event.data;
			KTChat.stopTalk(getContext());
			KTChat.deleteMessage(getContext(), msg);
			AudioManager.getInstance().resumeSound();
		} else if (event.is("kt.chat.message.markasread.success")) {
			if (adapter != null) {
				KTChatMessage msg = (KTChatMessage) event.data;
				// Only type 1 messages switch to read status and have their row updated with code
				// 102.
				if (msg != null && msg.type == 1) {
					msg.status = KTChatMessage.STATUS_READ;
					String recordId = msg.recordId;
					ChatItem item = adapter.findByRecordId(recordId);
					if (item != null) {
						item.update(102, 0, event.data);
						item.update(202, 0, PageUtils.findViewForItem(listView, item));
					}
				}
			}
		} else if (event.is("kt.chat.talk.stop.time.over")) {
			// Kept so the Handler message 9 fallback can send it.
			lastTalkMessage = (KTChatMessage) event.data;
		} else if (event.is("kt.activity.pause")) {
			// While paused, playback stops, and a pending message 9 deletes the recording instead
			// of sending it.
			paused = true;
			KTChat.stopPlay(getContext());
		} else if (event.is("kt.activity.resume")) {
			paused = false;
		} else if (event.is("kt.chat.groupinfo.request.success")) {
			// Matching group info makes the group the target, registers for the guild logout
			// event, then runs initTarget and loadAvatars and shows the conversation layout.
			KTChatGroup group = (KTChatGroup) event.data;
			if (groupId != null && TextUtils.equals(group.getId(), groupId)) {
				target = group;
				NotificationCenter.addObserver(this, "kt.indle.guild.user.logout");
				initTarget(getContext());
				loadAvatars();
				showNormalLayout();
			}
		} else if (event.is("kt.chat.groupinfo.request.failed")) {
			KTChatGroup group = (KTChatGroup) event.data;
			if (groupId != null && TextUtils.equals(group.getId(), groupId)) {
				showErrorState(getContext().getResources().getString(
						R.string.kt_tip_chat_service_issue));
			}
		} else if (event.is("kt.indle.guild.user.logout")) {
			showErrorState(getContext().getResources().getString(
					R.string.kt_tip_chat_service_issue));
		} else if (event.is("kt_image_preview_finish")) {
			// Sends the screenshot path stored by the screenshot picker callback.
			sendImage(lastImagePath);
		}
	}

	/**
	 * Load-more is off; history comes through pull to refresh.
	 */
	@Override
	protected boolean canLoadMore() {
		return false;
	}

	@Override
	protected ListView getListView() {
		return listView;
	}

	/**
	 * Only updates the message's row, with code 201 and then 202 and its view; audio is started
	 * through KTChat.playMessage. A message without a row by recordId is ignored.
	 */
	private void playMessage(final KTChatMessage message) {
		if (message != null && adapter != null) {
			String id = message.recordId;
			ChatItem item = adapter.findByRecordId(id);
			if (item != null) {
				item.update(201, 0, message);
				item.update(202, 0, PageUtils.findViewForItem(listView, item));
			}
		}
	}

	/**
	 * After a release over the button, the row is appended, the sender extra attached, the message
	 * sent and its row updated with code 8. After a drag-away release, the recording is stopped
	 * and deleted.
	 */
	private void sendVoice(final KTChatMessage msg) {
		if (sendOnRelease) {
			ChatItem ci = createItem(msg);
			appendItem(ci, true);
			byte[] extra = null;
			JSONObject formatExtra = new JSONObject();
			UserProfile currentUser = LoginManager.getCurrentUser();
			try {
				formatExtra.putOpt("sender_nickname", currentUser.nickname);
				formatExtra.putOpt("sender_headurl", currentUser.avatarUrl);
				extra = formatExtra.toString().getBytes();
				msg.setExtra(extra);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			KTChat.sendMessage(getContext(), msg);
			String id = msg.recordId;
			if (adapter != null) {
				ChatItem item = adapter.findByRecordId(id);
				if (item != null) {
					item.update(8, 0, msg);
					item.update(202, 0, PageUtils.findViewForItem(listView, item));
				}
			}
		} else {
			KTChat.stopTalk(getContext());
			KTChat.deleteMessage(getContext(), msg);
		}
		sendOnRelease = true;
	}

	/**
	 * Actions from the rows: 2 and 100 preview an image, 3 and 101 open the message menu, 7 the
	 * resend menu, 15 and 16 handle voice taps, 103 an avatar tap and 1000 an emoji from the
	 * panel.
	 */
	@Override
	public void onItemAction(final ChatItem item, final int action, final Object data) {

		switch (action) {
		case 2:
		case 100:
			KTChatMessage message = (KTChatMessage) data;
			previewImage(message, true);
			break;
		case 3:
		case 101:
			showMessageMenu(data, item);
			break;
		case 7: {
			// The resend popup anchors on the send-again view inside the row.
			final KTChatMessage msg = (KTChatMessage) data;
			PopupMenuParams.Options builder;
			builder = new PopupMenuParams.Options();
			builder.menuResId = R.menu.kryptanium_menu_chatitems_sent_failed;
			View anchor = PageUtils.findViewForItem(listView, item);
			View sendAgain = anchor.findViewById(R.id.kryptanium_chat_me_msg_again);
			builder.anchor = sendAgain;
			builder.gravity = Gravity.TOP | Gravity.RIGHT;
			builder.listener = new PopupMenu.PopupMenuListener() {
				@Override
				public void onMenuItemClick(final PopupMenu menu, final MenuItem menuItem) {
					int itemId = menuItem.getItemId();
					if (itemId == R.id.kryptanium_menuitem_chatitems_failed_delete) {
						KTChat.stopPlay(getContext());
						KTChat.deleteMessage(getContext(), msg);
						adapter.removeItem(item);
						hasNewMessages = true;
					} else if (itemId == R.id.kryptanium_menuitem_chatitems_failed_send_repeat) {
						// Messages other than type 1 are deleted from storage and lose messageId
						// and recordId so they go out as new; type 1 keeps both. The old row goes
						// either way and a fresh row is appended before sending.
						if (msg.type != 1) {
							KTChat.deleteMessage(getContext(), msg);
						}
						adapter.removeByRecordId(msg.recordId);

						if (msg.type != 1) {
							msg.messageId = null;
							msg.recordId = null;
						}
						ChatItem ci = createItem(msg);
						appendItem(ci, true);
						KTChat.sendMessage(getContext(), msg);
					}
					if (listView != null) {
						adapter.notifyChanged();
					}
				}

				@Override
				public void onDismiss(final PopupMenu menu) {
				}
			};
			showPopupMenu(builder);
			break;
		}
		case 15: {
			// The tapped message is queued. With another already queued, playback stops, and a tap
			// within 400 ms of the last play only refreshes its row. Example: plays at 10,000 ms
			// and a tap at 10,250 gives 250 < 400, so nothing plays; at 10,500 it plays.
			KTChatMessage tapped = (KTChatMessage) data;
			long delta = System.currentTimeMillis() - lastPlayTime;
			playQueue.add(tapped);
			if (playQueue.size() > 1) {
				KTChat.stopPlay(getContext());
				if (delta < 400) {
					playMessage(tapped);
					break;
				}
			}
			lastPlayTime = System.currentTimeMillis();
			final KTChatMessage msg = playQueue.get(playQueue.size() - 1);
			String userId = msg.sender.getId();
			// Own recordings play after the delay. Received ones not yet downloaded go through
			// playVoice with download on and are marked read when unread; downloaded ones are
			// recorded as played and played.
			if (LoginManager.getCurrentUser().getUserId().equals(userId)) {
				CommonUtils.getExecutor().execute(new Runnable() {

					@Override
					public void run() {
						try {
							Thread.sleep(playDelayMillis);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						KTChat.playMessage(getContext(), msg);

					}
				});
			} else {
				int status = msg.media.status;
				if (status == msg.media.STATUS_DOWNLOAD_DEFAULT) {
					playVoice(msg, true);
					if (msg.status == KTChatMessage.STATUS_UNREAD) {
						KTChat.markMessageAsRead(AppContextHolder.getContext(), msg);
						hasNewMessages = true;
					}
				} else if (status == msg.media.STATUS_DOWNLOADED) {
					CommonUtils.getExecutor().execute(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(playDelayMillis);
								JSONObject jo = ChatCache.getPlayedVoices();
								String key = msg.messageId;
								if (!jo.has(key)
										&& (System.currentTimeMillis() - msg.time) < (7 * 24 * 3600 * 1000)) {
									jo.put(key, msg.time);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							KTChat.playMessage(getContext(), msg);
						}
					});
				}
			}
			break;
		}
		case 16:
			if (lastPlayTime > 400) {
				KTChat.stopPlay(getContext());
				playQueue.clear();
			}
			break;
		case 103: {
			String avatarId = ((KTChatMessage) data).sender.getId();
			// Avatar taps open a profile only when no groupId is set and the sender has an id.
			if (groupId == null && !TextUtils.isEmpty(avatarId)) {
				HashMap<String, Object> extraParmas = new HashMap<String, Object>();
				UserProfile u = new UserProfile();
				u.userId = avatarId;
				extraParmas.put("model", u);
				openPage(getContext(), new ProfileView(getContext(), null, extraParmas));
			}
			break;
		}
		case 1000:
			EmojiItem emoji = (EmojiItem) data;
			fillEmoji(emoji);
			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing while recording. Otherwise background sound is resumed if a talk had started,
	 * and the add panel closes and the base resume runs only while sessionId is empty.
	 */
	@Override
	public void onResume(Context context) {
		if (!recording) {
			if (talkStarted) {
				talkStarted = false;
				AudioManager.getInstance().resumeSound();
			}
			if (TextUtils.isEmpty(sessionId)) {
				hideAddPanel();
				super.onResume(context);
			}
		}
	}

	/**
	 * Handles messages from the timer, the polling worker and the touch listener: 1 shows input
	 * power, 2 the maximum seconds, 5 sends an image URL, 8 the elapsed seconds, 9 finishes a
	 * talk, 10 cancels a short press, 15 starts recording for the target. The base class also
	 * handles each message.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			if (volumeView != null) {
				volumeView.setInputVolume(KTChat.talkingPower(getContext()));
			}
			break;
		case 2:
			if (volumeView != null) {
				volumeView.setInputTime((int) (maxTalkMillis / 1000));
			}
			break;
		case 5:
			String url = (String) msg.obj;
			sendImage(url);
			break;
		case 8:
			int sec = msg.arg1;
			if (volumeView != null) {
				volumeView.setInputTime(sec);
			}
			break;
		case 9:
			// Without network, or after a pause, the recording is deleted (the message's, or
			// lastTalkMessage); otherwise it is sent unless a short press was cancelled. stopTalk
			// runs in each branch.
			if (!SysUtils.isNetworkAvailable(AppContextHolder.getContext())) {
				CommonUtils.showToast(R.string.kt_failed_to_record);
				stopTalk();
				if (msg.obj != null) {
					KTChat.deleteMessage(getContext(), (KTChatMessage) msg.obj);
				} else {
					KTChat.deleteMessage(getContext(), lastTalkMessage);
					AudioManager.getInstance().resumeSound();
				}
			} else {
				if (paused) {
					paused = false;
					stopTalk();
					if (msg.obj != null) {
						KTChat.deleteMessage(getContext(), (KTChatMessage) msg.obj);
					} else {
						KTChat.deleteMessage(getContext(), lastTalkMessage);
						AudioManager.getInstance().resumeSound();
					}
				} else {
					if (msg.obj != null) {
						if (!talkCancelled) {
							sendVoice((KTChatMessage) msg.obj);
						}
					} else {
						if (lastTalkMessage != null) {
							sendVoice(lastTalkMessage);
							AudioManager.getInstance().resumeSound();
						}
					}
					stopTalk();
				}
			}
			break;
		case 10:
			// A cancelled press shows the cancel state, then after 2000 ms posts message 9 with no
			// recording attached; all this needs volumeView.
			KTChat.stopTalk(getContext());
			if (volumeView != null) {
				talkCancelled = true;
				volumeView.setState(2);
				volumeView.setInputTime(2);

				Message m = new Message();
				m.what = 9;

				getHandler().sendMessageDelayed(m, 2000);
			}
			break;
		case 15:
			// maxTalkMillis is passed as an int; 60000 fits.
			KTChat.startTalk(getContext(), target, 0, true, (int) maxTalkMillis);
			break;
		default:
			break;
		}
		return super.handleMessage(msg);
	}

	/**
	 * Requests messages with true where loadAvatars and the get-success event pass false; the load
	 * events end the spinner and prepend the rows.
	 */
	@Override
	public void onPullRefresh() {
		KTLog.v(LOG_TAG, "TopicList refresh...");
		super.onPullRefresh();
		KeyboardUtils.hideKeyboard(getContentView());
		KTChat.requestMessages(getContext(), target, true);
	}

	private void setLoading(final boolean loading) {
	}

	/**
	 * Without network only the reset runs. Otherwise the shared flag is set, playback stops and
	 * the tabs are locked before recording begins; locking finds the overlay and volume view that
	 * the Handler updates and the release path use.
	 */
	@SuppressLint("NewApi")
	public void startTalk(final View v) {
		if (!SysUtils.isNetworkAvailable(AppContextHolder.getContext())) {
			CommonUtils.showToast(R.string.kt_failed_to_record);
			stopTalk();
		} else {
			recording = true;
			KTChat.stopPlay(getContext());
			setTabsClickable(false);
			beginRecording(v);
		}
	}

	/**
	 * Unlocks the tabs and then clears cannotClickLayer and volumeView, which
	 * setTabsClickable(true) had just looked up, so the next press must lock the tabs again.
	 * Clearing recording ends the polling loop in beginRecording.
	 */
	private void stopTalk() {
		setTabsClickable(true);
		voiceHoldButton.setText(getContext().getResources()
				.getString(R.string.kt_hold_to_record));
		resetTalkTimers();
		recording = false;
		cannotClickLayer = null;
		lastTalkMessage = null;
		talkCancelled = false;
		volumeView = null;
	}

	/**
	 * Dims the button, posts message 15 to start recording, and starts a worker that posts message
	 * 1 about every 60 ms while recording stays true, feeding the volume display.
	 */
	public void beginRecording(final View v) {
		fillColorMatrix(colorMatrix, 0.3888889f);
		if (talkBackground != null) {
			talkBackground.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		}
		v.invalidate();
		getHandler().sendEmptyMessage(15);

		CommonUtils.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				while (recording) {
					try {
						getHandler().sendEmptyMessage(1);
						Thread.sleep(60);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Cancelling the Timer stops its task; counters go back to their starting values so the next
	 * talk counts from 1.
	 */
	private void resetTalkTimers() {
		if (talkTimer != null) {
			talkTimer.cancel();
			talkTimer = null;
		}
		if (talkTimerTask != null) {
			talkTimerTask = null;
		}

		talkElapsedSeconds = 1;
		pressDownTime = 0;
		pressUpTime = 0;
	}

	// Shifts the RGB channels by an offset derived from the given factor.
	private void fillColorMatrix(final ColorMatrix cm, final float saturation) {
		// With 0.3888889 the offset is ((1.3888889 * -0.5) + 0.5) * 255, about -49.6, so each
		// colour channel drops by roughly 50 of 255 and the button darkens.
		float x = ((saturation + 1) * -0.5f + 0.5f) * 255;
		cm.set(new float[] { 1, 0, 0, 0, x, 0, 1, 0, 0, x, 0, 0, 1, 0, x, 0, 0, 0, 1, 0 });
	}

	/**
	 * Turns the close button and every tab indicator on or off and shows or hides the no-click
	 * overlay. It reassigns cannotClickLayer and volumeView from the container on each call. When
	 * the overlay exists, the second overlay layer is expected to exist too.
	 */
	public void setTabsClickable(final boolean b) {
		View tabRoot = PageHolder.getContainerView();
		if (tabRoot != null) {
			View closeBtn = tabRoot.findViewById(R.id.kt_close);
			closeBtn.setClickable(b);
			ViewGroup tabContainer = (ViewGroup) tabRoot
					.findViewById(R.id.kryptanium_tabpage_indicator_parentview);
			int count = tabContainer.getChildCount();
			for (int i = 0; i < count; i++) {
				View v = tabContainer.getChildAt(i);
				v.setClickable(b);
			}

			final View lastLayerOverlay = tabRoot
					.findViewById(R.id.kryptanium_chat_cannot_click_layer_overlay);
			cannotClickLayer = tabRoot.findViewById(R.id.kryptanium_chat_cannot_click_layer);
			if (cannotClickLayer != null) {
				if (b) {
					cannotClickLayer.setVisibility(View.GONE);
					lastLayerOverlay.setVisibility(View.GONE);
				} else {
					cannotClickLayer.setVisibility(View.VISIBLE);
					lastLayerOverlay.setVisibility(View.VISIBLE);
				}
				volumeView = (ChatVolumeView) cannotClickLayer
						.findViewById(R.id.kryptanium_chat_recording_view);
			}
		}
	}

}
