package nz.co.meldavia.android.location;

import java.io.Serializable;
import java.util.List;

import nz.co.meldavia.android.util.JSAHashUtil;
import nz.co.meldavia.android.util.JSALocationUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * defines latitude / longitude bounds in degrees or decimal degree
 */
public class JSAGeoBounds implements Serializable, Cloneable {
    private static final long serialVersionUID = 615499158186868312L;

    protected double mWest;
    protected double mNorth;
    protected double mEast;
    protected double mSouth;

    /**
     * JSAGeoBounds constructor. creates they geobounds using the parameter values
     * @param west the west longitude
     * @param north the north latitude
     * @param east the east longitude
     * @param south the south latitude
     */
    public JSAGeoBounds(double west, double north, double east, double south) {
        mWest = west;
        mNorth = north;
        mEast = east;
        mSouth = south;
    }

    /**
     * JSAGeoBounds constructor. creates a geobounds using a center geopoint, latitude span and longitude span
     * @param center the geopoint to create geobounds center at
     * @param latitudeSpan the total latitude span to use for geobounds bounds
     * @param longitudeSpan the total longitude span to use for the geobounds bounds
     */
    public JSAGeoBounds(Object center, double latitudeSpan, double longitudeSpan) {
        if (center==null) {
            throw new IllegalArgumentException();
        }

        double centerLatitude = JSALocationUtil.getGeoPointLatitude(center);
        double halfLatitudeSpan = (latitudeSpan / 2);
        double halfLongitudeSpan = (longitudeSpan / 2);
        double distanceLatitude = JSALocationUtil.degreeToDistanceLatitude(halfLatitudeSpan);
        double distanceLongitude = JSALocationUtil.degreeToDistanceLongitude(halfLongitudeSpan, centerLatitude);

        // bearings in radians: west, north, east, south
        mWest = JSALocationUtil.getGeoPointLongitude(JSALocationUtil.distanceBearingOffsetPoint(center, distanceLongitude, 4.71238898038469));
        mNorth =  JSALocationUtil.boundLatitude(JSALocationUtil.getGeoPointLatitude(JSALocationUtil.distanceBearingOffsetPoint(center, distanceLatitude, 0.0)));
        mEast = JSALocationUtil.getGeoPointLongitude(JSALocationUtil.distanceBearingOffsetPoint(center, distanceLongitude, 1.5707963267948966));
        mSouth = JSALocationUtil.boundLatitude(JSALocationUtil.getGeoPointLatitude(JSALocationUtil.distanceBearingOffsetPoint(center, distanceLatitude, 3.141592653589793)));
    }

    /**
     * JSAGeoBounds constructor. creates a geobounds using a center geopoint, latitude span and longitude span
     * @param center the geopoint to create geobounds center at
     * @param latitudeSpanE6 the total latitude span to use for geobounds bounds
     * @param longitudeSpanE6 the total longitude span to use for the geobounds bounds
     */
    public JSAGeoBounds(Object center, int latitudeSpanE6, int longitudeSpanE6) {
        if (center==null) {
            throw new IllegalArgumentException();
        }

        double centerLatitude = JSALocationUtil.getGeoPointLatitude(center);
        double halfLatitudeSpan = (JSALocationUtil.toDegrees(latitudeSpanE6) / 2);
        double halfLongitudeSpan = (JSALocationUtil.toDegrees(longitudeSpanE6) / 2);
        double distanceLatitude = JSALocationUtil.degreeToDistanceLatitude(halfLatitudeSpan);
        double distanceLongitude = JSALocationUtil.degreeToDistanceLongitude(halfLongitudeSpan, centerLatitude);

        // bearings in radians: west, north, east, south
        mWest = JSALocationUtil.getGeoPointLongitude(JSALocationUtil.distanceBearingOffsetPoint(center, distanceLongitude, 4.71238898038469));
        mNorth =  JSALocationUtil.boundLatitude(JSALocationUtil.getGeoPointLatitude(JSALocationUtil.distanceBearingOffsetPoint(center, distanceLatitude, 0.0)));
        mEast = JSALocationUtil.getGeoPointLongitude(JSALocationUtil.distanceBearingOffsetPoint(center, distanceLongitude, 1.5707963267948966));
        mSouth = JSALocationUtil.boundLatitude(JSALocationUtil.getGeoPointLatitude(JSALocationUtil.distanceBearingOffsetPoint(center, distanceLatitude, 3.141592653589793)));
    }

    /**
     * JSAGeoBounds constructor. creates a JSAGeoBounds based on the parameter list of geopoints
     * @param points a list of geopoints to create geobounds with
     */
    public JSAGeoBounds(List<? extends Object> points) {
        // An empty or null list is rejected because there is no point to bound.
        if (points==null || points.size()==0) {
            throw new IllegalArgumentException();
        }
        JSAGeoBounds bounds = JSALocationUtil.getGeoPointBounds(points);
        mWest = bounds.mWest;
        mNorth = bounds.mNorth;
        mEast = bounds.mEast;
        mSouth = bounds.mSouth;
    }

    /**
     * @return the geobounds center geopoint calculated with the min/max latitude and longitude
     */
    public Object getCenter() {
        // The center longitude is west plus half the span rather than an average, so it stays
        // correct across the antimeridian. For example, west 170 and east -170 give a span of 20
        // and a center of 180.
        return JSALocationUtil.newGeoPoint((mNorth+mSouth)/2, mWest+(getLongitudeSpan()/2));
    }

    /**
     * @return the geobounds north center point, calculated with the geobounds center longitude and the max latitude
     */
    public Object getNorthCenterPoint() {
        double longitude = JSALocationUtil.getGeoPointLongitude(getCenter());
        return JSALocationUtil.newGeoPoint(mNorth, longitude);
    }

    /**
     * @return the geobounds west center point, calculated with the geobounds center latitude and the min longitude
     */
    public Object getWestCenterPoint() {
        double latitude = JSALocationUtil.getGeoPointLatitude(getCenter());
        return JSALocationUtil.newGeoPoint(latitude, mWest);
    }

    /**
     * @return the geobounds south center point, calculated with the geobounds center longitude and the min latitude
     */
    public Object getSouthCenterPoint() {
        double longitude = JSALocationUtil.getGeoPointLongitude(getCenter());
        return JSALocationUtil.newGeoPoint(mSouth, longitude);
    }

    /**
     * @return the geobounds east center point, calculated with the geobounds center latitude and the max longitude
     */
    public Object getEastCenterPoint() {
        double latitude = JSALocationUtil.getGeoPointLatitude(getCenter());
        return JSALocationUtil.newGeoPoint(latitude, mEast);
    }

    /**
     * @return the total latitude span (max latitude minus min latitude)
     */
    public double getLatitudeSpan() {
        // Taking the absolute value means a swapped north and south still give a positive span.
        return Math.abs(mNorth-mSouth);
    }

    /**
     * calculates and returns the total latitude span in E6
     * @return E6 total latitude
     */
    public int getLatitudeSpanE6() {
        return JSALocationUtil.toE6(getLatitudeSpan());
    }

    /**
     * @return the total longitude span (min longitude minus max longitude)
     */
    public double getLongitudeSpan() {
        // Works on a clone so this object's stored longitudes are left unchanged. For example,
        // west 170 and east -170 give 10 + 10 = 20.
        JSAGeoBounds bounds = clone().boundLongitudes();
        return bounds.crossesAntimeridian() ? Math.abs(180-bounds.mWest)+Math.abs(bounds.mEast+180) : Math.abs(bounds.mWest-bounds.mEast);
    }

    /**
     * calculates and returns the total longitude span in E6
     * @return E6 total longitude
     */
    public int getLongitudeSpanE6() {
        return JSALocationUtil.toE6(getLongitudeSpan());
    }

    public double getWest() {
        return mWest;
    }

    public double getNorth() {
        return mNorth;
    }

    public double getEast() {
        return mEast;
    }

    public double getSouth() {
        return mSouth;
    }

    /**
     * checks if the parameter geopoint lies within the geobound bounds
     * @param point a geopoint
     * @return true if the geo point is within the geo bounds, otherwise false
     */
    public boolean contains(Object point) {
        boolean contained = true;
        double latitude = JSALocationUtil.getGeoPointLatitude(point);
        // Latitude is checked first and is not normalised. The longitude is bounded before
        // comparing, and across the antimeridian the test becomes a union of the two sides.
        if (latitude>mNorth || latitude<mSouth) {
            contained = false;
        } else {
            double longitude = JSALocationUtil.boundLongitude(JSALocationUtil.getGeoPointLongitude(point));
            JSAGeoBounds bounds = clone().boundLongitudes();
            if (bounds.crossesAntimeridian()) {
                if (!(longitude>=bounds.mWest || longitude<=bounds.mEast)) {
                    contained = false;
                }
            } else if (!(longitude>=bounds.mWest && longitude<=bounds.mEast)) {
                contained = false;
            }
        }
        return contained;
    }

    /**
     * It is possible for min/max longitude to be less than -180 or greater than 180. This function adjust the longitude values for bounding
     */
    public JSAGeoBounds boundLongitudes() {
        mEast = JSALocationUtil.boundLongitude(mEast);
        mWest = JSALocationUtil.boundLongitude(mWest);
        return this;
    }

    /**
     * It is possible for min longitude to be greater than max longitude because of the antimeridian. This function checks for this condition
     * @return true if the bounds travel across the antimeridian
     */
    public boolean crossesAntimeridian() {
        // Compares bounded copies, so unbounded stored values do not change the answer.
        JSAGeoBounds bounds = clone().boundLongitudes();
        return bounds.mEast < bounds.mWest;
    }

    /**
     * scales the geobounds bounds to match the parameter scale
     * @param factor the scale to apply to the geobounds, values less than 1 will result in a decrease in scale, values greater than 1 reslt in an increase in scale
     * @return the geobounds with the scale applied
     */
    public JSAGeoBounds scale(double factor) {
        // Rebuilds around the current center with the spans multiplied. For example, a factor of 2
        // on a 10 by 20 degree box gives 20 by 40.
        fill(new JSAGeoBounds(getCenter(), getLatitudeSpan()*factor, getLongitudeSpan()*factor));
        return this;
    }

    @Override
    public boolean equals(Object object) {
        boolean equal = false;
        if (object!=null && object instanceof JSAGeoBounds) {
            JSAGeoBounds bounds = (JSAGeoBounds)object;
            // Exact double comparison, so bounds that are equivalent but not bounded (for example
            // 190 against -170) are not equal.
            if (mWest==bounds.mWest && mNorth==bounds.mNorth && mEast==bounds.mEast && mSouth==bounds.mSouth) {
                equal = true;
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        return JSAHashUtil.hashCode(mNorth)+JSAHashUtil.hashCode(mSouth)+JSAHashUtil.hashCode(mEast)+JSAHashUtil.hashCode(mWest);
    }

    /**
     * copies the values from the parameter geobounds to the current
     * @param bounds the geobounds object to copy
     */
    public void fill(JSAGeoBounds bounds) {
        if (bounds==null) {
            throw new IllegalArgumentException();
        }
        mNorth = bounds.mNorth;
        mSouth = bounds.mSouth;
        mEast = bounds.mEast;
        mWest = bounds.mWest;
    }

    @Override
    public JSAGeoBounds clone() {
        // Returns null if cloning fails, but callers chain on the result directly.
        JSAGeoBounds bounds = null;
        try {
            bounds = (JSAGeoBounds)super.clone();
        } catch (CloneNotSupportedException e) {
            JSALogUtil.e("error cloning geobounds: "+this);
        }
        return bounds;
    }

    @Override
    public String toString() {
        return "("+mWest+","+mNorth+","+mEast+","+mSouth+")";
    }
}
