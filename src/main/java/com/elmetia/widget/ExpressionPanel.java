package com.elmetia.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.elmetia.fragment.BaseFragment;

import java.util.ArrayList;

/**
 * A stack of pages in one view: the root page at the bottom, the top page shown.
 */
public class ExpressionPanel {
    private final FrameLayout view;
    private final ArrayList<BaseFragment> pages = new ArrayList<BaseFragment>();

    public ExpressionPanel(Context context) {
        view = new FrameLayout(context);
    }

    public View getView() {
        return view;
    }

    /** Replaces every page with this one and shows it. */
    public void setRootPage(Context context, BaseFragment page, Animation in, Animation out) {
        pages.clear();
        pushPage(context, page, in, out);
    }

    public void pushPage(Context context, BaseFragment page, Animation in, Animation out) {
        attach(context, page);
        openWith(context, in, out);
    }

    /** Makes the page the top one: the pages over it go, or it goes on top when it is not held. */
    public void attach(Context context, BaseFragment page) {
        int index = pages.indexOf(page);
        if (index < 0) {
            pages.add(page);
            page.setExpressionPanel(this);
        } else {
            pages.subList(index + 1, pages.size()).clear();
        }
    }

    /** Shows the top page. */
    public void openWith(Context context, Animation in, Animation out) {
        if (out != null && view.getChildCount() > 0) {
            view.getChildAt(0).startAnimation(out);
        }
        view.removeAllViews();
        if (!pages.isEmpty()) {
            View pageView = pages.get(pages.size() - 1).getRootView();
            if (pageView.getParent() != null) {
                ((ViewGroup) pageView.getParent()).removeView(pageView);
            }
            view.addView(pageView);
            if (in != null) {
                pageView.startAnimation(in);
            }
        }
    }

    /** Takes the page off and shows the one under it. */
    public void remove(Context context, BaseFragment page) {
        pages.remove(page);
        openWith(context, null, null);
    }

    /** Goes back to the page under the top one; false at the root. */
    public boolean goBack(Context context) {
        if (pages.size() < 2) {
            return false;
        }
        remove(context, pages.get(pages.size() - 1));
        return true;
    }
}
