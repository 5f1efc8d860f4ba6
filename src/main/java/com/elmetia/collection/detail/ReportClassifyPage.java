/*
 * Lets the user pick a report category for a topic or a reply and then sends the report. setupList
 * turns FeatureFlags.reportTypes into list entries, and the button stays disabled until an entry
 * reports action 2000, which stores the chosen item in the static selectedItem. The report button
 * then sends either a reply report or a topic report, chosen by the "type" extra, with reportId
 * and the chosen item's id. On success it posts a notification event carrying the model, opens
 * ReportResultPage and closes itself; on failure it only tracks the error description. onDestroy
 * clears the static selection so the next page starts empty.
 */
package com.elmetia.collection.detail;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.kryptanium.event.Event;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestAdapter;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.fragment.BaseFragment;
import com.elmetia.core.AppContextHolder;
import com.elmetia.core.ChatAdapter;
import com.elmetia.core.ChatItem;
import com.elmetia.core.base.ClickableListener;
import com.elmetia.core.base.HeaderFactory;
import com.elmetia.item.ReportItemEntry;
import com.elmetia.model.FeatureFlags;
import com.elmetia.open.KTError;
import com.elmetia.sdk.R;
import com.elmetia.tools.EventTracker;
import com.elmetia.topic.api.ContentApi;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 举报（第一页）
 */
public class ReportClassifyPage extends BaseFragment implements ClickableListener {
    /**
     * Read from FeatureFlags.reportTypes at construction and iterated by setupList, so it must be
     * non-null by the time initViews runs.
     */
    private ArrayList<FeatureFlags.ReportItem> reportItems;
    private ListView classifyListView;
    private View reportButton;
    /**
     * Only "reportTopicReply" and "reportTopic" lead to a request; with any other value a button
     * click does nothing.
     */
    private String type;
    /** The reported topic or reply, which the report event carries to the pages that show it. */
    private Object model;
    /**
     * Id of the reported topic or reply, sent together with the chosen category id.
     */
    private long reportId;
    /**
     * Static and shared by every instance; this class only clears it, in onDestroy.
     */
    public static CheckBox selectedCheckBox;
    /**
     * Static, so the choice lives past this instance until onDestroy clears it; null means nothing
     * is chosen, and then onClick sends nothing.
     */
    public static FeatureFlags.ReportItem selectedItem;

    public ReportClassifyPage(Context context, Intent intent, HashMap<String, Object> extraData) {
        super(context, intent, extraData);
        // The cast unboxes into a long, so extraData must hold a Long under "reportId" or the
        // constructor throws.
        reportId = (Long) extraData.get("reportId");
        type = (String) extraData.get("type");
        model = extraData.get("model");
        reportItems = FeatureFlags.reportTypes;
    }

    @Override
    protected void configure(ControllerConfig config) {
        super.configure(config);
        config.layoutId = R.layout.kryptanium_topic_report_classify_select_layout;
        config.pageName = "";
        config.showTitleBar = true;
    }

    @Override
    public void onClick(View v) {
        // The null check covers a click arriving while nothing is chosen, even though setupList
        // disables the button until a choice is made.
        if (v.getId() == R.id.kryptanium_topic_reportbutton && selectedItem != null) {
            if (type.equals("reportTopicReply")) {
                showLoading();
                addRequest(ContentApi.reportTopicReply(reportId, selectedItem.id,
                        new KTNetRequestAdapter() {
                            @Override
                            public void onNetRequestComplete(KTNetRequest req, boolean success, Object response,
                                    Object failure) {
                                hideLoading();
                                if (success) {
                                    // The event is posted before the page switch so listeners get
                                    // the model while this page is still open.
                                    postReported("kt.reportedreply");
                                    ReportResultPage resultPage = new ReportResultPage(AppContextHolder.getContext(),
                                            new Intent());
                                    openPage(AppContextHolder.getContext(), resultPage);
                                    // Opening the result page first and then closing this one
                                    // means the category list is not left open after a successful
                                    // report.
                                    closePage(AppContextHolder.getContext(), null, null);
                                } else {
                                    // On failure the page stays open with the selection and the
                                    // enabled button unchanged, so the same report can be sent
                                    // again.
                                    KTError error = (KTError) failure;
                                    EventTracker.track(error.description);
                                }
                            }
                        }));
            } else if (type.equals("reportTopic")) {
                showLoading();
                addRequest(ContentApi.reportTopic(reportId, selectedItem.id,
                        new KTNetRequestAdapter() {
                            @Override
                            public void onNetRequestComplete(KTNetRequest req, boolean success, Object response,
                                    Object failure) {
                                hideLoading();
                                if (success) {
                                    postReported("kt.reportedtopic");
                                    ReportResultPage resultPage = new ReportResultPage(AppContextHolder.getContext(),
                                            new Intent());
                                    openPage(AppContextHolder.getContext(), resultPage);
                                    closePage(AppContextHolder.getContext(), null, null);
                                } else {
                                    KTError error = (KTError) failure;
                                    EventTracker.track(error.description);
                                }
                            }
                        }));
            }
        }
    }

    /**
     * Wraps the given name in an Event whose data is the model and posts it through
     * NotificationCenter; the names used here are "kt.reportedreply" and "kt.reportedtopic".
     */
    private void postReported(String name) {
        Event event = new Event(name);
        event.data = model;
        NotificationCenter.post(event);
    }

    @Override
    protected void initViews(Context context, View view) {
        super.initViews(context, view);
        setupList();
        showContent();
    }

    private void setupList() {
        classifyListView = (ListView) getContentView().findViewById(
                R.id.kryptanium_topic_report_select_lv);
        reportButton = getContentView()
                .findViewById(R.id.kryptanium_topic_reportbutton);
        // Disabled here and enabled only by onItemAction once a non-null item arrives.
        reportButton.setEnabled(false);
        ArrayList<ChatItem> items = new ArrayList<ChatItem>();
        for (FeatureFlags.ReportItem item : reportItems) {
            items.add(new ReportItemEntry(item, this));
        }
        // With no report types, no adapter is attached and the list stays empty.
        if (items.size() > 0) {
            ChatAdapter adapter = new ChatAdapter(getContext(),
                    classifyListView, items);
            classifyListView.setAdapter(adapter);
        }
    }

    @Override
    protected View createTitleBar(Context context) {
        HeaderFactory.ViewConfig config = new HeaderFactory.ViewConfig();
        config.title = context.getString(R.string.kt_report_content);
        config.showBackButton = true;
        return HeaderFactory.create(context, this, config);
    }

    @Override
    protected int[] getClickIds() {
        return new int[] { R.id.kryptanium_topic_reportbutton };
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
        if (selectedCheckBox != null) {
            selectedCheckBox = null;
        }
        if (selectedItem != null) {
            selectedItem = null;
        }
    }

    @Override
    public void onItemAction(ChatItem item, int action, Object data) {
        switch (action) {
            // Only action 2000 is handled. Its data is taken as the chosen ReportItem, and null
            // data disables the button again.
            case 2000: {
                selectedItem = (FeatureFlags.ReportItem) data;
                reportButton.setEnabled(selectedItem != null);
                break;
            }
        }
    }
}
