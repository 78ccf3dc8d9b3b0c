package ru.melvizo.photofax.view.crop_view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.almeros.android.multitouch.gesturedetectors.RotateGestureDetector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.highgui.Highgui;
import org.opencv.imgproc.Imgproc;
import org.opencv.utils.Converters;

import ru.melvizo.photofax.R;
import ru.melvizo.photofax.system.DocumentDetector;
import ru.melvizo.photofax.system.PhotoUtils;

public class RotateAndCropView extends View {

	/**
	 * Pixel size of the warped output image; isHighResolution also tests the decoded file size
	 * against half of these.
	 */
	private static final int SCANNER_SHEET_WIDTH = 1678,
			SCANNER_SHEET_HEIGHT = 2373;
	/**
	 * Degrees by which a float sum of a quad's angles may miss 360 and still count as 360.
	 */
	private static final float ANGLE_TOLERANCE = 0.01f;
	/**
	 * Fed touch events only in free-rotate mode, outside crop and perspective mode; its listener
	 * subtracts each rotation delta from rotation.
	 */
	private RotateGestureDetector rotateDetector;
	/**
	 * Downsampled decode of the current file, drawn through drawMatrix; assigned by detectCorners
	 * on a worker thread and read by onDraw on the main thread.
	 */
	private Bitmap pictureBitmap;
	private Bitmap cachedBitmap;
	/**
	 * picturePath is the source file; savedFilePath starts as an equal string and later holds the
	 * output path, and deleteSavedFile removes it only when it differs from picturePath.
	 */
	private String picturePath;
	private String savedFilePath;

	/**
	 * rotation is in degrees and clampRotation folds it into 0 to 360; exifRotation comes from the
	 * file's EXIF orientation and is re-applied by resetTransform; scale maps bitmap pixels to
	 * view pixels.
	 */
	private float rotation = 0, exifRotation = 0, scale = 1;
	/**
	 * Last touch position in view coordinates; while a corner is dragged it is the candidate
	 * position that validateQuadAngles may put back on the handle.
	 */
	private FloatPoint touchPoint = new FloatPoint();
	/**
	 * Index 0 to 7 into handles while one is being dragged, -1 when none is.
	 */
	private int selectedHandle = -1;
	private Matrix drawMatrix = new Matrix();
	/**
	 * Bitmap size multiplied by scale, in the unrotated orientation; setScaledSize swaps the sides
	 * when placing the image at 90 or 270 degrees.
	 */
	private int scaledWidth, scaledHeight;
	/**
	 * Space available for the picture, set in onLayout; zero until the first layout, which is why
	 * setPictureToCrop may delay loading.
	 */
	private int cropWidth, cropHeight;
	/**
	 * Size read from the file header before any subsampling.
	 */
	private int decodedWidth, decodedHeight;
	/**
	 * originalWidth and originalHeight are the decoded bitmap's size, set by fitBitmapToView;
	 * sampleSize is the inSampleSize of that decode, so multiplying bitmap pixels by it gives file
	 * pixels.
	 */
	private int originalWidth, originalHeight,sampleSize;
	private String fileExtension = ".png";
	// flags
	private boolean cacheReady, freeRotate;
	/**
	 * cropMode shows the handles and routes touches to them; perspectiveMode is set while saving
	 * and stops updateFrame from re-entering crop mode; saveInProgress hides the handles and
	 * blocks touch edits and rotation.
	 */
	private boolean cropMode, perspectiveMode, saveInProgress;
	/**
	 * True from an ACTION_DOWN on a handle until the gesture ends or validateQuadAngles cancels
	 * the drag.
	 */
	private boolean handleDragging;
	
	/**
	 * Document corners in decoded-bitmap pixels, or null when none were found; computeHandle maps
	 * detected corner 3 to handle 1 and corner 1 to handle 3, so the orders differ.
	 */
	private Point detectedCorners[];
	/**
	 * Copy of handles 0 to 3 refreshed by updateCropPath and read by drawCropFrame; allocated in
	 * enterCropMode.
	 */
	private FloatPoint quadCorners[];
	/**
	 * Indexes 0 to 3 are corners in the order top-left, top-right, bottom-right, bottom-left as
	 * placed by computeHandle; 4 to 7 sit on the sides 0-1, 1-2, 2-3 and 3-0.
	 */
	private FloatPoint[] handles;
	/**
	 * Frame rectangle plus the quad, filled even-odd, so the shadow covers the frame only outside
	 * the quad.
	 */
	private Path cropPath;
	// dimensions
	private FloatPoint imageTopLeft = new FloatPoint(), imageBottomRight = new FloatPoint();
	private FloatPoint viewCenter = new FloatPoint();
	/**
	 * View bounds inset by half a handle radius; clampToFrame keeps handles inside them.
	 */
	private FloatPoint cropMinCorner = new FloatPoint(),
			cropMaxCorner = new FloatPoint();
	/**
	 * On-screen rectangle of the picture for the current rotation, from updateFrame; handles are
	 * clamped to it and its top-left is the origin for mapping handles back to file pixels.
	 */
	private FloatPoint frameTopLeft = new FloatPoint(),
			frameBottomRight = new FloatPoint();
	/**
	 * Pixel offset subtracted from both coordinates of imageTopLeft in setScaledSize.
	 */
	private int inCropVisibleZone=1;
	private Paint shadowPaint, linePaint, borderPaint, circlePaint;

	/**
	 * Bound to the thread that builds the view; worker threads post listener calls and view work
	 * back through it.
	 */
	private Handler handler = new Handler();

	/**
	 * Snapshot of the first drawn frame of a picture; drawMagnifier copies its pixels from here.
	 */
	private Bitmap backupBitmap;

	/**
	 * Static, so it is rendered once from the drawable and shared by every instance.
	 */
	private static Bitmap roundHandleBitmap;

	/**
	 * Static fields that each new instance's initialize overwrites from resources.
	 */
	private static int roundRadius;
	private static int halfRoundRadius;
	private static int backgroundColor;
	
	private LoadingListener loadingListener;
	private LoadDoneListener loadDoneListener;

	/**
	 * onLoadStart is called on the caller's thread when a load, rotation or save begins;
	 * onLoadSuccess and onLoadFailed are posted through the handler.
	 */
	public interface LoadingListener {
		void onLoadStart();

		void onLoadSuccess();
		
		void onLoadFailed();
	}
	
	/**
	 * Called at most once per registration, after the first frame of a picture has been written to
	 * the temp file; the listener is then cleared.
	 */
	public interface LoadDoneListener {
		void onLoadDone();
	}

	public RotateAndCropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public RotateAndCropView(Context context) {
		super(context);
		initialize();
	}

	private void initialize() {

		backgroundColor = getResources().getColor(R.color.gray);
		setBackgroundColor(backgroundColor);

		rotateDetector = new RotateGestureDetector(getContext(),
				new RotateListener());

		handles = new FloatPoint[8];
		for (int i = 0; i < handles.length; i++) {
			handles[i] = new FloatPoint();
		}

		// Needed so the first onDraw can read getDrawingCache for the temp file and the magnifier
		// snapshot.
		setDrawingCacheEnabled(true);

		roundRadius = getResources().getDimensionPixelSize(
				R.dimen.cropView_round_radius);
		halfRoundRadius = roundRadius / 2;

		// Built only the first time any instance initializes.
		if (roundHandleBitmap == null) {

			Drawable handleShape = getResources()
					.getDrawable(R.drawable.shape_round_white_clear);
			roundHandleBitmap = Bitmap.createBitmap(
					handleShape.getIntrinsicWidth(),
					handleShape.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(roundHandleBitmap);
			handleShape.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			handleShape.draw(canvas);
		}
	}

	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (changed) {

			viewCenter.set((right - left) / 2, (bottom - top) / 2);

			// Bounds are in the view's own coordinates, as touches and drawing are, inset by half a
			// handle radius so handles at the edge stay fully visible.
			int cropLeftMax = halfRoundRadius;
			int cropTopMax = halfRoundRadius;
			int cropRightMax = right - left - halfRoundRadius;
			int cropBottomMax = bottom - top - halfRoundRadius;

			// The crop area is the view minus one full handle radius; a 1080x1920 view with
			// roundRadius 40 gives 1040x1880 between (20,20) and (1060,1900).
			cropWidth = cropRightMax - cropLeftMax;
			cropHeight = cropBottomMax - cropTopMax;

			cropMinCorner.set(cropLeftMax, cropTopMax);
			cropMaxCorner.set(cropRightMax, cropBottomMax);
		}
	}

	protected void onDraw(Canvas canvas) {
		if (pictureBitmap != null) {
			canvas.save();
			canvas.drawBitmap(pictureBitmap, drawMatrix, null);

			// On the first draw of a picture only the image is drawn; saving the drawing cache
			// also takes backupBitmap, and the redraw then adds the handles. If the save returns
			// null, cacheReady stays false and the next draw tries again.
			if (!cacheReady) {
				// Cache bitmap and select crop area
				String cachePath = saveToTempFile(getDrawingCache(), false);

				if (cachePath != null) {
					cacheReady = true;
					invalidate();
				}

				return;
			}

			// Handles and magnifier are hidden while a save is in progress.
			if (!saveInProgress && cropMode) {
				// draw shadowed cropping area
				canvas.drawPath(cropPath, shadowPaint);
				// draw rectangle cropping area
				drawCropFrame(canvas);
				// draw corners of rectangle
				for (FloatPoint handle : handles) {
					canvas.drawBitmap(roundHandleBitmap, handle.x
							- halfRoundRadius, handle.y - halfRoundRadius, null);
				}
				if (handleDragging) {
					drawMagnifier(canvas);
				}
			}
		}
		super.onDraw(canvas);
	}

	/*
	 * draw magnifier ex: when touch corners in crop mode
	 */
	public void drawMagnifier(Canvas canvas) {

		int x;
		int y;
		int top;
		int left;
		int offset;
		int bottom;
		int right;
		int startX;
		int stopX;
		int startY;
		int stopY;
		// The lens centres on the dragged handle, or on the touch point when no handle is
		// selected.
		if (selectedHandle >= 0) {
			x = (int) handles[selectedHandle].x;
			y = (int) handles[selectedHandle].y;
		} else {
			x = (int) touchPoint.x;
			y = (int) touchPoint.y;
		}

		// The source square taken from backupBitmap and the target square are both side pixels
		// wide, so pixels are copied at 1:1.
		int side = roundRadius * 2;

		top = y - roundRadius;
		left = x - roundRadius;
		bottom = y + roundRadius;
		right = x + roundRadius;

		// The lens sits at the view's top-left corner unless the point is in the top-left quarter;
		// then it moves to the bottom-left. With a 1920-high view and side 80, a touch at
		// (100,100) gives offset 1840.
		offset = 0;
		if (x <= viewCenter.x && y <= viewCenter.y) {
			offset = getHeight() - side;
		}

		// The crosshair arms reach half a radius either side of the lens centre.
		startX = roundRadius - halfRoundRadius;
		startY = roundRadius - halfRoundRadius;
		stopX = roundRadius + halfRoundRadius;
		stopY = roundRadius + halfRoundRadius;

		Rect imageRect = new Rect(left, top, right, bottom);
		RectF viewRect = new RectF(0, 0, side, side);

		Path canvasPath = new Path();
		canvasPath.addRoundRect(viewRect, roundRadius, roundRadius,
				Path.Direction.CW);

		Bitmap canvasBitmap = Bitmap.createBitmap(side, side,
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(canvasBitmap);
		// A rounded rect whose corner radius is half its side is a circle, so everything drawn
		// next is cut to the round lens.
		c.clipPath(canvasPath);
		c.drawCircle(roundRadius, roundRadius, roundRadius, circlePaint);
		c.drawBitmap(backupBitmap, imageRect, viewRect, null);
		c.drawLine(startX, roundRadius, stopX, roundRadius, linePaint);
		c.drawLine(roundRadius, startY, roundRadius, stopY, linePaint);
		c.drawCircle(roundRadius, roundRadius, roundRadius, borderPaint);

		canvas.drawBitmap(canvasBitmap, 0, offset, null);

		// A new bitmap is made on every frame, so each one is recycled right after it is drawn.
		canvasBitmap.recycle();
	}

	/**
	 * Draws sides 0-1, 1-2 and 2-3 in the loop, then closes the quad with 3-0.
	 */
	private void drawCropFrame(Canvas canvas) {
		FloatPoint start = new FloatPoint(quadCorners[0]);
		FloatPoint end;
		for (int i = 1; i < 4; i++) {

			canvas.drawLine(start.x, start.y, quadCorners[i].x,
					quadCorners[i].y, linePaint);
			start.set(quadCorners[i]);
		}
		end = quadCorners[0];
		canvas.drawLine(start.x, start.y, end.x, end.y, linePaint);
	}

	public boolean onTouchEvent(MotionEvent event) {

		if (!saveInProgress && cropMode) {
			switch (event.getAction()) {

			// A touch that hits no handle leaves selectedHandle at -1 but still records
			// touchPoint, which a later move uses to drag the whole quad.
			case MotionEvent.ACTION_DOWN:

				touchPoint.set(event.getX(), event.getY());
				findTouchedHandle(event);
				break;

			case MotionEvent.ACTION_MOVE:

				// validateQuadAngles may put touchPoint back on the handle or end the drag, so
				// selectedHandle is checked again after clamping.
				if (handleDragging) {
					touchPoint.set(event.getX(), event.getY());
					validateQuadAngles();
					// clamp
					touchPoint.set(clampToFrame(touchPoint));
					// Drag quadrilateral handle
					if (selectedHandle >= 0) {
						moveHandle(selectedHandle, touchPoint, true);
					}
					updateCropPath();

				} else if (isInsideCropArea(touchPoint)) {
					// lastPoint becomes the move delta: previous (200,300) and current (210,295)
					// give (10,-5), added to each corner and clamped per corner. isInsideCropArea
					// tests the previous touch point.
					FloatPoint lastPoint = new FloatPoint(touchPoint);
					touchPoint.set(event.getX(), event.getY());
					lastPoint.set(new FloatPoint(touchPoint.x - lastPoint.x,
							touchPoint.y - lastPoint.y));

					// Drag quadrilateral handles
					for (int i = 0; i < 4; i++) {
						moveHandle(i, addPoints(handles[i], lastPoint), true);
					}
					updateCropPath();
				}
				break;

			// Ending the gesture clears the selection, and the redraw removes the magnifier.
			case (MotionEvent.ACTION_UP):
			case (MotionEvent.ACTION_CANCEL):
			case (MotionEvent.ACTION_OUTSIDE):

				// stop tracking
				selectedHandle = -1;
				handleDragging = false;
				invalidate();
			}
		} else {
			// The matrix is rebuilt from scratch on every event from scale, imageTopLeft and rotation.
			if (!saveInProgress && !cropMode && !perspectiveMode && freeRotate) {
				if (pictureBitmap != null) {
					rotateDetector.onTouchEvent(event);

					// Scale first, then place at imageTopLeft, then turn about the view centre;
					// postRotate applies after the translation.
					drawMatrix.reset();
					drawMatrix.postScale(scale, scale);
					drawMatrix.postTranslate(imageTopLeft.x, imageTopLeft.y);
					drawMatrix.postRotate(rotation, viewCenter.x, viewCenter.y);
					invalidate();
				}
			}
		}
		// Returning true in every mode keeps the view receiving the rest of each gesture.
		return true;
	}

	public void enterCropMode() {
		if (cropMode) {
			return;
		}

		if (!saveInProgress) {
			cropMode = true;

			// Corners 0 to 3 are computed before 4 to 7 because the side handles are midpoints of
			// the corners just set.
			for (int i = 0; i < 8; i++) {
				handles[i] = computeHandle(i, false);
			}

			shadowPaint = new Paint();
			// A new Paint is opaque black, so this gives a half-transparent black shadow.
			shadowPaint.setAlpha(125);

			linePaint = new Paint();
			linePaint.setColor(Color.WHITE);

			borderPaint = new Paint(linePaint);
			borderPaint.setStrokeWidth(6);
			borderPaint.setStyle(Paint.Style.STROKE);

			circlePaint = new Paint();
			circlePaint.setColor(backgroundColor);

			// cropPath and quadCorners must exist before updateCropPath, which writes into both.
			cropPath = new Path();
			quadCorners = new FloatPoint[4];
			for (int i = 0; i < quadCorners.length; i++) {
				quadCorners[i] = new FloatPoint();
			}
			updateCropPath();
		}
	}

	/*
	 * Selects the handle whose touch square (of roundRadius around it)
	 * contains the touch point and starts dragging it.
	 */
	private void findTouchedHandle(MotionEvent event) {
		selectedHandle = -1;

		// Each handle's hit area is a square 2 * roundRadius wide; the first match wins, so
		// corners take priority over side handles where they overlap.
		for (int i = 0; i < 8; i++) {
			float ax = handles[i].x - roundRadius * 1;
			float bx = handles[i].x + roundRadius * 1;
			float ay = handles[i].y - roundRadius * 1;
			float by = handles[i].y + roundRadius * 1;

			// Check if within radius from quad corner
			if (event.getX() >= ax && event.getX() <= bx
					&& event.getY() >= ay && event.getY() <= by) {
				handleDragging = true;
				selectedHandle = i;
				break;
			}

		}
	}

	/*
	 * Computes the position of a handle: corners 0-3 from the frame (or the
	 * detected corners), side handles 4-7 as midpoints of adjacent corners.
	 */
	private FloatPoint computeHandle(int cornerId, boolean onFrame) {
		FloatPoint point = new FloatPoint();

		// Snaps corners exactly onto the frame corners; clampToFrame changes frameTopLeft and
		// frameBottomRight themselves in cases 0 and 2.
		if (onFrame) {
			switch (cornerId) {
			case 0:
				point.set(clampToFrame(frameTopLeft));
				handles[0].set(point);
				break;
			case 1:
				point.set(clampedPoint(frameBottomRight.x, frameTopLeft.y));
				handles[1].set(point);
				break;
			case 2:
				point.set(clampToFrame(frameBottomRight));
				handles[2].set(point);
				break;
			case 3:
				point.set(clampedPoint(frameTopLeft.x, frameBottomRight.y));
				handles[3].set(point);
				break;
			case 4:
				point.set(midpoint(0, 1));
				handles[4].set(point);
				break;
			case 5:
				point.set(midpoint(1, 2));
				handles[5].set(point);
				break;
			case 6:
				point.set(midpoint(2, 3));
				handles[6].set(point);
				break;
			case 7:
				point.set(midpoint(3, 0));
				handles[7].set(point);
				break;
			}

		} else {

			// Without detected corners each corner sits half a handle radius inside the frame;
			// detected corners are converted into view coordinates with scale and imageTopLeft and
			// are not clamped.
			switch (cornerId) {
			case 0:
				point.set(clampedPoint(frameTopLeft.x + halfRoundRadius,
						frameTopLeft.y + halfRoundRadius));
				if (detectedCorners != null) {
					handles[0].set(FloatPoint.fromScaledPoint(detectedCorners[0],
							scale, imageTopLeft.x, imageTopLeft.y));
					point.set(handles[0]);
				} else {
					handles[0].set(point);
				}
				break;
			case 1:
				point.set(clampedPoint(frameBottomRight.x - halfRoundRadius,
						frameTopLeft.y + halfRoundRadius));
				if (detectedCorners != null) {
					handles[1].set(FloatPoint.fromScaledPoint(detectedCorners[3],
							scale, imageTopLeft.x, imageTopLeft.y));
					point.set(handles[1]);
				} else {
					handles[1].set(point);
				}
				break;
			case 2:
				point.set(clampedPoint(frameBottomRight.x - halfRoundRadius,
						frameBottomRight.y - halfRoundRadius));
				if (detectedCorners != null) {
					handles[2].set(FloatPoint.fromScaledPoint(detectedCorners[2],
							scale, imageTopLeft.x, imageTopLeft.y));
					point.set(handles[2]);
				} else {
					handles[2].set(point);
				}
				break;
			case 3:
				point.set(clampedPoint(frameTopLeft.x + halfRoundRadius,
						frameBottomRight.y - halfRoundRadius));
				if (detectedCorners != null) {
					handles[3].set(FloatPoint.fromScaledPoint(detectedCorners[1],
							scale, imageTopLeft.x, imageTopLeft.y));
					point.set(handles[3]);
				} else {
					handles[3].set(point);
				}
				break;
			case 4:
				point.set(midpoint(0, 1));
				handles[4].set(point);
				break;
			case 5:
				point.set(midpoint(1, 2));
				handles[5].set(point);
				break;
			case 6:
				point.set(midpoint(2, 3));
				handles[6].set(point);
				break;
			case 7:
				point.set(midpoint(3, 0));
				handles[7].set(point);
				break;
			}
		}
		return point;
	}

	private void updateCropPath() {

		Path cropMask = new Path();

		// The mask starts at corner 3 and runs through 0, 1, 2 and back to 3, closing the quad.
		cropMask.moveTo(handles[3].x, handles[3].y);
		for (int i = 0; i < 4; i++) {
			cropMask.lineTo(handles[i].x, handles[i].y);
			quadCorners[i].set(handles[i].x, handles[i].y);
		}
		cropPath.reset();
		// Outer rectangle of the frame; with EVEN_ODD fill the area inside the quad counts twice
		// and stays unshaded.
		cropPath.moveTo(frameTopLeft.x, frameTopLeft.y);
		cropPath.lineTo(frameBottomRight.x, frameTopLeft.y);
		cropPath.lineTo(frameBottomRight.x, frameBottomRight.y);
		cropPath.lineTo(frameTopLeft.x, frameBottomRight.y);
		cropPath.close();
		cropPath.addPath(cropMask);
		cropPath.setFillType(Path.FillType.EVEN_ODD);
		invalidate();
	}

	public void saveCroppedPicture() {
		if (loadingListener != null) {
			loadingListener.onLoadStart();
		}
		cropMode = false;
		perspectiveMode = true;
		new Thread(new Runnable() {

			@SuppressWarnings("deprecation")
			public void run() {

				Mat inMat, perspectiveMat;

				float[] srcCoords = new float[8];
				// Both factors are about 1/scale, and sampleSize undoes the subsampling: with
				// scale 0.5 and sampleSize 2, a handle 100 px right of the frame's left edge maps
				// to x = 100 * 2 * 2 = 400 in the file.
				for (int i = 0; i < 4; i++) {
					srcCoords[i * 2] = (handles[i].x - frameTopLeft.x)
							* ((float) originalHeight / scaledHeight)* sampleSize;
					srcCoords[i * 2 + 1] = (handles[i].y - frameTopLeft.y)
							* ((float) originalWidth / scaledWidth)* sampleSize;
				}

				// fix crop image size
				float[] dstCoords = { //dstCoords [0..7], where [0,1] = A, [2,3] = B, etc.
				0f, 0f, SCANNER_SHEET_WIDTH, 0f,
						SCANNER_SHEET_WIDTH, SCANNER_SHEET_HEIGHT, 0f,	SCANNER_SHEET_HEIGHT };

				List<Point> dstPoints = new ArrayList<Point>(4),
						srcPoints = new ArrayList<Point>(4);

				for (int i = 0; i < dstCoords.length; i += 2) {
					srcPoints.add(new Point(srcCoords[i], srcCoords[i + 1]));
					dstPoints.add(new Point(dstCoords[i], dstCoords[i + 1]));
				}

				Mat srcCorners = Converters.vector_Point_to_Mat(srcPoints);
				Mat dstCorners = Converters.vector_Point_to_Mat(dstPoints);

				// getPerspectiveTransform needs 32-bit float point matrices.
				srcCorners.convertTo(srcCorners, CvType.CV_32F);
				dstCorners.convertTo(dstCorners, CvType.CV_32F);

				perspectiveMat = Imgproc.getPerspectiveTransform(srcCorners,
						dstCorners);

				Mat outMat = new Mat(new Size(), CvType.CV_32F);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inTargetDensity = 203;

				// The shown bitmap is let go here but recycled on the main thread, after any draw of it.
				final Bitmap shownBitmap = pictureBitmap;
				pictureBitmap = null;
				handler.post(new Runnable() {
					public void run() {
						recycleBitmap(shownBitmap);
					}
				});

				// The full-resolution file is read again with OpenCV; when the view is rotated,
				// PhotoUtils.rotateMat is also given the rotation truncated to whole degrees.
				if (rotation != 0) {
					inMat = Highgui.imread(picturePath);
					int len = Math.max(inMat.cols(), inMat.rows());
					Point pt = new Point(len / 2., len / 2.);
					Mat r = Imgproc.getRotationMatrix2D(pt, 360-rotation, // return to original angle
							1.0);
					PhotoUtils.rotateMat(inMat, (int) rotation);
					r.release();
				} else {
					inMat = Highgui.imread(picturePath);
				}
				// warpPerspective writes output of dstMat's size, one sheet.
				Mat dstMat = new Mat(new Size(SCANNER_SHEET_WIDTH, SCANNER_SHEET_HEIGHT),
						CvType.CV_32F);
				rotation=0;
				Imgproc.warpPerspective(inMat, dstMat, perspectiveMat,
						dstMat.size());
				recycleBitmap(pictureBitmap);
				exifRotation = 0;
				// Only the temp path is obtained here; imwrite writes the file, choosing its
				// encoder from the extension.
				savedFilePath = saveToTempFile(null, true);
				Highgui.imwrite(savedFilePath, dstMat);
				rotation = 0;
				scale = 1;
				saveInProgress = false;
				cropMode = false;
				// Resets the view for the result: detectCorners decodes the saved file into
				// pictureBitmap, then it is fitted and the transform rebuilt. perspectiveMode
				// stays true, so crop mode is not entered again.
				imageTopLeft.set(cropMinCorner);
				detectCorners(savedFilePath);
				fitBitmapToView();
				resetTransform();
				
				inMat.release();
				dstMat.release();
				perspectiveMat.release();
				srcCorners.release();
				dstCorners.release();
				
				// Add resolution to image
				if (savedFilePath != null) {
					ExifInterface exifOut;
					try {
						exifOut = new ExifInterface(savedFilePath);
						exifOut.setAttribute(
								ExifInterface.TAG_X_RESOLUTION,
								"203");
						exifOut.setAttribute(
								ExifInterface.TAG_Y_RESOLUTION,
								"203");
						exifOut.saveAttributes();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// postInvalidate because this still runs on the worker thread.
				postInvalidate();
				handler.post(new Runnable() {

					public void run() {
						if (loadingListener != null) {
							loadingListener.onLoadSuccess();
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Recycles the three bitmaps but keeps the references, unlike releaseBitmaps.
	 */
	public void  recycleBitmaps()
    {
        if (pictureBitmap !=null && !pictureBitmap.isRecycled()) {
            pictureBitmap.recycle();
        }
        if (cachedBitmap !=null && !cachedBitmap.isRecycled()) {
            cachedBitmap.recycle();
        }
        if (backupBitmap  !=null && !backupBitmap.isRecycled() ) {
        	backupBitmap.recycle();
        }
    }
	
	/*
	 * validate crop corners we check sum of angles near handle and without him 
	 * looking for 360 degrees (ex: 90 + 90 + 90 + 90 = 360)
	 */
	private void validateQuadAngles()
    {
        // A convex quad's interior angles sum to 360. angleAt never returns more than 180, so a
        // reflex or crossed corner shows up as a different sum. Each neighbour, then the opposite
        // and the selected corner, is tried as the reflex one. If no sum reaches 360, touchPoint
        // is put back on the handle so it does not move. If only the next-corner check gives 360,
        // the drag is cancelled. The float sums are compared with 360 within ANGLE_TOLERANCE.
        if(selectedHandle < 4) //if we touch  angle-quad (not sides quad) 
        {
            FloatPoint[] cnArray = new FloatPoint[4]; //copy coordinate for calculate 
            for (int i =0; i < cnArray.length; i++)
            {
                cnArray[i]=new FloatPoint(handles[i]);
            }
            // The candidate corner is touchPoint itself, so the angles are measured as if the drag
            // had already happened.
            cnArray[selectedHandle]= touchPoint;

            float[] ang = new float[4];
            float fullAngle = 0;
            //find angles with the moved corner
            for (int i =0; i<4; i++)
            {  
                // angleAt uses its middle argument as the vertex, so ang[i] is the angle at corner
                // (i+1)%4.
                ang[i] = angleAt(cnArray[i], cnArray[(i+1)%4], cnArray[(i+2)%4]);
                fullAngle+=ang[i];
            }
            if (!isFullAngle(fullAngle)) //if sum != 360
            {
                //sum of angles with the previous corner reflex
                int prevSelectedHandle = (selectedHandle+3)%4;
                fullAngle=0;
                for (int i = 0; i<4; i++)
                {
                    fullAngle+=i==prevSelectedHandle?360-ang[prevSelectedHandle]:
                        ang[i];
                }
                if (!isFullAngle(fullAngle))
                {
                    //sum of angles with the next (by clock) corner reflex
                    int nextSelectedHandle = (selectedHandle+1)%4;
                    fullAngle=0;
                    for (int i = 0; i<4; i++)
                    {
                        fullAngle+=i == nextSelectedHandle?(360-ang[nextSelectedHandle])
                                :ang[i];
                    }
                    if (!isFullAngle(fullAngle))//if sum angle without next != 360
                    {
                        //sums with the opposite corner reflex and with the
                        //selected corner reflex
                        int oppSelectedHandle = (selectedHandle+2)%4;
                        fullAngle=0;
                        float fullAngleOpposite=0;
                        for (int i = 0; i<4; i++)
                        {
                            fullAngleOpposite+=i == oppSelectedHandle?(360-ang[oppSelectedHandle])
                                    :ang[i];
                            fullAngle+=i == selectedHandle?(360-ang[selectedHandle])
                                    :ang[i];
                        }
                        if (!isFullAngle(fullAngleOpposite) && !isFullAngle(fullAngle))
                        {
                            touchPoint.set(handles[selectedHandle]);// not move
                        }
                    }
                    else //if we can't move corner  stay them on place and quit selecting
                    {
                        touchPoint.set(handles[selectedHandle]);
                        handleDragging = false; 
                        selectedHandle = -1; //free selectedHandle
                    }               
                }   
            }
        }   
    }
	
	/**
	 * True when a float sum of angles is 360 within ANGLE_TOLERANCE; a NaN sum never is.
	 */
	private boolean isFullAngle(float angleSum) {
		return Math.abs(angleSum - 360) <= ANGLE_TOLERANCE;
	}

	/**
     *Calculate angle around with three coordinate in degree
     * @param a -one side 
     * @param b - corner angle
     * @param c - second side 
     * @return angle from 0 to 180 
     */
    private float angleAt(FloatPoint a, FloatPoint b, FloatPoint c)
    {
        // Coincident points give 0/0 and a NaN angle, and a NaN sum never counts as 360.
        return (float)Math.toDegrees(Math.acos(dotProduct(a, b, c) / magProduct(a, b, c)));
    }
    
    /**
     * find dotProduct of two vectors 
     * @param a - point one
     * @param b - vertex
     * @param c - point two
     * @return - dotProduct of two vectors ba and bc
     */
    private float dotProduct(FloatPoint a, FloatPoint b, FloatPoint c)
    {
        FloatPoint ba = new FloatPoint(a.x-b.x, a.y-b.y);
        FloatPoint bc = new FloatPoint(c.x-b.x, c.y-b.y);
        
        return ba.x * bc.x + ba.y * bc.y;
    }
    
    /**
     * find mag product of two vectors 
     * @param a - point one
     * @param b - vertex
     * @param c - point two
     * @return -mag product of two vectors ba and bc
     */
    private float magProduct(FloatPoint a, FloatPoint b, FloatPoint c){
        return (float) Math.sqrt(Math.pow(a.x-b.x, 2) + Math.pow(a.y-b.y, 2)) *
               (float) Math.sqrt(Math.pow(c.x-b.x, 2) + Math.pow(c.y-b.y, 2));
    }

	/**
	 * Clamps the given object in place and returns it, first to the frame and then to the inset
	 * view bounds. With frame left 30 and crop min 20, x = 10 becomes 30.
	 */
	private FloatPoint clampToFrame(FloatPoint point) {

		if (point.x < frameTopLeft.x) {
			point.x = frameTopLeft.x;
		} else if (point.x > frameBottomRight.x) {
			point.x = frameBottomRight.x;
		}
		if (point.x < cropMinCorner.x) {
			point.x = cropMinCorner.x;
		} else if (point.x > cropMaxCorner.x) {
			point.x = cropMaxCorner.x;
		}
		if (point.y < frameTopLeft.y) {
			point.y = frameTopLeft.y;
		} else if (point.y > frameBottomRight.y) {
			point.y = frameBottomRight.y;
		}
		if (point.y < cropMinCorner.y) {
			point.y = cropMinCorner.y;
		} else if (point.y > cropMaxCorner.y) {
			point.y = cropMaxCorner.y;
		}

		return point;
	}

	/**
	 * Works on a new point, so the caller's coordinates stay unchanged.
	 */
	private FloatPoint clampedPoint(float x, float y) {
		FloatPoint point = new FloatPoint(x, y);
		return clampToFrame(point);
	}

	/**
	 * Tests the axis-aligned box bounded by side handles 7, 5, 4 and 6, with points on a boundary
	 * counted outside.
	 */
	private boolean isInsideCropArea(FloatPoint point) {
		if (point.x <= handles[7].x || point.x >= handles[5].x
				|| point.y <= handles[4].y || point.y >= handles[6].y) {
			return false;
		}
		return true;
	}

	private FloatPoint midpoint(int h1, int h2) {
		return new FloatPoint((handles[h1].x + handles[h2].x) / 2,
				(handles[h1].y + handles[h2].y) / 2);
	}

	/**
	 * Both helpers clamp their result to the frame and the view bounds.
	 */
	private FloatPoint subtractPoints(FloatPoint a, FloatPoint b) {
		return clampedPoint(a.x - b.x, a.y - b.y);
	}

	private FloatPoint addPoints(FloatPoint a, FloatPoint b) {
		return clampedPoint(a.x + b.x, a.y + b.y);
	}

	/*
	 * Moves a handle. Corners 0-3 also update their adjacent side handles,
	 * side handles 4-7 shift their two corners. Returns true if the handle
	 * did not change its position.
	 */
	private boolean moveHandle(int handle, FloatPoint point, boolean drag) {
		FloatPoint lastSelectedPoint = new FloatPoint(handles[handle]);

		switch (handle) {
		case 0:
			handles[0].set(point);
			// A dragged corner refreshes both neighbouring side handles, except the one being
			// dragged itself, which sets its own coordinate after its corners have moved.
			if (drag) {
				if (selectedHandle == 7) {
					moveHandle(4, midpoint(0, 1), false);
				} else if (selectedHandle == 4) {
					moveHandle(7, midpoint(0, 3), false);
				} else {
					moveHandle(7, midpoint(0, 3), false);
					moveHandle(4, midpoint(0, 1), false);
				}
			}
			break;
		case 1:
			handles[1].set(point);
			if (drag) {
				if (selectedHandle == 4) {
					moveHandle(5, midpoint(1, 2), false);
				} else if (selectedHandle == 5) {
					moveHandle(4, midpoint(1, 0), false);
				} else {
					moveHandle(4, midpoint(1, 0), false);
					moveHandle(5, midpoint(1, 2), false);
				}
			}
			break;
		case 2:
			handles[2].set(point);
			if (drag) {
				if (selectedHandle == 5) {
					moveHandle(6, midpoint(2, 3), false);
				} else if (selectedHandle == 6) {
					moveHandle(5, midpoint(2, 1), false);
				} else {
					moveHandle(5, midpoint(2, 1), false);
					moveHandle(6, midpoint(2, 3), false);
				}
			}
			break;
		case 3:
			handles[3].set(point);
			if (drag) {
				if (selectedHandle == 6) {
					moveHandle(7, midpoint(3, 0), false);
				} else if (selectedHandle == 7) {
					moveHandle(6, midpoint(3, 2), false);
				} else {
					moveHandle(6, midpoint(3, 2), false);
					moveHandle(7, midpoint(3, 0), false);
				}
			}
			break;
		case 4:
			// The step comes from touchPoint, so the callers in onTouchEvent pass touchPoint as
			// point. Handle 4 at y 200 and a touch at 190 give delta (0,10), lifting both corners
			// 10 px. If a corner stays put because of clamping, or the side would reach side 6,
			// both corners go back.
			if (drag) {
				FloatPoint delta = new FloatPoint(0,handles[4].y
								- touchPoint.y);

				FloatPoint anchored0 = new FloatPoint(handles[0]);
				FloatPoint anchored1 = new FloatPoint(handles[1]);

				if (moveHandle(0, subtractPoints(handles[0], delta), true)
						|| moveHandle(1, subtractPoints(handles[1], delta),
								true) || point.y >= handles[6].y) {

					moveHandle(0, anchored0, true);
					moveHandle(1, anchored1, true);
				} else {
					handles[4].y = point.y;
				}
			} else {
				// drag false only stores the point; corners use it to refresh their side handles
				// without recursing further.
				handles[4].set(point);
			}
			break;
		case 5:
			if (drag) {

				FloatPoint delta = new FloatPoint(handles[5].x
						- touchPoint.x, 0);

				FloatPoint anchored1 = new FloatPoint(handles[1]);
				FloatPoint anchored2 = new FloatPoint(handles[2]);

				if (moveHandle(1, subtractPoints(handles[1], delta), true)
						|| moveHandle(2, subtractPoints(handles[2], delta),
								true) || point.x <= handles[7].x) {

					moveHandle(1, anchored1, true);
					moveHandle(2, anchored2, true);
				} else {
					handles[5].x = point.x;
				}
			} else {
				handles[5].set(point);
			}

			break;
		case 6:
			if (drag) {
				FloatPoint delta = new FloatPoint(0,handles[6].y
								- touchPoint.y);

				FloatPoint anchored2 = new FloatPoint(handles[2]);
				FloatPoint anchored3 = new FloatPoint(handles[3]);

				if (moveHandle(2, subtractPoints(handles[2], delta), true)
						|| moveHandle(3, subtractPoints(handles[3], delta),
								true) || point.y <= handles[4].y) {

					moveHandle(2, anchored2, true);
					moveHandle(3, anchored3, true);
				} else {
					handles[6].y = point.y;
				}
			} else {
				handles[6].set(point);
			}
			break;
		case 7:
			if (drag) {
				FloatPoint delta = new FloatPoint(handles[7].x
						- touchPoint.x, 0);
				FloatPoint anchored3 = new FloatPoint(handles[3]);
				FloatPoint anchored0 = new FloatPoint(handles[0]);
				if (moveHandle(3, subtractPoints(handles[3], delta), true)
						|| moveHandle(0, subtractPoints(handles[0], delta),
								true) || point.x >= handles[5].x) {
					moveHandle(3, anchored3, true);
					moveHandle(0, anchored0, true);
				} else {
					handles[7].x = point.x;
				}
			} else {
				handles[7].set(point);
			}
			break;
		}

		return lastSelectedPoint.equals(handles[handle]);
	}

	public void rotateImageAsync(final float degrees,
			final boolean freeRotate) {
		cropMode = false;
		this.freeRotate = freeRotate;
		if (!perspectiveMode) {
			// Outside perspective mode the snapshot is taken again from the next draw, so the
			// magnifier matches the rotated picture.
			cacheReady = false;
			setDrawingCacheEnabled(true);
		}
		if (loadingListener != null)
		loadingListener.onLoadStart();
		// The worker thread only posts back to the handler, so rotateBy and rotateCornerPoints run
		// on the handler's thread.
		new Thread(new Runnable() {

			public void run() {
				handler.post(new Runnable() {

					public void run() {
						rotateBy(degrees);
						// Only exactly 90 turns the detected corners clockwise; any other value,
						// such as -90, turns them counter-clockwise.
						if (degrees ==90){
						rotateCornerPoints(true);}
						else rotateCornerPoints(false);
						if (loadingListener != null)
						loadingListener.onLoadSuccess();
					}

				});
			}
		}).start();
	}

	/**
	 * Rotates the picture by the given degrees and fits it into the view.
	 * @param degrees
	 */
	public void rotateBy(float degrees) {
		if (pictureBitmap != null) {

			if (saveInProgress || cropMode) {
				return;
			} else {
				rotation += degrees;

				drawMatrix.reset();
				scale = 1;
				float scaleWidth, scaleHeight;
				// Sides are swapped for fitting at 90 and 270, tested with abs before
				// clampRotation, so -90 counts. A 2000x1500 bitmap at 90 in a 1040x1880 area gives
				// min(1880/2000, 1040/1500) = about 0.693.
				if (Math.abs(rotation) == 90 || Math.abs(rotation) == 270) {
					scaleWidth = (float) cropHeight / pictureBitmap.getWidth();
					scaleHeight = (float) cropWidth / pictureBitmap.getHeight();
				} else {
					scaleWidth = (float) cropWidth / pictureBitmap.getWidth();
					scaleHeight = (float) cropHeight / pictureBitmap.getHeight();
				}
				scale = Math.min(scaleWidth, scaleHeight);

				int scaledWidth = (int) (pictureBitmap.getWidth() * scale);
				int scaledHeight = (int) (pictureBitmap.getHeight() * scale);
				setScaledSize(scaledWidth, scaledHeight);

				clampRotation();

				// Centres the bitmap on the view, turns it about the centre, then scales about the
				// centre, so imageTopLeft does not position it here.
				drawMatrix.postTranslate(viewCenter.x - pictureBitmap.getWidth()/2, 
								viewCenter.y - pictureBitmap.getHeight()/2);
				drawMatrix.postRotate(rotation, viewCenter.x, viewCenter.y);
				drawMatrix.postScale(scale, scale, viewCenter.x, viewCenter.y);
				postInvalidate();
			}
		}
	}
	/**
	 * Rotates the detected corner points together with the picture.
	 * @param clockwise - rotate=true or counter = false
	 */
	protected void rotateCornerPoints(boolean clockwise) {
		if (detectedCorners != null) {
			// rotateBy has already updated rotation, so at 90 the extent is the unrotated height:
			// in a 400x300 bitmap, clockwise (10,20) becomes (300 - 20, 10) = (280,10).
			int w = pictureBitmap.getWidth(), h = pictureBitmap.getHeight();
			if (clockwise) {
				for (int i = 0; i < detectedCorners.length; i++) {
					double tx = detectedCorners[i].x, ty = detectedCorners[i].y;
					detectedCorners[i].y = tx;
					detectedCorners[i].x = (rotation % 180 == 0 ? w : h) - ty;
				}
				// The array is then shifted left by one, the first corner moving to the end; the
				// counter-clockwise branch shifts it right.
				Point temp = detectedCorners[0];
				for (int i = 0; i < detectedCorners.length - 1; i++) {
					detectedCorners[i] = detectedCorners[i + 1];
				}
				detectedCorners[detectedCorners.length - 1] = temp;
			} else {
				for (int i = 0; i < detectedCorners.length; i++) {
					double tx = detectedCorners[i].x, ty = detectedCorners[i].y;
					detectedCorners[i].y = (rotation % 180 == 0 ? h : w) - tx;
					detectedCorners[i].x = ty;
				}
				Point temp = detectedCorners[detectedCorners.length - 1];
				for (int i = detectedCorners.length - 1; i > 0; i--) {
					detectedCorners[i] = detectedCorners[i - 1];
				}
				detectedCorners[0] = temp;
			}

		}
	}

	/**
	 * Resets the rotation and applies the EXIF rotation again.
	 */
	public void resetTransform() {
		if (pictureBitmap != null) {
			if (saveInProgress || cropMode) {
				return;
			}
			// This matrix and frame are replaced at once by rotateBy, which adds exifRotation to
			// the zeroed rotation and refits the scale.
			rotation = 0;
			drawMatrix.reset();
			drawMatrix.postScale(scale, scale);
			drawMatrix.postTranslate(imageTopLeft.x, imageTopLeft.y);
			drawMatrix.postRotate(rotation, imageTopLeft.x + scaledWidth / 2,
					imageTopLeft.y + scaledHeight / 2);

			clampRotation();

			postInvalidate();
			rotateBy(exifRotation);
		}
	}

	/**
	 * Folds rotation into 0 to 360: 450 becomes 90 and -90 becomes 270. Every call also refreshes
	 * the frame.
	 */
	private void clampRotation() {
		if (rotation >= 360) {
			rotation %= 360;
		} else if (rotation < 0) {
			rotation = (rotation % 360) + 360;
		}
		updateFrame();
	}

	private void updateFrame() {

		// The float angle is truncated, so only whole 90 or 270 use the swapped frame centred on
		// the view; other angles use the fitted image rectangle.
		switch ((int) rotation) {
		case 90:
		case 270:
			frameTopLeft.set(viewCenter.x - scaledHeight / 2,
					viewCenter.y - scaledWidth / 2);
			frameBottomRight.set(viewCenter.x + scaledHeight / 2,
					viewCenter.y + scaledWidth / 2);
			break;
		default:
			frameTopLeft.set(imageTopLeft);
			frameBottomRight.set(imageBottomRight);
			break;
		}

		// Re-enter crop mode unless in perspective mode
		if (!perspectiveMode) {
			// enterCropMode returns at once if crop mode is already on, so the repeated posts from
			// rotateBy and clampRotation are harmless.
			handler.post(new Runnable() {

				public void run() {
					enterCropMode();
				}
			});
		}
	}

	/*
	 * Fit the picture in the center of the screen
	 */
	private boolean fitBitmapToView() {

		// When pictureBitmap is null the failure is posted to the listener and false stops
		// loadPicture before resetTransform and onEnd.
		try {
			scaledWidth = pictureBitmap.getWidth();
			scaledHeight = pictureBitmap.getHeight();
			originalWidth = scaledWidth;
			originalHeight = scaledHeight;
		} catch (Exception e) {
			if (loadingListener != null) {
				handler.post(new Runnable() {

					public void run() {
						loadingListener.onLoadFailed();
					}
				});
			}
			return false;
		}
		// A 1500x2000 bitmap in a 1040x1880 area gives min(0.693, 0.94) = 0.693 and 1040x1386 on
		// screen; rotation is not considered here, rotateBy refits for it.
		float scaleWidth = (float) cropWidth / scaledWidth, scaleHeight = (float) cropHeight
				/ scaledHeight;
		scale = Math.min(scaleWidth, scaleHeight);

		int scaledWidth = (int) (pictureBitmap.getWidth() * scale), scaledHeight = (int) (pictureBitmap
				.getHeight() * scale);

		setScaledSize(scaledWidth, scaledHeight);
		return true;
	}

	public boolean isCropAreaValid() {

		// Each side is measured only along one axis, vertical for the left and right sides,
		// horizontal for the top and bottom, and divided by scale into bitmap pixels; each must
		// reach half the bitmap's matching side.
		float side1Length = Math.abs(handles[0].y - handles[3].y) / scale;
		float side2Length = Math.abs(handles[0].x - handles[1].x) / scale;
		float side3Length = Math.abs(handles[1].y - handles[2].y) / scale;
		float side4Length = Math.abs(handles[2].x - handles[3].x) / scale;

		int minWidthMarg = originalWidth / 2, minHeightMarg = originalHeight / 2;
		if (side1Length < minHeightMarg || side2Length < minWidthMarg
				|| side3Length < minHeightMarg || side4Length < minWidthMarg) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Each side is checked against both halves, so both must reach 1186, 2373/2 in integer
	 * division; a 3000x1000 file fails.
	 */
	public boolean isHighResolution() {

		// both sides must reach half of the output sheet size in either orientation
		if (decodedWidth >= SCANNER_SHEET_WIDTH/2 && decodedHeight >= SCANNER_SHEET_HEIGHT/2
				&& decodedHeight >= SCANNER_SHEET_WIDTH/2 && decodedWidth >= SCANNER_SHEET_HEIGHT/2) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Centres the image rectangle on the view, with sides swapped at 90 or 270. With centre
	 * (540,960), 1040x1386 and offset 1 it spans (19,266) to (1059,1652).
	 */
	private void setScaledSize(int scaledWidth, int scaledHeight) {

		this.scaledWidth = scaledWidth;
		this.scaledHeight = scaledHeight;

		if (Math.abs(rotation) == 90 || Math.abs(rotation) == 270) {
			imageTopLeft.x = viewCenter.x - scaledHeight / 2 - inCropVisibleZone;
			imageTopLeft.y = viewCenter.y - scaledWidth / 2 - inCropVisibleZone;
			imageBottomRight.x = imageTopLeft.x + this.scaledHeight;
			imageBottomRight.y = imageTopLeft.y + this.scaledWidth;
		} else {
			imageTopLeft.x = viewCenter.x - this.scaledWidth / 2 - inCropVisibleZone;
			imageTopLeft.y = viewCenter.y - this.scaledHeight / 2 - inCropVisibleZone;
			imageBottomRight.x = imageTopLeft.x + this.scaledWidth;
			imageBottomRight.y = imageTopLeft.y + this.scaledHeight;
		}
	}
	
	/**
	 * Returns null when storage is not mounted or the write fails.
	 */
	public String saveToTempFile( Bitmap picture, boolean onlyObtainAbsolutePath){
		String imagePath = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){

				File file = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/PhotoFax/");
				file.mkdirs(); // create the folder
				// Every call uses the same file name, so each write replaces the previous one and
				// the save result lands on it as well.
				File out = new File(file, "tmp_rac.png");
				if(onlyObtainAbsolutePath){
					imagePath = out.getAbsolutePath();
				} else {
					try{
						FileOutputStream oStream = new FileOutputStream(out);
						picture.compress(Bitmap.CompressFormat.PNG,100, oStream);
						oStream.flush();
						oStream.close();
						// On the first frame of a picture the cache is copied into backupBitmap
						// before the drawing cache is switched off, and the load-done listener
						// fires once.
						if (!cacheReady) {
							backupBitmap = Bitmap.createBitmap(picture);
						
							setDrawingCacheEnabled(false);
						
							if (loadDoneListener!=null){
							loadDoneListener.onLoadDone();
							loadDoneListener=null;
							}
						}
					}catch(Exception e){
						return imagePath;
					}
					imagePath = out.getAbsolutePath();
				}
		}
		return imagePath;
	}
	
	/**
	 * Null or empty input keeps the current extension.
	 */
	public void setTypeOfPicture(String extension){
		if (extension != null && !extension.equals("")) {
			fileExtension = extension;
		}
	}
	public String getTypeOfPicture(){
		return fileExtension;
	}
	
	
	public void setPictureToCrop(final String picPath) {
		
		if (loadingListener != null) {
			loadingListener.onLoadStart();
		}
		rotation = 0;
		scale = 1;

		deleteSavedFile();
		// Before the first layout the crop area is zero; loading then waits 500 ms once and
		// proceeds without checking again.
		if (cropHeight <= 0 || cropWidth <= 0){
			postDelayed(new Runnable() {
				public void run() {
					setPictureToCropInternal(picPath);
				}
			}, 500);
		} else {
			setPictureToCropInternal(picPath);
		}

		
	}
	private void setPictureToCropInternal(String path ){
		loadPicture( path, new Runnable(){
			public void run() {
				if (loadingListener != null) {
					loadingListener.onLoadSuccess();
				}
				enterCropMode();
			}
		});
	}
	
	private void loadPicture(final String path, final Runnable onEnd){
		picturePath=path;
		// Equal to path but a separate string, so deleteSavedFile, which compares with equals,
		// keeps the source file.
		savedFilePath = "" + path;
		
		perspectiveMode = false;
		saveInProgress = false;
		cropMode = false;
		// The magnifier's snapshot is taken again from the first draw of this picture.
		cacheReady = false;
		setDrawingCacheEnabled(true);
		imageTopLeft.set(cropMinCorner);
		// Old bitmaps are recycled on the calling thread before the worker decodes the new one.
		releaseBitmaps();
		new Thread(new Runnable() {
			@Override
			public void run() 	{
				ExifInterface exif = null;
				try {
					exif = new ExifInterface(path);
				} catch (IOException e) {						
					e.printStackTrace();
				}
				// Missing or unparsable orientation tags count as normal.
				int exifOrientation = ExifInterface.ORIENTATION_NORMAL;
				if (exif!=null) {
					try {
						 exifOrientation = Integer
								.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
					} catch(Exception e) {
												
					}
				}
				switch (exifOrientation) {
				case ExifInterface.ORIENTATION_ROTATE_180:
					exifRotation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					exifRotation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					exifRotation = 270;
					break;
				// Every other orientation value, mirrored ones included, applies no rotation.
				default:
					exifRotation = 0;
				}
				// Besides finding corners, detectCorners decodes pictureBitmap, which
				// fitBitmapToView needs next.
				detectedCorners = detectCorners(path);		
				// resetTransform runs on this worker thread and applies exifRotation through
				// rotateBy.
				if (fitBitmapToView()) {
					resetTransform();
					if (onEnd != null) {
						handler.post(onEnd);
					} else {
						handler.post(new Runnable() {
							public void run() {
								if (loadingListener != null) {
									loadingListener.onLoadSuccess();
								}
							}
						});
					}				
				}
			}
		}).start();
	}
	
	private Point[] detectCorners(String path) {
		// decode the image downsampled to about twice the screen size
		// so the UI does not freeze
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1 ;
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		int height = options.outHeight;
		int width = options.outWidth;
		decodedHeight = height;
		decodedWidth = width;
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        // Halves until height fits twice the screen height and width fits twice the screen width:
        // a 4000x3000 file on a 1080x1920 screen stops at 2000x1500 with inSampleSize 2.
        while ( height > (screenHeight<<1) || width > (screenWidth<<1) ) {
			height >>= 1;
			width >>= 1;
			options.inSampleSize <<= 1;
		}		
        boolean repeat = true;
        // Each OutOfMemoryError doubles the sample size and decodes again.
        while (repeat) {
			try {
				pictureBitmap = BitmapFactory.decodeFile(path, options);
				repeat = false;
			} catch (OutOfMemoryError e) {
				System.gc();
				options.inSampleSize *= 2;
				repeat = true;
			}
		}
        sampleSize =options.inSampleSize;
        // A file that does not decode leaves no bitmap, which fitBitmapToView reports as a failed load.
        if (pictureBitmap == null)
        	return null;
        Mat pictureMat = new Mat();
        // The detector works on the downsampled bitmap, so its corners are in decoded-bitmap
        // pixels; a null result leaves computeHandle using inset frame corners.
        Utils.bitmapToMat(pictureBitmap, pictureMat);
        List<Point> corners = DocumentDetector.detectCorners(pictureMat);
        pictureMat.release();
        return (corners == null) ? null : corners.toArray(new Point[corners.size()]);
	}

	public Bitmap getPictureBitmap() {
		return pictureBitmap;
	}

	public void setOnLoadingListener(LoadingListener listener) {
		this.loadingListener = listener;
	}
	
	public LoadingListener getOnLoadingListener() {
		return this.loadingListener;
	}

	public String getPicturePath() {
		return picturePath;
	}
	
	public void setSaveBtnPressState(boolean saveBtnPressed) {
		saveInProgress = saveBtnPressed;
	}

	private class RotateListener extends
			RotateGestureDetector.SimpleOnRotateGestureListener {

		@Override
		public boolean onRotate(RotateGestureDetector detector) {

			// The detector's delta is subtracted, and clampRotation then refreshes the frame.
			rotation -= detector.getRotationDegreesDelta();
			clampRotation();
			postInvalidate();
			return true;
		}
	}

	/**
	 * Null and already recycled bitmaps are skipped.
	 */
	public void recycleBitmap(Bitmap bmp) {
		if (bmp != null && !bmp.isRecycled()) {
			bmp.recycle();
		}
	}

	/**
	 * Moves all handles onto the frame corners and side midpoints; updateCropPath needs the
	 * objects enterCropMode created.
	 */
	public void applyCropCorners() {
		for (int i = 0; i < 8; i++) {
			handles[i] = computeHandle(i, true);
		}
		selectedHandle = -1;
		updateCropPath();
	}
	
	/**
	 * Unlike recycleBitmaps, this clears the references and leaves backupBitmap alone.
	 */
	public void releaseBitmaps(){
		if (pictureBitmap != null) {
			pictureBitmap.recycle();
		}
		if (cachedBitmap != null) {
			cachedBitmap.recycle();
		}
		pictureBitmap = cachedBitmap = null;
	}
	
	public boolean isPerspectiveMode(){
		return perspectiveMode;
	}
	
	/**
	 * While true, updateFrame does not re-enter crop mode and rotateImageAsync keeps the current
	 * snapshot.
	 */
	public void setModeMakePicPerspect(boolean makePicPerspect) {
		perspectiveMode = makePicPerspect;
	}
	public void setModePicCrop(boolean modePicCrop) {
		cropMode = modePicCrop;
	}
	
	public String getSavedFilePath(){
		return savedFilePath;
	}
	
	/**
	 * Only an output different from the source is deleted.
	 */
	private void deleteSavedFile(){
		 if (savedFilePath != null && !savedFilePath.equals(picturePath)) {
         	File file = new File(savedFilePath);
         	if (file.exists()) {
         		file.delete();
         	}            	
         }
	}
	
	/**
	 * The fraction of the float angle is dropped.
	 */
	public int getRotationAngle(){
		return (int)rotation;
	}
	
	public void setOnLoadDoneListener(LoadDoneListener listener){
		loadDoneListener = listener;
	}
}
