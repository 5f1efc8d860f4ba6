/*
 * Builds and binds a selectable row for one report reason. The selection lives in two static
 * fields of ReportClassifyPage. Binding reads selectedItem to decide whether the box is checked
 * and, for the matching row, records its CheckBox in selectedCheckBox. A later tap on another row
 * uses that record to uncheck the old box before checking its own.
 */
package com.elmetia.item;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elmetia.collection.detail.ReportClassifyPage;
import com.elmetia.core.ChatItem;
import com.elmetia.core.DataModel;
import com.elmetia.core.base.ClickListener;
import com.elmetia.core.base.ClickableListener;
import com.elmetia.model.FeatureFlags;
import com.elmetia.sdk.R;

/**
 * One report reason on the report page. A tap checks this row's box, unchecks the one checked
 * before (the page keeps it in ReportClassifyPage.selectedCheckBox) and dispatches action 2000
 * with the reason.
 */
public class ReportItemEntry extends ChatItem {
    private FeatureFlags.ReportItem item;

    public ReportItemEntry(FeatureFlags.ReportItem item, ClickableListener listener) {
        setListener(listener);
        this.item = item;
    }

    @Override
    protected Object onCreateViewHolder(View view) {
        Holder holder = new Holder();
        holder.itemView = view;
        holder.name = (TextView) view.findViewById(R.id.kt_item_title);
        holder.check = (CheckBox) view.findViewById(R.id.kt_row_check);
        return holder;
    }

    @Override
    protected void onBindData(Object viewHolder, boolean scrolling) {
        Holder holder = (Holder) viewHolder;
        holder.name.setText(item.name);
        // Compares by reference, so only the very ReportItem instance the page selected shows as
        // checked, not an equal copy.
        holder.check.setChecked(ReportClassifyPage.selectedItem == item);
        // Recording the box on each bind keeps selectedCheckBox pointing at the view that
        // currently shows the selected reason.
        if (ReportClassifyPage.selectedItem == item) {
            ReportClassifyPage.selectedCheckBox = holder.check;
        }
    }

    @Override
    protected void onBindListeners(Object viewHolder) {
        final Holder holder = (Holder) viewHolder;
        holder.itemView.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                // Skips the box being tapped, so a second tap on the selected row leaves it
                // checked and dispatches again.
                if (ReportClassifyPage.selectedCheckBox != null && ReportClassifyPage.selectedCheckBox != holder.check) {
                    ReportClassifyPage.selectedCheckBox.setChecked(false);
                }
                holder.check.setChecked(true);
                ReportClassifyPage.selectedCheckBox = holder.check;
                dispatchEvent(2000, item);
            }
        });
    }

    @Override
    public DataModel getData() {
        // There is no DataModel here; callers get the reason through getModel instead.
        return null;
    }

    @Override
    public Object getModel() {
        return item;
    }

    @Override
    public String getIdentifier() {
        return String.valueOf(item.id);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.kt_row_report;
    }

    @Override
    protected boolean isValidHolder(Object data) {
        return data instanceof Holder;
    }

    static class Holder {
        View itemView;
        TextView name;
        CheckBox check;
    }
}
