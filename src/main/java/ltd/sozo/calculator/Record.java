/*
 * Mutable row that SQLiteDbHelper.queryOrderGroup creates for each day or month and fills in
 * place, counts first and texts after all orders are seen.
 */
package ltd.sozo.calculator;

/**
 * One grouped row: _value1 is midnight of its day (or of the first of its month) in ms, _value2
 * the order count, _value3 the summed cents; _column1 to _column3 are the texts shown.
 */
public class Record {
    public long _value1;
    public long _value2;
    public long _value3;
    public String _column1;
    public String _column2;
    public String _column3;
}
