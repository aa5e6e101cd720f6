// Stand-in for the support library's ActionMode (appcompat-v7): wraps the platform action mode.
package android.support.v7.view;

public class ActionMode {

    private final android.view.ActionMode mMode;

    public ActionMode(android.view.ActionMode mode) {
        mMode = mode;
    }

    public void finish() {
        mMode.finish();
    }
}
