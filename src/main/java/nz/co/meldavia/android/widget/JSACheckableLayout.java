/*
 * Defines three layout subclasses (frame, relative and linear) that implement Checkable. Each
 * swaps between a normal and a checked background and adds state_checked to its drawable state,
 * and each can stop or filter by view id the pressed, selected and activated states it passes down
 * to its children. setChecked and toggle call updateBackground, which sets the drawable through
 * setSuperBackgroundCompat and then calls refreshDrawableState so that onCreateDrawableState runs
 * again. The public background setters record the normal background only while
 * mIgnoreSetBackground is false, so the checked drawable is never stored as the normal one. Only
 * RelativeLayout reads the three dispatch flags from XML; the other two read just the checked
 * background.
 */
package nz.co.meldavia.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSAArrayUtil;

/**
 * The JSACheckableLayout is an extension of the standard Android layouts. It allows you to define a different background for when the control is 'checked',
 * it also allows you to block certain sub-controls (determined by View IDs) from being 'pressed', 'selected' or 'activated'.
 */
public class JSACheckableLayout {

	/**
	 * A one-entry state set shared by all three layouts and merged into the drawable state while
	 * checked, so child or background selectors that match state_checked react to this layout.
	 */
	private static final int[] STATE_CHECKABLE = {
	    android.R.attr.state_checked
	};
	
	/**
	 * The JSACheckableFrameLayout is an extension of the standard Android FrameLayout. It allows you to define a different background for when the control is 'checked',
	 * it also allows you to block certain sub-controls (determined by View IDs) from being 'pressed', 'selected' or 'activated'.
	 */
	public static class FrameLayout extends android.widget.FrameLayout implements Checkable {
		
		/**
		 * Starts false, so a new layout is unchecked until setChecked or toggle runs.
		 */
		private boolean mChecked;
		/**
		 * Shown while checked; null means checking leaves the current background unchanged.
		 */
		private Drawable mCheckedBackgroundDrawable;
		/**
		 * The background to restore on uncheck, kept up to date by the background setter overrides
		 * below.
		 */
		private Drawable mBackgroundDrawable;
		/**
		 * When false, the matching dispatch method passes nothing to any child, so children keep
		 * their own state.
		 */
		private boolean mDispatchSetPressed = true;
		private boolean mDispatchSetSelected = true;
		private boolean mDispatchSetActivated = true;
		/**
		 * View ids of children that must not receive the state; null or empty means every child
		 * gets it through the superclass.
		 */
		private int[] mSetPressedBlacklistIds;
		private int[] mSetSelectedBlacklistIds;
		private int[] mSetActivatedBlacklistIds;
		/**
		 * Raised only inside updateBackground, so the setter overrides reached during the swap do
		 * not record the checked drawable as the normal background.
		 */
		private boolean mIgnoreSetBackground;
		
		public FrameLayout(Context context) {
			super(context);
			
			// Read after super() returns, so it holds whatever background the superclass
			// constructor set up.
			mBackgroundDrawable = getBackground();
		}
		
		public FrameLayout(Context context, AttributeSet attrs) { 
			super(context, attrs);
			
			mBackgroundDrawable = getBackground();
			
			// Reads only the checked background here; the dispatch flags keep their default of
			// true unless changed through the setters.
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.JSACheckableLayout);
			mCheckedBackgroundDrawable = a.getDrawable(R.styleable.JSACheckableLayout_jsaCheckedBackground);
			// Returns the TypedArray to the framework pool; it must not be used after this call.
			a.recycle();			
		}
		
		public void setCheckedBackgroundDrawable(Drawable value) {
			mCheckedBackgroundDrawable = value;
			// While unchecked the normal background is showing, so the new drawable is only
			// applied when checked.
			if (mChecked) {
				updateBackground();
			}
		}
		
		public void setCheckedBackgroundResource(int value) {
			// getDrawable throws Resources.NotFoundException if the id does not name a drawable
			// resource.
			mCheckedBackgroundDrawable = getResources().getDrawable(value);
			if (mChecked) {
				updateBackground();
			}
		}
		
		@Override
		public boolean isChecked() {
			return mChecked;
		}

		@Override
		public void setChecked(boolean value) {
			// Returns early when the state is unchanged, which avoids a needless background swap
			// and drawable-state refresh.
			if (mChecked != value) {
				mChecked = value;
				updateBackground();
			}			
		}

		@Override
		public void toggle() {
			// Unlike setChecked this always flips and redraws, so each call changes the state.
			mChecked = !mChecked;
			updateBackground();
		}
		
		@SuppressLint("NewApi")
		@Override
		public void setBackground(Drawable value) {
			// The new drawable is shown at once, even while checked; the checked look comes back
			// on the next updateBackground.
			super.setBackground(value);
			if (!mIgnoreSetBackground) {
				mBackgroundDrawable = value;
			}
		}
		
		public void setBackgroundDrawable(Drawable value) {
			super.setBackgroundDrawable(value);
			if (!mIgnoreSetBackground) {
				mBackgroundDrawable = value;
			}
		}
		
		@Override
		public void setBackgroundResource(int value) {
			super.setBackgroundResource(value);
			if (!mIgnoreSetBackground) {
				// The superclass turns the resource id into a drawable, so it is read back with
				// getBackground instead of being loaded again.
				mBackgroundDrawable = getBackground();
			}
		}
		
		public void setBackgroundColor(int value) {
			super.setBackgroundColor(value);
			if (!mIgnoreSetBackground) {
				// The superclass builds a drawable for the colour, and getBackground returns it so
				// it can be restored on uncheck.
				mBackgroundDrawable = getBackground();
			}
		}
				
		protected void updateBackground() {
			// Set before the swap and cleared after it, so the overrides reached during the swap
			// leave mBackgroundDrawable as it is.
			mIgnoreSetBackground = true;
			// If the drawable for the new state is null, neither branch runs and the current
			// background stays in place.
			if (mChecked && mCheckedBackgroundDrawable != null) {
				setSuperBackgroundCompat(mCheckedBackgroundDrawable);
			}
			else if (!mChecked && mBackgroundDrawable != null) {
				setSuperBackgroundCompat(mBackgroundDrawable);
			}
			mIgnoreSetBackground = false;
			// Makes the framework call onCreateDrawableState again, so the state_checked entry is
			// added or dropped right away.
			refreshDrawableState();
		}
		
        @SuppressLint("NewApi")
		@SuppressWarnings("deprecation")
		private void setSuperBackgroundCompat(Drawable drawable) {
			// JELLY_BEAN is API 16, where setBackground was added; older devices only have
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				super.setBackgroundDrawable(drawable);
			}
			else {
				super.setBackground(drawable);
			}
		}
        
		@Override
	    protected int[] onCreateDrawableState(int extraSpace) {
	        // Asks for one more slot than requested so that mergeDrawableStates has room for the
	        // single state_checked entry.
	        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
	        if (mChecked) {
	            // mergeDrawableStates writes into the array and returns it; when unchecked the
	            // reserved slot stays unused.
	            mergeDrawableStates(drawableState, STATE_CHECKABLE);
	        }
	
	        return drawableState;
	    }
		
		public void setDispatchSetPressed(boolean dispatch) {
			mDispatchSetPressed = dispatch;
		}
		
		public void setSelectedSetPressed(boolean dispatch) {
			mDispatchSetSelected = dispatch;
		}
		
		public void setDispatchSetActivated(boolean dispatch) {
			mDispatchSetActivated = dispatch;
		}
		
		public void setPressedBlacklistIds(int[] ids) {
			mSetPressedBlacklistIds = ids;
		}
		
		public void setSelectedBlacklistIds(int[] ids) {
			mSetSelectedBlacklistIds = ids;
		}
		
		public void setActivatedBlacklistIds(int[] ids) {
			mSetActivatedBlacklistIds = ids;
		}
		
	    @Override
	    protected void dispatchSetPressed(boolean pressed) {
	        // When dispatch is off, no child is touched, not even through the superclass.
	        if (mDispatchSetPressed) {
	        	// With a blacklist each direct child is handled here instead of in the superclass;
	        	// with null or empty every child is handled by the superclass.
	        	if (mSetPressedBlacklistIds != null && mSetPressedBlacklistIds.length != 0) {
		    		final int count = getChildCount();
		    		for (int i = 0; i < count; i++) {
		    			final View child = getChildAt(i);
		    			// A child whose id is in the blacklist is skipped, so it keeps its own
		    			// pressed state; children with no id are matched on their id value the
		    			// same way.
		    			if (!JSAArrayUtil.contains(mSetPressedBlacklistIds, child.getId())) {
		    				child.setPressed(pressed);
		    			}
		    		}
	        	}
	        	else {
	        		super.dispatchSetPressed(pressed);
	        	}    	        		
	        }
	    }
	    
	    public void dispatchSetSelected(boolean selected) {
	        // Follows the same rules as dispatchSetPressed, using the selected flag and blacklist.
	        if (mDispatchSetSelected) {
	        	if (mSetSelectedBlacklistIds != null && mSetSelectedBlacklistIds.length != 0) {
		    		final int count = getChildCount();
		    		for (int i = 0; i < count; i++) {
		    			final View child = getChildAt(i);
		    			if (!JSAArrayUtil.contains(mSetSelectedBlacklistIds, child.getId())) {
		    				child.setSelected(selected);
		    			}
		    		}
	        	}
	        	else {
	        		super.dispatchSetSelected(selected);
	        	}    	        		
	        }
	    }

	    @SuppressLint("NewApi")
		public void dispatchSetActivated(boolean activated) {
    		// Follows the same rules as dispatchSetPressed, using the activated flag and
    		// blacklist.
    		if (mDispatchSetActivated) {
	        	if (mSetActivatedBlacklistIds != null && mSetActivatedBlacklistIds.length != 0) {
		    		final int count = getChildCount();
		    		for (int i = 0; i < count; i++) {
		    			final View child = getChildAt(i);
		    			if (!JSAArrayUtil.contains(mSetActivatedBlacklistIds, child.getId())) {
		    				child.setActivated(activated);
		    			}
		    		}
	        	}
	        	else {
	        		super.dispatchSetActivated(activated);
	        	}    	        		
	        }	    	
	    }
	}

	/**
	 * The JSACheckableRelativeLayout is an extension of the standard Android RelativeLayout. It allows you to define a different background for when the control is 'checked',
	 * it also allows you to block certain sub-controls (determined by View IDs) from being 'pressed', 'selected' or 'activated'.
	 */
	public static class RelativeLayout extends android.widget.RelativeLayout implements Checkable {

		private boolean mChecked;
		private Drawable mCheckedBackgroundDrawable;
		private Drawable mBackgroundDrawable;
		private boolean mDispatchSetPressed = true;
		private boolean mDispatchSetSelected = true;
		private boolean mDispatchSetActivated = true;
		private int[] mSetPressedBlacklistIds;
		private int[] mSetSelectedBlacklistIds;
		private int[] mSetActivatedBlacklistIds;
		private boolean mIgnoreSetBackground;
		
		public RelativeLayout(Context context) {
			super(context);
			
			// No attributes are read here, so there is no checked background until one is set in
			// code.
			mBackgroundDrawable = getBackground();
		}

		public RelativeLayout(Context context, AttributeSet attrs) { 
			super(context, attrs);
			
			mBackgroundDrawable = getBackground();
			
			// Unlike the frame and linear layouts, this also reads the three dispatch flags from
			// XML.
			initialiseAttributes(attrs);
		}
		
		public RelativeLayout(Context context, AttributeSet attrs, int defStyle) { 
			super(context, attrs, defStyle);
			
			mBackgroundDrawable = getBackground();
			
			// This constructor also passes the default style to super, and the attributes are then
			// read without it.
			initialiseAttributes(attrs);
		}		
		
		/**
		 * Overwrites the field defaults; each dispatch flag falls back to true when the attribute
		 * is missing.
		 */
		protected void initialiseAttributes(AttributeSet attrs) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.JSACheckableLayout);
			mCheckedBackgroundDrawable = a.getDrawable(R.styleable.JSACheckableLayout_jsaCheckedBackground);
			mDispatchSetPressed = a.getBoolean(R.styleable.JSACheckableLayout_jsaDispatchSetPressed, true);
			mDispatchSetSelected = a.getBoolean(R.styleable.JSACheckableLayout_jsaDispatchSetSelected, true);
			mDispatchSetActivated = a.getBoolean(R.styleable.JSACheckableLayout_jsaDispatchSetActivated, true);
			// Must come after all reads, because the TypedArray cannot be used once it is
			// recycled.
			a.recycle();
		}
		
		public void setCheckedBackgroundDrawable(Drawable value) {
			mCheckedBackgroundDrawable = value;
			if (mChecked) {
				updateBackground();
			}
		}
		
		public void setCheckedBackgroundResource(int value) {
			mCheckedBackgroundDrawable = getResources().getDrawable(value);
			if (mChecked) {
				updateBackground();
			}
		}
		
		@Override
		public boolean isChecked() {
			return mChecked;
		}

		@Override
		public void setChecked(boolean value) {
			if (mChecked != value) {
				mChecked = value;
				// The background is swapped only when the checked state actually changes.
				updateBackground();
			}			
		}

		@Override
		public void toggle() {
			mChecked = !mChecked;
			updateBackground();
		}
		
		@SuppressLint("NewApi")
		@Override
		public void setBackground(Drawable value) {
			super.setBackground(value);
			if (!mIgnoreSetBackground) {
				// Storing the value here is what makes a later uncheck restore this drawable.
				mBackgroundDrawable = value;
			}
		}
		
		public void setBackgroundDrawable(Drawable value) {
			super.setBackgroundDrawable(value);
			if (!mIgnoreSetBackground) {
				mBackgroundDrawable = value;
			}
		}
		
		@Override
		public void setBackgroundResource(int value) {
			super.setBackgroundResource(value);
			if (!mIgnoreSetBackground) {
				mBackgroundDrawable = getBackground();
			}
		}
		
		public void setBackgroundColor(int value) {
			super.setBackgroundColor(value);
			if (!mIgnoreSetBackground) {
				mBackgroundDrawable = getBackground();
			}
		}
				
		protected void updateBackground() {
			// Keeps the background setter overrides from treating the checked drawable as the
			// normal one.
			mIgnoreSetBackground = true;
			if (mChecked && mCheckedBackgroundDrawable != null) {
				setSuperBackgroundCompat(mCheckedBackgroundDrawable);
			}
			else if (!mChecked && mBackgroundDrawable != null) {
				setSuperBackgroundCompat(mBackgroundDrawable);
			}
			mIgnoreSetBackground = false;
			// Runs even when no drawable changed, so selectors that match state_checked still
			// update.
			refreshDrawableState();
		}
		
        @SuppressLint("NewApi")
		@SuppressWarnings("deprecation")
		private void setSuperBackgroundCompat(Drawable drawable) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				super.setBackgroundDrawable(drawable);
			}
			else {
				super.setBackground(drawable);
			}
		}
        
		@Override
	    protected int[] onCreateDrawableState(int extraSpace) {
	        // The extra slot holds state_checked when it is merged in below.
	        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
	        if (mChecked) {
	            mergeDrawableStates(drawableState, STATE_CHECKABLE);
	        }
	
	        return drawableState;
	    }
		
		public void setDispatchSetPressed(boolean dispatch) {
			mDispatchSetPressed = dispatch;
		}
		
		public void setSelectedSetPressed(boolean dispatch) {
			mDispatchSetSelected = dispatch;
		}
		
		public void setDispatchSetActivated(boolean dispatch) {
			mDispatchSetActivated = dispatch;
		}
		
		public void setPressedBlacklistIds(int[] ids) {
			mSetPressedBlacklistIds = ids;
		}
		
		public void setSelectedBlacklistIds(int[] ids) {
			mSetSelectedBlacklistIds = ids;
		}
		
		public void setActivatedBlacklistIds(int[] ids) {
			mSetActivatedBlacklistIds = ids;
		}
		
		@Override
		protected void dispatchSetPressed(boolean pressed) {
	        if (mDispatchSetPressed) {
	        	// Only the direct children are visited, and grandchildren get the state only if
	        	// the child passes it on.
	        	if (mSetPressedBlacklistIds != null && mSetPressedBlacklistIds.length != 0) {
		    		final int count = getChildCount();
		    		for (int i = 0; i < count; i++) {
		    			final View child = getChildAt(i);
		    			if (!JSAArrayUtil.contains(mSetPressedBlacklistIds, child.getId())) {
		    				child.setPressed(pressed);
		    			}
		    		}
	        	}
	        	else {
	        		super.dispatchSetPressed(pressed);
	        	}    	        		
	        }
		}

		public void dispatchSetSelected(boolean selected) {
	        if (mDispatchSetSelected) {
	        	// A non-empty blacklist replaces the superclass dispatch with a loop that skips
	        	// the listed ids.
	        	if (mSetSelectedBlacklistIds != null && mSetSelectedBlacklistIds.length != 0) {
		    		final int count = getChildCount();
		    		for (int i = 0; i < count; i++) {
		    			final View child = getChildAt(i);
		    			if (!JSAArrayUtil.contains(mSetSelectedBlacklistIds, child.getId())) {
		    				child.setSelected(selected);
		    			}
		    		}
	        	}
	        	else {
	        		super.dispatchSetSelected(selected);
	        	}
	        }			
		}
		
	    @SuppressLint("NewApi")
		public void dispatchSetActivated(boolean activated) {
    		if (mDispatchSetActivated) {
	        	// Each child that is not blacklisted gets setActivated directly.
	        	if (mSetActivatedBlacklistIds != null && mSetActivatedBlacklistIds.length != 0) {
		    		final int count = getChildCount();
		    		for (int i = 0; i < count; i++) {
		    			final View child = getChildAt(i);
		    			if (!JSAArrayUtil.contains(mSetActivatedBlacklistIds, child.getId())) {
		    				child.setActivated(activated);
		    			}
		    		}
	        	}
	        	else {
	        		super.dispatchSetActivated(activated);
	        	}    	        		
	        }	    	
	    }	    
		
	}

	/**
	 * The JSACheckableLinearLayout is an extension of the standard Android LinearLayout. It allows you to define a different background for when the control is 'checked',
	 * it also allows you to block certain sub-controls (determined by View IDs) from being 'pressed', 'selected' or 'activated'.
	 */
	public static class LinearLayout extends android.widget.LinearLayout implements Checkable {

		private boolean mChecked;
		private Drawable mCheckedBackgroundDrawable;
		private Drawable mBackgroundDrawable;
		private boolean mDispatchSetPressed = true;
		private boolean mDispatchSetSelected = true;
		private boolean mDispatchSetActivated = true;
		private int[] mSetPressedBlacklistIds;
		private int[] mSetSelectedBlacklistIds;
		private int[] mSetActivatedBlacklistIds;
		private boolean mIgnoreSetBackground;
		
		public LinearLayout(Context context) {
			super(context);
			
			// Captures the starting background so that unchecking can restore it.
			mBackgroundDrawable = getBackground();
		}
		
		public LinearLayout(Context context, AttributeSet attrs) { 
			super(context, attrs);
			
			mBackgroundDrawable = getBackground();
			
			// Only the checked background is read here; the dispatch flags stay true unless their
			// setters are called.
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.JSACheckableLayout);
			mCheckedBackgroundDrawable = a.getDrawable(R.styleable.JSACheckableLayout_jsaCheckedBackground);
			a.recycle();			
		}
		
		public void setCheckedBackgroundDrawable(Drawable value) {
			mCheckedBackgroundDrawable = value;
			if (mChecked) {
				updateBackground();
			}
		}
		
		public void setCheckedBackgroundResource(int value) {
			// The resource is loaded at once, so an invalid id fails here rather than at check
			// time.
			mCheckedBackgroundDrawable = getResources().getDrawable(value);
			if (mChecked) {
				updateBackground();
			}
		}
		
		@Override
		public boolean isChecked() {
			return mChecked;
		}

		@Override
		public void setChecked(boolean value) {
			if (mChecked != value) {
				mChecked = value;
				updateBackground();
			}			
		}

		@Override
		public void toggle() {
			mChecked = !mChecked;
			updateBackground();
		}
		
		@SuppressLint("NewApi")
		@Override
		public void setBackground(Drawable value) {
			super.setBackground(value);
			if (!mIgnoreSetBackground) {
				// Skipped during updateBackground, so only backgrounds set from outside are
				// remembered.
				mBackgroundDrawable = value;
			}
		}
		
		public void setBackgroundDrawable(Drawable value) {
			super.setBackgroundDrawable(value);
			if (!mIgnoreSetBackground) {
				mBackgroundDrawable = value;
			}
		}
		
		@Override
		public void setBackgroundResource(int value) {
			super.setBackgroundResource(value);
			if (!mIgnoreSetBackground) {
				mBackgroundDrawable = getBackground();
			}
		}
		
		public void setBackgroundColor(int value) {
			super.setBackgroundColor(value);
			if (!mIgnoreSetBackground) {
				mBackgroundDrawable = getBackground();
			}
		}
				
		protected void updateBackground() {
			mIgnoreSetBackground = true;
			// When checked without a checked drawable, the normal background stays visible.
			if (mChecked && mCheckedBackgroundDrawable != null) {
				setSuperBackgroundCompat(mCheckedBackgroundDrawable);
			}
			else if (!mChecked && mBackgroundDrawable != null) {
				setSuperBackgroundCompat(mBackgroundDrawable);
			}
			mIgnoreSetBackground = false;
			refreshDrawableState();
		}
		
        @SuppressLint("NewApi")
		@SuppressWarnings("deprecation")
		private void setSuperBackgroundCompat(Drawable drawable) {
			// Both calls set the same background, and the choice depends only on the device API
			// level.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				super.setBackgroundDrawable(drawable);
			}
			else {
				super.setBackground(drawable);
			}
		}
        
		@Override
	    protected int[] onCreateDrawableState(int extraSpace) {
	        // The requested extra space grows by one to make room for state_checked.
	        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
	        if (mChecked) {
	            mergeDrawableStates(drawableState, STATE_CHECKABLE);
	        }
	
	        return drawableState;
	    }

		public void setDispatchSetPressed(boolean dispatch) {
			mDispatchSetPressed = dispatch;
		}
		
		/**
		 * Sets the selected dispatch flag, not the pressed one.
		 */
		public void setSelectedSetPressed(boolean dispatch) {
			mDispatchSetSelected = dispatch;
		}
		
		public void setDispatchSetActivated(boolean dispatch) {
			mDispatchSetActivated = dispatch;
		}
		
		public void setPressedBlacklistIds(int[] ids) {
			mSetPressedBlacklistIds = ids;
		}
		
		public void setSelectedBlacklistIds(int[] ids) {
			mSetSelectedBlacklistIds = ids;
		}
		
		public void setActivatedBlacklistIds(int[] ids) {
			mSetActivatedBlacklistIds = ids;
		}

	    @Override
	    protected void dispatchSetPressed(boolean pressed) {
	        if (mDispatchSetPressed) {
	        	// With dispatch on and no blacklist, the superclass passes the state to every
	        	// child.
	        	if (mSetPressedBlacklistIds != null && mSetPressedBlacklistIds.length != 0) {
		    		final int count = getChildCount();
		    		for (int i = 0; i < count; i++) {
		    			final View child = getChildAt(i);
		    			if (!JSAArrayUtil.contains(mSetPressedBlacklistIds, child.getId())) {
		    				child.setPressed(pressed);
		    			}
		    		}
	        	}
	        	else {
	        		super.dispatchSetPressed(pressed);
	        	}    	        		
	        }
	    }
	    
	    public void dispatchSetSelected(boolean selected) {
	        if (mDispatchSetSelected) {
	        	if (mSetSelectedBlacklistIds != null && mSetSelectedBlacklistIds.length != 0) {
		    		final int count = getChildCount();
		    		for (int i = 0; i < count; i++) {
		    			final View child = getChildAt(i);
		    			// Blacklisted children keep their selected state when the layout's state
		    			// changes.
		    			if (!JSAArrayUtil.contains(mSetSelectedBlacklistIds, child.getId())) {
		    				child.setSelected(selected);
		    			}
		    		}
	        	}
	        	else {
	        		super.dispatchSetSelected(selected);
	        	}    	        		
	        }
	    }

	    @SuppressLint("NewApi")
		public void dispatchSetActivated(boolean activated) {
    		if (mDispatchSetActivated) {
	        	// A null or zero-length blacklist sends the call to the superclass dispatch.
	        	if (mSetActivatedBlacklistIds != null && mSetActivatedBlacklistIds.length != 0) {
		    		final int count = getChildCount();
		    		for (int i = 0; i < count; i++) {
		    			final View child = getChildAt(i);
		    			if (!JSAArrayUtil.contains(mSetActivatedBlacklistIds, child.getId())) {
		    				child.setActivated(activated);
		    			}
		    		}
	        	}
	        	else {
	        		super.dispatchSetActivated(activated);
	        	}    	        		
	        }	    	
	    }	    
	    
	}

}
