/*
 * Marks mobile and Wi-Fi as disconnected and sets up the home activity, whose start-up update
 * check finds no network. Then it sends CONNECTIVITY_ACTION broadcasts as the network changes. The
 * receiver's response is judged by the model's isCheckingForUpdates flag and by the requests the
 * server records.
 */
package com.alsanix.android.service;

import static com.alsanix.android.TestSetup.waitFor;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.alsanix.android.TestSetup;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.server.standin.MYTStandInServer;
import com.alsanix.android.ui.MYTHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Connecting to Wi-Fi runs the update check that waited for a network; other connectivity
 * changes don't.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTWifiConnectedBroadcastReceiverTest {

    @Test
    public void wifiReconnectingChecksTheServerForUpdates() throws Exception {
        Context context = MYTApplication.getContext();
        MYTStandInServer server = TestSetup.startServer(new MYTStandInServer());
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both networks down, so the home activity's update check cannot reach the server.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
        Robolectric.buildActivity(MYTHomeActivity.class).setup();
        // Waits for the start-up check to settle before any broadcast is sent.
        waitFor(() -> !MYTApplication.getApplicationModel().isCheckingForUpdates());

        // A broadcast while Wi-Fi is still disconnected must not start a check.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MYTApplication.getApplicationModel().isCheckingForUpdates());

        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, true));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Once Wi-Fi reports connected, the broadcast must lead to a GET on the app data endpoint.
        waitFor(() -> server.getRequests().toString().contains("GET /api/v2/app?"));
        // There is no @After here, so the server and its base URL property are cleared inside the
        // test.
        TestSetup.stopServer(server);
    }

    @Test
    public void aDeviceWithoutWifiTakesConnectivityChangesQuietly() {
        Context context = MYTApplication.getContext();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No Wi-Fi network info at all; the broadcast must still pass without starting a check.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);

        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MYTApplication.getApplicationModel().isCheckingForUpdates());
    }

    private static NetworkInfo network(int type, boolean connected) {
        // The connected flag sets both the detailed state and the state, with subtype 0 and the
        // network marked available.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }
}
