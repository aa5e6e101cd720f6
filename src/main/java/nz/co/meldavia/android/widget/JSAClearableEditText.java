/*
 * An EditText that can show a clear icon as its right compound drawable and empties the text when
 * a touch-down lands on that icon. Bit flags in mClearMode decide when the icon shows, based on
 * focus and on whether the text is empty. updateClearDrawable re-evaluates this on every text
 * change, focus change, mode change and drawable change. The view's own touch and focus listeners
 * are installed on super, and the public setters only store the caller's listeners. The internal
 * listeners then forward to those stored listeners, so a caller cannot replace the clearing logic.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import nz.co.meldavia.android.R;

public class JSAClearableEditText extends EditText {

	public static final int CLEAR_MODE_NEVER = 0x0;
	public static final int CLEAR_MODE_EDITING = 0x1;
	public static final int CLEAR_MODE_NOT_EDITING = 0x2;
	public static final int CLEAR_MODE_EMPTY_TEXT = 0x4;
	/**
	 * The modes are bit flags tested with &, so ALWAYS is 0x7 and any mix such as 0x5 (editing
	 * plus empty text) is also valid.
	 */
	public static final int CLEAR_MODE_ALWAYS = CLEAR_MODE_EDITING | CLEAR_MODE_NOT_EDITING | CLEAR_MODE_EMPTY_TEXT;

	/**
	 * By default the icon shows only while focused and holding text.
	 */
	protected int mClearMode = CLEAR_MODE_EDITING;
	protected Drawable mClearDrawable;

	/**
	 * These hold the listeners passed to the overridden setters: touches not consumed by clearing
	 * go to the first, and every focus change goes to the second.
	 */
	protected OnTouchListener mProxiedOnTouchListener;
	protected OnFocusChangeListener mProxiedOnFocusChangeListener;

	public JSAClearableEditText(Context context) {
		super(context);
		initialise();
	}

	public JSAClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attributes are read before initialise so that its first updateClearDrawable already uses
		// the XML mode and drawable.
		initialiseAttributes(attrs);
		initialise();
	}

	public JSAClearableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialiseAttributes(attrs);
		initialise();
	}

	protected void initialiseAttributes(AttributeSet attrs) {
		TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.JSAClearableEditText);

		// A resource id of 0 means the attribute is absent, and the default icon is then created
		// lazily the first time it must show.
		int clearDrawableResource = attributes.getResourceId(R.styleable.JSAClearableEditText_jsaClearDrawable, 0);
		if (clearDrawableResource != 0) {
			createClearDrawable(clearDrawableResource);
		}
		// Without the attribute, the mode keeps its current value, CLEAR_MODE_EDITING.
		mClearMode = attributes.getInt(R.styleable.JSAClearableEditText_jsaClearMode, mClearMode);

		attributes.recycle();
	}

	protected void initialise() {
		super.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Index 2 of getCompoundDrawables is the right drawable; when no icon is showing,
				// every touch goes straight to the caller's listener.
				if (getCompoundDrawables()[2] == null) {
					return onProxiedTouch(view, event);
				}

				// Only ACTION_DOWN can clear; move and up events are forwarded.
				if (event.getAction() != MotionEvent.ACTION_DOWN) {
					return onProxiedTouch(view, event);
				}

				if (mClearDrawable == null) {
					return onProxiedTouch(view, event);
				}

				// The hit area is the vertical strip from the icon's left edge to the view's right
				// edge, padding included: with width 400, right padding 16 and a 48 px icon, any x
				// of 336 or more clears.
				if (event.getX() < (getMeasuredWidth() - getPaddingRight() - mClearDrawable.getIntrinsicWidth())) {
					return onProxiedTouch(view, event);
				}
				else {
					// setText fires the TextWatcher below, which may hide the icon once the text
					// is empty.
					setText("");
				}

				// Returning true consumes the down event, so the caller's listener and EditText's
				// own handling never see it.
				return true;
			}

			private boolean onProxiedTouch(View view, MotionEvent event) {
				// With no caller listener this returns false, letting EditText's normal touch
				// handling (cursor, focus) run.
				return mProxiedOnTouchListener != null ? mProxiedOnTouchListener.onTouch(view, event) : false;
			}
		});

		super.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each edit can toggle between empty and non-empty text, which affects visibility.
				updateClearDrawable();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		super.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
            public void onFocusChange(View view, boolean hasFocus) {
				// The caller's listener runs first, then the icon is refreshed for the new focus
				// state.
				if (mProxiedOnFocusChangeListener != null) {
					mProxiedOnFocusChangeListener.onFocusChange(view, hasFocus);
				}
				updateClearDrawable();
            }
		});

		// Sets the initial icon state once all listeners are in place.
		updateClearDrawable();
	}

	protected void updateClearDrawable() {
		// The current drawable is compared by identity, so setCompoundDrawables runs only when the
		// icon actually appears, disappears or is swapped.
		Drawable currentDrawable = getCompoundDrawables()[2];
		boolean showClearDrawable = makeClearDrawableVisible();

		// The default icon is created lazily here, including after setClearDrawable(null).
		if (showClearDrawable && mClearDrawable == null) {
			createClearDrawable();
		}

		Drawable newDrawable = (showClearDrawable ? mClearDrawable : null);
		if (currentDrawable != newDrawable) {
			// The left, top and bottom slots are always passed as null, so any other compound
			// drawables are removed.
			setCompoundDrawables(null, null, newDrawable, null);
		}
	}

	/**
	 * Returns whether the icon should show. Focused needs the EDITING flag and unfocused needs
	 * NOT_EDITING, and in both cases the text must be non-empty unless EMPTY_TEXT is set. For
	 * example, mode 0x5 with focus and empty text gives true, but losing focus gives false.
	 */
	protected boolean makeClearDrawableVisible() {
		if (mClearMode == CLEAR_MODE_NEVER) {
			return false;
		}

		boolean hasFocus = hasFocus();
		int textLength = getText().toString().length();
		boolean useEditingMode = ((mClearMode & CLEAR_MODE_EDITING) != 0);
		boolean useNotEditingMode = ((mClearMode & CLEAR_MODE_NOT_EDITING) != 0);
		boolean useEmptyTextMode = ((mClearMode & CLEAR_MODE_EMPTY_TEXT) != 0);

		return (hasFocus && useEditingMode && (useEmptyTextMode || (textLength != 0)))
			 || (!hasFocus && useNotEditingMode && (useEmptyTextMode || (textLength != 0)));
	}

	protected void createClearDrawable() {
		createClearDrawable(R.drawable.jsa__ic_input_delete);
	}

	protected void createClearDrawable(int resourceId) {
		mClearDrawable = getResources().getDrawable(resourceId);
		// setCompoundDrawables draws using the drawable's existing bounds, so they are set to its
		// intrinsic size here.
		mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
	}

	public int getClearMode() {
		return mClearMode;
	}

	public void setClearMode(int clearMode) {
		// An unchanged mode skips the refresh.
		if (clearMode != mClearMode) {
			this.mClearMode = clearMode;
			updateClearDrawable();
		}
	}

	public Drawable getClearDrawable() {
		return mClearDrawable;
	}

	public void setClearDrawable(Drawable value) {
		if (value != mClearDrawable) {
			// Bounds are set only when empty, so bounds already chosen by the caller are kept.
			if (value != null && value.getBounds().isEmpty()) {
				value.setBounds(0, 0, value.getIntrinsicWidth(), value.getIntrinsicHeight());
			}
			mClearDrawable = value;
			updateClearDrawable();
		}
	}

	@Override
	public void setOnTouchListener(OnTouchListener l) {
		// super is not called: the internal touch listener stays installed and forwards to this
		// one.
		this.mProxiedOnTouchListener = l;
	}

	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener l) {
		this.mProxiedOnFocusChangeListener = l;
	}
}
