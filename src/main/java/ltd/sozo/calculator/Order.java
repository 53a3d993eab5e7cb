/*
 * Value holder that SQLiteDbHelper fills from one row of the orders table, its constructor taking
 * the columns in the order they are selected.
 */
package ltd.sozo.calculator;

/**
 * One order: its number, mark, pay type (a StatActivity.PayType ordinal), time in ms and money in
 * cents.
 */
public class Order {
    public String _id;
    public String _mark;
    public int _paytype;
    public long _datetime;
    public int _money;

    public Order(String id, String mark, int paytype, long datetime, int money) {
        _id = id;
        _mark = mark;
        _paytype = paytype;
        _datetime = datetime;
        _money = money;
    }
}
