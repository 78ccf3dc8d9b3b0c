/*
 * Checks which screen the launcher activity opens: without stored credentials the main_fragment
 * container holds MainFragment, and with credentials stored and the application's onCreate run
 * again it holds DocumentListFragment.
 */
package ru.melvizo.photofax;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.melvizo.photofax.activity.MainActivity;
import ru.melvizo.photofax.fragment.DocumentListFragment;
import ru.melvizo.photofax.fragment.MainFragment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestBase {

    @Test
    public void launcherShowsLoginScreenWithoutStoredLogin() {
        MainActivity activity = launch().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof MainFragment);
    }

    @Test
    public void launcherShowsDocumentListWithStoredLogin() {
        settings().setCredentials("user", "secret");
        // What is stored comes back when the app starts again.
        app().onCreate();
        MainActivity activity = launch().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof DocumentListFragment);
    }
}
