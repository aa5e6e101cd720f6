/*
 * Shows a titled dialog whose body is a text view, plus a fragment wrapper that rebuilds the
 * dialog from its arguments. Text and gravity set before the dialog is created are cached in
 * fields and applied when onCreate inflates the layout. After that, setText also updates the live
 * view. Every fragment create overload ends in the four-argument create, which writes the values
 * to the arguments, and onCreateDialogInternal reads them back to build the dialog through the
 * static create and setText.
 */
package nz.co.meldavia.android.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSAObjectUtil;

public class JSATextDialog extends JSADialog {
    public static class DialogFragment extends JSADialog.DialogFragment<JSADialog.DialogConfigurator> {
        /**
         * Argument keys, read back under the same names in onCreateDialogInternal.
         */
        private static final String TEXT = "text";
        private static final String TEXT_GRAVITY = "text_gravity";

        public static DialogFragment create(Context context, int titleId) {
            return create(context.getString(titleId));
        }

        public static DialogFragment create(String title) {
            return create(title, (CharSequence) null);
        }

        public static DialogFragment create(Context context, int titleId, int textId) {
            return create(context.getString(titleId), context.getString(textId));
        }

        public static DialogFragment create(String title, CharSequence text) {
            return create(title, text, null, 0);
        }

        public static DialogFragment create(String title, CharSequence text, int textAlignment) {
            return create(title, text, null, textAlignment);
        }

        public static DialogFragment create(Context context, int titleId, int textId, DialogConfigurator dialogConfigurator) {
            return create(context.getString(titleId), context.getString(textId), dialogConfigurator, 0);
        }

        public static DialogFragment create(String title, CharSequence text, DialogConfigurator dialogConfigurator) {
            return create(title, text, dialogConfigurator, 0);
        }

        /**
         * A textGravity of 0 means the layout's own gravity is kept, and a null text leaves the
         * text view hidden once the dialog is shown.
         */
        public static DialogFragment create(String title, CharSequence text, DialogConfigurator dialogConfigurator, int textGravity) {
            DialogFragment dialogFragment = new DialogFragment();
            dialogFragment.putArgumentTitle(title);
            dialogFragment.putArgumentCharSequence(TEXT, text);
            dialogFragment.putArgumentInt(TEXT_GRAVITY, textGravity);
            dialogFragment.putArgumentDialogConfigurator(dialogConfigurator);
            return dialogFragment;
        }

        @Override
        public JSADialog onCreateDialogInternal(Bundle savedInstanceState) {
            int theme = getArgumentTheme();
            String title = getArgumentTitle();
            CharSequence text = getArgumentCharSequence(TEXT, null);
            // The default of 0 matches the "no gravity" value, so a missing argument keeps the
            // layout gravity.
            Integer textGravity = getArgumentInt(TEXT_GRAVITY, 0);

            JSATextDialog dialog;
            // A stored theme of 0 selects the create overload without a theme.
            if (theme != 0)
                dialog = JSATextDialog.create(getActivity(), theme, title);
            else
                dialog = JSATextDialog.create(getActivity(), title);
            // Null text is skipped because mText already starts as null, which hides the text
            // view.
            if (text != null)
                dialog.setText(text, textGravity);
            return dialog;
        }

        @Override
        public JSATextDialog getDialog() {
            return (JSATextDialog) super.getDialog();
        }
    }

    /**
     * Null until onCreate inflates the layout, so setters only write to it once it exists.
     */
    protected TextView mTextView;
    /**
     * Cached text, applied in onCreate; null means the view is hidden.
     */
    protected CharSequence mText;
    /**
     * Cached gravity, where 0 means the layout's gravity is kept.
     */
    protected int mTextGravity;

    protected JSATextDialog(Context context) {
        super(context);
    }

    protected JSATextDialog(Context context, int theme) {
        super(context, theme);
    }

    protected JSATextDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    protected JSATextDialog(Context context, boolean cancelable, OnCancelListener cancelListener, DialogConfigurator dialogConfigurator) {
        super(context, cancelable, cancelListener, dialogConfigurator);
    }

    public static JSATextDialog create(Context context, int theme, String title) {
        JSATextDialog dialog = new JSATextDialog(context, theme);
        dialog.setTitle(title);
        return dialog;
    }

    public static JSATextDialog create(Context context, String title) {
        JSATextDialog dialog = new JSATextDialog(context);
        dialog.setTitle(title);
        return dialog;
    }

    public static JSATextDialog create(Context context, String title, CharSequence text) {
        JSATextDialog dialog = new JSATextDialog(context);
        dialog.setTitle(title);
        dialog.setText(text);
        return dialog;
    }

    public static JSATextDialog create(Context context, String title, CharSequence text, DialogConfigurator dialogConfigurator) {
        JSATextDialog dialog = new JSATextDialog(context, true, null, dialogConfigurator);
        dialog.setTitle(title);
        dialog.setText(text);
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.jsa__text_dialog, null);

        mTextView = (TextView) view.findViewById(R.id.textview);
        // LinkMovementMethod lets links in Spanned text, such as the result of createFromHtml,
        // respond to taps.
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
        if (mText != null)
            mTextView.setText(mText);
        if (mTextGravity != 0)
            mTextView.setGravity(mTextGravity);
        // The view is GONE rather than INVISIBLE, so a dialog with null text takes up no space for
        // it.
        mTextView.setVisibility((mText != null) ? View.VISIBLE : View.GONE);

        // The view is built and passed to setView before the base onCreate runs, and mTextView is
        // non-null from this point on.
        setView(view);

        super.onCreate(savedInstanceState);
    }

    public static JSATextDialog createFromHtml(Context context, String title, String text) {
        JSATextDialog dialog = new JSATextDialog(context);
        // Both title and text are parsed as HTML, so markup in either is shown as styled text.
        dialog.setTitle(Html.fromHtml(title));
        dialog.setText(Html.fromHtml(text));
        return dialog;
    }

    public CharSequence getText(){
        return mText;
    }

    public JSATextDialog setText(CharSequence text){
        // Gravity 0 keeps whatever gravity the view already has.
        return setText(text, 0);
    }

    public JSATextDialog setText(CharSequence text, int textGravity){
        // Nothing happens, gravity included, when the text matches the current one. For example,
        // setText("a", Gravity.CENTER) after setText("a") leaves mTextGravity at 0.
        if (!JSAObjectUtil.equals(text, mText)) {
            mText = text;
            mTextGravity = textGravity;
            if (mTextView != null) {
                mTextView.setText(text);
                if (mTextGravity != 0)
                    mTextView.setGravity(mTextGravity);
                mTextView.setVisibility((mText != null) ? View.VISIBLE : View.GONE);
            }
        }
        return this;
    }
}
