/*
 * Checks whether AES keys from the Android keystore are hardware-backed by generating one and
 * reading its KeyInfo.
 */
package fr.galsavio.fr.utils;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

public class BredSecurity {

    /*
        Generates a test key in the Android keystore and tells whether
        it is kept inside secure hardware.
     */
    public static boolean isDeviceHasTEE() {
        // KeyGenParameterSpec and KeyInfo exist only from API 23, so older devices report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Any failure while generating the key or reading its properties is swallowed, and the
            // method reports false.
            try {
                // The alias is fixed, so each call generates its key under the same alias.
                final String KEYSTORE_ALIAS = "test";
                final String ANDROID_KEYSTORE = "AndroidKeyStore";
                final KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
                final KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(KEYSTORE_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build();
                keyGenerator.init(keyGenParameterSpec);

                final SecretKey key = keyGenerator.generateKey();

                // A keystore key's properties can only be read through a factory of the same
                // provider, which returns them as a KeyInfo spec.
                SecretKeyFactory factory = SecretKeyFactory.getInstance(key.getAlgorithm(), ANDROID_KEYSTORE);
                KeyInfo keyInfo = (KeyInfo) factory.getKeySpec(key, KeyInfo.class);
                return keyInfo.isInsideSecureHardware();
            } catch (Exception ignored) {

            }
        }
        return false;
    }

}
