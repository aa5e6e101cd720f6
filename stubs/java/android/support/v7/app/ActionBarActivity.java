// Stand-in for the support library's ActionBarActivity (appcompat-v7): a support-v4
// FragmentActivity whose support action bar and action modes wrap the platform ones.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;

public class ActionBarActivity extends FragmentActivity {

    private ActionBar mSupportActionBar;

    public ActionBar getSupportActionBar() {
        if (mSupportActionBar == null && getActionBar() != null) {
            mSupportActionBar = new ActionBar(this, getActionBar());
        }
        return mSupportActionBar;
    }

    @Override
    public void onActionModeStarted(android.view.ActionMode mode) {
        super.onActionModeStarted(mode);
        onSupportActionModeStarted(new ActionMode(mode));
    }

    public void onSupportActionModeStarted(ActionMode mode) {
    }
}
