package fr.galsavio.fr.permissions;

import android.Manifest;

/**
 * Asks for the permission to read the contacts.
 */
public class ContactPermissionHelper extends PermissionHelper {

    public static ContactPermissionHelper newInstance() {
        return new ContactPermissionHelper();
    }

    /**
     * The outcome can arrive later, once this fragment is attached and created.
     */
    public void checkContactPermission(PermissionCallback callback) {
        checkPermission(Manifest.permission.READ_CONTACTS, callback);
    }
}
