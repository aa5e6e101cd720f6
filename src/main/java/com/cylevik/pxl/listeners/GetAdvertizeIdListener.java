/*
 * Callback taking a context, an id string and a CylevikTracker.AppPhase value.
 */
package com.cylevik.pxl.listeners;

import android.content.Context;

import com.cylevik.pxl.CylevikTracker;

public interface GetAdvertizeIdListener {
    void onFinish(final Context context, final String id, final CylevikTracker.AppPhase phase);
}
