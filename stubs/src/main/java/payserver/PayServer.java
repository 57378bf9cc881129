/*
 * Stand-in for the game's pay server, which cannot be had here. A plain HTTP server on a loopback
 * port, started in-process, that answers the SDK's pay requests in its {"code", "message", "data"}
 * format (code 0 is success): it places orders, verifies each order's purchase once, is told of
 * delivered purchases and repays, and keeps the purchase logs. It prints one line for each request.
 */
package payserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PayServer {

    private final HttpServer server;
    /** Each served request's path (without the leading slash) and form fields, in order. */
    private final List<Map.Entry<String, Map<String, String>>> served = new ArrayList<>();
    /** The caller's order id -> {order id, product}; and the order ids not yet paid. */
    private final Map<String, String[]> ordersByCpOrderId = new HashMap<>();
    private final Set<String> unpaidOrders = new HashSet<>();
    private final Set<String> verifiedTokens = new HashSet<>();
    private int nextOrder = 1;

    private PayServer(HttpServer server) {
        this.server = server;
        server.createContext("/", this::handle);
    }

    /** Starts on a free loopback port. */
    public static PayServer start() throws IOException {
        PayServer payServer = new PayServer(
                HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
        payServer.server.start();
        return payServer;
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    /** The form fields of each request served on this path, e.g. "Respond/google_verify". */
    public synchronized List<Map<String, String>> served(String path) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> request : served) {
            if (request.getKey().equals(path)) {
                found.add(request.getValue());
            }
        }
        return found;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        served.add(Map.entry(path, form));
        System.out.println("pay server: " + exchange.getRequestMethod() + " /" + path + " " + form);

        JSONObject answer;
        try {
            answer = answer(path, form);
        } catch (JSONException e) {
            answer = error(e.getMessage());
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String path, Map<String, String> form) throws JSONException {
        String token = form.get("purchaseToken");
        switch (path) {
            case "Index/placeOrder": {
                String cpOrderId = form.get("order_id");
                String productId = form.get("good_id");
                if (isEmpty(cpOrderId) || isEmpty(productId)) {
                    return error("order_id and good_id are required");
                }
                // The same caller's order gives the same order, so it can be paid only once.
                String[] order = ordersByCpOrderId.get(cpOrderId);
                if (order == null) {
                    order = new String[]{"SO" + (nextOrder++), productId};
                    ordersByCpOrderId.put(cpOrderId, order);
                    unpaidOrders.add(order[0]);
                }
                return success(new JSONObject().put("orderId", order[0]).put("productId", order[1]));
            }
            case "Respond/google_verify":
            case "Respond/google_verify_sub":
                if (!unpaidOrders.remove(form.get("trade_sn")) || isEmpty(token)) {
                    return error("unknown or already paid order: " + form.get("trade_sn"));
                }
                verifiedTokens.add(token);
                return success(null);
            case "Respond/google_notify":
                return verifiedTokens.remove(token) ? success(null) : error("purchase not verified");
            case "Respond/google_repay":
                return isEmpty(token) ? error("purchaseToken is required") : success(null);
            case "Index/addGoogleOrderLog":
                return isEmpty(form.get("log")) ? error("log is required") : success(null);
            default:
                return null;
        }
    }

    private static JSONObject success(JSONObject data) throws JSONException {
        return new JSONObject().put("code", 0).put("message", "success").putOpt("data", data);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("code", 1).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
