/*
 * Shows a collection item in a fragment: views are bound in onCreateView, and the item is taken in
 * onActivityCreated from the arguments or else from the host. A background read by the item's id
 * then replaces it with the full record and attaches the image adapter. updateView fills texts,
 * visibilities, palette colours and potential-action buttons from whichever item is current. It
 * runs in onStart and again after the read, returning early until set-up is done. One click
 * handler serves the contact buttons, opening the matching map, mail, phone or web target from the
 * current item.
 */
package com.alsanix.android.ui.collectiondetails;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.eo.database.model.MYTDbCollectionItemCategoryJoin;
import com.alsanix.android.eo.database.model.MYTDbPotentialAction;
import com.alsanix.android.local.job.MYTGetCollectionItemDbJob;
import com.alsanix.android.ui.MYTViewLinkActivity;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTMapUtil;
import com.alsanix.android.util.MYTUtil;

import java.util.ArrayList;

import nz.co.meldavia.android.background.JSABackgroundJobAsyncTask;

import org.lucasr.twowayview.TwoWayView;

/**
 * Shows one collection item: its images, name, description, address, categories, contact buttons
 * and potential-action buttons. The item given (by the arguments, else by the host) may be partial,
 * so the whole item is read again from the database by its id.
 */
public class MYTCollectionDetailsFragment extends Fragment implements View.OnClickListener {

    /**
     * Key of the parcelled item in the fragment arguments.
     */
    private static final String COLLECTION_ITEM_EXTRA = "COLLECTION_ITEM_EXTRA";

    /**
     * Callbacks the host activity implements.
     */
    public interface FragmentListener {
        /**
         * Fallback source of the item when the arguments hold none.
         */
        MYTDbCollectionItem getItem();

        /**
         * position is the tapped image's index in the scroller.
         */
        void imageScrollerItemClicked(MYTDbCollectionItem collectionItem, int position);
    }

    /**
     * The item is parcelled into the arguments so it comes back when the fragment is recreated.
     */
    public static MYTCollectionDetailsFragment newInstance(MYTDbCollectionItem collectionItem) {
        Bundle args = new Bundle();
        args.putParcelable(COLLECTION_ITEM_EXTRA, collectionItem);
        MYTCollectionDetailsFragment fragment = new MYTCollectionDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private FragmentListener mFragmentListener;
    private MYTDbCollectionItem mCollectionItem;
    /**
     * Kept so onDestroy can cancel a read that hasn't finished.
     */
    private GetCollectionItemAsyncTask mTask;
    /**
     * Set once listeners and the item are in place; updateView does nothing before that.
     */
    private boolean mViewsInitialised;

    private View mParentContainer;
    private TwoWayView mImageScroller;
    private TextView mNameTextView, mDescriptionTextView, mAddressTextView, mCategoriesTextView;
    private ImageView mMapButton, mEmailButton, mPhoneButton, mWebButton, mFacebookButton, mTwitterButton;
    private LinearLayout mPotentialActionsContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.collectiondetails_fragment, container, false);
        mParentContainer = view.findViewById(R.id.parent_container);
        mImageScroller = (TwoWayView) view.findViewById(R.id.image_scroller);
        mNameTextView = (TextView) view.findViewById(R.id.name_textview);
        mDescriptionTextView = (TextView) view.findViewById(R.id.description_textview);
        mAddressTextView = (TextView) view.findViewById(R.id.address_textview);
        mCategoriesTextView = (TextView) view.findViewById(R.id.categories_textview);
        mMapButton = (ImageView) view.findViewById(R.id.map_button);
        mEmailButton = (ImageView) view.findViewById(R.id.email_button);
        mPhoneButton = (ImageView) view.findViewById(R.id.phone_button);
        mWebButton = (ImageView) view.findViewById(R.id.web_button);
        mFacebookButton = (ImageView) view.findViewById(R.id.facebook_button);
        mTwitterButton = (ImageView) view.findViewById(R.id.twitter_button);
        mPotentialActionsContainer = (LinearLayout) view.findViewById(R.id.potential_actions_container);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must implement FragmentListener, or this cast throws.
        mFragmentListener = (FragmentListener) getActivity();
        // The tablet pager's host returns no item; its pages carry theirs in the arguments.
        if (getArguments() != null) mCollectionItem = getArguments().getParcelable(COLLECTION_ITEM_EXTRA);
        // One of the two sources must yield an item, since getId below needs a non-null item.
        if (mCollectionItem == null) mCollectionItem = mFragmentListener.getItem();

        for (View button : new View[]{mMapButton, mEmailButton, mPhoneButton, mWebButton, mFacebookButton, mTwitterButton}) {
            button.setOnClickListener(this);
        }
        mImageScroller.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mFragmentListener.imageScrollerItemClicked(mCollectionItem, position);
            }
        });
        mViewsInitialised = true;

        // Started on every activity creation, so a recreated fragment reads the item again.
        mTask = new GetCollectionItemAsyncTask(mCollectionItem.getId());
        mTask.execute();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Shows the possibly partial item at once; the read's result refreshes it later. If the
        // read finishes first, this pass simply repeats with the full item.
        updateView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask skips onPostExecute, so no result reaches a destroyed fragment.
        if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) mTask.cancel(true);
    }

    private void updateView() {
        if (!(isAdded() && mViewsInitialised)) {
            return;
        }

        mNameTextView.setText(mCollectionItem.getName());
        // The description is HTML and is hidden when absent.
        mDescriptionTextView.setText(mCollectionItem.hasDescription() ? Html.fromHtml(mCollectionItem.getDescription()) : null);
        mDescriptionTextView.setVisibility(mCollectionItem.hasDescription() ? View.VISIBLE : View.GONE);
        mAddressTextView.setText(mCollectionItem.getAddress());
        mAddressTextView.setVisibility(mCollectionItem.hasAddress() ? View.VISIBLE : View.GONE);

        ArrayList<String> categories = new ArrayList<>();
        // Names are joined in order with a comma and space: categories Cafe and Bar give "Cafe,
        // Bar". With none, the line is hidden.
        for (MYTDbCollectionItemCategoryJoin categoryJoin : mCollectionItem.getCategories()) {
            categories.add(categoryJoin.getCategory().getName());
        }
        mCategoriesTextView.setText(TextUtils.join(", ", categories));
        mCategoriesTextView.setVisibility(categories.isEmpty() ? View.GONE : View.VISIBLE);

        mMapButton.setVisibility(mCollectionItem.hasLocation() ? View.VISIBLE : View.GONE);
        mEmailButton.setVisibility(mCollectionItem.hasEmail() ? View.VISIBLE : View.GONE);
        mPhoneButton.setVisibility(mCollectionItem.hasPhone() ? View.VISIBLE : View.GONE);
        mWebButton.setVisibility(mCollectionItem.hasWebsite() ? View.VISIBLE : View.GONE);
        mFacebookButton.setVisibility(mCollectionItem.hasFacebook() ? View.VISIBLE : View.GONE);
        mTwitterButton.setVisibility(mCollectionItem.hasTwitter() ? View.VISIBLE : View.GONE);

        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
        // Without a palette, the layout's own colours and icons stay.
        if (colorPalette != null) {
            mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());
            mImageScroller.setBackgroundColor(colorPalette.getImageScrollerBackground());
            for (TextView textView : new TextView[]{mNameTextView, mDescriptionTextView, mAddressTextView, mCategoriesTextView}) {
                textView.setTextColor(colorPalette.getTextColor());
            }
            mDescriptionTextView.setLinkTextColor(colorPalette.getLinkColor());
            mMapButton.setImageDrawable(colorPalette.getViewOnMapIcon());
            mEmailButton.setImageDrawable(colorPalette.getViewEmailIcon());
            mPhoneButton.setImageDrawable(colorPalette.getViewPhoneIcon());
            mWebButton.setImageDrawable(colorPalette.getViewWebIcon());
            mFacebookButton.setImageDrawable(colorPalette.getViewFacebookIcon());
            mTwitterButton.setImageDrawable(colorPalette.getViewTwitterIcon());
        }

        // updateView runs more than once, so the old buttons are cleared first; otherwise each
        // pass would add another set.
        mPotentialActionsContainer.removeAllViews();
        for (final MYTDbPotentialAction potentialAction : mCollectionItem.getPotentialActions()) {
            // Inflated against the container for its layout params but not attached, then added
            // below.
            TextView button = (TextView) LayoutInflater.from(getActivity())
                    .inflate(R.layout.collectiondetails_potential_action, mPotentialActionsContainer, false);
            if (colorPalette != null) {
                button.setBackgroundDrawable(colorPalette.getPotentialActionButton());
                button.setTextColor(colorPalette.getPotentialActionTextColor());
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each button opens its own action's URL through MYTViewLinkActivity.
                    MYTViewLinkActivity.startActivity(getActivity(), potentialAction.getUrl(), false);
                }
            });
            mPotentialActionsContainer.addView(button);
        }
    }

    /**
     * The contact buttons.
     */
    @Override
    public void onClick(View view) {
        // Clicks are matched by identity against the stored buttons; any other view does nothing.
        if (view == mMapButton) {
            MYTMapUtil.openInGoogleMaps(getActivity(), mCollectionItem.getLatitude(), mCollectionItem.getLongitude(), mCollectionItem.getName());
        } else if (view == mEmailButton) {
            MYTUtil.startEmailIntent(mCollectionItem.getEmail());
        } else if (view == mPhoneButton) {
            MYTUtil.startPhoneIntent(mCollectionItem.getPhone());
        } else if (view == mWebButton) {
            MYTUtil.openUrlInBrowser(mCollectionItem.getWebsite());
        } else if (view == mFacebookButton) {
            MYTUtil.openUrlInBrowser(mCollectionItem.getFacebookUrl());
        } else if (view == mTwitterButton) {
            MYTUtil.openUrlInBrowser(mCollectionItem.getTwitterUrl());
        }
    }

    /**
     * Reads the whole item, then shows it with its images.
     */
    private class GetCollectionItemAsyncTask extends JSABackgroundJobAsyncTask<MYTDbCollectionItem> {
        GetCollectionItemAsyncTask(int collectionItemId) {
            // Only the id is needed, so a partial item is enough to start the read.
            super(new MYTGetCollectionItemDbJob(), MYTApplication.getContext(), MYTGetCollectionItemDbJob.buildBundle(collectionItemId));
        }

        @Override
        protected void onPostExecute(MYTDbCollectionItem collectionItem) {
            super.onPostExecute(collectionItem);
            // A failed read leaves the earlier item on screen, and a fragment no longer added is
            // not touched.
            if (collectionItem == null || !isAdded()) return;
            mCollectionItem = collectionItem;
            // The image adapter is set only here, so images appear once the full item has been
            // read.
            mImageScroller.setAdapter(new MYTCollectionDetailsImagePagerAdapter(getActivity(), mCollectionItem.getMediaObjects()));
            updateView();
        }
    }
}
