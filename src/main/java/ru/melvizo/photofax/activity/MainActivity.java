/*
 * Hosts the app's main fragments in one container and picks the first one. With a stored login
 * that is the document list, otherwise the start fragment; a launch intent can instead build a
 * stack that may open a single document. showFragment replaces the container and runs the
 * transaction at once, so a lookup by container id right after it sees the new fragment. Fragments
 * that implement FragmentBackHandler are refreshed on each resume and can refuse the back key.
 */
package ru.melvizo.photofax.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import ru.melvizo.photofax.R;
import ru.melvizo.photofax.dao.MainDoc;
import ru.melvizo.photofax.fragment.DocumentListFragment;
import ru.melvizo.photofax.fragment.MainDocFragment;
import ru.melvizo.photofax.fragment.MainFragment;
import ru.melvizo.photofax.system.AppConstants;

public class MainActivity extends BaseActivity {

    /**
     * Factory method, creates new Intent
     */
    public static Intent newIntent(Context parent, MainDoc mainDoc, boolean fromOldMainDoc, boolean cleanBackstack) {
        Intent intent = new Intent(parent, MainActivity.class);
        intent.putExtra(AppConstants.MAINDOC_KEY, mainDoc);
        // In handleIntent this flag decides whether the document itself is pushed on top of the
        // list.
        intent.putExtra(AppConstants.INTENT_RUN_SINGLEDOC_KEY, fromOldMainDoc);
        if (cleanBackstack) {
            // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing MainActivity in the
            // task.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_base);

        Resources res = getResources();
        getSupportActionBar().setSplitBackgroundDrawable(res.getDrawable(R.drawable.bg_actionbar));
        getSupportActionBar().setBackgroundDrawable(res.getDrawable(R.drawable.bg_actionbar));

        // On a fresh start a handled intent builds the fragment stack itself, otherwise a default
        // fragment is added. After recreation the fragment manager restores the previous stack,
        // so neither runs.
        if (savedInstanceState != null || !handleIntent(getIntent())) {
            // handleIntent runs only when savedInstanceState is null, because of the short-circuit
            // above.
            if (savedInstanceState == null) {
                if (settings.getLogin() != null)
                    showFragment(DocumentListFragment.newInstance(), false);
                else
                    showFragment(MainFragment.newInstance(), false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A hosted fragment that is missing or doesn't implement FragmentBackHandler throws here.
        // The exception is printed and the resume carries on.
        try {
            ((FragmentBackHandler) getSupportFragmentManager().findFragmentById(R.id.main_fragment)).refresh();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles an Intent created by {@link #newIntent(Context, MainDoc, boolean, boolean)}
     */
    private boolean handleIntent(Intent intent) {
        if (intent == null )
            return false;
        Bundle data = intent.getExtras();
        if (data == null) {
            return false;
        }
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        // The condition reduces to "the container already shows a MainDocFragment". In that case
        // false is returned and no stack is built over the open document.
        if ( (currentFragment != null) && ( (currentFragment == null) || (currentFragment.getClass() == MainDocFragment.class)) ) {
            return false;
        }
        // Without a stored login, the start fragment sits under the list on the back stack, so
        // back from the list returns to it. With a login, or with null settings, the list is the
        // root.
        if ( (settings != null) && (settings.getLogin() == null) ) {
            showFragment(MainFragment.newInstance(), false);
            showFragment(DocumentListFragment.newInstance(), true);
        } else {
            showFragment(DocumentListFragment.newInstance(), false);
        }
        MainDoc mainDoc = (MainDoc) data.get(AppConstants.MAINDOC_KEY);
        boolean fromOldMainDoc = data.getBoolean(AppConstants.INTENT_RUN_SINGLEDOC_KEY, false);
        // The document fragment is pushed only when the flag is set and a document was passed.
        // Otherwise only the list is shown, and true is still returned.
        if (fromOldMainDoc && mainDoc != null)
            showFragment(MainDocFragment.newInstance(mainDoc), true);
        return true;
    }

    /**
     * Replaces main app fragments without clearing backstack
     */
    protected void showFragment(Fragment fragment, boolean addToBackstack) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (addToBackstack) {
            // The back-stack entry is named after the fragment class.
            ft.addToBackStack(fragment.getClass().getSimpleName());
        }
        ft.replace(R.id.main_fragment, fragment);
        ft.commit();
        // Runs the commit at once, so two showFragment calls in a row stack in order and
        // findFragmentById sees the result straight away.
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Callbacks for the hosted fragment on resume and back press
     */
    public interface FragmentBackHandler {
        public void refresh();
        public boolean allowsBack();
    }

    @Override
    public void onBackPressed() {
        // Back is consumed when the fragment's allowsBack returns false. A missing or
        // non-implementing fragment throws, and the catch falls back to the default back handling.
        try {
            if (((FragmentBackHandler) getSupportFragmentManager().findFragmentById(R.id.main_fragment)).allowsBack())
                super.onBackPressed();
        } catch (Exception ex) {
            super.onBackPressed();
        }
    }

}
