/*
 * Shows a toast that carries an optional shared prefix on its message, and only when
 * JSAApplicationUtil reports a debug build. The static show overloads check their arguments and
 * wrap them in a new instance. Each then posts it to a caller's Handler or hands it to
 * JSAThreadUtil.runOnUiThread. run builds the Toast through the parent's build and shows it. The
 * prefix is a static read at construction time, so setMessagePrefix affects only runnables created
 * after the call.
 */
package nz.co.meldavia.android.runnable;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.widget.Toast;

import nz.co.meldavia.android.util.JSAApplicationUtil;
import nz.co.meldavia.android.util.JSAThreadUtil;

public class JSAShowDebugToastRunnable extends JSAShowToastRunnable {

    /**
     * Shared by every instance and read once in each constructor; null means the text is used
     * unchanged.
     */
    private static String sMessagePrefix;

    public JSAShowDebugToastRunnable(@NonNull Context context, @NonNull CharSequence text) {
        this(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * Resolves the string resource at once, on the calling thread, so the text is fixed before the
     * runnable is posted.
     */
    public JSAShowDebugToastRunnable(@NonNull Context context, int resId) {
        this(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public JSAShowDebugToastRunnable(@NonNull Context context, int resId, int duration) {
        this(context, context.getString(resId), duration);
    }

    /**
     * Adding a prefix turns the text into a String, for example prefix "[D] " and text "Saved"
     * give "[D] Saved". Any spans the CharSequence carried are dropped in that case.
     */
    public JSAShowDebugToastRunnable(@NonNull Context context, @NonNull CharSequence text, int duration) {
        super(context, (sMessagePrefix != null ? sMessagePrefix + text : text), duration);
    }

    /**
     * Passes gravity and pixel offsets on to the parent, so the toast can be placed away from the
     * parent's default bottom-centre position.
     */
    public JSAShowDebugToastRunnable(@NonNull Context context, @NonNull CharSequence text,
                                     int duration, int gravity, int xOffset, int yOffset) {
        super(context, (sMessagePrefix != null ? sMessagePrefix + text : text), duration,
                gravity, xOffset, yOffset);
    }

    /**
     * Each Handler overload throws NullPointerException for a null reference argument before doing
     * any work. It then posts to the handler, so the toast appears on that handler's looper
     * thread.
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
        handler.post(new JSAShowDebugToastRunnable(context, text));
    }

    /**
     * The resource id is a primitive and needs no null check; its string is looked up here on the
     * caller's thread, before posting.
     */
    public static void show(@NonNull Context context, @NonNull Handler handler, @StringRes int resId) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        if (handler == null) {
            throw new NullPointerException("handler cannot be null");
        }
        handler.post(new JSAShowDebugToastRunnable(context, resId));
    }

    public static void show(@NonNull Context context, @NonNull Handler handler, @StringRes int resId,
                            int duration) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        if (handler == null) {
            throw new NullPointerException("handler cannot be null");
        }
        handler.post(new JSAShowDebugToastRunnable(context, resId, duration));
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
        handler.post(new JSAShowDebugToastRunnable(context, text, duration));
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
        handler.post(new JSAShowDebugToastRunnable(context, text, duration, gravity, xOffset, yOffset));
    }

    /**
     * The overloads without a Handler pass the runnable to JSAThreadUtil.runOnUiThread instead of
     * to a caller's handler.
     */
    public static void show(@NonNull Context context, @NonNull CharSequence text) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        if (text == null) {
            throw new NullPointerException("text cannot be null");
        }
        JSAThreadUtil.runOnUiThread(new JSAShowDebugToastRunnable(context, text));
    }

    public static void show(@NonNull Context context, @StringRes int resId) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        JSAThreadUtil.runOnUiThread(new JSAShowDebugToastRunnable(context, resId));
    }

    public static void show(@NonNull Context context, @StringRes int resId, int duration) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        JSAThreadUtil.runOnUiThread(new JSAShowDebugToastRunnable(context, resId, duration));
    }

    public static void show(@NonNull Context context, @NonNull CharSequence text, int duration) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        if (text == null) {
            throw new NullPointerException("text cannot be null");
        }
        JSAThreadUtil.runOnUiThread(new JSAShowDebugToastRunnable(context, text, duration));
    }

    public static void show(@NonNull Context context, @NonNull CharSequence text,
                            int duration, int gravity, int xOffset, int yOffset) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        if (text == null) {
            throw new NullPointerException("text cannot be null");
        }
        JSAThreadUtil.runOnUiThread(new JSAShowDebugToastRunnable(context, text, duration,
                gravity, xOffset, yOffset));
    }

    /**
     * Replaces the parent's unconditional show with the debug-build check; getContext returns the
     * application context the parent stored.
     */
    @Override
    public void run() {
        showDebug(getContext(), this);
    }

    // Only shows the toast in debug builds.
    private static void showDebug(Context context, JSAShowDebugToastRunnable runnable) {
        // The build type is checked on each run rather than at construction, so in a non-debug
        // build no Toast object is ever created.
        if (JSAApplicationUtil.isDebugBuild(context)) {
            Toast toast = runnable.build();
            toast.show();
        }
    }

    /**
     * Affects only instances constructed afterwards, since those already built hold their final
     * text; passing null removes the prefix.
     */
    public static void setMessagePrefix(String s) {
        sMessagePrefix = s;
    }
}
