/*
 * Shows LoginBredSecureFragment on its own in an empty layout and turns the fragment's three exits
 * into finishing this activity. Only the next-step exit sets RESULT_OK first. The fragment is
 * created on a fresh start only. After recreation, the restored fragment is looked up in the
 * container and given the listener again, so its exits act on the current activity. The SMS
 * consent result comes back to the activity, so onActivityResult parses it and passes the code to
 * the fragment.
 */
package fr.galsavio.fr.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.fragments.Login.LoginBredSecureFragment;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.LoginSettingBREDSecureInterface;
import fr.galsavio.fr.utils.SmsParser;

/**
 * BredSecure activation from the settings or a card screen: hosts LoginBredSecureFragment and
 * closes when it ends. A completed activation returns RESULT_OK to the caller (request code 100).
 */
public class LoginBREDSecureActivity extends BREDActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);

        Fragment existing = getSupportFragmentManager().findFragmentById(R.id.fragment);
        // After recreation with some other fragment, or none, in the container, nothing is
        // attached or added, and the screen stays empty.
        if (savedInstanceState == null || existing instanceof LoginBredSecureFragment) {
            LoginBredSecureFragment fragment = savedInstanceState == null
                    ? LoginBredSecureFragment.newInstance(App.isBiometricUsed())
                    : (LoginBredSecureFragment) existing;
            fragment.setInterface(new LoginSettingBREDSecureInterface() {
                @Override
                public void nextStep() {
                    // The result must be set before finish() so the caller sees RESULT_OK. The
                    // skip and close exits leave the default cancelled result.
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void skipStep() {
                    finish();
                }

                @Override
                public void close() {
                    finish();
                }
            });
            // Only a fresh start adds the fragment. After recreation the fragment manager has
            // already restored it, and adding the same instance again would throw.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.fragment, fragment).commit();
            }
        }
    }

    /**
     * The SMS consent screen the fragment opens (request code 2) returns the message; its code is
     * handed to the fragment, as on the login screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled consent or a missing intent is ignored. A null parse result is dropped
        // below, so the fragment only ever receives a parsed code.
        if (requestCode == 2 && resultCode == RESULT_OK && data != null) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
            String sms = SmsParser.parseSMS(data.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE"));
            if (fragment instanceof LoginBredSecureFragment && sms != null) {
                ((LoginBredSecureFragment) fragment).setSMS(sms);
            }
        }
    }
}
