package fr.galsavio.fr.ui.activities;

import android.os.Bundle;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.fragments.RetrievePasswordFragment;

/**
 * Forgotten password: hosts RetrievePasswordFragment, which closes the screen through
 * onBackPressed once the request is sent.
 */
public class RetrievePasswordActivity extends BREDActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        // Added only on first creation. The fragment manager restores it later, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, new RetrievePasswordFragment()).commit();
        }
    }
}
