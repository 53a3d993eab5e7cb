/*
 * Opens the local orders database and answers the statistics queries against it.
 * queryOrderByCalendar returns the orders in a time range sorted by time, optionally only one pay
 * type. queryOrderGroup walks that same sorted list and folds each run of orders sharing a day or
 * month into one Record, then formats the count and sum texts. The grouping depends on the sort
 * order of the first query.
 */
package ltd.sozo.calculator;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The shop's orders on this phone: number, mark, pay type (a StatActivity.PayType ordinal), time
 * in ms and money in cents.
 */
public class SQLiteDbHelper extends SQLiteOpenHelper {
    public SQLiteDbHelper(Context context) {
        // Database file name and schema version 1; onCreate builds the table the first time the
        // file is opened.
        super(context, "calculator.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // oid is the primary key, so inserting a second order with the same number fails instead
        // of adding a row.
        db.execSQL("CREATE TABLE orders (oid TEXT PRIMARY KEY, mark TEXT, paytype INTEGER, datetime INTEGER, money INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // The orders from `from` to `to`, oldest first, only those of payType unless it is ALL.
    public ArrayList<Order> queryOrderByCalendar(Calendar from, Calendar to, StatActivity.PayType payType) {
        // BETWEEN includes both ends, so an order at exactly from's or to's millisecond is
        // counted.
        String sql = "SELECT oid, mark, paytype, datetime, money FROM orders WHERE datetime BETWEEN ? AND ?";
        // rawQuery takes only string arguments, so the millisecond bounds are passed as text.
        String[] args = {String.valueOf(from.getTimeInMillis()), String.valueOf(to.getTimeInMillis())};
        if (payType != StatActivity.PayType.ALL) {
            sql += " AND paytype = ?";
            // The pay type is matched by its ordinal, so the order of StatActivity.PayType's
            // constants decides which stored rows match.
            args = new String[]{args[0], args[1], String.valueOf(payType.ordinal())};
        }
        ArrayList<Order> list = new ArrayList<>();
        // Sorting by datetime is what lets queryOrderGroup fold neighbouring orders into one
        // Record.
        Cursor cursor = getReadableDatabase().rawQuery(sql + " ORDER BY datetime", args);
        while (cursor.moveToNext()) {
            // Column indexes follow the SELECT list: oid, mark, paytype, datetime, money.
            list.add(new Order(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getLong(3), cursor.getInt(4)));
        }
        cursor.close();
        return list;
    }

    // A Record for each day that has orders.
    public ArrayList<Record> queryOrderGroupByDay(Calendar from, Calendar to) {
        return queryOrderGroup(from, to, false, "yyyy年MM月dd日");
    }

    // A Record for each month that has orders.
    public ArrayList<Record> queryOrderGroupByMonth(Calendar from, Calendar to) {
        return queryOrderGroup(from, to, true, "yyyy年MM月");
    }

    // The orders come oldest first, so those of one day or month follow one another.
    private ArrayList<Record> queryOrderGroup(Calendar from, Calendar to, boolean byMonth, String fmtDate) {
        ArrayList<Record> list = new ArrayList<>();
        Record record = null;
        // One Calendar reused for every order, in the default time zone, so the day keys are local
        // midnights.
        Calendar start = Calendar.getInstance();
        for (Order order : queryOrderByCalendar(from, to, StatActivity.PayType.ALL)) {
            start.setTimeInMillis(order._datetime);
            if (byMonth) {
                // For months the day is moved to the 1st first, so every order of a month shares
                // one key.
                start.set(Calendar.DAY_OF_MONTH, 1);
            }
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            // Orders at 08:00 and 12:00 of one day give the same midnight and add to one Record;
            // an order on the next day starts a new one. Because the input is sorted, a key never
            // comes back once it has been left.
            if (record == null || record._value1 != start.getTimeInMillis()) {
                record = new Record();
                record._value1 = start.getTimeInMillis();
                record._column1 = StatActivity.stampToDate(record._value1, fmtDate);
                list.add(record);
            }
            record._value2++;
            // Cents are summed in a long, so a month or year total is not limited to int.
            record._value3 += order._money;
        }
        // Texts are built only after all orders are counted, since the counts are not final before
        // then.
        for (Record total : list) {
            total._column2 = total._value2 + "笔";
            // Locale.CHINA fixes the decimal mark; 2030 cents gives ¥ 20.30.
            total._column3 = String.format(Locale.CHINA, "¥ %.2f", total._value3 / 100.0f);
        }
        return list;
    }
}
