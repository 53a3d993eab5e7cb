// Stand-in for the calendar view library com.othershe.calendarview, which no registry serves: a day
// of the calendar.
package com.othershe.calendarview.bean;

public class DateBean {
    private final int[] solar;

    public DateBean(int[] solar) {
        this.solar = solar;
    }

    // {year, month 1-12, day}
    public int[] getSolar() {
        return solar;
    }
}
