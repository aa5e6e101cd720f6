// Stand-in for the support library's ActionMode (appcompat-v7): wraps the platform action mode.
package android.support.v7.view;

import android.view.Menu;

public class ActionMode {

    private final android.view.ActionMode mMode;

    public ActionMode(android.view.ActionMode mode) {
        mMode = mode;
    }

    public void finish() {
        mMode.finish();
    }

    public void invalidate() {
        mMode.invalidate();
    }

    public Menu getMenu() {
        return mMode.getMenu();
    }

    public void setTitle(CharSequence title) {
        mMode.setTitle(title);
    }

    public CharSequence getTitle() {
        return mMode.getTitle();
    }
}
