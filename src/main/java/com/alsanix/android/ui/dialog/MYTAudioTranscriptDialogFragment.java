/*
 * Shows the audio transcript of one tour stop in a dialog. newInstance puts the stop in the
 * fragment arguments, and onCreate reads it back once. Each onStart lets the base class size the
 * window, then updateView applies the tour palette, sets the transcript and picks a text size from
 * the font-size preference. updateView does nothing until onActivityCreated has marked the views
 * ready.
 */
package com.alsanix.android.ui.dialog;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.util.MYTColorPalette;

/**
 * Dialog fragment which shows the tour stop audio transcript
 */
public class MYTAudioTranscriptDialogFragment extends MYTBaseDialog {

    /**
     * Bundle argument keys
     */
    private static final String TOURSTOP_EXTRA = "tourstop_extra";

    /**
     * Factory method to create instances of MYTAudioTranscriptDialogFragment
     */
    public static MYTAudioTranscriptDialogFragment newInstance(MYTTourStop tourStop) {
        Bundle fragmentArgs = new Bundle();
        MYTAudioTranscriptDialogFragment fragment = new MYTAudioTranscriptDialogFragment();

        // Add args
        fragmentArgs.putParcelable(TOURSTOP_EXTRA, tourStop);

        // Finished
        fragment.setArguments(fragmentArgs);
        return fragment;
    }

    /**
     * Interface which defines callbacks for parent activity/fragment
     */
    public interface FragmentListener {
    }

    private MYTTourStop mTourStop;
    private FragmentListener mFragmentListener;
    private boolean mViewsInitialised;

    private LinearLayout mParentContainer;
    private TextView mHeaderTextView;
    private TextView mTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tourstop_audiotranscript_fragment, container, false);

        // Bind views
        mParentContainer = (LinearLayout) view.findViewById(R.id.parent_container);
        mHeaderTextView = (TextView) view.findViewById(R.id.transcript_header_textview);
        mTextView = (TextView) view.findViewById(R.id.transcript_body_textview);

        // Finished
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the arguments set by newInstance; getArguments() returns null for an instance
        // built any other way.
        mTourStop = getArguments().getParcelable(TOURSTOP_EXTRA);
        // Retaining the instance keeps mTourStop across rotation, since a retained fragment is not
        // created again.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener interface declares no callbacks, so the activity is stored only when it
        // happens to implement it.
        if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }
        mViewsInitialised = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // super.onStart first lets the base class size a shown dialog to three quarters of the
        // screen in each direction, and only then is the content styled.
        updateView();
    }

    private void updateView() {
        // Exit case - our fragment views have not been initialised.
        if (!(isAdded() && mViewsInitialised)) {
            return;
        }

        // Set colors
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);

        // With no palette the layout's own colours stay in place; the text and its size are still
        // set below.
        if (colorPalette != null) {
            mTextView.setTextColor(colorPalette.getTextColor());
            mHeaderTextView.setTextColor(colorPalette.getTextColor());
            mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());
        }

        mTextView.setText(mTourStop.getAudioTranscript());

        // Calculate text size for scalable pixels depending on user selected font size.
        Integer preferredFontSize = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(MYTApplication.getContext())
                .getString("text_size_preference", String.valueOf(R.integer.normal_text)));

        // Medium is the fallback: the preference, unboxed for the comparison, selects small or
        // large only on an exact match with those integer resources. A stored value that is not a
        // number makes Integer.valueOf throw NumberFormatException.
        int textSizeResourceId = R.dimen.application_text_medium;
        if (preferredFontSize == getResources().getInteger(R.integer.small_text)) {
            textSizeResourceId = R.dimen.application_text_small;
        } else if (preferredFontSize == getResources().getInteger(R.integer.large_text)) {
            textSizeResourceId = R.dimen.application_text_large;
        }

        // getDimension returns pixels and setTextSize(float) takes sp, so dividing by density
        // gives back the dimension's dp value; for example 24px at density 1.5 becomes 16.
        mTextView.setTextSize(getResources().getDimension(textSizeResourceId)/getResources().getDisplayMetrics().density);
    }
}
