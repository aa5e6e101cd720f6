/*
 * Builds a row of PIN boxes and gathers their digits into one PIN for a PinListener. The boxes are
 * created once, numbered 1 to N by tag and stored under that number, so moving forward or back is
 * a map lookup on the tag plus or minus one. Typing a digit moves focus to the next box, Delete in
 * an empty box moves back and clears the earlier box, and filling the last box or pressing Done
 * calls validatePin. validatePin joins the box texts and, depending on the mode, reports a
 * creation, a refused PIN, a success or a failure to the listener.
 */
package nz.co.meldavia.android.deprecated;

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
	 * Shared by every instance: the next candidate view id, which findId advances and nothing
	 * resets.
	 */
	static int	    id = 1;
	private String mInvalidPasscodes[];
    /**
     * Keyed by each box's tag, 1 to mNumberOfDigits; a lookup of 0 or N+1 returns null.
     */
    private Map<Integer, EditText> mDigitEditTexts = new
        HashMap<Integer, EditText>();
    private int mNumberOfDigits = 4;
	private PinEntryMode mMode;
	private PinListener mPinListener;
    private Typeface mTypeFaceAsset;

	/**
	 * Inner class for separating out logic to move onto the next editText box
	 * on text entry.
	 */
	private class CustomTextWatcher implements TextWatcher {
		protected EditText	mEditText;

		public CustomTextWatcher(EditText editText) {
			mEditText = editText;
		}

		public void focusPrevious() {
			View nextFocusView = findPreviousFocus(mEditText);
			mEditText.clearFocus();
			nextFocusView.requestFocus();
		}

		/**
		 * Clears this box's focus before requesting focus on the next box. Middle boxes use this
		 * default afterTextChanged; the first and last boxes override it.
		 */
		public void focusNext() {
			View nextFocusView = findNextFocus(mEditText);
			mEditText.clearFocus();
			nextFocusView.requestFocus();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() > 0) {
				focusNext();
			}
		}

	};

	public enum PinEntryMode {
		ENTRY, CREATION, CONFIRM
	}

	public static interface PinListener {
		public boolean validatePin(String enteredPin);
		public void onPinEntryFinished(String enteredPin);
		public void onPinCreated(String enteredPin);
		public void onInvalidPin(String enteredPin);
		public void onPinConfirmed(String enteredPin);
		public void onPinConfirmFailed();
	}

	/**
	 * Runs on every edit of a box. While the box does not hold exactly one character, input made
	 * only of digits is kept (null) and input containing any non-digit is dropped (""). Once the
	 * box holds one character every replacement becomes "": typing 3 into a box holding 7 leaves
	 * 7. A delete still goes through because its replacement text is already empty.
	 */
	private InputFilter	pinFilter	= new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			if (dest.length() != 1) {
				// hacky solution to prevent the user typing in characters
				for (int i = start; i < end; i++) {
					if (!Character.isDigit(source.charAt(i))) {
						return "";
					}
				}
				return null;
			} else {
				return "";
			}
		}
	};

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

	public void setInvalidPins() {
	}

	public void setInvalidPasscodes(String[] invalidPasscodes) {
		mInvalidPasscodes = invalidPasscodes;
	}

	public void setInvalidPasscodes(List<String> invalidPasscodes) {
		mInvalidPasscodes = invalidPasscodes
				.toArray(new String[invalidPasscodes.size()]);
	}

	/**
	 * Called by every constructor. Reads the font and widget attributes, builds the boxes, and,
	 * outside the layout editor, focuses the first box and asks for the soft keyboard.
	 */
	protected void initialiseAttributes(Context context, AttributeSet attrs) {
        this.setBackgroundCompat(null);

        TypedArray fontRefs = context.obtainStyledAttributes(attrs, R.styleable.JSAFontTextView);
        String jsaTypeface = fontRefs.getString(R.styleable.JSAFontTextView_jsaTypeface);
        fontRefs.recycle();

		TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.JSAPinEntryWidget);
		int numberDigits = a.getInt(R.styleable.JSAPinEntryWidget_jsaNumberOfPinDigits,
                4);
		int entryMode = a.getInt(R.styleable.JSAPinEntryWidget_jsaPinEntryMode, 0);
		// Maps 0, 1 and 2 to ENTRY, CREATION and CONFIRM. Any other value leaves mMode as it was,
		// which is null until setPinEntryMode is called.
		switch (entryMode) {
		case 0:
			mMode = PinEntryMode.ENTRY;
			break;
		case 1:
			mMode = PinEntryMode.CREATION;
			break;
		case 2:
			mMode = PinEntryMode.CONFIRM;
			break;
		}
		a.recycle();
		mNumberOfDigits = numberDigits;

		setOrientation(HORIZONTAL);
		// Only zero is rejected; a negative count passes this check and the loop then adds no
		// boxes.
		if (mNumberOfDigits == 0)
			throw new IllegalArgumentException(
					"number of pin digits canno't be 0");
		// add a View for each digit
		for (int i = 1; i <= mNumberOfDigits; i++) {
			// The pin style is laid over the theme, so each box keeps the platform's edit text
			// style; the widget's own XML attributes are not passed on to the boxes.
			EditText pinDigit = new EditText(new ContextThemeWrapper(getContext(),
                R.style.JSAPinEntryWidgetPinStyle), null);
			pinDigit.setLayoutParams(new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
			pinDigit.setTag(i);
			pinDigit.setMaxLines(1);
			pinDigit.setGravity(Gravity.CENTER);
			pinDigit.setEms(2);
			pinDigit.setId(findId());
			pinDigit.setFilters(new InputFilter[] { pinFilter });
            pinDigit.setInputType(InputType.TYPE_CLASS_NUMBER |
                    InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            if (jsaTypeface != null) {
                if (mTypeFaceAsset == null) {
                    mTypeFaceAsset = Typeface.createFromAsset(context.getAssets(),
                            jsaTypeface);
                }
                pinDigit.setTypeface(mTypeFaceAsset);
            }
			// listener for moving along to the next box
			if (i == 1) {
				// The first box moves forward, or validates when it is the only box. It has no key
				// listener, because there is no earlier box to move back to.
				pinDigit.addTextChangedListener(new CustomTextWatcher(pinDigit) {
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
			}
			// the final digit triggers validation of the pin
			else if (i == mNumberOfDigits) {
				// Boxes after the first get the Delete-key handler, so onKey always has an earlier
				// box to move to.
				pinDigit.setOnKeyListener(this);
				pinDigit.addTextChangedListener(new CustomTextWatcher(pinDigit) {
					// Non-empty means the last digit has arrived, so the whole PIN is checked;
					// becoming empty after a delete moves focus back one box.
					public void afterTextChanged(Editable s) {
						if (s.length() > 0) {
							validatePin();
						} else {
							focusPrevious();
						}
					}
				});
				pinDigit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							validatePin();
							return true;
						}
						return false;
					}
				});
			} else {
				// setOnKeyPress for starting the focus on the previous box on
				// deleting
				pinDigit.setOnKeyListener(this);
				pinDigit.addTextChangedListener(new CustomTextWatcher(pinDigit) {
				});
			}
			mDigitEditTexts.put((Integer) pinDigit.getTag(),
			        pinDigit);
			addView(pinDigit);
		}
		// if not in edit mode, set focus on the first EditText
		if (mDigitEditTexts != null
				&& mDigitEditTexts.size() > 0 && !isInEditMode()) {
			// Entry 1 exists whenever at least one box was built, so a box is found here.
			EditText firstDigit = getFirstDigitEditText();
			firstDigit.requestFocus();
			InputMethodManager imm = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(firstDigit, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public EditText getFirstDigitEditText() {
		return mDigitEditTexts.get(1);
	}

	@SuppressLint("NewApi")
	private void setBackgroundCompat(final Drawable drawable) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			super.setBackgroundDrawable(drawable);
		} else {
			super.setBackground(drawable);
		}
	}
	
	/**
	 * Starts at the shared counter and steps past any id already used by this view or its
	 * descendants. For example, with the counter at 1 and a box already holding id 1, it tries 2,
	 * finds it free, returns 2 and leaves the counter at 3.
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
		InputMethodManager mgr = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(getFirstDigitEditText(), 1);
	}

	public View findNextFocus(View currentFocus) {
		Integer id = (Integer) currentFocus.getTag();
		return mDigitEditTexts.get(id + 1);
	}

	public View findPreviousFocus(View currentFocus) {
		Integer id = (Integer) currentFocus.getTag();
		return mDigitEditTexts.get(id - 1);
	}

	/**
	 * Clears all digits and moves focus back to the first box.
	 */
	public void resetPinDigits() {
		for (EditText digit : mDigitEditTexts.values()) {
			digit.setText("");
		}
		getFirstDigitEditText().requestFocus();
		forceShowKeyboard();
	}

	/**
	 * Marks an empty box with an error message and returns false; a box with text returns true and
	 * its error is left as it was.
	 */
	public Boolean checkPinBox(EditText editText) {
		Boolean valid = true;
		if (editText.getText().length() == 0) {
			editText.setError("Number can't be blank");
			valid = false;
		}
		return valid;
	}

	/**
	 * Throws if no listener is set. It stops without calling the listener at the first empty box,
	 * after flagging that box. Otherwise it appends each box's text in the order the map returns
	 * its values, then dispatches on the mode.
	 */
	public void validatePin() {
		if (mPinListener == null)
			throw new IllegalArgumentException(
                "a PinListener must be set");
		String entered_pin = "";
		for (EditText editText : mDigitEditTexts.values()) {
			if (!checkPinBox(editText)) {
				return;
			}
			entered_pin += editText.getText().toString();
		}
		switch (mMode) {

		// The whole joined string is matched against the refused codes, so "1234" is refused only
		// if that exact string is in the list.
		case CREATION:
			if (mInvalidPasscodes != null
					&& Arrays.<String> asList(mInvalidPasscodes).contains(
							entered_pin)) {
				mPinListener.onInvalidPin(entered_pin);
			} else {
				mPinListener.onPinCreated(entered_pin);
			}
			break;
		// CONFIRM and ENTRY both ask the listener to validate and both report a rejection through
		// onPinConfirmFailed; they differ only in the success callback.
		case CONFIRM:
			if (mPinListener.validatePin(entered_pin)) {
				mPinListener.onPinConfirmed(entered_pin);
			} else {
				mPinListener.onPinConfirmFailed();
			}
			break;
		case ENTRY:
			if (mPinListener.validatePin(entered_pin)) {
				mPinListener.onPinEntryFinished(entered_pin);
			} else {
				mPinListener.onPinConfirmFailed();
			}
			break;
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_DEL)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// Only an empty box moves back. With boxes 1 and 2 filled and box 3 empty, Delete in
			// box 3 moves focus to box 2, clears its digit and consumes the event. In a box that
			// holds a digit the normal delete happens instead.
			if (((EditText) v).getText().length() == 0) {
				View nextFocusView = findPreviousFocus(v);
				v.clearFocus();
				nextFocusView.requestFocus();
				((EditText) nextFocusView).setText("");
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

}
