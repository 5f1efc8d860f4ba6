/*
 * Renders a chat message sent by another user as a list row, choosing text, image, voice,
 * friend-request or unsupported-type views by message.type. The constructor derives a data key
 * from the message's recordId and, for type 1 messages, a voice bubble width. onCreateViewHolder
 * looks up the row views once, onBindListeners wires the click and long-click handlers, and
 * onBindData fills the views on each bind. Voice state is held both in message.isPlaying and in
 * the AnimationDrawable on the voice icon; initVoice creates that drawable, and setVoicePlaying
 * and startVoice keep the two in step. User actions leave through dispatchEvent as numbered
 * events, and onEvent takes events in to stop playback, rebind a row or swap the message.
 */
package com.elmetia.item;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kryptanium.util.SysUtils;
import com.kryptanium.util.bitmap.BitmapLoadListener;
import com.elmetia.cache.ItemImageLoader;
import com.elmetia.chat.ChatCache;
import com.elmetia.chat.KTChatGroup;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatUser;
import com.elmetia.chat.controller.ChatPageController;
import com.elmetia.chat.session.SessionInfo;
import com.elmetia.core.AppContextHolder;
import com.elmetia.core.ChatItem;
import com.elmetia.core.Constants;
import com.elmetia.core.DataModel;
import com.elmetia.core.base.ClickListener;
import com.elmetia.core.base.ClickableListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.manager.ImageManager;
import com.elmetia.model.ItemData;
import com.elmetia.sdk.R;
import com.elmetia.tools.EventTracker;
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTRoundRectImageView;
import com.elmetia.widget.PressEffectListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 其它人的item
 * 
 */
public class ChatOtherItem extends ChatItem {
	/**
	 * The message being shown. onEvent 102 can replace it and release sets it to null, after which
	 * setVoicePlaying and the bind code would fail on it.
	 */
	KTChatMessage message;
	
	/**
	 * Returned by getData. Its getKey captures the constructor's msg, so it keeps returning that
	 * message's recordId even after onEvent 102 swaps message.
	 */
	private ItemData itemKey;
	private boolean showTimestamp;
	/**
	 * Pixel width of the voice bubble, computed only for type 1 messages.
	 */
	private float voiceWidth;
	/**
	 * Null until initVoice reads it back from the voice icon, on the first voice bind or voice
	 * click.
	 */
	private AnimationDrawable voiceAnimation;
	/**
	 * Milliseconds since the static ChatPageController.lastActionTime, recomputed on each voice
	 * click.
	 */
	private long sinceLastAction;
	
	public ChatOtherItem(ClickableListener listener, final KTChatMessage msg, boolean showTimestamp) {
		setListener(listener);
		this.showTimestamp = showTimestamp;
		message = msg;
		itemKey = new ItemData(msg) {
			@Override
			public String getKey() {
				return msg.recordId;
			}
		};
		imageLoader = new ItemImageLoader(this, ImageManager.getBitmapFetcher());
		if (message.type == 1) {
			float maxWidth = AppContextHolder.getContext().getResources().getDimensionPixelSize(R.dimen.kryptanium_chat_content_width);
			float minWidth = AppContextHolder.getContext().getResources().getDimensionPixelSize(R.dimen.kryptanium_chat_content_min_width);
			// Width grows linearly from min to max over 0 to 60 seconds. With max 200px, min 80px
			// and a 30-second clip: (200 - 80) / 60 * 30 + 80 = 140px. A 60-second clip gets
			// exactly max.
			voiceWidth = (maxWidth - minWidth) / 60 * (float) message.media.getRoundTime() + minWidth;
		}
	}

	@Override
	protected Object onCreateViewHolder(View item) {
		return createViewHolder(item);
	}

	protected ChatOtherViewHolder createViewHolder(View itemView) {
		ChatOtherViewHolder holder = new ChatOtherViewHolder();
		holder.nameText = (TextView) itemView.findViewById(R.id.kryptanium_chat_other_user_name_text);
		holder.content = (KTEmojiText) itemView.findViewById(R.id.kryptanium_chat_other_msg_text);
		holder.avatar = (ImageView) itemView.findViewById(R.id.kt_item_avatar);
		holder.image = (ImageView) itemView.findViewById(R.id.kryptanium_chat_other_msg_imageview);
		((KTRoundRectImageView) holder.image).setRadius(SysUtils.dip2px(AppContextHolder.getContext(), 5));
		holder.textBox = (LinearLayout) itemView.findViewById(R.id.kryptanium_chat_other_msg_box_text);
		holder.imageBox = (LinearLayout) itemView.findViewById(R.id.kryptanium_chat_other_msg_box_imagview);
		holder.date = (TextView) itemView.findViewById(R.id.kryptanium_chat_other_msg_date);

		// voice
		holder.voiceTime = (TextView) itemView.findViewById(R.id.kryptanium_chat_other_msg_voice_time);
		holder.voiceIcon = (ImageView) itemView.findViewById(R.id.kryptanium_chat_other_msg_voice);
		holder.voiceTag = (FrameLayout) itemView.findViewById(R.id.kryptanium_chat_other_msg_voice_tag);
		holder.voiceButton = (FrameLayout) itemView.findViewById(R.id.kryptanium_chat_other_msg_voice_button);
		holder.voiceLayout = (RelativeLayout) itemView.findViewById(R.id.kryptanium_chat_other_msg_voice_layout);
		holder.newMarker = (ImageView) itemView.findViewById(R.id.kryptanium_chat_other_msg_voice_new_msg);
		return holder;
	}

	/**
	 * The animated drawable is set first because voiceAnimation is read back from the icon.
	 * setVoicePlaying then stops it on frame 0 and leaves message.isPlaying as it was.
	 */
	private void initVoice(ChatOtherViewHolder holder) {
		holder.voiceIcon.setImageResource(R.drawable.kryptanium_chat_other_voicing_anim);
		voiceAnimation = (AnimationDrawable) holder.voiceIcon.getDrawable();
		setVoicePlaying(message.isPlaying);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onBindListeners(Object viewHolder) {
		final ChatOtherViewHolder holder = (ChatOtherViewHolder) viewHolder;

		holder.textBox.setOnTouchListener(new PressEffectListener());

		holder.voiceTag.setOnTouchListener(new PressEffectListener());
		// The 400 ms gap is measured against the static ChatPageController.lastActionTime, so any
		// recent update to that timestamp suppresses the click, not only one made by this row.
		holder.voiceTag.setOnClickListener(new ClickListener() {
			public void onClicked(View v) {
				// 距上次操作不足400毫秒的点击忽略
				sinceLastAction = System.currentTimeMillis() - ChatPageController.lastActionTime;
				if (sinceLastAction >= 400) {
					if (voiceAnimation == null) {
						initVoice(holder);
					}
					if (!SysUtils.isNetworkAvailable(AppContextHolder.getContext())) {
						EventTracker.showToast(R.string.kt_network_unavailable);
					} else {
						// The toggle follows the animation's running state. A running animation is
						// stopped and event 16 is sent; an idle one hides the new marker, starts,
						// and event 15 is sent.
						if (null != voiceAnimation) {
							if (voiceAnimation.isRunning()) {
								setVoicePlaying(false);
								dispatchEvent(16, message);
							} else {
								holder.newMarker.setVisibility(View.GONE);
								startVoice();
								dispatchEvent(15, message);
							}
						}

						// Only clicks that passed the network check reset the shared timestamp.
						// Offline clicks show a toast and leave it unchanged.
						ChatPageController.lastActionTime = System.currentTimeMillis();
					}
				}
			}
		});

		holder.imageBox.setOnLongClickListener(longClickListener);
		holder.textBox.setOnLongClickListener(longClickListener);
		holder.image.setOnLongClickListener(longClickListener);
		holder.voiceTag.setOnLongClickListener(longClickListener);
	}

	/**
	 * One listener is shared by the text box, image box, image and voice tag. Returning true
	 * consumes the long click, so no normal click follows it.
	 */
	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			dispatchEvent(101, message);
			return true;
		}
	};

	@Override
	protected void onBindData(Object viewHolder, boolean scroll) {
		final ChatOtherViewHolder holder = (ChatOtherViewHolder) viewHolder;

		// The timestamp row shows only when the constructor asked for it and the message has a
		// positive time.
		if (showTimestamp && message.time > 0) {
			holder.date.setVisibility(View.VISIBLE);
			holder.date.setText(Tools.formatTime(AppContextHolder.getContext(), message.time));
		} else {
			holder.date.setVisibility(View.GONE);
		}

		// One-to-one chats take the avatar from the sender and hide the name. Group chats read the
		// nickname and avatar URL from JSON in the message extra.
		if (message.receiver instanceof KTChatUser) {
			String avatar = null;
			if (!TextUtils.isEmpty(message.sender.avatar())) {
				avatar = EventTracker.getThumbnailUrl(message.sender.avatar(), Constants.AVATAR_SIZE, Constants.AVATAR_SIZE);
			}
			holder.avatar.setImageBitmap(ImageLoader.getBitmap(AppContextHolder.getContext(), avatar, true, false));
			holder.nameText.setVisibility(View.GONE);
		} else if (message.receiver instanceof KTChatGroup) {
			holder.nameText.setVisibility(View.VISIBLE);
			// The tag is set before the async load starts so that onLoaded can compare against it.
			holder.avatar.setTag(message);
			byte[] extra = message.getExtra();
			if (extra != null) {
				try {
					JSONObject json = new JSONObject(new String(extra));
					String remoteAvatar = null;
					// optString returns an empty string for a missing key. A missing nickname
					// therefore blanks the name, and a missing headurl takes the synchronous
					// branch with a null URL.
					holder.nameText.setText(json.optString("sender_nickname"));
					String headurl = json.optString("sender_headurl");
					if (TextUtils.isEmpty(headurl)) {
						holder.avatar.setImageBitmap(ImageLoader.getBitmap(AppContextHolder.getContext(), remoteAvatar, true, false));
					} else {
						remoteAvatar = EventTracker.getThumbnailUrl(headurl, Constants.AVATAR_SIZE, Constants.AVATAR_SIZE);
						// Loaded asynchronously; the holder may by then be reused for another row,
						// whose message its avatar's tag holds.
						ImageLoader.loadBitmap(AppContextHolder.getContext(), remoteAvatar, new BitmapLoadListener() {
							@Override
							public void onFailed(String url) {
							}

							@Override
							public void onLoaded(String url, Bitmap bitmap) {
								if (holder.avatar.getTag() == message) {
									holder.avatar.setImageBitmap(bitmap);
								}
							}
						}, false);
					}
				} catch (JSONException e) {
					// Malformed extra JSON leaves the name and avatar from the holder's previous
					// bind.
					e.printStackTrace();
				}
			} else {
				holder.avatar.setImageBitmap(ImageLoader.getBitmap(AppContextHolder.getContext(), null, true, false));
			}
		}

		// Holders are reused across message types, so each branch sets the visibility of the views
		// it uses and hides the rest.
		if (message.type == 3) {
			holder.voiceTag.setVisibility(View.GONE);
			holder.voiceLayout.setVisibility(View.GONE);
			holder.textBox.setVisibility(View.VISIBLE);
			holder.content.setVisibility(View.VISIBLE);
			holder.content.setImageText(message.text);
			holder.imageBox.setVisibility(View.GONE);
		} else if (message.type == 2) {
			holder.voiceTag.setVisibility(View.GONE);
			holder.voiceLayout.setVisibility(View.GONE);

			// This must run before loadScaled, since it sizes the image view from the file's own
			// bounds.
			adjustImageSize(holder);

			holder.textBox.setVisibility(View.GONE);
			imageLoader.loadScaled(message.media.path, 240, 240, holder.image, !scroll);
			holder.imageBox.setVisibility(View.VISIBLE);
			holder.image.setOnClickListener(new ClickListener() {
				@Override
				public void onClicked(View v) {
					dispatchEvent(100, message);
				}
			});
		} else if (message.type == 4) { // 好友申请的会话
			holder.voiceTag.setVisibility(View.GONE);
			holder.voiceLayout.setVisibility(View.GONE);
			Object cache = ChatCache.parseExtra(message);
			// The friend-request notice is shown only when the session's userId equals the
			// receiving user; otherwise the text and image views keep whatever visibility they had.
			if (cache != null && cache instanceof SessionInfo) {
				SessionInfo info = (SessionInfo) cache;
				if (message.receiver instanceof KTChatUser && message.receiver.getId().equals(info.userId)) {
					holder.textBox.setVisibility(View.VISIBLE);
					holder.content.setVisibility(View.VISIBLE);
					holder.content.setText(AppContextHolder.getContext().getString(R.string.kt_friendship_created_session_for_sender));
					holder.imageBox.setVisibility(View.GONE);
				}
			}
		} else if (message.type == 1) {

			// The new-voice marker shows only for clips that are not round-played, are less than 7
			// days old by message.time in milliseconds, and whose messageId is not in the played
			// set.
			if (!ChatCache.isRoundPlayed(message)) {
				if (System.currentTimeMillis() - message.time < 7L * 24L * 60L * 60L * 1000L /* 7 days */
						&& !ChatCache.getPlayedVoices().has(message.messageId)) {
					holder.newMarker.setVisibility(View.VISIBLE);
				} else {
					holder.newMarker.setVisibility(View.GONE);
				}
			} else {
				holder.newMarker.setVisibility(View.GONE);
			}

			// initVoice runs on every bind, so voiceAnimation belongs to this holder's icon before
			// it is started or stopped below.
			initVoice(holder);
			holder.voiceTag.setVisibility(View.VISIBLE);
			holder.textBox.setVisibility(View.GONE);
			holder.voiceLayout.setVisibility(View.VISIBLE);
			holder.imageBox.setVisibility(View.GONE);
			holder.content.setVisibility(View.GONE);
			// The duration label is the rounded time followed by a double-quote mark, e.g. 12".
			holder.voiceTime.setText(String.valueOf(message.media.getRoundTime()) + "\"");
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) holder.voiceButton.getLayoutParams();
			lp.gravity = Gravity.RIGHT;
			lp.width = (int) voiceWidth;
			holder.voiceButton.setLayoutParams(lp);

			// A message already marked playing restarts its animation on rebind, for example when
			// its row is bound again.
			if (message.isPlaying) {
				holder.newMarker.setVisibility(View.GONE);
				startVoice();
			} else {
				if (null != voiceAnimation && !voiceAnimation.isRunning()) {
					setVoicePlaying(message.isPlaying);
				}
			}
		} else {
			holder.voiceTag.setVisibility(View.GONE);
			holder.voiceLayout.setVisibility(View.GONE);
			holder.imageBox.setVisibility(View.GONE);
			holder.textBox.setVisibility(View.VISIBLE);
			holder.content.setVisibility(View.VISIBLE);
			holder.content.setText(AppContextHolder.getContext().getString(R.string.kt_unsupported_chat_message_type));
		}

	}

	/**
	 * 如果图片宽度大于高度且宽度大于160，则宽度设为160dp，高度按比例缩小；
	 * 如果图片高度大于宽度且高度大于160，则高度设为160dp，宽度按比例缩小；
	 * 否则宽度大于160时按160 * 160显示，不大于160时按原尺寸显示。
	 * 
	 * @param holder
	 */
	private void adjustImageSize(ChatOtherViewHolder holder) {
		// inJustDecodeBounds reads only the file's dimensions into options, without allocating
		// pixels.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(message.media.path, options);
		int height = options.outHeight;
		int width = options.outWidth;
		int reqWidth = 160;
		int reqHeight = 160;

		int wid = SysUtils.dip2px(AppContextHolder.getContext(), reqWidth);
		int hi = SysUtils.dip2px(AppContextHolder.getContext(), reqHeight);
		ViewGroup.LayoutParams lp = holder.image.getLayoutParams();

		// Raw pixel sizes are compared with 160, while the targets are 160dp. At density 2,
		// 800x600 gives 320 wide and 320 / (800/600) = 240 high; 300x600 gives 320 high and 160
		// wide; a 500x500 square falls through to 320x320.
		if (width > height) {
			if (width > reqHeight) {
				lp.width = wid;
				lp.height = (int) ((float) wid / ((float) width / (float) height));
				holder.image.setLayoutParams(lp);
				return;
			}
		} else if (width < height) {
			if (height > reqHeight) {
				lp.width = (int) ((float) hi / ((float) height / (float) width));
				lp.height = hi;
				holder.image.setLayoutParams(lp);
				return;
			}
		}
		if (width > reqHeight) {
			lp.width = wid;
			lp.height = hi;
		} else {
			// Small images are scaled by density, so 100x80 at density 2 becomes 200x160 pixels.
			lp.width = SysUtils.dip2px(AppContextHolder.getContext(), width);
			lp.height = SysUtils.dip2px(AppContextHolder.getContext(), height);
		}
		holder.image.setLayoutParams(lp);
	}

	@Override
	public DataModel getData() {
		return itemKey;
	}

	@Override
	public String getIdentifier() {
		return message.messageId;
	}

	/**
	 * 释放资源
	 */
	public void release() {
		// The animation is stopped while message is still set, because setVoicePlaying writes
		// message.isPlaying.
		if (message != null && voiceAnimation != null) {
			setVoicePlaying(false);
		}
		message = null;
		super.release();
	}

	@Override
	public void onEvent(int event, int position, Object tag) {
		super.onEvent(event, position, tag);
		switch (event) {
		case 201:
		{
			// Event 201 acts only on a running animation: it resets it to frame 0 and clears
			// isPlaying.
			if (null != voiceAnimation && voiceAnimation.isRunning()) {
				setVoicePlaying(false);
			}
		}
			break;
		case 202:
		{
			// Event 202 carries a row view whose tag is its ChatOtherViewHolder, and that holder
			// is rebound as if not scrolling.
			View view = (View) tag;
			if (view != null) {
				ChatOtherViewHolder holder = (ChatOtherViewHolder) view.getTag();
				if (holder != null) {
					onBindData(holder, false);
				}
			}
		}
			break;
		case 102: {
			// Event 102 swaps in a new message object, which the next bind shows. voiceWidth and
			// itemKey still come from the constructor's message.
			message = (KTChatMessage) tag;
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Stops and rewinds the animation whatever isPlaying is. Callers need voiceAnimation and
	 * message to be non-null.
	 */
	private void setVoicePlaying(boolean isPlaying) {
		message.isPlaying = isPlaying;
		voiceAnimation.stop();
		voiceAnimation.selectDrawable(0);
	}

	/**
	 * Does nothing while voiceAnimation is null, so isPlaying becomes true only when an animation
	 * actually starts.
	 */
	private void startVoice() {
		if (null != voiceAnimation) {
			voiceAnimation.start();
			message.isPlaying = true;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.kryptanium_adapter_item_chat_other;
	}

	@Override
	protected boolean isValidHolder(Object data) {
		return data != null && data instanceof ChatOtherViewHolder;
	}

	/**
	 * Views of one row, found once per inflated layout and reused across binds.
	 */
	static class ChatOtherViewHolder {
		KTEmojiText content;
		ImageView avatar;
		ImageView image;
		LinearLayout textBox;
		LinearLayout imageBox;
		TextView date;
		TextView voiceTime;
		ImageView voiceIcon;
		FrameLayout voiceButton;
		FrameLayout voiceTag;
		RelativeLayout voiceLayout;
		ImageView newMarker;
		TextView nameText;
	}
}
