package nz.co.meldavia.android.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;

/**
 * listens for {@link JSATabHost} tab changed broadcasts and notifies the navigate listener when the
 * activity's content view is the tab being left or entered
 * 
 *
 */
public class JSATabInnerMixin implements JSABroadcastReceiver {

    final protected JSABroadcastHandler mBroadcastHandler;
    final protected Activity mActivity;
    final protected OnNavigateListener mNavigateListener;

	public JSATabInnerMixin(final Activity activity, final OnNavigateListener navigateListener) { 
		
		super();
		
		if (activity == null) {
		    throw new IllegalArgumentException("activity cannot be null");
		}

		if (navigateListener == null) {
            throw new IllegalArgumentException("navigate listener cannot be null");
        }
		
		// Handling starts in the constructor. Callers pair it with stopHandling, because the
		// handler holds a reference to this mixin and the activity.
		mBroadcastHandler = new JSABroadcastHandler(activity, this);
        mBroadcastHandler.addAction(JSATabHost.ACTION_TAB_CHANGED);
        mBroadcastHandler.startHandling();
        
        mNavigateListener = navigateListener;
		mActivity = activity;
	}
	
    /* (non-Javadoc)
     * @see nz.co.meldavia.android.broadcast.JSABroadcastReceiver#onReceiveBroadcast(java.lang.String, android.content.Intent)
     */
    @Override
    public void onReceiveBroadcast(final String action, final Intent intent) {

        // Each broadcast is matched against this activity's content view. Activities on other tabs
        // or hosts get only onNavigate from the extended listener.
        final View contentView = mActivity.findViewById(android.R.id.content);

        if (contentView != null) {
            final int tabHostId = intent.getIntExtra(JSATabHost.TAB_HOST_ID, 0);
            final String oldTag = intent.getStringExtra(JSATabHost.OLD_TAG);
            final String newTag = intent.getStringExtra(JSATabHost.NEW_TAG);
            final int oldIntdex = intent.getIntExtra(JSATabHost.OLD_INDEX, -1);
            final int newIndex = intent.getIntExtra(JSATabHost.NEW_INDEX, -1);
            // A missing view id defaults to 0. That can only match if an identity hash happens to
            // be 0, so normally a missing side gets no from or to callback.
            final int oldViewHashCode = intent.getIntExtra(JSATabHost.OLD_VIEW_ID, 0);
            final int newViewHashCode = intent.getIntExtra(JSATabHost.NEW_VIEW_ID, 0);
            
            final OnExtendedNavigateListener extendedNavigateListener = getExtendedNavigateListener();
            
            if (extendedNavigateListener != null) {
                extendedNavigateListener.onNavigate(tabHostId, oldTag, newTag, oldIntdex, newIndex);
            }
            
            boolean contentLeaving = (System.identityHashCode(contentView) ==  oldViewHashCode);
            if (contentLeaving) {

                // The leaving side is given the destination tag and index, and the entering side
                // below gets the origin. This is the reverse of old and new in the intent.
                mNavigateListener.onNavigateFrom(newTag);
            }

            if (contentLeaving && extendedNavigateListener != null) {

                extendedNavigateListener.onNavigateFrom(tabHostId, newTag, newIndex);
            }
            
            boolean contentTabbing = (System.identityHashCode(contentView) ==  newViewHashCode);
            if (contentTabbing) {

                mNavigateListener.onNavigateTo(oldTag);
            }
            
            if (contentTabbing && extendedNavigateListener != null) {

                extendedNavigateListener.onNavigateTo(tabHostId, oldTag, oldIntdex);
            }
        }
    }
	
	/**
	 * @return optional, null fine
	 */
	protected OnExtendedNavigateListener getExtendedNavigateListener() {

	    // The extended listener is the same object as the navigate listener, so it gets both the
	    // simple and the extended callbacks for each change.
	    return !(mNavigateListener instanceof OnExtendedNavigateListener) ? null : (OnExtendedNavigateListener)mNavigateListener;
	}
	
	public void startHandling() {
	    
	    mBroadcastHandler.startHandling();
	}

    public void stopHandling() {
        
        mBroadcastHandler.stopHandling();
    }

    public static interface OnNavigateListener {

        /**
         * called from JSATabHost broadcast receiver, indicates that this activity's content is the tab
         * that is about to loose focus
         * 
         * @param toTag
         */
        void onNavigateFrom(final String toTag);

        /**
         * called from JSATabHost broadcast receiver, indicates that this activity's content is the tab
         * being navigated to
         * 
         * @param fromTag
         */
        void onNavigateTo(final String fromTag);
    }
    
    public static interface OnExtendedNavigateListener extends OnNavigateListener {
        
        /**
         * called from JSATabHost broadcast receiver indicates that the tab has changed
         * 
         * @param tabHostId
         * @param fromTag
         * @param toTag
         * @param fromIndex
         * @param toIndex
         */
        void onNavigate(final int tabHostId, final String fromTag, final String toTag, final int fromIndex, final int toIndex);
        
        /**
         * called from JSATabHost broadcast receiver, indicates that this activity's content is the tab
         * that is about to loose focus
         * 
         * @param tabHostId
         * @param toTag
         * @param toIndex
         */
        void onNavigateFrom(final int tabHostId, final String toTag, final int toIndex);

        /**
         * called from JSATabHost broadcast receiver, indicates that this activity's content is the tab
         * being navigated to
         * 
         * @param tabHostId
         * @param fromTag
         * @param fromIndex
         */
        void onNavigateTo(final int tabHostId, final String fromTag, final int fromIndex);
    }
    
    public static class SimpleOnNavigateListener implements OnNavigateListener {

        /* (non-Javadoc)
         * @see nz.co.meldavia.android.app.JSATabInnerMixin.OnNavigateListener#onNavigateFrom(java.lang.String)
         */
        @Override
        public void onNavigateFrom(final String toTag) {
            
            
        }

        /* (non-Javadoc)
         * @see nz.co.meldavia.android.app.JSATabInnerMixin.OnNavigateListener#onNavigateTo(java.lang.String)
         */
        @Override
        public void onNavigateTo(final String fromTag) {
            
            
        }
    }
    
    public static class SimpleOnExtendedNavigateListener implements OnExtendedNavigateListener {

        /* (non-Javadoc)
         * @see nz.co.meldavia.android.app.JSATabInnerMixin.OnExtendedNavigateListener#onNavigate(int, java.lang.String, java.lang.String, int, int)
         */
        @Override
        public void onNavigate(final int tabHostId, final String fromTag, final String toTag,
                int fromIndex, int toIndex) {

            
        }

        /* (non-Javadoc)
         * @see nz.co.meldavia.android.app.JSATabInnerMixin.OnExtendedNavigateListener#onNavigateFrom(int, java.lang.String, int)
         */
        @Override
        public void onNavigateFrom(final int tabHostId, final String toTag, final int toIndex) {

            
        }

        /* (non-Javadoc)
         * @see nz.co.meldavia.android.app.JSATabInnerMixin.OnExtendedNavigateListener#onNavigateTo(int, java.lang.String, int)
         */
        @Override
        public void onNavigateTo(final int tabHostId, final String fromTag, final int fromIndex) {

            
        }

        /* (non-Javadoc)
         * @see nz.co.meldavia.android.app.JSATabInnerMixin.OnNavigateListener#onNavigateFrom(java.lang.String)
         */
        @Override
        public void onNavigateFrom(final String toTag) {

            
        }

        /* (non-Javadoc)
         * @see nz.co.meldavia.android.app.JSATabInnerMixin.OnNavigateListener#onNavigateTo(java.lang.String)
         */
        @Override
        public void onNavigateTo(final String fromTag) {

            
        }
    }
}
