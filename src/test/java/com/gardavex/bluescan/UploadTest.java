/*
 * Tests the upload of scanned devices. setUp starts a local DeviceLogApi server, points the
 * "api_url" setting at it and stores two devices, one of them with two scan details. Each sync
 * asks ScanManager to sync, then runs the queued AsyncTasks and main-looper work, so the posts
 * finish before the assertions. The tests check what the server received and how many devices stay
 * non-synced, including with sharing off, with no network or after a failing post.
 */
package com.gardavex.bluescan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import devicelog.DeviceLogApi;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private ScanManager mScanManager;
    private DeviceLogApi mApi;

    @Before
    public void setUp() throws Exception {
        // Resets the ScanManager singleton and installs the paused AsyncTask executor that
        // runAsyncTasks later drains.
        mScanManager = TestData.newScanManager();
        // Port 0 lets the system pick a free port; getUrl reports the port actually bound.
        mApi = new DeviceLogApi(0);
        TestData.setting("api_url", mApi.getUrl());
        int phone = (int) mScanManager.insertDevice(1, "60:8B:0E:00:00:01", "Apple, Inc.", "My phone", 1000L);
        // The phone gets two details; the upload is expected to carry the newer one, with
        // timestamp 9000 and rssi -40.
        mScanManager.insertScanDetail(phone, 9000L, 1.5, 2.5, 3.5, "gps", (short) -40, 1);
        mScanManager.insertScanDetail(phone, 5000L, 0, 0, 0, "none", (short) -70, 1);
        mScanManager.insertDevice(2, "12:34:56:00:00:02", "Unknown", null, 2000L);
    }

    @After
    public void tearDown() {
        mApi.stop();
    }

    private int nonSynced() {
        Cursor c = mScanManager.getAllNonSyncedDevices();
        int count = c.getCount();
        c.close();
        return count;
    }

    private void sync() {
        mScanManager.syncRemoteDatabase();
        TestData.runAsyncTasks();
    }

    @Test
    public void syncPostsEachDeviceNotYetUploadedOnceAndMarksIt() throws Exception {
        mScanManager.setThisBlueToothAdapterMAC("AA:BB:CC:DD:EE:FF");
        sync();
        assertEquals(2, mApi.records.size());
        JSONObject phone = mApi.records.get(0);
        assertEquals("AA:BB:CC:DD:EE:FF", phone.getString("local_mac"));
        assertEquals("60:8B:0E:00:00:01", phone.getString("mac"));
        // The space in "My phone" arrives at the server as "+".
        assertEquals("My+phone", phone.getString("title"));
        assertEquals("9000", phone.getString("timestamp"));
        assertEquals("-40", phone.getString("rssi"));
        assertEquals("None", mApi.records.get(1).getString("title"));
        assertEquals(0, nonSynced());

        // A second sync posts nothing more, because both devices are already marked.
        sync();
        assertEquals(2, mApi.records.size());
    }

    @Test
    public void nothingIsMarkedWithoutSharingNetworkOrASuccessfulPost() throws Exception {
        TestData.setting("share_data", false);
        sync();
        TestData.setting("share_data", true);
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        sync();
        assertEquals(0, mApi.records.size());

        shadowOf(cm).setActiveNetworkInfo(connected);
        // The server answers 404 for any other path, and postDevicesToApi then returns null.
        assertEquals(null, new HttpUtil().postDevicesToApi(mApi.getUrl() + "/unknown", "[]"));
        TestData.setting("api_url", mApi.getUrl() + "/unknown");
        sync();
        TestData.setting("api_url", "not a url");
        sync();
        assertEquals(0, mApi.records.size());
        assertEquals(2, nonSynced());
    }

    @Test
    public void withoutTheSettingTheUploadGoesOverHttps() {
        TestData.setting("api_url", null);
        List<URI> asked = new ArrayList<>();
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                asked.add(uri);
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            sync();
        } finally {
            // Restores the system selector even if sync throws, so later tests use normal
            // connections.
            ProxySelector.setDefault(system);
        }
        assertEquals("https://api.devicelog.example/bluescan/api/v1.0/devices", asked.get(0).toString());
        assertEquals(2, nonSynced());
    }

    @Test
    public void httpPostServicePostsTheJsonToTheUrl() throws Exception {
        // getServiceInfo throws if HttpPostService is not declared in the manifest.
        mApp.getPackageManager().getServiceInfo(new ComponentName(mApp, HttpPostService.class), 0);
        mApp.startService(new Intent(mApp, HttpPostService.class)
            .putExtra("url", mApi.getUrl()).putExtra("json", "[{\"id\": 7, \"mac\": \"12:34:56:00:00:07\"}]"));
        Intent started = shadowOf(mApp).getNextStartedService();
        // The started intent is run through a built IntentService, and idleUntil then waits up to
        // five seconds for the record to arrive.
        Robolectric.buildIntentService(HttpPostService.class, started).create().startCommand(0, 1);
        TestData.idleUntil(() -> mApi.records.size() == 1);
        assertEquals("12:34:56:00:00:07", mApi.records.get(0).getString("mac"));

        Intent badUrl = new Intent(mApp, HttpPostService.class).putExtra("url", "not a url").putExtra("json", "[]");
        // The test passes only if onHandleIntent returns without throwing on an unparsable URL.
        Robolectric.buildIntentService(HttpPostService.class, badUrl).create().get().onHandleIntent(badUrl);
    }
}
