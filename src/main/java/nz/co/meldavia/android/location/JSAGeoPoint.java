/*
 * Holds a geographic point as two int E6 values, the form that equality, hashing and the E6
 * accessors use directly. The double constructor and setters convert through JSALocationUtil.toE6,
 * and the double getters and toString convert back through toDegrees. A double written and read
 * back therefore returns only what the stored int allows. Instances can be cloned, compared by
 * value and serialized.
 */
package nz.co.meldavia.android.location;

import java.io.Serializable;

import nz.co.meldavia.android.util.JSAHashUtil;
import nz.co.meldavia.android.util.JSALocationUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * defines a latitude/longitude location in E6 format
 */
public class JSAGeoPoint implements Serializable, Cloneable {
    private static final long serialVersionUID = -6292914584333768702L;

    /**
     * Protected, and read directly by equals in other instances.
     */
    protected int mLatitudeE6;
    protected int mLongitudeE6;

    /**
     * JSAGeoPoint constructor
     * @param latitudeE6 the latitude E6 value
     * @param longitudeE6 the longitude E6 value
     */
    public JSAGeoPoint(int latitudeE6, int longitudeE6) {
        mLatitudeE6 = latitudeE6;
        mLongitudeE6 = longitudeE6;
    }

    /**
     * JSAGeoPoint constructor
     * @param latitude the latitude value
     * @param longitude the longitude value
     */
    public JSAGeoPoint(double latitude, double longitude) {
        mLatitudeE6 = JSALocationUtil.toE6(latitude);
        mLongitudeE6 = JSALocationUtil.toE6(longitude);
    }

    /**
     * JSAGeoPoint constructor
     * @param point a geopoint to use for the constructed values
     */
    public JSAGeoPoint(Object point) {
        // Takes any object JSALocationUtil can read as a geopoint, goes through degrees and stores
        // the result again via toE6.
        this(JSALocationUtil.getGeoPointLatitude(point), JSALocationUtil.getGeoPointLongitude(point));
    }

    public double getLatitude() {
        return JSALocationUtil.toDegrees(mLatitudeE6);
    }

    public void setLatitude(double latitude) {
        mLatitudeE6 = JSALocationUtil.toE6(latitude);
    }

    public double getLongitude() {
        return JSALocationUtil.toDegrees(mLongitudeE6);
    }

    public void setLongitude(double longitude) {
        mLongitudeE6 = JSALocationUtil.toE6(longitude);
    }

    public int getLatitudeE6() {
        return mLatitudeE6;
    }

    public void setLatitudeE6(int latitudeE6) {
        mLatitudeE6 = latitudeE6;
    }

    public int getLongitudeE6() {
        return mLongitudeE6;
    }
    public void setLongitudeE6(int longitudeE6) {
        mLongitudeE6 = longitudeE6;
    }

    @Override
    public boolean equals(Object object) {
        boolean equal = false;
        if (object!=null && object instanceof JSAGeoPoint) {
            JSAGeoPoint point = (JSAGeoPoint)object;
            // Exact int comparison, so points one E6 unit apart are unequal; instanceof also lets
            // subclass instances match.
            if (mLatitudeE6==point.mLatitudeE6 && mLongitudeE6==point.mLongitudeE6) {
                equal = true;
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Equal fields give equal sums, matching equals; the sum is symmetric, so a point and its
        // latitude-longitude swap hash alike yet stay unequal.
        return JSAHashUtil.hashCode(mLatitudeE6)+JSAHashUtil.hashCode(mLongitudeE6);
    }

    @Override
    public JSAGeoPoint clone() {
        JSAGeoPoint point = null;
        try {
            // Object.clone copies both int fields; if it fails, the error is logged and null is
            // returned instead of an exception.
            point = (JSAGeoPoint)super.clone();
        } catch (CloneNotSupportedException e) {
            JSALogUtil.e("error cloning geopoint: "+this);
        }
        return point;
    }

    @Override
    public String toString() {
        // Prints degrees, not the raw E6 ints.
        return "("+getLatitude()+","+getLongitude()+")";
    }
}
