package fr.galsavio.fr.ui.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.CRMManager;
import fr.galsavio.fr.data.models.CRM.CRMOffer;
import fr.galsavio.fr.data.models.CRM.CRMPath;

/**
 * Hosts the CRM offer popin in an otherwise empty layout. If no offer or path is available, the
 * activity closes before any fragment is added.
 */
public class CRMActivity extends BREDActivity {

    /**
     * Never set in this class, so leaving the screen for good (close or back) posts a refusal
     * event; a rotation or going to the background does not.
     */
    private boolean userAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        CRMOffer crmOffer = CRMManager.getCurrentOffer();

        // The transaction was begun but is never committed on this path, so nothing is shown
        // before finish().
        if (crmOffer == null || crmOffer.path == null){
            finish();
            return;
        }

        CRMPopinFragment popinFragment = new CRMPopinFragment();
        popinFragment.setPopin(crmOffer.path.getPath(), CRMPath.PathPopin);

        transaction.replace(R.id.activity_empty, popinFragment);
        transaction.commit();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!userAction && isFinishing()) {
            CRMManager.postEvent("clic_RefuserOffre");
        }
    }
}
