/*
 * Stand-in for the device-log API server, which can't be had here: a small replacement that takes
 * what BlueScan uploads. POST /bluescan/api/v1.0/devices takes a JSON array of device records; it
 * keeps and prints each one and answers 201 with {"recordIDs": [the id of each record stored]}.
 * A body that isn't a JSON array of objects gets 400, any other request 404.
 * Start: java devicelog.DeviceLogApi PORT (listens on 127.0.0.1; see the README).
 */
package devicelog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceLogApi {
    public static final String PATH = "/bluescan/api/v1.0/devices";

    /** Every record stored, in the order received. */
    public final List<JSONObject> records = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final HttpServer mServer;

    public DeviceLogApi(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + PATH;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 404;
        String answer = "{\"error\": \"not found\"}";
        if ("POST".equals(exchange.getRequestMethod()) && PATH.equals(exchange.getRequestURI().getPath())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                JSONArray array = new JSONArray(body);
                List<JSONObject> received = new ArrayList<JSONObject>();
                JSONArray ids = new JSONArray();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject record = array.getJSONObject(i);
                    received.add(record);
                    ids.put(record.getInt("id"));
                }
                for (JSONObject record : received) {
                    System.out.println("stored: " + record);
                }
                records.addAll(received);
                status = 201;
                answer = new JSONObject().put("recordIDs", ids).toString();
            } catch (JSONException e) {
                status = 400;
                answer = "{\"error\": " + JSONObject.quote(e.getMessage()) + "}";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        DeviceLogApi api = new DeviceLogApi(Integer.parseInt(args[0]));
        System.out.println("Device-log API stand-in listening at " + api.getUrl());
    }
}
