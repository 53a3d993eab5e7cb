/*
 * Helpers shared by the tests and StartApp: setting up saved settings, waiting for replies that
 * arrive from another thread, and reading what the statistics screen shows. rows and texts turn
 * views into strings joined by " | ", which is the form every assertion compares against. menu,
 * items and pick work the tv_filter popup the way a tap would.
 */
package ltd.sozo.calculator;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** What the tests and the start share: settings, waiting for the server, and reading the screen. */
class Screen {
    // Saves the settings and starts the application again with them. StatActivity reads "server"
    // once, when its class loads, which in one test process has happened already: it is set too.
    static void saveSettings(Map<String, String> settings) {
        Global app = (Global) RuntimeEnvironment.getApplication();
        // clear() comes first, so settings from an earlier call or test do not carry over into
        // this one.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit().clear();
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            editor.putString(setting.getKey(), setting.getValue());
        }
        // commit() writes synchronously, so the onCreate call below reads the new values.
        editor.commit();
        // Runs Global.onCreate again so that mToken and dbHelper are rebuilt from the new
        // settings.
        app.onCreate();
        StatActivity.server = AbSharedUtil.getString(app, "server");
    }

    // Runs the UI thread until done holds, for five seconds at most.
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 100 rounds of 50 ms give the five seconds; when time runs out it returns without
        // failing, so the caller's own assertion reports what is shown at that point.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Runs what is queued on the main looper, such as the callbacks HttpsUtils posts from
            // its worker thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // The list's rows, each as its shown texts joined by " | ".
    static List<String> rows(StatActivity stat) {
        List<String> rows = new ArrayList<>();
        // Reads stat.adapter rather than the list's own adapter, so the header is not among the
        // rows; each row view is built anew from a null convertView.
        for (int i = 0; i < stat.adapter.getCount(); i++) {
            rows.add(texts(stat.adapter.getView(i, null, stat.lvStat)));
        }
        return rows;
    }

    // The shown texts of a view and its children, joined by " | ".
    static String texts(View view) {
        // Views that are not VISIBLE add nothing, so a GONE header reads as the empty string.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        // A view that is neither a TextView nor a ViewGroup ends the loop at once and reads as
        // empty. Empty texts are skipped, so a row of "S1", "" and "08:00:00" reads "S1 |
        // 08:00:00".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) {
                sb.append(sb.length() > 0 ? " | " : "").append(text);
            }
        }
        return sb.toString();
    }

    // Opens the tv_filter menu: its list of items.
    static ListView menu(StatActivity stat) {
        stat.findViewById(R.id.tv_filter).performClick();
        // The menu is taken from the most recent PopupWindow, so it has to be read right after the
        // click that opens it.
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    static List<String> items(ListView menu) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Each item is compared by its toString, which is the text the tests pick by.
            items.add(menu.getAdapter().getItem(i).toString());
        }
        return items;
    }

    static void pick(StatActivity stat, String item) {
        ListView menu = menu(stat);
        int position = items(menu).indexOf(item);
        // The item must be one of the listed items; the click runs the popup list's item listener
        // as a tap on that row would.
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
    }

    static String text(StatActivity stat, int id) {
        return ((TextView) stat.findViewById(id)).getText().toString();
    }
}
