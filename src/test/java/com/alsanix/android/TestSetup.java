package com.alsanix.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.local.job.MYTLoadConfigJob;
import com.alsanix.android.server.job.MYTBaseServerJob;
import com.alsanix.android.server.standin.MYTStandInServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The set-up the tests share: the server stand-in the app talks to, a device that can keep tours,
 * the first configuration load, a simulated position, and waiting for the app's background work.
 */
public final class TestSetup {

    private TestSetup() {
    }

    /** Starts the stand-in and points the app's server requests at it. */
    public static MYTStandInServer startServer(MYTStandInServer server) throws IOException {
        server.start();
        // Server jobs read their base URL from this system property. System properties outlive the
        // per-test Application, hence the clear in stopServer.
        System.setProperty(MYTBaseServerJob.BASE_URL_PROPERTY, server.getBaseUrl());
        return server;
    }

    public static void stopServer(MYTStandInServer server) {
        // Cleared first, so nothing is pointed at the server while it stops.
        System.clearProperty(MYTBaseServerJob.BASE_URL_PROPERTY);
        server.stop();
    }

    /** A device with its Android id and mounted external storage, where tours are kept. */
    public static void prepareDevice() {
        // A fixed id, so every test sees the same device.
        Settings.Secure.putString(MYTApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // MYTDownloadToursServiceTest unmounts it again to test a download without storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Loads the app's configuration as a start does, without checking for updates. */
    public static void loadConfig() throws Exception {
        // Callers idle the main looper afterwards to run what the job posts there.
        new MYTLoadConfigJob().execute(MYTApplication.getContext(), MYTLoadConfigJob.buildBundle(false), null, null);
    }

    /** The device's GPS reports an accurate fix at the given place, now. */
    public static void simulateLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Accuracy is in metres.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        Context context = MYTApplication.getContext();
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Lets the main looper and the app's threads run until the condition holds; fails if it never does. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 3000 rounds of at least 10 ms each: about 30 s before the assertion fails.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Idles after the sleep, so callbacks that background threads posted meanwhile run
            // before the next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked again, so a condition that became true in the last round still passes.
        assertTrue(condition.getAsBoolean());
    }
}
