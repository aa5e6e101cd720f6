/*
 * Builds a yes/no alert dialog from a title, message and integer code that newInstance stores in
 * the fragment's arguments, so onCreateDialog can read them back after the framework recreates the
 * fragment. The positive button passes the code to the hosting activity when it implements
 * QuestionButtonClickListener. The negative button has no listener, so it only dismisses the
 * dialog.
 */
package com.alsanix.android.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.alsanix.android.R;

/**
 * A yes/no question. Yes hands the question's code to the activity, which must implement
 * {@link QuestionButtonClickListener}; no just closes the dialog.
 */
public class MYTSimpleQuestionDialogFragment extends MYTBaseDialog
{
    public static final String TAG = MYTSimpleQuestionDialogFragment.class.getSimpleName();

    /**
     * Keys under which newInstance stores the dialog's values and onCreateDialog reads them back.
     */
    private static final String TITLE_EXTRA = "title_extra";
    private static final String MESSAGE_EXTRA = "message_extra";
    private static final String CODE_EXTRA = "code_extra";

    public interface QuestionButtonClickListener
    {
        /**
         * Receives the code given to newInstance, so one activity can tell apart several questions
         * it asked.
         */
        void positiveButtonClicked(int code);
    }

    public static MYTSimpleQuestionDialogFragment newInstance(String title, String message, int code)
    {
        Bundle args = new Bundle();
        args.putString(TITLE_EXTRA, title);
        args.putString(MESSAGE_EXTRA, message);
        args.putInt(CODE_EXTRA, code);
        MYTSimpleQuestionDialogFragment fragment = new MYTSimpleQuestionDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, so whatever the base class leaves in this flag is replaced by
        // false for this dialog.
        mResizeDialog = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Read once and held in a final local so the anonymous click listener can capture it.
        final int code = getArguments().getInt(CODE_EXTRA);
        // Wrapping the activity with R.style.AppTheme makes the dialog use that theme whatever
        // theme the activity itself has.
        return new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AppTheme))
                .setTitle(getArguments().getString(TITLE_EXTRA))
                .setMessage(getArguments().getString(MESSAGE_EXTRA))
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // instanceof is also false for a null activity, so a detached fragment or
                        // a host without the interface just lets the button close the dialog.
                        if (getActivity() instanceof QuestionButtonClickListener)
                        {
                            ((QuestionButtonClickListener) getActivity()).positiveButtonClicked(code);
                        }
                    }
                })
                .create();
    }
}
