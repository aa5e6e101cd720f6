/*
 * Feeds a view pager with one collection details fragment per cursor row. getItem moves the cursor
 * to the requested row and copies its columns into a fresh MYTDbCollectionItem, which goes to
 * MYTCollectionDetailsFragment.newInstance. The cursor is shared state: swapCursor replaces it and
 * refreshes the pager, and getCount follows its row count, which is 0 while no cursor is set.
 */
package com.alsanix.android.ui.collectiondetails;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.eo.database.model.MYTDbMediaObject;

import java.util.ArrayList;

public class MYTCollectionDetailsCursorPagerAdapter extends FragmentStatePagerAdapter {

	private Cursor cursor;

	public MYTCollectionDetailsCursorPagerAdapter(FragmentManager fm, Cursor cursor) {
		super(fm);
		this.cursor = cursor;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;

		if (cursor == null) {
			// Do nothing
		} else {
			// Advance to current position
			cursor.moveToPosition(position);

			// Every column read below depends on the moveToPosition call above having placed the
			// shared cursor on this row.
			MYTDbCollectionItem dbCollectionItem = new MYTDbCollectionItem();

			dbCollectionItem.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			dbCollectionItem.setName(cursor.getString(cursor.getColumnIndex("name")));
			dbCollectionItem.setDescription(cursor.getString(cursor.getColumnIndex("description")));

			double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
			// A stored 0 is saved as null, meaning no coordinate; a real latitude of exactly 0 is
			// read as missing too.
			dbCollectionItem.setLatitude(latitude == 0 ? null : latitude);

			double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
			dbCollectionItem.setLongitude(longitude == 0 ? null : longitude);

			// Media
			String mediaPk = cursor.getString(cursor.getColumnIndex("media_id"));
			// media_id is read as a string so a NULL column can be told apart; only then is a
			// single media object built, its id parsed from that text.
			if (mediaPk != null) {
				MYTDbMediaObject dbMediaObject = new MYTDbMediaObject();
				dbMediaObject.setId(Integer.parseInt(mediaPk));
				dbMediaObject.setGalleryBrowseUrl(cursor.getString(cursor.getColumnIndex("gallery_browse_url")));

				int galleryBrowseHeightInt = cursor.getInt(cursor.getColumnIndex("gallery_browse_height"));
				// Zero height or width becomes null, as with the coordinates.
				Integer galleryBrowseHeight = galleryBrowseHeightInt == 0 ? null : galleryBrowseHeightInt;
				dbMediaObject.setGalleryBrowseHeight(galleryBrowseHeight);

				int galleryBrowseWidthInt = cursor.getInt(cursor.getColumnIndex("gallery_browse_width"));
				Integer galleryBrowseWidth = galleryBrowseWidthInt == 0 ? null : galleryBrowseWidthInt;
				dbMediaObject.setGalleryBrowseWidth(galleryBrowseWidth);

				ArrayList<MYTDbMediaObject> media = new ArrayList<MYTDbMediaObject>();
				media.add(dbMediaObject);
				dbCollectionItem.setMediaObjects(media);
			}

			fragment = MYTCollectionDetailsFragment.newInstance(dbCollectionItem);
		}

		return fragment;
	}

	@Override
	public int getCount() {
		return cursor == null ? 0 : cursor.getCount();
	}

	public void swapCursor(Cursor cursor)
	{
		// Passing the current cursor again returns early and skips a needless pager refresh.
		if (this.cursor == cursor) {
			return;
		}

		this.cursor = cursor;
		this.notifyDataSetChanged();
	}

	public Cursor getCursor() {
		return cursor;
	}
}
