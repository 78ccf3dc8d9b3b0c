/*
 * Drives PDF import and PDF pages under Robolectric, using PDFBox-made files. A test launches
 * MainActivity (or the camera screen) and picks an item that starts a GET_CONTENT chooser for
 * application/pdf. pick() answers the chooser with a file Uri, the services run, and the test
 * checks notifications, stored pages and the screens. Documents are read back through the
 * DataBaseHelper field set before each test; controller and activity hold the screen the view,
 * menu and dialog helpers act on, so start() or an assignment to activity must come first. Page i
 * of each generated PDF is black only in the i-th band from the top, so pixel samples at band
 * centres show which page a rendered image came from.
 */
package ru.melvizo.photofax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ar.com.hjg.pngj.PngReader;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import ru.melvizo.photofax.activity.CameraActivity;
import ru.melvizo.photofax.activity.MainActivity;
import ru.melvizo.photofax.dao.ItemDoc;
import ru.melvizo.photofax.dao.MainDoc;
import ru.melvizo.photofax.fragment.ItemDocFragment;
import ru.melvizo.photofax.fragment.MainDocFragment;
import ru.melvizo.photofax.system.AppConstants;
import ru.melvizo.photofax.system.DataBaseHelper;
import ru.melvizo.photofax.system.PhotoUtils;

/** Issue 7: a PDF as fax pages of a new or an open document, PDF pages, and splitting a PDF page. */
@RunWith(RobolectricTestRunner.class)
public class PdfTest extends AppTestBase {

    /**
     * The page count of most generated PDFs; the expected progress maximum is PAGES * 9, i.e. 18
     * for two pages.
     */
    private static final int PAGES = 2;
    private DataBaseHelper db;
    private ActivityController<MainActivity> controller;
    /**
     * May be a MainActivity or the camera screen; settle() and fragment() treat the two
     * differently.
     */
    private Activity activity;

    @Before
    public void loggedInWithEmptyDatabase() {
        db = OpenHelperManager.getHelper(app(), DataBaseHelper.class);
        settings().setCredentials("user", "secret");
        settings().setAutoSync(false);
    }

    @Test
    public void pdfBecomesNewDocumentFromList() throws Exception {
        // The PDF sits in the external Download folder, as a user's download would.
        File pdf = pdf(downloads(), PAGES);
        start();
        menu(R.id.m_new_item_pdf);
        // The menu item starts one chooser, consumed and checked here; the PDF button then starts
        // the one that pick() answers.
        chooser();
        click(R.id.bab_pdf);
        pick(pdf);
        // The first notification shows the start text with indeterminate progress before the
        // service runs.
        Notification started = notifications().getAllNotifications().get(0);
        assertEquals(app().getString(R.string.work_in_service_start_doc), text(started));
        assertTrue(started.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));

        Set<String> seen = runServicesWatching();
        // Progress is reported per page as "page k of PAGES" with the maximum PAGES * 9, read
        // while the service works.
        assertTrue(seen.toString(), seen.contains("Обрабатывается страница 1 из " + PAGES + " of " + PAGES * 9));
        assertTrue(seen.toString(), seen.contains("Обрабатывается страница " + PAGES + " из " + PAGES + " of " + PAGES * 9));
        ListView list = view(R.id.dl_list);
        until("list reloaded", () -> list.getAdapter().getCount() == 1);
        // Once the document is done, the notification is cancelled.
        assertEquals("notification cancelled", 0, notifications().size());
        // The new document holds only the PDF's pages, from position 0.
        assertFaxPages(db.getListMainDoc().get(0), 0);
    }

    @Test
    public void pdfPagesAddedAfterPagesOfOpenDocument() throws Exception {
        MainDoc doc = new MainDoc();
        ItemDoc picture = new ItemDoc(png("picture"), doc);
        doc.addItemDoc(picture);
        // A stored document with one picture page; the PDF pages must follow it.
        db.updateMainDoc(doc);
        start();
        openRow(R.id.dl_list, 0);
        menu(R.id.m_add_pdf);
        chooser();
        click(R.id.bab_pdf);
        pick(pdf(downloads(), PAGES));
        // The user leaves the app meanwhile: the done notification stays and opens the document.
        controller.pause().stop();
        runServices();
        Notification done = notifications().getAllNotifications().get(0);
        assertEquals(app().getString(R.string.work_in_service_done_doc), text(done));
        // A new MainActivity built from the done notification's content intent must open the
        // document screen.
        activity = Robolectric.buildActivity(MainActivity.class, shadowOf(done.contentIntent).getSavedIntent()).setup().get();
        assertTrue(screen() instanceof MainDocFragment);
        ListView pages = view(R.id.sd_list);
        // One picture row plus PAGES rows from the PDF.
        until("pages shown", () -> pages.getChildCount() == 1 + PAGES);
        MainDoc stored = db.getMainDocDao().queryForId(doc.getDBId());
        // The picture keeps the first place; the PDF pages start at position 1.
        assertEquals(picture.getStorageDocName(), stored.getDocsListList().get(0).getStorageDocName());
        assertFaxPages(stored, 1);
    }

    @Test
    public void cameraScreenWaitsForPdfThenOpensDocument() throws Exception {
        // The device has a back camera.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Camera 0 is registered so the camera screen finds a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        start();
        click(R.id.bab_camera);
        // The camera screen is built from the intent the list started for result.
        Activity camera = Robolectric.buildActivity(CameraActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        // The helpers now act on the camera screen; settle() does not wait for a screen that is
        // not a MainActivity.
        activity = camera;
        click(R.id.cam_pdf);
        pick(pdf(downloads(), PAGES));
        // The camera screen stays open while the PDF is still pending.
        assertFalse(camera.isFinishing());
        runServices();
        until("camera screen done", camera::isFinishing);
        Intent open = shadowOf(camera).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The intent carries the stored document and the single-document flag, and the document
        // holds only the PDF's pages.
        MainDoc doc = (MainDoc) open.getSerializableExtra(AppConstants.MAINDOC_KEY);
        assertTrue(open.getBooleanExtra(AppConstants.INTENT_RUN_SINGLEDOC_KEY, false));
        assertFaxPages(db.getMainDocDao().queryForId(doc.getDBId()), 0);
        assertEquals("notification cancelled", 0, notifications().size());
    }

    @Test
    public void pdfPageShowsPageCountAndTitlePageAndOpensInViewer() throws Exception {
        MainDoc doc = pdfDoc(PAGES);
        ItemDoc pdfPage = doc.getFirstItemDoc();
        // One PDF page stands for all PAGES pages, and its title-page image is stored in the same
        // folder as the PDF.
        assertEquals(PAGES, pdfPage.getPagesCount());
        assertEquals(pdfPage.getImageFile().getParent(), new File(pdfPage.getPdfTitlePagePath()).getParent());
        start();
        openRow(R.id.dl_list, 0);
        View row = ((ListView) view(R.id.sd_list)).getChildAt(0);
        // The size text ends with a new line and the page count.
        assertTrue(((TextView) row.findViewById(R.id.di_size)).getText().toString().endsWith("\n" + PAGES + " стр."));
        assertEquals(View.VISIBLE, row.findViewById(R.id.label_pdf).getVisibility());
        assertTitlePage((ImageView) row.findViewById(R.id.di_image));

        openRow(R.id.sd_list, 0);
        assertTrue(screen() instanceof ItemDocFragment);
        assertEquals(View.VISIBLE, view(R.id.label_pdf).getVisibility());
        assertTitlePage((ImageView) view(R.id.sid_image));
        // Tapping the image opens the PDF file itself in a viewer, by ACTION_VIEW with the
        // application/pdf type.
        click(R.id.sid_image);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.fromFile(pdfPage.getImageFile()), viewer.getData());
        assertEquals("application/pdf", viewer.getType());
    }

    @Test
    public void splitPdfPageGivesPicturePagesInOrderAndCancelLeavesDocument() throws Exception {
        int n = 4; // pages enough that the cancel comes while they render
        MainDoc doc = pdfDoc(n);
        ItemDoc pdfPage = doc.getFirstItemDoc();
        start();
        openRow(R.id.dl_list, 0);
        openRow(R.id.sd_list, 0);

        // Cancelled while the first page renders: the conversion stops and nothing changes.
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        // The conversion thread is found while it runs, and the progress dialog is cancelled at
        // once.
        Thread worker = split(crashes);
        ((DialogFragment) fragment("ProgressDialogFragment")).getDialog().cancel();
        idleMain();
        // Up to 60 s for the thread to stop after the cancel; it must then be dead.
        worker.join(60000);
        assertFalse(worker.isAlive());
        idleMain();
        // Uncaught exceptions on the conversion thread are collected by split() and must be none.
        assertTrue(crashes.toString(), crashes.isEmpty());
        assertTrue(screen() instanceof ItemDocFragment);
        List<ItemDoc> items = stored(doc);
        // After the cancel, the document still holds its one PDF item, with its file and title
        // page.
        assertEquals(1, items.size());
        assertEquals(ItemDoc.Type.PDF, items.get(0).getType());
        assertTrue(pdfPage.getImageFile().exists() && new File(pdfPage.getPdfTitlePagePath()).exists());

        // The second split runs to the end.
        split(crashes).join(60000);
        until("back on the document", () -> screen() instanceof MainDocFragment
                && ((ListView) view(R.id.sd_list)).getChildCount() == n
                && stored(doc).get(n - 1).getPosition() == n - 1);
        assertTrue(crashes.toString(), crashes.isEmpty());
        items = stored(doc);
        assertEquals(n, items.size());
        for (int i = 0; i < n; i++) {
            assertEquals(ItemDoc.Type.PICTURE, items.get(i).getType());
            assertTrue(new File(items.get(i).getOriginalStoragePath()).exists());
            Bitmap page = BitmapFactory.decodeFile(items.get(i).getStorageDocName());
            for (int band = 0; band < n; band++) {
                // The sample sits mid-width at the centre of each band, y =
                // (2*band+1)*height/(2n): for n = 4, at height/8, 3/8, 5/8 and 7/8. Only band i of
                // page i is dark (red below 64).
                int red = Color.red(page.getPixel(page.getWidth() / 2, (2 * band + 1) * page.getHeight() / (2 * n)));
                assertEquals("page " + i + " band " + band, band == i, red < 64);
            }
        }
        // A finished split removes the PDF file, its title page and its row.
        assertFalse(pdfPage.getImageFile().exists() || new File(pdfPage.getPdfTitlePagePath()).exists());
        assertNull(db.getItemDocDao().queryForId(pdfPage.getDBId()));
    }

    @Test
    public void splitPagesTakeThePdfPagesPlace() throws Exception {
        MainDoc doc = new MainDoc();
        // Pages A, B, the PDF and C get positions 0..3 from the list size at each step.
        for (String name : new String[] {"A", "B", "pdf", "C"}) {
            boolean pdf = name.equals("pdf");
            ItemDoc page = new ItemDoc(pdf ? pdf(PhotoUtils.getPhotoFaxDir(app()), PAGES).getPath() : png(name), doc);
            page.setType(pdf ? ItemDoc.Type.PDF : ItemDoc.Type.PICTURE);
            page.setPosition(doc.getDocsList().size());
            doc.addItemDoc(page);
        }
        db.updateMainDoc(doc);
        start();
        openRow(R.id.dl_list, 0);
        // Row 2 is the PDF page.
        openRow(R.id.sd_list, 2);
        split(new CopyOnWriteArrayList<Throwable>()).join(60000);
        until("back on the document", () -> screen() instanceof MainDocFragment
                && ((ListView) view(R.id.sd_list)).getChildCount() == 3 + PAGES);
        List<ItemDoc> items = stored(doc);
        // A and B keep places 0 and 1; the PDF's PAGES pages fill 2 and 3, so C moves from 3 to 4.
        assertEquals(List.of("A.png", "B.png", "C.png"), List.of(items.get(0).getImageFile().getName(),
                items.get(1).getImageFile().getName(), items.get(4).getImageFile().getName()));
        // the PDF's first page first: its top band black
        Bitmap first = BitmapFactory.decodeFile(items.get(2).getStorageDocName());
        // Mid-width at height/(2*PAGES), the centre of the top band, which is black on the PDF's
        // first page.
        assertTrue(Color.red(first.getPixel(first.getWidth() / 2, first.getHeight() / (2 * PAGES))) < 64);
    }

    private List<ItemDoc> stored(MainDoc doc) {
        try {
            // A SQLException becomes an AssertionError so this can be called inside until()
            // conditions, which cannot throw checked exceptions.
            return db.getMainDocDao().queryForId(doc.getDBId()).getDocsListList();
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    /** sid_edit on the PDF page, yes in PdfSplitDialog; returns the conversion thread (while it runs), its crashes noted. */
    private Thread split(List<Throwable> crashes) {
        click(R.id.sid_edit);
        ((AlertDialog) ((DialogFragment) fragment("ItemDocFragment")).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMain();
        // The conversion thread is found by its name among all live threads.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("PdfToPicThread") && t.isAlive()) {
                // Set before the conversion finishes, so any later crash is recorded.
                t.setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
                return t;
            }
        }
        // join() on a thread never started returns at once, so callers can always join the result.
        return new Thread(); // the conversion has already ended
    }

    /** A PDF of n A4 pages made with PDFBox; page i is black in the i-th band from the top. */
    private static File pdf(String dir, int n) throws Exception {
        // nanoTime keeps file names apart when several PDFs are made in one test.
        File file = new File(dir, "test" + System.nanoTime() + ".pdf");
        PDDocument doc = new PDDocument();
        // Each page is divided into n bands of equal height h.
        float w = PDRectangle.A4.getWidth(), h = PDRectangle.A4.getHeight() / n;
        for (int i = 0; i < n; i++) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            PDPageContentStream content = new PDPageContentStream(doc, page);
            // PDF y runs up from the bottom, so band i from the top starts at (n-1-i)*h: for n =
            // 2, page 0 fills from h to 2h, the top half.
            content.addRect(0, (n - 1 - i) * h, w, h);
            // The fill uses the default fill colour, black, and the rest of the page stays blank.
            content.fill();
            content.close();
        }
        doc.save(file);
        doc.close();
        return file;
    }

    private static String downloads() {
        File dir = new File(Environment.getExternalStorageDirectory(), "Download");
        // The folder is created in case it is missing from the test's storage.
        dir.mkdirs();
        return dir.getPath();
    }

    private static String png(String name) throws Exception {
        // The caller passes the name without ".png"; the file goes into the app's photo folder,
        // filled blue.
        String path = new File(PhotoUtils.getPhotoFaxDir(app()), name + ".png").getPath();
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(path);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return path;
    }

    /** A stored draft whose one page is a PDF file of n pages in the app's folder. */
    private MainDoc pdfDoc(int n) throws Exception {
        MainDoc doc = new MainDoc();
        ItemDoc page = new ItemDoc(pdf(PhotoUtils.getPhotoFaxDir(app()), n).getPath(), doc);
        // The type must be set explicitly to PDF; the screens and the split decide by it.
        page.setType(ItemDoc.Type.PDF);
        doc.addItemDoc(page);
        db.updateMainDoc(doc);
        return doc;
    }

    /** The pages from the PDF, from position first on: 1678x2373 bilevel PNGs at 203 dpi, with thumbnails. */
    private static void assertFaxPages(MainDoc doc, int first) {
        List<ItemDoc> items = doc.getDocsListList();
        // Exactly PAGES items from position first on, and nothing after them.
        assertEquals(first + PAGES, items.size());
        for (int i = first; i < items.size(); i++) {
            assertEquals(i, items.get(i).getPosition());
            assertTrue(new File(items.get(i).getThumbnail()).exists());
            // PngReader reads the whole file (readRows, then end) before its header and metadata
            // are checked.
            PngReader png = new PngReader(new File(items.get(i).getStorageDocName()));
            png.readRows();
            png.end();
            assertEquals(1678, png.imgInfo.cols);
            assertEquals(2373, png.imgInfo.rows);
            // 1-bit greyscale means every pixel is black or white.
            assertTrue(png.imgInfo.greyscale && png.imgInfo.bitDepth == 1);
            // The DPI on both axes must be within 0.5 of 203.
            assertEquals(203.0, png.getMetadata().getDpi()[0], 0.5);
            assertEquals(203.0, png.getMetadata().getDpi()[1], 0.5);
        }
    }

    /** The image view comes to show the first PDF page (its top band black). */
    private static void assertTitlePage(ImageView image) {
        // The image may arrive after the view is shown, so this waits for a bitmap drawable.
        until("title page", () -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap title = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // For PAGES = 2 the top band's centre is at height/4 and must be dark; the bottom band's
        // centre, at height - height/4, must be light (red above 192).
        assertTrue(Color.red(title.getPixel(title.getWidth() / 2, title.getHeight() / (2 * PAGES))) < 64);
        assertTrue(Color.red(title.getPixel(title.getWidth() / 2, title.getHeight() - title.getHeight() / (2 * PAGES))) > 192);
    }

    /** runServices(), noting "text of max" of each notification shown while the service works. */
    private static Set<String> runServicesWatching() throws Exception {
        ShadowNotificationManager shadow = notifications();
        // A concurrent set, since the watcher thread adds to it while the test thread returns it.
        Set<String> seen = ConcurrentHashMap.newKeySet();
        AtomicBoolean running = new AtomicBoolean(true);
        // Polls in a tight loop, since notifications may change several times while the services
        // run.
        Thread watcher = new Thread(() -> {
            while (running.get()) {
                for (Notification n : shadow.getAllNotifications()) {
                    seen.add(text(n) + " of " + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                }
            }
        });
        watcher.start();
        runServices();
        running.set(false);
        // join() makes sure the watcher has stopped adding before the set is returned.
        watcher.join();
        return seen;
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String text(Notification n) {
        // String.valueOf gives "null" when a notification has no text.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The chooser for application/pdf that the screen started last. */
    private Intent chooser() {
        // Takes the next intent started for result, so each call consumes one chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, target.getAction());
        assertEquals("application/pdf", target.getType());
        return chooser;
    }

    /** Answers the chooser with the PDF's Uri, as the document picker would. */
    private void pick(File pdf) {
        // receiveResult matches the result to that chooser request and delivers RESULT_OK with the
        // PDF's file Uri as data.
        shadowOf(activity).receiveResult(chooser(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        idleMain();
    }

    private void start() {
        // The controller is kept for later lifecycle steps such as pause and stop.
        controller = launch();
        activity = controller.get();
        settle();
    }

    private void openRow(int listId, int position) {
        ListView list = view(listId);
        // Waits until the row is laid out; the item click passes row id 0.
        until("row " + position, () -> list.getChildCount() > position);
        list.performItemClick(list.getChildAt(position), position, 0);
        settle();
    }

    private void click(int id) {
        assertTrue(view(id).performClick());
        settle();
    }

    /** Picks an item of the options menu the screen has now, as a tap on it would. */
    private void menu(int id) {
        // Waits for the Sherlock menu to hold the item, then calls the activity's handler as a tap
        // would.
        until("menu", () -> sherlockMenu() != null && sherlockMenu().findItem(id) != null);
        ((MainActivity) activity).onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, sherlockMenu().findItem(id));
        settle();
    }

    private com.actionbarsherlock.view.Menu sherlockMenu() {
        // Read by reflection: getSherlock() is called on the activity, and its mMenu field is
        // taken.
        return ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(activity, "getSherlock"), "mMenu");
    }

    private void settle() {
        // A screen that is not a MainActivity is never waited on; a MainActivity is waited on
        // until its blockingDialog field is null.
        until("loader gone", () -> !(activity instanceof MainActivity)
                || ReflectionHelpers.getField(activity, "blockingDialog") == null);
    }

    private Fragment screen() {
        return fragment(null);
    }

    /** The fragment with the tag, or the screen's fragment for null. */
    private Fragment fragment(String tag) {
        android.support.v4.app.FragmentManager fm = ((MainActivity) activity).getSupportFragmentManager();
        // A null tag gives the fragment in the main_fragment container.
        return tag == null ? fm.findFragmentById(R.id.main_fragment) : fm.findFragmentByTag(tag);
    }

    @SuppressWarnings("unchecked")
    private <V extends View> V view(int id) {
        V v = (V) activity.findViewById(id);
        // A missing view fails at once, naming its resource entry.
        assertNotNull(activity.getResources().getResourceEntryName(id), v);
        return v;
    }

    /** Runs the main looper until the condition holds; 20 s at most. */
    private static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        // At least one 20 ms looper step runs before the first check, and the deadline is checked
        // before each step.
        do {
            if (System.currentTimeMillis() > end) fail("timed out: " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(10); } catch (InterruptedException e) { }
        } while (!condition.getAsBoolean());
    }
}
