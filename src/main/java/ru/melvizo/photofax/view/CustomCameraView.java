/*
 * Stacks four full-size children in a FrameLayout, in drawing order: the SurfaceView for the
 * camera preview, the ImageView for a taken photo, the grid, and the level. The caller's two flags
 * (giro and grid) and the photoShown mode all feed updateOverlays, which shows an overlay only
 * when its flag is set and no photo is up, so every setter ends by calling it. Accelerometer
 * readings go through setAcceleration to the level.
 */
package ru.melvizo.photofax.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Camera preview with the taken photo above it and two overlays: a grid of thirds and a level
 * ("giro") that follows the accelerometer. The overlays show only in viewfinder mode.
 */
public class CustomCameraView extends FrameLayout {

	private final SurfaceView surfaceView;
	private final ImageView photoView;
	private final GridOverlay gridOverlay;
	private final LevelOverlay levelOverlay;
	/**
	 * Both flags start false, so showViewFinder in the constructor leaves the overlays hidden
	 * until setOverlaysVisible or a toggle turns them on.
	 */
	private boolean gridVisible, giroVisible, photoShown;

	public CustomCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		surfaceView = new SurfaceView(context);
		photoView = new ImageView(context);
		photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		float density = getResources().getDisplayMetrics().density;
		gridOverlay = new GridOverlay(context, density);
		levelOverlay = new LevelOverlay(context, density);
		// Children added later draw above earlier ones, so this order keeps both overlays above
		// the photo and the preview.
		addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(photoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(gridOverlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(levelOverlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		showViewFinder();
	}

	@SuppressWarnings("deprecation")
	public void setSurfaceCallback(SurfaceHolder.Callback callback) {
		SurfaceHolder holder = surfaceView.getHolder();
		// needed by the camera preview before Android 3.0
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// addCallback adds to any callbacks already there, so calling this twice registers both.
		holder.addCallback(callback);
	}

	public SurfaceView getSurfaceView() {
		return surfaceView;
	}

	public void setOverlaysVisible(boolean giro, boolean grid) {
		giroVisible = giro;
		gridVisible = grid;
		updateOverlays();
	}

	/**
	 * @return the new visibility of the grid
	 */
	public boolean toggleGrid() {
		gridVisible = !gridVisible;
		updateOverlays();
		return gridVisible;
	}

	/**
	 * @return the new visibility of the level
	 */
	public boolean toggleGiro() {
		giroVisible = !giroVisible;
		updateOverlays();
		return giroVisible;
	}

	public void setAcceleration(float x, float y, float z) {
		levelOverlay.setAcceleration(x, y, z);
	}

	/**
	 * Live preview: the photo is hidden and dropped (its bitmap may be recycled by the caller).
	 */
	public void showViewFinder() {
		photoShown = false;
		// The image view drops its bitmap before it is hidden, so it holds no reference to a
		// bitmap the caller may then recycle.
		photoView.setImageBitmap(null);
		photoView.setVisibility(View.GONE);
		updateOverlays();
	}

	/**
	 * The photo above the preview. Until setPicture gives one, the stopped preview shows through.
	 */
	public void showPhoto() {
		photoShown = true;
		photoView.setVisibility(View.VISIBLE);
		updateOverlays();
	}

	public void setPicture(Bitmap picture) {
		// Does not change the mode. It only sets what the image view shows, so it may come before
		// or after showPhoto.
		photoView.setImageBitmap(picture);
	}

	private void updateOverlays() {
		gridOverlay.setVisibility(gridVisible && !photoShown ? View.VISIBLE : View.GONE);
		levelOverlay.setVisibility(giroVisible && !photoShown ? View.VISIBLE : View.GONE);
	}

	/**
	 * Two vertical and two horizontal lines dividing the frame into thirds.
	 */
	private static class GridOverlay extends View {

		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		public GridOverlay(Context context, float density) {
			super(context);
			// Translucent white, drawn with a 1 dp stroke because the stroke width is the density.
			paint.setColor(0x99FFFFFF);
			paint.setStrokeWidth(density);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int w = getWidth(), h = getHeight();
			// i = 1 and i = 2 give the lines at one and two thirds. For a 900 x 1200 view that is
			// x = 300 and 600, and y = 400 and 800.
			for (int i = 1; i < 3; i++) {
				canvas.drawLine(w * i / 3f, 0, w * i / 3f, h, paint);
				canvas.drawLine(0, h * i / 3f, w, h * i / 3f, paint);
			}
		}
	}

	/**
	 * A bubble level: the bubble moves from the centre towards the raised side, in proportion to
	 * the part of gravity that lies in the screen plane, and turns green when the device is level.
	 */
	private static class LevelOverlay extends View {

		/**
		 * Both in-plane parts must stay under 3 % of the total acceleration, roughly 1.7 degrees
		 * of tilt, for the bubble to turn green.
		 */
		private static final float LEVEL_TOLERANCE = 0.03f;
		private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// tilt as a fraction of gravity, screen axes (x to the right, y downwards)
		private float tiltX, tiltY;

		public LevelOverlay(Context context, float density) {
			super(context);
			ringPaint.setColor(Color.WHITE);
			ringPaint.setStyle(Paint.Style.STROKE);
			ringPaint.setStrokeWidth(2 * density);
		}

		public void setAcceleration(float x, float y, float z) {
			float g = (float) Math.sqrt(x * x + y * y + z * z);
			// A zero vector would divide by zero, so the previous tilt is kept instead.
			if (g == 0) return;
			// The sensor's y axis points to the top of the screen.
			tiltX = x / g;
			tiltY = -y / g;
			// While hidden, the level still records the tilt but skips the redraw, so it is
			// current when it is shown again.
			if (getVisibility() == View.VISIBLE) invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float cx = getWidth() / 2f, cy = getHeight() / 2f;
			// The ring radius is a sixth of the shorter side and the bubble a fifth of that. On
			// 900 x 1200 that is a radius of 150 and a bubble of 30.
			float radius = Math.min(getWidth(), getHeight()) / 6f;
			float bubble = radius / 5;
			canvas.drawCircle(cx, cy, radius, ringPaint);
			canvas.drawLine(cx - radius, cy, cx + radius, cy, ringPaint);
			canvas.drawLine(cx, cy - radius, cx, cy + radius, ringPaint);
			// Tilt is scaled to the ring radius. A reading of (4.9, 0, 8.49) gives g ≈ 9.8 and
			// tiltX ≈ 0.5, so dx = 75 for a radius of 150.
			float dx = tiltX * radius, dy = tiltY * radius;
			float distance = (float) Math.sqrt(dx * dx + dy * dy);
			// the bubble stays inside the ring
			if (distance > radius - bubble) {
				// Shortens the offset to radius - bubble and keeps its direction. With a radius of
				// 150 the bubble centre stops at 120 from the middle.
				dx = dx * (radius - bubble) / distance;
				dy = dy * (radius - bubble) / distance;
			}
			// The level test uses the unclamped tilt, so clamping never makes a tilted device look
			// level.
			boolean level = Math.abs(tiltX) < LEVEL_TOLERANCE && Math.abs(tiltY) < LEVEL_TOLERANCE;
			bubblePaint.setColor(level ? Color.GREEN : Color.YELLOW);
			canvas.drawCircle(cx + dx, cy + dy, bubble, bubblePaint);
		}
	}
}
