/*
 * Builds a row of single-digit masked boxes, one per configured digit, and turns a complete entry
 * into a callback on a PinListener. Each box carries a 1-based tag that keys mDigitEditTexts, and
 * focus moves between boxes by looking up the tag plus or minus one. Typing a digit moves forward,
 * and deleting in an empty box moves back. Entering the last digit, or pressing Done on the last
 * box, runs validatePin. It joins the box texts and, by mode, checks them against a list of
 * refused passcodes or asks the listener to validate them.
 */
package nz.co.meldavia.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.R;

@SuppressLint("NewApi")
public class JSAPinEntryWidget extends LinearLayout implements View.OnKeyListener {
	/**
	 * Shared by every instance, so the view ids handed out by findId keep rising across widgets
	 * instead of restarting at 1.
	 */
	static int id = 1;
	/**
	 * Digit boxes keyed by their tag, 1 to mNumberOfDigits; the neighbour lookups and
	 * getFirstDigitEditText depend on these keys.
	 */
	private Map<Integer, EditText> mDigitEditTexts = new HashMap<Integer, EditText>();
	protected Typeface mTypeFaceAsset;
	private PinEntryMode mMode;
	/**
	 * Passcodes refused in CREATION mode; null means none are refused.
	 */
	private String[] mInvalidPasscodes;
	private PinListener mPinListener;
	private int mNumberOfDigits = 4;

	public enum PinEntryMode {
		ENTRY, CREATION
	}

	public enum PinFailureType {
		INVALID_PIN, VALIDATION_FAILURE
	}

	public JSAPinEntryWidget(Context context) {
		super(context);
		initialiseAttributes(context, null);
	}

	public JSAPinEntryWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialiseAttributes(context, attrs);
	}

	public JSAPinEntryWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialiseAttributes(context, attrs);
	}

	public void setPinListener(PinListener listener) {
		mPinListener = listener;
	}

	public void setPinEntryMode(PinEntryMode mode) {
		mMode = mode;
	}

	public void setInvalidPasscodes(String[] invalidPasscodes) {
		mInvalidPasscodes = invalidPasscodes;
	}

	public void setInvalidPasscodes(List<String> invalidPasscodes) {
		mInvalidPasscodes = invalidPasscodes.toArray(new String[invalidPasscodes.size()]);
	}

	protected void initialiseAttributes(Context context, AttributeSet attrs) {
		setBackgroundCompat(null);

		// The typeface path comes from the font text view's attribute set, so the widget accepts
		// the same jsaTypeface attribute.
		TypedArray fontAttrs = context.obtainStyledAttributes(attrs, R.styleable.JSAFontTextView);
		String typeface = fontAttrs.getString(R.styleable.JSAFontTextView_jsaTypeface);
		fontAttrs.recycle();

		TypedArray pinAttrs = context.obtainStyledAttributes(attrs, R.styleable.JSAPinEntryWidget);
		int number_of_pin_digits = pinAttrs.getInt(R.styleable.JSAPinEntryWidget_jsaNumberOfPinDigits, 4);
		// 0 selects ENTRY and 1 selects CREATION; any other value leaves the mode as it was, which
		// is null when called from a constructor.
		int pinEntryMode = pinAttrs.getInt(R.styleable.JSAPinEntryWidget_jsaPinEntryMode, 0);
		switch (pinEntryMode) {
		case 0:
			mMode = PinEntryMode.ENTRY;
			break;
		case 1:
			mMode = PinEntryMode.CREATION;
		}

		pinAttrs.recycle();
		mNumberOfDigits = number_of_pin_digits;

		setOrientation(LinearLayout.HORIZONTAL);

		// Only zero is rejected; a negative count makes the loop below create no boxes, and the
		// focus step after it is skipped.
		if (mNumberOfDigits == 0) {
			throw new IllegalArgumentException("number of pin digits canno't be 0");
		}

		for (int i = 1; i <= mNumberOfDigits; i++) {
			// The pin style is laid over the theme, so each box keeps the platform's edit text style;
			// the widget's own XML attributes are not passed on to the boxes.
			EditText pinDigit = new EditText(new ContextThemeWrapper(getContext(), R.style.JSAPinEntryWidgetPinStyle), null);
			pinDigit.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			// The tag is the box's position and becomes its map key, so neighbours are found by
			// adding or subtracting one.
			pinDigit.setTag(i);
			pinDigit.setMaxLines(1);
			pinDigit.setGravity(Gravity.CENTER);
			pinDigit.setEms(2);
			pinDigit.setId(findId());
			pinDigit.setFilters(new InputFilter[] { pinFilter });
			pinDigit.setInputType(InputType.TYPE_CLASS_NUMBER);
			// This second call replaces the plain number type, keeping the numeric keyboard while
			// masking the digits.
			pinDigit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

			if (typeface != null) {
				initialiseTypeface(context, pinDigit, typeface);
			}

			// With one digit both branches apply to the same box, but only this first branch runs,
			// so it validates a one-digit pin itself.
			if (i == 1) {
				pinDigit.addTextChangedListener(new CustomTextWatcher(pinDigit) {
					@Override
					public void afterTextChanged(Editable s) {
						if (s.length() > 0) {
							if (mNumberOfDigits == 1) {
								validatePin();
							} else {
								focusNext();
							}
						}
					}
				});
			} else if (i == mNumberOfDigits) {
				// Boxes 2 to n get the delete handling in onKey; box 1 does not, since it has no
				// previous box to move back to.
				pinDigit.setOnKeyListener(this);
				pinDigit.addTextChangedListener(new CustomTextWatcher(pinDigit) {
					@Override
					public void afterTextChanged(Editable s) {
						if (s.length() > 0) {
							validatePin();
						} else {
							// Clearing the last box moves focus back one box; this branch is only
							// reached with at least two boxes, so the previous box exists.
							focusPrevious();
						}
					}
				});
				// Done runs validation without any text change, so a pin can be resubmitted as it
				// stands.
				pinDigit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							validatePin();
							handled = true;
						}
						return handled;
					}
				});
			} else {
				pinDigit.setOnKeyListener(this);
				// Middle boxes keep the default watcher, which only moves focus forward when a
				// digit arrives.
				pinDigit.addTextChangedListener(new CustomTextWatcher(pinDigit) {
				});
			}
			mDigitEditTexts.put((Integer) pinDigit.getTag(), pinDigit);
			addView(pinDigit);
		}
		// Skipped when isInEditMode reports a layout editor preview.
		if (mDigitEditTexts != null && mDigitEditTexts.size() > 0 && !this.isInEditMode()) {
			EditText firstDigit = getFirstDigitEditText();
			firstDigit.requestFocus();
			InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(firstDigit, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	// accepts a single digit per box
	private InputFilter pinFilter = new InputFilter() {
		// Returning an empty string drops the incoming text and null keeps it. A box that already
		// holds a character refuses more, and text containing any non-digit is refused whole: with
		// 5 in the box, typing 7 returns empty and the box stays 5. A deletion has an empty
		// source, so dropping it still removes the text.
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			if (dest.length() == 1) {
				return "";
			}
			for (int i = start; i < end; i++) {
				if (!Character.isDigit(source.charAt(i))) {
					return "";
				}
			}
			return null;
		}
	};

	protected void initialiseTypeface(Context context, EditText editText, String typeface) {
		try {
			// Loaded once, cached and shared by all boxes; if loading throws, the box keeps its
			// default typeface and the next box tries again.
			if (mTypeFaceAsset == null) {
				mTypeFaceAsset = Typeface.createFromAsset(context.getAssets(), typeface);
			}
			editText.setTypeface(mTypeFaceAsset);
		} catch (Exception e) {
			// fail silently if the typeface can't be loaded
		}
	}

	public EditText getFirstDigitEditText() {
		return mDigitEditTexts.get(1);
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void setBackgroundCompat(android.graphics.drawable.Drawable drawable) {
		// Before Jelly Bean only setBackgroundDrawable exists; the null passed from
		// initialiseAttributes removes any background.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			super.setBackgroundDrawable(drawable);
		} else {
			super.setBackground(drawable);
		}
	}

	/**
	 * Searches only this widget and its descendants, skipping ids already used there, then returns
	 * the free id and advances the counter. With id at 3 and a child already using 3, it checks 4,
	 * finds it free, returns 4 and leaves id at 5.
	 */
	public int findId() {
		View v = findViewById(id);
		while (v != null) {
			v = findViewById(++id);
		}
		return id++;
	}

	public void getFocus() {
		getFirstDigitEditText().requestFocus();
	}

	public void forceShowKeyboard() {
		InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(getFirstDigitEditText(), InputMethodManager.SHOW_IMPLICIT);
	}

	private class CustomTextWatcher implements TextWatcher {
		protected EditText mEditText;

		public CustomTextWatcher(EditText e) {
			mEditText = e;
		}

		/**
		 * Called only where a neighbour exists: focusNext from the first and middle boxes of a
		 * multi-box row, focusPrevious from the last box of one.
		 */
		public void focusPrevious() {
			View nextFocusView = findPreviousFocus(mEditText);
			mEditText.clearFocus();
			nextFocusView.requestFocus();
		}

		public void focusNext() {
			View nextFocusView = findNextFocus(mEditText);
			mEditText.clearFocus();
			nextFocusView.requestFocus();

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() > 0) {
				focusNext();
			}
		}
	}

	public View findNextFocus(View currentFocus) {
		Integer tag = (Integer) currentFocus.getTag();
		// Returns null when no box has tag + 1, as after the last box.
		return mDigitEditTexts.get(tag + 1);
	}

	public View findPreviousFocus(View currentFocus) {
		Integer tag = (Integer) currentFocus.getTag();
		return mDigitEditTexts.get(tag - 1);
	}

	public void resetPinDigits() {
		for (EditText et : mDigitEditTexts.values()) {
			et.setText("");
		}
		// Clearing the last box fires its watcher, which moves focus back one box, so the first
		// box is focused only after every box is emptied.
		getFirstDigitEditText().requestFocus();
		forceShowKeyboard();
	}

	public Boolean checkPinBox(EditText editText) {
		Boolean valid = true;
		if (editText.getText().length() == 0) {
			editText.setError("Number can't be blank");
			valid = false;
		}

		return valid;
	}

	public void validatePin() {
		if (mPinListener == null) {
			throw new IllegalArgumentException("a PinListener must be set");
		}
		String entered_pin = "";
		for (EditText et : mDigitEditTexts.values()) {
			// The first blank box stops validation with its error shown, and no listener callback
			// is made.
			if (!checkPinBox(et)) {
				return;
			}
			entered_pin += et.getText().toString();
		}

		switch (mMode) {
		case CREATION:
			// With refused passcodes {"1234"} and 1234 entered, the listener gets
			// onPinEntryFailed(INVALID_PIN, "1234"); any other complete pin succeeds without the
			// listener's validatePin being asked.
			if (mInvalidPasscodes != null && Arrays.asList(mInvalidPasscodes).contains(entered_pin)) {
				mPinListener.onPinEntryFailed(PinFailureType.INVALID_PIN, entered_pin);
			} else {
				mPinListener.onPinEntrySucceeded(entered_pin);
			}
			break;
		case ENTRY:
			// In ENTRY mode the listener decides validity, and its answer picks which callback
			// follows.
			boolean validated = mPinListener.validatePin(entered_pin);
			if (validated) {
				mPinListener.onPinEntrySucceeded(entered_pin);
			} else {
				mPinListener.onPinEntryFailed(PinFailureType.VALIDATION_FAILURE, entered_pin);
			}
			break;
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// Only a delete in an already empty box moves back; in a box holding a digit the
				// key is left to remove that digit. The previous box is cleared too, so one press
				// removes the digit before the empty box, and the event is consumed.
				if (((EditText) v).getText().length() == 0) {
					View nextFocusView = findPreviousFocus(v);
					v.clearFocus();
					nextFocusView.requestFocus();
					((EditText) nextFocusView).setText("");
					handled = true;
				}
			}
		}
		return handled;
	}

	/**
	 * Implemented by the host: validatePin is asked only in ENTRY mode, and one of the other two
	 * methods is called for each pin that reaches the mode check.
	 */
	public interface PinListener {
		public boolean validatePin(String passcode);

		public void onPinEntryFailed(PinFailureType failureType, String pin);

		public void onPinEntrySucceeded(String pin);
	}
}
