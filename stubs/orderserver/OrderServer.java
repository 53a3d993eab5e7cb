// Stand-in for the shop's order server, which can't be had: a small HTTPS server on 127.0.0.1 that
// answers the app's order queries from a data file of orders, one a line:
// phone,order number,mark,pay type (alipay, wechat or money),time (yyyy-MM-dd HH:mm:ss),cents
package orderserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OrderServer {
    private final List<String[]> orders = new ArrayList<>();
    private final HttpsServer server;

    // Serves the orders of dataFile on a free port, with the key pair in the PKCS12 keyStore.
    public OrderServer(String dataFile, String keyStore, String password) throws Exception {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                orders.add(line.trim().split(","));
            }
        }
        orders.sort((a, b) -> a[4].compareTo(b[4]));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/calcQueryOrder", exchange -> answer(exchange, false));
        server.createContext("/calcQueryOrderGroup", exchange -> answer(exchange, true));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // The phone's orders from start to end: each one of payType (unless ALL), or their count and
    // sum a day or a month (groupType day or month).
    private void answer(HttpExchange exchange, boolean group) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String payType = form.getOrDefault("payType", "ALL").toLowerCase(Locale.ROOT);
        int keyLength = "month".equals(form.get("groupType")) ? 7 : 10;
        Map<String, long[]> groups = new TreeMap<>();
        try {
            JSONArray rows = new JSONArray();
            for (String[] order : orders) {
                if (!order[0].equals(form.get("phone")) || order[4].compareTo(form.get("start")) < 0 || order[4].compareTo(form.get("end")) > 0) {
                    continue;
                }
                if (group) {
                    long[] countSum = groups.computeIfAbsent(order[4].substring(0, keyLength), key -> new long[2]);
                    countSum[0]++;
                    countSum[1] += Long.parseLong(order[5]);
                } else if (payType.equals("all") || payType.equals(order[3])) {
                    rows.put(new JSONObject().put("oid", order[1]).put("mark", order[2]).put("paytype", order[3])
                            .put("createtime", order[4]).put("money", Integer.parseInt(order[5])));
                }
            }
            for (Map.Entry<String, long[]> entry : groups.entrySet()) {
                rows.put(new JSONObject().put("time", entry.getKey()).put("COUNT(oid)", entry.getValue()[0]).put("SUM(money)", entry.getValue()[1]));
            }
            byte[] body = new JSONObject().put(group ? "record" : "orders", rows).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }
}
