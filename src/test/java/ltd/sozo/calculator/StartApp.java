/*
 * Starts the app in Robolectric from the launcher's 统计 button and reports what the statistics
 * screen shows, as a printed text and as a PNG image. Settings come from -Dsetting.KEY=VALUE
 * properties and are saved before the launcher is built; with -Dorders the file is served by
 * OrderServer and "server" points at it. When a server runs, the screen is given time to receive a
 * reply before its views are read and drawn.
 */
package ltd.sozo.calculator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.GraphicsMode;

import orderserver.OrderServer;

/**
 * Starts the app in its host, Robolectric, as its users do: the launcher, then its 统计 button. It
 * prints what the statistics screen shows and saves it to screen.png. -Dsetting.KEY=VALUE saves a
 * setting first; -Dorders=FILE serves FILE with the stand-in order server and points "server" at it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Map<String, String> settings = new HashMap<>();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("setting.")) {
                // -Dsetting.phone=138 becomes the setting phone with value 138.
                settings.put(name.substring("setting.".length()), System.getProperty(name));
            }
        }
        OrderServer server = null;
        if (System.getProperty("orders") != null) {
            server = new OrderServer(System.getProperty("orders"), System.getProperty("test.tls.keystore"), "changeit");
            // Put after the loop, so it overrides any -Dsetting.server.
            settings.put("server", "127.0.0.1:" + server.getPort());
        }
        // Saved before the launcher is built, so both activities see these settings.
        Screen.saveSettings(settings);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bt_stat).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Built from the Intent the launcher started, as the system would start it.
        StatActivity stat = Robolectric.buildActivity(StatActivity.class, intent).setup().get();
        if (server != null) {
            // Waits for rows or a toast, whichever comes first; an empty reply with no tip leaves
            // the wait to run out its five seconds.
            Screen.waitFor(() -> !Screen.rows(stat).isEmpty() || ShadowToast.getTextOfLatestToast() != null);
            // Stopped once the reply is in, since the screen is only read and drawn after this.
            server.stop();
        }
        // What the screen shows: the title row, the date row, the legend, the rows and the footer.
        ViewGroup content = stat.findViewById(android.R.id.content);
        // The first child of the content frame is the root of the statistics layout.
        ViewGroup screen = (ViewGroup) content.getChildAt(0);
        for (int i = 0; i < screen.getChildCount(); i++) {
            // The list is printed from its adapter through Screen.rows, one row per line; every
            // other child is printed through Screen.texts.
            System.out.println(screen.getChildAt(i) == stat.lvStat ? String.join("\n", Screen.rows(stat)) : Screen.texts(screen.getChildAt(i)));
        }
        View decor = stat.getWindow().getDecorView();
        // Sized to the decor view; the NATIVE graphics mode on the class is what lets draw paint
        // real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The output path comes from -Dtest.screenshot; try-with-resources closes the file even
        // when compress throws.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("test.screenshot"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
