package fr.galsavio.fr.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * Scans a QR code with the barcode scanner app (intent com.google.zxing.client.android.SCAN); the
 * result comes back to the fragment's onActivityResult.
 */
public class IntentIntegrator {

    /**
     * Lets parseActivityResult recognise this scan's result among the fragment's other results.
     */
    public static final int REQUEST_CODE = 0x0000c0de;
    private final Fragment fragment;

    public IntentIntegrator(Fragment fragment) {
        this.fragment = fragment;
    }

    public void initiateScan() {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        try {
            // Throws when no app handles the scan intent; the user is told instead.
            fragment.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            AlertDialogBuilder.createSimpleAlertDialog(fragment.getActivity(), "Lecture du QR code", "Aucune application de lecture de QR code n'est installée sur cet appareil.", null);
        }
    }

    /**
     * @return the scan's result, or null when the activity result is not a scan's
     */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        // Null means the result belongs to another request, so the caller can handle it elsewhere.
        if (requestCode != REQUEST_CODE) return null;
        if (resultCode == Activity.RESULT_OK && intent != null) {
            return new IntentResult(intent.getStringExtra("SCAN_RESULT"), intent.getStringExtra("SCAN_RESULT_FORMAT"));
        }
        // A cancelled scan or missing data gives a result with null contents, not null.
        return new IntentResult(null, null);
    }
}
