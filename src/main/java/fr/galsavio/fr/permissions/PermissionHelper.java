/*
 * A request is stored by checkPermission and sent at once if the fragment is attached, or later
 * from onCreate. request reports a grant straight away when the permission is already held;
 * otherwise it asks the system. The answer comes back in onRequestPermissionsResult and becomes
 * one of the three callbacks.
 */
package fr.galsavio.fr.permissions;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * Headless fragment that asks for one runtime permission and reports the outcome. A request made
 * before the fragment is attached is sent once it is created.
 */
public class PermissionHelper extends Fragment {

    public interface PermissionCallback {
        void onPermissionGranted();

        void onPermissionDenied();

        void onPermissionAlwaysDenied();
    }

    /**
     * Tags this fragment's own request, so results carrying any other code are ignored.
     */
    private static final int REQUEST_CODE = 41;
    private String mPermission;
    private PermissionCallback mCallback;

    protected void checkPermission(String permission, PermissionCallback callback) {
        mPermission = permission;
        mCallback = callback;
        if (isAdded()) request();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null permission means checkPermission has not been called yet, so nothing is asked on
        // creation.
        if (mPermission != null) request();
    }

    private void request() {
        if (ContextCompat.checkSelfPermission(requireContext(), mPermission) == PackageManager.PERMISSION_GRANTED) {
            mCallback.onPermissionGranted();
        } else {
            requestPermissions(new String[]{mPermission}, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_CODE || mCallback == null) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mCallback.onPermissionGranted();
        } else if (shouldShowRequestPermissionRationale(mPermission)) {
            mCallback.onPermissionDenied();
        } else {
            mCallback.onPermissionAlwaysDenied();
        }
    }
}
