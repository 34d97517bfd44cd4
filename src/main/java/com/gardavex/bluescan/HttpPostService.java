/*
 * Posts a JSON string to a URL on IntentService's worker thread, one intent at a time. Both values
 * come from the "url" and "json" extras and are handed to HttpUtil.postDevicesToApi.
 */
package com.gardavex.bluescan;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

public class HttpPostService extends IntentService {
    private final static String TAG = "HttpPostService";

    public HttpPostService() {
        super("HttpPostService");
        Log.d(TAG,"=========> Constructor");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG,"=========> onHandleIntent");
        String url = intent.getStringExtra("url");
        String json = intent.getStringExtra("json");
        Log.d(TAG,"URL =========> " + url);
        Log.d(TAG,"JSON ========> " + json);

        try {
            HttpUtil http = new HttpUtil();
            // The response is discarded. An IOException is only logged, and the intent is not
            // retried.
            http.postDevicesToApi(url, json);
        } catch (IOException e) {
            Log.d(TAG,"Unable to post to API. URL may be invalid. " + e.getMessage());
        }
    }
}
