/*
 * Shows a popup with three lists, year, month and day, that all write into one Calendar, picked,
 * and on OK sends picked's instant to the caller's handler. Tapping a row copies only that list's
 * field into picked. A year or month tap also rebuilds the day list, since the month's length can
 * change. picked starts at the moment the selector is created, so any field not tapped keeps its
 * current value, including the time of day. show must run first, because it stores the context and
 * params that bind and fillDays read.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmetia.sdk.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * A date picker in a popup: three lists (year from minYear to this year, month, day) in the
 * container layout (kt_dateselector_year, _month, _day and the button kt_dateselector_ok). OK sends
 * the handler a message with what 1 and the picked Date as obj.
 */
public class DateSelector {

    /**
     * Filled in by the caller before show. A format left null falls back to yyyy, MM or dd, and a
     * null bounds lets the popup wrap its content.
     */
    public static class DateSelectorParams {
        public int minYear = 1900;
        public int containerLayoutId;
        /** A row's layout; its text view is kt_dateselector_item_text. */
        public int itemLayoutId;
        public View anchorView;
        public int itemHeight;
        public SimpleDateFormat yearFormat;
        public SimpleDateFormat monthFormat;
        public SimpleDateFormat dayFormat;
        /** The popup's size. */
        public Rect bounds;
        public int offsetY;
    }

    public static final int MSG_DATE_SELECTED = 1;

    private final Calendar picked = Calendar.getInstance();
    private ListView dayList;
    private DateSelectorParams params;
    private Context context;

    public void show(Context context, DateSelectorParams params, final Handler handler) {
        this.context = context;
        this.params = params;
        View view = LayoutInflater.from(context).inflate(params.containerLayoutId, null);
        int width = params.bounds == null ? ViewGroup.LayoutParams.WRAP_CONTENT : params.bounds.width();
        int height = params.bounds == null ? ViewGroup.LayoutParams.WRAP_CONTENT : params.bounds.height();
        // The last argument makes the popup focusable, so it takes key input such as Back while it
        // is shown.
        final PopupWindow window = new PopupWindow(view, width, height, true);

        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        ArrayList<Calendar> years = new ArrayList<Calendar>();
        // Newest year first, down to minYear inclusive; if minYear is above this year the list is
        // empty. Each row is 1 January of its year, because only YEAR is read from it.
        for (int year = thisYear; year >= params.minYear; year--) {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(year, 0, 1);
            years.add(c);
        }
        ArrayList<Calendar> months = new ArrayList<Calendar>();
        // Month rows use year 2000 and day 1; only MONTH is copied out, 0 for January through 11.
        for (int month = 0; month < 12; month++) {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(2000, month, 1);
            months.add(c);
        }
        bind((ListView) view.findViewById(R.id.kt_dateselector_year), years, params.yearFormat, "yyyy",
                Calendar.YEAR);
        bind((ListView) view.findViewById(R.id.kt_dateselector_month), months, params.monthFormat, "MM",
                Calendar.MONTH);
        dayList = (ListView) view.findViewById(R.id.kt_dateselector_day);
        fillDays();
        view.findViewById(R.id.kt_dateselector_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                window.dismiss();
                // obj is a new Date built from picked's millis, so later taps do not change a Date
                // already sent.
                handler.sendMessage(handler.obtainMessage(MSG_DATE_SELECTED, new Date(picked.getTimeInMillis())));
            }
        });
        // Centred in the anchor's window and moved down by offsetY pixels.
        window.showAtLocation(params.anchorView, Gravity.CENTER, 0, params.offsetY);
    }

    private void fillDays() {
        // getActualMaximum gives the length of the month picked holds, such as 29 for February of
        // a leap year; a held day past that length is cut back to the last day.
        int days = picked.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (picked.get(Calendar.DAY_OF_MONTH) > days) {
            picked.set(Calendar.DAY_OF_MONTH, days);
        }
        ArrayList<Calendar> list = new ArrayList<Calendar>();
        for (int day = 1; day <= days; day++) {
            Calendar c = Calendar.getInstance();
            c.clear();
            // Day rows sit in January 2000, which has 31 days, so every day from 1 to 31 exists;
            // only DAY_OF_MONTH is copied out.
            c.set(2000, 0, day);
            list.add(c);
        }
        bind(dayList, list, params.dayFormat, "dd", Calendar.DAY_OF_MONTH);
    }

    private void bind(ListView list, final ArrayList<Calendar> values, SimpleDateFormat format, String pattern,
            final int field) {
        // With no format given, the pattern is used; for example "MM" shows the months as 01 to
        // 12.
        final SimpleDateFormat shown = format != null ? format : new SimpleDateFormat(pattern);
        list.setAdapter(new ArrayAdapter<Calendar>(context, params.itemLayoutId, R.id.kt_dateselector_item_text, values) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates or reuses the row; its text is then replaced, since the
                // adapter alone would show Calendar.toString.
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(R.id.kt_dateselector_item_text))
                        .setText(shown.format(values.get(position).getTime()));
                return row;
            }
        });
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Copies just this list's field from the row; for example, tapping the 2010 row
                // sets YEAR to 2010 and leaves month and day as they were.
                picked.set(field, values.get(position).get(field));
                if (field != Calendar.DAY_OF_MONTH) {
                    fillDays();
                }
            }
        });
    }
}
