package com.elmetia.core.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmetia.collection.detail.TopicHomePage;
import com.elmetia.core.AppContextHolder;
import com.elmetia.fragment.BaseFragment;
import com.elmetia.inbox.page.MsgBoxListPage;
import com.elmetia.sdk.R;
import com.elmetia.topic.api.ContentApi;
import com.elmetia.widget.ExpressionPanel;

import java.util.HashSet;

/**
 * Owns the community's main window over the game: a full-screen dialog over the SDK's activity
 * with the close button, the tab strip and an ExpressionPanel of pages. Back goes to the page
 * under the one in front, and closes the window at the bottom page.
 */
public class PageHolder {
    static Dialog window;
    private static View containerView;
    private static ExpressionPanel panel;
    private static final Intent intent = new Intent();
    private static final HashSet<String> handledActions = new HashSet<String>();

    /** Shows the window with the community's home page. */
    public static void open() {
        show();
        panel.setRootPage(AppContextHolder.getContext(),
                new TopicHomePage(AppContextHolder.getContext(), new Intent(), null), null, null);
    }

    /** Shows the window with this page alone. */
    public static void open(BaseFragment page) {
        show();
        panel.setRootPage(AppContextHolder.getContext(), page, null, null);
    }

    /** Shows the page over the window's pages, opening the window with it when it is closed. */
    public static void openPage(BaseFragment page) {
        if (isShowing()) {
            panel.openPage(AppContextHolder.getContext(), page, null, null);
        } else {
            open(page);
        }
    }

    private static void show() {
        if (isShowing()) {
            return;
        }
        final Context context = AppContextHolder.getContext();
        handledActions.clear();
        ScreenMetrics.measurePage(context);
        ContentApi.loadCategories(null);
        containerView = LayoutInflater.from(context).inflate(R.layout.kt_community_window, null);
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {

            @Override
            public void onBackPressed() {
                BaseFragment top = panel.getTopPage();
                // On the topic home, the page in front is the top page of its own panel.
                if (top instanceof TopicHomePage) {
                    ExpressionPanel router = ((TopicHomePage) top).getPageRouter();
                    if (router.indexOf(router.getTopPage()) > 0) {
                        top = router.getTopPage();
                    }
                }
                if (top != null) {
                    top.handleBackPressed(context);
                } else {
                    dismiss();
                }
            }
        };
        ViewGroup content = (ViewGroup) containerView.findViewById(R.id.kt_window_content);
        panel = new ExpressionPanel(context) {

            @Override
            public void onClose(Context context) {
                if (window == dialog && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        };
        content.addView(panel.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        containerView.findViewById(R.id.kt_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ViewGroup tabs = (ViewGroup) containerView.findViewById(R.id.kryptanium_tabpage_indicator_parentview);
        addTab(context, tabs, R.string.kt_community, new Runnable() {

            @Override
            public void run() {
                panel.setRootPage(context, new TopicHomePage(context, new Intent(), null), null, null);
            }
        });
        addTab(context, tabs, R.string.kt_inbox, new Runnable() {

            @Override
            public void run() {
                panel.setRootPage(context, new MsgBoxListPage(context, new Intent(), null), null, null);
            }
        });
        final ExpressionPanel shownPanel = panel;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface d) {
                if (window == dialog) {
                    window = null;
                }
                if (shownPanel.getTopPage() != null) {
                    shownPanel.close(context);
                }
            }
        });
        dialog.setContentView(containerView);
        window = dialog;
        dialog.show();
    }

    private static void addTab(Context context, ViewGroup tabs, int title, final Runnable open) {
        TextView tab = new TextView(context);
        tab.setText(title);
        tab.setPadding(20, 10, 20, 10);
        tab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                open.run();
            }
        });
        tabs.addView(tab);
    }

    public static boolean isShowing() {
        return window != null && window.isShowing();
    }

    public static void dismiss() {
        if (window != null) {
            window.dismiss();
        }
    }

    /** The window's page stack. */
    public static ExpressionPanel getPanel() {
        return panel;
    }

    /** The window's view: close button, tab strip and pages. */
    public static View getContainerView() {
        return containerView;
    }

    /** What the window was asked to do when it opened (its "action" extra). */
    public static Intent getIntent() {
        return intent;
    }

    /** Notes that an action was done in this window. */
    public static void trackAction(String action) {
        handledActions.add(action);
    }

    /** Whether the action was done since the window opened. */
    public static boolean hasHandledAction(String action) {
        return handledActions.contains(action);
    }
}
