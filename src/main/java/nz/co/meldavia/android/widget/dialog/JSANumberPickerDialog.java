/*
 * Wraps a number picker in a dialog whose range, labels, wrap and soft-input settings can be set
 * before or after the picker view exists. Each setter records its value in a field and, once
 * onCreate has inflated the layout and found the picker, also forwards it to the picker. Each
 * getter reads the picker when it exists and falls back to the field otherwise. onCreate replays
 * all buffered fields onto the new picker. The nested DialogFragment keeps the same settings as
 * fragment arguments and rebuilds a configured dialog from them in onCreateDialogInternal.
 */
package nz.co.meldavia.android.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.widget.compat.JSANumberPickerCompat;

/**
 * This is a simple number picker dialog.
 *
 */
public class JSANumberPickerDialog extends JSADialog
{
	/**
	 * Optional labels read by getDisplayedValue, where index 0 belongs to the minimum value; null
	 * means no labels have been set.
	 */
	private String[] mDisplayedValues;
    private int mMinValue;
    private int mMaxValue;
	private int mValue;
	private boolean mWrapSelectorWheel;
	/**
	 * Defaults to true, unlike the other flag, and the fragment uses the same default when its
	 * argument is absent.
	 */
	private boolean mSoftInputEnabled = true;
	/**
	 * Null until onCreate runs; every setter and getter checks it to choose between the live
	 * picker and the buffered fields.
	 */
	private JSANumberPickerCompat mNumberPicker;

	protected JSANumberPickerDialog(Context context)
	{
		super(context);
	}

	protected JSANumberPickerDialog(Context context, int theme)
	{
		super(context, theme);
	}

	protected JSANumberPickerDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
	}

	protected JSANumberPickerDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener, DialogConfigurator dialogConfigurator)
	{
		super(context, cancelable, cancelListener, dialogConfigurator);
	}

	/**
	 * This overload passes the theme but no configurator or displayed values, so cancelable is
	 * left to the base constructor.
	 */
	public static JSANumberPickerDialog create(Context context, int theme, String title)
	{
	    JSANumberPickerDialog dialog = new JSANumberPickerDialog(context, theme);
	    dialog.setTitle(title);
        return dialog;
    }

    public static JSANumberPickerDialog create(Context context, String title)
    {
        return create(context, title, null);
    }

    /**
     * @param displayedValues You can set a completely custom displayed values array, or pass in null. Please note, you may <b>not</b> pass in an empty array!
     */
    public static JSANumberPickerDialog create(Context context, String title, String[] displayedValues)
    {
        return create(context, title, displayedValues, null);
    }

    /**
     * @param displayedValues You can set a completely custom displayed values array, or pass in null. Please note, you may <b>not</b> pass in an empty array!
     */
    public static JSANumberPickerDialog create(Context context, String title, String[] displayedValues, DialogConfigurator dialogConfigurator)
    {
        // Built cancelable with no cancel listener; displayed values are applied only when
        // non-null because setDisplayedValues throws on null.
        JSANumberPickerDialog dialog = new JSANumberPickerDialog(context, true, null, dialogConfigurator);

        if(displayedValues != null)
    		dialog.setDisplayedValues(displayedValues);

        dialog.setTitle(title);

        return dialog;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Context context = getContext();
		LayoutInflater inflater = LayoutInflater.from(context);

		View view = inflater.inflate(R.layout.jsa__numberpicker_dialog, null);
		mNumberPicker = (JSANumberPickerCompat) view.findViewById(R.id.numberpicker);
		setView(view);

		// Minimum and maximum are applied before the labels and the value, and the value goes
		// last, so it is set against the final range.
		mNumberPicker.setMinValue(mMinValue);
        mNumberPicker.setMaxValue(mMaxValue);
		if(mDisplayedValues != null)
			mNumberPicker.setDisplayedValues(mDisplayedValues);
		mNumberPicker.setWrapSelectorWheel(mWrapSelectorWheel);
		mNumberPicker.setSoftInputEnabled(mSoftInputEnabled);
		mNumberPicker.setValue(mValue);

		// The base onCreate runs only after setView and the picker setup, so it already sees the
		// inflated and configured view.
		super.onCreate(savedInstanceState);
	}

	@Deprecated
	public void setNumberValues(String[] numberValues)
	{
		setDisplayedValues(numberValues);
	}

	public void setDisplayedValues(String[] displayedValues)
	{
		// Null or empty input throws; an array equal to the current one by JSAObjectUtil.equals is
		// ignored, otherwise it is stored and pushed to a live picker.
		if(displayedValues == null || displayedValues.length == 0)
			throw new IllegalArgumentException();

		if(!JSAObjectUtil.equals(displayedValues, mDisplayedValues))
		{
			mDisplayedValues = displayedValues;

			if(mNumberPicker != null)
				mNumberPicker.setDisplayedValues(displayedValues);
		}
    }

    public void setMinValue(int minValue)
    {
        // Nothing happens when the value is unchanged; otherwise the live picker is updated and
        // then the field, so the getters agree whichever source they read.
        if(minValue != mMinValue)
        {
            if(mNumberPicker != null)
                mNumberPicker.setMinValue(minValue);

            mMinValue = minValue;
        }
    }

    public void setMaxValue(int maxValue)
    {
        if(maxValue != mMaxValue)
        {
            if(mNumberPicker != null)
                mNumberPicker.setMaxValue(maxValue);

            mMaxValue = maxValue;
        }
    }

    public void setValue(int value)
	{
		// Compares against getValue(), so after creation the picker's current value is the
		// reference rather than the field; if the user scrolled to 5 while the field still holds
		// 2, setValue(2) is applied.
		if(value != getValue())
		{
			if(mNumberPicker != null)
				mNumberPicker.setValue(value);

			mValue = value;
		}
	}

	public void setWrapSelectorWheel(boolean wrap)
	{
		if(wrap != mWrapSelectorWheel)
		{
			if(mNumberPicker != null)
				mNumberPicker.setWrapSelectorWheel(wrap);

			mWrapSelectorWheel = wrap;
		}
	}

	public void setSoftInputEnabled(boolean enabled)
	{
		if(enabled != mSoftInputEnabled)
		{
			if(mNumberPicker != null)
				mNumberPicker.setSoftInputEnabled(enabled);

			mSoftInputEnabled = enabled;
		}
	}

	@Deprecated
	public String getSelectedValue()
	{
		return getDisplayedValue();
	}

	/**
	 * The current value less the minimum is used as an index into the displayed values, e.g. with
	 * labels {"a","b","c"} and minimum 1, value 1 returns "a" and value 3 returns "c".
	 */
	public String getDisplayedValue()
	{
		// With no labels there is nothing to index, so this throws.
		if(mDisplayedValues == null)
			throw new IllegalArgumentException("no displayed values set");

		int value;
		// The picker's live value is preferred so a selection the user made is reflected.
		if(mNumberPicker != null)
			value = mNumberPicker.getValue();
		else
			value = mValue;

		// A value below the minimum or past the last label throws, e.g. with min 1 and three labels
		// a value of 4 is rejected.
		if(value < getMinValue() || value - getMinValue() >= mDisplayedValues.length)
			throw new IllegalArgumentException("value outside of range: " + value);

		return mDisplayedValues[value - getMinValue()];
	}

    public int getMinValue()
    {
        return mNumberPicker != null ? mNumberPicker.getMinValue() : mMinValue;
    }

    public int getMaxValue()
    {
        return mNumberPicker != null ? mNumberPicker.getMaxValue() : mMaxValue;
    }

	public int getValue()
	{
		return mNumberPicker != null ? mNumberPicker.getValue() : mValue;
	}

	public boolean getWrapSelectorWheel()
	{
		return mNumberPicker != null ? mNumberPicker.getWrapSelectorWheel() : mWrapSelectorWheel;
	}

	/**
	 * Keeps every setting in the fragment's argument bundle through chained setters and builds the
	 * dialog from those arguments when one is needed.
	 */
	public static class DialogFragment extends JSADialog.DialogFragment<JSADialog.DialogConfigurator>
	{
		private static final String ARGUMENT_DISPLAYED_VALUES = "displayed_values";
		private static final String ARGUMENT_MIN_VALUE = "min_value";
        private static final String ARGUMENT_MAX_VALUE = "max_value";
        private static final String ARGUMENT_VALUE = "value";
		private static final String ARGUMENT_WRAP_SELECTOR_WHEEL = "wrap_selector_wheel";
		private static final String ARGUMENT_SOFT_INPUT_ENABLED = "soft_input_enabled";

        public static DialogFragment create(String title)
        {
            return create(title, null);
        }

		/**
		 * @param numberValues You can set a completely custom displayed values array, or pass in null. Please note, you may <b>not</b> pass in an empty array!
		 */
		@Deprecated
		public static DialogFragment create(String title, String[] numberValues)
		{
		    return create(title, numberValues, null);
		}

		/**
		 * @param numberValues You can set a completely custom displayed values array, or pass in null. Please note, you may <b>not</b> pass in an empty array!
		 */
		public static DialogFragment create(String title, String[] numberValues, DialogConfigurator dialogConfigurator)
		{
			DialogFragment fragment = new DialogFragment();
			fragment.putArgumentTitle(title);
			// A null array is stored too; onCreateDialogInternal then skips applying labels.
			fragment.putArgumentSerializable(ARGUMENT_DISPLAYED_VALUES, numberValues);
			fragment.putArgumentDialogConfigurator(dialogConfigurator);
			return fragment;
		}

		@Override
		public JSADialog onCreateDialogInternal(Bundle savedInstanceState)
		{
			int theme = getArgumentTheme();
			String title = getArgumentTitle();
			String[] numberValues = (String[]) getArgumentSerializable(ARGUMENT_DISPLAYED_VALUES);
            // Unset arguments fall back to 0 for minimum, maximum and value, false for wrap and
            // true for soft input; with no setters called the range is 0 to 0.
            int minValue = getArgumentInt(ARGUMENT_MIN_VALUE, 0);
            int maxValue = getArgumentInt(ARGUMENT_MAX_VALUE, 0);
			int value = getArgumentInt(ARGUMENT_VALUE, 0);
			boolean wrapSelectorWheel = getArgumentBoolean(ARGUMENT_WRAP_SELECTOR_WHEEL, false);
			boolean softInputEnabled = getArgumentBoolean(ARGUMENT_SOFT_INPUT_ENABLED, true);

			JSANumberPickerDialog dialog;
			// With a theme the labels are not passed to create, but the block below applies them
			// in either branch.
			if(theme != 0)
				dialog = JSANumberPickerDialog.create(getActivity(), theme, title);
			else
				dialog = JSANumberPickerDialog.create(getActivity(), title, numberValues);

	        // The picker does not exist yet, so these calls only fill the dialog's fields, which
	        // its onCreate replays in its own order.
	        dialog.setMinValue(minValue);
	        dialog.setMaxValue(maxValue);
			if(numberValues != null)
				dialog.setDisplayedValues(numberValues);
			dialog.setWrapSelectorWheel(wrapSelectorWheel);
			dialog.setSoftInputEnabled(softInputEnabled);
			dialog.setValue(value);
			return dialog;
		}

		@Override
		public JSANumberPickerDialog getDialog()
		{
			// Narrows the base dialog to this type; the cast relies on onCreateDialogInternal
			// having built it.
			return (JSANumberPickerDialog) super.getDialog();
		}

        /**
         * Each setter only writes an argument and returns this for chaining; a dialog that was
         * already built is not updated.
         */
        public DialogFragment setMinValue(int minValue)
        {
            putArgumentInt(ARGUMENT_MIN_VALUE, minValue);
            return this;
        }

        public DialogFragment setMaxValue(int maxValue)
        {
            putArgumentInt(ARGUMENT_MAX_VALUE, maxValue);
            return this;
        }

        public DialogFragment setValue(int value)
		{
			putArgumentInt(ARGUMENT_VALUE, value);
			return this;
		}

		public DialogFragment setWrapSelectorWheel(boolean wrap)
		{
			putArgumentBoolean(ARGUMENT_WRAP_SELECTOR_WHEEL, wrap);
			return this;
		}

		public DialogFragment setSoftInputEnabled(boolean enabled)
		{
			putArgumentBoolean(ARGUMENT_SOFT_INPUT_ENABLED, enabled);
			return this;
		}
	}
}
