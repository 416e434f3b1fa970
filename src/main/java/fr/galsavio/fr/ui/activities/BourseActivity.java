/*
 * Hosts a single BourseFragment in an empty layout, added only on first creation so that a
 * recreated activity keeps the restored fragment. Back is offered first to the first fragment when
 * it implements OnBackPressListener. The default handling runs only if the fragment does not
 * consume the press and the back stack is not empty, so with an empty back stack Back leaves the
 * activity open.
 */
package fr.galsavio.fr.ui.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.fragments.BourseFragment;
import fr.galsavio.fr.utils.OnBackPressListener;

/**
 * Simple Activity utile uniquement pour utiliser le moteur de chargement automatique du process de connexion Bourse
 * => via le fragment BourseFragment
 */
public class BourseActivity extends BREDActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_empty);

        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.fragment, new BourseFragment());
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onBackPressed() {

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final List<Fragment> fragments = fragmentManager.getFragments();
        // Only the first fragment in the manager's list is asked to handle Back.
        Fragment fragment = fragments.get(0);

        if (fragment instanceof OnBackPressListener) {
            final boolean baseBackPressHandled = ((OnBackPressListener) fragment).onBackPressed();
            // A press the fragment does not handle pops the back stack, and is ignored when the
            // stack is empty.
            if (!baseBackPressHandled && fragmentManager.getBackStackEntryCount() > 0)
                super.onBackPressed();
        } else if (fragmentManager.getBackStackEntryCount() > 0)
            super.onBackPressed();
    }
}
