/*
 * Runs a job whose execute throws through a JSABackgroundJobLauncher's async task, and checks that
 * the listener receives the value returned by handleException. launch builds an anonymous
 * launcher, executes the task, and drains the main looper until the listener has stored a result
 * or about five seconds have passed.
 */
package nz.co.meldavia.android.background;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.atomic.AtomicReference;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A job that throws in JSABackgroundJobAsyncTask hands the result of its exception handler to
 * the launcher's listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JSABackgroundJobAsyncTaskTest {

    private final AtomicReference<String> mResult = new AtomicReference<String>();

    private String launch(JSABackgroundJob<String> job) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An anonymous subclass with an empty body is enough; the test needs no overrides.
        JSABackgroundJobLauncher launcher = new JSABackgroundJobLauncher(context) {};
        launcher.getAsyncTask(job, null, new JSABackgroundJobLauncher.SimpleAsyncTaskListener<String>() {
            @Override
            public void onPostExecute(JSABackgroundJobAsyncTask<String> asyncTask, String result) {
                mResult.set(result);
            }
        }).execute();
        // onPostExecute is delivered through the main looper, so the looper must be drained; 500
        // rounds of 10 ms cap the wait at about five seconds, after which null is returned.
        for (int i = 0; i < 500 && mResult.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return mResult.get();
    }

    @Test
    public void failingJobHandsOverItsExceptionResult() throws Exception {
        String result = launch(new JSABackgroundJob.SimpleBackgroundJob<String>() {
            @Override
            public String execute(Context applicationContext, Bundle extras, Handler handler) throws Exception {
                // The message is carried through to the result, giving "failed: no network".
                throw new IllegalStateException("no network");
            }

            @Override
            public String handleException(Context applicationContext, Bundle extras, Exception e, Handler handler) {
                return "failed: " + e.getMessage();
            }
        });

        assertEquals("failed: no network", result);
    }
}
