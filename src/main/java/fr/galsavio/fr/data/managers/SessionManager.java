/*
 * Keeps per-login state in one shared instance: a money pitch, a temporary operation, a flag for
 * whether the visual account was shown, and a password. clearSession calls clearData on the other
 * managers and then resets the password and operation; reloadSession does the same but keeps user
 * data and the password.
 */
package fr.galsavio.fr.data.managers;

import fr.galsavio.fr.data.models.MoneyPitchTemp;
import fr.galsavio.fr.data.models.OperationTemp;

public class SessionManager {

    /**
     * Set only by newInstance, which creates it on first call and returns that same object on
     * every later call.
     */
    public static SessionManager mInstance;
    private MoneyPitchTemp mMoneyPitch;
    private OperationTemp mOperationTemp;
    /**
     * Neither clearSession nor reloadSession resets this flag or the money pitch, so both outlast
     * a cleared session.
     */
    private boolean isVisualAccountDisplayed = false;
    private String password;

    public void setInOperationDetail(boolean inOperationDetail) {
    }

    /**
     * The other managers are cleared first; the shared instance is then fetched, or created if
     * none exists yet, to reset its own fields.
     */
    public static void clearSession(){
        AccountManager.clearData();
        MailManager.clearData();
        SafeBoxManager.clearData();
        UserManager.clearData();
        TransferManager.clearData();
        CRMManager.clearData();
        AlertManager.clearData();
        AccountListManager.getSharedInstance().clearData();
        ChatManager.getSharedInstance().clearData();

        // Reset current session data
        SessionManager.newInstance().clearSessionPassword();
        SessionManager.newInstance().clearTokenVialink();
        SessionManager.newInstance().clearOperationTemp();
    }

    /**
     * Unlike clearSession, this leaves UserManager data and the password in place, so the user
     * stays known while cached data is refetched.
     */
    public static void reloadSession() {

        AccountManager.clearData();
        MailManager.clearData();
        SafeBoxManager.clearData();
        TransferManager.clearData();
        CRMManager.clearData();
        AlertManager.clearData();
        AccountListManager.getSharedInstance().clearData();
        ChatManager.getSharedInstance().clearData();

        // Reset current session data
        SessionManager.newInstance().clearOperationTemp();

    }

    /**
     * Lazily creates the single instance.
     */
    public static SessionManager newInstance() {
        if (mInstance == null) {
            mInstance = new SessionManager();
        }

        return mInstance;
    }

    public void clearTokenVialink() {
    }

    public MoneyPitchTemp getMoneyPitch() {
        return mMoneyPitch;
    }

    public void setMoneyPitch(MoneyPitchTemp mMoneyPitch) {
        this.mMoneyPitch = mMoneyPitch;
    }

    public void clearMoneyPitch() {
        this.mMoneyPitch = null;
    }

    public OperationTemp getOperationTemp() {
        return mOperationTemp;
    }

    public void setOperationTemp(OperationTemp mOperationTemp) {
        this.mOperationTemp = mOperationTemp;
    }

    public void clearOperationTemp() {
        mOperationTemp = null;
    }

    public boolean isVisualAccountDisplayed() {
        return isVisualAccountDisplayed;
    }

    public void setVisualAccountAlreadyDisplayed(boolean isVisualAccountDisplayed) {
        this.isVisualAccountDisplayed = isVisualAccountDisplayed;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void clearSessionPassword() {
        password = null;
    }

}
