/*
 * Drives the statistics screen against the phone's own orders table: orders are inserted straight
 * into the database, the activity is opened, and the rows, count, total and date button are read
 * through Screen. The tests cover which orders each of the day, month and year views includes, the
 * pay filter, tapping a grouped row to open its period, stepping with prev and next, choosing a
 * date in the calendar dialog, and reloading by pulling the list down. Inserts must come before
 * open() for the first query to see them, except in the pull test, which relies on the reload.
 */
package ltd.sozo.calculator;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The statistics screen on the phone's own database, driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class StatActivityTest {
    /**
     * Fixed once per test, so every expected text is built from the same day.
     */
    private final Calendar today = Calendar.getInstance();

    /**
     * Writes straight into the table with mark left NULL; insert reports a duplicate oid by its
     * return value rather than by throwing.
     */
    private static void order(String id, int payType, Calendar time, int cents) {
        ContentValues values = new ContentValues();
        values.put("oid", id);
        values.put("paytype", payType);
        values.put("datetime", time.getTimeInMillis());
        values.put("money", cents);
        Global.dbHelper.getWritableDatabase().insert("orders", null, values);
    }

    // day at h:m:s.ms, another day of it when dayOfMonth is given
    private static Calendar at(Calendar day, int dayOfMonth, int h, int m, int s, int ms) {
        // Cloned so the caller's Calendar is left unchanged.
        Calendar time = (Calendar) day.clone();
        if (dayOfMonth > 0) {
            // The day is set before the time fields; at(today, 1, 9, 0, 0, 0) is 09:00 on the 1st
            // of today's month, and 0 keeps the day.
            time.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        }
        time.set(Calendar.HOUR_OF_DAY, h);
        time.set(Calendar.MINUTE, m);
        time.set(Calendar.SECOND, s);
        time.set(Calendar.MILLISECOND, ms);
        return time;
    }

    private static StatActivity open() {
        return Robolectric.buildActivity(StatActivity.class).setup().get();
    }

    // The first view under root that shows text.
    private static View find(View root, String text) {
        // Depth-first, so the first match in child order wins; null when no view shows the text.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String dayButton(Calendar day) {
        // The day view's date button text: year, a line break, then month and day without zero
        // padding.
        return day.get(Calendar.YEAR) + "年\n" + (day.get(Calendar.MONTH) + 1) + "月" + day.get(Calendar.DAY_OF_MONTH) + "日";
    }

    @Test
    public void dayViewListsTheDaysOrdersAndTotals() {
        // Orders at today's first millisecond and at 23:59:59.999 are included; the one at
        // tomorrow's midnight is not.
        order("A1", 0, at(today, 0, 0, 0, 0, 0), 1230);
        order("W1", 1, at(today, 0, 12, 0, 5, 0), 800);
        order("M1", 2, at(today, 0, 23, 59, 59, 999), 650);
        Calendar tomorrow = at(today, 0, 0, 0, 0, 0);
        tomorrow.add(Calendar.DATE, 1);
        order("T1", 0, tomorrow, 100);
        StatActivity stat = open();
        // Sorted by time; pay types 0, 1 and 2 each show their own name in the second column.
        assertEquals(asList("A1 | 支付宝 | 00:00:00 | ¥ 12.30", "W1 | 微信 | 12:00:05 | ¥ 8.00", "M1 | 现金 | 23:59:59 | ¥ 6.50"),
                Screen.rows(stat));
        assertEquals("共3笔账单", Screen.text(stat, R.id.tv_count));
        // 1230 + 800 + 650 = 2680 cents, shown as 26.8.
        assertEquals("合计：26.8元", Screen.text(stat, R.id.tv_total));
    }

    @Test
    public void payFilterShowsOnePayTypeInDayViewOnly() {
        order("A1", 0, at(today, 0, 8, 0, 0, 0), 1230);
        order("W1", 1, at(today, 0, 9, 0, 0, 0), 800);
        order("M1", 2, at(today, 0, 10, 0, 0, 0), 650);
        StatActivity stat = open();
        // In the day view the menu has three view items followed by three pay items.
        assertEquals(asList("按年统计", "按月统计", "按日统计", "只看支付宝", "只看微信", "看所有支付"), Screen.items(Screen.menu(stat)));
        Screen.pick(stat, "只看支付宝");
        assertEquals(asList("A1 | 支付宝 | 08:00:00 | ¥ 12.30"), Screen.rows(stat));
        Screen.pick(stat, "只看微信");
        assertEquals(asList("W1 | 微信 | 09:00:00 | ¥ 8.00"), Screen.rows(stat));
        // 800 cents shows as 8, with no decimals.
        assertEquals("合计：8元", Screen.text(stat, R.id.tv_total));
        Screen.pick(stat, "看所有支付");
        assertEquals(3, Screen.rows(stat).size());
        Screen.pick(stat, "按月统计");
        // Outside the day view only the three view items are offered.
        assertEquals(asList("按年统计", "按月统计", "按日统计"), Screen.items(Screen.menu(stat)));
    }

    @Test
    public void monthViewListsDaysAndOpensTheDayTapped() {
        Calendar first = at(today, 1, 9, 0, 0, 0);
        // The last millisecond of today's month's last day, so the month's end is included.
        Calendar last = at(today, today.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59, 999);
        order("F1", 0, first, 1000);
        order("F2", 1, at(first, 0, 10, 0, 0, 0), 250);
        order("L1", 2, last, 4500);
        // The first moment of next month must not be counted.
        Calendar nextMonth = at(today, 1, 0, 0, 0, 0);
        nextMonth.add(Calendar.MONTH, 1);
        order("N1", 2, nextMonth, 99);
        StatActivity stat = open();
        Screen.pick(stat, "按月统计");
        // The legend row is read as the children of tv_id's parent.
        assertEquals("日期 | 账单数量 | 总金额", Screen.texts((View) stat.findViewById(R.id.tv_id).getParent()));
        assertEquals(today.get(Calendar.YEAR) + "年" + (today.get(Calendar.MONTH) + 1) + "月", Screen.text(stat, R.id.bt_date));
        // The 1st sums 1000 + 250 = 1250 cents over 2 orders; the last day has 4500 cents over 1.
        assertEquals(asList(StatActivity.stampToDate(first.getTimeInMillis(), "yyyy年MM月dd日") + " | 2笔 | ¥ 12.50", StatActivity.stampToDate(last.getTimeInMillis(), "yyyy年MM月dd日") + " | 1笔 | ¥ 45.00"),
                Screen.rows(stat));
        assertEquals("共3笔账单", Screen.text(stat, R.id.tv_count));
        // 1250 + 4500 = 5750 cents, shown as 57.5.
        assertEquals("合计：57.5元", Screen.text(stat, R.id.tv_total));

        // Position 0 is the header, so MyListViewUtils.performItemClick returns false before any
        // listener runs.
        stat.lvStat.performItemClick(null, 0, 0); // the header row: nothing happens
        assertEquals(2, Screen.rows(stat).size());
        // Position 2 is the second data row, the last day, because the header takes position 0.
        stat.lvStat.performItemClick(null, 2, 2);
        assertEquals(dayButton(last), Screen.text(stat, R.id.bt_date));
        assertEquals(asList("L1 | 现金 | 23:59:59 | ¥ 45.00"), Screen.rows(stat));
        // The legend changes back to the day view's columns.
        assertEquals("账单编号 | 方式 | 时间 | 金额", Screen.texts((View) stat.findViewById(R.id.tv_id).getParent()));
    }

    @Test
    public void yearViewListsMonthsAndOpensTheMonthTapped() {
        // January 1 at 00:00 of this year, the start of the year view's range.
        Calendar january = at(today, 1, 0, 0, 0, 0);
        january.set(Calendar.MONTH, Calendar.JANUARY);
        // Day 31 is set while the month is still January, then the month becomes December, giving
        // December 31 at 23:59:59.999.
        Calendar december = at(january, 31, 23, 59, 59, 999);
        december.set(Calendar.MONTH, Calendar.DECEMBER);
        order("J1", 0, january, 300);
        order("J2", 0, at(january, 20, 8, 0, 0, 0), 700);
        order("D1", 1, december, 2000);
        Calendar lastYear = (Calendar) december.clone();
        lastYear.add(Calendar.YEAR, -1);
        // The same moment a year earlier falls outside this year and is not counted.
        order("Y1", 1, lastYear, 5);
        StatActivity stat = open();
        Screen.pick(stat, "按年统计");
        assertEquals(today.get(Calendar.YEAR) + "年", Screen.text(stat, R.id.bt_date));
        assertEquals(asList(StatActivity.stampToDate(january.getTimeInMillis(), "yyyy年MM月") + " | 2笔 | ¥ 10.00", StatActivity.stampToDate(december.getTimeInMillis(), "yyyy年MM月") + " | 1笔 | ¥ 20.00"),
                Screen.rows(stat));
        // 300 + 700 + 2000 = 3000 cents, shown as 30.
        assertEquals("合计：30元", Screen.text(stat, R.id.tv_total));
        // Position 1 is the first data row, January.
        stat.lvStat.performItemClick(null, 1, 1);
        assertEquals(today.get(Calendar.YEAR) + "年1月", Screen.text(stat, R.id.bt_date));
        // January's month view: one order on the 1st and one on the 20th.
        assertEquals(asList(StatActivity.stampToDate(january.getTimeInMillis(), "yyyy年MM月dd日") + " | 1笔 | ¥ 3.00", StatActivity.stampToDate(at(january, 20, 0, 0, 0, 0).getTimeInMillis(), "yyyy年MM月dd日") + " | 1笔 | ¥ 7.00"),
                Screen.rows(stat));
    }

    @Test
    public void prevAndNextStepByThePeriod() {
        Calendar yesterday = at(today, 0, 12, 0, 0, 0);
        yesterday.add(Calendar.DATE, -1);
        order("Y1", 0, yesterday, 100);
        StatActivity stat = open();
        // prev moves the day view one day back, onto yesterday's order.
        stat.findViewById(R.id.bt_prev).performClick();
        assertEquals(dayButton(yesterday), Screen.text(stat, R.id.bt_date));
        assertEquals(asList("Y1 | 支付宝 | 12:00:00 | ¥ 1.00"), Screen.rows(stat));
        stat.findViewById(R.id.bt_next).performClick();
        // Two steps forward from yesterday end on tomorrow, which has no orders.
        stat.findViewById(R.id.bt_next).performClick();
        Calendar tomorrow = (Calendar) today.clone();
        tomorrow.add(Calendar.DATE, 1);
        assertEquals(dayButton(tomorrow), Screen.text(stat, R.id.bt_date));
        assertTrue(Screen.rows(stat).isEmpty());

        Screen.pick(stat, "按月统计");
        Calendar month = (Calendar) tomorrow.clone();
        // The month view keeps the chosen day's month, so one next step lands a month after
        // tomorrow's month.
        month.add(Calendar.MONTH, 1);
        stat.findViewById(R.id.bt_next).performClick();
        assertEquals(month.get(Calendar.YEAR) + "年" + (month.get(Calendar.MONTH) + 1) + "月", Screen.text(stat, R.id.bt_date));
        Screen.pick(stat, "按年统计");
        stat.findViewById(R.id.bt_prev).performClick();
        // In the year view prev steps back one whole year.
        assertEquals((month.get(Calendar.YEAR) - 1) + "年", Screen.text(stat, R.id.bt_date));
    }

    @Test
    public void calendarDialogPicksADayOrAPagedMonth() {
        Calendar tenth = at(today, 10, 9, 30, 0, 0);
        order("X1", 1, tenth, 4200);
        StatActivity stat = open();
        stat.findViewById(R.id.bt_date).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        stat.findViewById(R.id.bt_date).performClick();
        // A second click while the dialog is showing brings back the same dialog instead of making
        // a new one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        // The dialog's title shows today's year and month.
        assertEquals(StatActivity.stampToDate(today.getTimeInMillis(), "yyyy年MM月"), ((TextView) dialog.findViewById(R.id.date)).getText().toString());
        // Tapping the cell that shows 10 picks the 10th of the shown month.
        find(dialog.findViewById(R.id.calendar), "10").performClick();
        // Runs queued work so that the dismissal and the reload have finished.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(dayButton(tenth), Screen.text(stat, R.id.bt_date));
        assertEquals(asList("X1 | 微信 | 09:30:00 | ¥ 42.00"), Screen.rows(stat));

        stat.findViewById(R.id.bt_date).performClick();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.bt_last).performClick();
        dialog.findViewById(R.id.bt_last).performClick();
        // Two steps back and one forward leave the dialog a month before today's month.
        dialog.findViewById(R.id.bt_next).performClick();
        Calendar paged = at(today, 1, 0, 0, 0, 0);
        paged.add(Calendar.MONTH, -1);
        assertEquals(paged.get(Calendar.YEAR) + "年" + (paged.get(Calendar.MONTH) + 1) + "月", ((TextView) dialog.findViewById(R.id.date)).getText().toString());
        // Cancelling after paging is expected to select the 1st of the month the dialog shows.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dayButton(paged), Screen.text(stat, R.id.bt_date));
        assertTrue(Screen.rows(stat).isEmpty());
        stat.findViewById(R.id.bt_date).performClick();
        // After a cancel the next click builds a new dialog.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void pullingTheListDownReloadsAfterHalfASecond() {
        // Opened before the order exists, so the first list is empty and only the reload can show
        // it.
        StatActivity stat = open();
        order("A1", 0, at(today, 0, 8, 0, 0, 0), 1230);
        long now = SystemClock.uptimeMillis();
        // Down at y=10, then move and up at y=300: a drag of 290 px, past 60 dp at any density
        // below about 4.8.
        for (int[] touch : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}}) {
            stat.lvStat.dispatchTouchEvent(MotionEvent.obtain(now, now, touch[0], 50, touch[1], 0));
        }
        // The header is position 0 of the list's own adapter.
        View header = stat.lvStat.getAdapter().getView(0, null, stat.lvStat);
        assertEquals("正在加载…", Screen.texts(header));
        // After 499 ms the reload has not run yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertTrue(Screen.rows(stat).isEmpty());
        // At 500 ms the reload has run and shows the new order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(asList("A1 | 支付宝 | 08:00:00 | ¥ 12.30"), Screen.rows(stat));
        // loadComplete has hidden the header's text again, so it reads as empty.
        assertEquals("", Screen.texts(header));
    }
}
