/*
 * Hosts the biometric login setup step. It resets AuthentificationActivity's static step indexes
 * to 0 and, on first creation with a current user, places a LoginBiometricFragment in the content
 * frame. Both the fragment's next and skip actions finish the activity, so either choice returns
 * to the previous screen.
 */
package fr.galsavio.fr.ui.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.ui.fragments.Login.LoginBiometricFragment;
import fr.galsavio.fr.utils.LoginSettingInterface;

public class BiometricActivity extends BREDActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_setting);
        AuthentificationActivity.indexNumber = 0;
        AuthentificationActivity.indexTarget = 0;
        // Skipped on recreation, since the fragment manager restores the existing fragment; with
        // no current user, the layout stays empty.
        if (savedInstanceState == null && UserManager.getUser() != null) {
            LoginBiometricFragment finalFragment = LoginBiometricFragment.newInstance(false);
            finalFragment.setInterface(new LoginSettingInterface() {
                @Override
                public void nextStep() {
                    finish();
                }

                @Override
                public void skipStep() {
                    finish();
                }
            });

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction;
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, finalFragment);
            fragmentTransaction.commit();
        }
    }
}
