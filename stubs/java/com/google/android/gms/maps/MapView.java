// Stand-in for Google Maps' com.google.android.gms.maps.MapView: a plain view showing the map's lines and markers as dots on a flat background.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

/**
 * The view of a {@link GoogleMap}; the map exists from {@link #onCreate} on.
 */
public class MapView extends FrameLayout {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GoogleMap mMap;

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (mMap == null) {
            mMap = new GoogleMap(this);
        }
    }

    /**
     * The map, or null before {@link #onCreate}.
     */
    public GoogleMap getMap() {
        return mMap;
    }

    /**
     * The stub builds the map itself through onCreate(null), so the callback runs even if the host
     * never forwarded onCreate, unlike the real view, which expects its lifecycle methods to be
     * forwarded.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onCreate(null);
                callback.onMapReady(mMap);
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mMap != null) {
            mMap.onViewSized();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mMap == null) {
            return;
        }
        int type = mMap.getMapType();
        canvas.drawColor(type == GoogleMap.MAP_TYPE_NONE ? Color.LTGRAY : Color.rgb(236, 232, 220));
        float density = getResources().getDisplayMetrics().density;
        mPaint.setStyle(Paint.Style.STROKE);
        for (Polyline polyline : mMap.getPolylines()) {
            mPaint.setColor(polyline.getColor());
            mPaint.setStrokeWidth(polyline.getWidth());
            List<LatLng> points = polyline.getPoints();
            for (int i = 1; i < points.size(); i++) {
                float[] a = toScreen(points.get(i - 1));
                float[] b = toScreen(points.get(i));
                canvas.drawLine(a[0], a[1], b[0], b[1], mPaint);
            }
        }
        mPaint.setStyle(Paint.Style.FILL);
        for (Marker marker : mMap.getMarkers()) {
            float[] p = toScreen(marker.getPosition());
            mPaint.setColor(Color.rgb(200, 40, 40));
            canvas.drawCircle(p[0], p[1], 8 * density, mPaint);
        }
        Location myLocation = mMap.getMyLocation();
        if (myLocation != null) {
            float[] p = toScreen(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            mPaint.setColor(Color.rgb(30, 110, 230));
            canvas.drawCircle(p[0], p[1], 6 * density, mPaint);
        }
        View window = mMap.getInfoWindowView();
        if (window != null) {
            float[] p = toScreen(mMap.getInfoWindowMarker().getPosition());
            canvas.save();
            canvas.translate(p[0] - window.getWidth() / 2f, p[1] - 10 * density - window.getHeight());
            window.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * The point is projected to Web Mercator as an offset from the camera target, with the target
     * at the view's centre; tilt and bearing are ignored, unlike the real map, which tilts and
     * rotates the view.
     */
    private float[] toScreen(LatLng point) {
        CameraPosition camera = mMap.getCameraPosition();
        double scale = CameraUpdate.WORLD_SIZE * getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
        double x = (CameraUpdate.x(point.longitude) - CameraUpdate.x(camera.target.longitude)) * scale + getWidth() / 2.0;
        double y = (CameraUpdate.y(point.latitude) - CameraUpdate.y(camera.target.latitude)) * scale + getHeight() / 2.0;
        return new float[]{(float) x, (float) y};
    }
}
