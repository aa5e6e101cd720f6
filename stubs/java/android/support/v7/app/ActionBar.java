// Stand-in for the support library's ActionBar (appcompat-v7): wraps the platform action bar;
// tab listeners get a support-v4 FragmentTransaction, committed after the callback.
package android.support.v7.app;

import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentTransaction;

public class ActionBar {
    public static final int NAVIGATION_MODE_TABS = android.app.ActionBar.NAVIGATION_MODE_TABS;

    private final ActionBarActivity mActivity;
    private final android.app.ActionBar mActionBar;

    ActionBar(ActionBarActivity activity, android.app.ActionBar actionBar) {
        mActivity = activity;
        mActionBar = actionBar;
    }

    public interface TabListener {
        void onTabSelected(Tab tab, FragmentTransaction ft);

        void onTabUnselected(Tab tab, FragmentTransaction ft);

        void onTabReselected(Tab tab, FragmentTransaction ft);
    }

    public class Tab implements android.app.ActionBar.TabListener {

        private final android.app.ActionBar.Tab mTab;
        private TabListener mListener;

        Tab(android.app.ActionBar.Tab tab) {
            mTab = tab;
            mTab.setTabListener(this);
            mTab.setTag(this);
        }

        public Tab setText(CharSequence text) {
            mTab.setText(text);
            return this;
        }

        public CharSequence getText() {
            return mTab.getText();
        }

        public Tab setTabListener(TabListener listener) {
            mListener = listener;
            return this;
        }

        public void select() {
            mTab.select();
        }

        @Override
        public void onTabSelected(android.app.ActionBar.Tab tab, android.app.FragmentTransaction ignored) {
            FragmentTransaction ft = beginTransaction();
            if (mListener != null) mListener.onTabSelected(this, ft);
            commit(ft);
        }

        @Override
        public void onTabUnselected(android.app.ActionBar.Tab tab, android.app.FragmentTransaction ignored) {
            FragmentTransaction ft = beginTransaction();
            if (mListener != null) mListener.onTabUnselected(this, ft);
            commit(ft);
        }

        @Override
        public void onTabReselected(android.app.ActionBar.Tab tab, android.app.FragmentTransaction ignored) {
            FragmentTransaction ft = beginTransaction();
            if (mListener != null) mListener.onTabReselected(this, ft);
            commit(ft);
        }
    }

    private FragmentTransaction beginTransaction() {
        return mActivity.getSupportFragmentManager().beginTransaction().disallowAddToBackStack();
    }

    private static void commit(FragmentTransaction ft) {
        if (!ft.isEmpty()) ft.commit();
    }

    public Tab newTab() {
        return new Tab(mActionBar.newTab());
    }

    /**
     * A tab added without a listener is accepted here and its callbacks do nothing. Appcompat
     * instead throws IllegalStateException when such a tab is added.
     */
    public void addTab(Tab tab) {
        mActionBar.addTab(tab.mTab);
    }

    public int getTabCount() {
        return mActionBar.getTabCount();
    }

    public Tab getTabAt(int index) {
        return (Tab) mActionBar.getTabAt(index).getTag();
    }

    public Tab getSelectedTab() {
        android.app.ActionBar.Tab tab = mActionBar.getSelectedTab();
        return tab != null ? (Tab) tab.getTag() : null;
    }

    public void removeAllTabs() {
        mActionBar.removeAllTabs();
    }

    public void setNavigationMode(int mode) {
        mActionBar.setNavigationMode(mode);
    }

    public void setTitle(CharSequence title) {
        mActionBar.setTitle(title);
    }

    public void setTitle(int resId) {
        mActionBar.setTitle(resId);
    }

    public void setBackgroundDrawable(Drawable drawable) {
        mActionBar.setBackgroundDrawable(drawable);
    }

    public void setStackedBackgroundDrawable(Drawable drawable) {
        mActionBar.setStackedBackgroundDrawable(drawable);
    }

    public void setSplitBackgroundDrawable(Drawable drawable) {
        mActionBar.setSplitBackgroundDrawable(drawable);
    }
}
