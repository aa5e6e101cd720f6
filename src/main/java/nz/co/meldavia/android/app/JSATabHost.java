package nz.co.meldavia.android.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;

/**
 * broadcasts an intent with action {@value #ACTION_TAB_CHANGED} when the current tab changes.  the intent has
 * {@value #NEW_INDEX} and {@value #OLD_INDEX}, identity hash codes of the old and new content views and, when present,
 * the old and new tab tags.
 * 
 * the tab host id, set with the jsaTabHostId attribute, is also included in the intent broadcast
 * 
 */
public class JSATabHost extends TabHost {

    public static final String ACTION_TAB_CHANGED = "tabChanged";
    public static final String OLD_TAG = "oldTag";
    public static final String NEW_TAG = "newTag";
    public static final String TAB_HOST_ID = "tabHostId";
    public static final String OLD_INDEX = "oldIndex";
    public static final String NEW_INDEX = "newIndex";
    public static final String OLD_VIEW_ID = "oldViewId";
    public static final String NEW_VIEW_ID = "newViewId";
    
    protected int mTabHostId;
    
    public JSATabHost(final Context context) {
        
        super(context);
    }

    public JSATabHost(final Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.JSATabHost);
        
        // Defaults to 0 when the attribute is absent, and the single argument constructor always
        // leaves it 0, so hosts without the attribute cannot be told apart.
        mTabHostId = a.getInt(R.styleable.JSATabHost_jsaTabHostId, 0);
        
        a.recycle();
    }

    /* (non-Javadoc)
     * @see android.widget.TabHost#setCurrentTab(int)
     */
    @Override
    public void setCurrentTab(final int index) {
        
        final int oldIndex = getCurrentTab();
        final View oldView = getCurrentView();
        final String oldTag = getCurrentTabTag();
        
        // Old values are captured before the change. The broadcast is sent only if the index
        // actually changed, so selecting the current tab sends nothing.
        super.setCurrentTab(index);
        
        final int newIndex = getCurrentTab();
        if (oldIndex != newIndex) {
            
            final View newView = getCurrentView();
            final String newTag = getCurrentTabTag();
            
            // our own change broadcast so receivers can identify the views involved
            final Intent intent = new Intent(ACTION_TAB_CHANGED);
            intent.putExtra(TAB_HOST_ID, mTabHostId);
            intent.putExtra(OLD_INDEX, oldIndex);
            intent.putExtra(NEW_INDEX, newIndex);

            if (oldView != null) {
                // The identity hash of each tab's content view, not a view id. JSATabInnerMixin
                // compares it with its activity's content view to decide which side it is on.
                // Identity hashes are not guaranteed unique.
                intent.putExtra(OLD_VIEW_ID, System.identityHashCode(oldView.findViewById(android.R.id.content)));
            }
            
            if (newView != null) {
                intent.putExtra(NEW_VIEW_ID, System.identityHashCode(newView.findViewById(android.R.id.content)));
            }
            
            if (oldTag != null) {
                intent.putExtra(OLD_TAG, oldTag);
            }
            
            if (newTag != null) {
                intent.putExtra(NEW_TAG, newTag);
            }

            JSABroadcastSender.sendBroadcast(getContext(), intent);
        }
    }
}
