// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap: holds markers, polylines, tile overlays, camera, info window and listeners; MapView draws it plainly.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A map's content and state. Taps are handed in through {@link #performMarkerClick} and
 * {@link #performInfoWindowClick}, which act as a touch on the map would:
 * listeners first, then the default (a marker shows its info window and is centred).
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final MapView mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final List<TileOverlay> mTileOverlays = new ArrayList<>();
    private CameraPosition mCamera;
    private float mMinZoom = 2;
    private float mMaxZoom = 21;
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private OnCameraChangeListener mOnCameraChangeListener;
    private OnMapLoadedCallback mOnMapLoadedCallback;
    private Marker mInfoWindowMarker;
    private View mInfoWindowView;

    GoogleMap(MapView view) {
        mView = view;
        mCamera = new CameraPosition(new LatLng(0, 0), mMinZoom, 0, 0);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        mPolylines.add(polyline);
        invalidate();
        return polyline;
    }

    /**
     * The overlay is only kept in the list here: MapView never asks its provider for tiles and
     * never draws them, unlike the real map, which fetches and shows the tiles.
     */
    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(this, options);
        mTileOverlays.add(overlay);
        invalidate();
        return overlay;
    }

    public void clear() {
        showInfoWindow(null);
        mMarkers.clear();
        mPolylines.clear();
        mTileOverlays.clear();
        invalidate();
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition position = update.apply(mCamera, mView.getWidth(), mView.getHeight(),
                                               mView.getResources().getDisplayMetrics().density);
        float zoom = Math.max(mMinZoom, Math.min(mMaxZoom, position.zoom));
        mCamera = new CameraPosition(position.target, zoom, position.tilt, position.bearing);
        invalidate();
        final CameraPosition moved = mCamera;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnCameraChangeListener != null) {
                    mOnCameraChangeListener.onCameraChange(moved);
                }
            }
        });
    }

    /**
     * Moves at once: the stand-in does not animate.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setMinZoomPreference(float zoom) {
        mMinZoom = zoom;
    }

    public void setMaxZoomPreference(float zoom) {
        mMaxZoom = zoom;
    }

    /**
     * This stub gives back the max zoom preference (21 unless set), unlike the real map, which
     * reports the highest zoom available at the current camera position.
     */
    public float getMaxZoomLevel() {
        return mMaxZoom;
    }

    public int getMapType() {
        return mMapType;
    }

    public void setMapType(int type) {
        mMapType = type;
        invalidate();
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    /**
     * No location permission is checked here, unlike the real map, which throws SecurityException
     * when the layer is enabled without that permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        invalidate();
    }

    /**
     * The newest position of the device's location providers while my-location is on, else null.
     */
    public Location getMyLocation() {
        if (!mMyLocationEnabled) {
            return null;
        }
        LocationManager lm = (LocationManager) mView.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    /**
     * Called once the map view has been laid out with a size.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mOnMapLoadedCallback = callback;
        onViewSized();
    }

    // ---- Test taps and what the stand-in holds -------------------------------------------------

    /**
     * A tap on the marker.
     */
    public void performMarkerClick(Marker marker) {
        if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow();
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
    }

    /**
     * A tap on the info window that is shown.
     */
    public void performInfoWindowClick() {
        if (mInfoWindowMarker == null) {
            throw new IllegalStateException("No info window is shown");
        }
        if (mOnInfoWindowClickListener != null) {
            mOnInfoWindowClickListener.onInfoWindowClick(mInfoWindowMarker);
        }
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(mPolylines);
    }

    public List<TileOverlay> getTileOverlays() {
        return new ArrayList<>(mTileOverlays);
    }

    public Marker getInfoWindowMarker() {
        return mInfoWindowMarker;
    }

    public View getInfoWindowView() {
        return mInfoWindowView;
    }

    // ---- Used by Marker, TileOverlay and MapView -----------------------------------------------

    /**
     * Shows the marker's info window (closing any other), or closes it for null. The adapter's
     * window comes first, then its contents in a frame, then a default window of the title;
     * a marker with none of these shows nothing.
     */
    public void showInfoWindow(Marker marker) {
        View view = null;
        if (marker != null) {
            if (mInfoWindowAdapter != null) {
                view = mInfoWindowAdapter.getInfoWindow(marker);
                if (view == null) {
                    View contents = mInfoWindowAdapter.getInfoContents(marker);
                    if (contents != null) {
                        FrameLayout frame = new FrameLayout(mView.getContext());
                        frame.addView(contents);
                        view = frame;
                    }
                }
            }
            if (view == null && marker.getTitle() != null) {
                TextView text = new TextView(mView.getContext());
                text.setText(marker.getTitle());
                view = text;
            }
            if (view != null) {
                view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                             View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            }
        }
        mInfoWindowMarker = view == null ? null : marker;
        mInfoWindowView = view;
        invalidate();
    }

    public void remove(Marker marker) {
        if (marker == mInfoWindowMarker) {
            showInfoWindow(null);
        }
        mMarkers.remove(marker);
        invalidate();
    }

    public void invalidate() {
        mView.postInvalidate();
    }

    void onViewSized() {
        if (mOnMapLoadedCallback != null && mView.getWidth() > 0 && mView.getHeight() > 0) {
            final OnMapLoadedCallback callback = mOnMapLoadedCallback;
            mOnMapLoadedCallback = null;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded();
                }
            });
        }
    }
}
