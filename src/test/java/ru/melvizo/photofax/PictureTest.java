/*
 * Drives the photo app through Robolectric from the document list, via a gallery pick, to the crop
 * screen, the black-and-white screen and the stored fax page, and checks the detector's private
 * helpers through reflection. picture() draws a turned sheet into a JPEG and records where its
 * corners land in the shared fields picture and sheet, so it must run before anything compares
 * against them. Screens are chained in order: pick or crop, then warp, agree, bw and apply, each
 * waiting on the main looper with await until the app's background work has landed.
 * GalleryProvider.served must be set before the provider is registered and queried.
 */
package ru.melvizo.photofax;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.*;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import ar.com.hjg.pngj.PngReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.*;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.melvizo.photofax.activity.BWModificationActivity;
import ru.melvizo.photofax.activity.MainActivity;
import ru.melvizo.photofax.activity.ModifyPictureActivity;
import ru.melvizo.photofax.dao.ItemDoc;
import ru.melvizo.photofax.dao.MainDoc;
import ru.melvizo.photofax.dialog.ErrorDialog;
import ru.melvizo.photofax.dialog.LoaderDialog;
import ru.melvizo.photofax.fragment.MainDocFragment;
import ru.melvizo.photofax.system.*;
import ru.melvizo.photofax.view.crop_view.FloatPoint;
import ru.melvizo.photofax.view.crop_view.RotateAndCropView;

/** Issue 5: a picture from the gallery through the crop and black-and-white screens to a fax page. */
@RunWith(RobolectricTestRunner.class)
public class PictureTest extends AppTestBase {

    /**
     * The JPEG most recently written by picture(); tests compare copy sizes against it and check
     * that it outlives a cancel.
     */
    private File picture;
    /**
     * Filled by picture() as x, y pairs in picture pixels after the turn, then compared against
     * detected corners.
     */
    private final float[] sheet = new float[8]; // its corners tl, bl, br, tr

    /** A light sheet turned by 6° on a dark background, a mid-grey band in its top part, as JPEG. */
    private File picture(int w, int h) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.rgb(45, 45, 45));
        // The sheet leaves 14 % of the width and 12 % of the height on each side; for 1300 x 1700
        // that is l = 182, t = 204, r = 1118, b = 1496.
        float l = w * 0.14f, t = h * 0.12f, r = w - l, b = h - t;
        Matrix turn = new Matrix();
        // The turn is about the picture's centre, and concat makes every later draw on this canvas
        // turned as well.
        turn.setRotate(6, w / 2f, h / 2f);
        c.concat(turn);
        Paint p = new Paint();
        p.setColor(Color.rgb(235, 235, 235));
        c.drawRect(l, t, r, b, p);
        p.setColor(Color.rgb(128, 128, 128));
        // The band spans the sheet's middle 60 % across and 10 % to 30 % down; on 1300 x 1700 that
        // is y from about 333 to 592.
        c.drawRect(l + (r - l) * 0.2f, t + (b - t) * 0.1f, r - (r - l) * 0.2f, t + (b - t) * 0.3f, p);
        // The same matrix maps the unturned corners, so sheet holds where they actually appear in
        // the bitmap, in the order tl, bl, br, tr.
        turn.mapPoints(sheet, new float[] {l, t, l, b, r, b, r, t});
        picture = File.createTempFile("gallery", ".jpg");
        FileOutputStream out = new FileOutputStream(picture);
        // JPEG is lossy, so pixel values drift a little; the checks use grey thresholds rather
        // than exact values.
        bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return picture;
    }

    /** Another app's gallery: a content Uri with no file path behind it. */
    public static class GalleryProvider extends ContentProvider {
        /**
         * Static because the provider instance is created by Robolectric; every Uri opens this one
         * file.
         */
        static File served;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(columns);
            // A path under /gone yields an empty cursor; any other path yields one row whose
            // columns are all null, so no file path can be read from it.
            if (!uri.getPath().startsWith("/gone"))
                cursor.addRow(new Object[columns.length]);
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Ignores the Uri and mode and always opens served read-only.
            return ParcelFileDescriptor.open(served, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Runs the main looper and its clock until the app's worker threads have brought the condition about. */
    private static void await(String what, BooleanSupplier done) {
        // A wall-clock limit of 60 s, since the condition depends on real worker threads, not only
        // the looper's clock.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            // Fails with the given label once the limit passes, so a hang shows which step never
            // happened.
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            // Advances the paused main looper by 50 ms, running tasks that worker threads posted
            // back to it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Gives worker threads a chance to run between polls.
            Thread.yield();
        }
    }

    /**
     * Reads the private blockingDialog field; null is treated as no blocking work in progress.
     */
    private static boolean idle(Activity a) {
        return ReflectionHelpers.getField(a, "blockingDialog") == null;
    }

    /** The crop screen, settled: cropping, or showing the warped picture; then drawn as the screen would. */
    private static void await(ModifyPictureActivity m, boolean warped) {
        // When not warped, the view's private cropMode flag must also be true before the screen
        // counts as settled.
        await("crop screen", () -> idle(m) && view(m).isPerspectiveMode() == warped
                && (warped || (boolean) ReflectionHelpers.getField(view(m), "cropMode")));
        View decor = m.getWindow().getDecorView();
        // Drawing the decor view into an off-screen bitmap runs the view's drawing code, so fields
        // computed there exist before a test reads them.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        idleMain();
    }

    private static Intent startedForResult(Activity a) {
        // Takes the latest startActivityForResult call and fails if there is none.
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        // Also consumes the same intent from the started-activity queue, so a later peek sees only
        // activities started afterwards.
        assertSame(intent, shadowOf(a).getNextStartedActivity());
        return intent;
    }

    /** Answers the gallery the app started with the Uri; returns the crop screen that follows. */
    private static ModifyPictureActivity pick(Activity a, Uri uri) {
        Intent gallery = startedForResult(a);
        // The app must have asked for any image through ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        // Delivers the picked Uri as the result data, as a gallery app would.
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
        // The crop screen may start only after further looper turns, so its start is polled for
        // rather than expected at once.
        await("crop screen started", () -> shadowOf(a).peekNextStartedActivity() != null);
        return crop(shadowOf(a).getNextStartedActivity());
    }

    private static ModifyPictureActivity crop(Intent intent) {
        // The next started activity must be the crop screen; setup() then creates, starts and
        // resumes it.
        assertEquals(ModifyPictureActivity.class.getName(), intent.getComponent().getClassName());
        ModifyPictureActivity m = Robolectric.buildActivity(ModifyPictureActivity.class, intent).setup().get();
        await(m, false);
        return m;
    }

    private static RotateAndCropView view(ModifyPictureActivity m) {
        return (RotateAndCropView) m.findViewById(R.id.cv_modify);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Agrees once: the warped picture. */
    private static Bitmap warp(ModifyPictureActivity m) {
        // The first agree switches the view to perspective mode and saves the warped picture to a
        // file.
        click(m, R.id.modify_agree);
        await(m, true);
        // Decodes that saved file, so pixel checks see what was written rather than what is shown.
        return BitmapFactory.decodeFile(view(m).getSavedFilePath());
    }

    /** The black-and-white screen the crop screen went on to, its versions made. */
    private static BWModificationActivity bw(ModifyPictureActivity m) {
        // The second agree starts the black-and-white screen and finishes the crop screen.
        await("bw screen started", () -> shadowOf(m).peekNextStartedActivity() != null);
        assertTrue(m.isFinishing());
        // Turned while its versions are made: the recreated screen's loader ends with them.
        BWModificationActivity bw = Robolectric.buildActivity(BWModificationActivity.class, shadowOf(m).getNextStartedActivity()).setup().recreate().get();
        // Settled once no blocking dialog remains and a bitmap is shown.
        await("versions", () -> idle(bw) && ReflectionHelpers.getField(bw, "shownBitmap") != null);
        assertNull(bw.getSupportFragmentManager().findFragmentByTag(LoaderDialog.DIALOG_TAG));
        return bw;
    }

    /** Agrees twice. */
    private static BWModificationActivity agree(ModifyPictureActivity m) {
        // Agree must be clicked twice: once to warp, once to move on to black and white.
        warp(m);
        click(m, R.id.modify_agree);
        return bw(m);
    }

    private static Intent apply(BWModificationActivity bw) {
        // The screen finishes once apply has saved the page.
        click(bw, R.id.btn_apply);
        await("apply", bw::isFinishing);
        // Null when apply only finished the screen without starting another, as when an existing
        // page is edited again.
        return shadowOf(bw).getNextStartedActivity();
    }

    private static DataBaseHelper db() {
        // The ORMLite helper whose DAOs the tests query for documents and pages.
        return OpenHelperManager.getHelper(app(), DataBaseHelper.class);
    }

    private static MainActivity documentList() {
        // Credentials go into settings before the application's onCreate and the launch run.
        settings().setCredentials("user", "secret");
        app().onCreate();
        return launch().get();
    }

    private static Fragment shown(MainActivity a) {
        // Runs pending main looper work first, so fragment transactions have been committed before
        // the lookup.
        idleMain();
        return a.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    /**
     * Calls onOptionsItemSelected directly with an item carrying only the id, bypassing the action
     * bar.
     */
    private static void menu(Fragment f, int id) {
        ((SherlockFragment) f).onOptionsItemSelected(new ActionMenuItem(f.getActivity(), 0, id, 0, 0, ""));
    }

    /** The page file as PNGJ reads it, with its thumbnail; then its pixels. */
    private static Bitmap checkPage(ItemDoc page, int cols, int rows) throws Exception {
        PngReader reader = new PngReader(new FileInputStream(page.getStorageDocName()));
        // A 1-bit greyscale PNG: each pixel is pure black or white.
        assertEquals(1, reader.imgInfo.bitDepth);
        assertTrue(reader.imgInfo.greyscale);
        assertEquals(cols, reader.imgInfo.cols);
        assertEquals(rows, reader.imgInfo.rows);
        // The DPI read from the file's metadata must be 203 within half a unit.
        assertEquals(203.0, reader.getMetadata().getDpi()[0], 0.5);
        reader.close();
        // The page's thumbnail must have been written as a non-empty file.
        assertTrue(new File(page.getThumbnail()).length() > 0);
        // Decoded again with BitmapFactory so pixels can be sampled by grey().
        return BitmapFactory.decodeFile(page.getStorageDocName());
    }

    private static int grey(Bitmap b, float fx, float fy) {
        // Fractions of width and height choose the pixel: on a 1678-wide page, fx = 0.5 reads x =
        // 839; the red channel stands for the grey level.
        return Color.red(b.getPixel((int) (fx * b.getWidth()), (int) (fy * b.getHeight())));
    }

    private static AlertDialog warning(ModifyPictureActivity m) {
        // The error dialog is tagged with its class name plus "DIALOG_TAG"; null when none is
        // shown.
        Fragment f = m.getSupportFragmentManager().findFragmentByTag(ErrorDialog.class.getName() + "DIALOG_TAG");
        return f == null ? null : (AlertDialog) ((DialogFragment) f).getDialog();
    }

    private static void warned(ModifyPictureActivity m, int text) {
        assertEquals(app().getString(text), shadowOf(warning(m)).getMessage().toString());
        // Dismisses the warning with its neutral button, then runs the main looper so the screen
        // carries on.
        warning(m).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idleMain();
    }

    /** A finger moved from the handle by (dx, dy) in 20 steps; the handle follows it at each. */
    private static void drag(ModifyPictureActivity m, FloatPoint handle, float dx, float dy) {
        // The start is copied first, because the view moves the handle object itself as the finger
        // goes.
        float x = handle.x, y = handle.y;
        view(m).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            // Step i sits at i/20 of the way; with dx = 20, step 10 is at x + 10, and the handle
            // must be within half a pixel of it.
            view(m).dispatchTouchEvent(MotionEvent.obtain(0, i, MotionEvent.ACTION_MOVE, x + dx * i / 20, y + dy * i / 20, 0));
            assertEquals("step " + i, x + dx * i / 20, handle.x, 0.5);
            assertEquals("step " + i, y + dy * i / 20, handle.y, 0.5);
        }
        // Lifts the finger at the final point, ending the drag.
        view(m).dispatchTouchEvent(MotionEvent.obtain(0, 21, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /**
     * Expected is a flat x, y array: index i reads point i / 2, x when i is even; for i = 5 it
     * compares corners[2].y * scale.
     */
    private static void assertCorners(float[] expected, List<Point> corners, double scale, double tolerance) {
        for (int i = 0; i < 8; i++) {
            Point p = corners.get(i / 2);
            assertEquals(expected[i], (i % 2 == 0 ? p.x : p.y) * scale, tolerance);
        }
    }

    @Test
    public void newDocumentFromGalleryGoesThroughCropAndBlackAndWhite() throws Exception {
        // The document list with credentials set, as the starting point of every flow test.
        MainActivity list = documentList();
        click(list, R.id.bab_gallery);
        // A picture of 1300 x 1700, large enough that no size warning appears.
        ModifyPictureActivity m = pick(list, Uri.fromFile(picture(1300, 1700)));

        // A new document with one page: the picture copied twice into the PhotoFax folder.
        List<MainDoc> docs = db().getMainDocDao().queryForAll();
        // Picking from the gallery in the list creates exactly one new document.
        assertEquals(1, docs.size());
        ItemDoc page = docs.get(0).getFirstItemDoc();
        String dir = PhotoUtils.getPhotoFaxDir(app());
        assertTrue(page.getStorageDocName().startsWith(dir) && page.getOriginalStoragePath().startsWith(dir));
        // Both copies have the source's byte length, so they are copies of it, not re-encodings.
        assertEquals(picture.length(), page.getImageFile().length());
        assertEquals(picture.length(), new File(page.getOriginalStoragePath()).length());

        // The corners found are the sheet's; the picture is large enough for no warning.
        Point[] found = ReflectionHelpers.getField(view(m), "detectedCorners");
        // Detected corners are in sampled pixels; multiplying by sampleSize returns them to
        // picture pixels, compared within 40.
        assertCorners(sheet, Arrays.asList(found), (int) ReflectionHelpers.getField(view(m), "sampleSize"), 40);
        assertNull(warning(m));

        BWModificationActivity bw = agree(m);
        // The black-and-white screen has written five versions, temp_bw0 to temp_bw4, into the
        // PhotoFax folder.
        for (int i = 0; i < 5; i++) {
            assertTrue(new File(dir, "temp_bw" + i + ".png").exists());
        }
        click(bw, R.id.btn_settings);
        // Picks the version whose view carries the tag "3".
        bw.getWindow().getDecorView().findViewWithTag("3").performClick();
        Intent back = apply(bw);

        // The sheet fills the page; the grey band is black at the picked version's threshold of 138.
        Bitmap png = checkPage(db().getItemDocDao().queryForId(page.getDBId()), 1678, 2373);
        // Two corners and the lower middle are white: the sheet fills the page.
        assertTrue(grey(png, 0.03f, 0.03f) > 200 && grey(png, 0.97f, 0.97f) > 200 && grey(png, 0.5f, 0.6f) > 200);
        // The band's middle, a fifth of the way down, is black.
        assertTrue(grey(png, 0.5f, 0.2f) < 50);
        // The intent apply started opens the list on the document fragment.
        assertTrue(shown(Robolectric.buildActivity(MainActivity.class, back).setup().get()) instanceof MainDocFragment);
    }

    @Test
    public void pageAddedToExistingDocumentFromContentUriAndEditedAgain() throws Exception {
        MainActivity list = documentList();
        click(list, R.id.bab_plus);
        // Adding a picture to the document just created with the plus button.
        menu(shown(list), R.id.m_add_picture);
        // Set before registration, because the provider reads served whenever a file is opened.
        GalleryProvider.served = picture(1300, 1700);
        Robolectric.setupContentProvider(GalleryProvider.class, "gallery.test");
        // The path /media/7 does not start with /gone, so the query returns a row, but one with no
        // file path in it.
        BWModificationActivity bw = agree(pick(list, Uri.parse("content://gallery.test/media/7")));
        for (int i = 0; i < 5; i++) {
            // Five quarter turns to the left, leaving one quarter turn net.
            click(bw, R.id.btn_left90);
        }
        MainActivity doc = Robolectric.buildActivity(MainActivity.class, apply(bw)).setup().get();

        // The page joined the document, turned five quarters to the left: one quarter.
        MainDoc stored = db().getMainDocDao().queryForAll().get(0);
        // The picture went into the existing document as its only page, not into a new document.
        assertEquals(1, stored.getDocsList().size());
        ItemDoc page = stored.getFirstItemDoc();
        // Width and height are swapped against the unturned page: 2373 x 1678.
        checkPage(page, 2373, 1678);

        // The page screen edits it again from its original; Back there leaves the page as it was.
        ((ListView) doc.findViewById(R.id.sd_list)).performItemClick(null, 0, 0);
        Fragment pageScreen = shown(doc);
        menu(pageScreen, R.id.m_to_edit);
        Intent edit = startedForResult(doc);
        // Editing an existing page passes no document, only the file to start from.
        assertNull(edit.getSerializableExtra(AppConstants.MAINDOC_KEY));
        // Editing starts from the kept original, not from the black-and-white page.
        assertEquals(page.getOriginalStoragePath(), edit.getStringExtra(AppConstants.FILENAME_KEY));
        ModifyPictureActivity m = crop(edit);
        m.onBackPressed();
        // Back during a re-edit keeps both the page image and the original.
        assertTrue(m.isFinishing() && page.getImageFile().exists() && new File(page.getOriginalStoragePath()).exists());
        // The result is handed back to the document screen, as the system would deliver it.
        shadowOf(doc).receiveResult(edit, shadowOf(m).getResultCode(), null);

        // The page screen's edit button is a second way into the same edit.
        pageScreen.getView().findViewById(R.id.sid_edit).performClick();
        edit = startedForResult(doc);
        m = crop(edit);
        // Applying a re-edit finishes the screen without starting another, so apply gives null.
        assertNull(apply(agree(m)));
        // Re-edited from the unturned original, the page is upright again at 1678 x 2373.
        checkPage(db().getItemDocDao().queryForId(page.getDBId()), 1678, 2373);
        shadowOf(doc).receiveResult(edit, shadowOf(m).getResultCode(), null);
    }

    @Test
    public void cropScreenTurnsTakesWholeFrameAndUndoCancelsNewDocument() throws Exception {
        MainActivity list = documentList();
        // A new document started from the list's menu instead of the gallery button.
        menu(shown(list), R.id.m_new_item_picture);
        ModifyPictureActivity m = pick(list, Uri.fromFile(picture(1300, 1700)));

        // Turned right, the band at the sheet's top lies along the page's right side; turned left, along its left.
        click(m, R.id.modify_angle_plus);
        await(m, false);
        Bitmap page = warp(m);
        // After a right turn the band, near the sheet's top, lies near the right edge at 0.8 and
        // not the left at 0.2.
        assertTrue(grey(page, 0.8f, 0.5f) < 170 && grey(page, 0.2f, 0.5f) > 200);
        // Cancel in warped mode goes back to cropping.
        click(m, R.id.modify_cancel);
        await(m, false);
        // The magnifier shows the picture loaded again, its band at the top, not the turned one.
        Bitmap magnified = ReflectionHelpers.getField(view(m), "backupBitmap");
        int shownHeight = ReflectionHelpers.getField(view(m), "scaledHeight");
        // Samples 0.23 of the shown height above the centre; in the 1700-high picture the band's
        // middle, about 462, is at 0.27 of its height, and 0.5 − 0.23 = 0.27.
        assertTrue(grey(magnified, 0.5f, 0.5f - 0.23f * shownHeight / magnified.getHeight()) < 170);
        click(m, R.id.modify_angle_minus);
        await(m, false);
        page = warp(m);
        // After a left turn the band lies along the left edge instead.
        assertTrue(grey(page, 0.2f, 0.5f) < 170 && grey(page, 0.8f, 0.5f) > 200);

        // The whole frame takes the dark background in.
        click(m, R.id.modify_cancel);
        await(m, false);
        // Full selection sets the crop to the whole frame, background included.
        click(m, R.id.modify_full_selection);
        page = warp(m);
        // Corners are dark, near the background's 45, while the sheet's lower middle stays light.
        assertTrue(grey(page, 0.02f, 0.02f) < 90 && grey(page, 0.98f, 0.98f) < 90 && grey(page, 0.5f, 0.6f) > 200);

        // Undo on the black-and-white screen: back to the crop screen on the kept original.
        click(m, R.id.modify_agree);
        BWModificationActivity bw = bw(m);
        // Undo finishes the black-and-white screen and restarts the crop screen.
        click(bw, R.id.btn_undo);
        assertTrue(bw.isFinishing());
        Intent undo = shadowOf(bw).getNextStartedActivity();
        ItemDoc item = (ItemDoc) undo.getSerializableExtra(AppConstants.ITEM_DOC_KEY);
        // The undo intent carries the page and names its original as the file to crop.
        assertEquals(item.getOriginalStoragePath(), undo.getStringExtra(AppConstants.FILENAME_KEY));

        // Cancel on a new document removes the document and its copies, not the gallery's picture.
        ModifyPictureActivity again = crop(undo);
        click(again, R.id.modify_cancel);
        assertTrue(again.isFinishing());
        // Cancelling this restarted crop of a new document removes the document itself.
        assertTrue(db().getMainDocDao().queryForAll().isEmpty());
        // Both copies made in the PhotoFax folder are deleted.
        assertFalse(item.getImageFile().exists() || new File(item.getOriginalStoragePath()).exists());
        // The file the gallery served is left in place.
        assertTrue(picture.exists());
    }

    @Test
    public void cropScreenDragsWarnsAndBackDropsPageOfExistingDocument() throws Exception {
        MainActivity list = documentList();
        click(list, R.id.bab_plus);
        // The gallery button inside the document fragment, for adding to an existing document.
        shown(list).getView().findViewById(R.id.bab_gallery).performClick();
        // At 900 x 1200 the picture is small enough to bring the image size warning at once.
        ModifyPictureActivity m = pick(list, Uri.fromFile(picture(900, 1200)));
        warned(m, R.string.d_criteria_image_size);

        // A corner follows the finger, though its angles' float sum may miss 360 by a rounding.
        FloatPoint[] h = ReflectionHelpers.getField(view(m), "handles");
        // Copies, since the handle objects move while dragging.
        FloatPoint tl = new FloatPoint(h[0]), tr = new FloatPoint(h[1]), br = new FloatPoint(h[2]);
        drag(m, h[0], 20, 15);
        // Handle 4 stays midway between corners 0 and 1 after a corner moves.
        assertEquals((h[0].x + h[1].x) / 2, h[4].x, 0.5);
        // The crop area stays valid even when a float sum of its angles misses 360 by a rounding.
        assertTrue(view(m).isCropAreaValid());

        // A side moves its two corners; pulled in too far, the area is too small: warned, then cropped anyway.
        float in = (h[1].x - h[0].x) * 0.4f;
        // Handle 5 moves corners 1 and 2 together by the same amount.
        drag(m, h[5], -in, 0);
        assertEquals(tr.x - in, h[1].x, 0.5);
        assertEquals(br.x - in, h[2].x, 0.5);
        assertFalse(view(m).isCropAreaValid());
        click(m, R.id.modify_agree);
        // Lets the warning dialog be shown before it is read.
        idleMain();
        warned(m, R.string.d_criteria_image_crop);
        // Once the warning is dismissed, the too-small area is warped anyway.
        await(m, true);

        // Back from the warped picture returns to cropping; Back again drops the new page and its copies.
        ItemDoc item = (ItemDoc) m.getIntent().getSerializableExtra(AppConstants.ITEM_DOC_KEY);
        // The first Back leaves warped mode for cropping; only the second leaves the screen.
        m.onBackPressed();
        await(m, false);
        m.onBackPressed();
        assertTrue(m.isFinishing());
        assertFalse(item.getImageFile().exists() || new File(item.getOriginalStoragePath()).exists());
        // The existing document stays; only its new page is dropped, leaving no pages at all.
        assertEquals(1, db().getMainDocDao().queryForAll().size());
        assertTrue(db().getItemDocDao().queryForAll().isEmpty());
    }

    @Test
    public void pictureNotReadWhereItIsGivesNull() throws Exception {
        // The gallery has no row for the picture: it is copied from the content instead.
        GalleryProvider.served = picture(130, 170);
        Robolectric.setupContentProvider(GalleryProvider.class, "gallery.test");
        // The path /gone gives an empty cursor, so the path returned is a copy of the served
        // content.
        String copy = PhotoUtils.getPathFromIntent(new Intent().setData(Uri.parse("content://gallery.test/gone/8")), app());
        assertEquals(picture.length(), new File(copy).length());
        // A file that does not decode gives no bitmap, at once.
        Bitmap[] decoded = {Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8)};
        // The path names a file that does not exist, so nothing can decode.
        Thread decoding = new Thread(() -> decoded[0] = PhotoUtils.decodeScaledBitmapFromPath(picture.getPath() + ".gone", null, 100));
        // A daemon thread, so a call that never returns does not keep the JVM alive.
        decoding.setDaemon(true);
        decoding.start();
        decoding.join(30000);
        assertNull(decoded[0]);
    }

    @Test
    public void pictureThatDoesNotDecodeEndsCropScreenWithMessage() throws Exception {
        MainActivity list = documentList();
        click(list, R.id.bab_gallery);
        Intent gallery = startedForResult(list);
        // An empty temp file: it has a picture's name but cannot decode.
        shadowOf(list).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(File.createTempFile("gallery", ".jpg"))));
        await("crop screen started", () -> shadowOf(list).peekNextStartedActivity() != null);
        // Built without waiting for crop mode, because this screen never reaches it.
        ModifyPictureActivity m = Robolectric.buildActivity(ModifyPictureActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // The failed load ends the screen on its own and shows the toast checked next.
        await("load failed", m::isFinishing);
        assertEquals(app().getString(R.string.t_error_working_image), ShadowToast.getTextOfLatestToast());
    }

    @SuppressWarnings("unchecked")
    private static <T> T detector(String name, Object... args) throws Exception {
        // The first declared method with that name wins; parameter types are not checked, so
        // overloads are not told apart.
        for (java.lang.reflect.Method method : DocumentDetector.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                // The detector's methods are private, so access must be granted first.
                method.setAccessible(true);
                // Invoked with a null receiver, so only static methods work here.
                return (T) method.invoke(null, args);
            }
        }
        // A method missing by that name fails the test rather than returning null.
        throw new NoSuchMethodException(name);
    }

    @Test
    public void documentDetectorFindsTurnedPageByHoughAndContoursAndLabelsItsCorners() throws Exception {
        // Loads OpenCV's native library before any Mat is made.
        OpenCVLoader.initDebug();
        // Hough lines find the corners of a turned sheet's outline.
        float[] corners = {40, 30, 28, 222, 166, 232, 176, 40};
        Mat edges = Mat.zeros(260, 200, CvType.CV_8UC1);
        Imgproc.polylines(edges, Arrays.asList(new MatOfPoint(new Point(40, 30), new Point(28, 222),
                new Point(166, 232), new Point(176, 40))), true, new Scalar(255));
        // Hough lines give the four corners, which orderCorners puts into that order, within 3
        // pixels.
        assertCorners(corners, detector("orderCorners", (List<Point>) detector("detectByHough", edges)), 1, 3);

        // On a wide picture, a sheet of 20 % of its area is taken (the limit is 15 % of cols * rows).
        Mat wide = Mat.zeros(100, 300, CvType.CV_8UC1);
        // A 120 x 50 outline is 6000 of 30000 pixels, 20 %, above the 4500 that 15 % allows.
        Imgproc.rectangle(wide, new Point(100, 20), new Point(220, 70), new Scalar(255));
        assertNotNull(detector("detectByContours", wide, false));

        // Three corners above the centre: the one nearest the centre line joins the bottom pair.
        List<Point> tilted = Arrays.asList(new Point(10, 0), new Point(100, 30), new Point(90, 130), new Point(0, 40));
        // Ordered as tl, bl, br, tr, exactly, since the inputs are whole numbers.
        assertCorners(new float[] {10, 0, 0, 40, 90, 130, 100, 30}, detector("orderCorners", tilted), 1, 0);
        // Three below: the one nearest the centre line joins the top pair.
        List<Point> low = Arrays.asList(new Point(0, 90), new Point(10, 130), new Point(100, 100), new Point(90, 0));
        // Here the input is already in that order and comes back unchanged.
        assertCorners(new float[] {0, 90, 10, 130, 100, 100, 90, 0}, detector("orderCorners", low), 1, 0);

        // An upright sheet: its vertical sides are lines too.
        Mat upright = Mat.zeros(260, 200, CvType.CV_8UC1);
        Imgproc.rectangle(upright, new Point(40, 30), new Point(170, 230), new Scalar(255));
        // A sheet with no turn: its vertical sides must be found as lines too, within 3 pixels.
        assertCorners(new float[] {40, 30, 40, 230, 170, 230, 170, 30},
                detector("orderCorners", (List<Point>) detector("detectByHough", upright)), 1, 3);
    }
}
