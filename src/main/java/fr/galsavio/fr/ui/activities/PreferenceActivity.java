package fr.galsavio.fr.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.fragments.ParametersV2Fragment;

/**
 * The app's settings screen: hosts ParametersV2Fragment, opened on the tab given by the
 * "PREF_PAGE" extra (the first tab without it). Its rows push their sub-screens into R.id.fragment.
 */
public class PreferenceActivity extends BREDActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);

        int page = ParametersV2Fragment.PARAMETER_INFOS;
        Bundle extras = getIntent().getExtras();
        // The instanceof test rejects both a missing extra and one of another type, and both keep
        // the infos tab.
        if (extras != null && extras.getSerializable("PREF_PAGE") instanceof Integer) {
            page = (Integer) extras.getSerializable("PREF_PAGE");
        }
        if (savedInstanceState == null) {
            showParameters(page);
        }
    }

    private void showParameters(int page) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment, ParametersV2Fragment.newInstance(page));
        // Allowing state loss lets the rebuild from onActivityResult run even after the state has
        // been saved. The change can then be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    /**
     * The BredSecure activation (100) and biometric enrolment (101) started from a row come back
     * here: the options may have changed, so the access tab is rebuilt.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 || requestCode == 101) {
            // The access tab is rebuilt on any result, a cancel included. replace drops the
            // current fragment in the container.
            showParameters(ParametersV2Fragment.PARAMETER_ACCESS);
        }
    }
}
