package nz.co.meldavia.android.widget.compat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.NumberPicker;

/**
 * NumberPicker whose typed entry (and so the soft keyboard) can be switched off.
 */
public class JSANumberPickerCompat extends NumberPicker {

	public JSANumberPickerCompat(Context context) {
		super(context);
	}

	public JSANumberPickerCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSoftInputEnabled(boolean enabled) {
		// Blocking descendant focus keeps the inner text field from taking focus, so the soft
		// keyboard doesn't open. The value still changes by scrolling.
		setDescendantFocusability(enabled ? ViewGroup.FOCUS_AFTER_DESCENDANTS : ViewGroup.FOCUS_BLOCK_DESCENDANTS);
	}
}
