/*
 * Robolectric tests that drive the app's fax sending from the document screen: a stored draft, the
 * send dialog, the upload progress dialog with its cost, then the state left in the database, on
 * the `server` and on screen. Each test first stores documents with `doc`, then calls `start`,
 * then walks the screens with `open`, `click` and `menu`, and runs queued service work with
 * `runServices`. `until` and `settle` move the main looper forward between steps so that posted
 * work and dialogs are done. `db`, `controller`, `activity` and `plan` are shared between helpers.
 * `plan` is filled only by the broadcast receiver that `loggedInWithEmptyDatabase` registers, so
 * tests read it after a submit has run.
 */
package ru.melvizo.photofax;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import faxserver.FaxServer;

import org.junit.Before;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.MultipartRelatedHttpTransportSE;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ru.melvizo.photofax.activity.MainActivity;
import ru.melvizo.photofax.content_provider.FaxContract;
import ru.melvizo.photofax.dao.Addresat;
import ru.melvizo.photofax.dao.ItemDoc;
import ru.melvizo.photofax.dao.MainDoc;
import ru.melvizo.photofax.dao.MainDoc.DeliveryStatus;
import ru.melvizo.photofax.dialog.AddresatDialog;
import ru.melvizo.photofax.dialog.FileUploadProgressDialog;
import ru.melvizo.photofax.dialog.LoaderDialog;
import ru.melvizo.photofax.dialog.SendToFaxDialog;
import ru.melvizo.photofax.fragment.DocumentListFragment;
import ru.melvizo.photofax.fragment.MainDocFragment;
import ru.melvizo.photofax.fragment.MainFragment;
import ru.melvizo.photofax.model.ServicePlan;
import ru.melvizo.photofax.soaprequest.SendFaxRequest;
import ru.melvizo.photofax.soaprequest.SubmitFaxRequest;
import ru.melvizo.photofax.soaprequest.SubmitFaxRequest.SubmitMode;
import ru.melvizo.photofax.system.DataBaseHelper;
import ru.melvizo.photofax.system.PhotoUtils;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/** Issue 8: a draft sent as a fax from its document screen, and its delivery followed on the list. */
@RunWith(RobolectricTestRunner.class)
public class SendFaxTest extends AppTestBase {

    /** The contacts provider of the phone, as the picker's host answers: one phone row. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Gives one row only for a URI ending in "7", the id `recipients` returns from the picker.
         * Every asked column gets the contact's name except `Phone.NUMBER`, which gets the number,
         * so any projection the app asks for is filled. Any other URI gets an empty cursor with
         * the asked columns.
         */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if ("7".equals(uri.getLastPathSegment())) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = projection[i].equals(Phone.NUMBER) ? "+7 (812) 555-00-11" : "Иван Петров";
                }
                cursor.addRow(row);
            }
            return cursor;
        }
        /**
         * Every URI reports the single phone item type, whatever its path.
         */
        @Override public String getType(Uri uri) { return Phone.CONTENT_ITEM_TYPE; }
        /**
         * Writes do nothing here: `insert` gives null, and `delete` and `update` report zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Tag the send dialog is looked up by: its class name plus "DIALOG_TAG". `settle` and the
     * recipients dialog lookup follow the same pattern.
     */
    private static final String DIALOG_TAG = SendToFaxDialog.class.getName() + "DIALOG_TAG";
    /**
     * Helper taken in `loggedInWithEmptyDatabase`; `doc` and `stored` write and read through it.
     */
    private DataBaseHelper db;
    /**
     * Set by `start`; the submit test uses it to pause and resume the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * A new account name for each test, so faxes and balance on the server start fresh for every
     * test.
     */
    private String login;
    /** The last submit result the service broadcast. */
    private ServicePlan plan;

    @Before
    public void loggedInWithEmptyDatabase() {
        // Same helper class the app uses, so rows written here are the rows the app reads.
        db = OpenHelperManager.getHelper(app(), DataBaseHelper.class);
        // `nanoTime` makes the account name unique within a run.
        login = "fax" + System.nanoTime();
        loggedIn(login, "secret");
        // as the login screen leaves it after BalanceRequest
        settings().setBalance(FaxServer.START_BALANCE);
        // Auto-sync off, so the only syncs are those a test starts through the popup or
        // pull-to-refresh.
        settings().setAutoSync(false);
        // Every submit result broadcast overwrites `plan`, so after several submits it holds the
        // latest one.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // The extra is the finished `SubmitFaxRequest` task; its result carries the fax id
                // and submit mode the tests compare with the server.
                plan = ((SubmitFaxRequest) intent.getSerializableExtra("com.v2soft.AndLib.dataproviders.TASK")).getResult();
            }
        }, new IntentFilter("com.ashberrysoft.photofax.ACTION_SUBMIT_FAX"));
    }

    /** A document stored through the app's helper, its pages PNG files in the app's folder. */
    private MainDoc doc(String name, int pages) throws Exception {
        // Pages are written in index order, and page `i` gets position `i`. Callers may reorder
        // them before storing again.
        MainDoc doc = new MainDoc();
        doc.setName(name);
        for (int i = 0; i < pages; i++) {
            // The file path is built from the document name and page index, so a document named A
            // with two pages gets files A0.png and A1.png in the app's photo folder.
            String path = PhotoUtils.getPhotoFaxDir(app()) + name + i + ".png";
            Bitmap bitmap = Bitmap.createBitmap(200, 280, Bitmap.Config.ARGB_8888);
            // Only the red channel depends on the index: page 0 is rgb(0,90,200) and page 1 is
            // rgb(40,90,200). Their PNG bytes therefore differ, and the page-order check in the
            // first test can tell them apart.
            new Canvas(bitmap).drawColor(Color.rgb(i * 40, 90, 200));
            try (FileOutputStream out = new FileOutputStream(path)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            ItemDoc page = new ItemDoc(path, doc);
            page.setPosition(i);
            doc.addItemDoc(page);
        }
        // Stores the document with its pages; after this `getDBId` is set, and `stored` and `open`
        // depend on it.
        db.updateMainDoc(doc);
        return doc;
    }

    private MainDoc stored(MainDoc doc) throws Exception {
        // Reads the row again by id, so assertions see what the app wrote, not the test's
        // in-memory object.
        return db.getMainDocDao().queryForId(doc.getDBId());
    }

    /** Runs the main looper until the condition holds; 20 s at most. */
    private static void until(String what, BooleanSupplier condition) {
        // Wall-clock deadline. Each pass sleeps 10 ms so background threads can move on, then
        // advances the looper clock by 20 ms so delayed messages run too.
        long end = System.currentTimeMillis() + 20000;
        // Runs what is already posted before the first check. A condition that already holds costs
        // one idle pass and no wait.
        idleMain();
        while (!condition.getAsBoolean()) {
            // Fails with the given label once 20 s have passed and the condition still does not
            // hold.
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            try { Thread.sleep(10); } catch (InterruptedException e) { }
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private void settle() {
        // The loader dialog is up while the app is busy; its fragment being gone marks the end of
        // a step.
        until("loader gone", () -> activity.getSupportFragmentManager().findFragmentByTag(LoaderDialog.class.getName() + "DIALOG_TAG") == null);
    }

    private Fragment screen() {
        // Idles first so a just-committed fragment transaction is seen.
        idleMain();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    private MainActivity start() {
        // `launch` creates and shows the activity; `settle` then waits out any startup loader.
        controller = launch();
        activity = controller.get();
        settle();
        return activity;
    }

    /** The document list, then a tap on the document's row: its screen. */
    private MainDocFragment open(MainDoc doc) {
        // Waits for the list screen with at least one row, because the adapter is filled after the
        // screen appears.
        until("list", () -> screen() instanceof DocumentListFragment && docList().getAdapter().getCount() > 0);
        settle();
        ListView list = docList();
        // Clicks every row whose id matches the document. If no row matches, nothing is clicked,
        // the list screen stays, and the cast on return fails.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MainDoc) list.getAdapter().getItem(i)).getDBId() == doc.getDBId()) {
                // A null view is allowed here; position and id are both the row index.
                list.performItemClick(null, i, i);
            }
        }
        settle();
        return (MainDocFragment) screen();
    }

    private ListView docList() {
        return (ListView) activity.findViewById(R.id.dl_list);
    }

    private void click(View root, int id) {
        // `performClick` is true only when a listener took the click, so a view with no listener
        // fails the test here.
        assertTrue(root.findViewById(id).performClick());
        settle();
    }

    private SendToFaxDialog sendDialog() {
        // Idles so a dialog that was just dismissed is gone. A null return is how tests check that
        // the dialog closed.
        idleMain();
        return (SendToFaxDialog) activity.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
    }

    private FileUploadProgressDialog progressDialog() {
        // Only a visible instance counts, so a hidden or dismissed one gives null. No idle is done
        // here; callers settle first.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FileUploadProgressDialog && f.isVisible()) return (FileUploadProgressDialog) f;
        }
        return null;
    }

    private static EditText slot(View dialog, int id) {
        // Each recipient row is an included layout with its own `edittext`, so the search starts
        // from the row's id.
        return (EditText) dialog.findViewById(id).findViewById(R.id.edittext);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Types a number into the first slot and picks the second from the contacts. */
    private void recipients(View dialog) {
        // Button `add_remove` on a filled row opens the next row.
        slot(dialog, R.id.recipient_00).setText("8 (495) 123-45-67");
        click(dialog.findViewById(R.id.recipient_00), R.id.add_remove);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.recipient_01).getVisibility());
        click(dialog.findViewById(R.id.recipient_01), R.id.contacts_book);
        // The contacts button must have started `ACTION_PICK` for phone items; the assertions
        // check this before any result is given.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(Phone.CONTENT_TYPE, pick.getType());
        // Registered under the contacts authority, so the app's query on the returned URI reaches
        // `Contacts` and gets its one row.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "7")));
        settle();
        // A picked contact fills its row as the name followed by the number in angle brackets, and
        // a third row opens.
        assertEquals("Иван Петров <+7 (812) 555-00-11>", slot(dialog, R.id.recipient_01).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.recipient_02).getVisibility());
    }

    /** to_fax, the upload run at the service: the progress dialog with the cost. */
    private FileUploadProgressDialog toFax(View dialog, double cost) {
        // The progress dialog appears on the click, before any upload. The upload only runs in
        // `runServices`, after which the bar is full and the confirm area with the cost is shown.
        click(dialog, R.id.to_fax);
        assertNotNull(progressDialog());
        runServices();
        FileUploadProgressDialog progress = progressDialog();
        View view = progress.getView();
        ProgressBar bar = (ProgressBar) view.findViewById(R.id.dfup_pb);
        // A bar with max 0 would pass the equality alone, so a positive max is also required.
        assertTrue("upload progress shown", bar.getMax() > 0 && bar.getProgress() == bar.getMax());
        assertEquals(View.VISIBLE, view.findViewById(R.id.dfup_rl_confirm).getVisibility());
        // Callers pass pages × recipients × `PAGE_PRICE`; for example, one page to one number
        // costs exactly `PAGE_PRICE`.
        assertEquals(activity.getString(R.string.dfup_cost, cost), text(view, R.id.dfup_tv_cost));
        return progress;
    }

    private View cabinet() {
        // Each call taps the action bar button again and returns the newest popup's content. The
        // first test calls it twice, so the balance is read from a freshly opened popup.
        click(activity.getWindow().getDecorView(), R.id.ab_cabinet);
        return shadowOf(app()).getLatestPopupWindow().getContentView();
    }

    /** Picks an item of the options menu the screen has now, as a tap on it would. */
    private void menu(int id) {
        idleMain();
        // The menu is read through the private `getSherlock` call and its `mMenu` field, so
        // renaming either breaks this helper.
        com.actionbarsherlock.view.Menu menu = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(activity, "getSherlock"), "mMenu");
        // Passing the item with the options panel feature takes the same path as a tap on that
        // item.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        settle();
    }

    private void assertToast(int text) {
        // Only the latest toast is compared; earlier ones are not checked.
        assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
    }

    private static List<String> numbers(MainDoc doc) {
        List<String> numbers = new ArrayList<String>();
        // Recipients in stored list order, each in its `toString` form, which is the normalised
        // number with the contact name when there is one.
        for (Addresat a : doc.getAdressatsList()) numbers.add(a.toString());
        return numbers;
    }

    @Test
    public void draftSentToTypedAndPickedNumbersIsDeliveredAndCharged() throws Exception {
        MainDoc draft = doc("Договор", 2);
        // The pages reordered on the document screen: the fax takes them in the shown order.
        List<ItemDoc> shown = draft.getDocsListList();
        // The two pages swap positions and are stored again, so page 1 is shown first. The server
        // pages are then compared against this swapped order.
        shown.get(0).setPosition(1);
        shown.get(1).setPosition(0);
        db.updateMainDoc(draft);
        start();
        MainDocFragment docScreen = open(draft);
        click(docScreen.getView(), R.id.bab_send);
        View dialog = sendDialog().getView();
        // The subject field starts as the document name.
        assertEquals("Договор", text(dialog, R.id.fax_theme));
        recipients(dialog);
        ((EditText) dialog.findViewById(R.id.fax_theme)).setText("Договор поставки");

        // Two pages to two recipients: 2 × 2 = 4 pages at `PAGE_PRICE`.
        double cost = 2 * 2 * FaxServer.PAGE_PRICE;
        FileUploadProgressDialog progress = toFax(dialog, cost);
        click(progress.getView(), R.id.dfup_btn_send);
        runServices();

        // After confirming, the send dialog is gone.
        assertNull(sendDialog());
        assertEquals(activity.getString(R.string.t_docum_sended), ShadowToast.getTextOfLatestToast());
        MainDoc sent = stored(draft);
        assertEquals("Договор поставки", sent.getName());
        assertEquals(DeliveryStatus.DELIVERED, sent.getStatus());
        assertTrue(server.hasFax(sent.getFaxId()));
        // The server's first page must be the bytes of page 1's file and its second page those of
        // page 0, matching the swapped positions.
        assertArrayEquals(Files.readAllBytes(shown.get(1).getImageFile().toPath()), server.pages(sent.getFaxId()).get(0));
        assertArrayEquals(Files.readAllBytes(shown.get(0).getImageFile().toPath()), server.pages(sent.getFaxId()).get(1));
        List<String> numbers = new ArrayList<String>();
        for (Addresat a : sent.getAdressatsList()) {
            assertEquals(DeliveryStatus.DELIVERED, a.getStatus());
            // Each recipient received both pages.
            assertEquals(2, a.getSentPages());
            numbers.add(a.toString());
        }
        // Typed numbers are stored as a plus sign followed by digits: a leading 8 becomes +7, and
        // spaces, brackets and hyphens go. The picked contact keeps its name with its number
        // normalised the same way.
        assertEquals(List.of("+74951234567", "Иван Петров <+78125550011>"), numbers);
        assertEquals(View.VISIBLE, docScreen.getView().findViewById(R.id.sd_bottom_bar_sended).getVisibility());

        // Back on the list, the popup's sync brings the balance the server charged.
        activity.onBackPressed();
        settle();
        click(cabinet(), R.id.s_sync);
        runServices();
        settle();
        // Start balance minus the four-page cost, within 0.001 since money is held as a double.
        assertEquals(FaxServer.START_BALANCE - cost, settings().getBalance(), 0.001);
        // The popup shows the balance with two decimals through `s_balance`.
        assertEquals(activity.getString(R.string.s_balance, new DecimalFormat("0.00").format(FaxServer.START_BALANCE - cost)),
                text(cabinet(), R.id.s_balance));
    }

    @Test
    public void sendRefusedByServerStaysDraftWithServersMessage() throws Exception {
        // A first one-page fax to one number is paid, leaving less than the second send needs.
        MainDoc paid = doc("Акт", 1);
        MainDoc big = doc("Отчёт", 20);
        start();
        click(open(paid).getView(), R.id.bab_send);
        View dialog = sendDialog().getView();
        slot(dialog, R.id.recipient_00).setText("+74951234567");
        click(toFax(dialog, FaxServer.PAGE_PRICE).getView(), R.id.dfup_btn_send);
        runServices();
        // The first send must really be delivered, or the refusal below would prove nothing about
        // the balance.
        assertEquals(DeliveryStatus.DELIVERED, stored(paid).getStatus());

        // 20 pages to two numbers cost more than is left.
        activity.onBackPressed();
        click(open(big).getView(), R.id.bab_send);
        dialog = sendDialog().getView();
        slot(dialog, R.id.recipient_00).setText("+74951234567");
        click(dialog.findViewById(R.id.recipient_00), R.id.add_remove);
        slot(dialog, R.id.recipient_01).setText("+74957654321");
        // Twenty pages to two numbers: 20 × 2 = 40 pages at `PAGE_PRICE`.
        click(toFax(dialog, 20 * 2 * FaxServer.PAGE_PRICE).getView(), R.id.dfup_btn_send);
        // Cleared so the null check below shows that a refused send shows no toast, only the
        // error.
        ShadowToast.reset();
        runServices();
        // The error shown through `errorShown` is the server's own message.
        assertTrue(errorShown(activity).startsWith("Недостаточно средств на счёте"));
        assertNull(ShadowToast.getTextOfLatestToast());
        MainDoc refused = stored(big);
        assertEquals(DeliveryStatus.IN_DRAFT, refused.getStatus());
        // A refused send leaves no fax id on the document; the id stays 0.
        assertEquals(0, refused.getFaxId());
    }

    @Test
    public void gatewayAnsweringInMultipartPartsDeliversTheFax() throws Exception {
        // As a gateway with MTOM answers: multipart/related, the boundary quoted, with colons and hyphens.
        server.xopAnswers = true;
        try {
            MainDoc draft = doc("Акт", 1);
            start();
            click(open(draft).getView(), R.id.bab_send);
            View dialog = sendDialog().getView();
            slot(dialog, R.id.recipient_00).setText("+74951234567");
            click(toFax(dialog, FaxServer.PAGE_PRICE).getView(), R.id.dfup_btn_send);
            runServices();
            assertEquals(DeliveryStatus.DELIVERED, stored(draft).getStatus());
        } finally {
            // Turned off again whatever the outcome, so later use of `server` gets plain answers.
            server.xopAnswers = false;
        }
    }

    @Test
    public void transportGoesThroughItsProxyAndEndsAtItsTimeout() throws Exception {
        // Version 120 is the SOAP 1.2 envelope constant of ksoap2.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(120);
        envelope.setOutputSoapObject(new SoapObject("http://service.example/ws/generated/photo_fax", "getBallanceRequestElement"));
        // A host known only to the proxy (the stand-in takes the absolute address, as a proxy does).
        new MultipartRelatedHttpTransportSE(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.port())),
                "http://fax.invalid/services/photoFax").call("", envelope);
        // No login is sent, so the only answer expected is the server's bad-credentials
        // description, read from the `description` property.
        assertEquals("Неверный логин или пароль", ((SoapObject) envelope.bodyIn).getPropertyAsString("description"));
        // A server that takes the request and never answers.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            MultipartRelatedHttpTransportSE transport = new MultipartRelatedHttpTransportSE(
                    "http://127.0.0.1:" + silent.getLocalPort() + "/services/photoFax", 300);
            // Runs the call on its own thread, so a call that hangs fails after 10 s through the
            // timeout of `get` and does not block the test run.
            FutureTask<Void> call = new FutureTask<Void>(() -> { transport.call("", envelope); return null; });
            new Thread(call).start();
            try {
                // A normal return means an answer came back, which the test treats as failure. A
                // `TimeoutException` from `get` is not caught and ends the test as an error.
                call.get(10, TimeUnit.SECONDS);
                fail("answered");
            } catch (ExecutionException e) {
                // `get` wraps the call's exception, so the cause is what must be the socket
                // timeout.
                assertTrue(e.getCause() instanceof SocketTimeoutException);
            }
        }
    }

    @Test
    public void cancelAfterCostDeletesFaxOnServer() throws Exception {
        MainDoc draft = doc("Акт", 1);
        start();
        open(draft);
        // Here the send dialog is opened from the options menu item rather than the bottom bar
        // button.
        menu(R.id.m_to_fax);
        View dialog = sendDialog().getView();
        slot(dialog, R.id.recipient_00).setText("+74951234567");
        FileUploadProgressDialog progress = toFax(dialog, FaxServer.PAGE_PRICE);
        // Uploading for the cost already creates the fax on the server, and `plan` holds its id.
        assertTrue(server.hasFax(plan.getId()));

        click(progress.getView(), R.id.dfup_btn_cancel);
        runServices();
        // Cancel after the cost deletes that fax on the server.
        assertFalse(server.hasFax(plan.getId()));
        assertToast(R.string.t_docum_send_cancel);
        assertNull(sendDialog());
        assertNull(progressDialog());
        assertEquals(DeliveryStatus.IN_DRAFT, stored(draft).getStatus());
        // Nothing was charged: the balance is still the start value.
        assertEquals(FaxServer.START_BALANCE, settings().getBalance(), 0.001);
    }

    @Test
    public void toContinueSavesHereAndToDraftOnServer() throws Exception {
        MainDoc draft = doc("Счёт", 1);
        start();
        MainDocFragment docScreen = open(draft);
        click(docScreen.getView(), R.id.bab_send);
        View dialog = sendDialog().getView();
        // Two typed, the first removed: the second moves up.
        slot(dialog, R.id.recipient_00).setText("8 495 000-00-01");
        // Filling row 0 and tapping its button opens row 1; the same is done for row 1.
        click(dialog.findViewById(R.id.recipient_00), R.id.add_remove);
        slot(dialog, R.id.recipient_01).setText("8 495 000-00-02");
        click(dialog.findViewById(R.id.recipient_01), R.id.add_remove);
        // Tapping row 0's button again removes that row, so the second number moves into row 0 and
        // only two rows stay.
        click(dialog.findViewById(R.id.recipient_00), R.id.add_remove);
        assertEquals("8 495 000-00-02", slot(dialog, R.id.recipient_00).getText().toString());
        assertEquals("", slot(dialog, R.id.recipient_01).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.recipient_02).getVisibility());
        ((EditText) dialog.findViewById(R.id.fax_theme)).setText("Счёт на оплату");

        // `to_continue` only saves locally: no service is started and the dialog closes with a
        // reminder toast.
        click(dialog, R.id.to_continue);
        assertToast(R.string.t_docum_send_remind);
        assertNull(sendDialog());
        assertNull(shadowOf(app()).getNextStartedService());
        MainDoc saved = stored(draft);
        assertEquals("Счёт на оплату", saved.getName());
        // The saved recipient is stored in normalised form.
        assertEquals(List.of("+74950000002"), numbers(saved));
        assertEquals(DeliveryStatus.IN_DRAFT, saved.getStatus());

        // The saved recipient opens the dialog again from the status line; to_draft uploads it unsent.
        click(docScreen.getView(), R.id.fdi_ll_status_send);
        dialog = sendDialog().getView();
        assertEquals("+74950000002", slot(dialog, R.id.recipient_00).getText().toString());
        // `to_draft` submits in draft mode: the fax exists on the server, stays a draft here, and
        // costs nothing.
        click(dialog, R.id.to_draft);
        runServices();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Документ загружен в черновики"));
        assertNull(sendDialog());
        assertEquals(SubmitMode.TO_DRAFT, plan.getMode());
        assertTrue(server.hasFax(plan.getId()));
        assertEquals(DeliveryStatus.IN_DRAFT, stored(draft).getStatus());
        assertEquals(FaxServer.START_BALANCE, settings().getBalance(), 0.001);
    }

    @Test
    public void tooManyPagesAndNoNumberGiveTheirToasts() throws Exception {
        // Thirty-one pages, one more than the limit the toast names.
        MainDoc big = doc("Отчёт", 31);
        start();
        click(open(big).getView(), R.id.bab_send);
        View dialog = sendDialog().getView();
        slot(dialog, R.id.recipient_00).setText("+74951234567");
        // The page limit is checked while a number is present, so the first toast comes from the
        // page count alone.
        click(dialog, R.id.to_fax);
        assertToast(R.string.t_30_pages);
        slot(dialog, R.id.recipient_00).setText("");
        // With the number cleared, the missing-recipient toast comes instead.
        click(dialog, R.id.to_fax);
        assertToast(R.string.t_no_addresats);
        // Neither refusal starts a service or shows the progress dialog.
        assertNull(shadowOf(app()).getNextStartedService());
        assertNull(progressDialog());
    }

    @Test
    public void notLoggedInSavesDocumentAndShowsLogin() throws Exception {
        // Without credentials the app starts on the main screen, so `llMainToWork` is tapped to
        // reach the document list.
        settings().clearCredentials();
        MainDoc draft = doc("Заявка", 1);
        start();
        click(screen().getView(), R.id.llMainToWork);
        click(open(draft).getView(), R.id.bab_send);
        View dialog = sendDialog().getView();
        slot(dialog, R.id.recipient_00).setText("+74951234567");
        click(dialog, R.id.to_fax);
        // Sending without a login shows a toast and switches to the login screen.
        assertToast(R.string.t_not_authorized);
        until("login screen", () -> screen() instanceof MainFragment);
        assertNull(sendDialog());
        assertNull(shadowOf(app()).getNextStartedService());
        // The typed recipient is saved to the document even though nothing was sent.
        assertEquals(List.of("+74951234567"), numbers(stored(draft)));
    }

    @Test
    public void submitResultArrivedWhileAwayComesBackFromProviderRows() throws Exception {
        MainDoc draft = doc("Письмо", 1);
        start();
        click(open(draft).getView(), R.id.bab_send);
        View dialog = sendDialog().getView();
        slot(dialog, R.id.recipient_00).setText("+74951234567");
        click(dialog, R.id.to_fax);
        // Paused before the services run, so the submit result arrives while the activity is away
        // and no progress dialog can be shown.
        controller.pause();
        runServices();
        assertNull(progressDialog());
        // On resume the progress dialog is built again from the rows stored under
        // `FaxContract.SubmitFax`, with the same one-page cost.
        controller.resume();
        settle();
        FileUploadProgressDialog progress = progressDialog();
        assertNotNull(progress);
        assertEquals(activity.getString(R.string.dfup_cost, FaxServer.PAGE_PRICE), text(progress.getView(), R.id.dfup_tv_cost));
        // Confirmed, the stored rows are used up.
        click(progress.getView(), R.id.dfup_btn_send);
        runServices();
        assertEquals(DeliveryStatus.DELIVERED, stored(draft).getStatus());
        // Once the fax is confirmed, those rows are removed, so the table is empty.
        Cursor rows = app().getContentResolver().query(FaxContract.SubmitFax.CONTENT_URI, null, null, null, null);
        assertEquals(0, rows.getCount());
        rows.close();
    }

    @Test
    public void pullToRefreshUpdatesSentDocumentAndItsRecipientsShowStatuses() throws Exception {
        // A fax sent before: on the server through the app's requests, here still waiting.
        MainDoc doc = doc("Накладная", 1);
        String[] to = {"+74951112233", "+74954445566"};
        // The fax is created and sent on the server through the app's own requests, as the account
        // from `loggedInWithEmptyDatabase`; `plan` holds the submit result.
        new SubmitFaxRequest(app(), login, "secret", SubmitMode.TO_FAX, "Накладная", to,
                new String[]{doc.getFirstItemDoc().getStorageDocName()}).startAtService();
        runServices();
        new SendFaxRequest(app(), login, "secret", plan.getId()).startAtService();
        runServices();
        // The local document gets the server's fax id and a waiting status for itself and both
        // recipients, as if it had been sent before and not yet synced.
        doc.setId(plan.getId());
        doc.setStatus(DeliveryStatus.WAITING_FOR_DELIVERING);
        for (String number : to) {
            Addresat a = new Addresat(number, false);
            a.setStatus(DeliveryStatus.WAITING_FOR_DELIVERING);
            a.setMainDoc(doc);
            doc.addAddresat(a);
        }
        db.updateMainDoc(doc);

        start();
        until("list", () -> docList() != null && docList().getAdapter().getCount() > 0);
        PullToRefreshLayout pull = (PullToRefreshLayout) activity.findViewById(R.id.pull_to_refresh);
        // The refresh bar is taken to be the layout's last child.
        View bar = pull.getChildAt(pull.getChildCount() - 1);
        // 300 dp in pixels: at density 1.0 the finger moves from 10 to 160, then to 310, which is
        // enough to start a refresh.
        float y = 300 * activity.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 10 + y / 2, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 10 + y, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 10 + y, 0));
        // The refresh bar is up as soon as the gesture ends.
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Waits until the screen's private `syncThread` field is cleared before running the
        // services that answer the status request.
        until("status asked", () -> ReflectionHelpers.getField(screen(), "syncThread") == null);
        runServices();
        // The bar hides once the refresh has ended.
        until("refresh ended", () -> bar.getVisibility() == View.GONE);

        MainDoc synced = stored(doc);
        assertEquals(DeliveryStatus.DELIVERED, synced.getStatus());
        for (Addresat a : synced.getAdressatsList()) {
            assertEquals(DeliveryStatus.DELIVERED, a.getStatus());
            // A delivered recipient also gets its send date.
            assertNotNull(a.getSendDate());
        }

        // Its screen: the status line opens the recipients with their statuses.
        click(open(doc).getView(), R.id.fdi_ll_status_send);
        AddresatDialog recipients = (AddresatDialog) activity.getSupportFragmentManager().findFragmentByTag(AddresatDialog.class.getName() + "DIALOG_TAG");
        ListView list = (ListView) recipients.getView().findViewById(R.id.lv_addresat);
        // Rows are laid out later, so the loop waits for both of them.
        until("recipient rows", () -> list.getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            View row = list.getChildAt(i);
            assertEquals(to[i], text(row, R.id.ads_phone));
            // Each row shows its number in the order the fax was sent to, and the delivered status
            // icon.
            assertEquals(R.drawable.status_send, shadowOf(((ImageView) row.findViewById(R.id.ads_status)).getDrawable()).getCreatedFromResId());
        }
    }
}
