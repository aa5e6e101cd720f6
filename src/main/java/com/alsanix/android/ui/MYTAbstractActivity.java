/*
 * Base activity that fixes phones to portrait and colours the support action bar from the
 * application model's colour palette. It listens to the application model between onStart and
 * onStop and recolours the bar when a colour-load event arrives. The private flag lets the bar
 * backgrounds be set once per palette, so repeated starts keep them, and onEvent clears the flag
 * before it recolours. The last started support action mode is kept so a back press can finish it
 * first.
 */
package com.alsanix.android.ui;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.widget.TextView;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.util.MYTAdTrackingUtil;
import com.alsanix.android.util.MYTColorPalette;

import nz.co.meldavia.android.appcompat.app.JSAActionBarActivity;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSALogUtil;

public class MYTAbstractActivity extends JSAActionBarActivity implements JSAOnEventListener<JSAPropertyChangeEvent>
{
    /**
     * Set once the three bar backgrounds are applied; while true, recolorActionBar(palette)
     * changes nothing, so a new palette only takes effect after resetActionbarColored.
     */
    private boolean mActionBarColored;

    /**
     * Set in onSupportActionModeStarted and read by onBackPressed.
     */
    protected ActionMode mActionModeCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Tablets follow the sensor or user setting; every other device is held in portrait,
        // decided again on each creation.
        setRequestedOrientation((MYTApplication.getIsTablet(this)? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED :
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Registered only while started, so palette events reach this activity between onStart and
        // onStop.
        MYTApplication.getApplicationModel().registerListener(this);

        // Recolouring on every start picks up a palette that loaded while stopped; the flag stops
        // the backgrounds from being replaced when they are already set.
        recolorActionBar();
        recolorActionBarText();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        MYTApplication.getApplicationModel().unregisterListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        MYTAdTrackingUtil.trackFacebookActivateApp(MYTAdTrackingUtil.getBuildAttributes());
    }

    @Override
    public void onBackPressed()
    {
        // Ends the action mode before the default back handling runs.
        if(mActionModeCallback != null)
        {
            mActionModeCallback.finish();
        }
        super.onBackPressed();
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event)
    {
        // Only these two property names cause a recolour; every other change event is ignored.
        if(event.getPropertyName().equals("event_app_colors_loaded") ||
           event.getPropertyName().equals("event_tour_colors_loaded"))
        {
            if(MYTApplication.isDebugging())
            {
                JSALogUtil.e("MYTAbstractActivity - onEvent " + event);
            }
            // Must come first: with the flag still true, recolorActionBar would skip the newly
            // loaded palette.
            resetActionbarColored();
            recolorActionBar();
            recolorActionBarText();
        }
    }

    protected void recolorActionBar(MYTColorPalette colorPalette)
    {
        if(MYTApplication.isDebugging())
        {
            JSALogUtil.currentMethod();
        }

        // If the bar or the palette is missing, nothing is coloured and the flag stays false, so
        // the next call tries again.
        if(getSupportActionBar() != null && colorPalette != null)
        {
            if(!mActionBarColored)
            {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(colorPalette.getTitleBarColor()));
                getSupportActionBar().setStackedBackgroundDrawable(new ColorDrawable(colorPalette.getActionBarTabColor()));
                getSupportActionBar().setSplitBackgroundDrawable(new ColorDrawable(colorPalette.getActionBarSplitColor()));
                mActionBarColored = true;
            }
        }
        else if(MYTApplication.isDebugging())
        {
            JSALogUtil.e("MYTAbstractActivity.recolorActionBar | getSupportActionBar() : " +
                         getSupportActionBar() + " | colorPalette = " + colorPalette);
        }
    }

    protected void resetActionbarColored()
    {
        mActionBarColored = false;
    }

    protected void recolorActionBar()
    {
        recolorActionBar(MYTApplication.getApplicationModel().getColorPalette());
    }

    protected void recolorActionBarText(MYTColorPalette colorPalette)
    {
        if(MYTApplication.isDebugging())
        {
            JSALogUtil.currentMethod();
        }

        // Unlike the background, the title colour is not guarded by the flag and is applied again
        // on every call.
        if(getSupportActionBar() != null && colorPalette != null)
        {
            // Looks up the platform's own action bar title view by its resource name; if no such
            // view is in the layout, the title keeps its colour.
            int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
            TextView yourTextView = (TextView) findViewById(titleId);
            int textColor = colorPalette.getActionBarTextColor();
            if (yourTextView != null) yourTextView.setTextColor(textColor);
        }
        else if(MYTApplication.isDebugging())
        {
            JSALogUtil.e("MYTAbstractActivity.recolorActionBarText | getSupportActionBar() : " +
                                 getSupportActionBar() + " | colorPalette = " + colorPalette);
        }
    }

    protected void recolorActionBarText()
    {
        recolorActionBarText(MYTApplication.getApplicationModel().getColorPalette());
    }

    @Override
    public void setTitle(CharSequence title)
    {
        super.setTitle(title);
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(newBase);
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode)
    {
        // Stored before the superclass is told, so onBackPressed can finish this mode.
        mActionModeCallback = mode;
        super.onSupportActionModeStarted(mode);
    }
}
