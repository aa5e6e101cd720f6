package nz.co.meldavia.android.background;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;

import nz.co.meldavia.android.service.JSAStoppableProcess;

/**
 * Adapts the bundle-based job API to typed parameters P, stored under one of two fixed bundle
 * keys.
 */
public abstract class JSAJob<P, T> extends JSABackgroundJob.SimpleBackgroundJob<T> {

    private static final String PARCELABLE_PARAMS = "parcelable_params";
    private static final String SERIALIZABLE_PARAMS = "serializable_params";

    private final Context mContext;

    protected JSAJob(@NonNull Context context) {
        this.mContext = context;
    }

    public void assertParams(@Nullable P params, @Nullable String extraInfo) throws IllegalStateException {
        // Null params are accepted only when isParamsRequired returns false.
        if (params == null && isParamsRequired()) {
            throw new IllegalStateException(
                    "The " + getClass() + " requires parameters for execution. " +
                            "Either supply the parameters to the job or update the {@link #isParamsRequired()} method in the job to reflect that " +
                            "no parameters are required. " +
                            (extraInfo == null ? "" : extraInfo));
        }
    }

    @NonNull
    /**
     * Builds a bundle with parcelable parameters
     */
    public static <P extends Parcelable> Bundle buildBundle(@NonNull P param) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(PARCELABLE_PARAMS, param);
        return bundle;
    }

    @NonNull
    /**
     * Builds a bundle with serializable parameters
     */
    public static <P extends Serializable> Bundle buildBundle(@NonNull P params) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(SERIALIZABLE_PARAMS, params);
        return bundle;
    }

    @NonNull
    /**
     * Returns the background context
     */
    protected Context getContext() {
        return this.mContext;
    }

    /**
     * Represents whether the inparams are required for the job. Set to false if no params are
     * required for this job.
     */
    protected boolean isParamsRequired() {
        return true;
    }

    /**
     * Assert that the parameters are present. If they are not then throw an illegal state exception.
     *
     * @throw IllegalStateException if parameters are null and {@link #isParamsRequired()} == true
     */
    public void assertParams(@Nullable P params) throws IllegalStateException {
        assertParams(params, null);
    }

    @Nullable
    private P assertBundleParams(@Nullable Bundle bundle) {

        // Built before the checks so the exception says whether the bundle was missing or lacked
        // the parameters.
        final String bundleInfo = bundle != null ? "The given bundle: " + bundle + " did not contain the parameters" : "No bundle was provided";
        if (bundle == null && isParamsRequired()) {
            assertParams(null, bundleInfo);
        }

        // The Parcelable key is checked first, so if a bundle holds both keys the serializable
        // value is ignored; the unchecked cast fails only where the caller uses P.
        P params = bundle != null ?
                (P) (bundle.containsKey(PARCELABLE_PARAMS) ? bundle.getParcelable(PARCELABLE_PARAMS)
                        : bundle.containsKey(SERIALIZABLE_PARAMS) ? bundle.getSerializable(SERIALIZABLE_PARAMS) : null)
                :
                null;

        // A bundle with neither key yields null params, which passes when params are not required.
        if (bundle != null && params == null) {
            if (isParamsRequired()) {
                assertParams(null, bundleInfo);
            }
        }

        return params;
    }

    // --------------------------------------------
    // JSA methods (public methods)
    // --------------------------------------------

    /**
     * Executes the job on a separate thread
     *
     * @param params the parameters to execute. Params will be null if {@link #isParamsRequired()} returns false
     * @param stop   callback to stop execution
     * @return return the result of the task run on the background thread
     */
    @Nullable
    public abstract T execute(P params, @Nullable JSAStoppableProcess stop) throws Exception;

    // --------------------------------------------
    // JSA methods (overrides)
    // --------------------------------------------

    @Override
    @Deprecated
    @Nullable
    /**
     * Executes the job on a separate thread
     *
     * @param context  the context
     * @param bundle   the parameters to execute. Params will be null if {@link #isParamsRequired()} returns false
     * @param handler  the handler for the thread
     */
    public final T execute(Context context, Bundle bundle, Handler handler) throws Exception {
        // this method has been overridden to provide typed parameters to the implementing classes
        final P params = assertBundleParams(bundle);
        // No stoppable is available through this overload, so execute(P, stop) receives null.
        return execute(params, null);
    }

    @Override
    @Deprecated
    @Nullable
    /**
     * Executes the job on a separate thread
     *
     * @param context  the context
     * @param bundle   the parameters to execute. Params will be null if {@link #isParamsRequired()} returns false
     * @param handler  the handler for the thread
     * @param stoppable callback to stop execution
     */
    public final T execute(Context context, Bundle bundle, Handler handler, JSAStoppableProcess stoppable) throws Exception {
        // this method has been overridden to provide typed parameters to the implementing classes
        final P params = assertBundleParams(bundle);
        return execute(params, stoppable);
    }

    @Override
    @Deprecated
    /**
     * Deprecated method. This method is deprecates as this class now uses the
     * {@link #execute(Object, JSAStoppableProcess)} method which will throw the exception.
     */
    public final T handleException(Context context, Bundle bundle, Exception exception, Handler handler) {
        // Exceptions are wrapped and rethrown rather than turned into a result, so callers that
        // fall back to handleException, as the task classes do, will see a RuntimeException.
        throw new RuntimeException(exception);
    }

    @Override
    @Deprecated
    /**
     * Deprecated method. This method is deprecates as this class now uses the
     * {@link #execute(Object, JSAStoppableProcess)} method which will throw the exception.
     */
    public final T handleException(Context context, Bundle bundle, Exception exception, Handler handler, JSAStoppableProcess stoppable) {
        throw new RuntimeException(exception);
    }

}
