package fr.galsavio.fr.ui.activities;

import android.os.Bundle;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.fragments.UsefullPhoneNumbersFragment;

/**
 * Help hub: hosts UsefullPhoneNumbersFragment, whose rows open the assistance, agency, opposition,
 * advisor and tutorial screens. Reached from the menu and from the login screen.
 */
public class UsefullPhoneNumbersActivity extends BREDActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        // Only on a fresh start. After recreation the fragment manager restores the fragment, and
        // adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, new UsefullPhoneNumbersFragment()).commit();
        }
    }
}
