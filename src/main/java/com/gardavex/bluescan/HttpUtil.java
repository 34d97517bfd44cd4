/*
 * Wraps one HttpURLConnection round trip: the JSON body is written first, then the status is read,
 * and only a 200 or 201 status leads on to draining the response stream. The connection is
 * disconnected on every exit, including when an IOException escapes.
 */
package com.gardavex.bluescan;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
    private static final String TAG = "HttpUtil";

    /**
     * POSTs json to url. Returns the response body for status 200 or 201, else null.
     */
    public String postDevicesToApi(String url, String json) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Getting the output stream opens the connection and sends the headers, so every
            // request property has to be set before this line.
            OutputStream out = conn.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();

            // This call completes the request and waits for the reply; any other status takes the
            // null return without reading a body.
            int status = conn.getResponseCode();
            Log.d(TAG, "HTTP Status Code: " + status);
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CREATED) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 only at end of stream, and each pass copies just the n bytes it
            // filled, so a short last chunk adds no stale buffer bytes.
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            // Runs on the null return, on the normal return and on any IOException alike.
            conn.disconnect();
        }
    }
}
