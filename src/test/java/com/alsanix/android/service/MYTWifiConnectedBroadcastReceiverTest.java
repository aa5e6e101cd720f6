package com.alsanix.android.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * A connectivity change with Wi-Fi connected reaches the model's Wi-Fi event; other changes don't.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTWifiConnectedBroadcastReceiverTest {

    @Test
    public void wifiReconnectingReachesTheModel() {
        Context context = MYTApplication.getContext();
        final List<String> events = new ArrayList<>();
        JSAOnEventListener<JSAPropertyChangeEvent> listener = new JSAOnEventListener<JSAPropertyChangeEvent>() {
            @Override
            public void onEvent(JSAPropertyChangeEvent event) {
                if (MYTApplicationModel.EVENT_WIFI_CONNECTED.equals(event.getPropertyName())) {
                    events.add(event.getPropertyName());
                }
            }
        };
        MYTApplication.getApplicationModel().registerListener(listener);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi(false));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, events.size());

        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi(true));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
    }

    private static NetworkInfo wifi(boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }
}
