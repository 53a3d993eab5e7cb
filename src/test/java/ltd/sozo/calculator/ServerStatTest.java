/*
 * Runs the statistics screen against a local HTTPS order server fed from a CSV file, with the
 * settings that make the screen ask the server. Each test saves fresh settings before building the
 * activity, then waits for replies through Screen.waitFor because they arrive from a worker
 * thread. The tests cover the day, month and year views with the pay filter, a reply that arrives
 * after the view has changed, a failed connection, and an empty token.
 */
package ltd.sozo.calculator;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import orderserver.OrderServer;

/** With "boxes" set, the statistics come from the shop's server (its stand-in here). */
@RunWith(RobolectricTestRunner.class)
public class ServerStatTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private OrderServer server;
    /**
     * Fixed once per test, so every date text built in a test uses the same day.
     */
    private final Calendar today = Calendar.getInstance();

    @Before
    public void startServer() throws Exception {
        // The trailing space lets a time be appended directly, as in day + "12:00:00".
        String day = StatActivity.stampToDate(today.getTimeInMillis(), "yyyy-MM-dd ");
        Calendar other = (Calendar) today.clone();
        // Another day in today's month: the 1st, or the 2nd when today is the 1st, so it never
        // equals today yet still falls in today's month and year.
        other.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
        String otherDay = StatActivity.stampToDate(other.getTimeInMillis(), "yyyy-MM-dd ");
        File orders = folder.newFile("orders.csv");
        // Only rows whose first field equals the "phone" setting are expected on screen: S4's 9900
        // cents belong to 139 and never appear in any total below.
        Files.write(orders.toPath(), asList(
                "138,S2,,wechat," + day + "12:00:00,800",
                "138,S1,mark,alipay," + day + "08:00:00,1230",
                "138,S3,,money," + otherDay + "09:00:00,500",
                "139,S4,,alipay," + day + "10:00:00,9900"));
        // The TLS keystore path comes from the test.tls.keystore system property.
        server = new OrderServer(orders.getPath(), System.getProperty("test.tls.keystore"), "changeit");
        Map<String, String> settings = new HashMap<>();
        settings.put("boxes", "1");
        // The setting holds host and port only; the server listens on the port it reports.
        settings.put("server", "127.0.0.1:" + server.getPort());
        settings.put("phone", "138");
        settings.put("token", "t");
        // Saved before any activity is built, so the screen reads these settings when it is
        // created.
        Screen.saveSettings(settings);
    }

    @After
    public void stopServer() {
        // Stopping after every test frees the port even when an assertion fails.
        server.stop();
    }

    private static void pick(StatActivity stat, String item) throws InterruptedException {
        String before = Screen.rows(stat).toString();
        Screen.pick(stat, item);
        // Waits until the rows differ from before, because the reply arrives on another thread; a
        // pick that leaves the rows unchanged waits out the full five seconds.
        Screen.waitFor(() -> !Screen.rows(stat).toString().equals(before));
    }

    @Test
    public void serverOrdersAndGroupsAreListed() throws Exception {
        StatActivity stat = Robolectric.buildActivity(StatActivity.class).setup().get();
        Screen.waitFor(() -> !Screen.rows(stat).isEmpty());
        // Sorted by time: S1 at 08:00 comes before S2 at 12:00 although the file lists S2 first,
        // and S3 on another day is left out of the day view.
        assertEquals(asList("S1 | 支付宝 | 08:00:00 | ¥ 12.30", "S2 | 微信 | 12:00:00 | ¥ 8.00"), Screen.rows(stat));
        // 1230 + 800 = 2030 cents, shown as 20.3 with no trailing zero.
        assertEquals("合计：20.3元", Screen.text(stat, R.id.tv_total));
        pick(stat, "只看微信");
        assertEquals(asList("S2 | 微信 | 12:00:00 | ¥ 8.00"), Screen.rows(stat));
        pick(stat, "按月统计");
        // Two rows: today and the other day of this month.
        assertEquals(2, Screen.rows(stat).size());
        // The pay filter picked earlier does not narrow the month view, so today's row counts both
        // orders, 800 + 1230 = 2030 cents.
        assertTrue(Screen.rows(stat).contains(StatActivity.stampToDate(today.getTimeInMillis(), "yyyy年MM月dd日") + " | 2笔 | ¥ 20.30"));
        // S1, S2 and S3 make three.
        assertEquals("共3笔账单", Screen.text(stat, R.id.tv_count));
        pick(stat, "按年统计");
        // A single month row: 800 + 1230 + 500 = 2530 cents.
        assertEquals(asList(StatActivity.stampToDate(today.getTimeInMillis(), "yyyy年MM月") + " | 3笔 | ¥ 25.30"), Screen.rows(stat));
        assertEquals("合计：25.3元", Screen.text(stat, R.id.tv_total));
    }

    @Test
    public void aReplyForAnEarlierChoiceIsNotShown() throws Exception {
        StatActivity stat = Robolectric.buildActivity(StatActivity.class).setup().get();
        Screen.waitFor(() -> !Screen.rows(stat).isEmpty());
        List<String> todays = Screen.rows(stat);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Drains the queue first, so isIdle turns false below only when the new reply is posted.
        looper.idle();
        // Asks the server again, as a refresh does.
        stat.queryOrder();
        // Polls for up to five seconds until the reply to that query is queued on the main looper,
        // without running it.
        for (int i = 0; i < 100 && looper.isIdle(); i++) {
            Thread.sleep(50);
        }
        // A refresh's reply (as onLoad asks again) waits on the UI thread while the month is chosen.
        Screen.pick(stat, "按月统计");
        // Runs only the older reply, which is queued ahead of the month query's; the list is
        // expected to still show today's rows.
        looper.runOneTask();
        assertEquals(todays, Screen.rows(stat));
        // The month reply, when it arrives, is the one that sets the count to three.
        Screen.waitFor(() -> Screen.text(stat, R.id.tv_count).equals("共3笔账单"));
        assertEquals("共3笔账单", Screen.text(stat, R.id.tv_count));
    }

    @Test
    public void aFailedConnectionShowsTheTipAndAnEmptyList() throws Exception {
        // Stopped before the activity asks, so the connection fails, the response code stays -1,
        // and HttpsUtils shows its tip.
        server.stop();
        StatActivity stat = Robolectric.buildActivity(StatActivity.class).setup().get();
        Screen.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
        assertTrue(Screen.rows(stat).isEmpty());
        // No rows arrived, so the count is zero.
        assertEquals("共0笔账单", Screen.text(stat, R.id.tv_count));
    }

    @Test
    public void withoutTokenNothingIsAskedAndTheListStays() throws Exception {
        StatActivity stat = Robolectric.buildActivity(StatActivity.class).setup().get();
        Screen.waitFor(() -> !Screen.rows(stat).isEmpty());
        // With an empty token the test expects no request at all, so no tip appears although the
        // server is stopped, and waitFor runs its full five seconds.
        Global.mToken = "";
        server.stop();
        stat.findViewById(R.id.bt_prev).performClick();
        Screen.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNull(ShadowToast.getTextOfLatestToast());
        // The two rows shown before the click are still there.
        assertEquals(2, Screen.rows(stat).size());
    }
}
