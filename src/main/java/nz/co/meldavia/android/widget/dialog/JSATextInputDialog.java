/*
 * Shows a titled dialog with one editable text field, plus a fragment wrapper that rebuilds the
 * dialog from its arguments. Text, hint, input type, IME options, line settings, filters and clear
 * mode set before creation are cached in fields and applied when onCreate inflates the layout.
 * Setters called later also push the value to the live EditText. Unless a configurator was
 * supplied, onCreate installs DefaultTextInputDialogConfigurator. Its listeners keep the BUTTON1
 * button disabled while the field is empty, unless empty input is permitted, and treat the
 * keyboard's Done action as a positive click.
 */
package nz.co.meldavia.android.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.widget.JSAClearableEditText;

public class JSATextInputDialog extends JSADialog {
    protected int mInputType;
    protected int mImeOptions;
    /**
     * Null until onCreate, so getText and the setters fall back to the cached fields before then.
     */
    protected EditText mInputTextView;
    /**
     * Text cached before the view exists. After onCreate, getText reads the EditText instead.
     */
    protected String mText;
    protected String mHint;
    protected InputFilter[] mFilters;
    protected boolean mSingleLine;
    /**
     * Read by the default configurator each time it checks the field. When false, empty input
     * disables BUTTON1 and Done does nothing.
     */
    protected boolean mEmptyStringPermitted;
    /**
     * 0 means setMaxLines is never called in onCreate.
     */
    protected int mMaxLines;
    /**
     * Passed to setClearMode only when the inflated field is a JSAClearableEditText.
     */
    protected int mTextClearMode;

    public static class DialogFragment extends JSADialog.DialogFragment<TextInputDialogConfigurator> {
        private static final String TEXT = "text";
        private static final String HINT = "hint";
        private static final String INPUT_TYPE = "input_type";
        private static final String IME_OPTIONS = "ime_options";

        public static DialogFragment create(String title) {
            return create(title, (String) null);
        }

        public static DialogFragment create(String title, String text) {
            return create(title, text, null);
        }

        public static DialogFragment create(String title, String text, String hint) {
            return create(title, text, hint, 0);
        }

        public static DialogFragment create(String title, String text, String hint, int inputType) {
            return create(title, text, hint, inputType, 0);
        }

        /**
         * Only the text, hint, input type and IME options are stored here. In
         * onCreateDialogInternal, null strings and zero ints are skipped, so the dialog keeps its
         * defaults for them.
         */
        public static DialogFragment create(String title, String text, String hint, int inputType, int imeOptions) {
            DialogFragment dialogFragment = new DialogFragment();
            dialogFragment.putArgumentTitle(title);
            dialogFragment.putArgumentString(TEXT, text);
            dialogFragment.putArgumentString(HINT, hint);
            dialogFragment.putArgumentInt(INPUT_TYPE, inputType);
            dialogFragment.putArgumentInt(IME_OPTIONS, imeOptions);
            return dialogFragment;
        }

        /**
         * Stores only the title and the configurator, with no text, hint or input settings.
         */
        public static DialogFragment create(String title, TextInputDialogConfigurator dialogConfigurator) {
            DialogFragment dialogFragment = new DialogFragment();
            dialogFragment.putArgumentTitle(title);
            dialogFragment.putArgumentDialogConfigurator(dialogConfigurator);
            return dialogFragment;
        }

        @Override
        public JSADialog onCreateDialogInternal(Bundle savedInstanceState) {
            int theme = getArgumentTheme();
            String title = getArgumentTitle();
            String text = getArgumentString(TEXT, null);
            String hint = getArgumentString(HINT, null);
            int inputType = getArgumentInt(INPUT_TYPE, 0);
            int imeOptions = getArgumentInt(IME_OPTIONS, 0);

            JSATextInputDialog dialog;
            // A stored theme of 0 selects the create overload without a theme.
            if (theme != 0)
                dialog = JSATextInputDialog.create(getActivity(), theme, title);
            else
                dialog = JSATextInputDialog.create(getActivity(), title);
            if (text != null)
                dialog.setText(text);
            if (hint != null)
                dialog.setHint(hint);
            // Zero-valued input type and IME options are not applied, so the layout's settings
            // stay in place.
            if (inputType != 0)
                dialog.setInputType(inputType);
            if (imeOptions != 0)
                dialog.setImeOptions(imeOptions);
            return dialog;
        }

        @Override
        public JSATextInputDialog getDialog() {
            return (JSATextInputDialog) super.getDialog();
        }
    }

    public interface TextInputDialogConfigurator extends JSADialog.DialogConfigurator {
        void onCreate(JSATextInputDialog dialog);
    }

    /**
     * Adds the empty-input rule and Done-key handling on top of DecisionDialogConfigurator's
     * button setup. The cast in configure means it only works with a JSATextInputDialog whose
     * field has already been inflated.
     */
    public static class DefaultTextInputDialogConfigurator extends DecisionDialogConfigurator implements TextInputDialogConfigurator {
        private static final long serialVersionUID = -145428351711271871L;

        public DefaultTextInputDialogConfigurator() {
        }

        public DefaultTextInputDialogConfigurator(String positiveButtonText, String negativeButtonText) {
            super(positiveButtonText, negativeButtonText);
        }

        public DefaultTextInputDialogConfigurator(Context context, int positiveButtonTextId, int negativeButtonTextId) {
            super(context, positiveButtonTextId, negativeButtonTextId);
        }

        @Override
        public void configure(final JSADialog dialog) {
            final JSATextInputDialog textInputDialog = (JSATextInputDialog) dialog;
            // On the Done action, the keyboard is hidden and onPositiveButtonClick is called only
            // when the text is non-empty or empty text is permitted. Returning false leaves the
            // editor's default handling of the action in place.
            textInputDialog.mInputTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager) dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(textInputDialog.mInputTextView.getWindowToken(), 0);
                        if (textInputDialog.mEmptyStringPermitted || textInputDialog.mInputTextView.getText().length() != 0)
                            onPositiveButtonClick(textInputDialog);
                    }
                    return false;
                }
            });
            // Re-checks the button state on every edit, so typing the first character enables
            // BUTTON1 and deleting the last one disables it again.
            textInputDialog.mInputTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    updateDialogView(textInputDialog);
                }
            });
            // Sets the initial button state for the text already in the field, before the base
            // configure runs.
            updateDialogView(textInputDialog);
            super.configure(dialog);
        }

        @Override
        public void onCreate(JSATextInputDialog dialog) {
            // Called from the dialog's onCreate after the base onCreate, so it refreshes the
            // button state again at that point.
            updateDialogView(dialog);
        }

        /**
         * Makes no change when empty strings are permitted. getButton may return null, so the
         * check guards against the button not being present.
         */
        protected void updateDialogView(JSATextInputDialog dialog) {
            if (!dialog.mEmptyStringPermitted) {
                Button button = dialog.getButton(BUTTON1);
                if (button != null) {
                    // Checks length only, so a field holding just a space still counts as
                    // non-empty and enables the button.
                    button.setEnabled(dialog.mInputTextView.getText().toString().length() != 0);
                }
            }
        }
    }

    /**
     * Constructor. Use static {@code create} methods to construct new instances.
     */
    protected JSATextInputDialog(Context context) {
        // Defaults shared by every constructor: single-line input and clear mode 1.
        super(context);
        mSingleLine = true;
        mTextClearMode = 1;
    }

    /**
     * Constructor. Use static {@code create} methods to construct new instances.
     */
    protected JSATextInputDialog(Context context, int theme) {
        super(context, theme);
        mSingleLine = true;
        mTextClearMode = 1;
    }

    /**
     * Constructor.
     */
    protected JSATextInputDialog(Context context, TextInputDialogConfigurator dialogConfigurator) {
        // Passes cancelable true and no cancel listener to the base class along with the
        // configurator.
        super(context, true, null, dialogConfigurator);
        mSingleLine = true;
        mTextClearMode = 1;
    }

    /**
     * Constructor. Use static {@code create} methods to construct new instances.
     */
    protected JSATextInputDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mSingleLine = true;
        mTextClearMode = 1;
    }

    /**
     * Static method for constructing new instances.
     */
    public static JSATextInputDialog create(Context context, int theme, String title) {
        JSATextInputDialog dialog = new JSATextInputDialog(context, theme);
        dialog.setTitle(title);
        return dialog;
    }

    /**
     * Static method for constructing new instances.
     */
    public static JSATextInputDialog create(Context context, String title) {
        JSATextInputDialog dialog = new JSATextInputDialog(context);
        dialog.setTitle(title);
        return dialog;
    }

    /**
     * Static method for constructing new instances.
     */
    public static JSATextInputDialog create(Context context, String title, String text, String hint) {
        JSATextInputDialog dialog = new JSATextInputDialog(context);
        dialog.setTitle(title);
        dialog.setText(text);
        dialog.setHint(hint);
        return dialog;
    }

    /**
     * Static method for constructing new instances.
     */
    public static JSATextInputDialog create(Context context, String title, String text, String hint, int inputType) {
        JSATextInputDialog dialog = new JSATextInputDialog(context);
        dialog.setTitle(title);
        dialog.setText(text);
        dialog.setHint(hint);
        dialog.setInputType(inputType);
        return dialog;
    }

    /**
     * Static method for constructing new instances.
     */
    public static JSATextInputDialog create(Context context, String title, String text, String hint, int inputType, int imeOptions) {
        JSATextInputDialog dialog = new JSATextInputDialog(context);
        dialog.setTitle(title);
        dialog.setText(text);
        dialog.setHint(hint);
        dialog.setInputType(inputType);
        dialog.setImeOptions(imeOptions);
        return dialog;
    }

    /**
     * Static method for constructing new instances.
     */
    public static JSATextInputDialog create(Context context, String title, TextInputDialogConfigurator dialogConfigurator) {
        JSATextInputDialog dialog = new JSATextInputDialog(context, dialogConfigurator);
        dialog.setTitle(title);
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.jsa__text_input_dialog, null);

        // The cast assumes R.id.input_edittext is an EditText. The clear-mode step below runs only
        // if it is also a JSAClearableEditText.
        mInputTextView = (EditText) view.findViewById(R.id.input_edittext);
        JSAClearableEditText clearableTextView = null;
        if(mInputTextView instanceof JSAClearableEditText) {
            clearableTextView = (JSAClearableEditText)mInputTextView;
        }
        // Zero or null cached values are skipped, so the layout's own settings stay in place for
        // them.
        if (mImeOptions != 0)
            mInputTextView.setImeOptions(mImeOptions);
        if (mInputType != 0)
            mInputTextView.setInputType(mInputType);
        if (mText != null)
            mInputTextView.setText(mText);
        if (mHint != null)
            mInputTextView.setHint(mHint);
        // Applied without a guard because mSingleLine is always set, defaulting to true.
        mInputTextView.setSingleLine(mSingleLine);
        if (mMaxLines != 0)
            mInputTextView.setMaxLines(mMaxLines);
        if (mFilters != null)
            mInputTextView.setFilters(mFilters);
        if(clearableTextView != null) {
            clearableTextView.setClearMode(mTextClearMode);
        }

        setView(view);
        // The default configurator is installed before the base onCreate, so that call already has
        // a configurator.
        if (getDialogConfigurator() == null)
            setDialogConfigurator(new DefaultTextInputDialogConfigurator());
        super.onCreate(savedInstanceState);
        // Runs after the base onCreate so the configurator sees the finished dialog. The default
        // one uses it to set BUTTON1's initial state.
        getDialogConfigurator().onCreate(this);
    }

    public String getText(){
        // Returns the cached value before onCreate, and the live field contents after it.
        return (mInputTextView == null) ? mText : mInputTextView.getText().toString();
    }

    protected TextInputDialogConfigurator getDialogConfigurator() {
        // The cast relies on the configurator being a TextInputDialogConfigurator, as with the one
        // installed in onCreate.
        return (TextInputDialogConfigurator)super.getDialogConfigurator();
    }

    public JSATextInputDialog setImeOptions(int imeOptions){
        if (imeOptions != mImeOptions){
            mImeOptions = imeOptions;
            if (mInputTextView != null)
                mInputTextView.setImeOptions(imeOptions);
        }
        return this;
    }

    public JSATextInputDialog setInputType(int inputType){
        if (inputType != mInputType){
            mInputType = inputType;
            if (mInputTextView != null)
                mInputTextView.setInputType(inputType);
        }
        return this;
    }

    public JSATextInputDialog setHint(String hint){
        if (!JSAObjectUtil.equals(hint, mHint)){
            mHint = hint;
            if (mInputTextView != null)
                mInputTextView.setHint(hint);
        }
        return this;
    }

    public JSATextInputDialog setText(String text){
        // The comparison uses getText, so after onCreate it checks against what the user typed.
        // For example, with mText "a" and the field edited to "ab", setText("a") differs from "ab"
        // and writes "a" back.
        if (!JSAObjectUtil.equals(text, getText())){
            mText = text;
            if (mInputTextView != null)
                mInputTextView.setText(text);
        }
        return this;
    }

    public JSATextInputDialog setSingleLine(boolean value){
        if (value != mSingleLine){
            mSingleLine = value;
            if (mInputTextView != null)
                mInputTextView.setSingleLine(value);
        }
        return this;
    }

    /**
     * Only stores the flag. The button state changes at the next text change or configurator
     * update, not here.
     */
    public JSATextInputDialog setEmptyStringPermitted(boolean value){
        if (value != mEmptyStringPermitted){
            mEmptyStringPermitted = value;
        }
        return this;
    }

    public JSATextInputDialog setMaxLines(int value){
        if (value != mMaxLines){
            mMaxLines = value;
            if (mInputTextView != null)
                mInputTextView.setMaxLines(value);
        }
        return this;
    }

    public JSATextInputDialog setFilters(InputFilter[] value){
        // Arrays are compared by reference, so changing the contents of the current array and
        // passing it in again does not re-apply it.
        if (value != mFilters){
            mFilters = value;
            if (mInputTextView != null)
                mInputTextView.setFilters(value);
        }
        return this;
    }

    public JSATextInputDialog setMaxLength(int length) {
        // Builds a new array on each call, so it always passes the reference check in setFilters
        // and replaces any existing filters.
        return setFilters(new InputFilter[] { new InputFilter.LengthFilter(length) });
    }

    public JSATextInputDialog setClearMode(int mode) {
        if (mode != mTextClearMode){
            mTextClearMode = mode;
            // mTextClearMode is updated even when the field is not a JSAClearableEditText, but it
            // is only passed on to such a field.
            if (mInputTextView instanceof JSAClearableEditText){
                JSAClearableEditText clearableTextView = (JSAClearableEditText)mInputTextView;
                clearableTextView.setClearMode(mode);
            }
        }
        return this;
    }

    public JSATextInputDialog addButtonClickHandler(JSAOnEventListener<DialogEvent> listener) {
        // Narrows the base return type so calls can keep chaining this class's setters.
        return (JSATextInputDialog)super.addButtonClickHandler(listener);
    }
}
