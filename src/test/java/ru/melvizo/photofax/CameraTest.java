/*
 * Robolectric tests of CameraActivity. They cover how it is started from the document list and
 * from a document, taking and retaking a photo, and the page and document it stores. They also
 * cover the flash, size and overlay controls with their saved choices, picking an image or a PDF,
 * and leaving without saving. A Camera shadow, JpegCamera, hands over a JPEG built in the test,
 * and a small ContentProvider under the media authority keeps inserted images as files in a
 * temporary folder. The shadows' static fields are reset in setUpDevice because they outlive each
 * test.
 */
package ru.melvizo.photofax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.melvizo.photofax.activity.CameraActivity;
import ru.melvizo.photofax.activity.MainActivity;
import ru.melvizo.photofax.activity.ModifyPictureActivity;
import ru.melvizo.photofax.adapter.CameraItemAdapter;
import ru.melvizo.photofax.adapter.StringArrayAdapter;
import ru.melvizo.photofax.dao.ItemDoc;
import ru.melvizo.photofax.dao.MainDoc;
import ru.melvizo.photofax.system.AppConstants;
import ru.melvizo.photofax.system.DataBaseHelper;
import ru.melvizo.photofax.system.PhotoUtils;
import ru.melvizo.photofax.view.AutoResizeTextView;
import ru.melvizo.photofax.view.CustomCameraView;
import ru.melvizo.photofax.view.FlashModeView;

/**
 * Issue 6: the camera screen, on a stand-in camera that hands a JPEG made here to the picture callback.
 * A @Config with shadows only keeps the sandbox of the other tests (seen: same class loader, OpenCV loaded once).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraTest.JpegCamera.class)
public class CameraTest extends AppTestBase {

    /**
     * Stand-in for the device's camera: the picture is the JPEG the test made. It can be held by another
     * app, or hold the picture back (a capture in progress, during which takePicture throws as a device's does).
     */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Static because Robolectric builds the shadow itself. setUpDevice resets all of these
         * before every test.
         */
        static byte[] jpeg;
        /**
         * busy makes open() fail. hold keeps the JPEG callback in held instead of calling it.
         */
        static boolean busy, hold;
        static Camera.PictureCallback held;
        /**
         * The Camera object behind this shadow, passed to callbacks and used to read the
         * parameters.
         */
        @RealObject Camera real;

        @Implementation
        protected static Camera open() {
            if (busy) throw new RuntimeException("Fail to connect to camera service");
            // Opens camera id 0, the one given a CameraInfo in setUpDevice.
            return open(0);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
            // A held callback means a capture is still under way, so a second takePicture throws.
            if (held != null) throw new RuntimeException("takePicture failed");
            // The shutter callback is called with no null check, so the app must pass one.
            shutter.onShutter();
            // With hold set, the test later calls held.onPictureTaken itself. Otherwise the JPEG
            // is delivered at once, and the raw callback is never used.
            if (hold) held = jpegCallback;
            else jpegCallback.onPictureTaken(jpeg, real);
        }
    }

    /** Stand-in for the system's media store: each image is a file in a temp folder, its path in _data. */
    public static class MediaProvider extends ContentProvider {
        static File dir;
        static int inserts;

        /**
         * Each image URI maps to its last path segment plus .jpg in dir, so a URI ending in 3 maps
         * to 3.jpg.
         */
        private File file(Uri uri) { return new File(dir, uri.getLastPathSegment() + ".jpg"); }
        @Override public boolean onCreate() { return true; }
        /**
         * Returns the given URI with the next counter value appended. inserts counts how many
         * images were added.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "" + ++inserts); }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }
        /**
         * Ignores the projection and selection, and returns one row whose _data column holds the
         * file path.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "_data" });
            cursor.addRow(new Object[] { file(uri).getPath() });
            return cursor;
        }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 1; }
        /**
         * Reports one row only when File.delete succeeds.
         */
        @Override public int delete(Uri uri, String s, String[] a) { return file(uri).delete() ? 1 : 0; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The click sound URI. Registering it with ShadowMediaPlayer below lets a MediaPlayer prepare
     * it.
     */
    private static final Uri CLICK = Uri.parse("file:///system/media/audio/ui/camera_click.ogg");

    @Before
    public void setUpDevice() throws Exception {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo info = new Camera.CameraInfo();
        // A camera that may turn off its shutter sound, so the tests expect the app's own click
        // player instead.
        info.canDisableShutterSound = true;
        ShadowCamera.addCameraInfo(0, info);
        // Values set on camera 0 before the screen opens. The tests below expect the screen's
        // flash and size lists to be built from them.
        Camera.Parameters params = Camera.open(0).getParameters();
        params.set("flash-mode-values", "auto,on,off,torch,red-eye");
        params.set("picture-size-values", "640x480,1280x960,1600x1200,2048x1536,1920x1080");
        // An accelerometer for the activity to listen to, so readings can move the level.
        shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_SYSTEM, 5, 0);
        // A 100 ms clip with no preparation delay, so the click player can start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), CLICK), new ShadowMediaPlayer.MediaInfo(100, 0));
        // A 400x300 landscape JPEG. The stored page is expected to come out rotated to 300x400.
        JpegCamera.jpeg = jpeg(400, 300);
        JpegCamera.busy = JpegCamera.hold = false;
        JpegCamera.held = null;
        MediaProvider.dir = tmp.newFolder();
        MediaProvider.inserts = 0;
        // Registered under the media authority, so the app's media store inserts and queries land
        // in MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /** A landscape JPEG: red left half, blue right half. */
    private static byte[] jpeg(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Blue everywhere, then red only inside the left-half clip. Quality 95 keeps the colours
        // close enough for the thresholds used below.
        bitmap.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(0, 0, w / 2, h);
        canvas.drawColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private static MainActivity documentList() {
        MainActivity main = launch().get();
        // Skips the account and opens the document list.
        click(main, R.id.llMainToWork);
        return main;
    }

    private static SherlockFragment screen(MainActivity main) {
        return (SherlockFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idleMain();
    }

    private static ActionMenuItem item(int id) {
        // A bare menu item with only its id set, for calling onOptionsItemSelected directly.
        return new ActionMenuItem(app(), 0, id, 0, 0, "");
    }

    /** The camera screen the app started, for a new or an existing document. */
    private static Intent cameraStarted(MainActivity main, boolean oldDoc) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        // The default is the opposite of the expected value, so a missing extra fails either way.
        assertEquals(oldDoc, intent.getBooleanExtra(ModifyPictureActivity.EXTRA_MAINDOC_OLD, !oldDoc));
        return intent;
    }

    private static ActivityController<CameraActivity> openCamera() {
        MainActivity main = documentList();
        click(main, R.id.bab_camera);
        // Creates and resumes the camera screen with the Intent the list actually sent.
        return Robolectric.buildActivity(CameraActivity.class, cameraStarted(main, false)).setup();
    }

    private static JpegCamera camera(CameraActivity activity) {
        // The activity's Camera from its field camera, and the JpegCamera shadow over it.
        return Shadow.extract(ReflectionHelpers.getField(activity, "camera"));
    }

    private static void takePicture(CameraActivity activity) {
        JpegCamera camera = camera(activity);
        click(activity, R.id.cam_take_pic);
        // A shot is expected only after focus: the click must request autofocus, and reporting
        // success lets the capture go on.
        assertTrue(camera.hasRequestedAutoFocus());
        camera.invokeAutoFocusCallback(true, camera.real);
        idleMain();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The app's background work posts its end to the main looper, so the loop idles that
        // looper every 20 ms for up to 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idleMain();
            Thread.sleep(20);
        }
        idleMain();
    }

    private static List<MainDoc> documents() throws Exception {
        return OpenHelperManager.getHelper(app(), DataBaseHelper.class).getListMainDoc();
    }

    /** The document as stored, for the one an Intent carries. */
    private static MainDoc stored(Intent intent) throws Exception {
        MainDoc doc = (MainDoc) intent.getSerializableExtra(AppConstants.MAINDOC_KEY);
        // Re-read by database id. ORMLite's queryForId gives null when the document is not stored.
        return OpenHelperManager.getHelper(app(), DataBaseHelper.class).getMainDocDao().queryForId(doc.getDBId());
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The list's camera button, the first-scan button of the empty list and the menu item all
     * start the camera for a new document. From a new document's screen, its camera button and
     * menu item start it for that document, which is already stored. With no camera feature the
     * app shows an error dialog instead. With the camera held elsewhere, the camera screen toasts
     * and finishes.
     */
    @Test
    public void cameraOpensFromListAndDocument_errorWithoutCamera() throws Exception {
        MainActivity main = documentList();
        click(main, R.id.bab_camera);
        Intent camera = cameraStarted(main, false);
        click(main, R.id.dl_first_scan);
        cameraStarted(main, false);
        screen(main).onOptionsItemSelected(item(R.id.m_new_item_photo));
        cameraStarted(main, false);

        // bab_plus opens a new document's screen, and the document is stored by the time its
        // camera button is pressed.
        click(main, R.id.bab_plus);
        SherlockFragment document = screen(main);
        document.getView().findViewById(R.id.bab_camera).performClick();
        assertNotNull(stored(cameraStarted(main, true)));
        document.onOptionsItemSelected(item(R.id.m_add_photo));
        cameraStarted(main, true);

        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        document.getView().findViewById(R.id.bab_camera).performClick();
        idleMain();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.error_cam_not_sup),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // another app holds the camera: the camera screen says there is none, and closes
        JpegCamera.busy = true;
        // Reuses the first Intent from the list, since only the camera screen's own start is
        // tested here.
        CameraActivity held = Robolectric.buildActivity(CameraActivity.class, camera).setup().get();
        assertTrue(held.isFinishing());
        assertEquals(main.getString(R.string.t_no_camera), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Take, retake and accept. Checks the preview setup, the app's own shutter sound and the panel
     * switching. OK must store the rotated photo as the only page of a new document and open the
     * crop screen.
     */
    @Test
    public void pictureTakenBecomesPageAndReachesCrop() throws Exception {
        CameraActivity activity = openCamera().get();
        JpegCamera camera = camera(activity);
        // the preview on the surface of CustomCameraView, sized to the camera's 4:3 for portrait
        CustomCameraView view = (CustomCameraView) activity.findViewById(R.id.cam_camera_view);
        assertSame(view.getSurfaceView().getHolder(), camera.getPreviewDisplay());
        assertTrue(camera.isPreviewing());
        assertEquals(90, camera.getDisplayOrientation());
        // The portrait preview's height is 4/3 of its width, within one pixel, so a width of 480
        // gives 640.
        assertEquals(view.getWidth() * 4 / 3f, view.getLayoutParams().height, 1);
        assertFalse(camera.isShutterSoundEnabled());

        takePicture(activity);
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(activity, "shutterPlayer")).isPlaying());
        // After a shot, the photo area shows and the bottom panel with the shutter hides until
        // Repeat.
        assertTrue(shown(activity, R.id.cam_preview));
        assertFalse(shown(activity, R.id.bottom_panel));
        click(activity, R.id.cam_repeat);
        assertTrue(shown(activity, R.id.bottom_panel));
        assertTrue(camera.isPreviewing());
        takePicture(activity);

        click(activity, R.id.cam_ok);
        // Saving runs in the background, and the activity finishes when it is done.
        waitFor(activity::isFinishing);
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(ModifyPictureActivity.class.getName(), crop.getComponent().getClassName());
        ItemDoc page = (ItemDoc) crop.getSerializableExtra(AppConstants.ITEM_DOC_KEY);
        assertEquals(page.getStorageDocName(), crop.getStringExtra(AppConstants.FILENAME_KEY));
        assertTrue(page.getStorageDocName().startsWith(PhotoUtils.getPhotoFaxDir(app())));
        assertTrue(new File(page.getOriginalStoragePath()).exists());
        // Exactly one insert, so the original went through the media store provider.
        assertEquals(1, MediaProvider.inserts);
        // turned 90° clockwise: the left (red) half is on top
        Bitmap picture = BitmapFactory.decodeFile(page.getStorageDocName());
        // 400x300 becomes 300x400. Point (150, 50) lies in the top quarter and is red, and (150,
        // 350) lies in the bottom quarter and is blue. The bounds allow for JPEG error.
        assertEquals(300, picture.getWidth());
        assertEquals(400, picture.getHeight());
        assertTrue(Color.red(picture.getPixel(150, 50)) > 200 && Color.blue(picture.getPixel(150, 50)) < 60);
        assertTrue(Color.blue(picture.getPixel(150, 350)) > 200 && Color.red(picture.getPixel(150, 350)) < 60);

        // Exactly one document exists, and it holds the page just made.
        assertEquals(1, documents().size());
        MainDoc doc = stored(crop);
        assertEquals(1, doc.getDocsList().size());
        assertEquals(page.getStorageDocName(), doc.getDocsList().iterator().next().getStorageDocName());
    }

    /**
     * Holding the picture back leaves a capture pending, and a second tap must not start another
     * autofocus. Delivering the held JPEG by hand then shows the photo as usual. After recreation,
     * the shown photo still becomes the page on OK.
     */
    @Test
    public void secondTapWhileTakingIgnored_photoKeptThroughRecreation() throws Exception {
        ActivityController<CameraActivity> controller = openCamera();
        CameraActivity activity = controller.get();
        JpegCamera.hold = true;
        takePicture(activity);
        click(activity, R.id.cam_take_pic);
        // false here means the second tap requested no new autofocus.
        assertFalse(camera(activity).hasRequestedAutoFocus());
        JpegCamera.held.onPictureTaken(JpegCamera.jpeg, camera(activity).real);
        // Cleared so later takePicture calls neither throw nor hold the picture.
        JpegCamera.held = null;
        JpegCamera.hold = false;
        idleMain();
        assertTrue(shown(activity, R.id.cam_preview));
        // taken again after Repeat
        click(activity, R.id.cam_repeat);
        takePicture(activity);

        // recreated with the photo shown, OK still makes the page of it
        activity = controller.recreate().get();
        assertTrue(shown(activity, R.id.cam_preview));
        click(activity, R.id.cam_ok);
        waitFor(activity::isFinishing);
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(ModifyPictureActivity.class.getName(), crop.getComponent().getClassName());
        // A height of 400 shows the page was made from the rotated photo kept through recreation.
        assertEquals(400, BitmapFactory.decodeFile(crop.getStringExtra(AppConstants.FILENAME_KEY)).getHeight());
    }

    private static Bitmap draw(View view) {
        // Draws the view into an off-screen bitmap so overlay pixels can be read.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Covers the control panel and the menu key, the flash and size lists built from the camera's
     * values, and the grid and level overlays. Every choice is stored, and the next camera screen
     * comes back to it.
     */
    @Test
    public void controlsAndOverlays_keptForNextTime() throws Exception {
        ActivityController<CameraActivity> controller = openCamera();
        CameraActivity activity = controller.get();
        click(activity, R.id.cam_config);
        assertTrue(shown(activity, R.id.control_panel));
        KeyEvent menuKey = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
        // The menu key is handled (returns true) and toggles the control panel.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, menuKey));
        assertFalse(shown(activity, R.id.control_panel));
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, menuKey);
        assertTrue(shown(activity, R.id.control_panel));

        // the modes this camera offers, red-eye left out
        Spinner flash = (Spinner) activity.findViewById(R.id.cam_flash);
        CameraItemAdapter modes = (CameraItemAdapter) flash.getAdapter();
        // Of auto, on, off, torch and red-eye, four remain in that order. Index 2 is off, and
        // index 3 is the torch with the lamp icon.
        assertEquals(4, modes.getCount());
        assertEquals(R.drawable.sel_flash_lamp, (int) modes.getIdAt(3));
        assertTrue(modes.getView(0, null, flash) instanceof FlashModeView);
        flash.setSelection(2);
        idleMain();
        assertEquals(2, settings().getFlashMode());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(activity).real.getParameters().getFlashMode());

        // sizes near 4:3 of at least a megapixel
        Spinner size = (Spinner) activity.findViewById(R.id.cam_resolution);
        StringArrayAdapter sizes = (StringArrayAdapter) size.getAdapter();
        // 640x480 is under a megapixel and 1920x1080 is 16:9, which leaves 1280x960, 1600x1200 and
        // 2048x1536 in rising order.
        assertEquals(3, sizes.getCount());
        assertEquals("2048x1536", sizes.getValueAt(2));
        TextView sizeText = (TextView) sizes.getView(1, null, size).findViewById(R.id.vrm_tv);
        assertTrue(sizeText instanceof AutoResizeTextView);
        assertEquals("1600x1200", sizeText.getText().toString());
        // nothing stored yet: the largest kept size
        assertEquals(2, size.getSelectedItemPosition());
        assertEquals(2048, camera(activity).real.getParameters().getPictureSize().width);
        size.setSelection(1);
        idleMain();
        assertEquals(1, settings().getPictureSize());
        assertEquals(1600, camera(activity).real.getParameters().getPictureSize().width);

        // grid and level overlays; the level's bubble follows the accelerometer
        View view = activity.findViewById(R.id.cam_camera_view);
        int w = view.getWidth(), h = view.getHeight(), radius = Math.min(w, h) / 6;
        // (w/3, h/6) lies on the left grid line, and nothing is drawn there while the grid is
        // hidden.
        assertEquals(0, Color.alpha(draw(view).getPixel(w / 3, h / 6)));
        click(activity, R.id.cam_grid);
        click(activity, R.id.cam_giro);
        assertTrue(settings().isGridVisible() && settings().isGiroVisible());
        assertTrue(Color.alpha(draw(view).getPixel(w / 3, h / 6)) > 0);
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        assertTrue(shadowOf(sensors).hasListener(activity, accelerometer));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.8f }).build());
        // All of gravity lies along z, so there is no tilt and the bubble in the centre is green.
        assertEquals(Color.GREEN, draw(view).getPixel(w / 2, h / 2));
        // g ≈ 9.8, so tiltX ≈ 0.5. The bubble centre moves half a radius right and is yellow,
        // being past the 0.03 tolerance.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 4.9f, 0, 8.49f }).build());
        Bitmap tilted = draw(view);
        assertEquals(Color.YELLOW, tilted.getPixel(w / 2 + radius / 2, h / 2));
        // The bubble's radius is a fifth of the ring's, smaller than half, so it no longer covers
        // the centre.
        assertFalse(tilted.getPixel(w / 2, h / 2) == Color.YELLOW);

        // the next start, with the settings read again, comes back to these choices
        controller.pause().stop().destroy();
        // Running the application's onCreate again rereads the stored settings, as a restart
        // would.
        app().onCreate();
        activity = openCamera().get();
        assertEquals(2, ((Spinner) activity.findViewById(R.id.cam_flash)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.cam_resolution)).getSelectedItemPosition());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(activity).real.getParameters().getFlashMode());
        assertEquals(1600, camera(activity).real.getParameters().getPictureSize().width);
        view = activity.findViewById(R.id.cam_camera_view);
        Bitmap overlays = draw(view);
        assertTrue(Color.alpha(overlays.getPixel(w / 3, h / 6)) > 0);
        // (w/2 - radius, h/2) is the ring's left edge, so a drawn pixel there shows the level is
        // on again.
        assertTrue(Color.alpha(overlays.getPixel(w / 2 - radius, h / 2)) > 0);
    }

    /**
     * The gallery button asks for any image, and the chosen file becomes a page byte for byte. The
     * PDF button opens a chooser for PDFs. A two-page PDF is turned into two pages by the service,
     * and the app then opens MainActivity on that document.
     */
    @Test
    public void galleryImageAndPdfFromCamera() throws Exception {
        CameraActivity activity = openCamera().get();
        click(activity, R.id.cam_image);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        File image = new File(Environment.getExternalStorageDirectory(), "picked.jpg");
        Files.write(image.toPath(), JpegCamera.jpeg);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        waitFor(activity::isFinishing);
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(ModifyPictureActivity.class.getName(), crop.getComponent().getClassName());
        ItemDoc page = (ItemDoc) crop.getSerializableExtra(AppConstants.ITEM_DOC_KEY);
        // Same length as the source JPEG, so the picked file was copied, not encoded again.
        assertEquals(JpegCamera.jpeg.length, new File(page.getStorageDocName()).length());
        assertEquals(1, stored(crop).getDocsList().size());

        CameraActivity waiting = openCamera().get();
        click(waiting, R.id.cam_pdf);
        Intent chooser = shadowOf(waiting).getNextStartedActivity();
        assertEquals("application/pdf", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        File pdf = tmp.newFile("two.pdf");
        PDDocument document = new PDDocument();
        document.addPage(new PDPage());
        document.addPage(new PDPage());
        document.save(pdf);
        document.close();
        shadowOf(waiting).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        // The PDF's pages are made by PhotoFaxService, which runServices runs here.
        runServices();
        waitFor(waiting::isFinishing);
        Intent opened = shadowOf(waiting).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // Two PDF pages give two pages in the stored document.
        assertEquals(2, stored(opened).getDocsList().size());
    }

    /**
     * Back first closes the control panel, then goes from a shown photo back to the viewfinder,
     * and only then closes the screen. Leaving a new document this way, or by Cancel, stores
     * nothing. For an existing document, Cancel and Back both keep it.
     */
    @Test
    public void cancelAndBack_dropNewDocument_keepExisting() throws Exception {
        CameraActivity activity = openCamera().get();
        click(activity, R.id.cam_config);
        activity.onBackPressed();
        assertFalse(shown(activity, R.id.control_panel));
        takePicture(activity);
        activity.onBackPressed();
        assertTrue(shown(activity, R.id.bottom_panel));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(0, documents().size());

        activity = openCamera().get();
        click(activity, R.id.cam_cancel);
        assertTrue(activity.isFinishing());
        assertEquals(0, documents().size());

        MainActivity main = documentList();
        click(main, R.id.bab_plus);
        screen(main).getView().findViewById(R.id.bab_camera).performClick();
        Intent forDocument = cameraStarted(main, true);
        activity = Robolectric.buildActivity(CameraActivity.class, forDocument).setup().get();
        click(activity, R.id.cam_cancel);
        assertTrue(activity.isFinishing());
        assertNotNull(stored(forDocument));
        activity = Robolectric.buildActivity(CameraActivity.class, forDocument).setup().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNotNull(stored(forDocument));
    }
}
