package com.alsanix.android.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.view.WindowManager;

import com.alsanix.android.R;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

/**
 * This is a base DialogFragment class which resizes dialog when the dialog is started
 */
@Instrumented
public class MYTBaseDialog extends DialogFragment implements TraceFieldInterface {

    protected boolean mResizeDialog = true;

    @Override
    public void _nr_setTrace(com.newrelic.agent.android.tracing.Trace trace) {}

    @Override
    public void onStart() {
        // Paired with activityStopped in onStop so the monitor sees dialog start and stop as
        // activity events.
        ApplicationStateMonitor.getInstance().activityStarted();
        super.onStart();

        // getDialog is null when the fragment is embedded in a layout rather than shown as a
        // dialog; subclasses turn resizing off through mResizeDialog.
        if (getDialog() != null && mResizeDialog) {
            // Resize dialog if has been created as a dialog and not embedded in the layout
            // 75% of the width and 75% of the height.
            DisplayMetrics dm = getResources().getDisplayMetrics();
            WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
            // Integer arithmetic: a 1080 x 1920 screen gives a 810 x 1440 dialog. Multiplying
            // before dividing keeps the three quarters exact to the pixel.
            lp.width = (dm.widthPixels * 3) / 4;
            int childHeight = (dm.heightPixels * 3) / 4;
            lp.height = childHeight;
            lp.dimAmount = 0.5f;
            getDialog().getWindow().setAttributes(lp);
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.white);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Apply app theme to all dialogs
        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        Dialog dialog = new Dialog(ctw);

        // Remove title bar from the dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Clear the dismiss message of a retained dialog before its view is destroyed.
        if (getDialog() != null && getRetainInstance()) {
            // Clearing the dismiss message before super.onDestroyView keeps the retained dialog
            // from being dismissed when its view is torn down on rotation.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onStop() {

        super.onStop();

        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
