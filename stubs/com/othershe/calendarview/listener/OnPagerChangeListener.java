// Stand-in for the calendar view library com.othershe.calendarview, which no registry serves.
package com.othershe.calendarview.listener;

public interface OnPagerChangeListener {
    // date: {year, month 1-12, day} of the page now shown
    void onPagerChanged(int[] date);
}
