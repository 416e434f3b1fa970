package fr.galsavio.fr.ui.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import fr.galsavio.fr.R;
import fr.galsavio.fr.immo.ImmoCollectHomeFragment;
import fr.galsavio.fr.immo.model.ImmoCollect;
import fr.galsavio.fr.utils.ImmoCollectObservable;

/**
 * Mortgage document collection for the loan of the "PRET" extra: hosts ImmoCollectHomeFragment in
 * R.id.fragmentContainer, where the collection screens replace each other. The loan and the path of
 * the photo being taken are kept statically for those screens; the camera result and the chosen file
 * are passed on to the upload sheets through ImmoCollectObservable.
 */
public class ImmoCollectActivity extends BREDActivity {

    /**
     * These are static so the collection screens can reach the loan and the photo path. They are
     * shared by every instance and overwritten on each creation.
     */
    public static ImmoCollect mPret;
    public static String mPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_immo_collect);

        // Read before the fragment is built so newInstance gets the loan. It is read again after
        // recreation so the static value is restored.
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
            // Any result other than OK, a cancel included, sends DELETE. The photo path is cleared
            // in both cases.
            ImmoCollectObservable.getInstance().send(resultCode == RESULT_OK ? "SAVE" : "DELETE");
            mPhoto = null;
        }
        // 2296: the file chosen from a document sheet.
        if (requestCode == 2296 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // Only an actual selection is forwarded. A cancelled picker sends nothing.
            ImmoCollectObservable.getInstance().send(data.getData());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 2296: the storage access a document sheet asks for before a file is chosen; once granted the picker opens.
        if (requestCode == 2296 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The picker uses the same code, 2296, so the chosen document returns through
            // onActivityResult. A refused permission opens nothing.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, 2296);
        }
    }
}
