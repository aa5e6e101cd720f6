/*
 * Mutable point and vector types for plane geometry, plus static distance and angle functions over
 * them.
 */
package nz.co.meldavia.android.util;

/**
 * Plane geometry for gesture tracking: points, vectors, distances and angles (radians).
 */
public class JSAGeometryUtil {

	public static class Point {
		public float x;
		public float y;

		public Point(float x, float y) {
			this.x = x;
			this.y = y;
		}

		public Point(Point point) {
			this(point.x, point.y);
		}
	}

	public static class Vector {
		public float x;
		public float y;

		public Vector() {
		}

		public Vector(Point from, Point to) {
			x = to.x - from.x;
			y = to.y - from.y;
		}

		/**
		 * Changes this vector in place and returns it so calls can be chained.
		 */
		public Vector add(Vector vector) {
			x += vector.x;
			y += vector.y;
			return this;
		}
	}

	public static double distance(Point a, Point b) {
		return Math.hypot(b.x - a.x, b.y - a.y);
	}

	public static double perpendicularDistance(Point p, Point a, Point b) {
		double length = distance(a, b);
		// A zero-length segment defines no line, so the plain distance to its single point is
		// returned.
		if (length == 0) return distance(p, a);
		// The cross product's magnitude divided by the length gives the distance to the infinite
		// line through a and b, not to the segment.
		return Math.abs((b.x - a.x) * (a.y - p.y) - (a.x - p.x) * (b.y - a.y)) / length;
	}

	public static double angleToPoint(double x, double y) {
		// atan2 takes y first and returns a value in -π..π; (x=0, y=1) gives π/2.
		return Math.atan2(y, x);
	}

	public static double angleToPoint(double x, double y, double originX, double originY) {
		return angleToPoint(x - originX, y - originY);
	}
}
