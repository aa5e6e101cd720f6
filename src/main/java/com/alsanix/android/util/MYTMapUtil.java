/*
 * Collects map helpers shared by the home, tour-stop and collection map screens. Static methods
 * open a location in a maps app or a browser, draw marker icons with text, and build bounds from
 * point lists, from a tour's on-map stops, or from the tile files stored for a tour. Those tile
 * file names follow the same z/x/y pattern that MyTileSource builds for osmdroid. Three
 * info-window adapters build the popup for a tapped marker or cluster, reading what was tapped
 * from their fragment or renderer. When a remote image finishes loading, they re-show the window.
 * MyItem is the parcelable cluster item these maps display.
 */
package com.alsanix.android.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.ui.collectionmap.MYTCollectionMapFragment;
import com.alsanix.android.ui.home.MYTMapFragment;
import com.alsanix.android.ui.tourstopmap.MYTTourStopMapFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAIntentUtil;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.util.GeoPoint;

public class MYTMapUtil
{

	 public static void openInGoogleMaps(Context context, Double latitude, Double longitude, String markerTitle)
	    {    
			 // The coordinates are passed twice, presumably as both the map position and the
			 // marker position, so the app centres on the same point it marks.
			 Intent mapsIntent = JSAIntentUtil.getMapsIntent(context, latitude, longitude, latitude, longitude, markerTitle);
			    // If no installed app can handle the maps intent, the method falls back to a web
			    // URL instead of letting startActivity fail.
			    if (JSAIntentUtil.isIntentAvailable(context, mapsIntent))
			    	context.startActivity(mapsIntent);
			    else
			    {
			        // Locale.US keeps the decimal separator a dot whatever the device locale, and
			        // %f prints six decimals, so 12.5, 45.25 becomes ll=12.500000,45.250000. The
			        // title is URI-encoded because it sits inside the query string.
			        Intent browserIntent = JSAIntentUtil.getBrowserIntent(context, String.format(Locale.US, "http://maps.google.com/?ll=%f,%f&q=%f,%f(%s)", latitude, longitude, latitude, longitude, Uri.encode(markerTitle)));
			        context.startActivity(browserIntent);
			    }
	    }

	  /**
	   * Caps how many item rows a cluster popup lists before the rest are summarised in a single
	   * "and x more" row.
	   */
	  public static final int INFO_WINDOW_MAX_ROWS = 3;

	 /**
	  * A marker image: the icon with the text (a stop number or a cluster size, may be null) drawn in its middle.
	  */
	 public static BitmapDescriptor getMarkerIcon(Drawable icon, String text, int textColor)
	 {
		 // Math.max keeps the bitmap at least 1x1, because a drawable with no intrinsic size
		 // reports -1 and createBitmap rejects sizes below 1.
		 Bitmap bitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		 Canvas canvas = new Canvas(bitmap);
		 icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		 icon.draw(canvas);
		 if (text != null)
		 {
			 Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			 paint.setColor(textColor);
			 paint.setTextAlign(Paint.Align.CENTER);
			 // The text height is a third of the icon height, and the baseline sits at (height +
			 // textSize) / 2, which centres the glyphs vertically. For a 60x90 icon this gives a
			 // text size of 30, drawn at x 30 with its baseline at y 60.
			 paint.setTextSize(bitmap.getHeight() / 3f);
			 canvas.drawText(text, bitmap.getWidth() / 2f, (bitmap.getHeight() + paint.getTextSize()) / 2f, paint);
		 }
		 return BitmapDescriptorFactory.fromBitmap(bitmap);
	 }

	 /**
	  * Returns the middle of the bounding box of the points in E6 microdegrees, not their average.
	  * For (10E6, 20E6) and (30E6, 40E6) it returns (20E6, 30E6). An empty list leaves the start
	  * values untouched, so it returns 0,0.
	  */
	 public static GeoPoint findCenter(List<GeoPoint> list) {
		 
		    // The start values are the opposite extremes of the E6 ranges, so the first point
		    // always replaces them.
		    int minLat = 90000000;
		    int maxLat = -90000000;
		    int minLon = 180000000;
		    int maxLon = -180000000;

		    for (GeoPoint locationPoint : list) {
		    
		        maxLat = Math.max(maxLat, locationPoint.getLatitudeE6());
		        
		        minLon = Math.min(minLon, locationPoint.getLongitudeE6());
		        minLat = Math.min(minLat, locationPoint.getLatitudeE6());
		        maxLon = Math.max(maxLon, locationPoint.getLongitudeE6());
		    }
		    
		    int midLat = (maxLat + minLat) / 2;

		    int midLon = (maxLon + minLon) / 2;
		   
		    return new GeoPoint(midLat, midLon);
		}
	 
	 public static boolean isLocationInTourBounds(Location pUserLocation, List<MYTTourStop> pMapPoints)
	 {
		 // Only stops flagged as on the map shape the box. LatLngBounds.Builder.build throws
		 // IllegalStateException when nothing was included, so at least one such stop is needed.
		 LatLngBounds.Builder llbc = new LatLngBounds.Builder();
		 
		 for(MYTTourStop point : pMapPoints)
		 {
			 if(point.isPointOnMap())
			 {
				 llbc.include(new LatLng(point.getLatitude(), point.getLongitude()));		
			 }
		 }
		 
		 LatLngBounds bounds = llbc.build();
		 
		 if(bounds.contains(new LatLng(pUserLocation.getLatitude(), pUserLocation.getLongitude())))
			 return true;
		 return false;
	 }
	 
	  /**
	   * Returns null for a null or empty list. If every point is at 0,0, all are skipped and build
	   * throws just as with an empty builder.
	   */
	  public static LatLngBounds getMapBoundsForPoints(List<GeoPoint> mapPoints)
	  {
		  LatLngBounds bounds = null;
		  if(mapPoints != null && mapPoints.size() != 0 )
			{
			  LatLngBounds.Builder llbc = new LatLngBounds.Builder();
				for(GeoPoint point : mapPoints)
				{
					// Points at exactly 0,0 are treated as unset
					if(point.getLatitudeE6() != 0 || point.getLongitudeE6() != 0)
					{
						// GeoPoint stores microdegrees, so dividing by 1e6 gives degrees; 12345678
						// becomes 12.345678.
						double lat = point.getLatitudeE6() / 1000000d;
						double longitude = point.getLongitudeE6() / 1000000d;
						
						llbc.include(new LatLng(lat, longitude));
					}
				}
				
				bounds = llbc.build();
			}
		  
		   return bounds;
	  }
	  
	  
	  /**
	   * Edges of one map tile in degrees; north is greater than south, because tile rows count
	   * downward from the top.
	   */
	  static class BoundingBox
	  {
			double north;
			double east;
			double south;
			double west;
	  }
		
	  /**
	   * Row y and y + 1 give the top and bottom edges, and column x and x + 1 the left and right
	   * edges.
	   */
	  public static BoundingBox tile2boundingBox(final int x, final int y, final int zoom) 
	  {
			BoundingBox bb = new BoundingBox();
			bb.north = tile2lat(y, zoom);
			bb.south = tile2lat(y + 1, zoom);
			bb.west = tile2lon(x, zoom);
			bb.east = tile2lon(x + 1, zoom);
			return bb;
		}

	    public static double tile2lon(int x, int z) 
	    {
	        // Standard slippy-map column to longitude: at zoom 1, x 0 maps to -180 and x 1 maps to
	        // 0.
	        return x / Math.pow(2.0, z) * 360.0 - 180;
	    }

	    public static double tile2lat(int y, int z) 
	    {
	        // Inverse Web Mercator: at zoom 0, y 0 gives n = PI and about 85.0511 degrees, the top
	        // edge of the map, while y 1 gives the mirror value in the south.
	        double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
	       return Math.toDegrees(Math.atan(Math.sinh(n)));
	    }
	  
	  /**
	   * Returns the union of every stored tile's area, or null when the tiles folder is missing or
	   * empty, or when an IOException occurs before build is reached.
	   */
	  public static LatLngBounds createBoundsForTiles(MYTTour tour)
	  {
		  LatLngBounds bounds = null;
		  LatLngBounds.Builder llbc = new LatLngBounds.Builder();
		 
		  try 
		  {
			String path = MYTFileUtil.getTourStorageFolder(tour.mVersionGroupID) + File.separator + "tiles";
			
			File folder = new File(path);
			 if(folder.exists())
			 {
				 if(folder.listFiles().length != 0)
				 {
					 for(File file : folder.listFiles())
					 {
						 String tileName = file.getName();
						 // Parses names such as map_image_z15x100y200.png into z 15, x 100, y 200.
						 // This works because the first z, x and y letters and the first dot in
						 // the name are the markers; the map_image prefix contains none of them.
						 String zInString = tileName.substring(tileName.indexOf("z") + 1, tileName.indexOf("x"));
						 String xInString = tileName.substring(tileName.indexOf("x") + 1, tileName.indexOf("y"));
						 String yInString = tileName.substring(tileName.indexOf("y") + 1 , tileName.indexOf("."));
						 
						Integer z = Integer.valueOf(zInString);
						Integer x = Integer.valueOf(xInString);
						Integer y = Integer.valueOf(yInString);
						 
						 BoundingBox boundingBox = tile2boundingBox(x,y,z);
						 
						 // Adding each tile's NE and SW corners makes the bounds grow to cover the
						 // whole tile, not just its corner point.
						 llbc.include(new LatLng(boundingBox.north, boundingBox.east));
						 llbc.include(new LatLng(boundingBox.south, boundingBox.west));
				 	}
					 
					 bounds = llbc.build();
				 }
			 }
			
		 } catch (IOException e) {
			e.printStackTrace();
			// Reports the error and then returns null, so callers treat a failed read like a tour
			// with no tiles.
			MYTRaygunUtil.sendException(e);
		} 
		  return bounds;
	  }
	
	  /**
	   * Reports false when there are no tile bounds, so a tour without stored tiles never counts
	   * the user as inside.
	   */
	  public static boolean isLocationInTourBounds(Location pUserLocation, MYTTour tour)
	  {
		boolean isInBounds = false;
		LatLngBounds bounds = MYTMapUtil.createBoundsForTiles(tour);
		if(bounds != null)
		{
			isInBounds = bounds.contains(new LatLng(pUserLocation.getLatitude(), pUserLocation.getLongitude()));
		}
		return isInBounds;
	  }

	  //home
	  public static class MYTHomeInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
	  {	  
		/**
		 * Last marker asked for a window, used by the image callbacks to re-show it.
		 */
		private Marker mCurrentMarker;
		/**
		 * View built on the first call for a marker, returned again when the map re-renders that
		 * window.
		 */
		private View mCurrentMarkerView;
		private LayoutInflater mLayoutInflater;
		private final MYTMapFragment mMapFragment;
		private final ImageLoader mImageLoader;
			
		public MYTHomeInfoWindowAdapter(MYTMapFragment pMapFragment, LayoutInflater li) 
		{
			mLayoutInflater = li;
			mMapFragment = pMapFragment;
			mImageLoader = MYTApplication.getImageLoader();
		} 
		
		@Override
		public View getInfoContents(Marker pMarker) 
		{
			// Returning null here while getInfoWindow returns a view makes the map use that view
			// as the whole window, frame included.
			return null;
		}
		
		@Override
		public View getInfoWindow(Marker pMarker) 
		{
			mCurrentMarker = pMarker;
			
			View view;
			
			// The map draws an info window as a static image, so a late image load calls
			// showInfoWindow again. That call lands here with the window already shown and reuses
			// the built view, which now holds the loaded image.
			if(pMarker.isInfoWindowShown())
			{
				view = mCurrentMarkerView;
			}
			else
			{
				Cluster<MyItem> clickedCluster = mMapFragment.mClickedCluster;
				MyItem clickedClusterItem = mMapFragment.mClickedClusterItem;
				MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
				
				LinearLayout imagePopupContainer = new LinearLayout(MYTApplication.getContext());
		    	view = imagePopupContainer;
		    	JSADimensionUtil.getPixelsForDips(MYTApplication.getContext().getResources().getDimension(R.dimen.content_margin), MYTApplication.getContext());
		    	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		    	imagePopupContainer.setLayoutParams(layoutParams);
		    	imagePopupContainer.setOrientation(LinearLayout.VERTICAL);
		    	imagePopupContainer.setBackgroundResource(R.drawable.balloon_overlay_bg_selector);
		    	int counter = 0;
			 
				if(clickedCluster != null)
				{
					for(MyItem clusterItem : clickedCluster.getItems())
					{	
						
						View popupItem = mLayoutInflater.inflate(R.layout.map_home_popup_row, null);
						TextView titleText = ((TextView)popupItem.findViewById(R.id.title));
						titleText.setText(clusterItem.mName); 
						titleText.setTextColor(colorPalette.getMapInfoWindowTextColor());
						
		    			ImageView imageView = ((ImageView)popupItem.findViewById(R.id.imageview));
		    			if(clusterItem.mImageURL != null)
		    			{
		    				mImageLoader.displayImage(clusterItem.mImageURL, imageView, new SimpleImageLoadingListener() 
		    				{
		 	    			    @Override
		 	    			    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
		 	    			    {
								   // Only re-shows when the window is still open for the current
								   // marker, so a finished load does not reopen a closed popup.
								   if(mCurrentMarker != null &&  mCurrentMarker.isInfoWindowShown())
								   { 
								   		mCurrentMarker.showInfoWindow();
								   } 
		 	    			    }
		 	    	    	});
		 	    	    }
		    	    	imagePopupContainer.addView(popupItem);
		    	    	//maxlimit check
						if(++counter == INFO_WINDOW_MAX_ROWS)
							break;			
					}
					// For a cluster of 5, three rows are listed and this row reads "and 2 more" (5
					// - counter).
					if(clickedCluster.getSize() > INFO_WINDOW_MAX_ROWS)
					{
						View popupItem = mLayoutInflater.inflate(R.layout.map_popup_more_textview, null);
						TextView moreText = (TextView)popupItem.findViewById(R.id.more_textview);
						String tempTitle = String.format(MYTApplication.getContext().getResources().getString(R.string.and_x_more_tours), clickedCluster.getSize() - counter);
						moreText.setText(tempTitle);
						moreText.setTextColor(colorPalette.getMapInfoWindowTextColor());
						imagePopupContainer.addView(popupItem);
					}
				}
				else
				{
					if(clickedClusterItem != null)
					{
						View popupItem = mLayoutInflater.inflate(R.layout.map_home_popup_row, null);
						TextView titleText = ((TextView)popupItem.findViewById(R.id.title));
						titleText.setText(clickedClusterItem.mName); 
						titleText.setTextColor(colorPalette.getMapInfoWindowTextColor());
						
		    			ImageView imageView = ((ImageView)popupItem.findViewById(R.id.imageview));
		    			if(clickedClusterItem.mImageURL != null)
		    			{
		    				mImageLoader.displayImage(clickedClusterItem.mImageURL, imageView, new SimpleImageLoadingListener() 
		    				{
		 	    			    @Override
		 	    			    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
		 	    			    {
								   if(mCurrentMarker != null && mCurrentMarker.isInfoWindowShown()) 
								   	{ 
								   		mCurrentMarker.showInfoWindow(); 
								   	} 
		 	    			    }
		 	    	    	});
		 	    	    }
		    	    	imagePopupContainer.addView(popupItem);
					}
					else
						throw new IllegalStateException("Cannot display info window with no cluster");
				}
				
				mCurrentMarkerView = view;
			}
			
			return view;
		}
	 }
	  
	  /**
	   * Popup for the tour-stop map, built once in the constructor and refilled on each new
	   * marker. It shows the marker's title and, for a single stop, that stop's image.
	   */
	  public static class MYTTourStopInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
	  {	  
		private Marker mCurrentMarker;
		
		private final LayoutInflater mLayoutInflater;
		private final MYTTourStopMapFragment mMapFragment;
		private final ImageLoader mImageLoader;
		private final DisplayImageOptions mDefaultOptions;
		
		private final MYTColorPalette mColorPalette;
		
		private View mPopup;
		private final TextView mTextView;
		private final ImageView mImageView;
		
		
		public MYTTourStopInfoWindowAdapter(MYTTourStopMapFragment pMapFragment, LayoutInflater li)
		{
			mLayoutInflater = li;
			mMapFragment = pMapFragment;
			mImageLoader = MYTApplication.getImageLoader();
			mDefaultOptions = new DisplayImageOptions.Builder().build();
			
			// The palette is read once, for the non-flagged variant of the tour palette, to colour
			// the title.
			mColorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
			
			mPopup = mLayoutInflater.inflate(R.layout.map_tourstop_popup, null);
			
			mTextView = ((TextView)mPopup.findViewById(R.id.title));
			mTextView.setTextColor(mColorPalette.getMapInfoWindowTextColor());
			
			mImageView = ((ImageView)mPopup.findViewById(R.id.imageview));
		} 
		
		@Override
		public View getInfoContents(Marker pMarker) 
		{
			return null;
		}
		
		@Override
		public View getInfoWindow(Marker pMarker) 
		{
			mCurrentMarker = pMarker;
			
			View view;
			
			if(pMarker.isInfoWindowShown())
			{
				view = mPopup;
			}
			else
			{
				Cluster<MyItem> clickedCluster = mMapFragment.mClickedCluster;
				MyItem clickedClusterItem = mMapFragment.mClickedClusterItem;
				MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
							
				mTextView.setText(pMarker.getTitle());
				mTextView.setTextColor(colorPalette.getMapInfoWindowTextColor());
				
				// Reset the background and image of the reused popup
                mImageView.setImageBitmap(null);
                mImageView.setBackgroundColor(Color.alpha(0));
				
				if(clickedClusterItem != null)
				{
					mImageView.setVisibility(View.VISIBLE);
					
					// A single stop with an empty URL keeps the image view visible but blank.
					if(!clickedClusterItem.mImageURL.equals(""))
					{
						mImageLoader.displayImage(clickedClusterItem.mImageURL, mImageView, mDefaultOptions, new SimpleImageLoadingListener()
						{
	 	    			    @Override
	 	    			    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
	 	    			    {
							   if(mCurrentMarker != null && mCurrentMarker.isInfoWindowShown()) 
							   {
								   mCurrentMarker.showInfoWindow(); 
							   }
	 	    			    }
	 	    	    	});
	 	    	    }
				}
				else
				{
					if(clickedCluster != null)
					{
						// Clusters get a title only, so the image area is collapsed.
						mImageView.setVisibility(View.GONE);
					}
					else
					{
						throw new IllegalStateException("Cannot display info window with no cluster");
					}
				}
				
				view = mPopup;
			}
			
			return view;
		}
	 }
	  
	  /**
	   * Popup for the collection map. It is built like the home one, but looks up the tapped
	   * cluster or item from the cluster renderer by marker instead of reading fragment fields.
	   */
	  public static class MYTCollectionsInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
	  {	  
		private Marker mCurrentMarker;
		private View mCurrentMarkerView;
		private final LayoutInflater mLayoutInflater;
		private final MYTCollectionMapFragment.ClusterRenderer mClusterRenderer;
		private final ImageLoader mImageLoader;
		
		public MYTCollectionsInfoWindowAdapter(MYTCollectionMapFragment.ClusterRenderer clusterRenderer, LayoutInflater li) 
		{
			mLayoutInflater = li;
			mClusterRenderer = clusterRenderer;
			mImageLoader = MYTApplication.getImageLoader();
		} 
		
		@Override
		public View getInfoContents(Marker pMarker) 
		{
			return null;
		}
		
		@Override
		public View getInfoWindow(Marker pMarker) 
		{
			mCurrentMarker = pMarker;
			
			View view;
			
			if(pMarker.isInfoWindowShown())
			{
				view = mCurrentMarkerView;
			}
			else
			{
				// For a given marker, the renderer is expected to give a cluster or an item; if it
				// gives neither, the code below throws.
				Cluster<MYTCollectionMapFragment.MyClusterItem> clickedCluster = mClusterRenderer.getCluster(pMarker);
				MYTCollectionMapFragment.MyClusterItem clickedClusterItem = mClusterRenderer.getClusterItem(pMarker);
				MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
				
				LinearLayout imagePopupContainer = new LinearLayout(MYTApplication.getContext());
		    	view = imagePopupContainer;
		    	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		    	imagePopupContainer.setLayoutParams(layoutParams);
		    	imagePopupContainer.setOrientation(LinearLayout.VERTICAL);
		    	imagePopupContainer.setBackgroundResource(R.drawable.balloon_overlay_bg_selector);
		    	int counter = 0;
			 
				if(clickedCluster != null)
				{
					for(MYTCollectionMapFragment.MyClusterItem clusterItem : clickedCluster.getItems())
					{	
						View popupItem = mLayoutInflater.inflate(R.layout.map_home_popup_row, null);
						
						TextView titleText = ((TextView)popupItem.findViewById( R.id.title));

						titleText.setText(clusterItem.mName);
						titleText.setTextColor(colorPalette.getMapInfoWindowTextColor());
						
		    			ImageView imageView = ((ImageView)popupItem.findViewById(R.id.imageview));
		    			if(clusterItem.mImageUrl != null)
	 	    	    	{
		    				mImageLoader.displayImage(clusterItem.mImageUrl, imageView, new SimpleImageLoadingListener() 
		    				{
		 	    			    @Override
		 	    			    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
		 	    			    {
								   if(mCurrentMarker != null &&  mCurrentMarker.isInfoWindowShown())
								   { 
								   		mCurrentMarker.showInfoWindow();
								   } 
		 	    			    }
		 	    	    	});
		 	    	    }
		    	    	imagePopupContainer.addView(popupItem);
		    	    	//maxlimit check
						if(++counter == INFO_WINDOW_MAX_ROWS)
							break;			
					}
					// Same summary row as the home map: size minus the rows actually listed.
					if(clickedCluster.getSize() > INFO_WINDOW_MAX_ROWS)
					{
						View popupItem = mLayoutInflater.inflate(R.layout.map_popup_more_textview, null);
						TextView moreText = (TextView)popupItem.findViewById(R.id.more_textview);
						String tempTitle = String.format(MYTApplication.getContext().getResources().getString(R.string.and_x_more_tours), clickedCluster.getSize() - counter);
						moreText.setText(tempTitle);
						moreText.setTextColor(colorPalette.getMapInfoWindowTextColor());
						imagePopupContainer.addView(popupItem);
					}
				}
				else
				{
					if(clickedClusterItem != null)
					{
						View popupItem = mLayoutInflater.inflate(R.layout.map_home_popup_row, null);
						TextView titleText = ((TextView)popupItem.findViewById( R.id.title));
						titleText.setText(clickedClusterItem.mName); 
						titleText.setTextColor(colorPalette.getMapInfoWindowTextColor());
						
		    			ImageView imageView = ((ImageView)popupItem.findViewById(R.id.imageview));
		    			if(clickedClusterItem.mImageUrl != null)
		    			{
		    				mImageLoader.displayImage(clickedClusterItem.mImageUrl, imageView, new SimpleImageLoadingListener() 
		    				{
		 	    			    @Override
		 	    			    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
		 	    			    {
								   if(mCurrentMarker != null && mCurrentMarker.isInfoWindowShown()) 
								   	{ 
								   		mCurrentMarker.showInfoWindow(); 
								   	} 
		 	    			    }
		 	    	    	});
		 	    	    }
		    	    	imagePopupContainer.addView(popupItem);
					}
					else
						throw new IllegalStateException("Cannot display info window with no cluster");
				}
				
				mCurrentMarkerView = view;
			}
			
			return view;
		}
	 }
	  
	  // Tile source for locally stored osm tiles named map_image_z{zoom}x{x}y{y}
	  public static class MyTileSource extends BitmapTileSourceBase 
	  {
		    public MyTileSource(String aName, ResourceProxy.string aResourceId, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels,
		            String aImageFilenameEnding) {
		        super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels,
		                aImageFilenameEnding);
		    }

		    @Override
		    public String getTileRelativeFilenameString(final MapTile tile) {
		        return getTileRelativeFilenameString(tile.getZoomLevel(), tile.getX(), tile.getY());
		    }

		    public String getTileRelativeFilenameString(int zoomLevel, int x, int y) {
		    	// Locale.US keeps the digits ASCII, so zoom 15, x 100, y 200 with ending .png
		    	// yields pathBase()/map_image_z15x100y200.png.
		    	return pathBase() + File.separator + String.format(Locale.US, "map_image_z%1$dx%2$dy%3$d", zoomLevel, x, y) + imageFilenameEnding();
		    }
		}
	  
	  /**
	   * Cluster item for the map screens, either for a tour (mTour set) or for a stop (stop
	   * position and number set); the remaining fields keep their defaults.
	   */
	  public static class MyItem implements ClusterItem, Parcelable 
	  {
			private LatLng mPosition;
			public String mName;
			public String mImageURL;
			public MYTTour mTour;
			public int mTourId;
			public int mStopPosition;
			public int mStopNumber;

		    public MyItem(double lat, double lng, String name) 
		    {
		        mPosition = new LatLng(lat, lng);
		        mName = name;
		    }
		    
		    public MyItem(double lat, double lng, String name, MYTTour tour, String imageURL) 
		    {
		    	this(lat, lng, name);
		    	mTour = tour;
		    	// Needs a non-null tour, since its id is copied immediately.
		    	mTourId = tour.mID;
		    	mImageURL = imageURL;
		    }

		    public MyItem(double lat, double lng, String name, int pStopPosition, int pStopNumber, String imageURL)  
		    {
		    	this(lat, lng, name);
		    	mStopPosition = pStopPosition;
		    	mStopNumber = pStopNumber;
		    	mImageURL = imageURL;
		    }
		    
		    @Override
		    public LatLng getPosition() 
		    {
		        return mPosition;
		    }
		    
		    /**
		     * Stop items and plain items leave mTour null, so this separates tour items from the
		     * others.
		     */
		    public boolean isTourItem()
		    {
		    	return mTour != null;
		    }

			@Override
			public int describeContents() {
				return 0;
			}

			@Override
			public void writeToParcel(Parcel dest, int flags) 
			{
				// The write order here must match the read order in the Parcel constructor field
				// for field, or values land in the wrong fields.
				dest.writeParcelable(mPosition, flags);
				dest.writeString(mName);
				dest.writeString(mImageURL);
				dest.writeParcelable(mTour, 0);
				dest.writeInt(mTourId);
				dest.writeInt(mStopPosition);
				dest.writeInt(mStopNumber);
			}
			
			public static final Parcelable.Creator<MyItem> CREATOR = new Parcelable.Creator<MyItem>() 
			{
			    @Override
			    public MyItem createFromParcel(Parcel in) 
			    {
			        return new MyItem(in);
			    }

			    @Override
			    public MyItem[] newArray(int size) 
			    {
			        return new MyItem[size];
			    }
			};
			
			private MyItem(Parcel in) 
			{
				// Class loaders are passed so the nested parcelables can be recreated.
				mPosition = in.readParcelable(LatLng.class.getClassLoader());
				mName = in.readString();
				mImageURL = in.readString();
				mTour = in.readParcelable(MYTTour.class.getClassLoader());
				mTourId = in.readInt();
				mStopPosition = in.readInt();
				mStopNumber = in.readInt();
			}
	}
}
