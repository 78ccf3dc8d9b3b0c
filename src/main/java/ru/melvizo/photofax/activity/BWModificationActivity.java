/*
 * Turns one photo into a black-and-white page the user can pick, turn and save. On create,
 * processTask runs on a shared single-thread executor: it reads the image at imagePath, writes
 * five bilevel PNG variants (one adaptive, four fixed thresholds), decodes their thumbnails and
 * variant 0, then posts back to the UI thread to show it and set minScale. Buttons switch between
 * the main view and a five-thumbnail picker, turn the view by 90 degrees, go back, or save.
 * Touches pan and pinch-zoom the main view through imageMatrix, and rotationAngle sums every turn
 * for the save thread.
 */
package ru.melvizo.photofax.activity;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngReader;
import ar.com.hjg.pngj.PngWriter;
import ar.com.hjg.pngj.chunks.ChunkCopyBehaviour;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.Size;
import org.opencv.highgui.Highgui;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import ru.melvizo.photofax.R;
import ru.melvizo.photofax.dao.ItemDoc;
import ru.melvizo.photofax.dao.MainDoc;
import ru.melvizo.photofax.system.AppConstants;
import ru.melvizo.photofax.system.DataBaseHelper;
import ru.melvizo.photofax.system.ImageLoaderHolder;
import ru.melvizo.photofax.system.PhotoUtils;

public class BWModificationActivity extends BaseActivity implements
		View.OnClickListener, View.OnTouchListener {

	static {
		// Loads OpenCV's native code when the class is first loaded, before processTask or the
		// save thread create any Mat.
		OpenCVLoader.initDebug();
	}
	
	private static final int[] buttonIds;
	/**
	 * alternativeViews[i] is bound to imageViewIds[i]; onClick parses a clicked view's tag as the
	 * variant index, so tags must be integers from 0 to ALTERNATIVES_COUNT - 1.
	 */
	private static final int[] imageViewIds;
	private static final String className;
	/**
	 * Key prefixed with the class name, used both for the intent extra and the saved state holding
	 * initialRotation.
	 */
	private static final String pestDegreeExtra;
	private static final int[] pestDegreeValues;
	/**
	 * Offsets added to 128 for the fixed-threshold variants 1 to 4, giving cut-offs 123, 118, 138
	 * and 148; entry 0 is never read, as variant 0 uses the adaptive threshold.
	 */
	private static final int[] thresholdValues;
	private ImageView mainImageView;
	private ImageView[] alternativeViews = new ImageView[ALTERNATIVES_COUNT];
	/**
	 * Thumbnail bitmaps filled by processTask on the executor thread, shown by showAlternatives
	 * and recycled in onDestroy.
	 */
	private Bitmap[] alternativeBitmaps = new Bitmap[ALTERNATIVES_COUNT];
	
	/**
	 * Full-size decode of the variant at currentIndex; selectAlternative passes it back as the
	 * reuse buffer when decoding another variant.
	 */
	private Bitmap shownBitmap;
	/**
	 * Starts at 0 to match the variant 0 that processTask loads into shownBitmap.
	 */
	private int currentIndex = 0;
	
	private ItemDoc itemDoc;
	private MainDoc mainDoc;
	/**
	 * Created with the activity on the main thread, so its posts from the worker threads run on
	 * the UI thread.
	 */
	private Handler uiHandler = new Handler();
	private String imagePath;
	private boolean fromCamera;
	private boolean fromOldMainDoc;
	private boolean shareMode;
	/**
	 * True until the first click or touch, which switches the view to MATRIX scale and fits the
	 * image; while true, rotateImage also calls fitAfterRotate.
	 */
	private boolean pendingFit;
	private int initialRotation;
	
	static {
		buttonIds = new int[] {
				R.id.btn_undo, 
				R.id.btn_left90, 
				R.id.btn_settings, 
				R.id.btn_right90,
				R.id.btn_apply
		};
		imageViewIds = new int[] {
				R.id.img_center, 
				R.id.img_left, 
				R.id.img_top, 
				R.id.img_right, 
				R.id.img_bottom
		};
		className = BWModificationActivity.class.getName();
		pestDegreeExtra = className + "EXTRA_PEST_DEGREE";
		pestDegreeValues = new int[] {
				0, -30, -15, 15, 30
		};
		thresholdValues = new int[] {
				0, -5, -10, 10, 20
		};
	}

	/**
	 * rotation is later passed to rotateImage as degrees, after the first image has been shown.
	 * A non-zero value also puts the main view into MATRIX scale type.
	 */
	public static Intent createIntent(final Context context, final MainDoc mainDoc, final ItemDoc itemDoc,
			final String imagePath, final boolean fromCamera, final boolean fromOldMainDoc, final boolean shareMode,
			final int rotation) {
		final Intent intent = new Intent(context, BWModificationActivity.class);
		intent.putExtra(AppConstants.MAINDOC_KEY, mainDoc);
		intent.putExtra(AppConstants.ITEM_DOC_KEY, itemDoc);
		intent.putExtra(AppConstants.FILENAME_KEY, imagePath);
		intent.putExtra(ModifyPictureActivity.EXTRA_FROM_CAMERA, fromCamera);
		intent.putExtra(ModifyPictureActivity.EXTRA_MAINDOC_OLD, fromOldMainDoc);
		intent.putExtra(ModifyPictureActivity.EXTRA_FROM_SHARE_FAX, shareMode);
		// Read back in onCreate into initialRotation and applied by rotateImage once the first
		// variant is shown.
		intent.putExtra(pestDegreeExtra, rotation);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_bwmodification);

		for (int i = 0; i < buttonIds.length; ++i) {
			this.findViewById(buttonIds[i]).setOnClickListener(this);
		}
		
		// Requires imageViewIds to hold at least ALTERNATIVES_COUNT ids; both are five here.
		for (int i = 0; i < ALTERNATIVES_COUNT; ++i) {
			alternativeViews[i] = (ImageView) this.findViewById(imageViewIds[i]);
			alternativeViews[i].setOnClickListener(this);
		}
		mainImageView = (ImageView) this.findViewById(R.id.img_main1);
		mainImageView.setOnTouchListener(this);
		
		// Allocated before any touch or rotation, as every matrix read copies into this array.
		matrixValues = new float[9];
		pendingFit = true;
		
		// Keeps the screen blocked until processTask's UI post clears it.
		setBlockingProcess(true, null);
		
		// The display size sets the thumbnail bound in loadThumbnail and the minScale computed
		// after the first decode.
		Display display = getWindowManager().getDefaultDisplay();
		screenSize = new Point(display.getWidth(), display.getHeight());

		screenWidth = display.getWidth();
		screenHeight =  display.getHeight();
		
		// Saved state wins over the intent, so a recreated activity keeps the values it saved, not
		// the launch extras.
		if (savedInstanceState != null) {
			mainDoc = (MainDoc) savedInstanceState.getSerializable(AppConstants.MAINDOC_KEY);
			itemDoc = (ItemDoc) savedInstanceState.getSerializable(AppConstants.ITEM_DOC_KEY);
			imagePath = savedInstanceState.getString(AppConstants.FILENAME_KEY);
			fromCamera = savedInstanceState.getBoolean(ModifyPictureActivity.EXTRA_FROM_CAMERA, false);
			fromOldMainDoc = savedInstanceState.getBoolean(ModifyPictureActivity.EXTRA_MAINDOC_OLD, false);
			shareMode = savedInstanceState.getBoolean(ModifyPictureActivity.EXTRA_FROM_SHARE_FAX, false);
			initialRotation = savedInstanceState.getInt(pestDegreeExtra, 0);
		}
		else {
			mainDoc = (MainDoc) getIntent().getSerializableExtra(AppConstants.MAINDOC_KEY);
			itemDoc = (ItemDoc) getIntent().getSerializableExtra(AppConstants.ITEM_DOC_KEY);
			imagePath = getIntent().getStringExtra(AppConstants.FILENAME_KEY);
			fromCamera = getIntent().getBooleanExtra(ModifyPictureActivity.EXTRA_FROM_CAMERA, false);
			fromOldMainDoc = getIntent().getBooleanExtra(ModifyPictureActivity.EXTRA_MAINDOC_OLD, false);
			shareMode = getIntent().getBooleanExtra(ModifyPictureActivity.EXTRA_FROM_SHARE_FAX, false);
			initialRotation = getIntent().getIntExtra(pestDegreeExtra, 0);
		}
		if (initialRotation != 0)
			mainImageView.setScaleType(ImageView.ScaleType.MATRIX);
				
		// Every variant file is regenerated from imagePath on each create, including after
		// recreation. The runs of all instances take turns, as they write the same files.
		processExecutor.execute(processTask);
	}
	
	@Override
	protected void onDestroy() {
		// Recycles every thumbnail and the shown bitmap; isRecycled guards against a second
		// recycle.
		if (alternativeBitmaps != null) {
			for (int i = 0; i < alternativeBitmaps.length; ++i) {
				if (alternativeBitmaps[i] != null && !alternativeBitmaps[i].isRecycled())
					alternativeBitmaps[i].recycle();
			}
		}
		if (shownBitmap != null && !shownBitmap.isRecycled())
			shownBitmap.recycle();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putSerializable(AppConstants.MAINDOC_KEY, mainDoc);
		outState.putSerializable(AppConstants.ITEM_DOC_KEY, itemDoc);
		outState.putString(AppConstants.FILENAME_KEY, imagePath);
		outState.putBoolean(ModifyPictureActivity.EXTRA_FROM_CAMERA, fromCamera);
		outState.putBoolean(ModifyPictureActivity.EXTRA_MAINDOC_OLD, fromOldMainDoc);
		outState.putBoolean(ModifyPictureActivity.EXTRA_FROM_SHARE_FAX, shareMode);
		outState.putInt(pestDegreeExtra, initialRotation);
	}
	
	/**
	 * Decodes the variant file with the given bitmap as reuse buffer, bounded by MAX_RESOLUTION;
	 * throws for an index outside 0 to 4.
	 */
	private Bitmap loadBitmap(int index, Bitmap alloc) {
		if (index >= ALTERNATIVES_COUNT || index < 0)
			throw new IllegalArgumentException("index should be non-negative value that smaller than ALTERNATIVES_COUNT (" + ALTERNATIVES_COUNT + ")");
		return PhotoUtils.decodeScaledBitmapFromPath(getAlternativePath(index), alloc, MAX_RESOLUTION);
	}
	
	private Bitmap loadThumbnail(int index, Bitmap alloc) {
		if (index >= ALTERNATIVES_COUNT || index < 0)
			throw new IllegalArgumentException("index should be non-negative value that smaller than ALTERNATIVES_COUNT (" + ALTERNATIVES_COUNT + ")");
		// The bound is a quarter of the larger screen side, for example 1920 x 1080 gives 480.
		return PhotoUtils.decodeScaledBitmapFromPath(
				getAlternativePath(index), alloc, Math.max(screenSize.x, screenSize.y) / 4);
	}
	
	private String getAlternativePath(int index) {
		// Variant files are temp_bw0.png to temp_bw4.png in the photo directory, so each index
		// always maps to the same path.
		File file = new File(getTempDirectory(), String.format("temp_bw%d.png", index));
		return file.getAbsolutePath();
	}
	
	private String getTempDirectory() {
		return PhotoUtils.getPhotoFaxDir(this);
	}
	
	/**
	 * Hides the main view and shows all five thumbnails; a thumbnail click leads back through
	 * selectAlternative.
	 */
	private void showAlternatives() {
		mainImageView.setVisibility(View.GONE);
		for (int i = 0; i < ALTERNATIVES_COUNT; ++i) {
			alternativeViews[i].setVisibility(View.VISIBLE);
			alternativeViews[i].setImageBitmap(alternativeBitmaps[i]);
		}
	}
	
	/**
	 * Decodes only when the index changes, reusing shownBitmap's memory; imageMatrix is kept, so
	 * the current pan, zoom and turn apply to the new variant.
	 */
	private void selectAlternative(int index) {
		mainImageView.setVisibility(View.VISIBLE);
		for (int i = 0; i < ALTERNATIVES_COUNT; ++i) {
			alternativeViews[i].setVisibility(View.GONE);
		}
		
		if (currentIndex != index) {
			shownBitmap = PhotoUtils.decodeScaledBitmapFromPath(getAlternativePath(index), shownBitmap, MAX_RESOLUTION);
			mainImageView.setImageBitmap(shownBitmap);
			currentIndex = index;
		}
	}

	@Override
	public void onClick(View v) {
		// Fits once on the first click. pendingFit is cleared here before any button runs, so
		// button turns never reach fitAfterRotate.
		if (pendingFit) {
			mainImageView.setScaleType(ImageView.ScaleType.MATRIX);
			fitImageToView();
			pendingFit = false;
		}
		
		if (v.getTag() != null) {
			final String tag = (String) v.getTag();
			selectAlternative(Integer.parseInt(tag));
		}
		else {
			switch (v.getId()) {
			case R.id.btn_right90:
				rotateImage(90);
				break;
			case R.id.btn_left90:
				rotateImage(-90);
				break;
			case R.id.btn_undo:
				onBackPressed();
				break;
			case R.id.btn_apply:
				// The save work runs on its own thread while the screen stays blocked; the UI post
				// at its end unblocks and finishes the activity.
				this.setBlockingProcess(true, null);
				Thread rotateThread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						// Saves whichever variant is on screen; the item's thumbnail is rebuilt
						// from that file before any turn is applied.
						final String imgPath = getAlternativePath(currentIndex);
						itemDoc.setThumbnail(PhotoUtils.createThumbnail(BWModificationActivity.this, itemDoc.getThumbnail(), imgPath));
						
						boolean result = true;
						int angle = getRotationAngle();
						if (angle != 0) {
							// Drops whole turns, then maps -90, -180 and -270 to the equivalent
							// positive angle. Any other value is passed on unchanged.
							int disp_angle = getRotationAngle() % 360;
							// For example a sum of -450 gives -90 after the remainder and becomes
							// 270; 450 gives 90 and passes unchanged.
							if (disp_angle == -90)
								disp_angle = 270;
							else if (disp_angle == -180)
								disp_angle = 180;
							else if (disp_angle == -270)
								disp_angle = 90;
							
							// Both the variant file and the new thumbnail are turned on disk by
							// the same angle.
							PhotoUtils.rotateImage(imgPath, disp_angle, true);
							PhotoUtils.rotateImage(itemDoc.getThumbnail(), disp_angle, true);
						}
						else {
							// With no turn, the variant is read again, made gray and rewritten as
							// a bilevel PNG in place.
							Mat src = Highgui.imread(imgPath);
							Imgproc.cvtColor(src, src, Imgproc.COLOR_BGR2GRAY);
							MatOfInt params = new MatOfInt(Imgcodecs.IMWRITE_PNG_BILEVEL, 1);
							if (!Highgui.imwrite(imgPath, src, params))
								Log.e(BWModificationActivity.class.getSimpleName(), "Cannot save image");
							params.release();
							src.release();
						}

						// One helper serves both the item and main document updates and is
						// released after both.
						DataBaseHelper dataBaseHelper = OpenHelperManager.getHelper(
								BWModificationActivity.this, DataBaseHelper.class);
						// A failed database update marks the save as failed.
						try {
							dataBaseHelper.updateItemDoc(itemDoc);
						} catch (Exception e) {
							e.printStackTrace();
							result = false;
						}
						// FileNotFoundException also marks the save as failed. A failed save skips
						// adding the item and leads to the error toast.
						try {
							// Copies the variant row by row into the item's image file as a 1-bit
							// grayscale PNG without alpha or palette, keeping safe-to-copy chunks
							// and stamping 203 dpi on both axes.
							PngReader reader = new PngReader(new FileInputStream(imgPath));
							ImageInfo format = new ImageInfo(reader.imgInfo.cols,
									reader.imgInfo.rows, 1, false, true, false);

							PngWriter writer = new PngWriter(
									itemDoc.getImageFile(), format);
							writer.copyChunksFrom(reader.getChunksList(), ChunkCopyBehaviour.COPY_ALL_SAFE);
							writer.getMetadata().setDpi(203.0D, 203.0D);
							
							for (int i = 0; i < reader.imgInfo.rows; i++) {
								ImageLineInt currentStrip = (ImageLineInt) reader.readRow();
								writer.writeRow(currentStrip);
							}
							reader.end();
							writer.end();

						} catch (FileNotFoundException e) {
							e.printStackTrace();
							result = false;
						}
						// The item joins the main document only when every step succeeded and not
						// in share mode.
						if (mainDoc != null && result && !shareMode) {
							mainDoc.addItemDoc(itemDoc);						
							dataBaseHelper.updateMainDoc(mainDoc);
						}
						OpenHelperManager.releaseHelper();
						// Copied into a final local so the UI runnable can read the outcome.
						final boolean saved = result;
						uiHandler.post(new Runnable() {

							@Override
							public void run() {
								if (saved) {
									// Drops cached images for the stored document and its
									// thumbnail so the rewritten files are loaded afresh.
									ImageLoaderHolder.getInstance(BWModificationActivity.this).
										clearCache(itemDoc.getStorageDocName());
									ImageLoaderHolder.getInstance(BWModificationActivity.this).
										clearCache(itemDoc.getThumbnail());
									setResult(RESULT_OK);
								} else {
									Toast.makeText(BWModificationActivity.this,
											R.string.t_error_save_file, Toast.LENGTH_SHORT).show();
								}
								// Without a main document the activity just finishes; in share
								// mode the share screen gets the success flag, otherwise the main
								// screen opens on the document.
								if (mainDoc != null) {
									if (shareMode) {
										startActivity(ShareFaxActivity.newIntent(BWModificationActivity.this, saved));
									} else {
										startActivity(MainActivity.newIntent(BWModificationActivity.this,
												mainDoc, true, true));
									}
								}
								setBlockingProcess(false, null);
								finish();
							}});
					}
				}, "BWModification rotate");
				rotateThread.start();
				break;
			case R.id.btn_settings:
				// Only acts while the main view is visible, so pressing it again with the picker
				// open does nothing.
				if (mainImageView.getVisibility() == View.VISIBLE) {
					showAlternatives();
				}
				break;
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Returns to ModifyPictureActivity with the item's original storage path, leaving the
		// variant files and the item unsaved; the undo button uses this too.
		startActivity(ModifyPictureActivity.newIntent(this, mainDoc, itemDoc, itemDoc.getOriginalStoragePath(),
				fromCamera, fromOldMainDoc, shareMode));
		finish();
	}

	/**
	 * imageMatrix is the view's live transform; savedMatrix is its snapshot at the start of a
	 * gesture, which each move is applied to afresh.
	 */
	private Matrix imageMatrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private float[] matrixValues;
	
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private int touchMode = NONE;
	
	private PointF startPoint = new PointF();
	private PointF midPoint = new PointF();
	/**
	 * Finger distance when the second pointer went down, the base of the zoom ratio.
	 */
	private float spacing = 1f;
    
    private float[] pointerCoords = null;
    /**
     * Lower zoom bound, set when the first variant is shown; also the fallback scale when fitting
     * an image narrower than the view.
     */
    private float minScale;
    private int screenWidth, screenHeight;
    
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float scaleX, scaleY;
		float deltaX, deltaY;
		float skewX, skewY;
		float realSizeX, realSizeY;
		// The first touch fits the image just as the first click does.
		if (pendingFit) {
			mainImageView.setScaleType(ImageView.ScaleType.MATRIX);
			fitImageToView();
			pendingFit = false;
		}
		ImageView view = (ImageView) v;		
		
		// Masking drops the pointer index, so second-finger down and up events match the POINTER
		// cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				savedMatrix.set(imageMatrix);
				startPoint.set(event.getX(), event.getY());
				touchMode = DRAG;
				pointerCoords = null;
			break;
			// Zoom starts only when the fingers are more than 10 pixels apart; closer fingers
			// leave the gesture in DRAG mode.
			case MotionEvent.ACTION_POINTER_DOWN:
				spacing = calculateSpacing(event);
				if (spacing > 10f) {
					savedMatrix.set(imageMatrix);
					calculateMidpoint(midPoint, event);
					touchMode = ZOOM;
				}
				pointerCoords = new float[4];
				pointerCoords[0] = event.getX(0);
				pointerCoords[1] = event.getX(1);
				pointerCoords[2] = event.getY(0);
				pointerCoords[3] = event.getY(1);
			break;
			// On release the image is recentred if it is smaller than the view on at least one
			// side.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				final int bmpViewHeight = mainImageView.getHeight(),
						bmpViewWidth = mainImageView.getWidth();
				int bmpWidth, bmpHeight;
				
				imageMatrix.getValues(matrixValues);
				
				// Беру матрицу, вынимаю из неё значения - масштаб по каждой из осей.
				scaleX = matrixValues[Matrix.MSCALE_X];
				scaleY = matrixValues[Matrix.MSCALE_Y];

				bmpWidth = shownBitmap.getWidth();
				bmpHeight = shownBitmap.getHeight();
				float realMatrixWidth = scaleX * bmpWidth;
				float realMatrixHeight = scaleY * bmpHeight;
				if (realMatrixWidth < 0)
					realMatrixWidth = -realMatrixWidth;
				if (realMatrixHeight < 0)
					realMatrixHeight = -realMatrixHeight;
				// Half of the free space on each axis; for a 1080-wide view and an 800-wide image
				// this is 140, so the image is set from x 140 to 940.
				float xLength = (bmpViewWidth - realMatrixWidth) / 2;
				float yLength = (bmpViewHeight - realMatrixHeight) / 2;
				
				// Центрируем изображение только если оно меньше ImageView хотя бы по одной стороне
				if (realMatrixWidth == 0f || realMatrixHeight == 0f || 
						(realMatrixHeight >= bmpViewHeight && realMatrixWidth >= bmpViewWidth)) {
					imageMatrix.getValues(matrixValues);
					touchMode = NONE;
					pointerCoords = null;
					break;
				}
				// A 90 or 270 turn leaves both scale entries at zero, so the matrix is kept as is.
				if (scaleX == 0 || scaleY == 0) {
					imageMatrix.getValues(matrixValues);
					touchMode = NONE;
					pointerCoords = null;
					break;
				}
				// setRectToRect replaces the whole matrix with an axis-aligned fit of the bitmap
				// into dst, dropping the pan.
				if (scaleX > 0 && scaleY > 0) {
					if (xLength >= 0) {
						RectF dst = new RectF(xLength, yLength, realMatrixWidth + xLength, realMatrixHeight + yLength);
						RectF src = new RectF(0, 0, shownBitmap.getWidth(), shownBitmap.getHeight());
						imageMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
					} else {
						RectF dst = new RectF(xLength, yLength, realMatrixWidth - xLength, realMatrixHeight + yLength);
						RectF src = new RectF(0, 0, shownBitmap.getWidth(), shownBitmap.getHeight());
						imageMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
					}
				}
				// Negative scales mean a 180 turn; after the same fit, scaling by -1 about the
				// origin and shifting by the view size turns the image 180 degrees about the view
				// centre.
				if (scaleX < 0 && scaleY < 0) {
					if (xLength >= 0) {
						RectF dst = new RectF(xLength, yLength, realMatrixWidth + xLength, realMatrixHeight + yLength);
						RectF src = new RectF(0, 0, shownBitmap.getWidth(), shownBitmap.getHeight());
						imageMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
					} else {
						RectF dst = new RectF(xLength, yLength, realMatrixWidth - xLength, realMatrixHeight + yLength);
						RectF src = new RectF(0, 0, shownBitmap.getWidth(), shownBitmap.getHeight());
						imageMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
					}
					// Отзеркаливаем
					imageMatrix.postScale(-1, -1);
					imageMatrix.postTranslate(mainImageView.getWidth(), mainImageView.getHeight());
				}
				
				// Refreshes the cached values so later reads see the new matrix.
				imageMatrix.getValues(matrixValues);
				touchMode = NONE;
				pointerCoords = null;
			break;			
			case MotionEvent.ACTION_MOVE:
				// Помнит только старые значения, смещаемся относительно старой точки
				if (touchMode == DRAG) {
					imageMatrix.set(savedMatrix);
					deltaX = event.getX() - startPoint.x;
					deltaY = event.getY() - startPoint.y;
					imageMatrix.postTranslate(deltaX, deltaY);
				} else if (touchMode == ZOOM) {
					float newSpacing = calculateSpacing(event);
					if (newSpacing > 10f) {
						imageMatrix.set(savedMatrix);
						// The ratio scales the snapshot about the finger midpoint, for example
						// fingers moving from 200 to 300 pixels apart give 1.5.
						float scale = newSpacing / spacing;
						imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
					}
					imageMatrix.getValues(matrixValues);
					scaleX = matrixValues[Matrix.MSCALE_X];
					scaleY = matrixValues[Matrix.MSCALE_Y];
					skewX = matrixValues[Matrix.MSKEW_X];
					skewY = matrixValues[Matrix.MSKEW_Y];
					// Ограничиваем масштаб диапазоном от minScale до 2.5
					if (scaleX != 0 && scaleY != 0) {
						// For example a scale of 3.0 is multiplied by 2.5 / 3.0, leaving exactly
						// 2.5; the same factor on both axes keeps the aspect.
						if (scaleX > 0 && scaleY > 0) {
							if (scaleX <= minScale) {
								realSizeX = minScale;
								realSizeY = minScale;
								imageMatrix.postScale(realSizeX / scaleX, realSizeY / scaleY, midPoint.x, midPoint.y);
								imageMatrix.getValues(matrixValues);
							} else if (scaleX >= 2.5f) {
								realSizeX = 2.5f;
								realSizeY = 2.5f;
								imageMatrix.postScale(realSizeX / scaleX, realSizeY / scaleY, midPoint.x, midPoint.y);
								imageMatrix.getValues(matrixValues);
							}
							
						} else {
							// After a 180 turn both scale entries are negative, so their magnitude
							// is tested and restored.
							realSizeX = -scaleX;
							realSizeY = -scaleY;
							// Надо убедиться, что изображение не станет слишком маленьким...
							if (realSizeX <= minScale) {
								realSizeX = minScale;
								realSizeY = minScale;
								imageMatrix.postScale(realSizeX / -scaleX, realSizeY / -scaleY, midPoint.x, midPoint.y);
								imageMatrix.getValues(matrixValues);
							} else if (realSizeX >= 2.5f) {
								realSizeX = 2.5f;
								realSizeY = 2.5f;
								imageMatrix.postScale(realSizeX / -scaleX, realSizeY / -scaleY, midPoint.x, midPoint.y);
								imageMatrix.getValues(matrixValues);
							}
						}
					}
					// То же ограничение для повёрнутого изображения, где масштаб лежит в значениях скоса
					if (skewX != 0 && skewY != 0) {
						// After a -90 turn a scale s gives skewX = s and skewY = -s, so both
						// divisors equal s; after +90 the signs swap, which the else branch
						// mirrors.
						if (skewX > 0) {
							if (skewX <= minScale) {
								realSizeX = minScale;
								realSizeY = minScale;
								imageMatrix.postScale(realSizeX / skewX, realSizeY / -skewY, midPoint.x, midPoint.y);
								imageMatrix.getValues(matrixValues);
							} else if (skewX >= 2.5f) {
								realSizeX = 2.5f;
								realSizeY = 2.5f;
								imageMatrix.postScale(realSizeX / skewX, realSizeY / -skewY, midPoint.x, midPoint.y);
								imageMatrix.getValues(matrixValues);
							}
							
						} else {
							realSizeX = -skewX;
							realSizeY = -skewY;
							// Надо убедиться, что изображение не станет слишком маленьким...
							if (realSizeX <= minScale) {
								realSizeX = minScale;
								realSizeY = minScale;
								imageMatrix.postScale(realSizeX / -skewX, realSizeY / skewY, midPoint.x, midPoint.y);
								imageMatrix.getValues(matrixValues);
							} else if (realSizeX >= 2.5f) {
								realSizeX = 2.5f;
								realSizeY = 2.5f;
								imageMatrix.postScale(realSizeX / -skewX, realSizeY / skewY, midPoint.x, midPoint.y);
								imageMatrix.getValues(matrixValues);
							}
						}
					}
					
					Log.d("DEBUG", "Scale X: " + matrixValues[Matrix.MSCALE_X] + " Scale Y: " + matrixValues[Matrix.MSCALE_Y] + " Skew X: " + 
							matrixValues[Matrix.MSKEW_X] + " Skew Y: " + matrixValues[Matrix.MSKEW_Y]);
				}
				break;
		}

		// Applies the matrix on every event; returning true consumes the down event so the rest of
		// the gesture arrives here.
		view.setImageMatrix(imageMatrix);
		return true;
	}
	
	/**
	 * Distance between the first two pointers, for example offsets of 3 and 4 give 5; only called
	 * when two pointers are down.
	 */
	@SuppressLint("FloatMath")
	private float calculateSpacing(MotionEvent event) {
		float spacingX = event.getX(0) - event.getX(1);
		float spacingY = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(spacingX * spacingX + spacingY * spacingY);
	}
	
	/**
	 * Writes the average of the first two pointers' positions into the given point.
	 */
	private void calculateMidpoint(PointF vector, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		vector.set(x / 2, y / 2);
	}

	/**
	 * Turns about the view centre and adds the degrees to rotationAngle, which the save thread
	 * uses to turn the files.
	 */
	private void rotateImage(int degree) {
		imageMatrix.postRotate(degree, mainImageView.getWidth() / 2 , mainImageView.getHeight() / 2);
		if (pendingFit)
			fitAfterRotate(degree);
		mainImageView.setImageMatrix(imageMatrix);
		rotationAngle += degree;
	}
	
	/**
	 * Only handles 90, 270, 180 and -180; any other degree just refreshes matrixValues. It assumes
	 * unit scale, as the matrix holds only the turn at this point.
	 */
	private void fitAfterRotate(int degree) {
		imageMatrix.getValues(matrixValues);
		final int viewWidth, viewHeight;
		viewHeight = mainImageView.getHeight();
		viewWidth = mainImageView.getWidth();
		final int bmpWidth, bmpHeight;
		bmpWidth = shownBitmap.getWidth();
		bmpHeight = shownBitmap.getHeight();
		float scaleX, scaleY;
		float translateX, translateY;
		switch (degree) {
			case 90:
				// For example, with a 1000 x 1600 view and a 1200 x 800 bitmap, translateX sets
				// the turned image's right edge to 900, so its 800-pixel width spans 100 to 900,
				// and translateY puts its top at 200.
				translateX = viewWidth + 
						((bmpHeight - viewWidth) / 2f) - matrixValues[Matrix.MTRANS_X];
				translateY = ((viewHeight - bmpWidth) / 2f) - 
						matrixValues[Matrix.MTRANS_Y];
				imageMatrix.postTranslate(translateX, translateY);
			break;
			case 270:
				translateX = ((viewWidth - bmpHeight) / 2f) - 
						matrixValues[Matrix.MTRANS_X];
				translateY = bmpWidth + ((viewHeight - bmpWidth) / 2f) - 
						matrixValues[Matrix.MTRANS_Y];
				imageMatrix.postTranslate(translateX, translateY);
			break;
			case 180:
			case -180:
				// Shrinks the turned image to the view width when wider, otherwise uses minScale,
				// then shifts it back by the offsets left after the turn.
				scaleX = matrixValues[Matrix.MSCALE_X];
				scaleY = matrixValues[Matrix.MSCALE_Y];
				float realWidth = bmpWidth * Math.abs(scaleX);
				float realHeight = bmpHeight * Math.abs(scaleY);
				float scale;
				if (viewWidth < realWidth)
					scale = viewWidth / realWidth;
				else
					scale = minScale;
				imageMatrix.postScale(scale, scale);
				imageMatrix.getValues(matrixValues);
				float imgLeft = viewWidth - matrixValues[Matrix.MTRANS_X];
				float imgTop = viewHeight - matrixValues[Matrix.MTRANS_Y];
				realHeight = scale * realHeight;
				imgTop = imgTop - (viewHeight - realHeight) / 2;
				imageMatrix.postTranslate(Math.abs(imgLeft), Math.abs(imgTop));  
			break;
		}
		imageMatrix.getValues(matrixValues);
	}
	
	/**
	 * Sum of every degree passed to rotateImage, including initialRotation; it is never reset.
	 */
	private int rotationAngle;
	private Point screenSize;
	
	private int getRotationAngle() {
		return rotationAngle;
	}
	
	/**
	 * Scales the image to the view width when wider, else by minScale, then centres it; for
	 * example a 2048-wide bitmap in a 1080-wide view is scaled by about 0.527.
	 */
	private void fitImageToView() {
		imageMatrix.getValues(matrixValues);
		
		final int viewHeight, viewWidth;
		viewHeight = mainImageView.getHeight();
		viewWidth = mainImageView.getWidth();
		
		// В случае уже совершившихся преобразований вернёт значения, иначе 1f;
		float scaleX = matrixValues[Matrix.MSCALE_X];
		float scaleY = matrixValues[Matrix.MSCALE_Y];
		
		// Подгоняем только при положительном масштабе хотя бы по одной оси
		if (scaleX <= 0 && scaleY <= 0)
			return;
		
		float realWidth = shownBitmap.getWidth() * scaleX;
		float realHeight = shownBitmap.getHeight() * scaleY;
		float scale;
		if (viewWidth < realWidth)
			scale = viewWidth / realWidth;
		else
			scale = minScale;
		float leftMargin = (viewWidth - realWidth * scale) / 2;
		float topMargin = (viewHeight - realHeight * scale) / 2;
		imageMatrix.postScale(scale, scale);
		imageMatrix.postTranslate(Math.abs(leftMargin), Math.abs(topMargin));
		imageMatrix.getValues(matrixValues);
	}
	
	/**
	 * Largest decode bound for the main view, used for the initial load and when switching
	 * variants.
	 */
	private int MAX_RESOLUTION = 2048;
	private static final int ALTERNATIVES_COUNT = 5;
	/**
	 * Static and single-threaded, so processTask runs of all instances share one thread.
	 */
	private static final ExecutorService processExecutor = Executors.newSingleThreadExecutor();
	private Runnable processTask = new Runnable() {
		
		@Override
		public void run() {
			// Reads the source photo as a colour image and makes it gray in place before
			// thresholding.
			Mat src = Highgui.imread(imagePath);
			Imgproc.cvtColor(src, src, Imgproc.COLOR_BGR2GRAY);

			Mat raw = new Mat(new Size(src.cols(), src.rows()), CvType.CV_32F);
			// Variant 0: a pixel becomes white when it exceeds the mean of its 31 x 31
			// neighbourhood minus 10, otherwise black.
			Imgproc.adaptiveThreshold(src, raw, 255.0, Imgproc.ADAPTIVE_THRESH_MEAN_C,
					Imgproc.THRESH_BINARY, 31, 10);

			MatOfInt params = new MatOfInt(Imgcodecs.IMWRITE_PNG_BILEVEL, 1);
			if (!Highgui.imwrite(getAlternativePath(0), raw, params))
				Log.e(BWModificationActivity.class.getSimpleName(), "Error occured while trying to save BW image");
			
			for (int i = 1; i < ALTERNATIVES_COUNT; ++i) {
				// Fixed cut-off per variant, for example variant 4 makes pixels above 148 white
				// and the rest black.
				Imgproc.threshold(src, raw, 128 + thresholdValues[i], 255.0, Imgproc.THRESH_BINARY);
				if (!Highgui.imwrite(getAlternativePath(i), raw, params))
					Log.e(BWModificationActivity.class.getSimpleName(), "Error occured while trying to save BW image");
			}
			
			params.release();
			src.release();
			raw.release();
			// Thumbnails and variant 0 are decoded on the executor thread; only the view updates
			// are posted to the UI thread.
			for (int i = 0; i < ALTERNATIVES_COUNT; ++i)
				alternativeBitmaps[i] = loadThumbnail(i, null);
			
			shownBitmap = loadBitmap(0, null);
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					mainImageView.setImageBitmap(shownBitmap);
					final float bmpWidth, bmpHeight;
					bmpWidth = shownBitmap.getWidth();
					bmpHeight = shownBitmap.getHeight();
					/*
					 *  Начинаем расчёт нормального коэффициента. Так, требуется проверить, поместится ли изображение на экранах
					 */
					if (!(screenWidth >= shownBitmap.getWidth() && screenHeight >= shownBitmap.getHeight())) {
						float scaleX = (float) screenWidth / bmpWidth;
						float scaleY = (float) screenHeight / bmpHeight;
						minScale = Math.min(scaleY, scaleX) - 0.1f;
					}
					else
						minScale = 0.7f;
					setBlockingProcess(false, null);
					
					// Applies initialRotation 100 ms later; with zero the matrix is unchanged, and
					// while pendingFit is still set fitAfterRotate also runs.
					uiHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							rotateImage(initialRotation);
						}
					}, 100);
				}
				
			});
		}
	};
}
