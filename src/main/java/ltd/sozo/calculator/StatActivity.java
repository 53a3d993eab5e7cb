/*
 * Shows order statistics for one day, month or year, chosen with a date button, prev/next buttons,
 * a calendar dialog, a pop-up menu or a tap on a summary row. Each of these edits the shared
 * mCalendar, mStatPer or mPayType, refreshes the button and header text, and calls queryOrder
 * again. queryOrder reads the local database when the stored "boxes" value is empty; otherwise it
 * posts to the server, and the reply is parsed into lsOrder or lsRecord on the UI thread. Replies
 * to queries that a newer one has superseded are dropped. lvStatPer records which period the
 * loaded list belongs to, and StatListAdapter reads it to pick the list and the row layout.
 */
package ltd.sozo.calculator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.othershe.calendarview.bean.DateBean;
import com.othershe.calendarview.listener.OnPagerChangeListener;
import com.othershe.calendarview.listener.OnSingleChooseListener;
import com.othershe.calendarview.weiget.CalendarView;
import com.xyzlf.poplib.PopCommon;
import com.xyzlf.poplib.PopModel;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click, row-tap and load-more listener. All state is read and written on the UI
 * thread, except the network callbacks, which hand their results back through runOnUiThread.
 */
public class StatActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, MyListViewUtils.LoadListener {
    /**
     * Ordinals double as the stored pay type codes: ALIPAY is 0, WECHAT 1, MONEY 2 and ALL 3.
     * payTypeToStr and the server parsing depend on this order, so inserting or reordering
     * constants changes the meaning of saved data.
     */
    public enum PayType {ALIPAY, WECHAT, MONEY, ALL}
    private enum StatObject {ORDER, GOODS}
    private enum StatPeriod {DAY, MONTH, YEAR}
    /**
     * Static, so it is read once when the class is initialized; a server address stored later is
     * not seen by new instances of the activity.
     */
    static String server = AbSharedUtil.getString(Global.mContext, "server");
    /**
     * Per-order rows for a day listing; each Order's money is in cents.
     */
    private ArrayList<Order> lsOrder = new ArrayList<>();
    /**
     * Per-day or per-month summary rows: _value1 is the start timestamp, _value2 the order count,
     * _value3 the total in cents, and _column1 to _column3 their display strings.
     */
    private ArrayList<Record> lsRecord = new ArrayList<>();
    private SQLiteDbHelper dbHelper = Global.dbHelper;
    private StatObject mStatObj = StatObject.ORDER;
    private StatPeriod mStatPer = StatPeriod.DAY;
    private PayType mPayType = PayType.ALL;
    private Calendar mCalendar;
    /**
     * Guards against opening a second calendar dialog; it is reset only in the dialog's dismiss
     * listener.
     */
    private boolean mCalendarDiagShown = false;
    MyListViewUtils lvStat = null;
    StatListAdapter adapter = null;
    /**
     * Period of the data now held in lsOrder or lsRecord, as opposed to mStatPer, which is the
     * period the user last picked. It changes only when a list is installed, so while a server
     * reply is pending the adapter still reads the list that matches the rows on screen.
     */
    private StatPeriod lvStatPer = StatPeriod.DAY;
    // Counts the server queries. Only the reply to the latest one is put in place.
    private int mQueryId = 0;

    /**
     * Read once per activity instance. alipay and wechat are sent to the server only when they are
     * not "0", and an empty boxes value selects the local database.
     */
    String phone = AbSharedUtil.getString(Global.mContext, "phone");
    String alipay = AbSharedUtil.getString(Global.mContext, "alipay");
    String wechat = AbSharedUtil.getString(Global.mContext, "wechat");
    String boxes = AbSharedUtil.getString(Global.mContext, "boxes");

    /**
     * Wires the list and the five buttons, then loads the current day, because mCalendar starts at
     * now and mStatPer at DAY.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stat);
        lvStat = findViewById(R.id.lv_stat);
        adapter = new StatListAdapter();
        lvStat.setAdapter(adapter);
        lvStat.setOnItemClickListener(this);
        lvStat.setInteface(this);

        findViewById(R.id.tv_back).setOnClickListener(this);
        findViewById(R.id.tv_filter).setOnClickListener(this);
        findViewById(R.id.bt_date).setOnClickListener(this);
        findViewById(R.id.bt_prev).setOnClickListener(this);
        findViewById(R.id.bt_next).setOnClickListener(this);

        mCalendar = Calendar.getInstance();
        updateDateButtonText();
        queryOrder();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Drill-down uses lvStatPer, the period of the rows actually shown, not the newly picked
        // one. Tapping a row in a year listing opens that month; tapping a row in a month listing
        // opens that day. Day rows do nothing.
        if (mStatObj == StatObject.ORDER) {
            switch (lvStatPer) {
                case DAY:
                    break;
                case MONTH:
                    // The list position is one greater than the lsRecord index, so tapping
                    // position 3 reads lsRecord.get(2). _value1 is the row's start time, so
                    // mCalendar moves to that day before switching to the DAY period.
                    Record record_month = lsRecord.get(position - 1);
                    mCalendar.setTimeInMillis(record_month._value1);
                    mStatPer = StatPeriod.DAY;
                    updateListHeaderText();
                    updateDateButtonText();
                    if (mStatObj == StatObject.ORDER) {
                        queryOrder();
                    }
                    else if (mStatObj == StatObject.GOODS) {
                        queryOrderGoods();
                    }
                    break;
                case YEAR:
                    // Same offset as the month case; _value1 here is the first instant of the
                    // tapped month, and the period becomes MONTH, so the query covers that whole
                    // month.
                    Record record_year = lsRecord.get(position - 1);
                    mCalendar.setTimeInMillis(record_year._value1);
                    mStatPer = StatPeriod.MONTH;
                    updateListHeaderText();
                    updateDateButtonText();
                    if (mStatObj == StatObject.ORDER) {
                        queryOrder();
                    }
                    else if (mStatObj == StatObject.GOODS) {
                        queryOrderGoods();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving by the back key also starts MainActivity, after super has finished this
        // activity.
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    public void onClick(View view) {
        switch(view.getId())
        {
            case R.id.tv_back:
                startActivity(new Intent(this, MainActivity.class));
                this.finish();
                break;

            case R.id.tv_filter:
                showMenuPop(view);
                break;

            case R.id.bt_date:
                showCalendarDialog(mCalendar);
                break;

            case R.id.bt_prev:
                switch (mStatPer) {
                    case DAY:
                        // Calendar.add carries over into larger fields, so stepping back one day
                        // from the first of a month lands on the last day of the previous month.
                        mCalendar.add(Calendar.DATE, -1);
                        break;
                    case MONTH:
                        mCalendar.add(Calendar.MONTH, -1);
                        break;
                    case YEAR:
                        mCalendar.add(Calendar.YEAR, -1);
                        break;
                }
                updateDateButtonText();
                if (mStatObj == StatObject.ORDER) {
                    queryOrder();
                }
                else if (mStatObj == StatObject.GOODS) {
                    queryOrderGoods();
                }
                break;

            case R.id.bt_next:
                switch (mStatPer) {
                    case DAY:
                        // Calendar.add also clamps the day: one month forward from the 31st lands
                        // on the last day of a shorter month, such as the 30th, and later steps
                        // continue from that day.
                        mCalendar.add(Calendar.DATE, 1);
                        break;
                    case MONTH:
                        mCalendar.add(Calendar.MONTH, 1);
                        break;
                    case YEAR:
                        mCalendar.add(Calendar.YEAR, 1);
                        break;
                }
                updateDateButtonText();
                if (mStatObj == StatObject.ORDER) {
                    queryOrder();
                }
                else if (mStatObj == StatObject.GOODS) {
                    queryOrderGoods();
                }
                break;
        }
    }

    @Override
    public void onLoad() {
        // Reloads after a 500 ms delay on the Handler's looper. The result reaches the list
        // through the same queryOrder path as every other refresh, which ends with loadComplete.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                queryOrder();
            }
        }, 500);
    }

    // 弹出menu图标弹窗(列表,滚动)
    private void showMenuPop(View viewMenu) {
        // data
        PopModel model1 = new PopModel();
        model1.setItemDesc("按年统计");
        PopModel model2 = new PopModel();
        model2.setItemDesc("按月统计");
        PopModel model3 = new PopModel();
        model3.setItemDesc("按日统计");
        PopModel model4 = new PopModel();
        model4.setItemDesc("只看支付宝");
        PopModel model5 = new PopModel();
        model5.setItemDesc("只看微信");
        PopModel model6 = new PopModel();
        model6.setItemDesc("看所有支付");
        List<PopModel> listMenu = new ArrayList<>();
        listMenu.add(model1);
        listMenu.add(model2);
        listMenu.add(model3);
        // The pay type filters are offered only in day view, since only the day query passes
        // mPayType; month and year queries ignore it.
        if (mStatPer == StatPeriod.DAY) {
            listMenu.add(model4);
            listMenu.add(model5);
            listMenu.add(model6);
        }

        PopCommon pop = new PopCommon(this, listMenu,
                new PopCommon.OnPopCommonListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        switch (i) {
                            case 0:
                                mStatPer = StatPeriod.YEAR;
                                break;
                            case 1:
                                mStatPer = StatPeriod.MONTH;
                                break;
                            case 2:
                                mStatPer = StatPeriod.DAY;
                                break;
                            case 3:
                                mPayType = PayType.ALIPAY;
                                break;
                            case 4:
                                mPayType = PayType.WECHAT;
                                break;
                            case 5:
                                mPayType = PayType.ALL;
                                break;
                        }
                        // Items 0 to 2 change the period, so the header labels and date button
                        // text must be rebuilt before the query for them to match the new rows.
                        if (i == 0 || i == 1 || i == 2) {
                            updateListHeaderText();
                            updateDateButtonText();
                            if (mStatObj == StatObject.ORDER) {
                                queryOrder();
                            }
                            else if (mStatObj == StatObject.GOODS) {
                                queryOrderGoods();
                            }
                        }
                        else if (i == 3 || i == 4 || i == 5) {
                            // A pay type change keeps the period and date, so only the order list
                            // is reloaded.
                            queryOrder();
                        }
                    }

                    @Override
                    public void onDismiss() {
                    }
                });

        pop.setShowAplhaWindow(false);
        // x offset is 18 dp converted to pixels; y offset is the anchor's height times 5/4 using
        // integer division, e.g. a 40 px anchor gives 40 / 4 * 5 = 50 px.
        pop.showPop(viewMenu, dp2px(getApplicationContext(), 18), viewMenu.getHeight() / 4 * 5);
    }

    private static int dp2px(Context context, float dipValue) {
        // Scales dp by the screen density and truncates toward zero: 18 dp at density 2.0 gives 36
        // px, and at 1.5 gives 27 px.
        float m = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * m);
    }

    // 弹出日期选择弹窗
    private void showCalendarDialog(Calendar calendar) {
        // A second tap while the dialog is open is ignored; the flag is cleared in onDismiss.
        if (mCalendarDiagShown) {
            return;
        } else {
            mCalendarDiagShown = true;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(StatActivity.this);
        View view = View.inflate(this, R.layout.dialog_calendar, null);
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();
        // Every dismissal, whether by picking a day or by closing the dialog, refreshes the button
        // and re-queries, because the listeners below edit the calendar in place.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mCalendarDiagShown = false;
                updateDateButtonText();
                if (mStatObj == StatObject.ORDER) {
                    queryOrder();
                }
                else if (mStatObj == StatObject.GOODS) {
                    queryOrderGoods();
                }
            }
        });
        // sdf1 selects the month page to open on, sdf2 the highlighted day, and sdf3 builds the
        // title label.
        final SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy.MM");
        final SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy.MM.dd");
        final SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy年MM月");

        final CalendarView calendarView = view.findViewById(R.id.calendar);
        final TextView date = view.findViewById(R.id.date);

        ImageButton bt_last = view.findViewById(R.id.bt_last);
        ImageButton bt_next = view.findViewById(R.id.bt_next);
        bt_last.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarView.lastMonth();
            }
        });

        bt_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarView.nextMonth();
            }
        });

        // calendar is mCalendar itself, not a copy, so the listeners below change the activity's
        // selected date directly.
        final Date now = calendar.getTime();
        date.setText(sdf3.format(now));
        calendarView.setStartEndDate(null, null).setInitDate(sdf1.format(now)).setSingleDate(sdf2.format(now)).init();

        calendarView.setOnPagerChangeListener(new OnPagerChangeListener() {
            @Override
            public void onPagerChanged(int[] date1) {
                date.setText(date1[0] + "年" + date1[1] + "月");
                // Calendar months are zero-based while the widget reports 1 to 12, hence the minus
                // one. Swiping to another month already moves the selected date, even if no day is
                // then tapped.
                calendar.set(Calendar.YEAR, date1[0]);
                calendar.set(Calendar.MONTH, date1[1] - 1);
                calendar.set(Calendar.DATE, date1[2]);
            }
        });
        calendarView.setOnSingleChooseListener(new OnSingleChooseListener() {
            @Override
            public void onSingleChoose(View view, DateBean date1) {
                // getSolar supplies year, month (1 to 12) and day in that order; dismiss() then
                // fires the dismiss listener, which re-runs the query.
                int[] d = date1.getSolar();
                date.setText(d[0] + "年" + d[1] + "月");
                calendar.set(Calendar.YEAR, d[0]);
                calendar.set(Calendar.MONTH, d[1] - 1);
                calendar.set(Calendar.DATE, d[2]);
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    // 更新统计列表
    private void onQueryOrderFinish(final ArrayList<Order> list, final int queryId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A reply to an earlier query holds another period or date than the one chosen
                // since, so it is dropped.
                if (queryId != mQueryId)
                    return;
                // Installing the list and lvStatPer together keeps the adapter's counts and rows
                // consistent. Detaching and re-attaching the adapter makes the list drop recycled
                // rows built for the other layout.
                lsOrder = list;
                lvStatPer = mStatPer;
                lvStat.setAdapter(null);
                lvStat.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                lvStat.loadComplete();
                updateListFooterText();
            }
        });
    }

    // 请求服务器查询订单
    private void requestQueryOrder(Calendar time1, Calendar time2, PayType pay) {
        // The counter is bumped before the early returns, so even a query that is never sent makes
        // any reply still in flight stale. In that case the list keeps its old rows.
        final int queryId = ++mQueryId;
        if (TextUtils.isEmpty(server) || TextUtils.isEmpty(phone))
            return;
        if (TextUtils.isEmpty(Global.mToken))
            return;
        String url = "https://" + server + "/calcQueryOrder";
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("start", sdf.format(time1.getTime()));
        params.put("end", sdf.format(time2.getTime()));
        params.put("payType", pay.toString());
        // The payment account values are sent only when set; "0" marks an unset one.
        if (!alipay.equals("0"))
        {
            params.put("alipay", alipay);
        }
        if (!wechat.equals("0"))
        {
            params.put("wechat", wechat);
        }
        // Every outcome (success, failure or a thrown exception) hands temp on, so the list is
        // replaced unless a newer query was sent. A parse error partway through keeps the orders
        // read before it.
        final ArrayList<Order> temp = new ArrayList<>();
        try {
            HttpsUtils.postData(this, 30000, url, HttpsUtils.mapToUrl(params), new HttpsUtils.CallBack() {
                @Override
                public void onSuccess(int responseCode, String obj) {
                    try {
                        JSONObject jsonResult = new JSONObject(obj);
                        if (jsonResult.has("orders")) {
                            JSONArray array = jsonResult.getJSONArray("orders");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonOrder = array.getJSONObject(i);
                                String strPayType = jsonOrder.getString("paytype");
                                // Any paytype string other than "alipay" or "wechat" counts as
                                // cash (MONEY).
                                PayType payType = PayType.MONEY;
                                switch (strPayType) {
                                    case "alipay":
                                        payType = PayType.ALIPAY;
                                        break;
                                    case "wechat":
                                        payType = PayType.WECHAT;
                                        break;
                                }
                                String oid = jsonOrder.getString("oid");
                                String mark = jsonOrder.getString("mark");
                                // createtime must parse as "yyyy-MM-dd HH:mm:ss" in the device's
                                // default time zone; a ParseException leaves the loop through the
                                // catch below.
                                long createtime = dateToStamp(jsonOrder.getString("createtime"));
                                int money = jsonOrder.getInt("money");
                                // The pay type is stored by ordinal and money in cents, e.g. a
                                // wechat order of 1250 becomes code 1 and shows as ¥ 12.50.
                                Order order = new Order(oid, mark, payType.ordinal(), createtime, money);
                                temp.add(order);
                            }
                        }
                    }
                    catch (Exception ex) {
                    }
                    onQueryOrderFinish(temp, queryId);
                }

                @Override
                public void onFailure(int responseCode, String ex) {
                    onQueryOrderFinish(temp, queryId);
                }
            });
        } catch (Exception e) {
            // A failure to post still delivers the (empty) temp list, so the rows of the previous
            // period are cleared rather than left on screen.
            Global.showTip("网络异常");
            onQueryOrderFinish(temp, queryId);
        }
    }

    // 更新统计列表
    private void onQueryOrderGroupFinish(final ArrayList<Record> list, final int queryId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (queryId != mQueryId)
                    return;
                lsRecord = list;
                lvStatPer = mStatPer;
                lvStat.setAdapter(null);
                lvStat.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                lvStat.loadComplete();
                updateListFooterText();
            }
        });
    }

    // 请求服务器查询分组
    private void requestQueryOrderGroup(Calendar time1, Calendar time2, String groupType) {
        // Same staleness rule as requestQueryOrder; both request kinds share mQueryId, so a newer
        // request of either kind makes an older reply stale.
        final int queryId = ++mQueryId;
        if (TextUtils.isEmpty(server) || TextUtils.isEmpty(phone))
            return;
        if (TextUtils.isEmpty(Global.mToken))
            return;
        String url = "https://" + server + "/calcQueryOrderGroup";
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("start", sdf.format(time1.getTime()));
        params.put("end", sdf.format(time2.getTime()));
        params.put("groupType", groupType);
        if (!alipay.equals("0"))
        {
            params.put("alipay", alipay);
        }
        if (!wechat.equals("0"))
        {
            params.put("wechat", wechat);
        }
        final ArrayList<Record> temp = new ArrayList<>();
        try {
            HttpsUtils.postData(this, 30000, url, HttpsUtils.mapToUrl(params), new HttpsUtils.CallBack() {
                @Override
                public void onSuccess(int responseCode, String obj) {
                    try {
                        JSONObject jsonResult = new JSONObject(obj);
                        if (jsonResult.has("record")) {
                            JSONArray array = jsonResult.getJSONArray("record");
                            for (int i = 0; i < array.length(); i++) {
                                Record record = new Record();
                                JSONObject jsonRecord = array.getJSONObject(i);
                                // time 长度 7 为月份, 10 为日期
                                String strTime = jsonRecord.getString("time");
                                // A seven-character "yyyy-MM" value is parsed as the first of that
                                // month at midnight, with its hyphen turned into 年 and 月 appended.
                                // A ten-character "yyyy-MM-dd" value is parsed as that day's
                                // midnight and labelled with 年, 月 and 日. Values of any other
                                // length leave _value1 and _column1 unset by this switch.
                                switch (strTime.length()) {
                                    case 7:
                                        record._value1 = dateToStamp(strTime + "-01 00:00:00");
                                        record._column1 = strTime.replaceFirst("-", "年") + "月";
                                        break;
                                    case 10:
                                        record._value1 = dateToStamp(strTime + " 00:00:00");
                                        record._column1 = strTime.replaceFirst("-", "年").replaceFirst("-", "月") + "日";
                                        break;
                                }
                                // The JSON keys are the server's literal aggregate column names;
                                // the count is read both as a number for the footer total and as
                                // text for the row label.
                                record._value2 = jsonRecord.getLong("COUNT(oid)");
                                record._column2 = jsonRecord.getString("COUNT(oid)") + "笔";
                                record._value3 = jsonRecord.getInt("SUM(money)");
                                // SUM(money) is in cents, e.g. 12345 shows as ¥ 123.45;
                                // Locale.CHINA fixes the decimal point as a dot.
                                float fValue = record._value3 / 100.0f;
                                record._column3 = String.format(Locale.CHINA, "¥ %.2f", fValue);
                                temp.add(record);
                            }
                        }
                    }
                    catch (Exception ex) {
                    }
                    onQueryOrderGroupFinish(temp, queryId);
                }

                @Override
                public void onFailure(int responseCode, String ex) {
                    // A failed request clears the summary list, the same way a failed order query
                    // does.
                    onQueryOrderGroupFinish(temp, queryId);
                }
            });
        } catch (Exception e) {
            Global.showTip("网络异常");
            onQueryOrderGroupFinish(temp, queryId);
        }
    }

    // 查询订单
    void queryOrder() {
        // The data source is chosen per query: an empty boxes value means the local SQLite
        // database, anything else the server.
        boolean bLocal = TextUtils.isEmpty(boxes);
        // Clones, so trimming the range to the period's bounds leaves mCalendar (and the date
        // button) untouched.
        Calendar time1 = (Calendar) mCalendar.clone();
        Calendar time2 = (Calendar) mCalendar.clone();
        switch (mStatPer) {
            case DAY:
                time1.set(Calendar.HOUR_OF_DAY, 0);
                time1.set(Calendar.MINUTE, 0);
                time1.set(Calendar.SECOND, 0);
                time1.set(Calendar.MILLISECOND, 0);
                // The range is inclusive on both ends, from 00:00:00.000 to 23:59:59.999 of the
                // selected day.
                time2.set(Calendar.HOUR_OF_DAY, 23);
                time2.set(Calendar.MINUTE, 59);
                time2.set(Calendar.SECOND, 59);
                time2.set(Calendar.MILLISECOND, 999);
                // The local path fills the list synchronously, without touching mQueryId; the
                // remote path fills it later through onQueryOrderFinish.
                if (bLocal) {
                    lsOrder = dbHelper.queryOrderByCalendar(time1, time2, mPayType);
                    lvStatPer = mStatPer;
                    lvStat.setAdapter(null);
                    lvStat.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    lvStat.loadComplete();
                }
                else
                    requestQueryOrder(time1, time2, mPayType);
                break;
            case MONTH:
                // The month's last day is read from time1 after its day is set, and both copies
                // share the same year and month, so the end is the 28th, 29th, 30th or 31st as
                // fits that month.
                int minDayOfMonth = time1.getActualMinimum(Calendar.DAY_OF_MONTH);
                time1.set(Calendar.DAY_OF_MONTH, minDayOfMonth);
                time1.set(Calendar.HOUR_OF_DAY, 0);
                time1.set(Calendar.MINUTE, 0);
                time1.set(Calendar.SECOND, 0);
                time1.set(Calendar.MILLISECOND, 0);
                int maxDayOfMonth = time1.getActualMaximum(Calendar.DAY_OF_MONTH);
                time2.set(Calendar.DAY_OF_MONTH, maxDayOfMonth);
                time2.set(Calendar.HOUR_OF_DAY, 23);
                time2.set(Calendar.MINUTE, 59);
                time2.set(Calendar.SECOND, 59);
                time2.set(Calendar.MILLISECOND, 999);
                if (bLocal) {
                    lsRecord = dbHelper.queryOrderGroupByDay(time1, time2);
                    lvStatPer = mStatPer;
                    lvStat.setAdapter(null);
                    lvStat.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    lvStat.loadComplete();
                }
                else
                    requestQueryOrderGroup(time1, time2, "day");
                break;
            case YEAR:
                // The range covers the whole calendar year.
                time1.set(Calendar.MONTH, Calendar.JANUARY);
                time1.set(Calendar.DAY_OF_MONTH, 1);
                time1.set(Calendar.HOUR_OF_DAY, 0);
                time1.set(Calendar.MINUTE, 0);
                time1.set(Calendar.SECOND, 0);
                time1.set(Calendar.MILLISECOND, 0);
                // December always has 31 days, so a fixed day number is enough for the year's end.
                time2.set(Calendar.MONTH, Calendar.DECEMBER);
                time2.set(Calendar.DAY_OF_MONTH, 31);
                time2.set(Calendar.HOUR_OF_DAY, 23);
                time2.set(Calendar.MINUTE, 59);
                time2.set(Calendar.SECOND, 59);
                time2.set(Calendar.MILLISECOND, 999);
                if (bLocal) {
                    lsRecord = dbHelper.queryOrderGroupByMonth(time1, time2);
                    lvStatPer = mStatPer;
                    lvStat.setAdapter(null);
                    lvStat.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    lvStat.loadComplete();
                }
                else
                    requestQueryOrderGroup(time1, time2, "month");
                break;
        }
        // The footer is refreshed here only for local data; remote results update it in their
        // finish callbacks once the list has arrived.
        if (bLocal) {
            updateListFooterText();
        }
    }

    // 查询商品
    void queryOrderGoods() {
    }

    // 列表适配器
    class StatListAdapter extends BaseAdapter {
        /**
         * Chooses the list by lvStatPer, the period the current data was loaded for, so a pending
         * query for another period never causes reads past the end of the wrong list.
         */
        @Override
        public int getCount() {
            int n = 0;
            if (mStatObj == StatObject.ORDER) {
                switch (lvStatPer) {
                    case DAY:
                        n = lsOrder.size();
                        break;
                    case MONTH:
                    case YEAR:
                        n = lsRecord.size();
                        break;
                }
            }
            else if (mStatObj == StatObject.GOODS) {
                switch (lvStatPer) {
                    case DAY:
                    case MONTH:
                    case YEAR:
                        n = lsRecord.size();
                        break;
                }
            }
            return n;
        }

        @Override
        public Object getItem(int position) {
            // Returns null only if no branch matched; for ORDER data the list is chosen in the
            // same way as in getCount.
            Object obj = null;
            if (mStatObj == StatObject.ORDER) {
                switch (lvStatPer) {
                    case DAY:
                        obj = lsOrder.get(position);
                        break;
                    case MONTH:
                    case YEAR:
                        obj = lsRecord.get(position);
                        break;
                }
            }
            else if (mStatObj == StatObject.GOODS) {
                switch (lvStatPer) {
                    case DAY:
                    case MONTH:
                    case YEAR:
                        obj = lsRecord.get(position);
                        break;
                }
            }
            return obj;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Rows are recycled across both layouts, so every branch sets the visibility of all
            // four views it shows or hides, not only their text.
            if (view == null) {
                view = LayoutInflater.from(StatActivity.this).inflate(R.layout.stat_list_item, null);
            }
            // Day rows show order id, pay type, time and amount; month and year rows show the date
            // label, order count and total, and hide the pay type column.
            if (mStatObj == StatObject.ORDER) {
                switch (lvStatPer) {
                    case DAY:
                        Order order = lsOrder.get(position);
                        TextView tv01 = view.findViewById(R.id.tv_id);
                        tv01.setText(order._id);
                        tv01.setVisibility(View.VISIBLE);
                        TextView tv02 = view.findViewById(R.id.tv_paytype);
                        tv02.setText(payTypeToStr(order._paytype));
                        tv02.setVisibility(View.VISIBLE);
                        TextView tv03 = view.findViewById(R.id.tv_datetime);
                        tv03.setText(stampToDate(order._datetime, "HH:mm:ss"));
                        tv03.setVisibility(View.VISIBLE);
                        // Cents become yuan with two decimals, e.g. 999 gives ¥ 9.99.
                        float fMoney = order._money / 100.0f;
                        String strMoney = String.format(Locale.CHINA, "¥ %.2f", fMoney);
                        TextView tv04 = view.findViewById(R.id.tv_money);
                        tv04.setText(strMoney);
                        tv04.setVisibility(View.VISIBLE);
                        break;
                    case MONTH:
                    case YEAR:
                        Record record = lsRecord.get(position);
                        TextView tv20 = view.findViewById(R.id.tv_id);
                        tv20.setText(record._column1);
                        tv20.setVisibility(View.VISIBLE);
                        TextView tv21 = view.findViewById(R.id.tv_paytype);
                        // GONE rather than INVISIBLE, so the remaining columns take up the space
                        // of the pay type column.
                        tv21.setVisibility(View.GONE);
                        TextView tv22 = view.findViewById(R.id.tv_datetime);
                        tv22.setText(record._column2);
                        tv22.setVisibility(View.VISIBLE);
                        TextView tv23 = view.findViewById(R.id.tv_money);
                        tv23.setText(record._column3);
                        tv23.setVisibility(View.VISIBLE);
                        break;
                }
            }
            else if (mStatObj == StatObject.GOODS) {
                switch (lvStatPer) {
                    case DAY:
                    case MONTH:
                    case YEAR:
                        Record record = lsRecord.get(position);
                        TextView tv20 = view.findViewById(R.id.tv_id);
                        tv20.setText(record._column1);
                        tv20.setVisibility(View.VISIBLE);
                        TextView tv21 = view.findViewById(R.id.tv_paytype);
                        tv21.setVisibility(View.GONE);
                        TextView tv22 = view.findViewById(R.id.tv_datetime);
                        tv22.setVisibility(View.GONE);
                        TextView tv23 = view.findViewById(R.id.tv_money);
                        tv23.setText(record._column3);
                        tv23.setVisibility(View.VISIBLE);
                        break;
                }
            }
            return view;
        }
    }

    // 更新“图例”标签文字
    private void updateListHeaderText() {
        TextView tvID = findViewById(R.id.tv_id);
        TextView tvPayType = findViewById(R.id.tv_paytype);
        TextView tvDateTime = findViewById(R.id.tv_datetime);
        TextView tvMoney = findViewById(R.id.tv_money);

        // Labels follow mStatPer, the newly picked period, so they are updated before the query
        // rather than after the data arrives.
        if (mStatObj == StatObject.ORDER) {
            switch (mStatPer) {
                case DAY:
                    tvID.setText("账单编号");
                    tvPayType.setText("方式");
                    tvDateTime.setText("时间");
                    tvMoney.setText("金额");
                    tvID.setVisibility(View.VISIBLE);
                    tvPayType.setVisibility(View.VISIBLE);
                    tvDateTime.setVisibility(View.VISIBLE);
                    tvMoney.setVisibility(View.VISIBLE);
                    break;
                case MONTH:
                case YEAR:
                    tvID.setText("日期");
                    tvDateTime.setText("账单数量");
                    tvMoney.setText("总金额");
                    tvID.setVisibility(View.VISIBLE);
                    tvPayType.setVisibility(View.GONE);
                    tvDateTime.setVisibility(View.VISIBLE);
                    tvMoney.setVisibility(View.VISIBLE);
                    break;
            }
        }
        else if (mStatObj == StatObject.GOODS) {
            switch (mStatPer) {
                case DAY:
                case MONTH:
                case YEAR:
                    tvID.setText("商品条码");
                    tvMoney.setText("销量");
                    tvID.setVisibility(View.VISIBLE);
                    tvPayType.setVisibility(View.GONE);
                    tvDateTime.setVisibility(View.GONE);
                    tvMoney.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    // 更新“统计”文字
    private void updateListFooterText() {
        TextView tvCount = findViewById(R.id.tv_count);
        TextView tvTotal = findViewById(R.id.tv_total);
        if (mStatObj == StatObject.ORDER) {
            switch (mStatPer) {
                case DAY:
                    tvCount.setText("共" + lsOrder.size() + "笔账单");
                    // The ## fraction pattern drops trailing zeros, e.g. 1250 cents gives 合计：12.5元
                    // and 1200 cents gives 合计：12元.
                    DecimalFormat MoneyFormat = new DecimalFormat("合计：########.##元");
                    int iTotal0d = 0;
                    for (Order order : lsOrder) {
                        iTotal0d += order._money;
                    }
                    // Integer cents are summed first and divided once, so per-order rounding does
                    // not add up across orders.
                    tvTotal.setText(MoneyFormat.format(iTotal0d / 100.0f));
                    break;
                case MONTH:
                case YEAR:
                    int iCount = 0;
                    int iTotal2d = 0;
                    // _value3 holds summed cents and _value2 the order count for each row, so the
                    // totals cover the whole month or year.
                    for (Record record : lsRecord) {
                        iTotal2d += record._value3; // SUM
                        iCount += record._value2;   // COUNT
                    }
                    tvCount.setText("共" + iCount + "笔账单");
                    DecimalFormat MoneyFormat2 = new DecimalFormat("合计：########.##元");
                    tvTotal.setText(MoneyFormat2.format(iTotal2d / 100.0f));
                    break;

            }
        }
        else if (mStatObj == StatObject.GOODS) {
            switch (mStatPer) {
                case DAY:
                case MONTH:
                case YEAR:
                    // For goods, the total counts items rather than money, so it is shown without
                    // any division.
                    tvCount.setText("共" + lsRecord.size() + "条记录");
                    int iTotal = 0;
                    for (Record record : lsRecord) {
                        iTotal += record._value3;
                    }
                    tvTotal.setText("合计：" + iTotal + "件");
                    break;

            }
        }
    }

    // 更新日期按钮文字
    private void updateDateButtonText() {
        String strDate = formatCalendar(mCalendar);
        Button bt_date = findViewById(R.id.bt_date);
        bt_date.setText(strDate);
    }

    // 自定义日期格式化
    private String formatCalendar(Calendar calendar) {
        // Calendar.MONTH is zero-based, hence the plus one, so January shows as 1月.
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        String buttonText = "";
        switch (mStatPer) {
            case DAY:
                // The day label breaks after the year so it fits on two lines of the button; the
                // month and year labels stay on one line.
                buttonText = year + "年" + '\n' + month + "月" + day + "日";
                break;
            case MONTH:
                buttonText = year + "年" + month + "月";
                break;
            case YEAR:
                buttonText = year + "年";
                break;
        }
        return buttonText;
    }

    // date string -> stamp
    public static long dateToStamp(String s) throws ParseException {
        // Expects exactly "yyyy-MM-dd HH:mm:ss" and reads it in the default time zone; text that
        // does not match throws ParseException to the caller.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = simpleDateFormat.parse(s);
        return date.getTime();
    }

    // stamp -> date string
    public static String stampToDate(long l, String fmtDate){
        // The pattern is applied in the default time zone; order rows pass "HH:mm:ss", since a day
        // listing needs only the time.
        return new SimpleDateFormat(fmtDate).format(new Date(l));
    }

    // 支付类型文字化
    public static String payTypeToStr(int payType) {
        // Codes match PayType ordinals: 0 is Alipay and 1 is WeChat, and any other value,
        // including MONEY's 2, shows as cash.
        String ret = "现金";
        if (payType == 0)
            ret = "支付宝";
        else if (payType == 1)
            ret = "微信";
        return ret;
    }
}
