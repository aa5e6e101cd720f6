/*
 * Builds the page for one tour stop. onCreate reads the stop from the arguments that newInstance
 * set, onCreateView fills every view from it and colours them from the tour palette, and
 * onActivityCreated then tells the host that the card exists. The host activity must implement
 * FragmentListener, because onAttach casts it; image taps, section taps and the card's creation
 * are all reported through it. Description links open in MYTViewLinkActivity, and the directions
 * line opens the stop's coordinates in Google Maps.
 */
package com.alsanix.android.ui.tourstop;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.ui.MYTViewLinkActivity;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTMapUtil;
import com.alsanix.android.util.MYTTourUtil;

import org.lucasr.twowayview.TwoWayView;

import nz.co.meldavia.android.util.JSALinkifyUtil;

/**
 * One page of a tour: the stop's images, name, subtitle, audio, description, directions and its
 * additional sections (sub stops).
 */
public class MYTTourStopCardFragment extends Fragment
{
	private static final String TOURSTOP_EXTRA = "tourstop_extra";

	/**
	 * Callbacks the host activity provides.
	 */
	public interface FragmentListener
	{
		void onCardViewCreated(MYTTourStopCardFragment card);

		void showSubStop(MYTTourStop subStop);

		void showImages(MYTTourStop tourStop, int position);
	}

	public static MYTTourStopCardFragment newInstance(MYTTourStop tourStop)
	{
		Bundle args = new Bundle();
		args.putParcelable(TOURSTOP_EXTRA, tourStop);
		MYTTourStopCardFragment fragment = new MYTTourStopCardFragment();
		fragment.setArguments(args);
		return fragment;
	}

	private MYTTourStop mTourStop;
	private FragmentListener mFragmentListener;
	private MYTTourStopAudioView mAudioView;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// A host that does not implement FragmentListener fails here with a ClassCastException.
		mFragmentListener = (FragmentListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Read in onCreate rather than onCreateView, so getTourStop returns the stop even when no
		// view has been created.
		mTourStop = getArguments().getParcelable(TOURSTOP_EXTRA);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.tourstop_card_fragment, container, false);
		MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
		view.findViewById(R.id.parent_container).setBackgroundColor(colorPalette.getBackgroundColor());

		TwoWayView imageScroller = (TwoWayView) view.findViewById(R.id.image_scroller);
		// Hidden when the stop has no images, though the adapter is still set with the empty list.
		imageScroller.setVisibility(mTourStop.getTourStopImages().isEmpty() ? View.GONE : View.VISIBLE);
		imageScroller.setAdapter(new MYTTourStopImageScrollerAdapter(getActivity(), mTourStop.getTourStopImages(), mTourStop));
		imageScroller.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// The position is the tapped image's index in the scroller, passed to the host
				// together with the stop.
				mFragmentListener.showImages(mTourStop, position);
			}
		});

		TextView nameTextView = (TextView) view.findViewById(R.id.name_textview);
		nameTextView.setText(mTourStop.getName());
		nameTextView.setTextColor(colorPalette.getTextColor());
		TextView subtitleTextView = (TextView) view.findViewById(R.id.subtitle_textview);
		subtitleTextView.setText(mTourStop.getSubtitle());
		subtitleTextView.setTextColor(colorPalette.getSecondaryColor());
		subtitleTextView.setVisibility(mTourStop.hasSubtitle() ? View.VISIBLE : View.GONE);

		mAudioView = (MYTTourStopAudioView) view.findViewById(R.id.audio_view);
		// The audio view is kept in a field so the host can reach it through getAudioView once
		// onCardViewCreated has run.
		mAudioView.setAudioData(mTourStop);
		mAudioView.setColors();

		TextView descriptionTextView = (TextView) view.findViewById(R.id.description_textview);
		descriptionTextView.setTextColor(colorPalette.getTextColor());
		descriptionTextView.setLinkTextColor(colorPalette.getLinkColor());
		descriptionTextView.setTextSize(getPreferredTextSize());
		// The movement method comes first so the text is kept as a Spannable whose links can be taken over.
		descriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());
		// Stops without a description get an empty string; otherwise the HTML is parsed into
		// styled text that keeps its links.
		descriptionTextView.setText(mTourStop.hasDescription() ? Html.fromHtml(mTourStop.getPointDescription()) : "");
		// Taps on links in the description go to MYTViewLinkActivity rather than to
		// LinkMovementMethod's default handling.
		JSALinkifyUtil.hijackLinks(descriptionTextView, new JSALinkifyUtil.OnLinkClickListener()
		{
			@Override
			public void onLinkClick(CharSequence link)
			{
				MYTViewLinkActivity.startActivity(getActivity(), link.toString(), true);
			}
		});

		TextView directionsTextView = (TextView) view.findViewById(R.id.directions_textview);
		directionsTextView.setVisibility(mTourStop.hasDirections() ? View.VISIBLE : View.GONE);
		directionsTextView.setText(mTourStop.getDirections());
		directionsTextView.setTextColor(colorPalette.getLinkColor());
		directionsTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The coordinates and name are read when the line is tapped, from the stop fixed
				// in onCreate.
				MYTMapUtil.openInGoogleMaps(getActivity(), mTourStop.getLatitude(), mTourStop.getLongitude(), mTourStop.getName());
			}
		});

		TextView sectionsHeader = (TextView) view.findViewById(R.id.sections_header_textview);
		ListView sectionsListView = (ListView) view.findViewById(R.id.sections_listview);
		// The header and the list share one visibility, so the header never shows without its
		// sections.
		int sectionsVisibility = mTourStop.hasSubStops() ? View.VISIBLE : View.GONE;
		sectionsHeader.setVisibility(sectionsVisibility);
		sectionsListView.setVisibility(sectionsVisibility);
		sectionsHeader.setText(MYTTourUtil.AdditionalSectionsLabel.getStringResForLabel(mTourStop.getAdditionalSectionsLabel()));
		sectionsHeader.setTextColor(colorPalette.getAccentColor());
		sectionsListView.setAdapter(new MYTTourStopAdditionalSectionsAdapter(getActivity(), mTourStop.getSubStops()));
		sectionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// The row position indexes straight into getSubStops, so the adapter's rows must
				// follow the order of that same list.
				mFragmentListener.showSubStop(mTourStop.getSubStops().get(position));
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Runs after the activity's own onCreate has finished and after onCreateView, so the host
		// gets a card whose views, including the audio view, already exist.
		mFragmentListener.onCardViewCreated(this);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Dropped with the view, so getAudioView returns null while the fragment has no view.
		mAudioView = null;
	}

	/**
	 * The text size in scaled pixels for the size chosen in the settings, as the transcript uses.
	 */
	private float getPreferredTextSize()
	{
		int normal = getResources().getInteger(R.integer.normal_text);
		// The setting holds one of the integer resources as a string, and a missing setting counts
		// as normal. A non-numeric string makes Integer.valueOf throw NumberFormatException.
		int preferred = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getString("text_size_preference", String.valueOf(normal)));
		// Any value other than small or large, including normal, gives the medium size.
		int dimension = R.dimen.application_text_medium;
		if (preferred == getResources().getInteger(R.integer.small_text))
		{
			dimension = R.dimen.application_text_small;
		}
		else if (preferred == getResources().getInteger(R.integer.large_text))
		{
			dimension = R.dimen.application_text_large;
		}
		// getDimension returns pixels, and dividing by density turns them back into the unscaled
		// value that setTextSize takes as sp; for example, 24 px at density 1.5 gives 16.
		return getResources().getDimension(dimension) / getResources().getDisplayMetrics().density;
	}

	public MYTTourStop getTourStop()
	{
		return mTourStop;
	}

	public MYTTourStopAudioView getAudioView()
	{
		return mAudioView;
	}
}
