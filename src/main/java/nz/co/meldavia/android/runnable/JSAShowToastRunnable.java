/*
 * Holds a toast's text, duration, gravity and offsets and, when run, creates and shows the Toast.
 * Constructors chain down to the six-argument form, which keeps only the application context. The
 * shorter forms fill in a short duration, bottom-centre gravity and zero offsets. The static show
 * overloads validate arguments, then post a new instance to a given Handler or pass it to
 * JSAThreadUtil.runOnUiThread. Subclasses reuse build and getContext and can override run to
 * change whether the toast appears.
 */
package nz.co.meldavia.android.runnable;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.widget.Toast;

import nz.co.meldavia.android.util.JSAThreadUtil;

public class JSAShowToastRunnable implements Runnable {

    /**
     * Bottom edge, centred horizontally, used whenever a constructor is given no gravity.
     */
    private static final int DEFAULT_GRAVITY = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

    /**
     * The application context taken in the constructor; used for makeText and exposed to
     * subclasses through getContext.
     */
    private final Context mContext;
    private final CharSequence mText;
    private final int mDuration;
    private final int mGravity;
    private final int mXOffset;
    private final int mYOffset;

    public JSAShowToastRunnable(@NonNull Context context, @NonNull CharSequence text) {
        this(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * Looks up the string at construction time with the caller's context, before only the
     * application context is kept.
     */
    public JSAShowToastRunnable(@NonNull Context context, @StringRes int resId) {
        this(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public JSAShowToastRunnable(@NonNull Context context, @StringRes int resId, int duration) {
        this(context, context.getString(resId), duration);
    }

    public JSAShowToastRunnable(@NonNull Context context, @NonNull CharSequence text, int duration) {
        this(context, text, duration, DEFAULT_GRAVITY, 0, 0);
    }

    /**
     * Every other constructor ends here. All values are final, so one instance shows the same
     * toast each time it runs.
     */
    public JSAShowToastRunnable(@NonNull Context context, @NonNull CharSequence text, int duration,
                                int gravity, int xOffset, int yOffset) {
        // Keeping the application context means a queued runnable does not hold the caller's
        // Activity or other short-lived context while it waits.
        mContext = context.getApplicationContext();
        mText = text;
        mDuration = duration;
        mGravity = gravity;
        mXOffset = xOffset;
        mYOffset = yOffset;
    }

    /**
     * Handler overloads throw NullPointerException for any null reference argument before creating
     * the runnable. They then post it, so run executes on the handler's looper thread.
     */
    public static void show(@NonNull Context context, @NonNull Handler handler, @NonNull CharSequence text) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        if (handler == null) {
            throw new NullPointerException("handler cannot be null");
        }
        if (text == null) {
            throw new NullPointerException("text cannot be null");
        }
        handler.post(new JSAShowToastRunnable(context, text));
    }

    /**
     * Resource overloads check only context and handler. An unknown id makes getString throw
     * during construction, before anything is posted.
     */
    public static void show(@NonNull Context context, @NonNull Handler handler, @StringRes int resId) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        if (handler == null) {
            throw new NullPointerException("handler cannot be null");
        }
        handler.post(new JSAShowToastRunnable(context, resId));
    }

    public static void show(@NonNull Context context, @NonNull Handler handler, @StringRes int resId,
                            int duration) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        if (handler == null) {
            throw new NullPointerException("handler cannot be null");
        }
        handler.post(new JSAShowToastRunnable(context, resId, duration));
    }

    public static void show(@NonNull Context context, @NonNull Handler handler, @NonNull CharSequence text,
                            int duration) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        if (handler == null) {
            throw new NullPointerException("handler cannot be null");
        }
        if (text == null) {
            throw new NullPointerException("text cannot be null");
        }
        handler.post(new JSAShowToastRunnable(context, text, duration));
    }

    public static void show(@NonNull Context context, @NonNull Handler handler, @NonNull CharSequence text,
                            int duration, int gravity, int xOffset, int yOffset) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        if (handler == null) {
            throw new NullPointerException("handler cannot be null");
        }
        if (text == null) {
            throw new NullPointerException("text cannot be null");
        }
        handler.post(new JSAShowToastRunnable(context, text, duration, gravity, xOffset, yOffset));
    }

    /**
     * Overloads without a Handler hand the runnable to JSAThreadUtil.runOnUiThread, so the caller
     * needs no handler of its own.
     */
    public static void show(@NonNull Context context, @NonNull CharSequence text) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        if (text == null) {
            throw new NullPointerException("text cannot be null");
        }
        JSAThreadUtil.runOnUiThread(new JSAShowToastRunnable(context, text));
    }

    public static void show(@NonNull Context context, @StringRes int resId) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        JSAThreadUtil.runOnUiThread(new JSAShowToastRunnable(context, resId));
    }

    public static void show(@NonNull Context context, @StringRes int resId, int duration) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        JSAThreadUtil.runOnUiThread(new JSAShowToastRunnable(context, resId, duration));
    }

    public static void show(@NonNull Context context, @NonNull CharSequence text, int duration) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        if (text == null) {
            throw new NullPointerException("text cannot be null");
        }
        JSAThreadUtil.runOnUiThread(new JSAShowToastRunnable(context, text, duration));
    }

    public static void show(@NonNull Context context, @NonNull CharSequence text,
                            int duration, int gravity, int xOffset, int yOffset) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        if (text == null) {
            throw new NullPointerException("text cannot be null");
        }
        JSAThreadUtil.runOnUiThread(new JSAShowToastRunnable(context, text, duration, gravity, xOffset, yOffset));
    }

    /**
     * Creates a new Toast on each call. SuppressLint silences the lint warning about makeText
     * without show, because callers call show on the result.
     */
    @SuppressLint("ShowToast")
    protected Toast build() {
        Toast toast = Toast.makeText(mContext, mText, mDuration);
        // Overrides the toast's default placement. With the default values this is bottom-centre
        // with zero offsets.
        toast.setGravity(mGravity, mXOffset, mYOffset);
        return toast;
    }

    /**
     * Builds a new Toast on every run, so running the same instance twice shows two toasts.
     */
    @Override
    public void run() {
        Toast toast = build();
        toast.show();
    }

    /**
     * Final, so subclasses such as the debug variant read the stored application context but
     * cannot change how it is obtained.
     */
    @NonNull
    protected final Context getContext() {
        return mContext;
    }
}
