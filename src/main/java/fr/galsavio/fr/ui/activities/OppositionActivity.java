/*
 * Loads the single-container layout and places the home fragment in it on first creation only.
 * After recreation, the fragment manager restores the fragment stack itself, so adding it again
 * would stack a second copy.
 */
package fr.galsavio.fr.ui.activities;

import android.os.Bundle;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.fragments.OppositionHomeFragment;

/**
 * Card-blocking numbers: hosts OppositionHomeFragment, which pushes OppositionDetailFragment into
 * the same R.id.fragment container.
 */
public class OppositionActivity extends BREDActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, new OppositionHomeFragment()).commit();
        }
    }
}
