/*
 * Shows the platform BiometricPrompt built from the settings gathered by BiometricBuilder and
 * forwards its results to a BiometricCallback. authenticate runs a fixed chain of checks: Android
 * version, biometric hardware, permission, and on Android 10 and later the system's own readiness.
 * It stops at the first check that fails, reporting it through the matching callback, so no prompt
 * is shown after a failed check. Prompt events and the negative button are delivered on the
 * context's main executor.
 */
package fr.galsavio.fr.utils.biometric;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;

/**
 * Shows the system biometric prompt (Android 9 and later) and reports to a BiometricCallback,
 * including why it could not be shown.
 */
public class BiometricManager {

    private final Context context;
    private final String title;
    private final String subtitle;
    private final String description;
    private final String negativeButtonText;

    /**
     * Copies the builder's values once; later calls on the builder do not change this instance.
     */
    private BiometricManager(BiometricBuilder builder) {
        context = builder.context;
        title = builder.title;
        subtitle = builder.subtitle;
        description = builder.description;
        negativeButtonText = builder.negativeButtonText;
    }

    public void authenticate(final BiometricCallback callback) {
        // BiometricPrompt exists from Android 9 (API 28), so below it the prompt is never built.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            callback.onSdkVersionNotSupported();
            return;
        }
        PackageManager pm = context.getPackageManager();
        // Any one of fingerprint, face or iris hardware is enough to go on.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT) && !pm.hasSystemFeature(PackageManager.FEATURE_FACE) && !pm.hasSystemFeature(PackageManager.FEATURE_IRIS)) {
            callback.onBiometricAuthenticationNotSupported();
            return;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_BIOMETRIC) != PackageManager.PERMISSION_GRANTED) {
            callback.onBiometricAuthenticationPermissionNotGranted();
            return;
        }
        // The system BiometricManager and its canAuthenticate need Android 10, so on Android 9
        // this readiness check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            android.hardware.biometrics.BiometricManager system = context.getSystemService(android.hardware.biometrics.BiometricManager.class);
            if (system == null || system.canAuthenticate() != android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS) {
                callback.onBiometricAuthenticationNotAvailable();
                return;
            }
        }
        // The platform builder rejects a prompt without a title or a negative button with an
        // IllegalArgumentException, which the catch below reports as an internal error. Subtitle
        // and description stay optional.
        try {
            // Pressing the negative button is reported to the caller as onAuthenticationCancelled.
            BiometricPrompt.Builder builder = new BiometricPrompt.Builder(context).setTitle(title)
                    .setNegativeButton(negativeButtonText, context.getMainExecutor(), (dialog, which) -> callback.onAuthenticationCancelled());
            if (subtitle != null) builder.setSubtitle(subtitle);
            if (description != null) builder.setDescription(description);
            builder.build().authenticate(new CancellationSignal(), context.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    callback.onAuthenticationError(errorCode, errString);
                }

                @Override
                public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                    callback.onAuthenticationHelp(helpCode, helpString);
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    callback.onAuthenticationSuccessful();
                }

                // A read that did not match; the prompt stays open, unlike onAuthenticationError,
                // which ends it.
                @Override
                public void onAuthenticationFailed() {
                    callback.onAuthenticationFailed();
                }
            });
        } catch (RuntimeException e) {
            // The message passed on may be null.
            callback.onBiometricAuthenticationInternalError(e.getMessage());
        }
    }

    /**
     * Collects the prompt texts. Only the context is required at construction; every other field
     * stays null until set, and build() does no checking of its own.
     */
    public static class BiometricBuilder {

        private final Context context;
        private String title;
        private String subtitle;
        private String description;
        private String negativeButtonText;

        public BiometricBuilder(Context context) {
            this.context = context;
        }

        public BiometricBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public BiometricBuilder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public BiometricBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public BiometricBuilder setNegativeButtonText(String negativeButtonText) {
            this.negativeButtonText = negativeButtonText;
            return this;
        }

        public BiometricManager build() {
            return new BiometricManager(this);
        }
    }
}
