/*
 * Static helpers that apply adapter, recycler and choice operations to an AbsListView. They call
 * AbsListView directly when JSADeviceUtil.isHoneycomb() is true, and otherwise cast to ListView or
 * GridView. The setters return a boolean that says whether any branch applied. The getters return
 * -1, null, 0 or false when no branch applies. Two further helpers choose a row background by SDK
 * level and map a data position to a visible ListView child.
 */
package nz.co.meldavia.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

@SuppressWarnings("unused")
public class JSAListUtil {
    /**
     * Returns false and leaves the view untouched when it is neither a ListView nor a GridView;
     * instanceof is false for null, so a null view also gives false.
     */
    public static boolean setAdapter(AbsListView viewGroup, ListAdapter adapter) {
        boolean handled = true;
        if (viewGroup instanceof ListView) ((ListView) viewGroup).setAdapter(adapter);
        else if (viewGroup instanceof GridView) ((GridView) viewGroup).setAdapter(adapter);
        else handled = false;
        return handled;
    }

    public static boolean setRecyclerListener(AbsListView viewGroup, AbsListView.RecyclerListener listener) {
        boolean handled = true;
        if (viewGroup instanceof ListView) ((ListView) viewGroup).setRecyclerListener(listener);
        else if (viewGroup instanceof GridView) ((GridView) viewGroup).setRecyclerListener(listener);
        else handled = false;
        return handled;
    }

    @SuppressLint("NewApi")
    public static boolean setChoiceMode(AbsListView viewGroup, int choiceMode) {
        boolean handled = true;
        // When the check passes, any AbsListView subclass is handled. Otherwise only ListView gets
        // choice mode, so a GridView returns false.
        if (JSADeviceUtil.isHoneycomb()) viewGroup.setChoiceMode(choiceMode);
        else if (viewGroup instanceof ListView) ((ListView) viewGroup).setChoiceMode(choiceMode);
        else handled = false;
        return handled;
    }

    @SuppressLint("NewApi")
    public static boolean clearChoices(AbsListView viewGroup) {
        boolean handled = true;
        if (JSADeviceUtil.isHoneycomb()) viewGroup.clearChoices();
        else if (viewGroup instanceof ListView) ((ListView) viewGroup).clearChoices();
        else handled = false;
        return handled;
    }

    @SuppressLint("NewApi")
    public static boolean setItemChecked(AbsListView viewGroup, int position, boolean value) {
        boolean handled = true;
        if (JSADeviceUtil.isHoneycomb()) viewGroup.setItemChecked(position, value);
        else if (viewGroup instanceof ListView) ((ListView) viewGroup).setItemChecked(position, value);
        else handled = false;
        return handled;
    }

    @SuppressLint("NewApi")
    public static boolean isItemChecked(AbsListView viewGroup, int position) {
        // false doubles as the fallback, so an unsupported view reads as unchecked rather than
        // failing.
        boolean value = false;
        if (JSADeviceUtil.isHoneycomb()) value = viewGroup.isItemChecked(position);
        else if (viewGroup instanceof ListView) value = ((ListView) viewGroup).isItemChecked(position);
        return value;
    }

    @SuppressLint("NewApi")
    public static int getCheckedItemPosition(AbsListView viewGroup) {
        // Unlike the setters, the getters reject a null view outright instead of returning a
        // fallback.
        if (viewGroup == null) throw new IllegalArgumentException();
        // -1 is the result when neither branch applies, for example a GridView when the check
        // fails.
        int position = -1;
        if (JSADeviceUtil.isHoneycomb()) position = viewGroup.getCheckedItemPosition();
        else if (viewGroup instanceof ListView) position = ((ListView) viewGroup).getCheckedItemPosition();
        return position;
    }

    @SuppressLint("NewApi")
    public static SparseBooleanArray getCheckedItemPositions(AbsListView viewGroup) {
        if (viewGroup == null) throw new IllegalArgumentException();
        // Stays null when neither branch applies, so callers must null-check the result.
        SparseBooleanArray array = null;
        if (JSADeviceUtil.isHoneycomb()) array = viewGroup.getCheckedItemPositions();
        else if (viewGroup instanceof ListView) array = ((ListView) viewGroup).getCheckedItemPositions();
        return array;
    }

    @SuppressLint("NewApi")
    public static int getCheckedItemCount(AbsListView viewGroup) {
        if (viewGroup == null) throw new IllegalArgumentException();
        int count = 0;
        if (JSADeviceUtil.isHoneycomb()) count = viewGroup.getCheckedItemCount();
        else if (viewGroup instanceof ListView) count = countChecked(((ListView) viewGroup).getCheckedItemPositions());
        return count;
    }

    private static int countChecked(SparseBooleanArray array) {
        int count = 0;
        // Entries stored as false are skipped, so the map {2:true, 5:false, 7:true} counts 2.
        for (int i = 0; i < array.size(); i++) if (array.valueAt(i)) count++;
        return count;
    }

    @SuppressLint("NewApi")
    public static long[] getCheckedItemIds(AbsListView viewGroup) {
        if (viewGroup == null) throw new IllegalArgumentException();
        long[] array = null;
        if (JSADeviceUtil.isHoneycomb()) array = viewGroup.getCheckedItemIds();
        else if (viewGroup instanceof ListView) array = ((ListView) viewGroup).getCheckedItemIds();
        return array;
    }

    @SuppressLint("InlinedApi")
    public static void setDefaultListRowBackgroundResource(Context context, View row) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // From HONEYCOMB on, the drawable comes from the theme's listChoiceBackgroundIndicator
            // attribute. Earlier versions use a fixed framework selector.
            int resourceId = JSAResourceUtil.resolveThemeAttribute(context, android.R.attr.listChoiceBackgroundIndicator).resourceId;
            row.setBackgroundResource(resourceId);
        } else {
            row.setBackgroundResource(android.R.drawable.list_selector_background);
        }
    }

    public static View getListViewChild(ListView view, int position) {
        if (view == null) throw new IllegalArgumentException();
        if (position < 0) throw new IllegalArgumentException("index invalid: " + position);
        View result = null;
        // The position counts data rows only, so header views are subtracted from the visible
        // range before it is compared.
        int headers = view.getHeaderViewsCount();
        int start = view.getFirstVisiblePosition();
        int end = view.getLastVisiblePosition();
        // Example: with 2 headers and visible positions 5 to 10, data positions 3 to 8 are on
        // screen. Position 4 maps to child 4 - (5 - 2) = 1; anything outside that range returns
        // null.
        if (position >= start - headers && position <= end - headers) result = view.getChildAt(position - (start - headers));
        return result;
    }
}
