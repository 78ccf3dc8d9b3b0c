/*
 * Tests ShareFaxActivity taking files that other apps share, with each Intent built as a sending
 * app would build it and checked to resolve through the manifest. A single image opens the crop
 * screen, then the black-and-white screen, and comes back to ShareFaxActivity, which shows the
 * send dialog. Several images or a PDF are handed to a service; its progress notification is
 * replaced by a done one whose tap reopens ShareFaxActivity on the new document. Refused shares
 * must end with their own toast, start nothing and store nothing. New documents are found by
 * comparing database ids with knownDocs, taken in setUp.
 */
package ru.melvizo.photofax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.melvizo.photofax.activity.BWModificationActivity;
import ru.melvizo.photofax.activity.ModifyPictureActivity;
import ru.melvizo.photofax.activity.ShareFaxActivity;
import ru.melvizo.photofax.dao.ItemDoc;
import ru.melvizo.photofax.dao.MainDoc;
import ru.melvizo.photofax.dialog.SendToFaxDialog;
import ru.melvizo.photofax.system.AppConstants;
import ru.melvizo.photofax.system.DataBaseHelper;
import ru.melvizo.photofax.system.PhotoUtils;

/** Files shared into the app by other apps (issue 9), from Intents built as another app builds them. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends AppTestBase {

    /**
     * This authority is registered for FilesProvider in setUp, and content() builds Uris under it.
     */
    private static final String AUTHORITY = "ru.melvizo.photofax.test.files";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Ids of documents present before the test, so newDocs() sees only those the test made.
     */
    private List<Integer> knownDocs = new ArrayList<Integer>();

    /** Another app's provider, like the media store: content://AUTHORITY/media/<encoded path> answers the path as DATA. */
    public static class FilesProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query answers one row whose DATA column is the last path segment.
         * getLastPathSegment decodes it, so a whole absolute path encoded into one segment comes
         * back as that plain path.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        // The provider must be registered before any share resolves a content Uri.
        Robolectric.setupContentProvider(FilesProvider.class, AUTHORITY);
        for (MainDoc doc : dbHelper().getMainDocDao().queryForAll()) knownDocs.add(doc.getDBId());
    }

    @Test
    public void oneImageGoesThroughCropAndBlackAndWhiteToSendDialog() throws Exception {
        File source = picture("sheet.png");
        // A content Uri makes the app look up the file path through FilesProvider rather than
        // reading a file Uri.
        ActivityController<ShareFaxActivity> share = share(send("image/png", content(source)));
        Intent toCrop = shadowOf(share.get()).getNextStartedActivity();
        assertEquals(ModifyPictureActivity.class.getName(), toCrop.getComponent().getClassName());
        MainDoc doc = newDoc();
        ItemDoc page = doc.getFirstItemDoc();
        // The original is copied into the app's own folder, and the equal length shows the bytes
        // came through whole.
        assertTrue(page.getOriginalStoragePath().startsWith(PhotoUtils.getPhotoFaxDir(app())));
        assertEquals(source.length(), new File(page.getOriginalStoragePath()).length());
        // Pausing and stopping stands in for the crop screen covering the share screen.
        share.pause().stop();

        ModifyPictureActivity crop = Robolectric.buildActivity(ModifyPictureActivity.class, toCrop).setup().get();
        // The crop screen shows a blocking dialog while it loads; a null field means that work is
        // done.
        await(() -> unblocked(crop));
        crop.findViewById(R.id.modify_full_selection).performClick();
        crop.findViewById(R.id.modify_agree).performClick();
        // After the first confirm runs its work, a second confirm moves on to the black-and-white
        // screen started from crop.
        await(() -> unblocked(crop));
        crop.findViewById(R.id.modify_agree).performClick();
        BWModificationActivity bw = Robolectric.buildActivity(BWModificationActivity.class, started(crop)).setup().get();
        await(() -> unblocked(bw));
        bw.findViewById(R.id.btn_apply).performClick();
        Intent back = started(bw);
        assertEquals(ShareFaxActivity.class.getName(), back.getComponent().getClassName());

        // REORDER_TO_FRONT brings the stopped instance forward: onNewIntent, then restart and resume.
        share.newIntent(back).restart().resume();
        doc = newDoc();
        assertEquals(1, doc.getPagesCount());
        assertFaxPage(doc.getFirstItemDoc().getImageFile());
        assertSendDialogOn(share.get(), doc);
    }

    @Test
    public void cancelledEditGivesItsToastAndDropsTheDocument() throws Exception {
        ActivityController<ShareFaxActivity> share = share(send("image/png", Uri.fromFile(picture("sheet.png"))));
        Intent toCrop = shadowOf(share.get()).getNextStartedActivity();
        share.pause().stop();
        ModifyPictureActivity crop = Robolectric.buildActivity(ModifyPictureActivity.class, toCrop).setup().get();
        await(() -> unblocked(crop));
        // Backing out of crop cancels; the Intent crop then starts goes back to the share screen.
        crop.onBackPressed();
        share.newIntent(started(crop)).restart().resume();
        assertTrue(ShadowToast.showedToast(app().getString(R.string.t_error_send_canceled)));
        assertTrue(share.get().isFinishing());
        assertTrue(newDocs().isEmpty());
    }

    @Test
    public void severalImagesImportedByServiceAndDoneNotificationOpensSendDialog() throws Exception {
        File[] sources = {picture("one.png"), picture("two.jpg")};
        // A file Uri and a content Uri in one share cover both ways of resolving a file.
        ArrayList<Uri> uris = new ArrayList<Uri>(Arrays.asList(Uri.fromFile(sources[0]), content(sources[1])));
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        ShareFaxActivity activity = share(intent).get();
        // With several files the work moves to a service: a start toast is shown and the activity
        // finishes at once.
        assertTrue(ShadowToast.showedToast(app().getString(R.string.work_in_service_start)));
        assertTrue(activity.isFinishing());

        runServices();
        MainDoc doc = newDoc();
        assertEquals(2, doc.getPagesCount());
        for (ItemDoc page : doc.getDocsListList()) {
            // Each file copied in its order, then warped to A4 at 203 dpi and thresholded.
            assertEquals(sources[page.getPosition()].length(), new File(page.getOriginalStoragePath()).length());
            assertFaxPage(page.getImageFile());
        }
        assertSendDialogOn(share(tapDone(R.string.work_in_service_done, doc)).get(), doc);
    }

    @Test
    public void pdfRenderedByServiceAndDoneNotificationOpensSendDialog() throws Exception {
        ShareFaxActivity activity = share(send("application/pdf", Uri.fromFile(pdf("two.pdf", 2)))).get();
        assertTrue(ShadowToast.showedToast(app().getString(R.string.work_in_service_start_doc)));
        assertTrue(activity.isFinishing());
        // Before runServices, only the ongoing progress notification exists.
        Notification progress = shadowOf(notifications()).getAllNotifications().get(0);
        assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        runServices();
        MainDoc doc = newDoc();
        assertEquals(2, doc.getPagesCount());
        for (ItemDoc page : doc.getDocsList()) assertFaxPage(page.getImageFile());
        Intent done = tapDone(R.string.work_in_service_done_doc, doc);
        assertSendDialogOn(share(done).get(), doc);

        // The document deleted meanwhile: the tap ends with the cancel toast.
        dbHelper().removeMainDoc(doc);
        ShadowToast.reset();
        assertTrue(share(done).get().isFinishing());
        assertTrue(ShadowToast.showedToast(app().getString(R.string.t_error_send_canceled)));
    }

    @Test
    public void refusedSharesGiveTheirToastsAndImportNothing() throws Exception {
        File sheet = picture("sheet.png");
        // An Intent carrying the app's own marker extra is turned away with the use-the-app toast.
        refused(send("image/png", Uri.fromFile(sheet)).putExtra(AppConstants.INTENT_FROM_APP_KEY, true),
                R.string.t_use_app_to_share);
        // An explicit Intent with no type skips the resolve check in share(), and it is refused as
        // sent from the app.
        refused(new Intent(app(), ShareFaxActivity.class).setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sheet)), R.string.t_error_send_from_app);
        // A file inside the app's own data folder, offered through a content Uri, must fail to
        // read.
        File inside = new File(app().getApplicationInfo().dataDir, "photo.png");
        inside.getParentFile().mkdirs();
        Files.copy(sheet.toPath(), inside.toPath());
        refused(send("image/png", content(inside)), R.string.t_error_reading_file);
        // PNG bytes in a file named .gif and shared as image/gif must also fail to read.
        File gif = new File(tmp.getRoot(), "sheet.gif");
        Files.copy(sheet.toPath(), gif.toPath());
        refused(send("image/gif", Uri.fromFile(gif)), R.string.t_error_reading_file);
        // The PDF sits in the Intent data, not in EXTRA_STREAM, and is refused as sent from the
        // app.
        refused(new Intent(Intent.ACTION_SEND).setDataAndType(Uri.fromFile(pdf("data.pdf", 1)), "application/pdf"),
                R.string.t_error_send_from_app);
        ArrayList<Uri> many = new ArrayList<Uri>();
        // 31 images are one more than the 30-page limit the toast names.
        for (int i = 0; i < 31; i++) many.add(Uri.fromFile(sheet));
        refused(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, many), R.string.t_30_pages);

        // Over 30 pages: still rendered, but with its own toast.
        ShadowToast.reset();
        // A 31-page PDF is still accepted, with its own too-big toast.
        share(send("application/pdf", Uri.fromFile(pdf("big.pdf", 31))));
        assertTrue(ShadowToast.showedToast(app().getString(R.string.t_pdf_to_big)));
    }

    private void refused(Intent intent, int toast) throws Exception {
        ShadowToast.reset();
        ShareFaxActivity activity = share(intent).get();
        assertTrue(ShadowToast.showedToast(app().getString(toast)));
        assertTrue(activity.isFinishing());
        // Nothing may be started, neither the import service nor a next screen.
        assertNull(shadowOf(app()).getNextStartedService());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertTrue(newDocs().isEmpty());
    }

    /** Android resolves another app's Intent through the manifest's filters, then starts the activity. */
    private static ActivityController<ShareFaxActivity> share(Intent intent) {
        // Only typed Intents go through the resolve check; an Intent with no type is built
        // directly.
        if (intent.getType() != null) {
            assertEquals(ShareFaxActivity.class.getName(),
                    app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        }
        return Robolectric.buildActivity(ShareFaxActivity.class, intent).setup();
    }

    private static Intent send(String type, Uri uri) {
        // The read grant flag is added as sending apps add it for their Uris.
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    private static Uri content(File file) {
        // Uri.encode also encodes slashes, so /a/b.png becomes one segment, and FilesProvider
        // decodes it back.
        return Uri.parse("content://" + AUTHORITY + "/media/" + Uri.encode(file.getAbsolutePath()));
    }

    /** The done notification replaced the progress one and carries the document; a tap starts its PendingIntent. */
    private static Intent tapDone(int text, MainDoc doc) throws Exception {
        List<Notification> all = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, all.size());
        assertEquals(app().getString(text), shadowOf(all.get(0)).getContentText().toString());
        // Sending the PendingIntent records an activity start on the application, which the next
        // line takes.
        all.get(0).contentIntent.send();
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(ShareFaxActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(AppConstants.INTENT_FROM_SERVICE_KEY, false));
        assertEquals(doc.getDBId(), intent.getIntExtra(AppConstants.INTENT_DBID_KEY, -1));
        return intent;
    }

    private static void assertSendDialogOn(FragmentActivity activity, MainDoc doc) {
        idleMain();
        // The tag is read by reflection from SendToFaxDialog's static DIALOG_TAG, so it always
        // matches the tag the app uses.
        SendToFaxDialog dialog = (SendToFaxDialog) activity.getSupportFragmentManager().findFragmentByTag(
                ReflectionHelpers.<String>getStaticField(SendToFaxDialog.class, "DIALOG_TAG"));
        assertTrue(dialog.getDialog().isShowing());
        // The dialog's mainDoc field is read by reflection to check it holds the shared document.
        assertEquals(doc.getDBId(), ReflectionHelpers.<MainDoc>getField(dialog, "mainDoc").getDBId());
    }

    /** An A4 sheet at 203 dpi, black and white only, with something on it. */
    private static void assertFaxPage(File page) {
        Bitmap bitmap = BitmapFactory.decodeFile(page.getAbsolutePath());
        assertEquals(1678, bitmap.getWidth());
        assertEquals(2373, bitmap.getHeight());
        // Every one of the 1678 by 2373 pixels must be pure black or pure white, with at least one
        // of each, so the page is neither blank nor all black.
        int[] pixels = new int[1678 * 2373];
        bitmap.getPixels(pixels, 0, 1678, 0, 0, 1678, 2373);
        int black = 0;
        for (int pixel : pixels) {
            assertTrue(pixel == Color.BLACK || pixel == Color.WHITE);
            if (pixel == Color.BLACK) black++;
        }
        assertTrue(black > 0 && black < pixels.length);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static DataBaseHelper dbHelper() {
        return OpenHelperManager.getHelper(app(), DataBaseHelper.class);
    }

    /** The documents stored since the test began. */
    private List<MainDoc> newDocs() throws Exception {
        List<MainDoc> docs = new ArrayList<MainDoc>();
        for (MainDoc doc : dbHelper().getMainDocDao().queryForAll()) {
            if (!knownDocs.contains(doc.getDBId())) docs.add(doc);
        }
        return docs;
    }

    private MainDoc newDoc() throws Exception {
        List<MainDoc> docs = newDocs();
        assertEquals(1, docs.size());
        return docs.get(0);
    }

    private static boolean unblocked(Activity activity) {
        return ReflectionHelpers.getField(activity, "blockingDialog") == null;
    }

    private static Intent started(Activity activity) {
        // Waits until the activity has started another one, then takes that Intent off the queue.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Idles the main looper while the app's worker threads run, until the condition holds (20 s at most). */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor moves the main looper's clock 100 ms ahead, so delayed posts from the
            // workers run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** A light sheet, slightly turned, on a dark background. */
    private File picture(String name) throws Exception {
        // A 480 by 640 dark background with a white sheet turned 4 degrees about the centre and
        // black text on it; the file is PNG or JPEG by its extension.
        Bitmap bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.DKGRAY);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.rotate(4, 240, 320);
        canvas.drawRect(70, 80, 410, 560, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(28);
        canvas.drawText("Факс", 120, 200, paint);
        File file = new File(tmp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private File pdf(String name, int pages) throws Exception {
        File file = new File(tmp.getRoot(), name);
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                // Each A6 page gets a filled rectangle placed 10 units further along per page, so
                // every page has marks and no two are alike.
                PDPage page = new PDPage(PDRectangle.A6);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.addRect(20, 20 + 10 * i, 100, 50);
                    content.fill();
                }
            }
            document.save(file);
        }
        return file;
    }
}
