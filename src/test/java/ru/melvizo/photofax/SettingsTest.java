/*
 * Exercises the settings screen end to end under Robolectric, from opening it to the fax
 * signature, the site and support links, and backups. Each test logs in a fresh user with start(),
 * opens settings through the document list's options handler, then drives views, dialogs and
 * background workers. The backup tests first make documents by answering the gallery pick with a
 * generated picture. They then tap create backup, read the archive name from the toast, and
 * inspect or restore the zip under external storage PhotoFax/Backup. Worker results are awaited by
 * polling with await, which idles the main looper between checks so posted toasts and screens
 * arrive.
 */
package ru.melvizo.photofax;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import ru.melvizo.photofax.activity.MainActivity;
import ru.melvizo.photofax.controller.BackupManager;
import ru.melvizo.photofax.controller.DocumentListManager;
import ru.melvizo.photofax.dao.ItemDoc;
import ru.melvizo.photofax.dao.MainDoc;
import ru.melvizo.photofax.fragment.BackupListFragment;
import ru.melvizo.photofax.fragment.DocumentListFragment;
import ru.melvizo.photofax.fragment.SettingsFragment;
import ru.melvizo.photofax.soaprequest.SubmitFaxRequest;
import ru.melvizo.photofax.system.DataBaseHelper;

/** Issue 10: the settings screen, the fax signature, and backups made and restored. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

    /**
     * JUnit creates this folder before each test and deletes it after, so the source pictures made
     * by picture() never carry over from one test to the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by start() and replaced after a restore relaunches MainActivity, so the helpers always
     * act on the activity that is currently shown.
     */
    private MainActivity activity;

    @Test
    public void settingsFromPopupAndMenuShowSignatureVersionAndBuildDate() {
        // Stored before start() so the settings screen finds the signature already saved when it
        // is first built.
        settings().setSignature("PF Office");
        start();
        activity.findViewById(R.id.ab_cabinet).performClick();
        // The popup is not reachable through the view tree, so it is read by reflection from the
        // current fragment's cabinetPopup field; renaming that field breaks this line.
        PopupWindow popup = ReflectionHelpers.getField(current(), "cabinetPopup");
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.s_settings).performClick();
        idleMain();
        assertTrue(current() instanceof SettingsFragment);
        List<String> texts = visibleTexts(activity);
        // Passing texts.toString() as the message prints every visible text when the check fails,
        // which shows which of the three values is missing.
        assertTrue(texts.toString(), texts.contains("PF Office") && texts.contains("1.0") && texts.contains("04.03.2014, 16:00"));

        // Going back and reopening through the options menu checks the second route to settings,
        // after the popup route above.
        activity.onBackPressed();
        idleMain();
        openSettings();
        assertTrue(current() instanceof SettingsFragment);
    }

    @Test
    public void editedSignatureIsFilteredStoredShownAndSentAsFaxCsId() throws Exception {
        start();
        openSettings();
        activity.findViewById(R.id.dms_tv_signature).performClick();
        idleMain();
        // The dialog is found by its fragment tag; if no fragment holds that tag the cast chain
        // throws and the test fails there.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("TsidDialog")).getDialog();
        EditText edit = (EditText) dialog.findViewById(R.id.edit_tsid);
        // A paste keeps Latin letters, digits, space and . _ - ' " ; , only.
        edit.setText("Офис №5 PF-1_a.b,c;'d\"!");
        assertEquals(" 5 PF-1_a.b,c;'d\"", edit.getText().toString());
        // A typed character outside the set is dropped, one inside is kept.
        edit.getText().append("#");
        edit.getText().append("x");
        assertEquals(" 5 PF-1_a.b,c;'d\"x", edit.getText().toString());
        // The field holds 19 characters at most.
        edit.setText("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        assertEquals("ABCDEFGHIJKLMNOPQRS", edit.getText().toString());

        edit.setText("Melvizo Fax 1");
        // The positive button both saves the signature to settings and updates the text shown on
        // the settings screen, as the next two asserts check.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMain();
        assertEquals("Melvizo Fax 1", settings().getSignature());
        assertEquals("Melvizo Fax 1", ((TextView) activity.findViewById(R.id.dms_tv_signature)).getText().toString());

        // The next fax carries it, sent as SendToFaxDialog sends it.
        new SubmitFaxRequest(activity, settings().getLogin(), settings().getPassword(),
                SubmitFaxRequest.SubmitMode.TO_FAX, "Test", new String[] {"+74951234567"},
                new String[] {picture("page").getAbsolutePath()}).startAtService();
        runServices();
        assertEquals("Melvizo Fax 1", server.lastFaxCsId());
    }

    @Test
    public void siteAndSupportOpenBrowserAndMail() {
        start();
        openSettings();
        activity.findViewById(R.id.site).performClick();
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Uri.parse("http://fax-offer.example"), site.getData());

        activity.findViewById(R.id.support).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void backupHoldsPagesDatabaseAndConfig() throws Exception {
        start();
        MainDoc doc = importPicture("Invoice");
        openSettings();
        // createBackup waits on the worker through the toast that names the archive.
        File archive = createBackup();

        List<String> entries = new ArrayList<String>();
        ZipFile zip = new ZipFile(archive);
        // The entry names are collected before the zip is closed, so the checks below do not
        // depend on the open file.
        for (ZipEntry entry : java.util.Collections.list(zip.entries())) entries.add(entry.getName());
        zip.close();
        assertTrue(entries.toString(), entries.contains("photofax.db") && entries.contains(".config"));
        // Page files are matched by bare file name, so each page picture must sit at the archive's
        // top level and not under a folder.
        for (String path : DocumentListManager.filePathsOf(doc.getFirstItemDoc())) {
            assertTrue(entries.toString(), entries.contains(new File(path).getName()));
        }
    }

    @Test
    public void backupListedNewestFirstRestoresDeletedDocumentWithItsPages() throws Exception {
        start();
        importPicture("Invoice");
        MainDoc contract = importPicture("Contract");
        openSettings();
        File archive = createBackup();
        // Two empty files named in the same pattern sit beside the real archive; the backup list
        // must order all three by the stamp in their names, with the fresh archive first.
        File oldest = new File(archive.getParentFile(), "Backup14-03-04_16-00-00.pfbu");
        File older = new File(archive.getParentFile(), "Backup15-01-02_10-00-00.pfbu");
        assertTrue(oldest.createNewFile() && older.createNewFile());
        DataBaseHelper helper = OpenHelperManager.getHelper(activity, DataBaseHelper.class);
        // Deleting Contract through DocumentListManager leaves one document, so the restore has
        // something to bring back.
        new DocumentListManager(helper, activity).deleteDoc(helper.getMainDocDao().queryForId(contract.getDBId()));
        assertEquals(1, helper.getListMainDoc().size());

        activity.findViewById(R.id.fs_bckup_find).performClick();
        idleMain();
        assertTrue(current() instanceof BackupListFragment);
        ListView list = (ListView) activity.findViewById(R.id.fs_list);
        assertEquals(archive.getName(), list.getAdapter().getItem(0));
        assertEquals(older.getName(), list.getAdapter().getItem(1));
        assertEquals(oldest.getName(), list.getAdapter().getItem(2));

        // Position 0 is the fresh archive, the only one of the three that holds data.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idleMain();
        AlertDialog confirm = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ru.melvizo.photofax.dialog.MessageDialogDIALOG_TAG")).getDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After restoring, the app restarts MainActivity. Waiting for that start also gives the
        // worker time to post its toast, which names the archive used.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("Данные восстановлены из копии " + archive.getName(), ShadowToast.getTextOfLatestToast());

        Intent again = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        // The new activity is built from the very Intent the app started, as the system would
        // launch it.
        activity = Robolectric.buildActivity(MainActivity.class, again).setup().get();
        // The list may fill in later, so the test polls until both names are visible.
        await(() -> visibleTexts(activity).containsAll(java.util.Arrays.asList("Invoice", "Contract")));
        List<MainDoc> docs = OpenHelperManager.getHelper(activity, DataBaseHelper.class).getListMainDoc();
        assertEquals(2, docs.size());
        for (MainDoc doc : docs) {
            // Each restored document has exactly one page, and every file path of that page must
            // exist again on disk.
            assertEquals(1, doc.getDocsList().size());
            for (ItemDoc page : doc.getDocsList()) {
                for (String path : DocumentListManager.filePathsOf(page)) assertTrue(path, new File(path).isFile());
            }
        }
    }

    @Test
    public void backupWithAPageFileGoneShowsAnErrorAndKeepsNoArchive() throws Exception {
        start();
        MainDoc doc = importPicture("Invoice");
        // The page's picture was removed from the card, e.g. with a file manager.
        assertTrue(new File(DocumentListManager.filePathsOf(doc.getFirstItemDoc()).get(0)).delete());
        openSettings();
        activity.findViewById(R.id.fs_bckup_create).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Не удалось сохранить файл", ShadowToast.getTextOfLatestToast());
        // list() returns null when the folder was never made; either way no .pfbu file may remain,
        // so a partial archive is not kept.
        String[] kept = new File(Environment.getExternalStorageDirectory(), "PhotoFax/Backup").list();
        assertTrue(java.util.Arrays.toString(kept), kept == null || !java.util.Arrays.toString(kept).contains(".pfbu"));
    }

    @Test
    public void backupAndRestoreEndQuietlyWhenTheirScreenIsLeft() throws Exception {
        start();
        importPicture("Invoice");
        openSettings();
        // Unnamed Java threads are named Thread-N, so no such thread left alive means the backup
        // or restore workers have ended.
        BooleanSupplier workersDone = () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().matches("Thread-\\d+"));
        // The user leaves the settings screen while the backup runs.
        activity.findViewById(R.id.fs_bckup_create).performClick();
        // Going back right after the tap leaves the screen while the worker still runs; the worker
        // must end without crashing on the gone fragment.
        activity.onBackPressed();
        await(workersDone);
        idleMain();
        assertTrue(current() instanceof DocumentListFragment);

        openSettings();
        activity.findViewById(R.id.fs_bckup_find).performClick();
        idleMain();
        ListView list = (ListView) activity.findViewById(R.id.fs_list);
        // One archive listed shows the backup begun before leaving still finished and kept its
        // file.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        idleMain();
        ((AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ru.melvizo.photofax.dialog.MessageDialogDIALOG_TAG")).getDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // ... and the backup list while the restore runs.
        activity.onBackPressed();
        await(workersDone);
        idleMain();
        // Back from the backup list returns to settings, and the restored backup held the same
        // single document.
        assertTrue(current() instanceof SettingsFragment);
        assertEquals(1, OpenHelperManager.getHelper(activity, DataBaseHelper.class).getListMainDoc().size());
    }

    @Test
    public void restoreTakesAnArchiveWithFolders() throws Exception {
        start();
        importPicture("Invoice");
        openSettings();
        File archive = createBackup();
        // The backup packed again by a zip tool that keeps folders: a folder and a file in it first.
        File repacked = new File(archive.getParentFile(), "Backup15-01-02_10-00-00.pfbu");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(repacked));
        // A folder entry with no data and a file inside it come first, so restore must cope with
        // folder entries before reaching the real entries copied after them.
        out.putNextEntry(new ZipEntry("notes/"));
        out.putNextEntry(new ZipEntry("notes/readme.txt"));
        out.write("PhotoFax".getBytes());
        ZipFile zip = new ZipFile(archive);
        for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
            out.putNextEntry(new ZipEntry(entry.getName()));
            zip.getInputStream(entry).transferTo(out);
        }
        zip.close();
        out.close();
        DataBaseHelper helper = OpenHelperManager.getHelper(activity, DataBaseHelper.class);
        // restoreBackup is called directly rather than from the list screen; it returns true on
        // success.
        assertTrue(new BackupManager(activity, helper).restoreBackup(repacked));
        assertEquals(1, OpenHelperManager.getHelper(activity, DataBaseHelper.class).getListMainDoc().size());
    }

    // A logged-in user's MainActivity on the document list.
    private void start() {
        // nanoTime makes the login unique, so users from earlier tests do not collide.
        loggedIn("settings" + System.nanoTime(), "secret");
        activity = launch().get();
        idleMain();
    }

    private Fragment current() {
        // The fragment in the main_fragment container is the screen currently shown.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    private void openSettings() {
        ((DocumentListFragment) current()).onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.m_settings)));
        idleMain();
    }

    /** Taps "create backup" and waits for the toast that names the archive. */
    private File createBackup() throws Exception {
        activity.findViewById(R.id.fs_bckup_create).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        String toast = ShadowToast.getTextOfLatestToast().toString();
        // The name is the text after ": ". If the toast has no ": ", indexOf gives -1, the
        // substring starts at index 1, and the pattern check below fails.
        String name = toast.substring(toast.indexOf(": ") + 2);
        assertTrue(toast, name.matches("Backup\\d\\d-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.pfbu"));
        File archive = new File(Environment.getExternalStorageDirectory(), "PhotoFax/Backup/" + name);
        assertTrue(archive.isFile());
        // Resetting lets the next wait for a toast see only a newly shown one.
        ShadowToast.reset();
        return archive;
    }

    /** A document made from a gallery picture, as the gallery host answers the app. */
    private MainDoc importPicture(String name) throws Exception {
        activity.findViewById(R.id.bab_gallery).performClick();
        // The pick request is kept so it can be answered later, and the started Intent's action
        // must be a content pick.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivity().getAction());
        // The answer is a file Uri of a freshly made picture, as a gallery app returns it.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(name))));
        // After importing, the app starts its next activity with the new MainDoc as a serializable
        // extra; the test waits for that start.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        MainDoc doc = (MainDoc) shadowOf(activity).getNextStartedActivity().getSerializableExtra(ru.melvizo.photofax.system.AppConstants.MAINDOC_KEY);
        assertEquals(name, doc.getName());
        return doc;
    }

    private File picture(String name) throws Exception {
        // A small 60 by 80 white picture, saved as a JPEG at quality 90, is enough to become a
        // page.
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        File file = new File(tmp.getRoot(), name + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 seconds. Each round sleeps 20 ms and idles the main looper so the
        // workers' posted results run, and the assert fails the test once time is up.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertFalse("timed out", System.currentTimeMillis() > end);
            Thread.sleep(20);
            idleMain();
        }
    }
}
