/*
 * Drives the launcher and the statistics screen in Robolectric to check the way in and the two
 * ways back. The bt_stat click must finish the launcher and start StatActivity; the started Intent
 * is then used to build the statistics screen, whose date button and count must show today with no
 * orders. Both tv_back and a full back key press must finish that screen and start MainActivity
 * again.
 */
package ltd.sozo.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher opens today's statistics; tv_back and the back key return to it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherOpensTodayAndBackReturns() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bt_stat).performClick();
        // onClick finishes the launcher right after starting the statistics screen.
        assertTrue(main.isFinishing());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(StatActivity.class.getName(), intent.getComponent().getClassName());

        // Built from the launcher's own Intent, so the screen starts as it would from the button.
        StatActivity stat = Robolectric.buildActivity(StatActivity.class, intent).setup().get();
        Calendar today = Calendar.getInstance();
        // The day view's date button shows the year, a line break, then month and day without zero
        // padding.
        assertEquals(today.get(Calendar.YEAR) + "年\n" + (today.get(Calendar.MONTH) + 1) + "月" + today.get(Calendar.DAY_OF_MONTH) + "日",
                Screen.text(stat, R.id.bt_date));
        // No orders were inserted, so the count shows zero.
        assertEquals("共0笔账单", Screen.text(stat, R.id.tv_count));
        stat.findViewById(R.id.tv_back).performClick();
        assertTrue(stat.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(stat).getNextStartedActivity().getComponent().getClassName());

        // A second instance, because the first one has already finished.
        stat = Robolectric.buildActivity(StatActivity.class, intent).setup().get();
        // Both the down and the up event are sent, as a real key press delivers them.
        stat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        stat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(stat.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(stat).getNextStartedActivity().getComponent().getClassName());
    }
}
