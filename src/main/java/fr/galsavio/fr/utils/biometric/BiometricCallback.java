/*
 * Receives the outcomes of a biometric authentication attempt: why it cannot run on this device or
 * SDK, internal errors, and the success, failure, cancellation, help and error events with their
 * codes and messages.
 */
package fr.galsavio.fr.utils.biometric;

public interface BiometricCallback {

    void onSdkVersionNotSupported();
    void onBiometricAuthenticationNotSupported();
    void onBiometricAuthenticationNotAvailable();
    void onBiometricAuthenticationPermissionNotGranted();
    void onBiometricAuthenticationInternalError(String error);
    void onAuthenticationFailed();
    void onAuthenticationCancelled();
    void onAuthenticationSuccessful();
    void onAuthenticationHelp(int helpCode, CharSequence helpString);
    void onAuthenticationError(int errorCode, CharSequence errString);

}
