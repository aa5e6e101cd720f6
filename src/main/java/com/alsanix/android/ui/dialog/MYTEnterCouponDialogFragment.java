/*
 * Asks for a coupon code and an email address and redeems the coupon for one tour. The Redeem
 * button runs validateInfo, which flags the first empty or malformed field or else starts
 * RedeemCouponAsyncTask. On success the tour is marked as having used coupons in the application
 * model and UpdateTourDbAsyncTask writes the change, after which the dialog closes; a failure
 * shows the returned message and leaves the dialog open. A progress dialog covers both tasks, and
 * the retained instance keeps the tasks, tour id and progress state across activity recreation,
 * while onDestroy cancels any running task.
 */
package com.alsanix.android.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.server.MYTServerRequestUtil;
import com.alsanix.android.server.job.MYTSubmitCouponJob;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTRaygunUtil;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

/**
 * This dialog pops up and asks user to enter a coupon code for a specific tour.
 */
public class MYTEnterCouponDialogFragment extends MYTBaseDialog {

    public static final String TAG = MYTEnterCouponDialogFragment.class.getSimpleName();

    /**
     * Bundle argument keys
     */
    private static final String TOUR_VERSION_GROUP_ID_EXTRA = "TOUR_VERSION_GROUP_ID_EXTRA";

    /**
     * Factory method to create instances of MYTEnterCouponDialogFragment
     */
    public static MYTEnterCouponDialogFragment newInstance(@NonNull String tourVersionGroupId) {

        Bundle fragmentArgs = new Bundle();
        MYTEnterCouponDialogFragment fragment = new MYTEnterCouponDialogFragment();

        // Add args
        fragmentArgs.putString(TOUR_VERSION_GROUP_ID_EXTRA, tourVersionGroupId);

        // Finished
        fragment.setArguments(fragmentArgs);
        return fragment;
    }

    /**
     * Interface which defines callbacks for parent activity/fragment
     */
    public interface FragmentListener {

    }

    /**
     * Must hold a number for updateTourOnModel, whose Integer.parseInt throws
     * NumberFormatException on anything else.
     */
    private String mTourVersionGroupId;
    /**
     * One task of each kind is tracked; starting a new one first cancels a previous run that is
     * still running.
     */
    private RedeemCouponAsyncTask mCouponTask;
    private UpdateTourDbAsyncTask mUpdateTourTask;
    private FragmentListener mFragmentListener;
    private boolean mViewsInitialised;
    /**
     * Non-null from the start of a redeem until it fails or the database write ends; onDestroyView
     * dismisses it without clearing the field, which is how onStart knows to show a fresh one.
     */
    private ProgressDialog mProgressDialog;

    private View mParentContainer;
    private TextView mHeaderTextView;
    private View mHeaderDivider;
    private TextView mCouponMessageTextView;
    private EditText mCouponEditText;
    private EditText mEmailEditText;
    private TextView mCouponNoteTextView;
    private TextView mErrorTextView;
    private TextView mCancelTextView;
    private TextView mRedeemTextView;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.enter_coupon_fragment, container, false);

        // Bind views
        mParentContainer = view.findViewById(R.id.parent_container);
        mHeaderTextView = (TextView) view.findViewById(R.id.header_textview);
        mHeaderDivider = view.findViewById(R.id.header_divider);
        mCouponMessageTextView = (TextView) view.findViewById(R.id.coupon_message_textview);
        mCouponEditText = (EditText) view.findViewById(R.id.coupon_edittext);
        mEmailEditText = (EditText) view.findViewById(R.id.email_edittext);
        mCouponNoteTextView = (TextView) view.findViewById(R.id.coupon_note_textview);
        mErrorTextView = (TextView) view.findViewById(R.id.coupon_error_message_textview);
        mCancelTextView = (TextView) view.findViewById(R.id.cancel_button);
        mRedeemTextView = (TextView) view.findViewById(R.id.redeem_button);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are optional here; a missing id is caught in onActivityCreated, which
        // dismisses the dialog.
        if (getArguments() != null &&
                getArguments().containsKey(TOUR_VERSION_GROUP_ID_EXTRA)) {

            mTourVersionGroupId = getArguments().getString(TOUR_VERSION_GROUP_ID_EXTRA);
        }

        // Init member variables
        mResizeDialog = false;
        // Retaining the instance keeps running tasks pointed at this fragment after rotation,
        // since the inner task classes call back into it.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Check for required fields
        if (mFragmentListener == null) {
           // The listener is checked before the tour id, so only the first missing field is
           // reported; either way mViewsInitialised stays false and no click handlers are set.
           MYTRaygunUtil.sendException(new IllegalStateException("MYTEnterCouponDialogFragment - mFragmentListener cannot be null"));
            dismiss();
        } else if (TextUtils.isEmpty(mTourVersionGroupId)) {
            MYTRaygunUtil.sendException(new IllegalStateException("MYTEnterCouponDialogFragment - requires tour id"));
            dismiss();
        } else {
            mCancelTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            mRedeemTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    validateInfo();
                }
            });
            mViewsInitialised = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        updateView();

        // A redeem still running after the activity was recreated gets its progress dialog back.
        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
            showLoadingView();
        }
    }

    @Override
    public void onDestroyView() {
        // The progress dialog belongs to the activity going away; onStart shows a new one.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // For a retained fragment this runs only on final destruction, not on rotation. AsyncTask
        // calls onCancelled instead of onPostExecute for a cancelled task, so neither task's
        // callback then touches the views.
        cancelRedeemCouponTask();
        cancelUpdateTourDbTask();
    }

    private void updateView() {
        // Exit case - our fragment views have not been initialised.
        if (!(isAdded() && mViewsInitialised)) {
            return;
        }

        // Set colors
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);

        mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());
        mHeaderTextView.setTextColor(colorPalette.getTextColor());
        mHeaderDivider.setBackgroundColor(colorPalette.getDividerColor());
        mCouponMessageTextView.setTextColor(colorPalette.getTextColor());
        mCouponEditText.setTextColor(colorPalette.getTextColor());
        mCouponEditText.setHintTextColor(colorPalette.getSecondaryColor());
        mEmailEditText.setTextColor(colorPalette.getTextColor());
        mEmailEditText.setHintTextColor(colorPalette.getSecondaryColor());
        mCouponNoteTextView.setTextColor(colorPalette.getTextColor());
        mCancelTextView.setTextColor(colorPalette.getTextColor());
        mRedeemTextView.setTextColor(colorPalette.getTitleBarColor());
        mErrorTextView.setTextColor(colorPalette.getDeleteButtonColor());
    }

    private void showErrorMessage(String message) {
        mErrorTextView.setVisibility(View.VISIBLE);
        mErrorTextView.setText(message);
    }

    /**
     * Dismisses any earlier progress dialog first so at most one is showing, and builds the new
     * one on the current activity.
     */
    private void showLoadingView() {
        hideLoadingView();

        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getString(R.string.redeeming_coupon));
        mProgressDialog.show();
    }

    /**
     * Clears the field, unlike onDestroyView, so onStart will not bring the progress back.
     */
    private void hideLoadingView() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    public void setFragmentListener(FragmentListener listener) {
        mFragmentListener = listener;
    }

    private void validateInfo() {

        String couponCode = mCouponEditText.getText().toString();
        if (TextUtils.isEmpty(couponCode)) {
            String errorString = getString(R.string.invalid_coupon);
            mCouponEditText.setError(errorString);
        } else {
            String email = mEmailEditText.getText().toString();
            if (TextUtils.isEmpty(email)) {
                String errorString = getString(R.string.invalid_email);
                mEmailEditText.setError(errorString);
            } else {
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    String errorString = getString(R.string.invalid_email);
                    mEmailEditText.setError(errorString);
                } else {
                    goRedeemCoupon(mTourVersionGroupId, couponCode, email);
                }
            }
        }
    }

    private void goRedeemCoupon(@NonNull String tourVersionGroupId, @NonNull String coupon, @NonNull String email) {

        cancelRedeemCouponTask();

        mCouponTask = new RedeemCouponAsyncTask(getActivity(), tourVersionGroupId, coupon, email);
        AsyncTaskInstrumentation.execute(mCouponTask);
    }

    /**
     * Only a task in the RUNNING state is cancelled; a pending or finished one is just released by
     * clearing the field.
     */
    private void cancelRedeemCouponTask() {

        // Cancel any in progress coupon request
        if (mCouponTask != null && mCouponTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            mCouponTask.cancel(true);
        }
        mCouponTask = null;
    }

    private void updateTourOnModel() {

        // Runs only after a successful redeem; the same string identifies the tour in the model
        // and in the database task.
        int tourId = Integer.parseInt(mTourVersionGroupId);
        MYTTour tourItem = MYTApplication.getApplicationModel().getTour(tourId);
        tourItem.mUsedCoupons = true;

        // The model is told of the change before the database write starts, so the in-memory tour
        // is updated first.
        MYTApplication.getApplicationModel().tourUpdated(tourItem);

        updateTourInDb();
    }

    private void cancelUpdateTourDbTask() {

        // Cancel any in progress database update
        if (mUpdateTourTask != null && mUpdateTourTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            mUpdateTourTask.cancel(true);
        }
        mUpdateTourTask = null;
    }

    private void updateTourInDb() {

        cancelUpdateTourDbTask();

        mUpdateTourTask = new UpdateTourDbAsyncTask(getActivity(), mTourVersionGroupId);
        AsyncTaskInstrumentation.execute(mUpdateTourTask);
    }

    /* #########################################################################################
     * Redeem Coupon AsyncTask
     */

    private class RedeemCouponAsyncTask extends MYTServerRequestUtil.SubmitCouponAsyncTask {

        public RedeemCouponAsyncTask(Context context, @NonNull String tourVersionGroupId,
                                      @NonNull String couponCode, @NonNull String email) {

            super(context, tourVersionGroupId, couponCode, email);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Clears an error left from an earlier attempt before the new request goes out.
            mErrorTextView.setVisibility(View.GONE);
            showLoadingView();
        }

        @Override
        protected void onPostExecute(MYTSubmitCouponJob.SubmitCouponResponse response) {
            super.onPostExecute(response);

            // If redeeming the coupon has failed then display an error message to the user
            boolean success = response.wasSuccessful();

            // On success the progress dialog stays up; UpdateTourDbAsyncTask hides it once the
            // database write completes.
            if (success) {
                updateTourOnModel();

            } else {
                // getErrorMessage gives a string resource id, resolved here to text.
                String errorString = getString(response.getErrorMessage());
                showErrorMessage(errorString);
                // The dialog stays open so the user can correct the code and retry.
                hideLoadingView();
            }
        }
    }

    /* #########################################################################################
     * Update tour in database AsyncTask
     */

    private class UpdateTourDbAsyncTask extends MYTDatabaseUtil.UpdateTourCouponDBAsyncTask {

        public UpdateTourDbAsyncTask(Context context, @NonNull String tourVersionGroupId) {
            super(context, tourVersionGroupId);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            // Hides the progress and closes the dialog whatever the write result; nothing is
            // passed on, since the listener interface declares no callbacks.
            hideLoadingView();

            // The write may finish after the app went to the background and its state was saved.
            dismissAllowingStateLoss();
        }
    }
}
