/*
 * Sends form-encoded POST requests on a new worker thread and hands the outcome back to the
 * caller's CallBack on the main thread. mapToUrl builds the body, postData sends it with the token
 * from Global and reads the reply, and read drains the reply stream. The response code chooses the
 * callback: 200 goes to onSuccess, anything else to onFailure, and -1 marks a request that got no
 * response code at all.
 */
package ltd.sozo.calculator;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts forms to the shop's server over HTTPS, with the platform's own certificate checks.
 */
public class HttpsUtils {
    /**
     * Both methods are always called on the main looper's thread; responseCode is -1 when no
     * response code was read, and the text then holds the exception's message.
     */
    public interface CallBack {
        void onSuccess(int responseCode, String obj);

        void onFailure(int responseCode, String ex);
    }

    // The parameters form-encoded: k1=v1&k2=v2.
    public static String mapToUrl(Map<String, String> params) throws UnsupportedEncodingException {
        // Entries are joined in the map's own iteration order, and an empty map gives an empty
        // string.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Keys and values are encoded separately, so '&' or '=' inside a value cannot split a
            // pair; a space becomes '+', so {q=a b} gives q=a+b.
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    // POSTs body off the UI thread and answers on it: onSuccess for a 200, else onFailure. A failed
    // connection shows the tip 网络异常.
    public static void postData(Context context, final int timeout, final String url, final String body, final CallBack callBack) {
        // Bound to the main looper, so the result is delivered on the UI thread whichever thread
        // does the work.
        final Handler handler = new Handler(context.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays -1 when the exception comes before getResponseCode returns, which is how
                // the UI side tells a failed connection from a server error.
                int code = -1;
                String text;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(timeout);
                    conn.setReadTimeout(timeout);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    // Global.mToken is read on this worker thread each time a request is made, so
                    // a token saved later is used once Global.onCreate has run again.
                    conn.setRequestProperty("token", Global.mToken);
                    OutputStream out = conn.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                    code = conn.getResponseCode();
                    // For any code but 200 the body comes from the error stream, which can be
                    // null; the status message is used in its place then.
                    InputStream in = code == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
                    text = in == null ? conn.getResponseMessage() : read(in);
                    conn.disconnect();
                } catch (IOException e) {
                    // code keeps any value set before the exception, so an IOException while
                    // reading a 500's body still reports 500, not -1.
                    text = e.toString();
                }
                // Copied into finals so that the Runnable posted to the main thread can capture
                // them.
                final int responseCode = code;
                final String result = text;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            callBack.onSuccess(responseCode, result);
                        } else {
                            // Only -1 shows the tip; an HTTP error such as 404 reaches onFailure
                            // with no tip.
                            if (responseCode == -1) {
                                Global.showTip("网络异常");
                            }
                            callBack.onFailure(responseCode, result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Reads the whole stream into memory and closes it; the body is always decoded as UTF-8,
     * whatever charset the server declares.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop; each chunk of up to 4096
        // bytes is appended in order.
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return buffer.toString("UTF-8");
    }
}
