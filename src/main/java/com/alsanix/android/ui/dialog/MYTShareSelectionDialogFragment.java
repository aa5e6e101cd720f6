/*
 * A retained dialog listing three share targets. onCreateView builds the ShareItem list, colours
 * the header from the tour palette when there is one, and hands the tapped item to
 * mFragmentListener before dismissing. The listener comes either from an attaching activity that
 * implements FragmentListener or from setFragmentListener. A tap with no listener reports an
 * exception and still dismisses the dialog.
 */
package com.alsanix.android.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.ui.MYTShareActivity;
import com.alsanix.android.ui.share.MYTShareSelectionAdapter;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog listing the places a stop or tour can be shared to (Twitter, Facebook, Google+); a tap
 * hands the chosen {@link ShareItem} to the listener.
 */
public class MYTShareSelectionDialogFragment extends MYTBaseDialog
{
    /**
     * Fragment tag taken from the simple class name.
     */
    public static final String TAG = MYTShareSelectionDialogFragment.class.getSimpleName();

    /**
     * Set by setFragmentListener or by onAttach, which overwrites it only when the activity
     * implements the interface. Because the instance is retained, the value lasts through
     * recreation.
     */
    private FragmentListener mFragmentListener;

    public interface FragmentListener
    {
        void shareItemSelected(ShareItem shareItem);
    }

    /**
     * One share target: its id (one of MYTShareActivity.TWITTER, FACEBOOK, GOOGLE_PLUS), name,
     * icon and row colour.
     */
    public static class ShareItem implements Parcelable
    {
        public String mId;
        public String mName;
        public int mIcon;
        public int mColor;

        /**
         * mIcon is a drawable resource id, while mColor is an already-resolved colour value rather
         * than a resource id (see the getColor calls in onCreateView).
         */
        public ShareItem(String id, String name, int icon, int color)
        {
            mId = id;
            mName = name;
            mIcon = icon;
            mColor = color;
        }

        private ShareItem(Parcel in)
        {
            // Reads in the same order writeToParcel writes: string, string, int, int.
            this(in.readString(), in.readString(), in.readInt(), in.readInt());
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // The order here must match the private Parcel constructor.
            dest.writeString(mId);
            dest.writeString(mName);
            dest.writeInt(mIcon);
            dest.writeInt(mColor);
        }

        public static final Parcelable.Creator<ShareItem> CREATOR = new Parcelable.Creator<ShareItem>()
        {
            public ShareItem createFromParcel(Parcel in)
            {
                return new ShareItem(in);
            }

            public ShareItem[] newArray(int size)
            {
                return new ShareItem[size];
            }
        };
    }

    public static MYTShareSelectionDialogFragment newInstance()
    {
        return new MYTShareSelectionDialogFragment();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Retained across a rotation: the pick goes to the screen that is showing now.
        if (activity instanceof FragmentListener)
        {
            mFragmentListener = (FragmentListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mResizeDialog = false;
        // The instance survives configuration changes, so the listener field persists, and
        // onAttach runs again for the new activity.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.map_tour_selection_dialog, container, false);
        TextView headerTextView = (TextView) view.findViewById(R.id.title_textview);
        headerTextView.setText(R.string.share);
        // A null palette leaves the layout's own colours in place.
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
        if (colorPalette != null)
        {
            view.findViewById(R.id.parent_container).setBackgroundColor(colorPalette.getBackgroundColor());
            headerTextView.setTextColor(colorPalette.getTextColor());
            view.findViewById(R.id.titleDivider).setBackgroundColor(colorPalette.getDividerColor());
        }

        // The list order is the row order, so the tapped position indexes straight into items. The
        // list is final so the click handler can read it.
        final List<ShareItem> items = new ArrayList<>();
        items.add(new ShareItem(MYTShareActivity.TWITTER, getString(R.string.share_twitter), R.drawable.ic_twitter_logo_blue, getResources().getColor(R.color.share_twitter)));
        items.add(new ShareItem(MYTShareActivity.FACEBOOK, getString(R.string.share_facebook), R.drawable.ic_facebook_logo, getResources().getColor(R.color.share_facebook)));
        items.add(new ShareItem(MYTShareActivity.GOOGLE_PLUS, getString(R.string.share_google_plus), R.drawable.share_google_plus, getResources().getColor(R.color.share_google_plus)));

        ListView listView = (ListView) view.findViewById(R.id.listview);
        listView.setAdapter(new MYTShareSelectionAdapter(getActivity(), items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                if (mFragmentListener == null)
                {
                    // The missing listener is reported rather than thrown, so the tap never
                    // crashes.
                    MYTRaygunUtil.sendException(new IllegalStateException("ShareSelectionDialog - mFragmentListener cannot be null"));
                }
                else
                {
                    mFragmentListener.shareItemSelected(items.get(position));
                }
                // Dismissed whether or not a listener received the pick.
                dismiss();
            }
        });
        return view;
    }

    /**
     * A listener set before the dialog is attached is replaced in onAttach if the activity itself
     * implements FragmentListener.
     */
    public void setFragmentListener(FragmentListener listener)
    {
        mFragmentListener = listener;
    }
}
