package com.elmetia.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elmetia.account.api.AccountApi;
import com.elmetia.core.base.PageHolder;
import com.elmetia.core.base.PopupMenuParams;
import com.elmetia.sdk.R;
import com.elmetia.widget.ExpressionPanel;
import com.elmetia.widget.ExpressionPopup;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginParams;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.kryptanium.event.Event;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestAdapter;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.KeyboardUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * A page of the SDK: a view shown in an ExpressionPanel. A page names its layout in configure,
 * may give a title bar in createTitleBar, and finds its views in initViews. The base shows the
 * loading and error states over the content, sends clicks on the ids of getClickIds to onClick,
 * and hands the events named by getEventNames to onEvent from the first show until it is
 * destroyed.
 */
public class BaseFragment implements ExpressionPopup, View.OnClickListener, Handler.Callback, Observer {

    /**
     * Filled in by configure while the page is being constructed. The base reads layoutId,
     * pageName and disableBack.
     */
    public static class ControllerConfig {
        public int layoutId;
        /** The page's name in tracking. */
        public String pageName;
        /** Whether the list can be pulled down to reload. */
        public boolean refreshable;
        public boolean showTitleBar;
        /** Whether the page keeps its view while pages opened from it are on top. */
        public boolean keepAlive;
        public int pageType;
        public boolean hasFooter;
        public int pageSize = 20;
        /** The index of the first page. */
        public int startPage;
        /** Whether Back is ignored on this page. */
        public boolean disableBack;
    }

    /** What tracking reports of the page: its name and the page it was opened from. */
    public static class TrackInfo {
        public String pageName;
        public String source;
    }

    private final Context context;
    private final Intent intent;
    private final HashMap<String, Object> extraParams;
    private final ControllerConfig config = new ControllerConfig();
    /**
     * Names from getEventNames and registerEvent together. A name given twice is kept twice.
     */
    private final ArrayList<String> eventNames = new ArrayList<String>();
    /**
     * The ids are only kept and cleared here.
     */
    private final ArrayList<Integer> requests = new ArrayList<Integer>();
    private ExpressionPanel expressionPanel;
    private View rootView;
    private View titleBar;
    private View loadingView;
    private View errorView;
    private Handler handler;
    private TrackInfo trackInfo;
    /**
     * Set by the first onShow and never cleared, so getEventNames is registered once in the page's
     * life.
     */
    private boolean observing;
    /**
     * Set by onDestroy. Events that come after it are dropped.
     */
    private boolean destroyed;

    public BaseFragment(Context context, Intent intent, HashMap<String, Object> params) {
        this.context = context;
        this.intent = intent;
        this.extraParams = params;
        // configure runs inside this constructor, before a subclass's own fields are set. An
        // override may fill config, but must not read its own fields.
        configure(config);
    }

    public BaseFragment(Context context, Intent intent) {
        this(context, intent, null);
    }

    protected void configure(ControllerConfig config) {
    }

    /** The page's own layout, put under its title bar. */
    protected View createContentView(Context context) {
        // Inflated without a parent; the column gives the content its layout params. layoutId must
        // have been set in configure.
        return LayoutInflater.from(context).inflate(config.layoutId, null);
    }

    /** The page's title bar, or null for none. */
    protected View createTitleBar(Context context) {
        return null;
    }

    /** Builds the title bar again, for a title that changed. */
    public void refreshTitle() {
        // Nothing is rebuilt until getContentView has put the title bar in its column.
        if (titleBar != null && titleBar.getParent() instanceof ViewGroup) {
            ViewGroup column = (ViewGroup) titleBar.getParent();
            View bar = createTitleBar(context);
            column.removeView(titleBar);
            // Index 0 keeps the new bar above the content.
            column.addView(bar, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            titleBar = bar;
        }
    }

    protected void initViews(Context context, View view) {
    }

    public Context getContext() {
        return context;
    }

    public Intent getIntent() {
        return intent;
    }

    public HashMap<String, Object> getExtraParams() {
        return extraParams;
    }

    public ControllerConfig getPageConfig() {
        return config;
    }

    public TrackInfo getTrackInfo() {
        // Built once. A pageName changed after the first call is not seen.
        if (trackInfo == null) {
            trackInfo = new TrackInfo();
            trackInfo.pageName = config.pageName;
            trackInfo.source = intent == null ? null : intent.getStringExtra("pageSource");
        }
        return trackInfo;
    }

    /** The page's view (title bar, content, loading and error states), built the first time. */
    public View getContentView() {
        // Built on the first call. Every state method calls this first, so loadingView and
        // errorView exist.
        if (rootView == null) {
            FrameLayout frame = new FrameLayout(context);
            LinearLayout column = new LinearLayout(context);
            column.setOrientation(LinearLayout.VERTICAL);
            titleBar = createTitleBar(context);
            if (titleBar != null) {
                column.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // A height of 0 with weight 1 makes the content take whatever the title bar leaves.
            column.addView(createContentView(context), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            frame.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // Added after the column, so it covers the content. Having a click listener, it also
            // takes the taps meant for the content while it shows.
            TextView error = new TextView(context);
            error.setId(R.id.kt_page_error);
            error.setText(R.string.kt_page_load_failed);
            error.setGravity(Gravity.CENTER);
            error.setVisibility(View.GONE);
            error.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onReload(BaseFragment.this.context);
                }
            });
            frame.addView(error, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            errorView = error;

            // Added last, so it draws over the error view.
            ProgressBar loading = new ProgressBar(context);
            loading.setId(R.id.kt_page_loading);
            loading.setVisibility(View.GONE);
            frame.addView(loading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            loadingView = loading;

            // rootView is set before initViews, so initViews may call methods that use
            // getContentView without building the view a second time.
            rootView = frame;
            initViews(context, frame);
            // The ids are looked up after initViews, so views it added are found too. Ids that are
            // not found are skipped.
            int[] ids = getClickIds();
            if (ids != null) {
                for (int id : ids) {
                    View view = frame.findViewById(id);
                    if (view != null) {
                        view.setOnClickListener(this);
                    }
                }
            }
        }
        return rootView;
    }

    /** The view popup menus of the page hang from: its title bar, or its view without one. */
    public View getAnchorView() {
        // getContentView runs first, so titleBar is set before it is read.
        View view = getContentView();
        return titleBar != null ? titleBar : view;
    }

    public void showLoading() {
        getContentView();
        errorView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        getContentView();
        loadingView.setVisibility(View.GONE);
    }

    /** Takes the loading and error states off the content. */
    public void showContent() {
        getContentView();
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    /** Shows that the page failed to load; a tap on it calls onReload. */
    public void showError() {
        getContentView();
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    /** The page was pulled down to reload. */
    public void onPullRefresh() {
    }

    /** The error state was tapped. */
    protected void onReload(Context context) {
        // By default this only clears the error, so pages that load data override it to load
        // again.
        showContent();
    }

    protected int[] getClickIds() {
        return null;
    }

    @Override
    public void onClick(View view) {
    }

    /** The names of the events the page hears in onEvent. */
    protected String[] getEventNames() {
        return null;
    }

    /** Adds a name to the events the page hears. */
    public void registerEvent(String name) {
        // Before the first onShow the name is only kept; onShow then registers it along with the
        // others.
        eventNames.add(name);
        if (observing) {
            NotificationCenter.addObserver(this, name);
        }
    }

    protected void onEvent(Event event) {
    }

    @Override
    public void update(Observable observable, final Object data) {
        // Events from other observables, and those that come after onDestroy, are dropped.
        if (destroyed || !(data instanceof Event)) {
            return;
        }
        // onEvent always runs on the main thread; an event from any other thread is posted there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            onEvent((Event) data);
        } else {
            getHandler().post(new Runnable() {

                @Override
                public void run() {
                    // Checked again, since the page may be destroyed before the post runs.
                    if (!destroyed) {
                        onEvent((Event) data);
                    }
                }
            });
        }
    }

    public Handler getHandler() {
        if (handler == null) {
            // Created on the first call, on the main looper, with this page as its callback.
            handler = new Handler(Looper.getMainLooper(), this);
        }
        return handler;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false lets the Handler's own handleMessage take the message.
        return false;
    }

    /** Keeps the id of a request the page sent; the ids are dropped when the page is destroyed. */
    public void addRequest(int requestId) {
        requests.add(requestId);
    }

    /** Forgets the page's requests: answers still to come are no longer the page's. */
    public void clearRequests() {
        requests.clear();
    }

    /** The page came on top of its panel. */
    public void onShow(Context context) {
        // Only the first show registers. getEventNames is read once here, and its names join those
        // given to registerEvent.
        if (!observing) {
            observing = true;
            String[] names = getEventNames();
            if (names != null) {
                for (String name : names) {
                    eventNames.add(name);
                }
            }
            for (String name : eventNames) {
                NotificationCenter.addObserver(this, name);
            }
        }
    }

    /** Another page came over this one, or it was taken off. */
    public void onHide(Context context) {
    }

    /** The game's activity paused while the page was on top. */
    public void onPause(Context context) {
    }

    /** The game's activity resumed while the page was on top. */
    public void onResume(Context context) {
    }

    /** The page was taken off its panel for good. */
    public void onDestroy(Context context) {
        // destroyed is set first, so an event already under way is dropped. Then every
        // subscription of the page and every post on its handler go.
        destroyed = true;
        NotificationCenter.removeObserver(this);
        requests.clear();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /** Whether the page is the bottom one of its panel. */
    protected boolean isRootPage() {
        // A page with no panel counts as root, as does one at index 0 or one the panel does not
        // hold (-1).
        return expressionPanel == null || expressionPanel.indexOf(this) <= 0;
    }

    /** Whether the page's title bar offers Back: not on a root page. */
    public final boolean hasBackButton() {
        return !isRootPage();
    }

    public boolean isEnabled() {
        return true;
    }

    /** Brings what the page shows up to date; pages that show changing state override it. */
    public void updateState(Context context) {
    }

    /** Back on this page: goes to the page under it. */
    public void onBack(Context context) {
        goBack(context);
    }

    @Override
    public void handleBackPressed(Context context) {
        // disableBack drops Back altogether; onBack is not called.
        if (!config.disableBack) {
            onBack(context);
        }
    }

    @Override
    public void onWindowDetached(Context context) {
        // Leaving the window counts as a hide.
        onHide(context);
    }

    /** Goes to the page under this one; at the bottom page the panel closes. */
    public void goBack(Context context) {
        // When goBack returns false there was no page below, so the whole panel closes. Without a
        // panel nothing happens.
        if (expressionPanel != null && !expressionPanel.goBack(context)) {
            expressionPanel.close(context);
        }
    }

    /** Opens the page over this one, in this page's panel (the main window when it has none). */
    public void openPage(Context context, BaseFragment page) {
        if (expressionPanel != null) {
            expressionPanel.openPage(context, page, null, null);
        } else {
            PageHolder.openPage(page);
        }
    }

    /** Shows a popup menu over the page's activity. */
    public void showPopupMenu(PopupMenuParams.Options options) {
        // The page's context must be an Activity, or this cast throws.
        PopupMenuParams.show((Activity) context, options);
    }

    /** Gives the view the focus and brings up the keyboard. */
    public void showSoftInput(View view) {
        // The view takes focus first, so the keyboard types into it.
        view.requestFocus();
        KeyboardUtils.showKeyboard(context);
    }

    /** Whether the page is loading (its loading state shows). */
    public boolean isBusy() {
        // false until the page's view has been built.
        return loadingView != null && loadingView.getVisibility() == View.VISIBLE;
    }

    public ExpressionPanel getExpressionPanel() {
        return expressionPanel;
    }

    public void setExpressionPanel(ExpressionPanel panel) {
        expressionPanel = panel;
    }

    public void closePage(Context context) {
        // Only for a page in a panel: expressionPanel must be set.
        expressionPanel.remove(context, this);
    }

    public void closePage(Context context, Animation in, Animation out) {
        expressionPanel.remove(context, this, in, out);
    }

    /** Checks the session again with the server: one that the server no longer knows is logged out. */
    public static class TokenValidator {
        /**
         * Any failed request logs the user out, whatever its cause. context and params are not
         * read.
         */
        public void validate(Context context, LoginParams params, final KTAccountManager.KTLoginListener listener) {
            AccountApi.requestAccountInfo(new KTNetRequestAdapter() {
                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
                    if (!success) {
                        LoginManager.logout();
                    }
                    if (listener != null) {
                        // On success the user comes from LoginManager, read after the answer. On
                        // failure the error is passed on as a KTError.
                        listener.onLoginResult(success, success ? LoginManager.getCurrentUser().toUser() : null, (KTError) error);
                    }
                }
            });
        }
    }

    public TokenValidator getTokenValidator() {
        return new TokenValidator();
    }
}
