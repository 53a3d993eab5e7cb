// Stand-in for the calendar view library com.othershe.calendarview, which no registry serves: one
// month page of day cells, Sunday first, that turns a month at a time and reports the day tapped.
package com.othershe.calendarview.weiget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.othershe.calendarview.bean.DateBean;
import com.othershe.calendarview.listener.OnPagerChangeListener;
import com.othershe.calendarview.listener.OnSingleChooseListener;

import java.util.Calendar;
import java.util.Locale;

public class CalendarView extends LinearLayout {
    private static final String[] WEEK = {"日", "一", "二", "三", "四", "五", "六"};
    private int[] page;           // {year, month 1-12} of the page shown
    private int[] chosen;         // {year, month 1-12, day} marked chosen
    private String startDate;     // "yyyy.MM" of the first page that may show, null: no bound
    private String endDate;       // "yyyy.MM" of the last page that may show, null: no bound
    private OnPagerChangeListener pagerChangeListener;
    private OnSingleChooseListener singleChooseListener;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public CalendarView setStartEndDate(String startDate, String endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        return this;
    }

    // "yyyy.MM": the page first shown
    public CalendarView setInitDate(String date) {
        page = parse(date);
        return this;
    }

    // "yyyy.MM.dd": the day marked chosen
    public CalendarView setSingleDate(String date) {
        chosen = parse(date);
        return this;
    }

    public void setOnPagerChangeListener(OnPagerChangeListener listener) {
        pagerChangeListener = listener;
    }

    public void setOnSingleChooseListener(OnSingleChooseListener listener) {
        singleChooseListener = listener;
    }

    // Builds the page: a row of weekdays, then the weeks with the month's days.
    public void init() {
        removeAllViews();
        Calendar first = Calendar.getInstance();
        first.clear();
        first.set(page[0], page[1] - 1, 1);
        int blanks = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int days = first.getActualMaximum(Calendar.DAY_OF_MONTH);
        LinearLayout week = null;
        for (int i = -7; i < (blanks + days + 6) / 7 * 7; i++) {
            if (i % 7 == 0) {
                week = new LinearLayout(getContext());
                addView(week);
            }
            TextView cell = new TextView(getContext());
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(0, 16, 0, 16);
            final int day = i - blanks + 1;
            if (i < 0) {
                cell.setText(WEEK[i + 7]);
                cell.setTextColor(Color.GRAY);
            } else if (day >= 1 && day <= days) {
                cell.setText(String.valueOf(day));
                if (chosen != null && chosen[0] == page[0] && chosen[1] == page[1] && chosen[2] == day) {
                    cell.setBackgroundColor(0xFF1565C0);
                    cell.setTextColor(Color.WHITE);
                }
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        chosen = new int[]{page[0], page[1], day};
                        init();
                        if (singleChooseListener != null) {
                            singleChooseListener.onSingleChoose(view, new DateBean(chosen));
                        }
                    }
                });
            }
            week.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void lastMonth() {
        turn(-1);
    }

    public void nextMonth() {
        turn(1);
    }

    // Shows the page `months` away, within the bounds, and reports its first day.
    private void turn(int months) {
        Calendar target = Calendar.getInstance();
        target.clear();
        target.set(page[0], page[1] - 1 + months, 1);
        int[] next = {target.get(Calendar.YEAR), target.get(Calendar.MONTH) + 1};
        String key = String.format(Locale.US, "%04d.%02d", next[0], next[1]);
        if ((startDate != null && key.compareTo(startDate) < 0) || (endDate != null && key.compareTo(endDate) > 0)) {
            return;
        }
        page = next;
        init();
        if (pagerChangeListener != null) {
            pagerChangeListener.onPagerChanged(new int[]{page[0], page[1], 1});
        }
    }

    private static int[] parse(String date) {
        String[] parts = date.split("\\.");
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.parseInt(parts[i]);
        }
        return values;
    }
}
