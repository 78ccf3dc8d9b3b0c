/*
 * Holds a mutable float x/y pair and converts OpenCV picture points into view coordinates by a
 * scale and an offset.
 */
package ru.melvizo.photofax.view.crop_view;

import org.opencv.core.Point;

/**
 * A mutable point in view coordinates, used for the crop handles and frame.
 */
public class FloatPoint {

	public float x, y;

	public FloatPoint() {
	}

	public FloatPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public FloatPoint(FloatPoint other) {
		this(other.x, other.y);
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void set(FloatPoint other) {
		set(other.x, other.y);
	}

	/**
	 * Converts a picture point to view coordinates: (p.x*scale+offsetX, p.y*scale+offsetY).
	 */
	public static FloatPoint fromScaledPoint(Point p, float scale, float offsetX, float offsetY) {
		// For p = (100, 50), scale 0.5 and offset (10, 20), the result is (60, 45). The doubles
		// are narrowed to float.
		return new FloatPoint((float) (p.x * scale + offsetX), (float) (p.y * scale + offsetY));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FloatPoint))
			return false;
		FloatPoint p = (FloatPoint) o;
		// Float.compare makes NaN equal to NaN and 0.0 differ from -0.0, which matches hashCode's
		// floatToIntBits, so equal points share a hash.
		return Float.compare(x, p.x) == 0 && Float.compare(y, p.y) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * Float.floatToIntBits(x) + Float.floatToIntBits(y);
	}
}
