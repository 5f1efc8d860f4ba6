/*
 * Confirmation page shown after a successful report. Back navigation is blocked twice, through
 * disableBack in the page config and through an empty onBack, so the complete button, which closes
 * the page, is the only way out. Its title bar shows the success string and has no back button.
 */
package com.elmetia.collection.detail;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elmetia.fragment.BaseFragment;
import com.elmetia.core.base.HeaderFactory;
import com.elmetia.sdk.R;

/**
 * 举报（第二页）
 */
public class ReportResultPage extends BaseFragment {

    public ReportResultPage(Context context, Intent intent) {
        super(context, intent);
        // Set in the constructor so the setting is already in place before the page is shown.
        getPageConfig().disableBack = true;
    }

    @Override
    protected void configure(ControllerConfig config) {
        super.configure(config);
        config.layoutId = R.layout.kryptanium_topic_report_result_layout;
        config.pageName = "report_result";
        config.showTitleBar = true;
    }

    @Override
    protected void initViews(Context context, View view) {
        super.initViews(context, view);
        initContent(view);
        showContent();
    }

    @Override
    protected void onReload(Context context) {
        super.onReload(context);
    }

    public void initContent(View view) {

    }

    @Override
    public int[] getClickIds() {
        return new int[] { R.id.kryptanium_report_complete };
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.kryptanium_report_complete) {
            closePage(getContext());
        }
    }

    /**
     * Left empty so that back presses are swallowed.
     */
    @Override
    public void onBack(Context context) {

    }

    @Override
    protected View createTitleBar(Context context) {
        // Unlike the category page, showBackButton is not set here.
        HeaderFactory.ViewConfig config = new HeaderFactory.ViewConfig();
        config.title = context.getString(R.string.kt_report_success);
        return HeaderFactory.create(context, this, config);
    }

}
