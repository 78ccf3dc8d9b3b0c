/*
 * Robolectric tests of MainActivity's account flows: registration, login, the account popup,
 * logout, validation messages and the auto-sync switch. Each test launches the app, presses views,
 * and runs the started service Intents through runServices so requests reach the FaxServer the
 * base class started. Results are checked on the current screen fragment, on toasts, in the error
 * dialog and in the stored settings. The helpers idle the main looper after clicks, so fragment
 * changes and posted work are done before the assertions run.
 */
package ru.melvizo.photofax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import faxserver.FaxServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.melvizo.photofax.activity.MainActivity;
import ru.melvizo.photofax.fragment.DocumentListFragment;
import ru.melvizo.photofax.fragment.MainFragment;
import ru.melvizo.photofax.fragment.SettingsFragment;

/** Issue 3: register, log in, the balance in the account popup, log out, errors, work without an account. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {

    /**
     * A static counter shared by all tests in this class.
     */
    private static int accounts;

    private static String newLogin() {
        // The counter plus nanoTime keeps each login unique, so no test collides with an account
        // another test registered on the shared server.
        return "user" + (++accounts) + "_" + System.nanoTime();
    }

    /** An account made on the stand-in, with nothing stored in the app. */
    private static void registered(String login, String password) {
        loggedIn(login, password);
        // Only the app's stored credentials are cleared. The account made by loggedIn stays
        // usable, so the test starts logged out with a valid login.
        settings().clearCredentials();
    }

    private static Fragment screen(MainActivity activity) {
        // Idles first so pending fragment transactions have run and the fragment found is the
        // current one.
        idleMain();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idleMain();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Opens the account popup from the action bar of the document list. */
    private static View cabinet(MainActivity activity) {
        // The cabinet button sits in the action bar, so it is looked up from the decor view and
        // not from the fragment.
        click(activity.getWindow().getDecorView(), R.id.ab_cabinet);
        // The latest popup is the one just opened, and the assertion fails if the click did not
        // show it.
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    private static void assertToast(MainActivity activity, int text) {
        assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Registers a fresh login through the form. On success the screen should switch to the login
     * form, filled with the new login and password, and pressing Enter with them should reach the
     * document list.
     */
    @Test
    public void registerFillsLoginForm() {
        MainActivity activity = launch().get();
        View view = screen(activity).getView();
        click(view, R.id.llMainReg);
        String login = newLogin();
        type(view, R.id.etRegEmail, login + "@mail.example");
        type(view, R.id.etRegLogin, login);
        type(view, R.id.etRegPass, "secret");
        type(view, R.id.etRegConfPass, "secret");
        // This click ticks the agreement checkbox. Without it, registration stops at the first
        // rule.
        click(view, R.id.chbAgree);
        click(view, R.id.btnReg);
        // Runs the registration request the button started, then delivers its result to the
        // screen.
        runServices();

        assertToast(activity, R.string.t_registation_succes);
        assertEquals(View.VISIBLE, view.findViewById(R.id.llEnterLayout).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.llRegLayout).getVisibility());
        assertEquals(login, text(view, R.id.etEnterLogin));
        assertEquals("secret", text(view, R.id.etEnterPass));
        // The account exists on the server: it can log in.
        click(view, R.id.btnEnter);
        runServices();
        assertTrue(screen(activity) instanceof DocumentListFragment);
    }

    /**
     * Walks the client-side rules one field at a time, and each click shows the message of the
     * first rule still broken: agreement, e-mail, login, password, then a matching confirmation.
     * Only when all rules pass is a service Intent started. The server's refusal of an existing
     * login then comes in the error dialog.
     */
    @Test
    public void registrationChecksRulesInOrderThenServerRefusal() {
        String taken = newLogin();
        registered(taken, "secret");
        MainActivity activity = launch().get();
        View view = screen(activity).getView();
        click(view, R.id.llMainReg);

        click(view, R.id.btnReg);
        assertToast(activity, R.string.t_registation_fail_agree);
        click(view, R.id.chbAgree);
        click(view, R.id.btnReg);
        assertToast(activity, R.string.t_registation_emptymail);
        type(view, R.id.etRegEmail, "mail@mail.example");
        click(view, R.id.btnReg);
        assertToast(activity, R.string.t_registation_emptylogin);
        type(view, R.id.etRegLogin, taken);
        type(view, R.id.etRegPass, "secret");
        click(view, R.id.btnReg);
        // The password is set but the confirmation is still empty, and that case gives the
        // empty-password message.
        assertToast(activity, R.string.t_registation_emptypass);
        type(view, R.id.etRegConfPass, "other");
        click(view, R.id.btnReg);
        assertToast(activity, R.string.t_registation_failpass);
        // No request was sent while any rule failed.
        assertNull(shadowOf(app()).getNextStartedService());

        // All rules kept: the server's refusal of a taken login comes in the error dialog.
        type(view, R.id.etRegConfPass, "secret");
        click(view, R.id.btnReg);
        runServices();
        assertEquals("Пользователь " + taken + " уже зарегистрирован", errorShown(activity));
        // The registration form stays open after a refusal, so it can be corrected.
        assertEquals(View.VISIBLE, view.findViewById(R.id.llRegLayout).getVisibility());
    }

    /**
     * Logs in with an account registered beforehand. The login should reach the document list and
     * store the login, the password and the server's start balance. The popup should then show the
     * login and the balance with two decimals.
     */
    @Test
    public void loginStoresAccountAndPopupShowsBalance() {
        String login = newLogin();
        registered(login, "secret");
        MainActivity activity = launch().get();
        View view = screen(activity).getView();
        click(view, R.id.llMainEnter);
        type(view, R.id.etEnterLogin, login);
        type(view, R.id.etEnterPass, "secret");
        click(view, R.id.btnEnter);
        runServices();

        assertTrue(screen(activity) instanceof DocumentListFragment);
        assertEquals(login, settings().getLogin());
        assertEquals("secret", settings().getPassword());
        assertEquals(FaxServer.START_BALANCE, settings().getBalance(), 0.001);
        View popup = cabinet(activity);
        assertEquals(login, text(popup, R.id.s_username));
        // The expected text comes from the same format resource the app uses, with the starting
        // balance written as 100.00.
        assertEquals(activity.getString(R.string.s_balance, "100.00"), text(popup, R.id.s_balance));
    }

    @Test
    public void popupOpensSettingsAndLogsOut() {
        loggedIn(newLogin(), "secret");
        // A stored balance makes the popup show the logged-in entries, settings and logout.
        // Without one it offers login instead, as the wrong-password test shows.
        settings().setBalance(FaxServer.START_BALANCE);
        MainActivity activity = launch().get();
        assertTrue(screen(activity) instanceof DocumentListFragment);

        click(cabinet(activity), R.id.s_settings);
        assertTrue(screen(activity) instanceof SettingsFragment);
        // Settings was pushed on the back stack, so Back returns to the list.
        activity.onBackPressed();
        assertTrue(screen(activity) instanceof DocumentListFragment);

        click(cabinet(activity), R.id.s_logout);
        // Logout must close the popup, return to MainFragment and clear both stored credentials.
        assertFalse(shadowOf(app()).getLatestPopupWindow().isShowing());
        assertTrue(screen(activity) instanceof MainFragment);
        assertNull(settings().getLogin());
        assertNull(settings().getPassword());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndClearsCredentials() {
        String login = newLogin();
        // Credentials are stored but no balance, so the popup offers its login entry.
        loggedIn(login, "secret");
        MainActivity activity = launch().get();
        // No balance known yet: the popup offers to log in, and the form comes prefilled.
        click(cabinet(activity), R.id.s_login);
        View view = screen(activity).getView();
        click(view, R.id.llMainEnter);
        assertEquals(login, text(view, R.id.etEnterLogin));
        assertEquals("secret", text(view, R.id.etEnterPass));
        // Only the password is replaced, and the login stays prefilled.
        type(view, R.id.etEnterPass, "wrong");
        // Done on the keyboard sends the form.
        ((EditText) view.findViewById(R.id.etEnterPass)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        runServices();

        assertEquals("Неверный логин или пароль", errorShown(activity));
        // After the refusal the app is back on MainFragment with neither credential stored.
        assertTrue(screen(activity) instanceof MainFragment);
        assertNull(settings().getLogin());
        assertNull(settings().getPassword());
    }

    /**
     * The login form's checks run before any request. An empty login, then an empty password once
     * a login is typed, each shows its message in the error dialog, not in a toast as registration
     * does, and no service is started.
     */
    @Test
    public void emptyFieldGivesItsMessage() {
        MainActivity activity = launch().get();
        View view = screen(activity).getView();
        click(view, R.id.llMainEnter);
        click(view, R.id.btnEnter);
        assertEquals(activity.getString(R.string.t_login_loginempty), errorShown(activity));
        type(view, R.id.etEnterLogin, "someone");
        click(view, R.id.btnEnter);
        assertEquals(activity.getString(R.string.t_login_passempty), errorShown(activity));
        assertNull(shadowOf(app()).getNextStartedService());
    }

    /**
     * Skipping the account puts the document list above the start screen on the back stack, so
     * Back returns to MainFragment.
     */
    @Test
    public void workWithoutAccountKeepsLoginScreenBehind() {
        MainActivity activity = launch().get();
        click(screen(activity).getView(), R.id.llMainToWork);
        assertTrue(screen(activity) instanceof DocumentListFragment);
        activity.onBackPressed();
        assertTrue(screen(activity) instanceof MainFragment);
    }

    /**
     * The popup's auto-sync switch starts and stops the list fragment's timer, read by reflection
     * from its field autoSyncTimer, and stores the choice. Calling the application's onCreate
     * again rereads the settings as a restart would, and the stored flag must come through it.
     */
    @Test
    public void autoSyncOnAndOffIsKeptAndTimed() {
        loggedIn(newLogin(), "secret");
        settings().setBalance(FaxServer.START_BALANCE);
        MainActivity activity = launch().get();
        DocumentListFragment list = (DocumentListFragment) screen(activity);
        assertNull(ReflectionHelpers.getField(list, "autoSyncTimer"));

        View popup = cabinet(activity);
        click(popup, R.id.s_chb_autosync);
        assertTrue(settings().isAutoSync());
        assertNotNull(ReflectionHelpers.getField(list, "autoSyncTimer"));
        // A freshly opened popup shows the stored state, not only the state that was clicked.
        assertTrue(((CheckBox) cabinet(activity).findViewById(R.id.s_chb_autosync)).isChecked());
        // Kept across a restart of the app.
        app().onCreate();
        assertTrue(settings().isAutoSync());

        // Clicking the row s_ll, rather than the checkbox, also turns auto-sync off.
        click(cabinet(activity), R.id.s_ll);
        assertNull(ReflectionHelpers.getField(list, "autoSyncTimer"));
        app().onCreate();
        assertFalse(settings().isAutoSync());
    }
}
