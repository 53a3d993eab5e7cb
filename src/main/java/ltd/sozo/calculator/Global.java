/*
 * Application subclass whose onCreate fills three static fields, the context, the order database
 * helper and the token, that every other class reads. onCreate must have run before any of them is
 * used.
 */
package ltd.sozo.calculator;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

/**
 * The application: holds what the screens share. Nothing in the app signs in, so the sign-in
 * token is a stand-in read from the saved setting "token".
 */
public class Global extends Application {
    public static Context mContext;
    public static SQLiteDbHelper dbHelper;
    public static String mToken;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        dbHelper = new SQLiteDbHelper(this);
        // Read only here, so a later change to the saved setting reaches requests after onCreate
        // runs again, as Screen.saveSettings does.
        mToken = AbSharedUtil.getString(this, "token");
    }

    public static void showTip(String tip) {
        Toast.makeText(mContext, tip, Toast.LENGTH_SHORT).show();
    }
}
