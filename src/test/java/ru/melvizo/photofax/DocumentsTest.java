/*
 * Drives the main activity's document list under Robolectric. Each test first stores documents
 * through the static helpers (doc, draft, reversed, png) and the app's database helper. It then
 * launches the activity with start() and works it through row check boxes, bottom-bar buttons,
 * filter-popup items, menu picks and dialog answers. Checks read the rows, the title, toasts,
 * started intents and what the database holds afterwards. The helpers share static state: db and
 * activity, set in setUp and start(), and a date counter that makes each stored document newer
 * than the last. Every action that may show a loader ends with settle(), so checks see the
 * finished result.
 */
package ru.melvizo.photofax;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.melvizo.photofax.dao.MainDoc.DeliveryStatus.*;
import static ru.melvizo.photofax.dao.MainDoc.DocumentPlace.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.actionbarsherlock.view.Menu;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import ru.melvizo.photofax.activity.MainActivity;
import ru.melvizo.photofax.dao.*;
import ru.melvizo.photofax.dao.MainDoc.DeliveryStatus;
import ru.melvizo.photofax.dao.MainDoc.DocumentPlace;
import ru.melvizo.photofax.dialog.CopySendedDocDialog;
import ru.melvizo.photofax.dialog.LoaderDialog;
import ru.melvizo.photofax.dialog.MergeDocumentDialog;
import ru.melvizo.photofax.fragment.MainDocFragment;
import ru.melvizo.photofax.system.DataBaseHelper;
import ru.melvizo.photofax.system.PhotoUtils;

/** The document list: filters, search, selection and what is done to a selection. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest extends AppTestBase {

    /**
     * Set in loggedInWithEmptyDatabase; doc(), reversed() and stored() all go through it, so it
     * must be set before any of them runs.
     */
    static DataBaseHelper db;
    /**
     * Null until start() (or a test) assigns it; every view, menu and dialog helper reads it.
     */
    static MainActivity activity;
    /**
     * Static, so it keeps growing across tests; doc() adds one minute before each use, so a
     * later-stored document always has a later date.
     */
    private static long date = System.currentTimeMillis();

    @Before
    public void setUp() {
        // Runs before each test, so every test starts logged in, with auto sync off and without an
        // activity.
        loggedInWithEmptyDatabase();
    }

    /**
     * Clears any activity left by an earlier test, takes the database helper, and stores
     * credentials with auto sync off; LaunchTest shows that stored credentials make the launcher
     * open the document list.
     */
    static void loggedInWithEmptyDatabase() {
        activity = null;
        db = OpenHelperManager.getHelper(app(), DataBaseHelper.class);
        settings().setCredentials("user", "secret");
        settings().setAutoSync(false);
    }

    /** A document stored through the app's helper, its pages PNG files in the app's folder; each newer than the last. */
    static MainDoc doc(String name, DeliveryStatus status, DocumentPlace place, int pages, String... recipients) throws Exception {
        MainDoc doc = new MainDoc();
        doc.setName(name);
        doc.setStatus(status);
        doc.setDocumentPlace(place);
        // Pre-increment: the first document gets load time + 60000 ms, the next + 120000 ms, and
        // so on; the newest-first row order in the tests follows from this.
        doc.setDate(new Date(date += 60000));
        for (int i = 0; i < pages; i++) {
            // File names are the document name plus the page index, e.g. "A0.png" and
            // "A0_orig.png" for draft("A", 2), so two documents of the same name would share
            // files.
            ItemDoc page = new ItemDoc(png(name + i + ".png"), doc);
            page.setOriginalStoragePath(png(name + i + "_orig.png"));
            // Positions are 0..pages-1 in insertion order; reversed() and assertPages rely on this
            // starting layout.
            page.setPosition(i);
            doc.addItemDoc(page);
        }
        // Each recipient gets the document's own status, so a DELIVERED document has delivered
        // recipients.
        for (String r : recipients) {
            Addresat a = new Addresat(r, true);
            a.setStatus(status);
            a.setMainDoc(doc);
            doc.addAddresat(a);
        }
        // One updateMainDoc call stores the document after its pages and recipients are attached.
        db.updateMainDoc(doc);
        return doc;
    }

    static MainDoc draft(String name, int pages, String... recipients) throws Exception {
        return doc(name, IN_DRAFT, NONE, pages, recipients);
    }

    /** The pages put in reverse order, as a drag on the document screen leaves them. */
    static MainDoc reversed(MainDoc doc) {
        // Page i gets position size-1-i: for three pages B0, B1, B2 the positions become 2, 1, 0,
        // so in position order the files read B2.png, B1.png, B0.png.
        List<ItemDoc> pages = doc.getDocsListList();
        for (int i = 0; i < pages.size(); i++) pages.get(i).setPosition(pages.size() - 1 - i);
        // The new positions only count once stored; the screens and merges read them from the
        // database.
        db.updateMainDoc(doc);
        return doc;
    }

    /** The page files in the document's order. */
    static List<String> files(List<ItemDoc> pages) {
        // Only the file name, not the folder, so assertions can compare against names like
        // "B2.png".
        List<String> files = new ArrayList<String>();
        for (ItemDoc page : pages) files.add(page.getImageFile().getName());
        return files;
    }

    static String png(String fileName) throws Exception {
        // Pages live in the app's photo folder from PhotoUtils, where the app's own delete and
        // copy code finds them.
        String path = PhotoUtils.getPhotoFaxDir(app()) + "/" + fileName;
        // A 60x80 bitmap filled with one colour; PNG is lossless, so the quality argument of 100
        // has no effect.
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(0xff3366cc);
        FileOutputStream out = new FileOutputStream(path);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // The stream is closed before the path is returned, so the file is complete when the
        // document is stored.
        out.close();
        return path;
    }

    static void start() {
        // launch() comes from the base class; settle() then waits out the loader shown while the
        // list first loads.
        activity = launch().get();
        settle();
    }

    /** Runs the main looper (and the frames) until the condition holds; 20 s at most. */
    static void until(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time, so a background worker that never finishes fails the
        // test after 20 s instead of hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Advances the main looper's clock by 20 ms and runs what falls due, so posted tasks
            // and frames run before each check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out: " + what);
            // The short real sleep gives background threads time to progress between looper steps.
            try { Thread.sleep(10); } catch (InterruptedException e) { }
        }
    }

    /** Waits until no loader is shown. */
    static void settle() {
        // The loader is a fragment tagged with LoaderDialog's class name plus "DIALOG_TAG"; while
        // it exists, the list is still busy.
        until("loader gone", () -> activity.getSupportFragmentManager().findFragmentByTag(LoaderDialog.class.getName() + "DIALOG_TAG") == null);
    }

    static Fragment screen() {
        // Whatever fragment fills the main_fragment container is the screen shown now.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    @SuppressWarnings("unchecked")
    static <V extends View> V view(int id) {
        // Unchecked cast: the caller's target type decides the view class, and a wrong type fails
        // with ClassCastException where the value is used.
        return (V) activity.findViewById(id);
    }

    static boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    static String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    static void click(int id) {
        // performClick returns true only when a click listener ran, so the assert catches a view
        // with no handler.
        assertTrue(view(id).performClick());
        settle();
    }

    /** Picks an item of the options menu the screen shows now. */
    static void menu(int id) {
        // The options menu may only appear after a screen change, so this waits for the item,
        // naming it by its resource entry in the failure message.
        until("menu item " + activity.getResources().getResourceEntryName(id), () -> hasMenuItem(id));
        // Calls the activity's handler directly with the options-panel feature, the same path a
        // tap on the item takes.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, options().findItem(id));
        settle();
    }

    static boolean hasMenuItem(int id) {
        // options() is null until the menu is first built.
        return options() != null && options().findItem(id) != null;
    }

    private static Menu options() {
        // The menu is read by reflection: getSherlock() is called on the activity, and its mMenu
        // field is taken.
        return ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(activity, "getSherlock"), "mMenu");
    }

    static Dialog dialog() {
        // Waits for the latest dialog to be showing, so a dialog dismissed earlier in the test is
        // not taken for a new one.
        until("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Answers the confirmation dialog; gives its question. */
    static String confirm(boolean yes) {
        // The cast fails for any dialog that is not an AlertDialog; the message is read before the
        // button is clicked.
        AlertDialog d = (AlertDialog) dialog();
        String message = shadowOf(d).getMessage().toString();
        d.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        return message;
    }

    static ListView docList() {
        return view(R.id.dl_list);
    }

    /** Ticks (or unticks) the check box on the rows of the named documents. */
    static void check(String... names) {
        for (String name : names) {
            // A row exists only once the list has laid it out, so each name is awaited.
            until("row " + name, () -> rowOf(name) != null);
            // A click on the check box toggles it, so naming a checked document again unticks it.
            rowOf(name).findViewById(R.id.doc_check).performClick();
        }
        settle();
    }

    static View rowOf(String name) {
        // Only laid-out children are searched; the index in rows() is the child index, and null
        // means the name is not shown.
        return rows().contains(name) ? docList().getChildAt(rows().indexOf(name)) : null;
    }

    static List<String> rows() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < docList().getChildCount(); i++)
            names.add(((TextView) docList().getChildAt(i).findViewById(R.id.doc_name)).getText().toString());
        return names;
    }

    static MainDoc stored(String name) throws Exception {
        // Documents with the same name are all returned; the last one in query order is taken, and
        // null means none is stored, which the deletion checks use.
        List<MainDoc> docs = db.getMainDocDao().queryForEq(MainDoc.FIELD_NAME, name);
        return docs.isEmpty() ? null : docs.get(docs.size() - 1);
    }

    private static View filterPopup() {
        // Tapping the title opens the filter popup; its content view is the latest popup window
        // Robolectric recorded.
        click(R.id.ab_document);
        return shadowOf(app()).getLatestPopupWindow().getContentView();
    }

    private static void filter(int itemId) {
        // The assert fails if the item has no click handler.
        assertTrue(filterPopup().findViewById(itemId).performClick());
        settle();
    }

    @Test
    public void listByFilterWithCountsTitleAndEmptyView() throws Exception {
        draft("Draft one", 1);
        draft("Draft two", 2);
        doc("Sent", DELIVERED, NONE, 1, "Ivan <123>");
        doc("Old", IN_DRAFT, IN_ARCHIVE, 1);
        doc("Bad", IN_DRAFT, IN_TRASH, 1);
        start();
        // The title counts only 3 of the 5 stored documents: the archived and the trashed one are
        // left out of this filter.
        assertEquals("Все (3)", text(R.id.ab_document));
        // Newest first: "Sent" was stored last and "Draft one" first.
        until("rows", () -> rows().equals(List.of("Sent", "Draft two", "Draft one")));
        // Filters with no matching documents are listed without a count in the popup.
        assertEquals(List.of("Все (3)", "Документы (2)", "Факсы (1)", "Доставленные (1)", "Ожидают доставки",
                "Доставленные частично", "Не доставленные", "Архив (1)", "Корзина (1)"), visibleTexts(filterPopup()));
        filter(R.id.pd_tv_in_archive);
        assertEquals("Архив (1)", text(R.id.ab_document));
        until("archive rows", () -> rows().equals(List.of("Old")));

        // An empty filter shows the empty view, whose button starts the first scan.
        filter(R.id.pd_tv_not_delivered);
        // The title shows (0) even though the popup leaves zero counts out.
        assertEquals("Не доставленные (0)", text(R.id.ab_document));
        // With no rows, the empty view takes the place of the pull-to-refresh list.
        assertTrue(shown(R.id.dl_empty_docs));
        assertFalse(shown(R.id.pull_to_refresh));
        // The camera feature is turned on so the first-scan button starts the camera screen; the
        // started activity is checked by class name.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        click(R.id.dl_first_scan);
        assertEquals("ru.melvizo.photofax.activity.CameraActivity",
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        filter(R.id.pd_tv_documents);
        assertEquals("Документы (2)", text(R.id.ab_document));
        // A filter with rows hides the empty view again.
        assertFalse(shown(R.id.dl_empty_docs));
    }

    @Test
    public void searchShowsMatchesAndQueryInTitle() throws Exception {
        draft("Report A", 1);
        doc("report b", DELIVERED, NONE, 1);
        draft("Invoice", 1);
        start();
        click(R.id.ab_search);
        // The search popup's content view is the text field itself.
        EditText field = (EditText) shadowOf(app()).getLatestPopupWindow().getContentView();
        field.setText("REP");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Matching ignores case: "REP" finds "Report A" and "report b" but not "Invoice". The
        // title quotes the query as typed, with the count 2.
        assertEquals("Поиск «REP» (2)", text(R.id.ab_document));
        // "report b" was stored after "Report A", so it comes first.
        until("matches", () -> rows().equals(List.of("report b", "Report A")));
    }

    /** A tap on a row opens the document: DocumentScreenTest does it in every test. */
    @Test
    public void newEmptyDocumentIsStoredAndOpened() throws Exception {
        draft("Contract", 2);
        start();
        click(R.id.bab_plus);
        // The plus button opens the document screen at once, with no pages in its list.
        assertTrue(screen() instanceof MainDocFragment);
        assertEquals(0, ((ListView) view(R.id.sd_list)).getAdapter().getCount());
        activity.onBackPressed();
        // After back, the list has two rows, the new empty document and "Contract", so the new
        // document was stored.
        until("rows", () -> rows().size() == 2);
    }

    @Test
    public void checkBoxesSelectAndBackClearsSelectionFirst() throws Exception {
        draft("A", 1);
        draft("B", 1);
        start();
        // Without a selection the menu offers the new-empty-document item.
        assertTrue(hasMenuItem(R.id.m_new_item_empty));
        check("A", "B");
        // A selection swaps the normal bottom bar for the selection bar, and the menu switches to
        // the one with the merge item.
        assertTrue(shown(R.id.bottom_bar_click));
        assertFalse(shown(R.id.bottom_bar));
        until("selection menu", () -> hasMenuItem(R.id.m_to_merge));
        // Unticking A leaves B selected, so the selection bar stays.
        check("A");
        assertTrue(shown(R.id.bottom_bar_click));
        // The first back clears the selection instead of closing the screen; the second back
        // closes it.
        activity.onBackPressed();
        settle();
        assertFalse(activity.isFinishing());
        assertTrue(shown(R.id.bottom_bar));
        assertFalse(((CheckBox) rowOf("B").findViewById(R.id.doc_check)).isChecked());
        until("base menu", () -> hasMenuItem(R.id.m_new_item_empty));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void trashAfterConfirmationDeleteForGoodArchiveAndRestore() throws Exception {
        MainDoc a = draft("A", 2);
        draft("B", 1);
        doc("C", IN_DRAFT, IN_TRASH, 1);
        start();
        check("A");
        click(R.id.bab_del);
        // Answering no keeps A where it was.
        assertEquals("Переместить выбранные документы в корзину?", confirm(false));
        assertEquals(NONE, stored("A").getDocPlace());
        click(R.id.bab_del);
        confirm(true);
        // Once moved, A is gone from the default list.
        until("moved", () -> rows().equals(List.of("B")));
        assertEquals(IN_TRASH, stored("A").getDocPlace());

        // In the trash: delete for good (files and rows), restore.
        filter(R.id.pd_tv_in_trash);
        check("A");
        until("trash menu", () -> hasMenuItem(R.id.m_remove));
        click(R.id.bab_del);
        assertEquals("Удалить выбранные документы безвозвратно?", confirm(true));
        until("deleted", () -> rows().equals(List.of("C")));
        assertNull(stored("A"));
        // Four pages were stored, two of them A's; B's one and C's one remain.
        assertEquals(2, db.getItemDocDao().countOf());
        // a still holds A's pages as stored at the start, so their paths can be checked after the
        // rows are gone.
        for (ItemDoc page : a.getDocsList()) {
            assertFalse(page.getImageFile().exists());
            assertFalse(new File(page.getOriginalStoragePath()).exists());
        }
        check("C");
        // Restoring puts C back into the default place and empties the trash list.
        menu(R.id.m_restore_trash);
        until("restored", () -> rows().isEmpty());
        assertEquals(NONE, stored("C").getDocPlace());

        // The archive button archives, and in the archive takes out.
        filter(R.id.pd_tv_all);
        check("B");
        // Outside the archive this button archives B; inside the archive, below, the same button
        // takes B out.
        click(R.id.bab_archive);
        until("archived", () -> rows().equals(List.of("C")));
        assertEquals(IN_ARCHIVE, stored("B").getDocPlace());
        filter(R.id.pd_tv_in_archive);
        check("B");
        until("archive menu", () -> hasMenuItem(R.id.m_restore_archive));
        click(R.id.bab_archive);
        until("unarchived", () -> rows().isEmpty());
        assertEquals(NONE, stored("B").getDocPlace());
    }

    @Test
    public void duplicateWithAndWithoutRecipients() throws Exception {
        doc("Sent", DELIVERED, NONE, 2, "Ivan <123>", "Olga <456>");
        start();
        // Copies are made first with recipients, then without; the row count before each copy
        // tells when the new row has appeared.
        for (int id : new int[]{R.id.fcsd_ll_copy_with, R.id.fcsd_ll_copy_without}) {
            int count = rows().size();
            check("Sent");
            click(R.id.bab_duplicate);
            dialog().findViewById(id).performClick();
            until("copy", () -> rows().size() == count + 1);
        }
        List<Integer> recipients = new ArrayList<Integer>();
        for (MainDoc copy : db.getMainDocDao().queryForEq(MainDoc.FIELD_NAME, "Sent")) {
            // The original is the only DELIVERED document named "Sent"; the copies are drafts.
            if (copy.getStatus() == DELIVERED) continue;
            assertEquals(IN_DRAFT, copy.getStatus());
            assertEquals(2, copy.getDocsList().size());
            // Each copy's page files exist, as checked here.
            for (ItemDoc page : copy.getDocsList()) assertTrue(page.getImageFile().exists());
            recipients.add(copy.getAdressatsCount());
        }
        // The result [2, 0] also relies on the query returning the copies in the order they were
        // made.
        assertEquals(List.of(2, 0), recipients);
    }

    /** Tapped twice, the copy waits for the database while the screen turns: one copy, and no dialog left. */
    @Test
    public void copyRunningWhileTheScreenTurnsCopiesOnceAndCloses() throws Exception {
        doc("Sent", DELIVERED, NONE, 1, "Ivan <123>");
        ActivityController<MainActivity> screen = launch();
        activity = screen.get();
        settle();
        check("Sent");
        click(R.id.bab_duplicate);
        View copy = dialog().findViewById(R.id.fcsd_ll_copy_with);
        // An open write transaction on the app's database keeps the copy's own writes waiting, so
        // both taps and the screen turn happen while the copy is still pending.
        SQLiteDatabase held = db.getWritableDatabase();
        held.beginTransaction();
        try {
            copy.performClick();
            copy.performClick();
            // recreate() rebuilds the activity as a rotation would; helpers must use the new
            // instance.
            activity = screen.recreate().get();
            held.setTransactionSuccessful();
        } finally {
            // Ending the transaction in finally releases the database even if a step above throws.
            held.endTransaction();
        }
        workersEnded();
        settle();
        // The copy dialog fragment is found by its class name plus "DIALOG_TAG"; none may be left
        // after the turn.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(CopySendedDocDialog.class.getName() + "DIALOG_TAG"));
        // Two rows named "Sent": the original and exactly one copy, despite the double tap.
        assertEquals(2, db.getMainDocDao().queryForEq(MainDoc.FIELD_NAME, "Sent").size());
    }

    @Test
    public void mergeDraftsCountsPagesAndPositions() throws Exception {
        draft("A", 2, "Ivan <123>");
        // B's pages, in position order, are B2, B1, B0.
        reversed(draft("B", 3, "Olga <456>", "Ivan <123>"));
        draft("C", 1, "Petr <789>");
        doc("Sent", DELIVERED, NONE, 1);
        start();
        // Other selections give their toasts.
        check("A");
        // With one document selected, merging only shows a toast.
        click(R.id.bab_merge);
        assertEquals("Выберите не меньше двух документов", ShadowToast.getTextOfLatestToast());
        // The selection is now A and Sent; Sent is not a draft, so merging is refused with another
        // toast.
        check("Sent");
        click(R.id.bab_merge);
        assertEquals("Объединять можно только черновики", ShadowToast.getTextOfLatestToast());
        // Sent is unticked and B ticked, so A and B are selected.
        check("Sent", "B");
        // An empty name gives a toast, and the dialog stays open for the next call.
        merge("", false);
        assertEquals("Введите название документа", ShadowToast.getTextOfLatestToast());
        merge("AB", true);
        until("merged", () -> rows().contains("AB"));
        // Two of A's pages plus three of B's make 5, with positions 0..4.
        assertPages(stored("AB"), 5);
        List<String> merged = files(stored("AB").getDocsListList());
        // B's pages keep their reversed order as one run inside the merged document.
        assertEquals(List.of("B2.png", "B1.png", "B0.png"), merged.subList(merged.indexOf("B2.png"), merged.indexOf("B2.png") + 3));
        // A's one recipient is also one of B's two, so the union kept is 2.
        assertEquals(2, stored("AB").getAdressatsCount());
        // Merging removes the source documents.
        assertNull(stored("A"));
        assertNull(stored("B"));

        check("AB", "C");
        // 5 pages from AB and 1 from C make 6; without the recipient box ticked, no recipients are
        // copied.
        merge("ABC", false);
        until("merged again", () -> rows().equals(List.of("Sent", "ABC")));
        assertPages(stored("ABC"), 6);
        assertEquals(0, stored("ABC").getAdressatsCount());
    }

    /** OK tapped twice, the merge waits for the database while the screen is left: one merge, and no dialog left. */
    @Test
    public void mergeRunningWhileTheScreenIsLeftMergesOnceAndCloses() throws Exception {
        draft("A", 1);
        draft("B", 1);
        ActivityController<MainActivity> screen = launch();
        activity = screen.get();
        settle();
        check("A", "B");
        // As in the copy test, the open transaction keeps the merge's writes waiting while OK is
        // tapped a second time and the app is left.
        SQLiteDatabase held = db.getWritableDatabase();
        held.beginTransaction();
        try {
            merge("AB", false);
            dialog().findViewById(R.id.btnOk).performClick();
            // Pause, stop and state saving stand for the user leaving the app while the merge is
            // still pending.
            screen.pause().stop().saveInstanceState(new Bundle());
            held.setTransactionSuccessful();
        } finally {
            held.endTransaction();
        }
        workersEnded();
        idleMain();
        // Returning to the screen must show the merged document once, with the merge dialog gone.
        screen.restart().resume();
        until("merged", () -> rows().contains("AB"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(MergeDocumentDialog.class.getName() + "DIALOG_TAG"));
        assertEquals(1, db.getMainDocDao().queryForEq(MainDoc.FIELD_NAME, "AB").size());
    }

    /** Merges the selection in the dialog (still open, if it is). */
    private static void merge(String name, boolean withRecipients) {
        // No settle() after the OK tap, so callers wait for the result or read the toast
        // themselves.
        click(R.id.bab_merge);
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.etNewNameDoc)).setText(name);
        ((CheckBox) d.findViewById(R.id.chbAddRecipient)).setChecked(withRecipients);
        d.findViewById(R.id.btnOk).performClick();
    }

    private static void assertPages(MainDoc doc, int count) throws Exception {
        // Counts the page rows linked to the document's id in the database, then checks the
        // positions run 0..count-1 in list order.
        assertEquals(count, db.getItemDocDao().queryForEq(ItemDoc.FIELD_MAIN_DOC, doc.getDBId()).size());
        List<ItemDoc> pages = doc.getDocsListList();
        for (int i = 0; i < count; i++) assertEquals(i, pages.get(i).getPosition());
    }

    @Test
    public void shareSelectionAndInformation() throws Exception {
        // A's pages now read A1, then A0.
        MainDoc a = reversed(draft("A", 2));
        MainDoc b = doc("B", DELIVERED, NONE, 1);
        start();
        check("A", "B");
        click(R.id.bab_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // The subject lists the documents in row order, newest first: B, then A.
        assertEquals("Документы: «B», «A»", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Each document's pages in the order its screen shows.
        List<Uri> expected = new ArrayList<Uri>();
        // The expected stream is each document's page files in position order, B's first.
        for (MainDoc doc : List.of(b, a))
            for (ItemDoc page : doc.getDocsListList()) expected.add(Uri.fromFile(page.getImageFile()));
        assertEquals(expected, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // Back clears the selection, so the menu with the information item returns.
        activity.onBackPressed();
        menu(R.id.m_information);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser is opened on the URL held in the m_information_value string resource.
        assertEquals(activity.getString(R.string.m_information_value), browser.getDataString());
    }
}
