/*
 * Robolectric tests drive the app's document screen and page screen through the UI, each starting
 * logged in with an empty database. Each test seeds documents, opens one by clicking its row in
 * the list, then checks views, database rows, files on disk and started intents. The private
 * helpers open a document, fetch a laid-out page row, open a page, count the pages on screen and
 * list the stored pages as "file@position". Comparing the screen count with the stored list
 * separates unsaved edits from what was persisted. The static activity and db are shared with the
 * base class, so open starts the activity only while activity is still null.
 */
package ru.melvizo.photofax;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.melvizo.photofax.DocumentsTest.*;
import static ru.melvizo.photofax.dao.MainDoc.DeliveryStatus.*;
import static ru.melvizo.photofax.dao.MainDoc.DocumentPlace.*;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.melvizo.photofax.activity.MainActivity;
import ru.melvizo.photofax.dao.*;
import ru.melvizo.photofax.fragment.*;
import ru.melvizo.photofax.view.ItemDocView;

/** One document (MainDocFragment) and one page (ItemDocFragment), reached from the list. */
@RunWith(RobolectricTestRunner.class)
public class DocumentScreenTest extends AppTestBase {

    @Before
    public void setUp() {
        // Every test starts from an empty database, so absolute counts such as countOf can be
        // asserted later.
        loggedInWithEmptyDatabase();
    }

    private static void open(String name) {
        // Tests that build their own controller assign activity first, so no second activity is
        // started here.
        if (activity == null) start();
        // The row may not exist until the list has loaded, so it is looked up again once the
        // condition holds.
        until("row " + name, () -> rowOf(name) != null);
        View row = rowOf(name);
        // The position comes from the list itself, so the click reaches the item click listener
        // with the same arguments a tap would give.
        docList().performItemClick(row, docList().getPositionForView(row), 0);
        settle();
        assertTrue(screen() instanceof MainDocFragment);
    }

    private static ItemDocView page(int i) {
        ListView pages = view(R.id.sd_list);
        // The row must exist and have a non-zero height, meaning it has been laid out. i counts
        // visible children, which matches the adapter position only while the first row is the
        // first one shown.
        until("page row " + i, () -> pages.getChildCount() > i && pages.getChildAt(i).getHeight() > 0);
        return (ItemDocView) pages.getChildAt(i);
    }

    private static void openPage(int i) {
        ((ListView) view(R.id.sd_list)).performItemClick(page(i), i, 0);
        settle();
        assertTrue(screen() instanceof ItemDocFragment);
    }

    private static int pageCount() {
        // Counts the adapter's items, which include unsaved edits, unlike storedPages, which reads
        // the database.
        return ((ListView) view(R.id.sd_list)).getAdapter().getCount();
    }

    /** The stored pages of the document in their order, as "file@position". */
    private static List<String> storedPages(MainDoc doc) throws Exception {
        List<String> files = new ArrayList<String>();
        // The document is reloaded by id, so the result shows the persisted order, not the
        // in-memory doc; three fresh pages give "Pages0.png@0", "Pages1.png@1", "Pages2.png@2".
        for (ItemDoc page : db.getMainDocDao().queryForId(doc.getDBId()).getDocsListList())
            files.add(page.getImageFile().getName() + "@" + page.getPosition());
        return files;
    }

    private static boolean loaded(View image) {
        // A null drawable or any drawable other than a bitmap counts as not loaded yet.
        return ((ImageView) image).getDrawable() instanceof BitmapDrawable;
    }

    @Test
    public void pagesStatusBarsRenameAndShare() throws Exception {
        MainDoc draft = draft("Draft", 2, "Ivan <123>");
        doc("Sent", DELIVERED, NONE, 1, "Ivan <123>", "Olga <456>");
        draft("Bare", 1);
        open("Draft");
        // The second row shows "2", so page numbers on screen are one-based.
        assertEquals("2", ((TextView) page(1).findViewById(R.id.di_place)).getText().toString());
        until("thumbnail", () -> loaded(page(1).findViewById(R.id.di_image)));
        assertEquals("Черновик", text(R.id.sd_status));
        // Only the recipient's name is shown, without the bracketed number it was seeded with.
        assertEquals("Ivan", text(R.id.sd_addresat));
        assertTrue(shown(R.id.sd_bottom_bar_not_sended));
        assertFalse(shown(R.id.sd_bottom_bar_sended));

        // Rename with Done; Back while renaming keeps the name.
        click(R.id.edit_doc_name);
        EditText field = view(R.id.asd_et_doc_name);
        field.setText("Renamed");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        assertEquals("Renamed", text(R.id.asd_tv_doc_name));
        click(R.id.edit_doc_name);
        field.setText("Other");
        activity.onBackPressed();
        settle();
        assertTrue(screen() instanceof MainDocFragment);
        assertFalse(shown(R.id.asd_et_doc_name));
        assertEquals("Renamed", text(R.id.asd_tv_doc_name));
        // Reading the database proves the rename was saved, not only displayed.
        assertEquals("Renamed", db.getMainDocDao().queryForId(draft.getDBId()).getName());

        menu(R.id.m_to_share);
        // Sharing starts a chooser; the real send intent is the one wrapped in its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("Документ «Renamed»", send.getStringExtra(Intent.EXTRA_SUBJECT));
        List<Uri> uris = new ArrayList<Uri>();
        // The expected URIs follow the document's page order, so the equality also checks
        // ordering.
        for (ItemDoc page : draft.getDocsListList()) uris.add(Uri.fromFile(page.getImageFile()));
        assertEquals(uris, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        activity.onBackPressed();
        open("Sent");
        assertEquals("Доставлен", text(R.id.sd_status));
        // With two recipients the first name is shown with "+1" for the other one.
        assertEquals("Ivan +1", text(R.id.sd_addresat));
        assertTrue(shown(R.id.sd_bottom_bar_sended));
        assertFalse(shown(R.id.sd_bottom_bar_not_sended));
        activity.onBackPressed();
        open("Bare");
        assertFalse(shown(R.id.fdi_ll_status_send));
    }

    @Test
    public void dragReordersPagesAndBackCancelsTheEdit() throws Exception {
        MainDoc doc = draft("Pages", 3);
        open("Pages");
        List<String> before = storedPages(doc);
        click(R.id.bab_edit_docs);
        assertTrue(shown(R.id.sd_bottom_bar_editname));
        ListView pages = view(R.id.sd_list);
        pages.performItemClick(page(0), 0, 0);
        // While editing, tapping a page shows a toast instead of opening it.
        assertEquals("Сначала завершите редактирование", ShadowToast.getTextOfLatestToast());

        dragFirstOntoThird(pages);
        // Storage is rewritten during the drag: the first page moves to the end and all positions
        // are renumbered from 0.
        assertEquals(List.of("Pages1.png@0", "Pages2.png@1", "Pages0.png@2"), storedPages(doc));
        assertEquals("Pages0.png", ((ItemDoc) pages.getAdapter().getItem(2)).getImageFile().getName());

        activity.onBackPressed();
        settle();
        assertTrue(screen() instanceof MainDocFragment);
        // Back cancels the edit: the stored order and the adapter return to what they were before
        // it.
        assertEquals(before, storedPages(doc));
        assertEquals("Pages0.png", ((ItemDoc) pages.getAdapter().getItem(0)).getImageFile().getName());
        assertTrue(shown(R.id.sd_bottom_bar_not_sended));

        // Dragged and saved, then opened again: the pages are shared in the new order.
        click(R.id.bab_edit_docs);
        dragFirstOntoThird(pages);
        // Saving here makes the new order persistent, so after reopening, sharing follows it.
        click(R.id.bbse_yes);
        activity.onBackPressed();
        open("Pages");
        menu(R.id.m_to_share);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        List<String> shared = new ArrayList<String>();
        // Only file names are compared, taken as the last path segment of each URI.
        for (Uri uri : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) shared.add(uri.getLastPathSegment());
        assertEquals(List.of("Pages1.png", "Pages2.png", "Pages0.png"), shared);
    }

    /** Presses the handle of the first row and moves it onto the third. */
    private static void dragFirstOntoThird(ListView pages) {
        View handle = page(0).getImageDeposeView();
        // The handle must have a width before its rectangle means anything.
        until("handle", () -> handle.getWidth() > 0);
        Rect rect = new Rect();
        handle.getDrawingRect(rect);
        // The events go to the list, so the handle's rectangle is converted into the list's
        // coordinates.
        pages.offsetDescendantRectToMyCoords(handle, rect);
        // Vertical centre of the third row, the drop target.
        float y = page(2).getTop() + page(2).getHeight() / 2f;
        // Down on the handle, a move to the third row and up at the same point form one drag
        // gesture at a fixed x.
        pages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, rect.centerX(), y, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, rect.centerX(), y, 0));
        settle();
    }

    @Test
    public void deletePageThenCancelAndSaveKeepsItSaveAfterDeleteRemovesIt() throws Exception {
        MainDoc doc = draft("Pages", 3);
        ItemDoc second = doc.getDocsListList().get(1);
        open("Pages");
        List<String> before = storedPages(doc);
        click(R.id.bab_edit_docs);
        page(1).findViewById(R.id.di_delete).performClick();
        assertEquals("Удалить страницу из документа?", confirm(true));
        // After confirmation the page leaves the screen at once, yet storage is checked only after
        // saving.
        assertEquals(2, pageCount());
        click(R.id.bbse_back);
        // The back button of the edit bar drops the pending deletion.
        assertEquals(3, pageCount());
        click(R.id.bab_edit_docs);
        click(R.id.bbse_yes);
        assertEquals(before, storedPages(doc));
        // Saving with no pending change keeps both the stored pages and the image file.
        assertTrue(second.getImageFile().exists());

        click(R.id.bab_edit_docs);
        page(1).findViewById(R.id.di_delete).performClick();
        confirm(true);
        // The save menu item commits the deletion, just as the bar's yes button does.
        menu(R.id.m_save);
        assertEquals(List.of("Pages0.png@0", "Pages2.png@1"), storedPages(doc));
        // Both the page image and its original file are removed from disk.
        assertFalse(second.getImageFile().exists());
        assertFalse(new File(second.getOriginalStoragePath()).exists());
    }

    /** A page removed in edit mode, the screen turned, then saved: the pages are numbered as shown. */
    @Test
    public void turnedWhileEditingKeepsTheEditedPages() throws Exception {
        MainDoc doc = draft("Pages", 3);
        // A controller is kept so the activity can be recreated, and activity is set so that open
        // does not start another one.
        ActivityController<MainActivity> controller = launch();
        activity = controller.get();
        open("Pages");
        click(R.id.bab_edit_docs);
        page(1).findViewById(R.id.di_delete).performClick();
        confirm(true);
        controller.recreate();
        // recreate yields a new activity instance, so the shared field must be reassigned.
        activity = controller.get();
        settle();
        // The unsaved deletion survives the recreation and is what gets saved.
        assertEquals(2, pageCount());
        click(R.id.bbse_yes);
        assertEquals(List.of("Pages0.png@0", "Pages2.png@1"), storedPages(doc));
    }

    /** Opened on a document by the Intent of a finished scan, back to the list, then turned. */
    @Test
    public void documentIntentIsNotHandledAgainOnRecreation() throws Exception {
        MainDoc doc = draft("Scan", 1);
        // The activity is launched with an intent that opens the document directly.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                MainActivity.newIntent(app(), doc, true, true)).setup();
        activity = controller.get();
        settle();
        assertTrue(screen() instanceof MainDocFragment);
        activity.onBackPressed();
        settle();
        assertTrue(screen() instanceof DocumentListFragment);
        controller.recreate();
        activity = controller.get();
        settle();
        assertTrue(screen() instanceof DocumentListFragment);
        // An empty back stack after recreation shows the launch intent was not applied a second
        // time.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void archiveTrashRestoreAndDeleteFromMenusAndSentBar() throws Exception {
        draft("Draft", 1);
        MainDoc sent = doc("Sent", DELIVERED, NONE, 2, "Ivan <123>");
        open("Draft");
        menu(R.id.m_to_archive);
        assertEquals("Документ перемещён в архив", ShadowToast.getTextOfLatestToast());
        assertEquals(IN_ARCHIVE, stored("Draft").getDocPlace());
        menu(R.id.m_restore_archive);
        assertEquals(NONE, stored("Draft").getDocPlace());
        menu(R.id.m_to_trash);
        // Moving to trash asks for confirmation, while archiving does not.
        assertEquals("Переместить документ в корзину?", confirm(true));
        assertEquals(IN_TRASH, stored("Draft").getDocPlace());
        menu(R.id.m_restore_trash);
        assertEquals(NONE, stored("Draft").getDocPlace());

        activity.onBackPressed();
        open("Sent");
        click(R.id.bbss_archive);
        assertEquals(IN_ARCHIVE, stored("Sent").getDocPlace());
        // The same archive button toggles between archived and back.
        click(R.id.bbss_archive);
        assertEquals(NONE, stored("Sent").getDocPlace());
        // The first delete on a placed document moves it to trash; the second, on a trashed one,
        // deletes it for good and returns to the list.
        click(R.id.bbss_del);
        confirm(true);
        assertEquals(IN_TRASH, stored("Sent").getDocPlace());
        click(R.id.bbss_del);
        assertEquals("Удалить документ безвозвратно?", confirm(true));
        assertTrue(screen() instanceof DocumentListFragment);
        assertNull(stored("Sent"));
        // The one page row left belongs to Draft, and no recipient rows remain.
        assertEquals(1, db.getItemDocDao().countOf());
        assertEquals(0, db.getAdressatDocDao().countOf());
        for (ItemDoc page : sent.getDocsList()) assertFalse(page.getImageFile().exists());
    }

    @Test
    public void recipientStatusesAndCopyOfSentDocumentIntoNewDraft() throws Exception {
        MainDoc sent = doc("Sent", PARTLY_DELIVERED, NONE, 2, "Ivan <123>", "Olga <456>");
        for (Addresat a : sent.getAdressats()) {
            a.setStatus(a.getName().equals("Olga") ? PARTLY_DELIVERED : DELIVERED);
            a.setDescription("Занято");
            a.setTotalPages(2);
            a.setSentPages(1);
        }
        // Recipient states are saved before opening, so the screen reads them from the database.
        db.updateMainDoc(sent);
        open("Sent");
        click(R.id.fdi_ll_status_send);
        // Only the partly delivered recipient shows its description and page progress; the
        // delivered one shows just its name and number.
        assertEquals(List.of("Получатели", "Ivan", "123", "Olga", "456", "Занято\nДоставлен частично: 1 из 2 страниц(ы)"),
                visibleTexts(dialog().getWindow().getDecorView()));
        dialog().dismiss();

        click(R.id.bbss_copy_doc);
        dialog().findViewById(R.id.fcsd_ll_copy_with).performClick();
        settle();
        // The row found by the name is a new draft with both recipients and both pages, and its
        // image files exist.
        MainDoc copy = stored("Sent");
        assertEquals(IN_DRAFT, copy.getStatus());
        assertEquals(2, copy.getAdressatsCount());
        assertEquals(2, copy.getDocsList().size());
        for (ItemDoc page : copy.getDocsList()) assertTrue(page.getImageFile().exists());
    }

    @Test
    public void pageShowsImageOpensViewerSharesAndIsDeletedAfterConfirmation() throws Exception {
        MainDoc doc = draft("Draft", 2);
        doc("Sent", DELIVERED, NONE, 1, "Ivan <123>");
        Uri first = Uri.fromFile(doc.getDocsListList().get(0).getImageFile());
        open("Draft");
        openPage(0);
        until("image", () -> loaded(view(R.id.sid_image)));

        click(R.id.sid_image);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(first, viewer.getData());
        assertEquals("image/*", viewer.getType());

        click(R.id.sid_share);
        // Sharing one page sends a single stream inside a chooser.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(first, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Страница документа «Draft»", send.getStringExtra(Intent.EXTRA_SUBJECT));

        menu(R.id.m_remove);
        assertEquals("Удалить страницу из документа?", confirm(true));
        // Removing the page from its own screen returns to the document screen.
        assertTrue(screen() instanceof MainDocFragment);
        assertEquals(1, pageCount());
        assertEquals(1, storedPages(doc).size());
        // Only the file name is checked; the remaining page's position is not asserted.
        assertTrue(storedPages(doc).get(0).startsWith("Draft1.png@"));
        assertFalse(new File(first.getPath()).exists());

        // A sent document's page offers sharing only.
        activity.onBackPressed();
        open("Sent");
        openPage(0);
        // The block shown for unsent documents is hidden here, and the second share button starts
        // a chooser.
        assertFalse(shown(R.id.fsi_ll_notsend));
        click(R.id.sid_share2);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
