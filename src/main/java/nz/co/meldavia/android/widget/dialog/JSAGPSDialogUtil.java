/*
 * Builds a yes/no dialog that cannot be cancelled and asks the user to turn on location. The yes
 * button opens the system location source settings through startActivityForResult on the given
 * activity and then dismisses the dialog; the no button cancels it.
 */
package nz.co.meldavia.android.widget.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

public final class JSAGPSDialogUtil {

    static private final String DEFAULT_YES = "Yes";
    static private final String DEFAULT_NO = "No";
    static private final String DEFAULT_MESSAGE = "Your GPS is disabled, do you want to enable it?";

    /**
     * The activity's onActivityResult receives this code when the settings screen closes.
     */
    static private final int REQUEST_CODE_ACTIVATE_GPS = 10;

    static public Dialog buildAlertDialogEnableGPS(final Activity activity) {
        return buildAlertDialogEnableGPS(activity, DEFAULT_MESSAGE, DEFAULT_YES, DEFAULT_NO);
    }

    static public Dialog buildAlertDialogEnableGPS(final Activity activity, final String message, final String yes, final String no) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // setCancelable(false) blocks back press and outside touch, so the user closes the dialog
        // through its two buttons.
        builder.setMessage(message).setCancelable(false).setPositiveButton(yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                final Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                activity.startActivityForResult(intent, REQUEST_CODE_ACTIVATE_GPS);
                dialog.dismiss();
            }
        }).setNegativeButton(no, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });

        return builder.create();
    }

}
