/*
 * Sets a persistent property on one JSAModel subclass and reads it back from a second instance
 * over the same context. After the set, the test advances the main looper's clock by a second. It
 * then reloads the second model every 10 ms until the value appears or about two seconds have
 * passed.
 */
package nz.co.meldavia.android.model;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A persistent property set on one model is saved in the background and read back by a new model.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JSAModelPersistenceTest {

    static class TourModel extends JSAModel {
        private static final long serialVersionUID = 1L;

        TourModel(Context context) {
            super(context);
        }

        void setTourName(String name) {
            // Stored under the key tour_name, which getTourName reads back.
            setPersistentProperty("tour_name", name);
        }

        String getTourName() {
            return (String) getPersistentProperty("tour_name");
        }
    }

    @Test
    public void persistentPropertyIsReadBackByNewModel() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        new TourModel(context).setTourName("Harbour walk");
        // The property change schedules a delayed save on the model's background thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // A new instance over the same context can see only what the first one saved.
        TourModel reloaded = new TourModel(context);
        for (int i = 0; i < 200 && reloaded.getTourName() == null; i++) {
            Thread.sleep(10);
            // The save may land later than the clock advance, so the load is retried, up to 200
            // times.
            JSAModel.Trojan.loadModelInto(reloaded, null);
        }
        assertEquals("Harbour walk", reloaded.getTourName());
    }
}
