package fr.galsavio.fr.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import fr.galsavio.fr.R;
import fr.galsavio.fr.immo.ImmoCollectHomeFragment;
import fr.galsavio.fr.immo.model.ImmoCollect;
import fr.galsavio.fr.utils.ImmoCollectObservable;

/**
 * Mortgage document collection for the loan of the "PRET" extra: hosts ImmoCollectHomeFragment in
 * R.id.fragmentContainer, where the collection screens replace each other. The loan and the path of
 * the photo being taken are kept statically for those screens; the camera result is passed on to
 * the upload sheets through ImmoCollectObservable.
 */
public class ImmoCollectActivity extends BREDActivity {

    public static ImmoCollect mPret;
    public static String mPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_immo_collect);

        mPret = (ImmoCollect) getIntent().getSerializableExtra("PRET");
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, ImmoCollectHomeFragment.newInstance(mPret)).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2298: the camera capture started from a document sheet, written to mPhoto.
        if (requestCode == 2298) {
            ImmoCollectObservable.getInstance().send(resultCode == RESULT_OK ? "SAVE" : "DELETE");
            mPhoto = null;
        }
    }
}
