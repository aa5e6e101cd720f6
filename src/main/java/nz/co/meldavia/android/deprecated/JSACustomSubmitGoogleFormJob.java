package nz.co.meldavia.android.deprecated;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.job.JSASubmitGoogleFormJob;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADeviceUtil;

/**
 * This class builds on top of the {@link nz.co.meldavia.android.background.job.JSASubmitGoogleFormJob} class,
 * and will add values for package name, app version, device info and device id.
 * So if your form expects these values, this should save coding them as required parameters
 * in the {@link JSACustomSubmitGoogleFormJob#execute(android.content.Context, android.os.Bundle, android.os.Handler)}
 */
public abstract class JSACustomSubmitGoogleFormJob extends JSASubmitGoogleFormJob {

    /**
     * Utility method for building the input needed for the job execute.
     *
     * @param formKey    the form key to submit to
     * @param formValues values
     * @return the bundle input
     */
    public static Bundle buildBundle(final String formKey, final String... formValues) {
        return JSASubmitGoogleFormJob.buildBundle(formKey, formValues);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Result execute(final Context context, final Bundle input, final Handler handler) throws Exception {

        // The base buildBundle stores the caller's values under "form_values"; a missing entry is
        // rejected below.
        final String[] passedFormValues = (String[]) input.getSerializable("form_values");

        if (passedFormValues == null) {
            throw new IllegalArgumentException();
        }

        // Row order is package name, app version, device info, optional device id, then the
        // caller's values; the form's fields must follow that order.
        List<String> rowList = new ArrayList<>();
        rowList.add(context.getPackageName());
        String appVersion = "unknown";
        try {
            // Falls back to "unknown" if the package can't be found; versionName may also be null.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // keep the default version
        }
        rowList.add(appVersion);
        rowList.add(getDeviceInfo());
        // The device id is only added when READ_PHONE_STATE is granted, so without it every later
        // value moves up one position in the row.
        boolean hasPermission = context.getPackageManager().checkPermission("android.permission.READ_PHONE_STATE",
                context.getPackageName()) == PackageManager.PERMISSION_GRANTED;

        if (hasPermission) {
            rowList.add(JSADeviceUtil.getDeviceId(context));
        }

        rowList.addAll(JSAArrayUtil.toArrayList(passedFormValues));
        // Written to "row_values" for the base job to submit in place of the caller's values.
        input.putSerializable("row_values", JSAArrayUtil.toArray(rowList, String.class));

        return super.execute(context, input, handler);
    }

    /**
     * Builds an anonymous string that includes: manufacturer, brand, model, product and os version
     *
     * @return all the os info in one string
     */
    private static String getDeviceInfo() {
        // Values are joined by "|", for example "Maker|Brand|Model|Product|30"; a field that
        // itself contains "|" makes the split ambiguous.
        return Build.MANUFACTURER + "|" + Build.BRAND + "|" + Build.MODEL + "|" + Build.PRODUCT + "|"
                + Build.VERSION.SDK_INT;
    }
}
