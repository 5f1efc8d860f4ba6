/*
 * Static helpers that move the user between pages: login gating and account binding, full-screen
 * dialogs that host the image gallery, the video topics page and the image preview inside an
 * ExpressionPanel, and binding of image lists, video cards and expandable text into existing
 * views. The login path runs ensureLoggedIn, then processUserTokenExpired, then
 * openLoginPageWithSettings, which builds its page with createLoginPage. The dialog helpers post
 * their work to the main looper through a Handler, so callers need not be on the UI thread. The
 * gallery and topics dialogs share the static currentDialog and currentPopup fields; the panel's
 * onClose dismisses the dialog and nulls currentDialog, and showTopicsPage reuses a dialog that is
 * still set. Image binding goes from bindImageList to either bindContentImage for one URL or
 * bindImageGrid for several.
 */
package com.elmetia.core.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.kryptanium.event.Event;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestAdapter;
import com.kryptanium.util.DialogUtils;
import com.kryptanium.util.KTLog;
import com.kryptanium.util.SysUtils;
import com.kryptanium.util.bitmap.BitmapLoadListener;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account.ui.StandaloneLoginPage;
import com.elmetia.account.ui.UserListLoginPage;
import com.elmetia.analytics.AnalyticsHelper;
import com.elmetia.topic.api.ContentApi;
import com.elmetia.collection.detail.TopicHomePage;
import com.elmetia.collection.detail.TopicReplyPage;
import com.elmetia.core.AppContextHolder;
import com.elmetia.core.base.BaseChatPage;
import com.elmetia.core.ChatAdapter;
import com.elmetia.core.ChatItem;
import com.elmetia.core.Constants;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.CountryRepository;
import com.elmetia.core.FeatureSwitch;
import com.elmetia.core.capability.VideoCapability;
import com.elmetia.fragment.BaseFragment;
import com.elmetia.image.ImageLoader;
import com.elmetia.item.ImageGridItem;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginParams;
import com.elmetia.login.LoginPersistence;
import com.elmetia.model.AccountInfo;
import com.elmetia.model.ActionType;
import com.elmetia.model.KTVideo;
import com.elmetia.model.PhotoItem;
import com.elmetia.model.SnsAccountInfo;
import com.elmetia.model.TopicItem;
import com.elmetia.model.UserModel;
import com.elmetia.model.UserProfile;
import com.elmetia.inbox.page.MsgBoxListPage;
import com.elmetia.open.KTError;
import com.elmetia.open.ElmeTia;
import com.elmetia.profile.ui.EmailBindingPage;
import com.elmetia.profile.ui.EmailVerifyPage;
import com.elmetia.profile.ui.PhoneBindingPage;
import com.elmetia.profile.page.ProfileView;
import com.elmetia.sdk.R;
import com.elmetia.settings.DefaultSetting;
import com.elmetia.settings.IntSetting;
import com.elmetia.settings.PageSettings;
import com.elmetia.tools.Analytics;
import com.elmetia.tools.EventTracker;
import com.elmetia.tools.TimeFormat;
import com.elmetia.tools.Tools;
import com.elmetia.tracking.PageTracker;
import com.elmetia.video.ui.DefaultVideoLayer;
import com.elmetia.video.ui.TopicVideoLayer;
import com.elmetia.video.ui.VideoCard;
import com.elmetia.video.ui.VideoPlayerPage;
import com.elmetia.video.ui.VideoTopicsPage;
import com.elmetia.widget.AlertDialogBuilder;
import com.elmetia.widget.DateSelector;
import com.elmetia.widget.ExpressionPanel;
import com.elmetia.widget.ExpressionPopup;
import com.elmetia.widget.KTNoScrollGridView;
import com.elmetia.widget.menu.PopupMenu2;
import com.elmetia.widget.menu.PopupMenuItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Has only static members; the two static fields carry the current full-screen dialog and its
 * panel from one call to the next.
 */
@TargetApi(VERSION_CODES.DONUT)
public class PageUtils {
	/**
	 * Panel inside the gallery or topics dialog. showImageGallery replaces it on every call, and
	 * showTopicsPage replaces it only when it builds a new dialog. Both dialogs read it when back
	 * is pressed, not when they are built, so back always goes to whichever panel was stored last.
	 */
	public static ExpressionPanel currentPopup;
	
	/**
	 * Mode 1 shows the expiry toast and runs the page's token validator with null callbacks. Mode
	 * 2 shows the toast and opens the login page with forceLogin set. Mode 3 opens the login page
	 * silently with params as given. Any other mode does nothing, and a null page returns before
	 * anything happens.
	 */
	@SuppressWarnings("unchecked")
	public static void processUserTokenExpired(final BaseFragment page, final int processMode, final LoginParams params, final Intent intent) {
		if (page == null) {
			return;
		}
		// Only mode 1 uses this context; the login modes get their own context inside
		// openLoginPageWithSettings.
		Context context = AppContextHolder.getContext();
		
		KTLog.v("YpPageUtils", "processUserTokenExpired " + page.getClass().getName());
		
		switch (processMode) {
		
		case 1:
			EventTracker.showToast(R.string.kt_login_expired);
			page.getTokenValidator().validate(context, null, null);
			break;
			
		case 2:
			EventTracker.showToast(R.string.kt_login_expired);
			// When params is given, forceLogin is set on the caller's own object, so it stays true
			// after this returns.
			LoginParams loginParams = params;
			if (loginParams == null) {
				loginParams = new LoginParams();
			}
			loginParams.forceLogin = true;
			openLoginPageWithSettings(page, loginParams, intent);
			break;
			
		case 3:
			// A null params is fine here because createLoginPage substitutes a fresh LoginParams.
			openLoginPageWithSettings(page, params, intent);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Full-screen dialog of the gallery or topics page. The panel's onClose dismisses it and sets
	 * it back to null. While it is non-null, showTopicsPage only re-shows it instead of building a
	 * new one.
	 */
	private static Dialog currentDialog;
	
	/**
	 * Opens a binding page only for a logged-in user, but the analytics event below is logged in
	 * both cases. The event's type is "email" or "phone", taken from the same feature switch that
	 * requestBindingWithContext reads.
	 */
	public static void requestAccountBinding(final BaseFragment page, final int endStep) {
		final Context context = AppContextHolder.getContext();
		LoginParams params = new LoginParams();
		params.forceLogin = true;
		if (LoginManager.isLoggedIn()) {
			requestBindingWithContext(page, context, endStep);
		}
		// The cast needs createProperties to return a HashMap; any other Map type throws
		// ClassCastException here.
		HashMap<String, Object> props = (HashMap<String, Object>) AnalyticsHelper.createProperties("account_binding", false);
		props.put("type", FeatureSwitch.isEmailBindingEnabled() ? "email" : "phone");
		AnalyticsHelper.logEvent(context, "account_binding_request", props);
	}
	
	/**
	 * Does nothing unless CoreConfig.bindingEnabled is set. In email mode: no email on file opens
	 * EmailBindingPage with intent type 2; an unverified email opens EmailVerifyPage with that
	 * address; a verified email opens no page. In phone mode PhoneBindingPage opens whatever the
	 * user's data. Both modes pass endStep under "bindingType" and the calling page under
	 * "originController".
	 */
	private static void requestBindingWithContext(final BaseFragment page, final Context context, final int endStep) {
		final boolean emailBinding = FeatureSwitch.isEmailBindingEnabled();
		if (CoreConfig.bindingEnabled) {
			// The current user is dereferenced only in email mode, so that mode needs a non-null
			// profile.
			UserProfile pfnew = LoginManager.getCurrentUser();
			HashMap<String, Object> extra = new HashMap<String, Object>();
			extra.put("bindingType", endStep);
			extra.put("originController", page);
			if (emailBinding) {
				if (!TextUtils.isEmpty(pfnew.email)) {
					if (pfnew.emailVerified) {
						
					} else {
						extra.put("email", pfnew.email);
						page.openPage(context, new EmailVerifyPage(context, extra));
					}
				} else {
					Intent intent = new Intent();
					intent.putExtra("type", 2);
					page.openPage(context, new EmailBindingPage(context, intent, extra));
				}
			} else {
				page.openPage(context, new PhoneBindingPage(context, null, extra));
			}
		}
	}
	
	/**
	 * Returns true with no side effects when logged in. Otherwise it runs processUserTokenExpired
	 * with the given mode and returns false, and the caller should drop the action it was
	 * guarding.
	 */
	public static boolean ensureLoggedIn(final BaseFragment page, final int processMode, final LoginParams params, final Intent intent) {
		boolean isLogged = LoginManager.isLoggedIn();
		if (!isLogged) {
			processUserTokenExpired(page, processMode, params, intent);
			return false;
		} else {
			return true;
		}
	}
	
	public static boolean ensureLoggedInForPage(final BaseFragment page, final LoginParams params, final Intent intent) {
		// Mode 3 opens the login page without the expiry toast and leaves params as the caller
		// built them.
		return (ensureLoggedIn(page, 3, params, intent));
	}
	
	/**
	 * A fresh LoginParams keeps forceLogin at its default, unlike mode 2.
	 */
	public static boolean ensureLoggedInDefault(final BaseFragment page, final Intent intent) {
		return ensureLoggedInForPage(page, new LoginParams(), intent);
	}
	
	/**
	 * Needs either "image_single_url" or a non-empty "image_urls" in extra, else it returns at
	 * once. A new map is built for the gallery, so the caller's map is left untouched and any
	 * other keys in it are dropped. A lone single image becomes a one-element list. Dialog work
	 * runs later on the main thread.
	 */
	@SuppressWarnings("unchecked")
	public static void showImageGallery(final Intent intent, HashMap<String, Object> extra, final BaseFragment page) {
		
		final PhotoItem spics = (PhotoItem) extra.get("image_single_url");
		final List<PhotoItem> images = (List<PhotoItem>) extra.get("image_urls");
		final List<String> curimages = (List<String>) extra.get("selected_image_urls");
		
		if ((spics == null && (images == null || images.size() == 0))) {
			return;
		}
		
		extra  = new HashMap<String, Object>();
		List<PhotoItem> newImages = images;
		if (newImages == null) {
			newImages = new ArrayList<PhotoItem>();
			newImages.add(spics);
		}
		
		extra.put("image_urls", newImages);
		extra.put("selected_image_urls", curimages);
		
		final HashMap<String, Object> mextra = extra;
		// The empty message only triggers the callback on the main looper, so Dialog creation and
		// show happen on the UI thread whatever thread the caller is on.
		Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				final Context context = AppContextHolder.getContext();
				
				// Each call builds a new dialog and overwrites currentDialog with it.
				currentDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
					@Override
					public void onDetachedFromWindow() {
						if (page != null) {
							page.onWindowDetached(AppContextHolder.getContext());
						}
					}
					
					@Override
					public void onBackPressed() {
						// Back is forwarded to the panel's top page and does not dismiss the
						// dialog itself; the dialog closes only through the panel's onClose.
						ExpressionPopup topPage = PageUtils.currentPopup.getTopPage();
						if (topPage != null) {
							topPage.handleBackPressed(AppContextHolder.getContext());
						}
					}
					
				};
				
				// The page's track name becomes "pageSource", with "topic_create" used when there
				// is no page or the name is empty. It is written into the caller's intent.
				if (page == null || TextUtils.isEmpty(page.getTrackInfo().pageName)) {
					intent.putExtra("pageSource", "topic_create");
				} else {
					intent.putExtra("pageSource", page.getTrackInfo().pageName);
				}
				
				ImageGalleryPage igp = new ImageGalleryPage(context, intent, mextra);
				// onClose also clears currentDialog, so a later showTopicsPage builds a fresh
				// dialog instead of re-showing this dismissed one.
				PageUtils.currentPopup = new ExpressionPanel(context){
					
					@Override
					public void onClose(Context context) {
						super.onClose(context);
						DialogUtils.dismiss(currentDialog);
						currentDialog = null;
					}
				};
				// The panel's view becomes the dialog content first, then the gallery is set as
				// the panel's root page.
				View view = PageUtils.currentPopup.getView();
				currentDialog.setContentView(view);
				PageUtils.currentPopup.setRootPage(context, igp, null, null);
				
				if (igp != null) {
					igp.updateState(context);
				}
				
				currentDialog.show();
				Window wnd = currentDialog.getWindow();
				wnd.setWindowAnimations(R.style.kt_fade_animation);
				// Returning false lets the Handler's own handleMessage run as well, which does
				// nothing for a plain Handler.
				return false;
			}
		});
		handler.sendEmptyMessage(0);
	}
	
	/**
	 * Builds the dialog, the panel and a VideoTopicsPage only when currentDialog is null.
	 * Otherwise intent and extra are ignored and the existing dialog is shown again. In both cases
	 * the caller's page gets updateState and the dialog is shown with the fade animation.
	 */
	public static void showTopicsPage(final Intent intent, final HashMap<String, Object> extra, final BaseFragment page) {
		Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				final Context context = AppContextHolder.getContext();
				if (PageUtils.currentDialog == null) {
					currentDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
						@Override
						public void onDetachedFromWindow() {
							// On detach, the top page of PageHolder's panel is notified, not the
							// top page of currentPopup.
							ExpressionPanel panel = PageHolder.getPanel();
							if (panel != null) {
								ExpressionPopup topPage = panel.getTopPage();
								if (topPage != null) {
									topPage.onWindowDetached(context);
								}
							}
						}
						
						@Override
						public void onBackPressed() {
							ExpressionPopup topPage = PageUtils.currentPopup.getTopPage();
							if (topPage != null) {
								topPage.handleBackPressed(context);
							}
						}
					};
					
					currentPopup = new ExpressionPanel(context) {
						@Override
						public void onClose(Context context) {
							super.onClose(context);
							DialogUtils.dismiss(currentDialog);
							currentDialog = null;
						}
					};
					Window wnd = currentDialog.getWindow();
					wnd.setBackgroundDrawableResource(R.color.kt_theme_background);
					// Writes "pageSource" into the caller's intent, with "topics" as the default
					// when the page has no track name.
					if (page == null || TextUtils.isEmpty(page.getTrackInfo().pageName)) {
						intent.putExtra("pageSource", "topics");
					} else {
						intent.putExtra("pageSource", page.getTrackInfo().pageName);
					}
					VideoTopicsPage topicsPage = new VideoTopicsPage(context, intent, extra);
					View view = currentPopup.getView();
					currentDialog.setContentView(view);
					currentPopup.setRootPage(context, topicsPage, null, null);
				}
				// Runs on both paths, so the calling page is refreshed even when an existing
				// dialog is reused.
				if (page != null) {
					page.updateState(context);
				}
				Window wnd = currentDialog.getWindow();
				wnd.setWindowAnimations(R.style.kt_fade_animation);
				currentDialog.show();
				return false;
			}
		});
		handler.sendEmptyMessage(0);
	}
	
	/**
	 * Unlike the dialog helpers, this runs on the caller's thread and pushes the player page onto
	 * the panel from PageHolder.getPanel(), which must be non-null.
	 */
	public static void showVideoView(final Intent intent, final HashMap<String, Object> extra, final BaseFragment page) {
		
		final Context context = AppContextHolder.getContext();
		VideoPlayerPage vpp = new VideoPlayerPage(context, intent, extra);
		PageHolder.getPanel().openPage(context, vpp, null, null);
	}
	
	/**
	 * A null image returns before analytics are touched. A non-empty String or a Uri is put into
	 * the intent under "image_path"; any other type opens the preview with no path. The dialog is
	 * held locally and never stored in currentDialog, so it does not affect the gallery or topics
	 * dialogs.
	 */
	@TargetApi(VERSION_CODES.CUPCAKE)
	public static void previewImage(final ContentResolver resolver, final Object image) {
		
		if (image == null) {
			return;
		}
		
		// Analytics are switched on and their mode set on the calling thread, before the preview
		// is posted.
		Analytics.setEnabled(true);
		Analytics.setMode(1);
		
		Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				Context context = AppContextHolder.getContext();
				Intent intent = new Intent();
				if (image instanceof String) {
					if (!TextUtils.isEmpty((String) image)) {
						intent.putExtra("image_path", (String) image);
					}
				} else if (image instanceof Uri) {
					intent.putExtra("image_path", (Uri) image);
				}
				
				final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
				ImagePreviewPage ipp = new ImagePreviewPage(context, resolver, intent, null);
				// Closing dismisses this preview's own dialog and posts "kt_image_preview_finish"
				// so listeners learn that the preview has ended.
				ExpressionPanel popup = new ExpressionPanel(context) {
					@Override
					public void onClose(Context context) {
						DialogUtils.dismiss(dialog);
						NotificationCenter.post(new Event("kt_image_preview_finish"));
					}
				};
				
				View view = popup.getView();
				dialog.setContentView(view);
				popup.setRootPage(context, ipp, null, null);
				
				dialog.show();
				
				return false;
			}
		});
		handler.sendEmptyMessage(0);
	}
	
	/** Takes an image's row out of the media store (the file stays). */
	public static void removeFromMediaStore(final ContentResolver resolver, final Uri mediaUri) {
		// A null URI is a no-op, and the number of rows deleted is ignored.
		if (mediaUri != null) {
			resolver.delete(mediaUri, null, null);
		}
	}

	/**
	 * Only KTError values produce a toast; null and every other type are ignored silently.
	 */
	public final static void showErrorToast(final Object errorInfo) {
		if (errorInfo instanceof KTError) {
			EventTracker.showToast(((KTError) errorInfo).description);
		}
	}
	
	/**
	 * Returns without opening anything unless model is a UserProfile and fragment is non-null. The
	 * profile page gets the fragment's track name as "pageSource".
	 */
	public final static void openUserPage(final BaseFragment fragment, final Object model) {
		if (model == null || (!(model instanceof UserProfile))) {
			return;
		}
		
		if (fragment == null) {
			return;
		}
		final Context context = AppContextHolder.getContext();
		
		final UserProfile profile = (UserProfile) model;
		HashMap<String, Object> extra = new HashMap<String, Object>();
		extra.put("model", profile);
		Intent intent = new Intent();
		intent.putExtra("pageSource", fragment.getTrackInfo().pageName);
		ProfileView profileView = new ProfileView(context, intent, extra);
		fragment.openPage(context, profileView);
	}
	
	public final static void openLoginPage(final BaseFragment page, final Intent intent) {
		openLoginPageWithSettings(page, new LoginParams(), intent);
	}
	
	/**
	 * page must be non-null. The created login page is opened on top of it with the application
	 * context.
	 */
	public final static void openLoginPageWithSettings(final BaseFragment page, final LoginParams ls, final Intent intent) {
		BaseFragment fragment = createLoginPage(ls, intent);
		page.openPage(AppContextHolder.getContext(), fragment);
	}
	
	/**
	 * Chooses UserListLoginPage only when saved user models load as non-null, no account token is
	 * stored and no login is pending. Otherwise it chooses StandaloneLoginPage. A null ls is
	 * replaced by a fresh LoginParams, and the chosen fragment is written back into that settings
	 * object's page field.
	 */
	public final static BaseFragment createLoginPage(final LoginParams ls, final Intent intent) {
		LoginParams settings = ls;
		if (settings == null) {
			settings = new LoginParams();
		}
		ArrayList<UserModel> userModels = LoginPersistence.loadUserModels(AppContextHolder.getContext(), true);
		BaseFragment fragment = null;
		HashMap<String, Object> extra = new HashMap<String, Object>();
		extra.put("login_settings", settings);
		// Only null is checked here, so an empty saved list still selects the user-list page.
		if (userModels != null && TextUtils.isEmpty(Tools.getAccountToken()) && !LoginManager.isLoginPending()) {
			extra.put("userModels", userModels);
			fragment = new UserListLoginPage(AppContextHolder.getContext(), intent, extra);
		} else {
			fragment = new StandaloneLoginPage(AppContextHolder.getContext(), intent, extra);
		}
		if (settings != null) {
			settings.page = fragment;
		}
		return fragment;
	}
	
	/**
	 * In standalone mode it opens a message-box list flagged "standalone-mode" and records a page
	 * view together with the login state. Otherwise PageHolder.open() is called with no page.
	 */
	public final static void showNotificationPage() {
		if (CoreConfig.notificationStandalone) {
			Intent intent = new Intent();
			intent.putExtra("standalone-mode", true);
			intent.putExtra("pageSource", "mid_notification");
			PageHolder.open(new MsgBoxListPage(AppContextHolder.getContext(), intent, null));
			PageTracker.trackPageView(AppContextHolder.getContext(), "mid_notification", LoginManager.isLoggedIn());
		} else {
			PageHolder.open();
		}
	}
	
	/**
	 * Appends two settings, in this order, to the caller's settings object.
	 */
	public final static void addPageSettings(final PageSettings settings) {
		settings.add(DefaultSetting.create());
		settings.add(new IntSetting(6, 18));
	}
	
	/**
	 * Shows loading, starts the account-info request and returns whatever
	 * AccountApi.requestAccountInfo returns. The callback hides loading before checking whether
	 * the page is destroyed, so the indicator is cleared even when the result is dropped. On
	 * success it opens AccountInfoPage with the info's content; on failure it toasts a KTError.
	 */
	public static int requestAccountInfo(final Context context, final BaseFragment page) {
		page.showLoading();
		return AccountApi.requestAccountInfo(new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(final KTNetRequest request,
					final boolean success, final Object successObject,
					final Object errorObject) {
				page.hideLoading();
				if (page.isDestroyed()) {
					return;
				}
				if (success) {
					AccountInfo accountInfo = (AccountInfo) successObject;
					AccountInfoPage infoPage = new AccountInfoPage(AppContextHolder.getContext(), accountInfo.content, null);
					page.openPage(context, infoPage);
				} else {
					PageUtils.showErrorToast(errorObject);
				}
			}
		});
	}
	
	/**
	 * Clears focus on direct children only and does not recurse into nested groups.
	 */
	public static void clearChildFocus(final ViewGroup group) {
		if (group == null) {
			return;
		}
		int counts = group.getChildCount();
		for (int i = 0; i < counts; i++) {
			View child = group.getChildAt(i);
			child.clearFocus();
		}
	}
	
	/**
	 * Replaces any scroll listener already set on the list. Focus is cleared only when a
	 * touch-driven scroll begins, not on flings or idle.
	 */
	public static void attachFocusClearOnScroll(final AbsListView listView) {
		if (listView != null) {
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
						//Clear focus of all children once a touch scroll starts
						ViewGroup listView = (ViewGroup) view;
						clearChildFocus(listView);
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
			});
		}
	}
	
	/**
	 * Scans only the visible positions and matches by reference (==), not equals. Children are
	 * indexed from the first visible row. For example, with first visible position 10 and the item
	 * at position 12, it returns getChildAt(2). An item that is off-screen gives null.
	 */
	public final static View findViewForItem(final AdapterView adapterView, final Object item) {
		if (adapterView == null) {
			return null;
		}
		int firstItemIndex = adapterView.getFirstVisiblePosition();
		int lastItemIndex = adapterView.getLastVisiblePosition();
		for (int i = firstItemIndex; i <= lastItemIndex; i++) {
			if (adapterView.getItemAtPosition(i) == item) {
				return adapterView.getChildAt(i - firstItemIndex);
			}
		}
		return null;
	}
	
	/**
	 * Returns the keyed item only if it exists and reports isValid; otherwise it returns null.
	 * ChatAdapter.from must return a non-null adapter for this view.
	 */
	public final static ChatItem findItemByKey(final AdapterView adapterView, final String keyValue) {
		ChatAdapter adapter = ChatAdapter.from(adapterView);
		ChatItem item = adapter.findItem(keyValue);
		if (item == null) {
			return null;
		} else if (item.isValid()) {
			return item;
		} else {
			return null;
		}
	}
	
	/**
	 * With no current country given, it looks one up from the locale's country code. Each menu row
	 * is titled as name followed by "( +dialCode )". config.selectedIndex is set for every row
	 * whose ISO code matches case-insensitively, so the last match wins, and it stays unchanged if
	 * none match. context must be an Activity because of the cast below.
	 */
	public static void showCountryPicker(final Context context, SnsAccountInfo curCountry, final PopupMenuParams.Options config) {
		if (curCountry == null) {
			curCountry = CountryRepository.findByCountry(context, context.getResources().getConfiguration().locale.getCountry());
		}
		ArrayList<SnsAccountInfo> countries = CountryRepository.getCountries(context);
		PopupMenu2 menu = new PopupMenu2(context);
		int index = 0;
		for (SnsAccountInfo country : countries) {
			PopupMenuItem itemi = new PopupMenuItem(context);
			itemi.setTitle(country.name + "( +" + country.dialCode + " )");
			itemi.setIndex(index);
			itemi.setData(country);
			if (country.isoCode.equalsIgnoreCase(curCountry.isoCode)) {
				config.selectedIndex = index;
			}
			menu.addItem(itemi);
			index++;
		}
		config.menu = menu;
		PopupMenuParams.show((Activity) context, config);
	}
	
	/**
	 * Looks up layoutId inside the page's content view, then the kt_newmsg view inside that; the
	 * inner view must exist once the outer one is found.
	 */
	public static void setNewMessageVisible(final BaseFragment page, final int layoutId, final boolean showHide) {
		if (page == null || page.isDestroyed()) {
			return;
		}
		View view = page.getContentView();
		if (view != null) {
			View itemview = view.findViewById(layoutId);
			if (itemview != null) {
				itemview.findViewById(R.id.kt_newmsg).setVisibility(showHide ? View.VISIBLE : View.GONE);
			}
		}
	}
	
	/**
	 * Null or empty images hides both views. Exactly one URL goes to singleImage, which must be an
	 * ImageView. More than one goes to gridView, which must be a GridView. PhotoItems are built
	 * for every URL, and a separate one for the first URL serves the single-image click.
	 */
	public static void bindImageList(final List<String> images, final View singleImage,
			final View gridView, final boolean running, final int width, final ImageLoader imageLoader, 
			final ClickableListener clickListener) {
		if (images == null || images.isEmpty()) {
			singleImage.setVisibility(View.GONE);
			gridView.setVisibility(View.GONE);
			return;
		}
		
		final PhotoItem spics = new PhotoItem();
		final ArrayList<PhotoItem> index = new ArrayList<PhotoItem>();
		for (int i = 0; i < images.size(); i++) {
			PhotoItem info = new PhotoItem();
			info.url = images.get(i);
			index.add(info);
		}
		spics.url = images.get(0);
		
		if (images.size() == 1) {
			ImageView image = (ImageView) singleImage;
			image.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
			bindContentImage(images.get(0), image, running, width, spics, imageLoader, clickListener);
		} else {
			GridView gridImageContainer = (GridView) gridView;
			gridImageContainer.setVisibility(View.VISIBLE);
			singleImage.setVisibility(View.GONE);
			bindImageGrid(images, gridImageContainer, running, width, null, index, clickListener);
		}
	}
	
	
	
	
	/**
	 * The view's kt_tag holds the URL it was last bound to; a different URL clears the old bitmap
	 * first so it is not shown under the new item. With running true nothing more happens. With
	 * running false it either reuses a bitmap already loaded for this URL or tags the view,
	 * attaches the click handler and loads a thumbnail. limitWidth is only logged.
	 */
	private static void bindContentImage(String model, ImageView image, final boolean running,
			final int limitWidth, final PhotoItem spics, final ImageLoader imageLoader, 
			final ClickableListener clickListener) {
		KTLog.v("YpPageUtils", "updateContentImage,limitWidth=" + limitWidth);
		int tagResId = R.id.kt_tag;
		String tagUrl = (String) image.getTag(tagResId);
		if (!model.equals(tagUrl)) {
			image.setImageBitmap(null);
		}
		if (!running) {
			if (model.equals(tagUrl) && image.getDrawable() != null && image.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) image.getDrawable()).getBitmap() != null) {
				image.invalidate();
			} else {
				image.setTag(tagResId, model);
				image.setOnClickListener(new ClickListener() {
					
					@Override
					public void onClicked(View v) {
						// A supplied listener takes the click as action code 50 with the image
						// URL. Without one, the gallery opens in preview mode holding this single
						// image and no calling page.
						int handled = 0;
						if (clickListener != null) {
							clickListener.onItemAction(null, 50, spics.url);
							handled = 1;
						}
						if (handled == 0) {
							final Intent intent = new Intent();
							final HashMap<String, Object> extra = new HashMap<String, Object>();
							intent.putExtra("image_isPreview", true);
							extra.put("image_single_url", spics);
							
							PageUtils.showImageGallery(intent, extra, null);
						}
					}
				});
				// Inside this branch running is false, so the loader's third argument is always
				// true.
				imageLoader.load(EventTracker.getThumbnailUrl(model, Constants.IMAGE_WIDTH, Constants.IMAGE_HEIGHT), image, !running);
			}
		}
	}
	
	/**
	 * Keeps the current adapter when its count equals the URL count, or when the adapter is
	 * already full at MAX_GRID_IMAGES and more URLs arrive. In both cases the shown URLs must also
	 * match in order, and then only the expanded flag and a change notice are applied. Any
	 * mismatch, a missing adapter or a different count rebuilds sizes, columns and adapter.
	 */
	private static void bindImageGrid(List<String> images, GridView gridView, final boolean running,
			final int width, final PhotoItem spics, final ArrayList<PhotoItem> index, final ClickableListener clickListener) {
		ChatAdapter gridAdapter = (ChatAdapter) gridView.getAdapter();
		boolean needLayout = true;
		if (gridAdapter == null) {
			needLayout = true;
		} else {
			int count = gridAdapter.getCount();
			if (images.size() == count || (images.size() > count && count == Constants.MAX_GRID_IMAGES)) {
				boolean isDirty = false;
				for (int i = 0; i < count; i++) {
					ImageGridItem item = (ImageGridItem) gridAdapter.getItem(i);
					PhotoItem info = (PhotoItem) item.getModel();
					if (!info.url.equals(images.get(i))) {
						isDirty = true;
						break;
					}
				}
				needLayout = isDirty;
			} else {
				needLayout = true;
			}
			if (!needLayout) {
				gridAdapter.setExpanded(running);
				gridAdapter.notifyChanged();
			}
		}
		if (needLayout) {
			ArrayList<ChatItem> items = new ArrayList<ChatItem>();
			int rowCounts;
			int vspace;
			Context context = AppContextHolder.getContext();
			vspace = SysUtils.dip2px(context, 2);
			
			// The column is a third of the width less 2dp, capped at the grid item dimension. For
			// example, width 900px at density 2 gives 300 - 4 = 296 before the cap.
			int columnWidth = width / 3;
			columnWidth = Math.min(columnWidth - SysUtils.dip2px(context, 2), context.getResources().getDimensionPixelSize(R.dimen.kt_image_grid_item_width));
			if (gridView instanceof GridView) {
				gridView.setColumnWidth(columnWidth);
			}
			
			int gridWidth, gridHeight;
			ViewGroup.LayoutParams layoutParams = gridView.getLayoutParams();
			// 2 or 3 images make one row; 4 make a 2x2 square; 5 or 6 make two rows of three; 7 or
			// more make three rows of three. Each gap is vspace. For example, 4 images with column
			// 296 and vspace 4 give 296*2 + 4 = 596 on each side.
			switch (images.size()) {
			
			case 2:
				gridHeight = columnWidth;
				gridWidth = columnWidth * 2 + vspace * 1;
				break;
			case 3:
				gridHeight = columnWidth;
				gridWidth = columnWidth * 3 + vspace * 2;
				break;
			case 4:
				gridHeight = columnWidth * 2 + vspace * 1;
				gridWidth = columnWidth * 2 + vspace * 1;
				break;
			case 5:
			case 6:
				gridHeight = columnWidth * 2 + vspace * 1;
				gridWidth = columnWidth * 3 + vspace * 2;
				break;
			case 7:
			case 8:
			case 9:
				gridHeight = columnWidth * 3 + vspace * 2;
				gridWidth = columnWidth * 3 + vspace * 2;
				break;
			default:
				gridHeight = columnWidth * 3 + vspace * 2;
				gridWidth = columnWidth * 3 + vspace * 2;
				break;
			}
			
			if (layoutParams == null) {
				layoutParams = new ViewGroup.LayoutParams(gridWidth, gridHeight);
			} else {
				layoutParams.width = gridWidth;
				layoutParams.height = gridHeight;
			}
			gridView.setLayoutParams(layoutParams);
			// Builds at most MAX_GRID_IMAGES items; extra URLs are not shown.
			int count = Math.min(images.size(), Constants.MAX_GRID_IMAGES);
			for (int i = 0; i < count; i++) {
				PhotoItem info = new PhotoItem();
				info.url = images.get(i);
				ImageGridItem gridItem = new ImageGridItem(info, columnWidth, spics, index);
				gridItem.setListener(clickListener);
				items.add(gridItem);
			}
			
			// Two columns only for the 2x2 case above, three otherwise, so the column count
			// matches the computed size.
			if (images.size() == 4) {
				rowCounts = 2;
			} else {
				rowCounts = 3;
			}
			
			gridView.setNumColumns(rowCounts);
			((KTNoScrollGridView) gridView).setOnTouchInvalidPositionListener(new KTNoScrollGridView.OnTouchInvalidPositionListener() {
				
				@Override
				public boolean onTouchInvalidPosition(int motionEvent) {
					return false;
				}
			});
			
			// A new adapter replaces the old one, with the expanded flag set before it is
			// attached.
			ChatAdapter newAdapter = new ChatAdapter(AppContextHolder.getContext(), gridView, items, true);
			newAdapter.setExpanded(running);
			gridView.setAdapter(newAdapter);
		}
	}
	
	
	
	
	/**
	 * With a topic, it reports a view action, passes the topic's id, its content (or its summary
	 * when content is empty), its author and a TopicVideoLayer. Without a topic, the current user
	 * is the creator and a DefaultVideoLayer is used. The result always opens through
	 * showTopicsPage with a new Intent.
	 */
	public static void openVideoTopic(final KTVideo video, final TopicItem topic, final BaseFragment page) {

		HashMap<String, Object> extra = new HashMap<String, Object>();
		if (topic != null) {
			// The id is narrowed with an int cast before it is reported and stored.
			int topicId = (int) topic.id;
			sendTopicAction(topicId);
			extra.put("topicId", topicId);
			extra.put("topicContent", TextUtils.isEmpty(topic.content) ? topic.getSummary() : topic.content);
			extra.put("creator", topic.author);
		} else {
			extra.put("creator", LoginManager.getCurrentUser());
		}
		extra.put("KTVideo", video);
		
		if (topic != null) {
			ArrayList<Object> layers = new ArrayList<Object>();
			layers.add(new TopicVideoLayer(topic));
			extra.put("layers", layers);
		} else {
			ArrayList<Object> layers = new ArrayList<Object>();
			layers.add(new DefaultVideoLayer());
			extra.put("layers", layers);
		}
		PageUtils.showTopicsPage(new Intent(), extra, page);
	}
	
	/**
	 * All three views start hidden, so every bind restarts from a clean state. If video is
	 * unsupported, the placeholder is sized from dimens (width only when keepWidth is false), and
	 * "osVersion" or "plugin" picks its text; any other reason leaves the text as it was. If
	 * supported, counts, duration, the click handler, size and cover image are set.
	 */
	public static void bindVideoCard(final VideoCard card) {
		final int tagResId = R.id.kt_tag;
		Context context = AppContextHolder.getContext();
		final View videoView = card.rootView.findViewById(R.id.kryptanium_video_layout);
		View placeHolder = card.rootView.findViewById(R.id.kt_video_incompatible_placeholder);
		View loadingView = card.rootView.findViewById(R.id.kt_video_placeholder);
		
		videoView.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);
		placeHolder.setVisibility(View.GONE);
		
		VideoCapability ec = CoreConfig.videoCapability.getCapability();
		if (!ec.supported) {
			placeHolder.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams ll = card.rootView.getLayoutParams();
			Resources res = context.getResources();
			if (!card.keepWidth) {
				ll.width = res.getDimensionPixelSize(R.dimen.kt_video_placeholder_width);
			}
			ll.height = res.getDimensionPixelSize(R.dimen.kt_video_placeholder_height);
			TextView text = (TextView) placeHolder.findViewById(R.id.kt_video_placeholder_text);
			if ("osVersion".equalsIgnoreCase(ec.reason)) {
				text.setText(R.string.kt_system_support);
			} else if ("plugin".equalsIgnoreCase(ec.reason)) {
				text.setText(R.string.kt_app_version_support);
			}
			return;
		} else {
			TextView counts = (TextView) card.rootView.findViewById(R.id.kryptanium_video_play_number);
			View playFlag = card.rootView.findViewById(R.id.kryptanium_video_play);
			// Play count and play icon appear only on cards that carry a topic.
			if (card.topic != null) {
				counts.setText(Tools.formatCount((int) card.video.playCount));
				counts.setVisibility(View.VISIBLE);
				playFlag.setVisibility(View.VISIBLE);
			} else {
				counts.setVisibility(View.GONE);
				playFlag.setVisibility(View.GONE);		
			}
			
			TextView durationText = (TextView) card.rootView.findViewById(R.id.kryptanium_video_play_time);
			// Without a simpleUrl the duration is taken as seconds and scaled to milliseconds. For
			// example, 65 becomes 65000 ms; with a simpleUrl, 65 is passed unchanged.
			String vdur = TimeFormat.formatDuration(TextUtils.isEmpty(card.video.simpleUrl) ? card.video.duration * 1000L : card.video.duration);
			durationText.setText(vdur);
			
			final ImageView image = (ImageView) card.rootView.findViewById(R.id.kryptanium_video_image);
			videoView.setOnClickListener(new ClickListener() {
				@Override
				public void onClicked(View v) {
					final ArrayList<KTVideo.VideoUrl> urls = card.video.urls;
					final String surl = card.video.simpleUrl;
					// With playable URLs but no network, a toast is shown, and only while ElmeTia
					// is showing; a card with only simpleUrl skips the network check.
					if (urls != null && urls.size() > 0 && !SysUtils.isNetworkAvailable(AppContextHolder.getContext())) {
						if (ElmeTia.isShowing()) {
							EventTracker.showToast(R.string.kt_network_unavailable);
						}
					} else if (urls != null && urls.size() > 0 || !TextUtils.isEmpty(surl)) {
						// The video opens from the panel's top page; if that is a TopicHomePage
						// with a router, the router's top page is used instead.
						BaseFragment from = PageHolder.getPanel().getTopPage();
						if (from instanceof TopicHomePage) {
							ExpressionPanel ecurrent = ((TopicHomePage)from).getPageRouter();
							if (ecurrent != null) {
								from = ecurrent.getTopPage();
							}
						}
						PageUtils.openVideoTopic(card.video, card.topic, from);
					} else {
						// Reached when the card has neither playable URLs nor a simpleUrl.
						EventTracker.showToast(R.string.kt_error_150103);
					}
				}
			});
			ViewGroup.LayoutParams layoutParams = card.rootView.getLayoutParams();
			int width = card.width;
			// Height follows the aspect ratio, for example width 600 and ratio 1.5 give height
			// 400.
			int height = (int) (card.width / card.aspectRatio);
			layoutParams.width = width;
			layoutParams.height = height;
			card.rootView.setLayoutParams(layoutParams);
			
			String imageUrl = card.video.getCoverUrl();
			
			if (!TextUtils.isEmpty(imageUrl)) {
				final View loadingImage = card.rootView.findViewById(R.id.kryptanium_video_imageload_placeholder);
				loadingImage.setVisibility(View.VISIBLE);
				image.setVisibility(View.VISIBLE);
				String tagUrl = (String) image.getTag(tagResId);
				if (!imageUrl.equals(tagUrl)) {
					image.setImageBitmap(null);
				}
				// A cover already loaded for this same URL is shown at once without reloading.
				if (imageUrl.equals(tagUrl) && image.getDrawable() != null) {
					videoView.setVisibility(View.VISIBLE);
					image.invalidate();
					loadingImage.setVisibility(View.GONE);
				} else {
					image.setTag(tagResId, imageUrl);
					
					// The listener is set on the card's loader before the load starts. A null
					// bitmap clears the tag so the next bind tries again, and the video view is
					// shown whether or not the load succeeded.
					card.imageLoader.setListener(new BitmapLoadListener() {
						@Override
						public void onLoadStarted(String url) {
							
						}
						
						@Override
						public void onLoaded(String url, Bitmap bitmap) {
							if (bitmap != null) {
								image.setImageBitmap(bitmap);
							} else {
								image.setTag(tagResId, null);
							}
							videoView.setVisibility(View.VISIBLE);
							loadingImage.setVisibility(View.GONE);
						}
					});
					imageUrl = EventTracker.getThumbnailUrl(card.video.getCoverUrl(), Constants.IMAGE_WIDTH, Constants.IMAGE_HEIGHT);
					card.imageLoader.load(imageUrl, image, !card.running);
				}
			} else {
				// With no cover URL, the image is hidden and the loading placeholder stays up over
				// the video view.
				image.setVisibility(View.GONE);
				videoView.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Reports a topic view and ignores the result, success or failure.
	 */
	public static void sendTopicAction(final int topicId) {
		ContentApi.reportAction(ActionType.viewTopic, topicId, new KTNetRequestAdapter() {
			
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObject,
					Object errorObject) {
				
			}
		});
	}
	
	public static void emptyHook() {
		
	}
	
	/**
	 * Spans the page bounds horizontally from below the status bar. The bottom is half the screen
	 * height less the status bar height. For example, 1920px and a 50px bar give top 50 and bottom
	 * 910.
	 */
	public static void setPopupBounds(final PopupMenuParams.Options config) {
		config.bounds = new Rect();
		config.bounds.left = ScreenMetrics.pageBounds.left;
		config.bounds.top = ScreenMetrics.statusBarRect.height();
		config.bounds.right = ScreenMetrics.pageBounds.right;
		DisplayMetrics dm = AppContextHolder.getContext().getResources().getDisplayMetrics();
		config.bounds.bottom = (dm.heightPixels >> 1) - ScreenMetrics.statusBarRect.height();
	}
	
	/**
	 * Removes and clears every pre-draw listener in the caller's vector first. The expand handle
	 * appears only when the page is not yet expanded and the text has more than 10 lines. Before
	 * layout getLineCount returns 0, so the handle stays hidden. A click lifts the line limit,
	 * hides the handle and sets basePage.expanded, which keeps it hidden on later binds.
	 */
	public static void setExpandableText(final TextView textView,
			final CharSequence ownerText, final View expandHandle,
			final BaseChatPage basePage, final Vector<ViewTreeObserver.OnPreDrawListener> listeners) {
		
		for (ViewTreeObserver.OnPreDrawListener listener : listeners) {
			textView.getViewTreeObserver().removeOnPreDrawListener(listener);
		}
		listeners.clear();
		
		int width = textView.getWidth();
		
		int lineCount = textView.getLineCount();
		
		float textLength = (textView.getPaint().measureText(textView.getText().toString()));
		
		if (!basePage.expanded && lineCount > 10) {
			expandHandle.setVisibility(View.VISIBLE);
			expandHandle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// The click listener removes itself, so the expand runs at most once per bind.
					view.setOnClickListener(null);
					if (expandHandle.getVisibility() == View.VISIBLE) {
						textView.setMaxLines(Integer.MAX_VALUE);
						expandHandle.setVisibility(View.GONE);
						basePage.expanded = true;
					}
				}
			});
		} else {
			expandHandle.setVisibility(View.GONE);
		}
	}
	
	public final static void loadImage(final String url, final ImageLoader imageLoader, final ImageView imageView, final boolean running) {
		loadImageWithSize(url, imageLoader, imageView, running, 0);
	}
	
	/**
	 * A size of 0 means DEFAULT_IMAGE_SIZE, and the thumbnail is always requested square. An empty
	 * URL clears the view's kt_tag and shows the default head icon instead of loading.
	 */
	public final static void loadImageWithSize(final String url, final ImageLoader imageLoader, 
			final ImageView imageView, final boolean running, int size) {
		if (!TextUtils.isEmpty(url)) {
			if (size == 0) {
				size = Constants.DEFAULT_IMAGE_SIZE;
			}
			String tag = EventTracker.getThumbnailUrl(url, size, size);
			imageLoader.load(tag, imageView, !running);
		} else {
			imageView.setTag(R.id.kt_tag, null);
			imageView.setImageResource(R.drawable.kryptanium_default_icon_head);
		}
	}
	
	/**
	 * Opens a reply page, flagged "from_topic_list", only for a TopicItem that is not deleted;
	 * anything else is ignored.
	 */
	public final static void openTopicFromList(final Context context, final BaseFragment fragment, final Object model) {
		if (model == null || !(model instanceof TopicItem)) {
			return;
		}
		
		TopicItem topic = (TopicItem) model;
		if (!topic.isDeleted()) {
			Intent intent = new Intent();
			intent.putExtra("from_topic_list", true);
			HashMap<String, Object> extra = new HashMap<String, Object>();
			extra.put("model", topic);
			fragment.openPage(context, new TopicReplyPage(context, intent, extra));
		}
	}
	
	/**
	 * Years start at 1900. For a Chinese-language locale (any region), year, month and day formats
	 * end in localized suffixes; other locales set only a short month name and keep the params'
	 * defaults for the rest. The box is 5 item widths wide and 7 item heights plus the action bar
	 * and bottom padding tall.
	 */
	public static void showDateSelector(final Context context, final View view, final Handler handler) {
		
		Resources res = context.getResources();
		DateSelector.DateSelectorParams params = new DateSelector.DateSelectorParams();
		int minimumYear = 1900;
		params.minYear = minimumYear;
		params.containerLayoutId = R.layout.kt_dateselector_container;
		params.itemLayoutId = R.layout.kt_dateselector_item;
		params.anchorView = view;
		params.itemHeight = res.getDimensionPixelSize(R.dimen.kt_dateselector_item_height);
		
		Locale locale = Locale.getDefault();
		if (Locale.SIMPLIFIED_CHINESE.getLanguage().equalsIgnoreCase(locale.getLanguage())) {
			params.yearFormat = new SimpleDateFormat("yyyy" + res.getString(R.string.kt_time_year));
			params.monthFormat = new SimpleDateFormat("MM" + res.getString(R.string.kt_time_month));
			params.dayFormat = new SimpleDateFormat("dd" + res.getString(R.string.kt_time_day));
		} else {
			params.monthFormat = new SimpleDateFormat("MMM");
		}
		
		int width = res.getDimensionPixelSize(R.dimen.kt_dateselector_item_width) * 5;
		int height = params.itemHeight * 7 + res.getDimensionPixelSize(R.dimen.kt_dateselector_action_height) + res.getDimensionPixelSize(R.dimen.kt_dateselector_paddingbottom);
		params.bounds = new Rect(0, 0, width, height);
		
		int spaceHeight = res.getDisplayMetrics().heightPixels;
		int statusBarHeight = ScreenMetrics.actionBarRect.height();
		// Uses ScreenMetrics.actionBarRect. For example, a 100px bar on a 1920px screen gives an
		// offset of (100 - 1920) / 2 = -910.
		params.offsetY = (statusBarHeight - spaceHeight) / 2;
		new DateSelector().show(context, params, handler);
	}
	
	/**
	 * reason becomes the title and permission the message. The positive button opens this app's
	 * details screen in system settings through a "package" URI. The negative button has no
	 * listener, so it only closes the dialog.
	 */
	public static void showPermissionDialog(final Context context, String reason,
			String permission) {
		AlertDialogBuilder builder =
				new AlertDialogBuilder(context, R.layout.kryptanium_dialog);
		builder.setTitle(reason);
		builder.setMessage(permission);
		builder.setPositiveButton(R.string.kt_app_settings, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent intent = new Intent();
	            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
	            intent.setData(uri);
	            context.startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.kt_not_now, null);
		builder.show();
	}
}
