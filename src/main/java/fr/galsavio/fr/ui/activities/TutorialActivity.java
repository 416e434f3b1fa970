package fr.galsavio.fr.ui.activities;

import android.os.Bundle;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.fragments.TutoFragment;

/**
 * The tutorials list (TutoFragment) outside the logged-in shell, opened from the useful numbers.
 */
public class TutorialActivity extends BREDActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        // Added only on first creation. After recreation the fragment manager restores it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, new TutoFragment()).commit();
        }
    }
}
