package com.elmetia.fragment;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.elmetia.widget.ExpressionPanel;

import java.util.HashMap;

/**
 * A page of the SDK: a view shown in an ExpressionPanel. A page names its layout in configure and
 * finds its views in initViews.
 */
public class BaseFragment {

    public static class ControllerConfig {
        public int layoutId;
    }

    private final Context context;
    private final ControllerConfig config = new ControllerConfig();
    private ExpressionPanel expressionPanel;
    private View rootView;

    public BaseFragment(Context context, Intent intent, HashMap<String, Object> params) {
        this.context = context;
        configure(config);
    }

    protected void configure(ControllerConfig config) {
    }

    protected View createContentView(Context context) {
        return LayoutInflater.from(context).inflate(config.layoutId, null);
    }

    protected void initViews(Context context, View view) {
    }

    /** The page's view, built the first time it is asked for. */
    public View getRootView() {
        if (rootView == null) {
            rootView = createContentView(context);
            initViews(context, rootView);
        }
        return rootView;
    }

    public ExpressionPanel getExpressionPanel() {
        return expressionPanel;
    }

    public void setExpressionPanel(ExpressionPanel panel) {
        expressionPanel = panel;
    }

    public void closePage(Context context) {
        expressionPanel.remove(context, this);
    }
}
