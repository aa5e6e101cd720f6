package com.alsanix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.alsanix.android.core.MYTApplication;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric records started services but does not run them. This runs the ones a test cares
 * about as Android would: create, start with the intent, let the service work until it stops
 * itself, destroy.
 */
public final class ServiceRunner {

    /**
     * Upper bound for one service run. The service's own threads work in real time, so this is
     * wall-clock time.
     */
    private static final long TIMEOUT_MS = 30000L;

    private ServiceRunner() {
    }

    /**
     * Robolectric makes a new Application per test, but statics stay: drops the Play services
     * client the app built on an earlier test's Application, so this one's LocationManager is used.
     */
    public static void resetAppStatics() {
        ReflectionHelpers.setStaticField(MYTApplication.class, "sGoogleApiClient", null);
    }

    /**
     * Runs, in order, every started intent of the given service class; the intents of other
     * services started so far are dropped. Returns how many ran.
     */
    public static <T extends Service> int runStarted(Class<T> serviceClass) throws InterruptedException {
        // Runs what is already posted to the main looper first, so any service it starts is queued
        // before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        int count = 0;
        Intent intent;
        // Each call takes the intent off Robolectric's queue, so the loop ends once every started
        // intent has been read.
        while ((intent = application.getNextStartedService()) != null) {
            // Intents without a component never match and are dropped with the rest.
            if (intent.getComponent() != null && serviceClass.getName().equals(intent.getComponent().getClassName())) {
                run(serviceClass, intent);
                count++;
            }
        }
        return count;
    }

    private static <T extends Service> void run(Class<T> serviceClass, Intent intent) throws InterruptedException {
        // Each intent gets a new service instance, started with flags 0 and start id 1.
        ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!shadowOf(controller.get()).isStoppedBySelf()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException(serviceClass.getSimpleName() + " did not stop");
            }
            // The main looper's clock moves only when told, so time passes here as it would.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Gives the service's background threads real time between looper steps.
            Thread.sleep(10);
        }
        // Runs what the service posted while stopping, before onDestroy.
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
    }
}
