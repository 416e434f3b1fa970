/*
 * Enrols a device for certificate-based login and then uses the installed certificates to obtain
 * authentication tokens from remote endpoints. Two static keystores are shared by every method.
 * The BKS store holds the server "SDC" certificate plus "CLIENT"+key client certificates. A PKCS12
 * store, one file per key, holds the client private key under alias "key". Both are loaded from
 * app-private files, changed in memory and written back whole. Enrolment runs
 * checkConfigInstallation*, then checkConfig, installSDCCertificate when needed,
 * installationCertificats, getClientCertificate, decodeAndSaveClientCertificate,
 * getCertifAuthToken and finally UserManager.authenticate, each step reporting through callbacks.
 * A "cert" SharedPreferences file records which keys are certified and the last parameter version.
 */
package fr.galsavio.fr.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.core.network.App2appApiClient;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.core.network.CertifUtils;
import fr.galsavio.fr.data.managers.SessionManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.BredSecure;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.Base64;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.Splunk;
import fr.galsavio.fr.utils.biometric.BiometricUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Instance methods need mContext for files and preferences, while static methods take a Context
 * argument; all of them read and replace the same static keystore and enrolment fields, so two
 * flows running at once see each other's state.
 */
public class CertificatManager {


    /**
     * Built once when the class is initialised, from whatever Config.getBaseURL() returns at that
     * moment; the three service paths below are appended to it by getCertificatVialinkBaseURL
     * callers.
     */
    public static final String ENVIRONEMENT_VIALINK = Config.getBaseURL() + "/rest/Authentication/auth";
    /**
     * These paths are not final, so any code can reassign them; every request in this class reads
     * the current value at call time.
     */
    public static String URL_TEST_CERTIFICAT = "/certificatmobile/checkconfig";
    public static String URL_CERTIFICAT_AUTH = "/certificatmobile/auth";
    public static String URL_CLIENT_CERTIFICAT = "/certificatmobile/prepare";



    /**
     * Set only from the URL_CERT_SDC field of a checkconfig response, just before
     * installSDCCertificate is started; installSDCCertificate reads it, so calling that method
     * before a check response has arrived downloads from a null URL.
     */
    private static String URL_SDC_CERTIFICAT;

    // Fichier où est stocké le keystore
    private static String filenameKeyStore = "KeyStore.kstore";
    /**
     * Base name of the PKCS12 key files: per-user files append the cleTechnique to it, while the
     * bare name is the older single shared file that loadKeyStorePK12 migrates or falls back to.
     */
    private static String filenameKeyStoreKey = "KeyStore.kstorekey";

    /**
     * Holds the ANDROID_ID value written by generateIMEI; it stays null until that method runs
     * with a non-null Context, and it is sent as uid inside encrypted info strings and as the
     * device id parameters.
     */
    public static String imei = null;

    // Keystore
    public static KeyStore keyStore;
    /**
     * Both stores are replaced by a new instance on every load call, so a reference kept from
     * before a load no longer reflects the file; callers must load before reading any alias.
     */
    public static KeyStore keystorePk12;

    // Variable utilisé pendant toute la durée de l'installation du certificat
    private static String contractNum = "";
    /**
     * The fields from here down are filled by checkConfigInstallation* and read later, after
     * network callbacks, by installationCertificats and decodeAndSaveClientCertificate; starting a
     * second enrolment before the first finishes overwrites them.
     */
    private static String idTiers = "";
    private static String cleTechnique = "";
    /**
     * A null mdp selects the one-time-code path: installationCertificats then builds an otpSms
     * info string and decodeAndSaveClientCertificate opens the downloaded PKCS12 data with the
     * upper-cased code instead.
     */
    private static String mdp = null;
    /**
     * Upper-cased with the French locale wherever it is used, both in the info string sent to the
     * server and as the PKCS12 password, so the two always see the same form of the code.
     */
    private static String otpSMS = "";
    private static String nom = "";
    private static String nomNaissance = "";

    /**
     * Read by loadKeyStorePK12 to decide whether the legacy key file may be migrated to a key, and
     * by the token error logging, which dereferences it.
     */
    public static User userSelected = null;

    /**
     * Last token decrypted by getCertifAuthToken, stored even when it could not be extracted
     * (null); getTokenAccessSecure sends it as the "token" parameter only when non-null.
     */
    public static String tokenSaved = null;

    // Context
    private Context mContext;

    /**
     * Private and only decremented in this class, so the budget of two encryption retries is
     * shared by every token request for the whole life of the process.
     */
    private static int retryCount = 2;

    /**
     * The context is used for openFileOutput, openFileInput and getSharedPreferences by instance
     * methods, so it must stay valid for as long as a callback chain started from this instance
     * runs.
     */
    public CertificatManager(Context context){
        mContext = context;
    }

    /**
     * checkSDCCertificate s'occupe de vérifier que la version du certifacit SDC
     * est bien à jour, si oui, il renvoie TRUE dans la callback.
     * Sinon, le certificat SDC est téléchargé puis installé et retourne fals ou true en fonction.
     */
    public void checkSDCCertificate(final Callback<Boolean> callback) {
        // Checks only the server certificate; unlike checkConfig it never starts a client
        // installation, and it loads the keystore itself when none is loaded yet.
        try {
            // Same checkconfig endpoint as checkConfig; the two differ only in what they do after
            // a successful SDC installation.
            String URL = getCertificatVialinkBaseURL() + URL_TEST_CERTIFICAT;
            final String code_version = Config.APP_VERSION;
            final String code_appli = Config.APP_CODE;
            final String code_canal = Config.CODE_CANAL;

            // Loaded only when null, so an already loaded store is reused with any in-memory
            // changes it carries.
            if (keyStore == null) {
                loadKeyStore(mContext);
            }

            // Récupération du certificat SDC -- vérification que le certificat est installé
            Certificate certificate = keyStore.getCertificate("SDC");
            // A saved version string is trusted only while the SDC certificate is actually
            // present; with no certificate the request reports "0.0", even if an older version is
            // still stored in preferences.
            String VRS_PARAMETER = getVRSParameter();
            String vrs_parametre = "0.0";
            if (certificate != null && VRS_PARAMETER != null) { // Le VRS paramètre existe si le certificate est récupéré
                vrs_parametre = VRS_PARAMETER;
            }
            final String vrs_parametre_final = vrs_parametre;

            HashMap<String, String> hashMapParams = new HashMap<>();
            hashMapParams.put("code_version", code_version);
            hashMapParams.put("code_appli", code_appli);
            hashMapParams.put("code_canal", code_canal);
            hashMapParams.put("vrs_parametre", vrs_parametre);


            // Response handling: RESULT "0" means download and install the SDC certificate from
            // URL_CERT_SDC, "1" means the installed one is current, any other value fails with
            // code -11, and a parsing exception fails with -12.
            BREDVolleyApiClient.getInstance().postStringRequest(URL, hashMapParams, new Callback<String>() {
                @Override
                public void success(String data) {
                    try {
                        JSONTokener tokener = new JSONTokener(data);
                        JSONObject jsn_resultat = (JSONObject) tokener.nextValue();
                        String result = jsn_resultat.getString("RESULT");
                        if (result.compareTo("0") == 0) {
                            // Installation du certificat SDC
                            URL_SDC_CERTIFICAT = jsn_resultat.getString("URL_CERT_SDC");
                            // optString returns an empty string, not null, when VRS_PARAMETRE is
                            // absent, so in that case an empty version is what gets saved after a
                            // successful install.
                            final String current_vrs_parametre = jsn_resultat.optString("VRS_PARAMETRE");

                            installSDCCertificate(new Callback<Boolean>() {
                                @Override
                                public void success(Boolean aBoolean) {
                                    // The version is saved only after the certificate is
                                    // installed, so a failed install leaves the old version stored
                                    // and the next check sends it again.
                                    if (aBoolean != null && aBoolean) {
                                        if (current_vrs_parametre != null) {
                                            saveVRSParameter(current_vrs_parametre);
                                        }
                                        if (callback != null) {
                                            callback.success(aBoolean);
                                        }
                                    } else {
                                        if (callback != null) {
                                            callback.failure(new BREDError("Échec de la demande", "L'installation du certificat SDC n'a pu aboutir.", -10));
                                        }
                                    }
                                }

                                @Override
                                public void failure(BREDError err) {
                                    if (callback != null) {
                                        callback.failure(err);
                                    }
                                }
                            });
                        } else if (result.compareTo("1") == 0) {
                            // Nothing is downloaded or saved in this branch; the stored
                            // certificate and version are kept as they are.
                            Log.v("CertificatManager", "Certificat SDC déjà récupéré et valide");
                            if (callback != null) {
                                callback.success(true);
                            }
                        } else {
                            // Unexpected result codes are sent to the remote log together with
                            // every request parameter, so the failing combination can be traced.
                            Splunk.log("checkConfig", "code_version==" + code_version, "code_appli==" + code_appli,  "code_canal==" + code_canal, "vrs_parametre==" + vrs_parametre_final, "erreur_result==" + result);
                            if (callback != null) {
                                callback.failure(new BREDError("Échec de la demande", "L'installation du certificat SDC n'a pu aboutir.", -11));
                            }
                        }
                    } catch (Exception e) {
                        Splunk.log("checkConfig", e, "code_version==" + code_version, "code_appli==" + code_appli,  "code_canal==" + code_canal, "vrs_parametre==" + vrs_parametre_final);
                        if (callback != null) {
                            callback.failure(new BREDError("Échec de la demande", "L'installation du certificat SDC n'a pu aboutir.", -12));
                        }
                    }

                }

                @Override
                public void failure(BREDError error) {
                    if (callback != null) {
                        callback.failure(error);
                    }
                }
            });

        }catch (Exception e) {
            // Reached when something fails before the request is queued, for example a keystore
            // that could not be read; the caller sees code -13.
            if (callback != null) {
                callback.failure(new BREDError("Échec de la demande", "L'installation du certificat SDC n'a pu aboutir.", -13));
            }
            Splunk.log("checkConfig",e, "erreur==5");
        }
    }

    /**
     * Spécificité de chaque installation par otpSms.
     */
    public void checkConfigInstallationOtpSms(final String _contractNum, final String _cleTechnique, final String _idTiersValue, final String _nom, final String _otpSMS, final Callback<Boolean> callback){
        // These values are held in static fields because the installation continues in later
        // callbacks that only see the fields; mdp is cleared so the code path is chosen.
        contractNum = _contractNum;
        idTiers = _idTiersValue;
        cleTechnique = _cleTechnique;
        otpSMS = _otpSMS;
        mdp = null;
        nom = _nom;

        // The keystore must be loaded before checkConfig, which reads the SDC alias without
        // loading it first.
        loadKeyStore(mContext);
        checkConfig(callback);
    }

    /**
     * Spécificité de chaque installation par mdp.
     */
    public void checkConfigInstallationMdp(final String _contractNum, final String _cleTechnique, final String _idTiersValue, final String _nom, final String _mdp, final Callback<Boolean> callback){
        // A non-null mdp makes installationCertificats and decodeAndSaveClientCertificate take the
        // password path; otpSMS is left as it was.
        contractNum = _contractNum;
        idTiers = _idTiersValue;
        cleTechnique = _cleTechnique;
        mdp = _mdp;
        nom = _nom;

        loadKeyStore(mContext);
        checkConfig(callback);
    }

    /**
     * @return the base access URL.
     */
    public static String getCertificatVialinkBaseURL() {return ENVIRONEMENT_VIALINK;}

    // Vérification du certificat défini par cleTechnique si CLIENT existe

    public static boolean isUserCertificateInstalled(Context context, User userToValidate) {
        // Returns true only when the stored certified-id rules pass and isCertifReplaced then
        // yields a certificate with a non-empty issuer; any null argument or exception gives
        // false.
        Log.v("XCERT", "[METHOD] =====  isUserCertificateInstalled =====");

        if (context != null && userToValidate != null){
            Log.v("XCERT", "[isUserCertificateInstalled] user.cleTechnique " + userToValidate.cleTechnique);
            // The per-key record lives under "certified_id"+cleTechnique; passing an empty key
            // reads the bare "certified_id" record written by older single-user installs.
            String id = getCertifiedUserId(context, userToValidate.cleTechnique);
            String oldId = getCertifiedUserId(context, "");

            String certifiedId = null;
            if (id != null && !id.isEmpty()){
                certifiedId = id.trim();
            }

            Log.v("XCERT", "[isUserCertificateInstalled]  certified " + id);
            // For users flagged oldUser the rule is inverted: any per-key record makes the method
            // return false, and only its absence lets the certificate lookup run.
            if(userToValidate.oldUser){
                if (certifiedId != null) {
                    Log.v("XCERT", "[isUserCertificateInstalled] 1 il y a un id : " + certifiedId);
                    Log.v("XCERT", "[isUserCertificateInstalled] return FALSE");
                    return false;
                } else {
                    Log.v("XCERT", "[isUserCertificateInstalled] 1 id est null");
                }
            } else {
                // A current user needs the per-key record to equal its cleTechnique ignoring case,
                // or the legacy record to do so; for key "A1" a blank per-key record and a legacy
                // value "a1" still passes.
                if (certifiedId == null || !certifiedId.equalsIgnoreCase(userToValidate.cleTechnique)) {
                    Log.v("XCERT", "[isUserCertificateInstalled] 2 id == null ou id different de clétechnique");
                    String oldCertifiedId = null;

                    if (oldId != null && !oldId.isEmpty()){
                        oldCertifiedId = oldId.trim();
                    }

                    Log.v("XCERT", "[isUserCertificateInstalled]  OldId : " + oldCertifiedId);
                    if (oldCertifiedId == null || !oldCertifiedId.equalsIgnoreCase(userToValidate.cleTechnique)) {
                        Log.v("XCERT", "[isUserCertificateInstalled]  PAS d'ancien certif");
                        Log.v("XCERT", "[isUserCertificateInstalled] return FALSE");
                        return false;
                    }
               }
            }

            try {
                Log.v("XCERT", "[isUserCertificateInstalled] isCertifReplaced INIT");
                // Besides returning a certificate, this call may move the legacy "CLIENT"
                // certificate to the per-key alias and save the keystore file.
                X509Certificate certificate = isCertifReplaced(context, userToValidate);
                Log.v("XCERT", "[isUserCertificateInstalled] isCertifReplaced FINISH");

                String userInCertificate = "";
                if (certificate != null) {
                    Log.v("XCERT", "[isUserCertificateInstalled] CERTIFICAT RECUPERER : ");
                    userInCertificate = certificate.getIssuerDN().toString();
                } else {
                    Log.v("XCERT", "[isUserCertificateInstalled] PAS DE CERTIFICAT RECUPERER ");
                }
                // An empty string here means no certificate was found; any non-empty issuer DN is
                // accepted without further checks on its content.
                if (!"".equalsIgnoreCase(userInCertificate)) {
                    Log.v("XCERT", "[isUserCertificateInstalled] USER du certif récupérer : " + certificate.getIssuerDN());
                    Log.v("XCERT", "[isUserCertificateInstalled] return TRUE");
                    return true;
                }else {
                    Log.v("XCERT", "[isUserCertificateInstalled] pas de user récupérer");
                }

            } catch (KeyStoreException e) {
                Log.w("XCERT", "[isUserCertificateInstalled] KeyStoreException");
            } catch (Exception e) {
                Log.w("XCERT", "[isUserCertificateInstalled] Exception");
            }
            Log.v("XCERT", "[isUserCertificateInstalled] return FALSE");
            return false;
        } else {
            Log.v("XCERT", "[isUserCertificateInstalled] context ou user NULL");
            Log.v("XCERT", "[isUserCertificateInstalled] return FALSE");
            return false;
        }
    }

    /**
     * Returns the per-key certificate, after first trying to move a legacy "CLIENT" certificate to
     * that key when its subject names match the user. The keystore is reloaded from file first, so
     * in-memory changes not yet saved are dropped. The per-key certificate is read before any
     * move, so when a move fails the value returned is still that earlier lookup.
     */
    public static X509Certificate isCertifReplaced(Context context, User userToValidate) throws Exception {
        Log.v("XCERT", "[METHOD] =====  isCertifReplaced =====");
        Log.v("XCERT", "[isCertifReplaced] loadKeyStore INIT");
        loadKeyStore(context);
        Log.v("XCERT", "[isCertifReplaced] loadKeyStore FINISH");

        Log.v("XCERT", "[isCertifReplaced]  cleTechnique : " + userToValidate.cleTechnique);

        Log.v("XCERT", "[isCertifReplaced] oldCertif = " + "CLIENT");
        Log.v("XCERT", "[isCertifReplaced] newCertif = " + "CLIENT" + userToValidate.cleTechnique);
        String oldTitulaire = null;
        // Both aliases are read up front: the legacy one decides whether a move is tried, and the
        // per-key one is the fallback result.
        X509Certificate oldCertif = (X509Certificate) keyStore.getCertificate("CLIENT");
        X509Certificate newCertif = (X509Certificate) keyStore.getCertificate("CLIENT" + userToValidate.cleTechnique);

        Log.v("XCERT", "[isCertifReplaced] éléments dans le keystore : ");
        // The alias enumeration is only logged and changes nothing.
        Enumeration aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            Log.v("XCERT", "[isCertifReplaced] -> " + aliases.nextElement());
        }

        if (oldCertif != null) {
            Log.v("XCERT", "[isCertifReplaced] oldCertif TROUVE");
            String name; String prenom = null; String nom = null;
            Log.v("XCERT", "[isCertifReplaced] Nom client dans le certificat : " + oldCertif.getSubjectDN().getName());
            // Subject elements are split on commas and keep any space that followed a comma. For
            // "CN=A B,SURNAME=B,GIVENNAME=A" this yields oldTitulaire "cn=a b", nom "b" and prenom
            // "a", all lower case.
            String[] dn = oldCertif.getSubjectDN().getName().split(",");
            for (int i = 0; i < dn.length; i++) {
                String dnElement = dn[i];
                Log.w("XCERT", "[isCertifReplaced] DN [" + i + "][" + dnElement + "]");
                if (dnElement.contains("CN=")) {
                    name = dnElement;
                    oldTitulaire = name.toLowerCase();
                }
                if (dnElement.contains("SURNAME=")) {
                    nom = dnElement.replace("SURNAME=", "").toLowerCase();
                }
                if (dnElement.contains("GIVENNAME=")) {
                    prenom = dnElement.replace("GIVENNAME=", "").toLowerCase();
                }
            }

            Log.v("XCERT", "[isCertifReplaced] prenom : " + prenom);
            Log.v("XCERT", "[isCertifReplaced] nom : " + nom);
            Log.v("XCERT", "[isCertifReplaced] name : " + oldTitulaire);

            // oldTitulaire est en minuscules
            String name_replaced = oldTitulaire.replace("cn=", "");
            Log.v("XCERT", "[isCertifReplaced] name cn replaced : " + name_replaced);

            // Built from the user's given name then surname, lower case, to compare with the CN
            // value once its "cn=" prefix has been removed.
            String fullname = (userToValidate.prenom + " " + userToValidate.nom).toLowerCase();
            // With both SURNAME and GIVENNAME present, the test is substring containment: a user
            // with given name "ax" and surname "by" matches prenom "a" and nom "b"; without them
            // the full name must equal the CN value exactly, ignoring case.
            if (prenom != null && nom != null) {
                if (userToValidate.prenom.toLowerCase().contains(prenom) && userToValidate.nom.toLowerCase().contains(nom)) {
                    Log.v("XCERT", "[isCertifReplaced] >>>MATCH<<<< des noms"
                            + nom + " / " + prenom
                            + " <--> "
                            + userToValidate.nom + " " + userToValidate.prenom);

                    String trace = "MATCH des noms";

                    try {
                        // The certificate is copied to the per-key alias before the legacy alias
                        // is deleted, so the certificate is never missing from the in-memory
                        // store; the save then writes both changes in one file write.
                        String certificateName = "CLIENT" + userToValidate.cleTechnique;
                        trace += "\nsetCertificateEntry : " + certificateName;
                        Log.v("XCERT", "[isCertifReplaced] setCertificateEntry : " + certificateName);
                        // setCertificateEntry overwrites any certificate already held under the
                        // per-key alias.
                        keyStore.setCertificateEntry(certificateName, oldCertif);
                        trace += "\ndeleteEntry : " + "CLIENT";
                        Log.v("XCERT", "[isCertifReplaced] deleteEntry : " + "CLIENT");
                        keyStore.deleteEntry("CLIENT");
                        trace += "\nsaveKeyStore INIT";
                        Log.v("XCERT", "[isCertifReplaced] saveKeyStore INIT");
                        saveKeyStore(App.context());
                        trace += "\nsaveKeyStore FINISH";
                        Log.v("XCERT", "[isCertifReplaced] saveKeyStore FINISH");
                        Log.v("XCERT", "[isCertifReplaced] RETURN certificate du keystore avec la clé : " + certificateName);
                        trace += "\ncertificate du keystore avec la clé : " + certificateName;
                        return (X509Certificate) keyStore.getCertificate(certificateName);
                    } catch (Exception e) {
                        // A failure while moving is logged with the trace of steps reached so far,
                        // and the method falls through to return the per-key certificate read
                        // earlier.
                        Splunk.log("certifictmanager-isCertifReplaced", e, "erreur== " + trace);
                        Log.w("XCERT", "[isCertifReplaced] Exception");
                    }
                }
            } else if (fullname != null && fullname.equalsIgnoreCase(name_replaced)) {
                // This branch handles certificates without separate name elements; it performs the
                // same copy, delete and save sequence as the branch above.
                Log.v("XCERT", "[isCertifReplaced] >>>MATCH<<<< des fullNames");

                String trace = "Match des fullnames";
                try {
                    String certificateName = "CLIENT" + userToValidate.cleTechnique;
                    trace += "\nsetCertificateEntry : " + certificateName;
                    Log.v("XCERT", "[isCertifReplaced] setCertificateEntry : " + certificateName);
                    keyStore.setCertificateEntry(certificateName, oldCertif);
                    trace += "\ndeleteEntry : " + "CLIENT";
                    Log.v("XCERT", "[isCertifReplaced] deleteEntry : " + "CLIENT");
                    keyStore.deleteEntry("CLIENT");
                    trace += "\nsaveKeyStore INIT";
                    Log.v("XCERT", "[isCertifReplaced] saveKeyStore INIT");
                    saveKeyStore(App.context());
                    trace += "\nsaveKeyStore FINISH";
                    Log.v("XCERT", "[isCertifReplaced] saveKeyStore FINISH");
                    Log.v("XCERT", "[isCertifReplaced] RETURN certificate du keystore avec la clé : " + certificateName);
                    trace += "\ncertificate du keystore avec la clé : " + certificateName;
                    return (X509Certificate) keyStore.getCertificate(certificateName);
                } catch (Exception e) {
                    Splunk.log("certifictmanager-isCertifReplaced", e, "erreur2== " + trace);
                    Log.w("XCERT", "[isCertifReplaced] Exception");
                }
            }

        }

        // Also reached when a legacy certificate exists but its names do not match the user, in
        // which case the legacy alias is left untouched.
        Log.v("XCERT", "[isCertifReplaced] oldCertif NULL");
        Log.v("XCERT", "[isCertifReplaced] RETURN NEW CERTIFICAT");
        return newCertif;
    }

    /**
     * Cette fonction retourne vrai si la date est supérieur ou égale à 23 mois
     */
    public static boolean isCertificateExpired(Context context, User user) {
        // Works out the age in whole months from the certificate's notBefore date, counted by
        // calendar fields rather than elapsed milliseconds; no date (no eligible certificate)
        // means not expired.
        boolean expired = false;
        Date certificateDate = getCertificateDate(context, user);

        if (certificateDate != null) {
            Calendar cal_certificatDate = Calendar.getInstance();
            cal_certificatDate.setTime(certificateDate);

            Calendar cal_now = Calendar.getInstance();
            // The day-of-month difference decides whether the current month counts towards the
            // age, through offsetMonth below.
            int diffDay = cal_now.get(Calendar.DAY_OF_MONTH) - cal_certificatDate.get(Calendar.DAY_OF_MONTH);

            // Starts at +1, so on or after the issue day of the month the current month is counted
            // as well; exactly 22 months after issue on the same day gives a difference of 23.
            int offsetMonth = +1;
            // Before the issue day the offset drops to 0, or to -1 in the rare case where diff2 is
            // not positive, as when today is day 1 of a 28-day month and the issue day was 31
            // (1+28-31 = -2).
            if (diffDay < 0) {
                int maxDayInMonth = cal_now.getActualMaximum(Calendar.DAY_OF_MONTH);
                int diff2 = cal_now.get(Calendar.DAY_OF_MONTH) + maxDayInMonth - cal_certificatDate.get(Calendar.DAY_OF_MONTH);

                if (diff2 > 0) {
                    offsetMonth = 0;
                } else {
                    offsetMonth = -1;
                }
            }

            // Month and year differences are combined as plain integers, so crossing a year
            // boundary is handled by the 12 * diffYear term.
            int diffMonth = cal_now.get(Calendar.MONTH) - cal_certificatDate.get(Calendar.MONTH) + offsetMonth;
            int diffYear  = cal_now.get(Calendar.YEAR) - cal_certificatDate.get(Calendar.YEAR);

            // Example: issue on day 15 of month index 2, today day 20 of month index 0 two
            // calendar years later; diffDay 5 keeps offset +1, diffMonth 0-2+1 = -1, diffYear 2,
            // so diff = -1+24 = 23 and the certificate is expired.
            int diff = diffMonth + 12 * diffYear; // Def en mois

            if (diff >= 23) {
                expired = true;
                try {
                    Log.v("XCERT", "DELETE CERTIFICAT isCertificateExpired ");
                    // An expired certificate is deleted from the keystore and its certified-id
                    // record blanked as a side effect of this check; a failure there is ignored
                    // and true is still returned.
                    deleteCertificats(context, user.cleTechnique);
                } catch (Exception ignore) {

                }
            }

        }
        return expired;
    }

    /**
     * Returns the notBefore date of the per-key client certificate, or null when the arguments are
     * null, the certified-id rules fail or no per-key certificate exists.
     */
    public static Date getCertificateDate(Context context, User userToValidate) {
        Date certificateDate = null;

        if (context != null && userToValidate != null){
            // Unlike isUserCertificateInstalled, only the per-key record is consulted; the legacy
            // record and legacy "CLIENT" alias are not used here.
            String id = getCertifiedUserId(context, userToValidate.cleTechnique);

            String certifiedId = null;
            if (id != null && !id.isEmpty()){
                certifiedId = id.trim();
            }

            // The oldUser rule matches isUserCertificateInstalled: any per-key record makes the
            // result null.
            if (userToValidate.oldUser){
                if (certifiedId != null) {
                    return certificateDate;
                }
            } else {
                if (certifiedId == null || !certifiedId.equalsIgnoreCase(userToValidate.cleTechnique))
                    return certificateDate;
            }

            try {
                // Reloads from file so the date reflects the persisted keystore rather than
                // unsaved in-memory changes.
                loadKeyStore(context);

                String certificateName = "CLIENT" + userToValidate.cleTechnique;
                X509Certificate certificate = (X509Certificate) keyStore.getCertificate(certificateName);
                // Only KeyStoreException is caught here; the null result also covers a store that
                // failed to load.
                if(certificate != null){
                    return certificate.getNotBefore();
                }
            } catch (KeyStoreException e) {
            }
        }


        return certificateDate;
    }

    /**
     * Like checkSDCCertificate, but after the SDC step it continues into installationCertificats
     * with the enrolment fields. It reads keyStore without loading it, so the
     * checkConfigInstallation* methods load the store first.
     */
    public void checkConfig(final Callback<Boolean> callback) {
        try {
            // A version parameter of "0.0" is sent whenever the SDC certificate is missing,
            // exactly as in checkSDCCertificate.
            String URL = getCertificatVialinkBaseURL() + URL_TEST_CERTIFICAT;
            final String code_version = Config.APP_VERSION;
            final String code_appli = Config.APP_CODE;
            final String code_canal = Config.CODE_CANAL;

            // Récupération du certificat SDC -- vérification que le certificat est installé
            Certificate certificate = keyStore.getCertificate("SDC");
            // Read from this instance's preferences file, so a null mContext fails here and is
            // reported with code 12.
            String VRS_PARAMETER = getVRSParameter();
            String vrs_parametre = "0.0";
            if (certificate != null && VRS_PARAMETER != null) { // Le VRS paramètre existe si le certificate est récupéré
                vrs_parametre = VRS_PARAMETER;
            }

            HashMap<String, String> hashMapParams = new HashMap<>();
            hashMapParams.put("code_version", code_version);
            hashMapParams.put("code_appli", code_appli);
            hashMapParams.put("code_canal", code_canal);
            hashMapParams.put("vrs_parametre", vrs_parametre);

            // Failure codes from this request: 13 when the SDC install reports false, 14 for an
            // unknown RESULT, 11 for an unreadable response and 12 for a failure before sending.
            BREDVolleyApiClient.getInstance().postStringRequest(URL, hashMapParams, new Callback<String>() {
                @Override
                public void success(String data) {
                    try {
                        JSONTokener tokener = new JSONTokener(data);
                        JSONObject jsn_resultat = (JSONObject) tokener.nextValue();
                        String result = jsn_resultat.getString("RESULT");
                        // RESULT "0" installs the server certificate first, since
                        // installationCertificats needs its public key to wrap the session key.
                        if (result.compareTo("0") == 0) {
                            // Installation du certificat SDC
                            URL_SDC_CERTIFICAT = jsn_resultat.getString("URL_CERT_SDC");
                            Log.v("DEBUG_URL", URL_SDC_CERTIFICAT);
                            final String current_vrs_parametre = jsn_resultat.optString("VRS_PARAMETRE");

                            installSDCCertificate(new Callback<Boolean>() {
                                @Override
                                public void success(Boolean aBoolean) {
                                    if (aBoolean != null && aBoolean) {
                                        // The returned version is stored before the client
                                        // installation starts, so it is kept even if the client
                                        // step later fails.
                                        if (current_vrs_parametre != null) {
                                            saveVRSParameter(current_vrs_parametre);
                                        }
                                        Log.v("CertificatManager", "Installation certif CLIENT");
                                        // The callback is handed on, so its final result comes
                                        // from the whole client installation and authentication
                                        // chain.
                                        installationCertificats(mdp, otpSMS, idTiers, callback);
                                    } else {
                                        if (callback != null) {
                                            callback.failure(new BREDError("Échec de la demande", "Problème lors de l'installation du certificat", 13));
                                        }
                                    }
                                }

                                @Override
                                public void failure(BREDError error) {
                                    if (callback != null) {
                                        callback.failure(error);
                                    }
                                }
                            });
                        } else if (result.compareTo("1") == 0) {
                            // With a current SDC certificate, the stored one is reused and the
                            // client installation starts at once.
                            Log.v("CertificatManager", "Certificat SDC déjà récupéré et valide");
                            if (mdp != null || otpSMS != null) {
                                Log.v("CertificatManager", "Lancement installation certificat client");
                                installationCertificats(mdp, otpSMS, cleTechnique, callback);
                            }
                        } else {
                            // Any RESULT other than "0" or "1" ends the enrolment with code 14 and
                            // installs nothing.
                            if (callback != null) {
                                callback.failure(new BREDError("Échec de la demande", "Erreur dans l'installation du certificat.", 14));
                            }
                        }
                    } catch (Exception e) {
                        // JSON errors, a non-object response or a missing RESULT key all end up
                        // here.
                        if (callback != null) {
                            callback.failure(BREDError.exceptionError(e, 11));
                        }
                    }
                }

                @Override
                public void failure(BREDError error) {
                    if (callback != null) {
                        callback.failure(error);
                    }
                }
            });
        } catch (Exception e) {
            if (callback != null) {
                callback.failure(BREDError.exceptionError(e, 12));
            }
        }
    }

    /**
     * Action lors de la modal d'authentification
     * Le retour est donné par la callback
     * et le token récupérer
     */
    public static void getCertifAuthToken(final String pin, final String cleTechnique, String numContrat, String nom, boolean oldUser, final Context context, final Callback<String> callback) throws Exception {
        // Builds and sends the certificate authentication request, then decrypts the returned
        // token with the same fresh AES key. On success the token goes to the callback and into
        // tokenSaved. Server error codes map to typed errors. Failures while preparing the keys
        // are retried through recursion while retryCount allows.
        Log.v("XCERT", "[METHOD] =====  getCertifAuthToken =====");
        // Written to the shared static fields so that the info string and the error logging below
        // use the caller's values.
        contractNum = numContrat;
        CertificatManager.nom = nom;

        // A new 256-bit AES key is made for each call and captured by the response callback, so
        // only this request's reply can be decrypted with it.
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        kgen.init(256);
        SecretKey cleSymetrique = kgen.generateKey();
        byte[] cleSymetriqueValue = cleSymetrique.getEncoded();
        SecretKeySpec secretKeySpec = new SecretKeySpec(cleSymetriqueValue, "AES");
        byte[] cleSymVal = cleSymetrique.getEncoded();

        String cryptCleSymBase64 = null;
        String cryptInfoStringBase64 = null;

        // The PKCS12 store is loaded first because it may migrate the legacy key file for this
        // key; the BKS store is then reloaded from file.
        loadKeyStorePK12(context, cleTechnique);
        loadKeyStore(context);

        String trace = "";
        try {

            trace += "\nkeystorePK12 getkey init";
            // Clé privée du certificat client
            PrivateKey privateClientKeyReference = (PrivateKey) keystorePk12.getKey("key", "password".toCharArray());
            trace += "\nkeystorePK12 getkey finish";
            // Chiffrement de la clé symétrique avec la clé privée client
            trace += "\nEncode privateKeyReference init";
            // The session key bytes are encrypted first with the client private key and then, at
            // the next step, with the SDC public key; the result is sent as crypt_cle_sym.
            Cipher cipherCleSym = Cipher.getInstance("RSA/None/NoPadding");
            cipherCleSym.init(Cipher.ENCRYPT_MODE, privateClientKeyReference);
            byte[] cleSymCrypted = cipherCleSym.doFinal(cleSymVal);
            trace += "\nEncode privateKeyReference finish";
            // Get public SDC certificate
            trace += "\nkeyStore getCertificate init";
            Certificate certificate = keyStore.getCertificate("SDC");
            // The SDC certificate must be present; a missing alias makes this line throw, which
            // takes the retry path below.
            PublicKey publicSDCKeyReference = certificate.getPublicKey();
            trace += "\nkeyStore getCertificate init";
            // Second chiffrement avec la clé publique SDC
            trace += "\nEncode publicSDCKeyReference init";
            // The second encryption is applied to the output of the first, not to the raw key
            // bytes.
            Cipher cipherSDC = Cipher.getInstance("RSA/None/NoPadding");
            cipherSDC.init(Cipher.ENCRYPT_MODE, publicSDCKeyReference);
            byte[] cleSymCrypted2 = cipherSDC.doFinal(cleSymCrypted);
            trace += "\nEncode publicSDCKeyReference init";
            // This value is the only form in which the session key leaves the device.
            cryptCleSymBase64 = Base64.encodeBytes(cleSymCrypted2);
            trace += "\ncryptCleSymBase64 encoded";

            // Génération IMEI
            if (CertificatManager.imei == null){
                generateIMEI(context);
            }

        } catch (Exception e) {
            // Each retry re-runs the whole method, including a new AES key and reloading both
            // stores; once the shared budget is used up the callback receives code -29.
            if (retryCount > 0) {
                retryCount--;
                Log.e("CertificatManager", "getCertifAuthToken EXCEPTION : " + e);
                Log.e("CertificatManager", "getCertifAuthToken retryCount : " + retryCount);

                getCertifAuthToken(pin, cleTechnique, numContrat, nom, oldUser, context, callback);
            } else {
                Log.e("CertificatManager", "getCertifAuthToken retryCount : " + retryCount);
                Log.e("CertificatManager", "getCertifAuthToken retryCount --> TOO MUCH RETRY");

                Splunk.log("CertificatManager-getCertifAuthToken", e, "erreur==" + trace);
                Log.v("CertificatManager", "getCertifAuthToken ERROR ENCRYPTAGE");
                callback.failure(new BREDError("Authentification",
                        "Un problème est survenu lors de votre demande connexion.\n\nMerci de vérifier vos informations et de bien vouloir réessayer ultérieurement.",
                        -29));
            }

            // Returning here stops this call from continuing after a retry; the nested call owns
            // the callback from then on.
            return;
        }

        // oldUser selects the info format: "pin=..." without idTiers, or "mdp=..." with idTiers
        // set to cleTechnique; uid is written out as the text "null" if imei is still unset.
        String crypt_info_String = oldUser
                ? "pin=" + pin + "&numContrat=" + contractNum + "&uid=" + imei + "&nom=" + CertificatManager.nom
                : "mdp=" + pin + "&idTiers=" + cleTechnique + "&numContrat=" + contractNum + "&uid=" + imei + "&nom=" + CertificatManager.nom;

        trace += "\ncryptInfo contractNum : " + contractNum;
        trace += "\ncryptInfo nom : " + CertificatManager.nom;
        byte[] info = crypt_info_String.getBytes();
        // The same "AES" transformation string is used to decrypt the token, so the provider's
        // default mode and padding are the same on both sides of the exchange.
        Cipher cipherINfo = Cipher.getInstance("AES");
        cipherINfo.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        byte[] byteCryptAES = cipherINfo.doFinal(info);
        cryptInfoStringBase64 = Base64.encodeBytes(byteCryptAES);
        trace += "\ncryptInfo encoded";

        // Get client certificate
        trace += "\nkeyStore getCertificate : " + "CLIENT" + cleTechnique;
        // The per-key certificate is preferred and the legacy "CLIENT" alias is the fallback; if
        // both are missing, the exception from the encoding line leaves this method through its
        // throws clause instead of reaching the callback.
        Certificate clientCertificate = keyStore.getCertificate("CLIENT" + cleTechnique);
        if (clientCertificate == null) {
            trace += "\nkeyStore getCertificate " + "CLIENT" + cleTechnique + " is null";
            clientCertificate = keyStore.getCertificate("CLIENT");
            trace += "\nkeyStore getCertificate : " + "CLIENT setted";
        }

        // The certificate is sent in clear, base64-encoded DER, next to the encrypted session key
        // and info.
        String clientCertificateBase64 = Base64.encodeBytes(clientCertificate.getEncoded());

        try {
            String URL = getCertificatVialinkBaseURL() + URL_CERTIFICAT_AUTH;

            // Optional values are added only when non-null, so a missing application code or
            // contract number is left out of the request rather than sent empty.
            HashMap<String, String> hashParams = new HashMap<>();
            if (clientCertificateBase64 != null) hashParams.put("cert", clientCertificateBase64);
            if (cryptCleSymBase64 != null) hashParams.put("crypt_cle_sym", cryptCleSymBase64);
            if (cryptInfoStringBase64 != null) hashParams.put("crypt_infos", cryptInfoStringBase64);
            if (Config.APP_CODE != null) hashParams.put("code_appli", Config.APP_CODE);
            // The channel is fixed to "1" here, while installationCertificats sends
            // Config.CODE_CANAL.
            hashParams.put("code_canal", "1"); //cste Mobile
            if (cleTechnique != null) hashParams.put("cleTechnique", cleTechnique);
            if (numContrat != null) {
                hashParams.put("numContrat", numContrat);
            }
            // CHECK IMEI PRESENT
            generateIMEI(App.context());
            // The device id is refreshed from App.context() just before this check, and the same
            // value is sent under three parameter names.
            if (imei != null) {
                hashParams.put("deviceId", imei);
                hashParams.put("deviceUuid", imei);
                hashParams.put("x-trusted-device-id", imei);
            }
            hashParams.put("deviceName", Build.MODEL);

            // Everything inside the success callback runs later, after this method has returned.
            BREDVolleyApiClient.getInstance().postStringRequest(URL, hashParams, new Callback<String>() {
                @Override
                public void success(String data) {
                    // TRAITEMENT RETOUR DU WEBSERVICE
                    if (data != null && !data.isEmpty()) {
                        try {
                            // Newlines are removed before parsing, and again from the token text,
                            // because the server output may wrap lines.
                            data = data.trim().replaceAll("\n", "");
                            JSONTokener tokener = new JSONTokener(data);
                            JSONObject jsn_resultat = (JSONObject) tokener.nextValue();
                            // codeRetour arrives as a string; a non-numeric value throws and is
                            // reported as -14 by the catch below.
                            int codeRetour = Integer.parseInt(jsn_resultat.getString("codeRetour"));
                            BREDError error;
                            switch (codeRetour) {
                                case 0:
                                    // optString gives an empty string when result is absent;
                                    // decoding and decrypting that fails and also lands in the -14
                                    // catch.
                                    String tokenBase64 = jsn_resultat.optString("result", "");
                                    tokenBase64 = tokenBase64.replaceAll("\n", "");
                                    byte[] decodedToken = Base64.decode(tokenBase64);

                                    Cipher cipherToken = Cipher.getInstance("AES");
                                    cipherToken.init(Cipher.DECRYPT_MODE, secretKeySpec);
                                    String tokenString = new String(cipherToken.doFinal(decodedToken));
                                    // The decrypted text is expected as "name=value": "token=abc"
                                    // gives "abc", while text without an "=" or with two separated
                                    // values such as "a=b=c" gives null.
                                    String[] parts = tokenString.split("=");
                                    if (parts.length == 2){
                                        tokenString = parts[1];
                                    } else {
                                        tokenString = null;
                                    }

                                    // SAVE TOKEN
                                    tokenSaved = tokenString;
                                    // The saved token is overwritten on every successful reply,
                                    // even with null, before the caller is told.
                                    Log.v("CertificatManager", "----- -----  ----- tokenSaved : " + (tokenSaved != null ? "OK" : "null"));
                                    callback.success(tokenString);
                                    break;
                                // Codes -1 to -4 each map to a fixed message and keep the server
                                // code in the error.
                                case -1:
                                    error = new BREDError("Authentification",
                                            "Saisie du mot de passe invalide.\n\nMerci de vérifier vos informations et de bien vouloir réessayer ultérieurement",
                                            codeRetour);
                                    callback.failure(error);
                                    break;
                                case -2:
                                    error = new BREDError("Authentification",
                                            "Trop de tentative de saisie du mot de passe invalide.\n\nMerci de vérifier vos informations et de bien vouloir réessayer ultérieurement",
                                            codeRetour);
                                    callback.failure(error);
                                    break;
                                case -3:
                                    String msgError = "Un problème est survenu lors de votre demande connexion.\n\nMerci de contacter un conseiller " + "BRED Direct" + ".";
                                    error = new BREDError("Authentification",
                                            msgError,
                                            codeRetour);
                                    // These log calls dereference userSelected; when it is null
                                    // the resulting exception is caught below and the caller
                                    // receives -14 instead of -3.
                                    Splunk.log("AuthentVialink", "service==certificatmobile/auth","numeroContratIpab== " + userSelected.numeroContratIpab, "nom==" + CertificatManager.nom, "erreur==-3", "erreurVialink==Désynchro");
                                    callback.failure(error);
                                    break;
                                case -4:
                                    error = new BREDError("Authentification",
                                            "Votre accès sécurisé doit être renouvellé.\n\n Connectez-vous de nouveau  afin de le mettre à jour",
                                            codeRetour);
                                    callback.failure(error);
                                    break;
                                // Unlisted codes are logged remotely with the code and contract,
                                // then reported with a generic message.
                                default:
                                    error = new BREDError("Authentification",
                                            "Un problème est survenu lors de votre demande connexion.\n\nMerci de vérifier vos informations et de bien vouloir réessayer ultérieurement.",
                                            codeRetour);
                                    Splunk.log("AuthentVialink", "service==certificatmobile/auth","numeroContratIpab== " + userSelected.numeroContratIpab, "nom==" + CertificatManager.nom, "erreur==" + codeRetour, "erreurVialink==Erreur non traité");
                                    callback.failure(error);
                                    break;
                            }

                        } catch (Exception e) {
                            Splunk.log("certificatmanager-getCertifAuthToken", e);
                            BREDError error = new BREDError("Échec de la demande", "Une erreur s’est produite pendant votre demande.\n\nMerci de réessayer ultérieurement.\n\nSi le problème persiste, vous pouvez contacter un conseiller BRED Direct.", -14);
                            callback.failure(error);
                        }
                    } else {
                        // An empty or null response body gives -15, separate from a body that
                        // cannot be parsed (-14).
                        BREDError error = new BREDError("Échec de la demande", "Une erreur s’est produite pendant votre demande.\n\nMerci de réessayer ultérieurement.\n\nSi le problème persiste, vous pouvez contacter un conseiller BRED Direct.", -15);
                        callback.failure(error);
                    }

                }

                @Override
                public void failure(BREDError error) {
                    callback.failure(error);
                }
            });
        } catch (Exception e) {
            // Covers failures while building the request parameters; the trace of steps reached is
            // logged with it.
            Splunk.log("certificatmanager-getCertifAuthToken", e, "Erreur==" + trace);
            callback.failure(new BREDError("Authentification",
                    "Un problème est survenu lors de votre demande connexion.\n\nMerci de vérifier vos informations et de bien vouloir réessayer ultérieurement.",
                    -16));
        }

    }

    /**
     * Action lors de la modal d'authentification
     * Le retour est donné par la callback
     * et le token recupérer
     */
    public static void getCertifAuthTokenApp2App(final String pin, final String cleTechnique, String numContrat, String nom, boolean oldUser, final Context context, final Callback<String> callback) throws Exception {
        // Same key preparation, request and response handling as getCertifAuthToken; only the HTTP
        // client used for the request differs.
        Log.v("XCERT", "[METHOD] =====  getCertifAuthToken =====");
        contractNum = numContrat;
        CertificatManager.nom = nom;

        // As in getCertifAuthToken, the key made here decrypts this request's token, so it must
        // stay local to this call.
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        kgen.init(256);
        SecretKey cleSymetrique = kgen.generateKey();
        byte[] cleSymetriqueValue = cleSymetrique.getEncoded();
        SecretKeySpec secretKeySpec = new SecretKeySpec(cleSymetriqueValue, "AES");
        byte[] cleSymVal = cleSymetrique.getEncoded();

        String cryptCleSymBase64 = null;
        String cryptInfoStringBase64 = null;

        // Loading order matters: the PKCS12 load may copy the legacy key file before the BKS store
        // is read.
        loadKeyStorePK12(context, cleTechnique);
        loadKeyStore(context);

        String trace = "";
        try {

            trace += "\nkeystorePK12 getkey init";
            // Clé privée du certificat client
            PrivateKey privateClientKeyReference = (PrivateKey) keystorePk12.getKey("key", "password".toCharArray());
            trace += "\nkeystorePK12 getkey finish";
            // Chiffrement de la clé symétrique avec la clé privée client
            trace += "\nEncode privateKeyReference init";
            // Raw RSA without padding: the operation is applied directly to the key bytes, then
            // the SDC public key encrypts the result again.
            Cipher cipherCleSym = Cipher.getInstance("RSA/None/NoPadding");
            cipherCleSym.init(Cipher.ENCRYPT_MODE, privateClientKeyReference);
            byte[] cleSymCrypted = cipherCleSym.doFinal(cleSymVal);
            trace += "\nEncode privateKeyReference finish";
            // Get public SDC certificate
            trace += "\nkeyStore getCertificate init";
            Certificate certificate = keyStore.getCertificate("SDC");
            PublicKey publicSDCKeyReference = certificate.getPublicKey();
            trace += "\nkeyStore getCertificate init";
            // Second chiffrement avec la clé publique SDC
            trace += "\nEncode publicSDCKeyReference init";
            Cipher cipherSDC = Cipher.getInstance("RSA/None/NoPadding");
            cipherSDC.init(Cipher.ENCRYPT_MODE, publicSDCKeyReference);
            byte[] cleSymCrypted2 = cipherSDC.doFinal(cleSymCrypted);
            trace += "\nEncode publicSDCKeyReference init";
            // Base64 is this project's helper, used for both encoding and decoding in this class.
            cryptCleSymBase64 = Base64.encodeBytes(cleSymCrypted2);
            trace += "\ncryptCleSymBase64 encoded";

            // Génération IMEI
            if (CertificatManager.imei == null){
                generateIMEI(context);
            }

        } catch (Exception e) {
            // Uses the same static retryCount as getCertifAuthToken, so failures in either method
            // spend the same budget.
            if (retryCount > 0) {
                retryCount--;
                Log.e("CertificatManager", "getCertifAuthToken EXCEPTION : " + e);
                Log.e("CertificatManager", "getCertifAuthToken retryCount : " + retryCount);

                getCertifAuthToken(pin, cleTechnique, numContrat, nom, oldUser, context, callback);
            } else {
                Log.e("CertificatManager", "getCertifAuthToken retryCount : " + retryCount);
                Log.e("CertificatManager", "getCertifAuthToken retryCount --> TOO MUCH RETRY");

                Splunk.log("CertificatManager-getCertifAuthToken", e, "erreur==" + trace);
                Log.v("CertificatManager", "getCertifAuthToken ERROR ENCRYPTAGE");
                callback.failure(new BREDError("Authentification",
                        "Un problème est survenu lors de votre demande connexion.\n\nMerci de vérifier vos informations et de bien vouloir réessayer ultérieurement.",
                        -29));
            }

            return;
        }

        // Parameter names in this string, pin or mdp, idTiers, numContrat, uid and nom, must stay
        // in step with what the auth endpoint decodes.
        String crypt_info_String = oldUser
                ? "pin=" + pin + "&numContrat=" + contractNum + "&uid=" + imei + "&nom=" + CertificatManager.nom
                : "mdp=" + pin + "&idTiers=" + cleTechnique + "&numContrat=" + contractNum + "&uid=" + imei + "&nom=" + CertificatManager.nom;

        trace += "\ncryptInfo contractNum : " + contractNum;
        trace += "\ncryptInfo nom : " + CertificatManager.nom;
        byte[] info = crypt_info_String.getBytes();
        Cipher cipherINfo = Cipher.getInstance("AES");
        cipherINfo.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        byte[] byteCryptAES = cipherINfo.doFinal(info);
        cryptInfoStringBase64 = Base64.encodeBytes(byteCryptAES);
        trace += "\ncryptInfo encoded";

        // Get client certificate
        trace += "\nkeyStore getCertificate : " + "CLIENT" + cleTechnique;
        Certificate clientCertificate = keyStore.getCertificate("CLIENT" + cleTechnique);
        if (clientCertificate == null) {
            trace += "\nkeyStore getCertificate " + "CLIENT" + cleTechnique + " is null";
            clientCertificate = keyStore.getCertificate("CLIENT");
            trace += "\nkeyStore getCertificate : " + "CLIENT setted";
        }

        // Throws if neither client alias exists, as in getCertifAuthToken.
        String clientCertificateBase64 = Base64.encodeBytes(clientCertificate.getEncoded());

        try {
            String URL = getCertificatVialinkBaseURL() + URL_CERTIFICAT_AUTH;

            HashMap<String, String> hashParams = new HashMap<>();
            if (clientCertificateBase64 != null) hashParams.put("cert", clientCertificateBase64);
            if (cryptCleSymBase64 != null) hashParams.put("crypt_cle_sym", cryptCleSymBase64);
            if (cryptInfoStringBase64 != null) hashParams.put("crypt_infos", cryptInfoStringBase64);
            if (Config.APP_CODE != null) hashParams.put("code_appli", Config.APP_CODE);
            // Same parameter set as the standard request, including the fixed channel "1".
            hashParams.put("code_canal", "1"); //cste Mobile
            if (cleTechnique != null) hashParams.put("cleTechnique", cleTechnique);
            if (numContrat != null) {
                hashParams.put("numContrat", numContrat);
            }
            // CHECK IMEI PRESENT
            generateIMEI(App.context());
            // Device id parameters are left out entirely when ANDROID_ID could not be read.
            if (imei != null) {
                hashParams.put("deviceId", imei);
                hashParams.put("deviceUuid", imei);
                hashParams.put("x-trusted-device-id", imei);
            }
            hashParams.put("deviceName", Build.MODEL);

            // The request goes through App2appApiClient; the response format and error codes
            // handled below are the same as for the standard client.
            App2appApiClient.getInstance().postStringRequest(URL, hashParams, new Callback<String>() {
                @Override
                public void success(String data) {
                    // TRAITEMENT RETOUR DU WEBSERVICE
                    if (data != null && !data.isEmpty()) {
                        try {
                            // Trimming and newline removal happen before tokenising so that a
                            // single JSON object can be read from the body.
                            data = data.trim().replaceAll("\n", "");
                            JSONTokener tokener = new JSONTokener(data);
                            JSONObject jsn_resultat = (JSONObject) tokener.nextValue();
                            // Any parse problem here, including a missing codeRetour, is reported
                            // as -14.
                            int codeRetour = Integer.parseInt(jsn_resultat.getString("codeRetour"));
                            BREDError error;
                            switch (codeRetour) {
                                case 0:
                                    String tokenBase64 = jsn_resultat.optString("result", "");
                                    tokenBase64 = tokenBase64.replaceAll("\n", "");
                                    byte[] decodedToken = Base64.decode(tokenBase64);

                                    Cipher cipherToken = Cipher.getInstance("AES");
                                    cipherToken.init(Cipher.DECRYPT_MODE, secretKeySpec);
                                    String tokenString = new String(cipherToken.doFinal(decodedToken));
                                    // A token is accepted only when the decrypted text splits into
                                    // exactly two parts around "=".
                                    String[] parts = tokenString.split("=");
                                    if (parts.length == 2){
                                        tokenString = parts[1];
                                    } else {
                                        tokenString = null;
                                    }

                                    // SAVE TOKEN
                                    tokenSaved = tokenString;
                                    // tokenSaved is shared with getCertifAuthToken, so whichever
                                    // call finishes last decides the value getTokenAccessSecure
                                    // sends.
                                    Log.v("CertificatManager", "----- -----  ----- tokenSaved : " + (tokenSaved != null ? "OK" : "null"));
                                    callback.success(tokenString);
                                    break;
                                case -1:
                                    error = new BREDError("Authentification",
                                            "Saisie du mot de passe invalide.\n\nMerci de vérifier vos informations et de bien vouloir réessayer ultérieurement",
                                            codeRetour);
                                    callback.failure(error);
                                    break;
                                case -2:
                                    error = new BREDError("Authentification",
                                            "Trop de tentative de saisie du mot de passe invalide.\n\nMerci de vérifier vos informations et de bien vouloir réessayer ultérieurement",
                                            codeRetour);
                                    callback.failure(error);
                                    break;
                                case -3:
                                    String msgError = "Un problème est survenu lors de votre demande connexion.\n\nMerci de contacter un conseiller " + "BRED Direct" + ".";
                                    error = new BREDError("Authentification",
                                            msgError,
                                            codeRetour);
                                    Splunk.log("AuthentVialink", "service==certificatmobile/auth","numeroContratIpab== " + userSelected.numeroContratIpab, "nom==" + CertificatManager.nom, "erreur==-3", "erreurVialink==Désynchro");
                                    callback.failure(error);
                                    break;
                                case -4:
                                    error = new BREDError("Authentification",
                                            "Votre accès sécurisé doit être renouvellé.\n\n Connectez-vous de nouveau  afin de le mettre à jour",
                                            codeRetour);
                                    callback.failure(error);
                                    break;
                                default:
                                    error = new BREDError("Authentification",
                                            "Un problème est survenu lors de votre demande connexion.\n\nMerci de vérifier vos informations et de bien vouloir réessayer ultérieurement.",
                                            codeRetour);
                                    Splunk.log("AuthentVialink", "service==certificatmobile/auth","numeroContratIpab== " + userSelected.numeroContratIpab, "nom==" + CertificatManager.nom, "erreur==" + codeRetour, "erreurVialink==Erreur non traité");
                                    callback.failure(error);
                                    break;
                            }

                        } catch (Exception e) {
                            // The exception is logged without the trace, which only the outer
                            // catch attaches.
                            Splunk.log("certificatmanager-getCertifAuthToken", e);
                            BREDError error = new BREDError("Échec de la demande", "Une erreur s’est produite pendant votre demande.\n\nMerci de réessayer ultérieurement.\n\nSi le problème persiste, vous pouvez contacter un conseiller BRED Direct.", -14);
                            callback.failure(error);
                        }
                    } else {
                        // An empty body is reported as -15 with the same generic message.
                        BREDError error = new BREDError("Échec de la demande", "Une erreur s’est produite pendant votre demande.\n\nMerci de réessayer ultérieurement.\n\nSi le problème persiste, vous pouvez contacter un conseiller BRED Direct.", -15);
                        callback.failure(error);
                    }

                }

                @Override
                public void failure(BREDError error) {
                    callback.failure(error);
                }
            });
        } catch (Exception e) {
            // Failures before sending are reported as -16.
            Splunk.log("certificatmanager-getCertifAuthToken", e, "Erreur==" + trace);
            callback.failure(new BREDError("Authentification",
                    "Un problème est survenu lors de votre demande connexion.\n\nMerci de vérifier vos informations et de bien vouloir réessayer ultérieurement.",
                    -16));
        }

    }

    /**
     * Get the base 64 for the client certificate save in the current keystore
     */
    public static String getBase64CryptCertificate(final Context context, final String cleTechnique) {
        // Returns the base64 DER of the per-key client certificate, else of the legacy "CLIENT"
        // one, else null; each missing lookup is logged remotely.
        Log.v("XCERT", "[METHOD] =====  getBase64CryptCertificate =====");
        String clientCertificateBase64 = null;
        // Loaded from file on each call, so the result reflects the saved keystore.
        loadKeyStore(context);
        try {
            // Get client certificate
            Certificate clientCertificate = keyStore.getCertificate("CLIENT" + cleTechnique);

            // Falling back to the legacy alias keeps devices enrolled before per-key aliases
            // existed working until isCertifReplaced moves their certificate.
            if (clientCertificate == null) {
                Splunk.log("certificatmanager-getBase64CryptCertificate", "certificatName==" + "CLIENT" + cleTechnique, "message==Nouveau certificat non trouvé");

                clientCertificate = keyStore.getCertificate("CLIENT");

                // Both aliases missing is the only path to null that does not involve an
                // exception.
                if (clientCertificate == null) {
                    Splunk.log("certificatmanager-getBase64CryptCertificate", "certificatName2==" + "CLIENT", "message==Ancien certificat non trouvé", "Result==getBase64CryptCertificate return null");
                    return null;
                }
            }

            clientCertificateBase64 = Base64.encodeBytes(clientCertificate.getEncoded());

        } catch (Exception e) {
            Splunk.log("certificatmanager-getBase64CryptCertificate", e,  "certificatName==" + "CLIENT");

            // After an exception only the legacy alias is tried; a null certificate throws again
            // and leads to null.
            try {
                Certificate clientCertificate = keyStore.getCertificate("CLIENT");
                clientCertificateBase64 = Base64.encodeBytes(clientCertificate.getEncoded());
                return clientCertificateBase64;
            } catch (Exception e2) {
                Splunk.log("certificatmanager-getBase64CryptCertificate", e2, "certificatName2==" + "CLIENT");
                return null;
            }
        }


        return clientCertificateBase64;
    }

    /**
     * Get the client private crypted key base 64 save in the current keystorePK12
     */
    public static String getBase64PrivateKeyCrypt(final Context context, String value, final String cleTechnique) {
        // Base64-decodes value, encrypts it with the client private key using PKCS#1 padding and
        // returns the base64 result; any failure is logged with presence flags only and gives
        // null.
        Log.v("XCERT", "[METHOD] =====  getBase64PrivateKeyCrypt =====");
        String privateKeyCrypt = null;

        try {
            // A null or malformed value throws here, before any store is touched.
            byte[] cleSymCrypted = Base64.decode(value);
            // Préparation des informations
            loadKeyStorePK12(context, cleTechnique);
            // The private key is read from the "key" alias of the PKCS12 store just loaded for
            // this cleTechnique.
            PrivateKey privateClientKeyReference = (PrivateKey) keystorePk12.getKey("key", "password".toCharArray());

            // This method uses PKCS#1 padding, while the token requests encrypt without padding,
            // so the two outputs are not interchangeable.
            Cipher cipherCleSym = Cipher.getInstance("RSA/None/PKCS1Padding");
            cipherCleSym.init(Cipher.ENCRYPT_MODE, privateClientKeyReference);
            byte[] cleSymCryptedEncode = cipherCleSym.doFinal(cleSymCrypted);

            privateKeyCrypt = Base64.encodeBytes(cleSymCryptedEncode);
        } catch (Exception e) {
            // The log records whether the store and the input were present, but not the key or the
            // value itself.
            Splunk.log("certificatmanager-getBase64PrivateKeyCrypt", e, "keystorePk12==" + (keystorePk12 != null ? "OK" : "KO"),
                "cleTechnique==" + cleTechnique, "value==" + (value == null ? "KO" : "OK"));
        }


        return privateKeyCrypt;
    }

    /**
     * Appel du service d'installation de certificat client
     * */
    public void installationCertificats(final String mdpTemp, String otp, String idTiers, final Callback<Boolean> callback){
        // Builds the encrypted enrolment request from the SDC public key and the enrolment fields,
        // asks getClientCertificate for the encrypted key file and passes it, with the session
        // key, to decodeAndSaveClientCertificate. The idTiers parameter shadows the static field
        // of the same name.
        Log.v("XCERT", "[METHOD] =====  installationCertificats =====");
        // Ajout des informations attendues par SDC pour le chiffrement du certificat CLIENT
        String cryptCleSymBase64 = null;
        String cryptInfoStringBase64 = null;
        String trace = "";

        try {
            trace += "\nkeystore getCertificate init";
            // The SDC certificate must already be in keyStore; a missing alias throws here and the
            // caller receives -17.
            Certificate certificateKey = keyStore.getCertificate("SDC");
            PublicKey publicKey = certificateKey.getPublicKey();
            trace += "\nkeystore getCertificate finish";
            // A fresh 256-bit AES key per enrolment; the callback below keeps its spec to decrypt
            // the returned certificate.
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            kgen.init(256);
            SecretKey cleSymetrique = kgen.generateKey();
            trace += "\nKeyGenerator finish";
            byte[] cleSymetriqueValue = cleSymetrique.getEncoded();
            SecretKeySpec secretKeySpec = new SecretKeySpec(cleSymetriqueValue, "AES");
            byte[] cleSymVal = cleSymetrique.getEncoded();
            trace += "\nSecretKeySpec finish";

            // Only one RSA encryption here, with the SDC public key, unlike the two-step wrapping
            // in the token requests.
            Cipher cipherCleSym = Cipher.getInstance("RSA/None/NoPadding");
            cipherCleSym.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] cleSymCrypted = cipherCleSym.doFinal(cleSymVal);
            cryptCleSymBase64 = Base64.encodeBytes(cleSymCrypted);
            trace += "\ncryptCleSymBase64 finish";

            // The info string is URL-query shaped and carries the secret, the key, a fixed
            // application value, the contract, the device id and the name.
            String crypt_info_String;

            // CHECK IMEI PRESENT
            if (imei == null)
                generateIMEI(mContext);

            // mdpTemp decides the mode: non-null sends it as mdpTemp, null sends otpSms instead,
            // which then requires a non-null otp or this line throws and the caller receives -17.
            if (mdpTemp != null) {
                crypt_info_String = "mdpTemp=" + mdpTemp + "&idTiers=" + idTiers + "&application=ipab&numContrat=" + contractNum + "&uid=" + imei + "&nom=" + nom;
            } else {
                // The code is upper-cased with the French locale here, as it is later when the
                // PKCS12 data is opened with it.
                crypt_info_String = "otpSms=" + otp.toUpperCase(Locale.FRENCH) + "&idTiers=" + idTiers + "&application=ipab&numContrat=" + contractNum + "&uid=" + imei + "&nom=" + nom;
            }
            trace += "\ncryptInfo finish";

            // Appended whenever nomNaissance is non-null; with its initial empty value the string
            // simply ends in "&nom2=".
            if (nomNaissance != null) {
                crypt_info_String += "&nom2=" + nomNaissance;
            }

            // getBytes uses the platform default charset, which on Android is UTF-8.
            byte[] info = crypt_info_String.getBytes();
            Cipher cipherInfo = Cipher.getInstance("AES");
            cipherInfo.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            byte[] byteCryptAES = cipherInfo.doFinal(info);
            cryptInfoStringBase64 = Base64.encodeBytes(byteCryptAES);
            trace += "\ncryptInfoStringBase64 finish";
            HashMap<String, String> hashParams = new HashMap<>();

            // Unlike the auth request, no certificate is sent, since the client has none yet; the
            // channel and version come from Config.
            if (cryptCleSymBase64 != null) hashParams.put("crypt_cle_sym", cryptCleSymBase64);
            if (cryptInfoStringBase64 != null) hashParams.put("crypt_infos", cryptInfoStringBase64);
            if (Config.APP_CODE != null) hashParams.put("code_appli", Config.APP_CODE);
            if (Config.CODE_CANAL != null) hashParams.put("code_canal", Config.CODE_CANAL);
            if (Config.APP_VERSION != null) hashParams.put("code_version", Config.APP_VERSION);

            // The captured secretKeySpec is the only way to decrypt the reply, so the decode step
            // must run in this callback.
            getClientCertificate(hashParams, new Callback<String>() {
                @Override
                public void success(String data) {
                    // Errors from decoding and the following authentication reach the caller
                    // through the same callback.
                    decodeAndSaveClientCertificate(data, secretKeySpec, callback);
                }

                @Override
                public void failure(BREDError error) {
                    if (callback != null) {
                        callback.failure(error);
                    }
                }
            });

        } catch (Exception e) {
            // Any failure while preparing the request is logged with the trace of steps reached
            // and reported as -17.
            Splunk.log("Certificat-installationCertificats", e, "erreurAppel==" + trace);
            if (callback != null) {
                callback.failure(new BREDError("Échec de la demande", "Une erreur s’est produite pendant votre demande.", -17));
            }
        }
    }

    /**
     * Télécharge le certificat serveur
     */
    public void installSDCCertificate(final Callback<Boolean> callback) {
        Log.v("XCERT", "[METHOD] =====  installSDCCertificate =====");
        // Downloads raw bytes from the URL set by the last check response; the first element of
        // the result array is the certificate data.
        BREDVolleyApiClient.getInstance().getRawData(URL_SDC_CERTIFICAT, new Callback<Object[]>() {
            @Override
            public void success(Object[] data) {
                try {
                    // The bytes are parsed as a single X.509 certificate; other content throws and
                    // is reported as code 11.
                    ByteArrayInputStream in = new ByteArrayInputStream((byte[]) data[0]);
                    DataInputStream dataStream = new DataInputStream(in);

                    // generateCertificate throws rather than returning null for bad input, so the
                    // null check below guards only in principle.
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    X509Certificate certSDC = (X509Certificate) cf.generateCertificate(dataStream);
                    dataStream.close();

                    // Save Certificate SDC
                    if (certSDC != null) {
                        // Replaces any previous SDC certificate in memory, and the instance
                        // saveKeyStore then writes the whole store to file.
                        keyStore.setCertificateEntry("SDC", certSDC);
                        saveKeyStore();
                    }

                    // The callback is called without a null check in this method, so callers must
                    // always supply one.
                    callback.success(true);
                } catch (Exception e) {
                    // Parsing and saving errors share code 11, so the caller cannot tell them
                    // apart.
                    callback.failure(new BREDError("Échec de la demande", "Installation du certificat SDC n'a pu aboutir.", 11));
                }
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Supprime le certificat client de l'utilisateur
     */
    public static void deleteCertificats(Context context, String cleTechnique) throws Exception {
        Log.v("XCERT", "[METHOD] =====  deleteCertificats =====");
        // Reloading first means the delete applies to the saved state; unsaved in-memory changes
        // are dropped.
        loadKeyStore(context);
        Log.v("XCERT", "deleteCertificats cleTechnique :   " + cleTechnique);
        // Only the per-key alias is removed; the PKCS12 key file and any legacy "CLIENT" alias
        // stay.
        keyStore.deleteEntry("CLIENT" + cleTechnique);
        saveKeyStore(context);
        // The certified-id record is blanked after the file is saved, so a failed save leaves the
        // record in place.
        removeCertifiedUserId(context, cleTechnique);
    }

    /**
     * Enregistre la cleTechnique du nouveau user comme certifiée
     */
    public static void moveCertificate(Context context, User newUser) throws Exception {
        // Only the certified-id preference changes; keystore entries are untouched, and a null
        // cleTechnique throws on trim.
        String cleTechniqueTmp = newUser.cleTechnique.trim();
        saveCertifiedUserId(context, cleTechniqueTmp);
    }

    /**
     * Prend le certificat crypté du web service format Base 64 et le transforme, puis stock dans le keystore
     * puis authentifie l'utilisateur.
     */
    private void decodeAndSaveClientCertificate(String dataEncode, final SecretKeySpec secretKeySpec, final Callback<Boolean> callback) {
        // Decrypts the enrolment reply into a PKCS12 store, saves it as this key's key file,
        // copies its certificate into the BKS store and marks the key certified. It then requests
        // a token and authenticates the user. Errors before the token step are reported as 802
        // (TLS handshake) or 803, and a synchronous failure of the token step as 801.
        Log.v("XCERT", "[METHOD] =====  decodeAndSaveClientCertificate =====");
        String finalMdpTemp;
        try {
            // The reply is base64 text produced by getClientCertificate with newlines already
            // removed.
            byte[] clientCertificateEncrypted = Base64.decode(dataEncode);

            // Uses the same "AES" transformation as the encryption in installationCertificats,
            // with the key created there.
            Cipher cipherCleSym = Cipher.getInstance("AES");
            cipherCleSym.init(Cipher.DECRYPT_MODE, secretKeySpec);
            byte[] clientCertificateValue = cipherCleSym.doFinal(clientCertificateEncrypted);
            // The first four decrypted bytes are skipped; the PKCS12 data starts after them.
            DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(clientCertificateValue, 4, clientCertificateValue.length - 4));

            // Keystore PKCS12
            keystorePk12 = KeyStore.getInstance("PKCS12");
            // The downloaded PKCS12 data is protected with the user's secret, mdp if set,
            // otherwise the upper-cased code.
            if (mdp != null) {
                keystorePk12.load(dataStream, mdp.toCharArray());
            } else {
                keystorePk12.load(dataStream, otpSMS.toUpperCase(Locale.FRENCH).toCharArray());
            }

            // Every alias other than "key" is visited and the last one read wins, unlike
            // loadKeyStorePK12, which takes the first.
            Enumeration aliases = keystorePk12.aliases();
            X509Certificate oldClientCertificate = null;
            while (aliases.hasMoreElements()) {
                String aliasName = (String) aliases.nextElement();
                Log.w("CertificatManager", "keystorePk12.aliases : " + aliasName);
                // "key" is the alias holding the private key that the token requests read back
                // later.
                if (aliasName.compareTo("key") == 0) continue;
                oldClientCertificate = (X509Certificate) keystorePk12.getCertificate(aliasName);
            }
            // PK12 fichier -- stockage de la clé
            FileOutputStream pk12FOS  = mContext.openFileOutput(filenameKeyStoreKey + cleTechnique, Context.MODE_PRIVATE);
            // Re-stored under the fixed store password, so later loads no longer need the user's
            // secret; the file is created or replaced in private mode.
            keystorePk12.store(pk12FOS,  "password".toCharArray());
            pk12FOS.close();

            // Save oldClientCertificate into the standard keystore
            keyStore.setCertificateEntry("CLIENT" + cleTechnique, oldClientCertificate);
            // The certificate has just been placed in the BKS store under "CLIENT" plus the static
            // cleTechnique, which is the alias getCertifAuthToken reads first.
            dataStream.close();
            // Without this save the certificate would live only in memory and be lost on the next
            // loadKeyStore.
            saveKeyStore(); // important pour sauvegarder le certificat

            // Marks the key certified so that isUserCertificateInstalled and getCertificateDate
            // accept it.
            saveCertifiedUserId(mContext, cleTechnique);

            // The secret used for authentication comes from SessionManager, not from mdp or the
            // code used for enrolment.
            finalMdpTemp = SessionManager.newInstance().getPassword();
        } catch (SSLHandshakeException ssl){
            if (callback != null) {
                callback.failure(new BREDError("Échec de la demande",
                        "Une erreur s’est produite pendant votre demande.\n\nMerci de réessayer ultérieurement.\n\nSi le problème persiste, vous pouvez contacter un conseiller BRED Direct.\n",
                        802));
            }
            return;
        } catch (Exception e) {
            // Any other failure in decryption, parsing or saving gives 803 and stops before
            // authentication.
            if (callback != null) {
                callback.failure(new BREDError("Échec de la demande",
                        "Une erreur s’est produite pendant votre demande.\n\nMerci de réessayer ultérieurement.\n\nSi le problème persiste, vous pouvez contacter un conseiller BRED Direct.\n",
                        803));
            }
            return;
        }

        try {
            //Authentification
            boolean oldUser;
            // Decides the info format in getCertifAuthToken; without a current user the "mdp="
            // format is used.
            if (UserManager.getUser() != null) {
                oldUser = UserManager.getUser().oldUser;
            } else {
                oldUser = false;
            }

            // The current activity serves as Context for loading the stores;
            // App.getCurrentActivity() may differ from mContext.
            getCertifAuthToken(finalMdpTemp, cleTechnique, contractNum, nom, oldUser, App.getCurrentActivity(), new Callback<String>() {
                @Override
                public void success(String token) {
                    // Authentication runs only after a token is obtained, using the shared idTiers
                    // field rather than the parameter given to installationCertificats.
                    UserManager.authenticate(UserManager.getUser(), idTiers, finalMdpTemp, token, App.getCurrentActivity(), false, new Callback<User>() {
                        @Override
                        public void success(User user) {
                            if (callback != null) {
                                callback.success(true);
                            }
                        }

                        @Override
                        public void failure(BREDError error) {
                            if (callback != null) {
                                callback.failure(error);
                            }
                        }
                    });

                }

                @Override
                public void failure(BREDError error) {
                    if (callback != null) {
                        callback.failure(error);
                    } else {
                        // With no callback, a failure is shown as an error dialog on the current
                        // activity instead.
                        AlertDialogBuilder.errorDialog(error, App.getCurrentActivity());
                    }
                }
            });
        } catch (Exception e) {
            // getCertifAuthToken can throw before its callback is set up, for example when neither
            // client alias exists; that case gives 801.
            if (callback != null) {
                callback.failure(new BREDError("Échec de la demande",
                        "Une erreur s’est produite pendant votre demande.\n\nMerci de réessayer ultérieurement.\n\nSi le problème persiste, vous pouvez contacter un conseiller BRED Direct.\n",
                        801));
            }
        }

    }

    /**
     * Enregistrement du fichier
     */
    public void saveKeyStore() throws Exception {
        Log.v("XCERT", "[METHOD] =====  saveKeyStore =====");
        // Rewrites the whole keystore file from memory, so keyStore must have been loaded from
        // that file first or earlier entries would be lost.
        FileOutputStream fos = mContext.openFileOutput(filenameKeyStore, Context.MODE_PRIVATE);
        keyStore.store(fos, "password".toCharArray());
        fos.close();
    }

    /**
     * Enregistrement du fichier
     */
    public static void saveKeyStore(Context context) throws Exception {
        Log.v("XCERT", "[METHOD] =====  saveKeyStore 2 =====");
        // Same file and password as the instance version; static callers pass their own Context.
        FileOutputStream fos = context.openFileOutput(filenameKeyStore, Context.MODE_PRIVATE);
        keyStore.store(fos, "password".toCharArray());
        fos.close();
    }

    private static void saveCertifiedUserId(Context context, String cleTechnique) {
        Log.v("XCERT", "[METHOD] =====  saveCertifiedUserId =====");
        Log.w("XCERT", "saveCertifiedUserId id : " + cleTechnique);
        SharedPreferences prefs = context.getSharedPreferences("cert", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Key and value are both the cleTechnique, so a later read can compare the stored value
        // with the key it was read for.
        editor.putString("certified_id" + cleTechnique, cleTechnique);
        // apply writes asynchronously; the in-memory preferences are updated at once, so reads in
        // this process see the new value.
        editor.apply();
    }

    public static void removeCertifiedUserId(Context context, String cleTechnique) {
        Log.v("XCERT", "[METHOD] =====  removeCertifiedUserId =====");
        Log.w("XCERT", "removeCertifiedUserId id : " + cleTechnique);
        SharedPreferences prefs = context.getSharedPreferences("cert", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stores an empty string instead of removing the key; readers treat an empty value as not
        // certified.
        editor.putString("certified_id" + cleTechnique, "");
        editor.apply();
    }

    private static String getCertifiedUserId(Context context, String cleTechnique) {
        Log.v("XCERT", "[METHOD] =====  getCertifiedUserId =====");
        // A null context gives null, which every caller treats as not certified.
        if (context == null) {
            return null;
        }

        SharedPreferences prefs = context.getSharedPreferences("cert", Context.MODE_PRIVATE);
        String id = cleTechnique;
        Log.w("CertificatManager", "getCertifiedUserId id : " + id);
        // With an empty cleTechnique this reads the bare "certified_id" key, the legacy
        // single-user record.
        return prefs.getString("certified_id" + cleTechnique, null);
    }

    public void saveVRSParameter(String vrsParameter){
        SharedPreferences prefs = mContext.getSharedPreferences("cert", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Shares the "cert" preferences file with the certified-id records, under its own key.
        editor.putString("vrs_parameter", vrsParameter);
        editor.apply();
    }

    public String getVRSParameter(){
        SharedPreferences prefs = mContext.getSharedPreferences("cert", Context.MODE_PRIVATE);
        // Null when nothing was ever saved; the check methods then send "0.0".
        return prefs.getString("vrs_parameter", null);
    }

    /**
     * Code de contrôle : code application suivi des 6 premiers caractères hexadécimaux du MD5 de
     * timestamp + "0000" + service + numéro de série du certificat client + identifiant de l'appareil.
     */
    public static String generateCrypt(Context context, String serviceApp, long timeStamp, String cleTechnique) throws Exception {
        // Makes sure the keystore and device id are current before building the hash seed.
        loadKeyStore(context);
        // If generateIMEI cannot read the id, the seed contains the text "null" in its place.
        if (imei == null) {
            generateIMEI(context);
        }
        // A missing client certificate under both aliases makes getSerialNumber throw, and the
        // exception goes to the caller.
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate("CLIENT" + cleTechnique);
        if (certificate == null) {
            certificate = (X509Certificate) keyStore.getCertificate("CLIENT");
        }

        // Example seed: timeStamp 1700, service "S", serial number 42 and id "X" give
        // "17000000S42X", because the long is written out before the fixed "0000".
        String hashSeed = timeStamp + "0000" + serviceApp + certificate.getSerialNumber() + imei;
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(hashSeed.getBytes());
        byte[] digest = new byte[16];
        // digest(buf, 0, 16) writes the 16 MD5 bytes into the buffer and resets the digest.
        md5.digest(digest, 0, 16);

        StringBuilder hexString = new StringBuilder();
        for (int i=0; i<digest.length; i++)
        {
            // Masking with 0xFF stops negative bytes from expanding to eight hex digits, and
            // single digits get a leading zero, so byte 0x0a becomes "0a".
            String hex = Integer.toHexString(0xFF & digest[i]);
            if(hex.length()==1)
                hexString.append('0');
            hexString.append(hex);
        }

        // Only the first six hex characters, the first three digest bytes, follow the application
        // code.
        return Config.APP_CODE + hexString.substring(0, 6);
    }

    /**
     * Charge le keystore depuis data/data/package/files/KeyStore.kstore, ou un keystore vide s'il n'existe pas.
     * keystore = Contient le certificat du serveur, pour communiciation avec le SDC
     */
    public static void loadKeyStore(Context context) {
        // Always replaces keyStore with a new BKS instance, so any unsaved changes to the previous
        // instance are dropped.
        Log.v("XCERT", "[METHOD] =====  loadKeyStore =====");
        try {
            Log.v("XCERT", "[loadKeyStore] KeyStore.getInstance(\"BKS\")");
            // getInstance throws when BKS is unavailable, which is caught by the outer handler and
            // logged remotely.
            keyStore = KeyStore.getInstance("BKS");
            if (keyStore == null){
                Splunk.log("certificatManager-loadKeyStore", "keyStore==null");
            }
            try {
                FileInputStream fis = null;
                Log.v("XCERT", "[loadKeyStore] openFileInput  : " + filenameKeyStore);
                // A missing file or a wrong password both fall into the inner catch, which starts
                // an empty store.
                fis = context.openFileInput(filenameKeyStore);
                Log.v("XCERT", "[loadKeyStore] loadkeystore 'input' init");
                keyStore.load(fis, "password".toCharArray());
                Log.v("XCERT", "[loadKeyStore] loadkeystore finish");
                if (fis != null)
                    fis.close();
            } catch (Exception e) {
                Log.w("XCERT", "[loadKeyStore] Exception 1");
                Log.v("XCERT", "[loadKeyStore] loadkeystore 'null' init");
                // Loading null initialises an empty keystore; the first save then creates the
                // file.
                keyStore.load(null, "password".toCharArray());
            }
        } catch (Exception e) {
            // If this point is reached, keyStore may be an uninitialised instance, and later calls
            // on it throw KeyStoreException.
            Log.w("XCERT", "[loadKeyStore] Exception 2 ");
            Splunk.log("certificatManager-loadKeyStore", "keystoreStatus==" + (keyStore != null ? "Ok" : "KO"), e);
        }
    }

    /**
     * Charge le keystorePK12 de la cleTechnique (data/data/package/files/KeyStore.kstorekey + cleTechnique),
     * en reprenant l'ancien fichier KeyStore.kstorekey si besoin, sinon un keystore vide.
     * keystorekey = Contient le certificat du client
     */
    public static void loadKeyStorePK12(Context context, String cleTechnique) {
        // Chooses which PKCS12 key file to load into keystorePk12. A per-key file is loaded
        // directly. Otherwise the legacy file is either migrated, when userSelected has this key
        // and the certificate names match, or loaded as it is. With neither file an empty store is
        // used. An early return on a missing or non-matching certificate leaves keystorePk12
        // holding whatever was loaded before.
        String trace = "";

        Log.v("XCERT", "[METHOD] =====  loadKeyStorePK12 =====");
        try {
            FileInputStream fis = null;

            trace += "\nOuverture vieu fichier : " + filenameKeyStoreKey;

            File fileOld;
            File fileNew;
            trace += "\nOuverture nouveau fichier : " + filenameKeyStoreKey + cleTechnique;
            Log.v("DEBUG", "[PK12] FILE DIR : " + context.getApplicationContext().getFilesDir());

            // Both paths are built from the application files directory, the same place
            // openFileInput and openFileOutput use.
            fileOld = new File(context.getApplicationContext().getFilesDir() + "/" + filenameKeyStoreKey);
            fileNew = new File(context.getApplicationContext().getFilesDir() + "/" + filenameKeyStoreKey + cleTechnique);

            if (!fileOld.exists()) {
                trace += "\nvieu fichier n'existe pas";
                Log.v("DEBUG", "[PK12] vieu fichier existe PAS");
            } else {
                Log.v("XCERT", "[PK12] vieu fichier existe");
                trace += "\nvieu fichier existe ";
            }


            if (!fileNew.exists()) {
                trace += "\nnouveau fichier n'existe pas";
                Log.v("DEBUG", "[PK12] Nouveau fichier existe PAS");
            } else {
                Log.v("XCERT", "[PK12] Nouveau fichier existe");
                trace += "\nnouveau fichier existe ";
            }

            // An existing per-key file always wins, so a legacy file is only considered for keys
            // that have never been saved.
            if (fileNew.exists()) { // Si le keystorepk12 existe alors on le charge
                trace += "\nload keystorePK12 init";
                Log.v("XCERT", "[PK12] KEYSTORE + CLETECHNIQUE EXISTE");
                Log.v("XCERT", "[PK12] LOAD NEW KEYSTORE");
                keystorePk12 = KeyStore.getInstance("PKCS12");
                fis = context.openFileInput(filenameKeyStoreKey + cleTechnique);
                keystorePk12.load(fis, "password".toCharArray());
                trace += "\nload keystorePK12 finish";
            } else if (fileOld.exists()) {
                // The legacy file may only be migrated when userSelected is the user this key
                // belongs to, since only then can its names be compared.
                Log.v("XCERT", "[PK12] fileOld.exists()");
                // Keys are compared ignoring case, consistent with the certified-id checks.
                if (userSelected != null && userSelected.cleTechnique != null && userSelected.cleTechnique.equalsIgnoreCase(cleTechnique)) {
                    // Cas : Déplacement de l'ancien fichier vers le fichier de la cleTechnique
                    try {
                        trace += "\nload keystorePK12 old init";
                        // The legacy store is opened separately, so keystorePk12 is only replaced
                        // once a match is confirmed.
                        KeyStore oldKeyStorePK12 = KeyStore.getInstance("PKCS12");
                        oldKeyStorePK12.load(context.openFileInput(filenameKeyStoreKey), "password".toCharArray());
                        Log.v("XCERT", "[PK12] LOAD OLD keystorePk12 : " + filenameKeyStoreKey);
                        trace += "\nload keystorePK12 old finish";

                        // Premier certificat de l'ancien keystore
                        Enumeration<String> aliases = oldKeyStorePK12.aliases();
                        // Only the first certificate alias other than "key" is considered.
                        X509Certificate oldClientCertificate = null;
                        while (aliases.hasMoreElements()) {
                            String aliasName = aliases.nextElement();
                            Log.v("XCERT", "[PK12] OLD PK12 ------> " + aliasName);
                            if (aliasName.compareTo("key") == 0) continue;
                            oldClientCertificate = (X509Certificate) oldKeyStorePK12.getCertificate(aliasName);
                            break;
                        }

                        Log.v("XCERT", "[PK12] OLDCERTIF : " + oldClientCertificate);
                        // Without a certificate nothing is migrated and keystorePk12 keeps its
                        // earlier value.
                        if (oldClientCertificate == null) {
                            return;
                        }
                        trace += "\noldCertif PK12 found";
                        Log.v("XCERT", "[PK12] oldCertif PK12 TROUVE");
                        String name = null; String prenom = null; String nom = null;
                        Log.w("XCERT", "[PK12] Nom client dans le certificat : " + oldClientCertificate.getSubjectDN().getName());
                        // Both long and short attribute names are read: SURNAME or SN for the
                        // surname, GIVENNAME or GN for the given name, with the last matching
                        // element winning.
                        String[] dn = oldClientCertificate.getSubjectDN().getName().split(",");
                        for (int i = 0; i < dn.length; i++) {
                            String element = dn[i];
                            if (element.contains("CN=")) {
                                name = element;
                            }
                            if (element.contains("SURNAME=")) {
                                nom = element.replace("SURNAME=","");
                            }
                            if (element.contains("SN=")) {
                                nom = element.replace("SN=","");
                            }
                            if (element.contains("GIVENNAME=")) {
                                prenom = element.replace("GIVENNAME=","");
                            }
                            if (element.contains("GN=")) {
                                prenom = element.replace("GN=","");
                            }
                        }

                        Log.v("XCERT", "[PK12] prenom : " + prenom);
                        Log.v("XCERT", "[PK12] nom : " + nom);
                        Log.v("XCERT", "[PK12] name : " + name);

                        // Case is kept here, unlike isCertifReplaced, because the comparison below
                        // ignores case.
                        String name_replaced = name.replace("CN=", "");
                        Log.v("XCERT", "[PK12] name cn replaced : " + name_replaced);

                        // String concatenation turns a null name part into "null", which then
                        // simply fails to match.
                        String fullname = userSelected.prenom + " " + userSelected.nom;
                        trace += "\nfullname found : " + fullname;

                        // With either name part missing, the CN value must equal "given surname"
                        // ignoring case; otherwise both parts, trimmed and lower-cased, must be
                        // contained in the user's names.
                        if ((prenom == null || nom == null)
                                ? !name_replaced.equalsIgnoreCase(fullname)
                                : !(String.valueOf(userSelected.prenom).toLowerCase().contains(prenom.trim().toLowerCase())
                                    && String.valueOf(userSelected.nom).toLowerCase().contains(nom.trim().toLowerCase()))) {
                            // On a mismatch the legacy file stays in place and keystorePk12 is
                            // left unchanged.
                            return;
                        }
                        Log.v("XCERT", "[PK12] MATCH FULLNAME " + fullname);
                        trace += "\nMatch fullname";

                        try {
                            trace += "\nsetCertificateEntry PK12 :  " + filenameKeyStoreKey + cleTechnique;
                            Log.v("XCERT", " setCertificateEntry PK12 :  " + filenameKeyStoreKey + cleTechnique);
                            keystorePk12 = KeyStore.getInstance("PKCS12");

                            try {
                                trace += "\npk12 : copy file";
                                Log.v("XCERT", "[PK12] Creation nouveau keystorepk12 : " + filenameKeyStoreKey + cleTechnique);
                                // Copies the legacy file under the per-key name in the files
                                // directory, so the file content, private key included, is kept as
                                // it is.
                                CertifUtils.copyFile(context.getApplicationContext().getFilesDir() + "/", filenameKeyStoreKey, filenameKeyStoreKey + cleTechnique);
                                Log.v("XCERT", "[PK12] Creation de : " + filenameKeyStoreKey + cleTechnique);
                                Log.v("XCERT", "[PK12] Nouveau keystorePK12 installé");
                                trace += "\npk12 : file copied";

                                Log.v("CertificatManager", "[PK12] Chargement keystorePk12 : " + filenameKeyStoreKey + cleTechnique);
                                trace += "\nload keystorepk12 init";
                                keystorePk12 = KeyStore.getInstance("PKCS12");
                                // The copy is loaded back to confirm it is readable before the
                                // legacy file is removed.
                                keystorePk12.load(context.openFileInput(filenameKeyStoreKey + cleTechnique), "password".toCharArray());
                                trace += "\nload keystorepk12 finish";

                                Log.v("CertificatManager", "[PK12] Suppression de l'ancien keystore : " + filenameKeyStoreKey);
                                // Deleting only after a successful load means a failed copy keeps
                                // the legacy file for a later attempt.
                                fileOld.delete();
                            } catch (Exception e) {
                                Log.w("XCERT", "[PK12] keystorePk12 n'a pas store");
                                Log.w("XCERT", "[PK12] fullName Exception 1");

                                Log.v("XCERT", "[PK12] Load keystorePK12 par defaut (null)");
                                trace += "\nload default keystorePK12 init";
                                // A failed copy or load leaves an empty store, so token requests
                                // for this key fail until the file is repaired.
                                keystorePk12 = KeyStore.getInstance("PKCS12");
                                keystorePk12.load(null, "password".toCharArray());
                                trace += "\nload default keystorePK12 finish";
                                Splunk.log("certificatmanager-LoadkeystorePK12", e, "Erreur==" + trace);
                            }
                        } catch (Exception e) {
                            Log.w("XCERT", "[PK12] fullName Exception 2");
                            Splunk.log("certificatmanager-LoadkeystorePK12", e, "Erreur2==" + trace);
                        }
                    } catch (Exception e) {
                        // Failure to read the legacy store falls back to the per-key file, then to
                        // an empty store.
                        Splunk.log("certificatmanager-LoadkeystorePK12", e, "Erreur3==" + trace);
                        Log.v("XCERT", "[PK12] On charge le keystore avec cletechnique");
                        trace += "\nload keystorePK12 + cletechnique init : " + filenameKeyStoreKey + cleTechnique;
                        try {
                            Log.v("CertificatManager", "[PK12] Chargement keystorePk12 : " + filenameKeyStoreKey + cleTechnique);
                            keystorePk12 = KeyStore.getInstance("PKCS12");
                            fis = context.openFileInput(filenameKeyStoreKey + cleTechnique);
                            keystorePk12.load(fis, "password".toCharArray());
                            trace += "\nload keystorePK12 + cletechnique finish";
                            if (fis != null)
                                fis.close();
                            Log.v("CertificatManager", "[PK12] Chargement keystorePk12 Fini !");
                        } catch (Exception e2) {
                            Log.w("XCERT", "[PK12] fullName Exception 2");
                            Log.v("CertificatManager", "[PK12] Chargement keystorePk12 par défaut");
                            // keystorePk12 here is the instance created just above, so loading
                            // null empties it.
                            keystorePk12.load(null, "password".toCharArray());
                            Splunk.log("certificatmanager-LoadkeystorePK12", e, "Erreur4==" + trace);
                        }
                    }
                } else if (fileOld.exists()) {
                    // When userSelected is not this key's user, the legacy file is loaded as it
                    // is, without copying, deleting or name checks.
                    trace += "\nold keystorepk12 exist";
                    trace += "\nold keystorepk12 load init";
                    Log.v("CertificatManager", "[PK12] KEYSTORE (OLD) EXISTE");
                    Log.v("CertificatManager", "[PK12] LOAD OLD KEYSTORE");
                    keystorePk12 = KeyStore.getInstance("PKCS12");
                    fis = context.openFileInput(filenameKeyStoreKey);
                    keystorePk12.load(fis, "password".toCharArray());
                    trace += "\nold keystorepk12 load finish";
                } else {
                    // Empty stores have no "key" alias, so getKey returns null and the later
                    // encryption steps fail.
                    trace += "\n default keystorepk12 load init";
                    Log.v("CertificatManager", "[PK12] LOAD KEYSTORE PAR DEFAUT (NULL)");
                    keystorePk12 = KeyStore.getInstance("PKCS12");
                    Log.v("CertificatManager", "[PK12]keystorePk12.load 'null'");
                    keystorePk12.load(null, "password".toCharArray());
                    trace += "\n default keystorepk12 load finish";
                }
            } else if (userSelected != null && userSelected.cleTechnique != null && userSelected.cleTechnique.equalsIgnoreCase(cleTechnique)) {
                // Cas 3 : aucun fichier, tentative de reprise de l'ancien keystorePK12
                trace += "\n Cas 3 : name match";
                // Reached only when neither key file exists; any failure opening or reading the
                // legacy file moves on to the per-key file and finally to an empty store in the
                // catch below.
                try {
                    trace += "\nload keystorepk12 init : " + filenameKeyStoreKey;
                    KeyStore oldKeyStorePK12 = KeyStore.getInstance("PKCS12");

                    // The stream stays open until after the copy below, where fis is closed.
                    fis = context.openFileInput(filenameKeyStoreKey);
                    oldKeyStorePK12.load(fis,  "password".toCharArray());

                    Log.v("XCERT", "[PK12] LOAD OLD keystorePk12 : " + filenameKeyStoreKey);
                    trace += "\nload keystorepk12 finish";

                    // Premier certificat de l'ancien keystore
                    Enumeration<String> aliases = oldKeyStorePK12.aliases();
                    X509Certificate oldClientCertificate = null;
                    while (aliases.hasMoreElements()) {
                        String aliasName = aliases.nextElement();
                        Log.v("XCERT", "[PK12] OLD PK12 ------> " + aliasName);
                        if (aliasName.compareTo("key") == 0) continue;
                        oldClientCertificate = (X509Certificate) oldKeyStorePK12.getCertificate(aliasName);
                        break;
                    }

                    Log.v("XCERT", "[PK12] OLDCERTIF : " + oldClientCertificate);
                    if (oldClientCertificate == null) {
                        return;
                    }
                    trace += "\nold certif found";
                    Log.v("XCERT", "[PK12] oldCertif PK12 TROUVE");
                    String name = null; String prenom = null; String nom = null;
                    Log.w("XCERT", "[PK12] Nom client dans le certificat : " + oldClientCertificate.getSubjectDN().getName());
                    String[] dn = oldClientCertificate.getSubjectDN().getName().split(",");
                    for (int i = 0; i < dn.length; i++) {
                        String element = dn[i];
                        if (element.contains("CN=")) {
                            name = element;
                        }
                        if (element.contains("SURNAME=")) {
                            nom = element.replace("SURNAME=","");
                        }
                        if (element.contains("SN=")) {
                            nom = element.replace("SN=","");
                        }
                        if (element.contains("GIVENNAME=")) {
                            prenom = element.replace("GIVENNAME=","");
                        }
                        if (element.contains("GN=")) {
                            prenom = element.replace("GN=","");
                        }

                    }

                    Log.v("XCERT", "[PK12] prenom : " + prenom);
                    Log.v("XCERT", "[PK12] nom : " + nom);
                    Log.v("XCERT", "[PK12] name : " + name);

                    String name_replaced = name.replace("CN=", "");
                    Log.v("XCERT", "[PK12] name cn replaced : " + name_replaced);

                    String fullname = userSelected.prenom + " " + userSelected.nom;
                    trace += "\nfullName : " + fullname;

                    // Same name rule as in the migration branch above.
                    if ((prenom == null || nom == null)
                            ? !name_replaced.equalsIgnoreCase(fullname)
                            : !(String.valueOf(userSelected.prenom).toLowerCase().contains(prenom.trim().toLowerCase())
                                && String.valueOf(userSelected.nom).toLowerCase().contains(nom.trim().toLowerCase()))) {
                        return;
                    }
                    Log.v("XCERT", "[PK12] MATCH FULLNAME " + fullname);
                    trace += "\nmatch fullname";

                    try {
                        trace += "\nLoad keystorepk12 : " + filenameKeyStoreKey + cleTechnique;
                        Log.v("XCERT", " setCertificateEntry PK12 :  " + filenameKeyStoreKey + cleTechnique);
                        keystorePk12 = KeyStore.getInstance("PKCS12");

                        try {
                            Log.v("XCERT", "[PK12] Creation nouveau keystorepk12 : " + filenameKeyStoreKey + cleTechnique);
                            trace += "\ncopyfile init";
                            // Same copy step as the migration branch, from the legacy name to the
                            // per-key name.
                            CertifUtils.copyFile(context.getApplicationContext().getFilesDir() + "/", filenameKeyStoreKey, filenameKeyStoreKey + cleTechnique);
                            trace += "\ncopyfile finish";
                            Log.v("XCERT", "[PK12] Creation de : " + filenameKeyStoreKey + cleTechnique);
                            Log.v("XCERT", "[PK12] Nouveau keystorePK12 installé");

                            Log.v("XCERT", "[PK12] Chargement keystorePk12 : " + filenameKeyStoreKey + cleTechnique);

                            trace += "\nnew keystorepk12 installed";
                            trace += "\nload new keystorepk12 init";
                            keystorePk12 = KeyStore.getInstance("PKCS12");
                            keystorePk12.load(context.openFileInput(filenameKeyStoreKey + cleTechnique), "password".toCharArray());

                            trace += "\nload new keystorepk12 finish";
                            trace += "\ndelete old keystore init : " + filenameKeyStoreKey;
                            Log.v("XCERT", "[PK12] Suppression de l'ancien keystore : " + filenameKeyStoreKey);
                            Enumeration<String> aliases2 = oldKeyStorePK12.aliases();
                            while (aliases2.hasMoreElements()) {
                                String aliasName = aliases2.nextElement();
                                oldKeyStorePK12.deleteEntry(aliasName);
                                Log.v("XCERT", "[PK12] DELETE OLD PK12 ------> " + aliasName);
                            }

                            if (fis != null) {
                                fis.close();
                            }
                            trace += "\ndelete old keystore finish";
                            Log.v("XCERT", "[PK12] oldInput.close()");

                            // Sauvegarder les changements dans le keystore
                            FileOutputStream fos = context.openFileOutput(filenameKeyStore, Context.MODE_PRIVATE);
                            oldKeyStorePK12.store(fos, "password".toCharArray());
                            if (fos != null)
                                fos.close();
                            Log.v("XCERT", "[PK12] Suppression sauvegardé !");
                        } catch (Exception e) {
                            trace += "\nkeystorePk12 do not contain store";
                            Log.w("XCERT", "[PK12] keystorePk12 n'a pas store");
                            Log.w("XCERT", "[PK12] fullName Exception 1");

                            Log.v("XCERT", "[PK12] Load keystorePK12 par defaut (null)");
                            trace += "\nkeystorePk12 load default init ";
                            keystorePk12 = KeyStore.getInstance("PKCS12");
                            keystorePk12.load(null, "password".toCharArray());
                            trace += "\nkeystorePk12 load default finish ";
                            Splunk.log("CertificatManager-loadKeystorepk12", e, "erreur5==" + trace);
                        }
                    } catch (Exception e) {
                        Splunk.log("CertificatManager-loadKeystorepk12", e, "erreur6==" + trace);
                        Log.w("XCERT", "[PK12] fullName Exception 2");
                    }
                } catch (Exception e) {
                    // After logging, the per-key file is tried next; an empty store is the last
                    // resort.
                    Splunk.log("CertificatManager-loadKeystorepk12", e, "erreur7==" + trace);
                    Log.v("XCERT", "[PK12] On charge le keystore avec cletechnique");
                    try {
                        Log.v("CertificatManager", "[PK12] Chargement keystorePk12 : " + filenameKeyStoreKey + cleTechnique);
                        keystorePk12 = KeyStore.getInstance("PKCS12");
                        fis = context.openFileInput(filenameKeyStoreKey + cleTechnique);
                        keystorePk12.load(fis, "password".toCharArray());
                        if (fis != null)
                            fis.close();
                        Log.v("CertificatManager", "[PK12] Chargement keystorePk12 Fini !");
                    } catch (Exception e2) {
                        Splunk.log("CertificatManager-loadKeystorepk12", e, "erreur8==" + trace);
                        Log.w("XCERT", "[PK12] fullName Exception 2");
                        Log.v("CertificatManager", "[PK12] Chargement keystorePk12 par défaut");
                        keystorePk12.load(null, "password".toCharArray());
                    }
                }
            } else {
                // No key file and no matching user: an empty store, so nothing can be signed or
                // encrypted with a client key.
                Log.v("XCERT", "[PK12] LOAD KEYSTORE PAR DEFAUT (NULL)");
                keystorePk12 = KeyStore.getInstance("PKCS12");
                Log.v("XCERT", "[PK12]keystorePk12.load 'null'");
                keystorePk12.load(null, "password".toCharArray());
            }
        } catch (Exception e) {
            // Any unexpected failure ends with an attempt to start an empty store, so keystorePk12
            // is not left half-loaded.
            Splunk.log("CertificatManager-loadKeystorepk12", e, "erreur9==" + trace);
            try {
                Log.v("XCERT", "[PK12] LOAD KEYSTORE PAR DEFAUT (NULL)");
                keystorePk12 = KeyStore.getInstance("PKCS12");
                Log.v("XCERT", "[PK12]keystorePk12.load 'null'");
                keystorePk12.load(null, "password".toCharArray());
            } catch (Exception e2) {
                Splunk.log("CertificatManager-loadKeystorepk12", e2, "erreur10==" + trace);
            }
        }
    }

    /**
     * Récupère le certificat client
     */
    private void getClientCertificate(Map<String, String> hashParams, final Callback<String> callback) {
        Log.v("XCERT", "[METHOD] =====  getClientCertificate =====");
        // Posts the enrolment parameters to the prepare endpoint and hands the encrypted key file,
        // as base64 text, to the callback.
        String URL = getCertificatVialinkBaseURL() + URL_CLIENT_CERTIFICAT;
        BREDVolleyApiClient.getInstance().postStringRequest(URL, hashParams, new Callback<String>() {
            @Override
            public void success(String data) {
                if (data != null && !data.isEmpty()) {

                    try {
                        // Line breaks are removed before parsing, and again from codeRetour,
                        // messageErreur and the result.
                        data = data.trim().replaceAll("\n", "");
                        JSONTokener tokener = new JSONTokener(data);
                        JSONObject jsn_resultat = (JSONObject) tokener.nextValue();

                        // codeRetour is read as a string and converted below; a non-numeric value
                        // throws and gives -18.
                        String result = jsn_resultat.getString("codeRetour");
                        result = result.replaceAll("\n", "");

                        String errorMessage = null;
                        // The server message is optional and only used for codes without a
                        // specific message.
                        if (jsn_resultat.has("messageErreur")) {
                            errorMessage = jsn_resultat.getString("messageErreur");
                            errorMessage = errorMessage.replaceAll("\n", "");
                        }

                        // The name intReult is used as it stands.
                        int intReult = Integer.parseInt(result);
                        BREDError error;
                        switch (intReult) {
                            case 0:
                                // Only code 0 carries a result; the text is passed on unchanged
                                // for decodeAndSaveClientCertificate to decode.
                                String strValue = jsn_resultat.getString("result");
                                strValue = strValue.replaceAll("\n", "");
                                callback.success(strValue);
                                break;
                            case -1:
                                error = new BREDError("Authentification",
                                        "Une erreur est survenu pendant la validation de votre code.\n\nVérifiez s’il ne comporte pas d’erreur.\n\nSi le problème persiste, vous pouvez contacter un conseiller BRED Direct.",
                                        intReult);
                                callback.failure(error);
                                break;
                            case -2:
                                error = new BREDError("Authentification",
                                        "Le nombre de tentative d’activation est dépassé.\n\nMerci de réessayer ultérieurement.\n\nSi le problème persiste, vous pouvez contacter un conseiller BRED Direct.",
                                        intReult);
                                callback.failure(error);
                                break;
                            case -3:
                                String msgError = "Les informations d’activation semblent  incorrect.\n\nSi le problème persiste, vous pouvez contacter un conseiller " + "BRED Direct" + ".";
                                error = new BREDError("Authentification",
                                        msgError,
                                        intReult);
                                callback.failure(error);
                                break;
                            default: // Erreur qui n'a pas une gestion spécifique mais un message d'erreur tout de même.
                                // Unlisted codes show the server's message when present, otherwise
                                // a generic text, and always keep the numeric code.
                                if (errorMessage != null) {
                                    error = new BREDError("Échec de la demande",
                                            "Une erreur s’est produite pendant votre demande.\n\n" + errorMessage,
                                            intReult);
                                } else {
                                    error = new BREDError("Échec de la demande",
                                            "Une erreur s’est produite pendant votre demande.\n\nMerci de réessayer ultérieurement.\n\nSi le problème persiste, vous pouvez contacter un conseiller BRED Direct.",
                                            intReult);
                                }
                                callback.failure(error);
                                break;
                        }

                    } catch (Exception e) {
                        // Parse failures are logged remotely and reported as -18.
                        Splunk.log("certificatmanager-getClientCertificate", e);
                        BREDError error = new BREDError("Échec de la demande",
                                "Erreur dans la lecture des données.",
                                -18);
                        callback.failure(error);
                    }
                } else {
                    // An empty body gives 117, separate from unreadable content.
                    BREDError error = new BREDError("Échec de la demande",
                            "Problème durant l'installation du certificat. Veuillez réessayer ultérieurement.",
                            117);
                    callback.failure(error);
                }

            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    public static void getTokenAccess(String numContrat, String uuid, Context context, final Callback<BredSecure> callback) {
        // Downloads the public server certificate used to encrypt the token-access request.
        String URL = Config.getBaseURL() + "/rest/Authentication/auth/secure/public";
        BREDVolleyApiClient.getInstance().getRawData(URL, new Callback<Object[]>() {
            @Override
            public void success(Object[] data) {
                if (data != null) {
                    try {

                        // The raw bytes from the first result element are passed to
                        // getTokenAccessSecure; a null response calls neither callback method.
                        getTokenAccessSecure(numContrat, uuid, context, (byte[]) data[0], new Callback<BredSecure>() {
                            @Override
                            public void success(BredSecure data) {
                                callback.success(data);
                            }

                            @Override
                            public void failure(BREDError error) {
                                callback.failure(error);
                            }
                        });
                    } catch (Exception e) {

                    }
                }
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    public static void getTokenAccessSecure(final String numContrat, String uuid, Context context, byte[] data, final Callback<BredSecure> callback) {
        // The device id is refreshed from the current activity on every call and sent in clear as
        // deviceUuid.
        CertificatManager.generateIMEI(App.getCurrentActivity());
        String uuidDevice = CertificatManager.imei;
        HashMap<String, Object> hashParams = new HashMap<>();
        hashParams.put("deviceUuid", uuidDevice);
        hashParams.put("deviceName", Build.MODEL);

        try {
            // numContrat is used as the store key here, in the certificate alias and in the PKCS12
            // file name.
            loadKeyStore(context);
            loadKeyStorePK12(context, numContrat);
            // Only the per-key alias is accepted; without it the request is never sent and the
            // caller receives -20.
            String certifName = "CLIENT" + numContrat;
            Certificate clientCertificate = keyStore.getCertificate(certifName);
            // Parameters added below: sharedSecret, devicePublicKey, password, signature, an
            // optional token and securePublicKey.
            if (clientCertificate != null) {
                //génération de la clé symétrique
                KeyGenerator kgen = KeyGenerator.getInstance("AES");
                // A fresh 256-bit AES key protects every encrypted parameter of this request.
                kgen.init(256);
                SecretKey cleSymetrique = kgen.generateKey();
                SecretKeySpec secretKeySpec = new SecretKeySpec(cleSymetrique.getEncoded(), "AES");
                byte[] cleSymVal = cleSymetrique.getEncoded();

                //récuperation de la clé publique du sdc
                DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(data));
                // The server certificate is parsed from the downloaded bytes, not read from
                // keyStore, so this path does not depend on a stored SDC certificate.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate certSDC = (X509Certificate) cf.generateCertificate(dataStream);
                dataStream.close();
                PublicKey publicSDCKeyReference = certSDC.getPublicKey();

                //chiffrer clé symétrique avec clé public du sdc
                Cipher cipherCleSym = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                // RSA with PKCS#1 padding here, unlike the unpadded encryption used in
                // getCertifAuthToken.
                cipherCleSym.init(Cipher.ENCRYPT_MODE, publicSDCKeyReference);
                byte[] cleSymSDCCrypted = cipherCleSym.doFinal(cleSymVal);
                hashParams.put("sharedSecret", Base64.encodeBytes(cleSymSDCCrypted));

                //chiffrer le certificat client du device avec la clé symétrique
                Cipher cipherCertClient = Cipher.getInstance("AES");
                // The client certificate's DER bytes are AES-encrypted and sent as
                // devicePublicKey.
                cipherCertClient.init(Cipher.ENCRYPT_MODE, secretKeySpec);
                byte[] clientCertEncrypted = cipherCertClient.doFinal(clientCertificate.getEncoded());
                hashParams.put("devicePublicKey", Base64.encodeBytes(clientCertEncrypted));

                //chiffre la clé uuid avec la clé symétrique
                Cipher cipherUUID1 = Cipher.getInstance("AES");
                // A null uuid throws at getBytes and is reported as -19.
                cipherUUID1.init(Cipher.ENCRYPT_MODE, secretKeySpec);
                byte[] uuidEncrypted = cipherUUID1.doFinal(uuid.getBytes());
                hashParams.put("password", Base64.encodeBytes(uuidEncrypted));

                //signature de la clé symétrique
                Key key = keystorePk12.getKey("key", "password".toCharArray());
                // Signs the raw AES key bytes with SHA1withRSA using the "key" entry of the PKCS12
                // store, so that store must hold this key's private key.
                Signature sig = Signature.getInstance("SHA1withRSA");
                sig.initSign((PrivateKey) key);
                sig.update(cleSymetrique.getEncoded());
                byte[] mdSignature = sig.sign();
                hashParams.put("signature", Base64.encodeBytes(mdSignature));
                // The token from the last certificate authentication is sent only when one was
                // kept.
                if (tokenSaved != null) {
                    hashParams.put("token", tokenSaved);
                }

                //génération de la clé public/ privé dans l'android keystore
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        // The alias combines a fixed prefix with the contract number, giving one
                        // Android Keystore key pair per contract.
                        String keyAlias = "SymKey_" + numContrat;
                        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                        // The pair is limited to RSA encrypt and decrypt with SHA-256 digests and
                        // PKCS#1 padding; that needs API 23, checked above.
                        keyPairGenerator.initialize(new KeyGenParameterSpec.Builder(
                                keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                .setDigests(KeyProperties.DIGEST_SHA256)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                                .build());
                        KeyPair keyPair = keyPairGenerator.generateKeyPair();
                        PublicKey publicKey = keyPair.getPublic();

                        //chiffre la clé publique de l'android keystore
                        Cipher cipherSDC = Cipher.getInstance("AES");
                        cipherSDC.init(Cipher.ENCRYPT_MODE, secretKeySpec);
                        // Only the public half leaves the device, AES-encrypted as
                        // securePublicKey; the private half stays in the Android Keystore.
                        byte[] cleSymCrypted2 = cipherSDC.doFinal(publicKey.getEncoded());
                        hashParams.put("securePublicKey", Base64.encodeBytes(cleSymCrypted2));
                        String URL = Config.getBaseURL() + "/applications/SSO/generateTokenAccess";

                        // The response object's string form is parsed as JSON into the response
                        // model with Gson.
                        BREDVolleyApiClient.getInstance().post(URL, "generateTokenAccess", hashParams, new Callback() {
                            @Override
                            public void success(Object data) {
                                final Gson resp = new Gson();
                                // A null response throws here inside the callback, outside this
                                // method's catch blocks.
                                String val = data.toString();
                                BredSecure value = resp.fromJson(val, new TypeToken<BredSecure>() {
                                }.getType());
                                final String challenge = value.challenge;
                                final String token = value.token;
                                // The challenge and token are saved per contract before the caller
                                // is notified, so they are available when the callback runs.
                                CertifUtils.saveSecureCertif(challenge, numContrat, "challenge", context);
                                BiometricUtils.saveToken(numContrat, token, context);
                                User connectedUser = UserManager.getUser();
                                // The current user is updated and saved only when one exists; the
                                // callback succeeds either way.
                                if (connectedUser != null) {
                                    connectedUser.lightToken = token;
                                    connectedUser.isAuthentLight = true;
                                    connectedUser.displayFingerPrint = true;
                                    UserManager.saveCurrentUser(context, connectedUser);
                                }

                                callback.success(value);

                            }

                            @Override
                            public void failure(BREDError error) {
                                callback.failure(error);
                            }
                        });

                    } catch (NoSuchAlgorithmException e) {
                        // All three catches report the same -19, so the error shown does not say
                        // which step failed.
                        Splunk.log("certificamanger-getTokenAccessSecure", e);
                        callback.failure(new BREDError("Échec de la demande", "Erreur dans la récupération du certificat.", -19));
                    } catch (NoSuchProviderException e) {
                        Splunk.log("certificamanger-getTokenAccessSecure", e);
                        callback.failure(new BREDError("Échec de la demande", "Erreur dans la récupération du certificat.", -19));
                    } catch (Exception e) {
                        Splunk.log("certificamanger-getTokenAccessSecure", e);
                        callback.failure(new BREDError("Échec de la demande", "Erreur dans la récupération du certificat.", -19));
                    }

                } else {
                    // Devices below API 23 always receive -19 without any request being sent.
                    callback.failure(new BREDError("Échec de la demande", "Erreur dans la récupération du certificat.", -19));
                }


            } else {
                // A missing client certificate gives -20 before any cryptographic work is done.
                callback.failure(new BREDError("Échec de la demande", "BREDSecure" + " non installé.", -20));
            }


        } catch (Exception e) {
            // Failures while loading stores, parsing the certificate or encrypting are reported as
            // -19.
            Splunk.log("certificamanger-getTokenAccessSecure", e);
            callback.failure(new BREDError("Échec de la demande", "Erreur dans la récupération du certificat.", -19));
        }

    }

    /**
     * Récupère l'identifiant de l'appareil (ANDROID_ID)
     */
    public static void generateIMEI(Context context){
        // A null context leaves imei unchanged, possibly null; otherwise it is overwritten with
        // the current ANDROID_ID.
        if (context != null) {
            String uuid = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);

            // Settings.Secure.getString may return null, and that null is stored as well.
            imei = uuid;
        }
    }

}
