package com.elmetia.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.elmetia.fragment.BaseFragment;

import java.util.ArrayList;

/**
 * A stack of pages in one view: the root page at the bottom, the top page shown. The top page is
 * told when it shows and hides; a page taken off is destroyed; when the last page goes, onClose.
 */
public class ExpressionPanel {
    private final ViewGroup view;
    private final ArrayList<BaseFragment> pages = new ArrayList<BaseFragment>();
    /**
     * The page last sent onShow and not yet onHide; null when none is shown.
     */
    private BaseFragment shownPage;

    public ExpressionPanel(Context context) {
        this(context, new FrameLayout(context));
    }

    /** A panel that shows its pages in the given container. */
    public ExpressionPanel(Context context, ViewGroup container) {
        view = container;
    }

    public View getView() {
        return view;
    }

    public BaseFragment getTopPage() {
        return pages.isEmpty() ? null : pages.get(pages.size() - 1);
    }

    public int indexOf(BaseFragment page) {
        return pages.indexOf(page);
    }

    /** Replaces every page with this one and shows it. */
    public void setRootPage(Context context, BaseFragment page, Animation in, Animation out) {
        // Walks a copy, since the loop removes from pages. A page already held is kept and ends up
        // the only one.
        for (BaseFragment old : new ArrayList<BaseFragment>(pages)) {
            if (old != page) {
                pages.remove(old);
                destroy(context, old);
            }
        }
        // With only this page left, attach keeps it and openWith shows it.
        openPage(context, page, in, out);
    }

    public void openPage(Context context, BaseFragment page, Animation in, Animation out) {
        attach(context, page);
        openWith(context, in, out);
    }

    /** Makes the page the top one: the pages over it go, or it goes on top when it is not held. */
    public void attach(Context context, BaseFragment page) {
        // A page already held is not added twice; the pages above it are destroyed, top first.
        int index = pages.indexOf(page);
        if (index < 0) {
            pages.add(page);
            // Only a newly added page is told of its panel.
            page.setExpressionPanel(this);
        } else {
            while (pages.size() > index + 1) {
                destroy(context, pages.remove(pages.size() - 1));
            }
        }
    }

    /** Shows the top page. */
    public void openWith(Context context, Animation in, Animation out) {
        // out plays on the current child, which removeAllViews below takes off.
        if (out != null && view.getChildCount() > 0) {
            view.getChildAt(0).startAnimation(out);
        }
        BaseFragment top = getTopPage();
        if (shownPage != null && shownPage != top) {
            BaseFragment hidden = shownPage;
            // Cleared before onHide, so a call back into the panel from onHide does not see that
            // page as shown.
            shownPage = null;
            if (!hidden.isDestroyed()) {
                hidden.onHide(context);
            }
        }
        view.removeAllViews();
        if (top != null) {
            View pageView = top.getContentView();
            // A view can have one parent only; addView throws if it is still held elsewhere.
            if (pageView.getParent() != null) {
                ((ViewGroup) pageView.getParent()).removeView(pageView);
            }
            view.addView(pageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            if (in != null) {
                pageView.startAnimation(in);
            }
            // Showing the page already shown again sends no second onShow, though its view is
            // re-added and animated.
            if (shownPage != top) {
                shownPage = top;
                top.onShow(context);
            }
        }
    }

    /** Takes the page off and shows the one under it; closes the panel when none is left. */
    public void remove(Context context, BaseFragment page) {
        remove(context, page, null, null);
    }

    public void remove(Context context, BaseFragment page, Animation in, Animation out) {
        // A page not held is ignored.
        if (!pages.remove(page)) {
            return;
        }
        // Hidden before destroyed, so the page gets onHide, then onDestroy.
        if (shownPage == page) {
            shownPage = null;
            page.onHide(context);
        }
        destroy(context, page);
        openWith(context, in, out);
        // onClose comes after openWith has cleared the view.
        if (pages.isEmpty()) {
            onClose(context);
        }
    }

    /** Goes back to the page under the top one; false at the root. */
    public boolean goBack(Context context) {
        // The root page is never taken off here; false leaves Back to the caller.
        if (pages.size() < 2) {
            return false;
        }
        remove(context, pages.get(pages.size() - 1));
        return true;
    }

    /** Takes every page off, then tells onClose. */
    public void close(Context context) {
        if (shownPage != null) {
            BaseFragment hidden = shownPage;
            shownPage = null;
            hidden.onHide(context);
        }
        // Destroyed top first.
        while (!pages.isEmpty()) {
            destroy(context, pages.remove(pages.size() - 1));
        }
        view.removeAllViews();
        onClose(context);
    }

    /** The panel has no page left; the window that holds it overrides this to go away. */
    public void onClose(Context context) {
    }

    private void destroy(Context context, BaseFragment page) {
        // onDestroy goes only to a page not yet destroyed.
        if (!page.isDestroyed()) {
            page.onDestroy(context);
        }
    }

    private com.elmetia.core.base.ClickableListener keyListener;

    /** Makes the panel an emoji keyboard: a key tells the listener action 1000 with its EmojiItem ("delete" the last key). */
    public void init(Context context, com.elmetia.core.base.EditTextHelper helper, Object unused1, Object unused2) {
        android.widget.LinearLayout keys = new android.widget.LinearLayout(context);
        // One key per CODES entry plus a last delete key; the copy leaves CODES itself unchanged.
        String[] codes = java.util.Arrays.copyOf(com.elmetia.tools.EmojiParser.CODES, com.elmetia.tools.EmojiParser.CODES.length + 1);
        codes[codes.length - 1] = "delete";
        for (final String code : codes) {
            android.widget.TextView key = new android.widget.TextView(context);
            key.setText("delete".equals(code) ? "\u232b" : code);
            key.setPadding(12, 12, 12, 12);
            key.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at tap time, so it may be set after init; with none, a
                    // tap does nothing.
                    if (keyListener != null) {
                        keyListener.onItemAction(null, 1000, new com.elmetia.model.EmojiItem(code));
                    }
                }
            });
            keys.addView(key);
        }
        // openWith and close remove every child of the view, this key row too.
        view.addView(keys);
    }

    /** Whom the emoji keys tell. */
    public void setItemListener(com.elmetia.core.base.ClickableListener listener) {
        keyListener = listener;
    }
}
