/*
 * Runs a portrait camera screen that captures a photo, imports a gallery image, or queues a PDF
 * for rendering, and adds the result to the MainDoc passed in. onResume opens and configures the
 * camera. A tap on the shutter goes through focusAndCapture, onAutoFocus and pictureCallback, and
 * the photo is shown in the PHOTO_DONE state. OK then converts the JPEG bytes with OpenCV, stores
 * two file copies, records an ItemDoc and opens ModifyPictureActivity. Flash, picture-size, grid
 * and giro choices are written through AppPreferences, and state is saved in the bundle, so both
 * survive recreation. The camera is opened in each onResume and released in each onPause, so every
 * camera call assumes the activity is resumed.
 */
package ru.melvizo.photofax.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore.Images;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.highgui.Highgui;
import org.opencv.imgcodecs.Imgcodecs;

import ru.melvizo.photofax.R;
import ru.melvizo.photofax.adapter.CameraItemAdapter;
import ru.melvizo.photofax.adapter.StringArrayAdapter;
import ru.melvizo.photofax.controller.NotificationHelper;
import ru.melvizo.photofax.dao.ItemDoc;
import ru.melvizo.photofax.dao.ItemDoc.Type;
import ru.melvizo.photofax.dao.MainDoc;
import ru.melvizo.photofax.dialog.LoaderDialog;
import ru.melvizo.photofax.service.PdfRenderRequest;
import ru.melvizo.photofax.system.AppConstants;
import ru.melvizo.photofax.system.AppPreferences;
import ru.melvizo.photofax.system.DataBaseHelper;
import ru.melvizo.photofax.system.DeviceModels;
import ru.melvizo.photofax.system.PhotoFaxApplication;
import ru.melvizo.photofax.system.PhotoUtils;
import ru.melvizo.photofax.view.CustomCameraView;

/**
 * Registers itself as the autofocus, accelerometer, surface and click listener, so the camera,
 * sensor manager and views call back into this one instance.
 */
public class CameraActivity extends SherlockFragmentActivity implements AutoFocusCallback,
		SensorEventListener, SurfaceHolder.Callback, OnClickListener {

	static {
		// Tries to use the OpenCV native code packaged with the app first, and only falls back to
		// loading the shared library by name when that fails. Class loading fails if neither
		// works.
		if (!OpenCVLoader.initDebug()) {
			System.loadLibrary("opencv_java");
		}
	}

	/**
	 * Pairs each flash mode the UI offers with its selector drawable and with the
	 * Camera.Parameters string that collectFlashModes matches and the flash listener applies.
	 */
	public enum FlashMode {
		AUTO(R.drawable.sel_flash_auto, Camera.Parameters.FLASH_MODE_AUTO), ON(
				R.drawable.sel_flash_on, Camera.Parameters.FLASH_MODE_ON), OFF(
				R.drawable.sel_flash_off, Camera.Parameters.FLASH_MODE_OFF), TORCH(
				R.drawable.sel_flash_lamp, Camera.Parameters.FLASH_MODE_TORCH);

		private int iconRes;
		private String value;

		private FlashMode(int iconRes, String value) {
			this.iconRes = iconRes;
			this.value = value;
		}

		public int getIconRes() {
			return iconRes;
		}

		public String getValue() {
			return value;
		}
	}

	private static final String logTag = CameraActivity.class.getName();

	/**
	 * The keys are prefixed with the class name so they cannot collide with other entries in the
	 * same Bundle.
	 */
	private static final String KEY_CAMERA_STATE = logTag + "EXTRA_CAMERA_STATE";
	private static final String KEY_GIRO_VISIBLE = logTag + "EXTRA_GIRO_VISIBLE";
	private static final String KEY_GRID_VISIBLE = logTag + "EXTRA_GRID_VISIBLE";
	private static final String KEY_FLASH_MODE = logTag + "EXTRA_FLASH_MODE_I";
	private static final String KEY_PICTURE_SIZE = logTag + "EXTRA_PICTURE_SIZE_I";
	private static final String KEY_NOTIFICATION = logTag + "EXTRA_NOTIFICATION_KEY";
	private static final String KEY_NOTIFICATION_LAUNCH = logTag + "EXTRA_NOTIFICATION_LAUNCH";
	private static final String KEY_PHOTO_DATA = logTag + "EXTRA_PHOTO_DATA";

	/**
	 * The request codes let onActivityResult tell a picked image from a picked PDF.
	 */
	private static final int ACTIVITY_GET_PDF = 5542;
	private static final int ACTIVITY_GET_IMAGE = 5544;

	/**
	 * NONE is never shown; setCaptureState uses it as a reset value to force the VIEW_FINDER
	 * branch to run again.
	 */
	public static enum CaptureState {
		VIEW_FINDER, PHOTO_DONE, NONE
	};

	private Camera camera;
	private SensorManager sensorManager;
	/**
	 * captureState is the state currently applied to the views. displayState is the state to apply
	 * on the next onResume; it is read from the bundle or set to VIEW_FINDER in onCreate.
	 */
	private CaptureState captureState, displayState;
	private Handler handler;
	private Display display;
	private List<FlashMode> flashModes;
	private List<Camera.Size> pictureSizes;
	private MediaPlayer shutterPlayer;
	private Bitmap photoBitmap;
	private AppPreferences settings;
	/**
	 * These are indexes into pictureSizes and flashModes, the filtered lists the spinners show,
	 * and not into the camera's own supported lists.
	 */
	private int flashModeIndex, pictureSizeIndex;
	private boolean giroVisible, gridVisible;

	/**
	 * oldDoc is later read as editingMode. When it is true, cancelling or backing out leaves the
	 * document in the database.
	 */
	public static Intent createIntent(Context context, MainDoc mainDoc, boolean oldDoc) {
		Intent i = new Intent(context, CameraActivity.class);
		i.putExtra(AppConstants.MAINDOC_KEY, mainDoc);
		i.putExtra(ModifyPictureActivity.EXTRA_MAINDOC_OLD, oldDoc);
		return i;
	}

	private String deviceModel;
	/**
	 * Holds the JPEG bytes from the last capture until OK converts them, and it is saved in the
	 * bundle while a photo is shown.
	 */
	protected byte[] photoData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);

		// Compared against DeviceModels.DEVICE_MODELS in pictureCallback to decide whether a
		// progress dialog covers photo decoding.
		deviceModel = android.os.Build.MODEL;

		dbHelper = OpenHelperManager.getHelper(this, DataBaseHelper.class);
		settings = ((PhotoFaxApplication) getApplication()).getSettings();
		handler = new Handler();
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		display = getWindowManager().getDefaultDisplay();
		cameraView = (CustomCameraView) findViewById(R.id.cam_camera_view);
		cameraView.setSurfaceCallback(this);
		previewView = findViewById(R.id.cam_preview);
		bottomPanel = findViewById(R.id.bottom_panel);
		resolutionSpinner = (Spinner) findViewById(R.id.cam_resolution);
		flashSpinner = (Spinner) findViewById(R.id.cam_flash);
		flashDivider = findViewById(R.id.cam_flash_divider);
		resolutionDivider = findViewById(R.id.cam_resolution_divider);
		gridView = (ImageView) findViewById(R.id.cam_grid);
		giroView = (ImageView) findViewById(R.id.cam_giro);
		controlPanel = findViewById(R.id.control_panel);

		// Recreation restores the document, task bookkeeping, view state and photo bytes from the
		// bundle. A fresh start reads the document from the intent and the overlay, flash and size
		// choices from the stored settings.
		if (savedInstanceState != null) {
			mainDoc = (MainDoc) savedInstanceState
					.getSerializable(AppConstants.MAINDOC_KEY);
			editingMode = savedInstanceState.getBoolean(
					ModifyPictureActivity.EXTRA_MAINDOC_OLD, false);

			pendingTaskId = savedInstanceState.getInt(KEY_NOTIFICATION, 0);
			taskRunning = savedInstanceState.getBoolean(KEY_NOTIFICATION_LAUNCH, false);

			// Reverses the ordinal stored in onSaveInstanceState. The default 0 is VIEW_FINDER.
			displayState = CaptureState.values()[savedInstanceState
					.getInt(KEY_CAMERA_STATE, 0)];
			setGiroVisible(savedInstanceState.getBoolean(KEY_GIRO_VISIBLE));
			setGridVisible(savedInstanceState.getBoolean(KEY_GRID_VISIBLE));
			setFlashModeIndex(savedInstanceState.getInt(KEY_FLASH_MODE));
			setPictureSizeIndex(savedInstanceState.getInt(KEY_PICTURE_SIZE));
			photoData = savedInstanceState.getByteArray(KEY_PHOTO_DATA);
		} else {
			mainDoc = (MainDoc) getIntent().getSerializableExtra(AppConstants.MAINDOC_KEY);
			editingMode = getIntent().getBooleanExtra(ModifyPictureActivity.EXTRA_MAINDOC_OLD,
					false);

			displayState = CaptureState.VIEW_FINDER;
			setGiroVisible(settings.isGiroVisible());
			setGridVisible(settings.isGridVisible());
			setFlashModeIndex(settings.getFlashMode());
			setPictureSizeIndex(settings.getPictureSize());
		}

		// Applied after both branches so the overlays match whichever values were loaded.
		cameraView.setOverlaysVisible(giroVisible, gridVisible);

		gridView.setOnClickListener(this);
		giroView.setOnClickListener(this);

		// The grid and giro views are passed to setOnClickListener directly above, so all of these
		// buttons reach onClick.
		setClickListeners(this, R.id.cam_config, R.id.cam_take_pic, R.id.cam_cancel, R.id.cam_ok,
				R.id.cam_repeat, R.id.cam_image, R.id.cam_pdf);
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	protected void onResume() {
		super.onResume();

		// The receiver is active only between onResume and onPause, so a PDF result broadcast
		// while the activity is paused is not seen here.
		LocalBroadcastManager.getInstance(this).registerReceiver(taskReceiver,
				new IntentFilter(PdfRenderRequest.resultActionName));
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		try {
			// Camera.open() throws when the camera is busy and returns null when there is no
			// back-facing camera, so both cases lead to the message and finish() below.
			camera = Camera.open();
		} catch (RuntimeException ex) {
			// Another app holds the camera.
			ex.printStackTrace();
			camera = null;
		}
		if (camera == null) {
			showMessage(R.string.t_no_camera);
			finish();
			return;
		} else {
			// Turns the landscape sensor output upright for this portrait layout. The captured
			// JPEG is not rotated by this, which is why pictureCallback and the OK handler rotate
			// by 90 themselves.
			camera.setDisplayOrientation(90);
			// The built-in shutter sound is turned off where the device allows it, because the
			// ShutterCallback in onAutoFocus plays its own click.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				// disable shutter sound on Jelly Bean
				android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
				android.hardware.Camera.getCameraInfo(0, cameraInfo);
				if (cameraInfo.canDisableShutterSound) {
					camera.enableShutterSound(false);
				}
			}

			// setupFlash and setupPictureSize only change this Parameters object and the spinners.
			// Nothing reaches the camera until setParameters below.
			Parameters parameters = camera.getParameters();
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			setupFlash(parameters);
			setupPictureSize(parameters);
			camera.setParameters(parameters);

			try {
				camera.setPreviewDisplay(cameraView.getSurfaceView().getHolder());
			} catch (IOException ex) {
				ex.printStackTrace();
			} catch (RuntimeException ex) {
				ex.printStackTrace();
				showMessage(R.string.t_error_camera_open);
			}

			// In a recreated activity captureState starts null, so this applies the restored
			// state. On a plain resume the two states already match and nothing changes here; the
			// preview is then restarted by setupFlash, setupPictureSize or surfaceCreated.
			setCaptureState(displayState);
			if (displayState == CaptureState.PHOTO_DONE) {
				cameraView.setPicture(photoBitmap);
			}
		}

		// size the preview to the camera aspect ratio and center it below the action bar
		float previewAspect = (float) camera.getParameters().getPreviewSize().width
				/ camera.getParameters().getPreviewSize().height;
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		int previewWidth = screenWidth;
		// The preview is rotated, so its on-screen height is the screen width times the sensor
		// aspect. For example, a 1280x960 preview gives 1.333, and a 720-pixel-wide screen gives a
		// view of 720x960.
		int previewHeight = (int) (screenWidth * previewAspect);

		// Centers the preview in the space left under the action bar. With a 1280-pixel screen, a
		// 960-pixel preview and a 96-pixel bar, the margin is (1280-960-96)/2 = 112. A negative
		// result is clamped to 0, so a tall preview starts right under the bar.
		int marginTop = (screenHeight
				- previewHeight - getResources()
				.getDimensionPixelSize(R.dimen.abs__action_bar_default_height)) / 2;
		if (marginTop < 0) {
			marginTop = 0;
		}

		RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(
				previewWidth, previewHeight);
		layoutparams.setMargins(0, marginTop, 0, 0);
		cameraView.setLayoutParams(layoutparams);
	}

	@Override
	protected void onPause() {
		// Also drops the PDF task progress display, so a resumed activity no longer treats a
		// render as running.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(taskReceiver);
		if (taskRunning) {
			showProgress(false);
			taskRunning = false;
		}
		if (camera != null) {
			// Releases the camera so other apps can open it. onResume opens it again. A picture
			// being taken is dropped with it.
			camera.release();
			// The flag is cleared here because, once the camera is released, onPictureTaken will
			// not come to clear it. The accelerometer listener is also stopped only when a camera
			// was open.
			takingPicture = false;
			sensorManager.unregisterListener(this);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The preview bitmap is owned by this activity and recycled here. Each new capture also
		// recycles the previous one in pictureCallback.
		super.onDestroy();
		if (photoBitmap != null && !photoBitmap.isRecycled()) {
			photoBitmap.recycle();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable(AppConstants.MAINDOC_KEY, mainDoc);
		outState.putBoolean(ModifyPictureActivity.EXTRA_MAINDOC_OLD, editingMode);

		outState.putInt(KEY_NOTIFICATION, pendingTaskId);
		outState.putBoolean(KEY_NOTIFICATION_LAUNCH, taskRunning);

		// captureState is dereferenced here, so it must have been set by onResume before the state
		// is saved.
		outState.putInt(KEY_CAMERA_STATE, captureState.ordinal());
		outState.putBoolean(KEY_GIRO_VISIBLE, giroVisible);
		outState.putBoolean(KEY_GRID_VISIBLE, gridVisible);
		outState.putInt(KEY_FLASH_MODE, flashModeIndex);
		outState.putInt(KEY_PICTURE_SIZE, pictureSizeIndex);
		// The taken photo's JPEG bytes, which the OK button needs.
		if (captureState == CaptureState.PHOTO_DONE) {
			outState.putByteArray(KEY_PHOTO_DATA, photoData);
		}
	}

	/**
	 * Only a real state change does anything. For VIEW_FINDER the preview restarts only when the
	 * surface is visible. When the PDF path has left it INVISIBLE, the surface is shown again,
	 * captureState is reset to NONE, and the method calls itself so the visible-surface branch
	 * runs.
	 */
	private void setCaptureState(CaptureState nextState) {
		if (nextState != captureState) {
			captureState = nextState;
			displayState = nextState;

			switch (captureState) {
				case VIEW_FINDER:
					previewView.setVisibility(View.GONE);
					bottomPanel.setVisibility(View.VISIBLE);
					cameraView.showViewFinder();
					if (cameraView.getSurfaceView().getVisibility() == View.VISIBLE) {
						try {
							camera.startPreview();
						} catch (RuntimeException ex) {
							ex.printStackTrace();
							showMessage(R.string.t_error_camera_open);
						}
					} else if (cameraView.getSurfaceView().getVisibility() == View.INVISIBLE) {
						cameraView.getSurfaceView().setVisibility(View.VISIBLE);
						captureState = CaptureState.NONE;
						setCaptureState(nextState);
					}
					break;

				// Shows the photo preview and hides both the capture buttons and the settings
				// panel, so the menu key and onBackPressed act on the preview instead.
				case PHOTO_DONE:
					bottomPanel.setVisibility(View.GONE);
					previewView.setVisibility(View.VISIBLE);
					if (controlPanel.getVisibility() == View.VISIBLE) {
						controlPanel.setVisibility(View.GONE);
					}
					cameraView.showPhoto();
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Plays the click only when the system stream is not muted. The player is created on first use
	 * and kept, and MediaPlayer.create may return null when the file cannot be opened, which the
	 * second check handles.
	 */
	public void playShutterSound() {
		AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_SYSTEM);
		if (streamVolume != 0) {
			if (shutterPlayer == null) {
				shutterPlayer = MediaPlayer.create(this,
						Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
			}
			if (shutterPlayer != null) {
				shutterPlayer.setVolume(streamVolume, streamVolume);
				shutterPlayer.start();
			}
		}
	}

	/**
	 * Reads the file path from the first row of the "_data" column of a media content URI. The OK
	 * handler uses it to find the file that insertImage created.
	 */
	private String getPathFromUri(Uri uri) {
		Cursor cursor = managedQuery(uri, new String[] { "_data" }, null, null, null);
		int columnIndex = cursor.getColumnIndexOrThrow("_data");
		cursor.moveToFirst();
		return cursor.getString(columnIndex);
	}

	/**
	 * Receives the JPEG from takePicture. It builds a rotated preview bitmap on a worker thread
	 * while keeping the raw bytes in photoData for OK.
	 */
	private PictureCallback pictureCallback = new PictureCallback() {

		@Override
		public void onPictureTaken(final byte[] data, Camera camera) {
			// Clearing the flag here lets the next shutter tap through focusAndCapture.
			takingPicture = false;
			if (data != null) {
				// The first pass only reads the image size into outWidth and outHeight. The second
				// decode, on the worker thread, uses inSampleSize.
				final Options options = new Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, options);
				options.inJustDecodeBounds = false;
				options.inSampleSize = 1;
				int width = options.outWidth;
				int height = options.outHeight;

				// The photo is landscape and the screen is portrait, so the photo width is
				// compared with the display height. For example, a 3264x2448 photo on a 720x1280
				// display gives halves of 1632 > 1280 and 1224 > 720, so it is decoded at half
				// size with inSampleSize 2.
				if (width >> 1 > display.getHeight() && height >> 1 > display.getWidth()) {
					width = width >> 1;
					height = height >> 1;
					options.inSampleSize = options.inSampleSize << 1;
				}

				// Caps the sample size at 4.
				if (options.inSampleSize > 4) {
					options.inSampleSize = 4;
				}

				if (photoBitmap != null && !photoBitmap.isRecycled()) {
					photoBitmap.recycle();
				}
				// On the listed device models a progress dialog covers the decode, and the bitmap
				// is handed to cameraView only after the worker finishes.
				if (PhotoUtils.arrayContains(DeviceModels.DEVICE_MODELS, deviceModel)) {
					showProgress(true);
				}

				// Decoding and rotating a full photo is too slow for the UI thread. photoBitmap is
				// assigned from this worker, and any view update is posted back through handler.
				new Thread(new Runnable() {

					@Override
					public void run() {
						Bitmap bmp = BitmapFactory
								.decodeByteArray(data, 0, data.length, options);
						Matrix m = new Matrix();
						m.postRotate(90);
						photoBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
								bmp.getHeight(), m, true);
						bmp.recycle();
						if (PhotoUtils.arrayContains(DeviceModels.DEVICE_MODELS, deviceModel)) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									cameraView.setPicture(photoBitmap);
									showProgress(false);
								}
							});
						}
					}
				}).start();

				// Runs right away on the callback thread, without waiting for the worker, so the
				// preview layout switches at once and OK can use the bytes.
				photoData = data;
				setCaptureState(CaptureState.PHOTO_DONE);
			}
		}
	};

	@Override
	public void onClick(View v) {
		// The image and PDF buttons open a content picker, and their result arrives in
		// onActivityResult with the matching request code.
		switch (v.getId()) {
			case R.id.cam_config:
				toggleControls();
				break;

			case R.id.cam_image: {
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, ACTIVITY_GET_IMAGE);
			}
				break;
			case R.id.cam_pdf: {
				Intent target = new Intent();
				target.setType("application/pdf");
				target.setAction(Intent.ACTION_GET_CONTENT);
				Intent intent = Intent.createChooser(target, getString(R.string.pick_pdf));
				startActivityForResult(intent, ACTIVITY_GET_PDF);
			}
				break;
			case R.id.cam_take_pic:
				focusAndCapture();
				break;
			case R.id.cam_grid:
				setGridVisible(cameraView.toggleGrid());
				break;
			case R.id.cam_giro:
				setGiroVisible(cameraView.toggleGiro());
				break;
			// Cancel deletes a new document from the database before leaving. An edited document
			// is kept, as discardDocument shows.
			case R.id.cam_cancel:
				discardDocument();
				finish();
				break;
			// Retake discards nothing; photoData is simply replaced by the next capture.
			case R.id.cam_repeat:
				setCaptureState(CaptureState.VIEW_FINDER);
				break;
			// Saving runs on a worker thread. Whether it succeeds or fails, the progress dialog is
			// hidden and the activity finishes at the end of run().
			case R.id.cam_ok:
				showProgress(true);
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							// The millisecond clock gives the gallery entry a distinct title for
							// each save.
							String title = "PhotoFax" + System.currentTimeMillis();
							// A 1xN single-channel byte matrix wraps the encoded JPEG so imdecode
							// can read it.
							Mat rawMatImage = new Mat(1, photoData.length,
									CvType.CV_8UC1);
							rawMatImage.put(0, 0, photoData);
							// imdecode turns the JPEG back into pixels, and rotateMat turns them
							// upright to match the portrait preview.
							Mat matImage = Highgui.imdecode(rawMatImage, Imgcodecs.IMREAD_COLOR);
							PhotoUtils.rotateMat(matImage, 90);
							String fileName = PhotoUtils.getPhotoFaxDir(CameraActivity.this)
									+ "/tmp_camera_img.png";
							// The rotated image is written as PNG to one fixed temporary name in
							// the app directory, so each save overwrites the last.
							Highgui.imwrite(fileName, matImage);
							rawMatImage.release();
							matImage.release();
							// The native matrices are released and the byte array dropped once the
							// PNG exists, so the bytes are not kept through the slower steps that
							// follow.
							photoData = null;
							try {
								// If insertImage yields null, the NullPointerException is caught
								// below and the save error is shown.
								Uri uri = Uri.parse(Images.Media.insertImage(
										getContentResolver(),
										fileName, title,
										getString(R.string.pic_description)));

								// insertImage copies the PNG into the media store, and the path of
								// that copy is read back as the source for the two app copies.
								String selectedImagePath = getPathFromUri(uri);
								// Two files are made: the working copy that ModifyPictureActivity
								// edits, and an untouched original whose path is stored as the
								// original storage path.
								String toStorageFileName = PhotoUtils.getPhotoFaxDir(CameraActivity.this)
										+ PhotoUtils.generatePictureFileName();
								String toOriginalStorageFileName = PhotoUtils.getPhotoFaxDir(CameraActivity.this)
										+ PhotoUtils.generatePictureFileName();

								if (PhotoUtils.copyFileToDestinations(selectedImagePath,
										toStorageFileName, toOriginalStorageFileName)) {
									final ItemDoc doc = new ItemDoc(toStorageFileName, mainDoc);
									doc.setOriginalStoragePath(toOriginalStorageFileName);
									// The new page goes at the end. With three pages already in
									// the list it gets position 3, and the document is then saved
									// through dbHelper.
									doc.setPosition(mainDoc.getDocsList().size());
									mainDoc.addItemDoc(doc);
									dbHelper.updateMainDoc(mainDoc);

									startActivity(ModifyPictureActivity.newIntent(
											CameraActivity.this,
											mainDoc,
											doc,
											toStorageFileName,
											true,
											editingMode,
											false));
								} else {
									showMessage(R.string.t_error_reading_file);
								}
							} catch (NullPointerException ex) {
								showMessage(R.string.t_error_save_file);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							handler.post(new Runnable() {

								@Override
								public void run() {
									showMessage(R.string.t_error_save_file);
								}
							});
						}
						// This runs after both the success and the error paths, so the activity
						// always closes once the save attempt ends.
						showProgress(false);
						finish();
					}
				}).start();
				break;
		}
	}

	/**
	 * A spinner position is an index into flashModes. The index is stored through settings, and
	 * the preview is restarted only in viewfinder mode.
	 */
	private AdapterView.OnItemSelectedListener flashSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			setFlashModeIndex(position);
			Parameters parameters = camera.getParameters();
			parameters.setFlashMode(flashModes.get(position).getValue());
			camera.setParameters(parameters);
			if (captureState == CaptureState.VIEW_FINDER) {
				try {
					camera.startPreview();
				} catch (RuntimeException ex) {
					ex.printStackTrace();
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * A spinner position is an index into pictureSizes. A camera rejection of the size is only
	 * logged, and the preview restart still runs.
	 */
	private AdapterView.OnItemSelectedListener sizeSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			try {
				setPictureSizeIndex(position);
				Parameters params = camera.getParameters();
				params.setPictureSize(pictureSizes.get(position).width,
						pictureSizes.get(position).height);
				camera.setParameters(params);
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			}
			if (captureState == CaptureState.VIEW_FINDER) {
				try {
					camera.startPreview();
				} catch (RuntimeException ex) {
					ex.printStackTrace();
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * The field keeps the value that settings returns, not the argument, and the icon follows that
	 * value. setGridVisible below works the same way.
	 */
	private void setGiroVisible(boolean visible) {
		giroVisible = settings.setGiroVisible(visible);
		giroView.setImageResource(giroVisible ? R.drawable.sel_giro_on : R.drawable.sel_giro_off);
	}

	private void setGridVisible(boolean visible) {
		gridVisible = settings.setGridVisible(visible);
		gridView.setImageResource(gridVisible ? R.drawable.sel_grid_on : R.drawable.sel_grid_off);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key opens the settings panel only while the capture buttons are showing.
		// Otherwise it gets the default handling.
		if (keyCode != KeyEvent.KEYCODE_MENU || bottomPanel.getVisibility() != View.VISIBLE) {
			return super.onKeyDown(keyCode, event);
		}
		toggleControls();
		return true;
	}

	private void toggleControls() {
		if (controlPanel.getVisibility() == View.VISIBLE) {
			controlPanel.setVisibility(View.GONE);
		} else {
			controlPanel.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker leaves the activity as it was.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ACTIVITY_GET_IMAGE:
				showProgress(true);

				new Thread(new Runnable() {

					@Override
					public void run() {
						String selectedImagePath;
						// Content URIs need resolving to a file path. A path containing "http" is
						// first downloaded to a temp file, and a path without an accepted
						// extension is treated as unreadable. Other URIs are read straight from
						// the intent.
						if (data.getData().toString().startsWith("content")) {
							selectedImagePath = PhotoUtils.getPathFromIntent(data, CameraActivity.this);
							if (selectedImagePath != null
									&& selectedImagePath.contains("http")) {
								selectedImagePath = PhotoUtils.downloadToTempFile(
										CameraActivity.this, selectedImagePath);
							}
							if (!PhotoUtils.hasValidExtension(selectedImagePath, true)) {
								selectedImagePath = null;
							}
						} else {
							selectedImagePath = PhotoUtils.getImagePathFromIntent(data);
						}

						if (selectedImagePath != null) {
							String toStorageFileName = PhotoUtils.getPhotoFaxDir(CameraActivity.this)
									+ PhotoUtils.generatePictureFileName();
							String toOriginalStorageFileName = PhotoUtils.getPhotoFaxDir(CameraActivity.this)
									+ PhotoUtils.generatePictureFileName();

							// As with a photo, a working copy and an original copy are made, and
							// the new page is recorded by createItemDoc before the editor opens.
							if (PhotoUtils.copyFileToDestinations(selectedImagePath,
									toStorageFileName, toOriginalStorageFileName)) {
								final ItemDoc doc = createItemDoc(mainDoc, toStorageFileName,
										toOriginalStorageFileName, Type.PICTURE);
								// The editor gets the picked source path, not the stored copy. The
								// start is posted to the UI thread, while finish() is called from
								// the worker.
								final String pickedPath = selectedImagePath;
								handler.post(new Runnable() {

									@Override
									public void run() {
										startActivity(ModifyPictureActivity
												.newIntent(CameraActivity.this,
														mainDoc, doc,
														pickedPath,
														true, editingMode, false));
									}
								});
								finish();
							} else {
								showMessage(R.string.t_error_reading_file);
							}
						} else {
							showMessage(R.string.t_error_reading_file);
						}
					}
				}).start();
				break;

			case ACTIVITY_GET_PDF:
				// The PDF is not converted here. The screen switches to PHOTO_DONE with the
				// surface hidden and a progress dialog, and waits for taskReceiver. Returning to
				// the viewfinder shows the surface again in setCaptureState.
				String pdfPath = PhotoUtils.getPdfPathFromIntent(data, this);
				if (pdfPath != null) {
					showMessage(R.string.work_in_service_start_doc);
					showProgress(true);
					setCaptureState(CaptureState.PHOTO_DONE);
					cameraView.getSurfaceView().setVisibility(View.INVISIBLE);
					taskRunning = true;
					// The returned id is kept so taskReceiver can cancel the matching
					// notification, and it is saved in the bundle with taskRunning.
					pendingTaskId = new PdfRenderRequest(this, mainDoc, pdfPath, true, true)
							.startRendering();
				} else {
					showMessage(R.string.t_error_reading_file);
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Appends the page at the next position of mainDoc and saves the document at once, so the page
	 * exists in the database before the editor opens.
	 */
	private ItemDoc createItemDoc(MainDoc mainDoc, String selectedImagePath,
			String toOriginalStorageFileName, Type type) {
		final ItemDoc doc = new ItemDoc(selectedImagePath, mainDoc);
		doc.setPosition(mainDoc.getDocsList().size());
		doc.setType(type);
		doc.setOriginalStoragePath(toOriginalStorageFileName);
		mainDoc.addItemDoc(doc);
		dbHelper.updateMainDoc(mainDoc);
		return doc;
	}

	/**
	 * The first call builds the filtered size list and the spinner. Later resumes find the adapter
	 * already set and only reapply the saved index to the new Parameters.
	 */
	private void setupPictureSize(Parameters parameters) {
		if (resolutionSpinner.getAdapter() != null) {
			parameters.setPictureSize(pictureSizes.get(pictureSizeIndex).width,
					pictureSizes.get(pictureSizeIndex).height);
			resolutionSpinner.setSelection(pictureSizeIndex, true);
			try {
				camera.startPreview();
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			}
		} else {
			List<Camera.Size> supportedSizes = parameters.getSupportedPictureSizes();
			// With no list, or with a single size, there is nothing to choose, so the spinner and
			// its divider are hidden and pictureSizes stays unset.
			if (supportedSizes == null || supportedSizes.isEmpty() || supportedSizes.size() == 1) {
				resolutionSpinner.setVisibility(View.GONE);
				resolutionDivider.setVisibility(View.GONE);
			} else {
				resolutionSpinner.setVisibility(View.VISIBLE);
				pictureSizes = new ArrayList<Camera.Size>();
				int defaultImageSelection = -1;
				int previousArea = 0;
				int i = 0;
				// keep up to six sizes of at least one megapixel with a ratio near 4:3
				for (Camera.Size pictureSize : supportedSizes) {
					float ratio = (float) pictureSize.width / pictureSize.height;
					// For example, 2592x1944 (ratio 1.33, 5.0 MP) is kept, 1920x1080 (ratio 1.78)
					// is rejected, and 1024x768 (0.79 MP) is rejected.
					if (ratio > 1.18f && ratio < 1.48f && pictureSize.height * pictureSize.width >= 1000000) {
						pictureSizes.add(pictureSize);
						int possibleArea = pictureSize.height * pictureSize.width;
						// Tracks the largest kept area as the fallback selection when no saved
						// index applies.
						if (possibleArea > previousArea) {
							previousArea = possibleArea;
							defaultImageSelection = i;
						}
						// i counts kept sizes only, so defaultImageSelection indexes pictureSizes
						// and not supportedSizes.
						i++;
					}
					// The check follows each size, so the loop stops right after the sixth size is
					// kept.
					if (pictureSizes.size() > 5) {
						break;
					}
				}
				String[] sizes = new String[pictureSizes.size()];
				for (i = 0; i < pictureSizes.size(); i++) {
					sizes[i] = pictureSizes.get(i).width + "x"
							+ pictureSizes.get(i).height;
				}
				resolutionSpinner.setAdapter(new StringArrayAdapter(this, sizes));
				resolutionSpinner.setOnItemSelectedListener(sizeSelectedListener);
				if (pictureSizes.size() > 0) {
					// A saved index wins, then the largest kept size, then the last one. When no
					// size passes the filter the spinner is shown empty and the camera keeps its
					// current picture size.
					if (pictureSizeIndex >= 0) {
						parameters.setPictureSize(pictureSizes.get(pictureSizeIndex).width,
								pictureSizes.get(pictureSizeIndex).height);
						resolutionSpinner.setSelection(pictureSizeIndex, true);
					} else if (defaultImageSelection != -1) {
						parameters.setPictureSize(
								pictureSizes.get(defaultImageSelection).width,
								pictureSizes.get(defaultImageSelection).height);
						resolutionSpinner.setSelection(defaultImageSelection, true);
					} else {
						parameters.setPictureSize(
								pictureSizes.get((pictureSizes.size() - 1)).width,
								pictureSizes.get((pictureSizes.size() - 1)).height);
						resolutionSpinner.setSelection(sizes.length - 1);
					}
				}
			}
		}
	}

	/**
	 * Stores the index through settings and keeps whatever value settings returns.
	 */
	private void setPictureSizeIndex(int index) {
		pictureSizeIndex = settings.setPictureSize(index);
	}

	/**
	 * Like setupPictureSize, the first call builds the mode list and spinner, and later resumes
	 * only reapply flashModeIndex.
	 */
	private void setupFlash(Parameters parameters) {
		if (flashSpinner.getAdapter() != null) {
			parameters.setFlashMode(flashModes.get(flashModeIndex).getValue());
			flashSpinner.setSelection(flashModeIndex, true);
			try {
				camera.startPreview();
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			}
		} else {
			// When the camera reports no flash modes, or none that FlashMode knows, the spinner
			// and divider are hidden.
			collectFlashModes(parameters.getSupportedFlashModes());
			if (flashModes != null && !flashModes.isEmpty()) {
				flashSpinner.setVisibility(View.VISIBLE);
				flashSpinner.setAdapter(new CameraItemAdapter(this, flashModes));
				flashSpinner.setOnItemSelectedListener(flashSelectedListener);
				if (flashModeIndex >= 0) {
					parameters.setFlashMode(flashModes.get(flashModeIndex).getValue());
					flashSpinner.setSelection(flashModeIndex, true);
				}
			} else {
				flashSpinner.setVisibility(View.GONE);
				flashDivider.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Keeps only the camera modes that FlashMode knows, compared without case, in the camera's own
	 * order, so spinner positions match list indexes. A null input leaves flashModes unchanged.
	 */
	private void collectFlashModes(List<String> supportedModes) {
		if (supportedModes != null) {
			flashModes = new ArrayList<CameraActivity.FlashMode>();
			for (String item : supportedModes) {
				if (item.equalsIgnoreCase(FlashMode.AUTO.getValue())) {
					flashModes.add(FlashMode.AUTO);
				} else if (item.equalsIgnoreCase(FlashMode.ON.getValue())) {
					flashModes.add(FlashMode.ON);
				} else if (item.equalsIgnoreCase(FlashMode.OFF.getValue())) {
					flashModes.add(FlashMode.OFF);
				} else if (item.equalsIgnoreCase(FlashMode.TORCH.getValue())) {
					flashModes.add(FlashMode.TORCH);
				}
			}
		}
	}

	private void focusAndCapture() {
		// A tap while a picture is being taken is ignored: a second takePicture would throw.
		if (takingPicture) {
			return;
		}
		// The flag is set before autoFocus so a second tap is dropped at once. It is cleared when
		// the autofocus call throws, in onPictureTaken, or in onPause.
		takingPicture = true;
		try {
			camera.autoFocus(this);
		} catch (Exception ex) {
			ex.printStackTrace();
			takingPicture = false;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(logTag, "Surface Changed");
	}

	/**
	 * On a resume the surface may be created after onResume, so the preview is attached and, in
	 * viewfinder mode, started here as well.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(logTag, "Surface Created");
		try {
			camera.setPreviewDisplay(holder);
			if (captureState == CaptureState.VIEW_FINDER) {
				camera.startPreview();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (RuntimeException ex) {
			ex.printStackTrace();
			showMessage(R.string.t_error_camera_open);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(logTag, "Surface Destroied");
	}

	@Override
	public synchronized void onAutoFocus(boolean success, Camera cam) {
		notify();
		camera.takePicture(new ShutterCallback() {
			@Override
			public void onShutter() {
				playShutterSound();
			}
		}, null, pictureCallback);
	}

	private void setFlashModeIndex(int modeIndex) {
		flashModeIndex = settings.setFlashMode(modeIndex);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Passes the raw accelerometer axes to the camera view, which uses them for its giro overlay.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		cameraView.setAcceleration(x, y, z);
	}

	/**
	 * Assigns one listener to each view id. Every id must exist in the current layout, because
	 * findViewById returning null would throw here.
	 */
	public void setClickListeners(OnClickListener listener, int... ids) {
		for (int id : ids) {
			findViewById(id).setOnClickListener(listener);
		}
	}

	/**
	 * pendingTaskId and taskRunning track the PDF render, and takingPicture guards against
	 * overlapping captures.
	 */
	private int pendingTaskId;
	private boolean editingMode, taskRunning, takingPicture;
	private MainDoc mainDoc;
	private DataBaseHelper dbHelper;
	private LoaderDialog progressDialog;
	private CustomCameraView cameraView;
	private View bottomPanel, controlPanel;
	private Spinner resolutionSpinner, flashSpinner;
	private ImageView gridView, giroView;
	private View previewView, flashDivider, resolutionDivider;

	/**
	 * Posts to the UI thread so worker threads can call it. The dialog is created lazily and
	 * dropped on dismiss, so the next show builds a new one.
	 */
	public void showProgress(final boolean show) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (show) {
					if (progressDialog == null) {
						progressDialog = new LoaderDialog();
					}
					progressDialog.showDialog(getSupportFragmentManager());
				} else if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});
	}

	/**
	 * Only a document created for this screen is cleared. An existing document opened for editing
	 * keeps its data.
	 */
	private void discardDocument() {
		if (mainDoc != null && !editingMode) {
			dbHelper.clearMainDoc(mainDoc);
		}
	}

	/**
	 * Back closes the settings panel first, then leaves the photo preview for the viewfinder, and
	 * only then discards a new document and leaves.
	 */
	@Override
	public void onBackPressed() {
		if (controlPanel.getVisibility() == View.VISIBLE) {
			controlPanel.setVisibility(View.GONE);
		} else {
			if (previewView.getVisibility() == View.VISIBLE) {
				setCaptureState(CaptureState.VIEW_FINDER);
			} else {
				discardDocument();
				super.onBackPressed();
			}
		}
	}

	private void showToast(final String message) {
		// messages are also requested from worker threads
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(CameraActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Resolves the string on the calling thread, and showToast moves the display to the UI thread.
	 */
	private void showMessage(int id) {
		showToast(getString(id));
	}

	/**
	 * Handles the render result: it stores the resulting database id on mainDoc, clears the task
	 * notification and progress, and opens MainActivity in place of this screen.
	 */
	protected BroadcastReceiver taskReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (PdfRenderRequest.resultActionName.equals(intent.getAction())) {
				PdfRenderRequest req = (PdfRenderRequest) intent
						.getSerializableExtra("com.v2soft.AndLib.dataproviders.TASK");
				// The task's result is unboxed as the id of the rendered MainDoc.
				int mainDocId = (Integer) req.getResult();
				mainDoc.setDBId(mainDocId);
				taskRunning = false;
				NotificationHelper.getInstance(CameraActivity.this).cancel(pendingTaskId);
				pendingTaskId = 0;
				showProgress(false);
				startActivity(MainActivity.newIntent(CameraActivity.this, mainDoc, true, true));
				finish();
			}
		}
	};

}
