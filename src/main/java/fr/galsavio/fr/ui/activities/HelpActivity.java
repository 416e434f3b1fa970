package fr.galsavio.fr.ui.activities;

import android.os.Bundle;

import fr.galsavio.fr.R;
import fr.galsavio.fr.utils.PhoneCallManager;

/**
 * Help for a customer who cannot sign in: offers a call to the online advisors (the number the
 * advisor screen uses) and closes.
 */
public class HelpActivity extends BREDActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        findViewById(R.id.closeButton).setOnClickListener(v -> finish());
        // The first two strings are display text: the number and its tariff footnote. The third is
        // the same number as bare digits and must stay in step with the first.
        findViewById(R.id.callButton).setOnClickListener(v ->
                new PhoneCallManager(this).askForPhoneCall("0 820 336 335*", "* 0,12 EUR/min depuis la Métropole", "0820336335"));
    }
}
