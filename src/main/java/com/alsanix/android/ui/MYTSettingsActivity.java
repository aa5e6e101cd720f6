/*
 * Shows the settings fragment in the window's content area under the settings title. The fragment
 * is added only on a fresh start, because a restored activity gets it back from the fragment
 * manager.
 */
package com.alsanix.android.ui;

import android.os.Bundle;

import com.alsanix.android.R;
import com.alsanix.android.ui.settings.MYTSettingsFragment;

/**
 * Hosts the settings screen, {@link MYTSettingsFragment}.
 */
public class MYTSettingsActivity extends MYTAbstractActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.settings_title);
        if (savedInstanceState == null)
        {
            getFragmentManager().beginTransaction().replace(android.R.id.content, MYTSettingsFragment.newInstance()).commit();
        }
    }
}
