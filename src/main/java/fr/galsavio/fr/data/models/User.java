/*
 * User holds one customer's profile data and per-customer feature switches as public fields. Most
 * fields carry @Expose, so a Gson instance built with excludeFieldsWithoutExposeAnnotation writes
 * and reads only those, while Java serialization through Serializable still covers every
 * non-static, non-transient field. An instance is filled either from an AuthentificationUser
 * (constructor or first updateUser overload) or by copying a chosen subset of fields from another
 * User (second overload). Fields that neither overload copies keep their local value across
 * refreshes. Both update paths route the contract number through setNumeroContratIpab, which
 * normalises its "B0001" prefix.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsurance;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceContract;
import fr.galsavio.fr.data.models.Menu.MainMenu;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class User implements Serializable {

    /**
     * Java serialization checks this value when reading stored instances, so changing it makes
     * previously serialized User objects fail to deserialize.
     */
    public static final long serialVersionUID = 1L;
    public String otpSMS;
    @Expose
    public String uuidOtp;
    @Expose
    public String sharedSecret;
    @Expose
    public String allInOneBankSelection;
    @Expose
    public boolean motDePasseSynchronise;
    public boolean premiereConnexion;
    @Expose
    public String installationId;
    /**
     * Boxed Boolean, so it can be null as well as true or false; updateUser(User) copies null
     * through unchanged, and unboxing it in a condition would throw NullPointerException.
     */
    @Expose
    public Boolean bred;
    @Expose
    public Boolean b2p;
    @Expose
    public boolean oldUser = false;
    @Expose
    public boolean authentLightAlreadyAsk = false;
    @Expose
    public boolean isNewCatego = false;
    /**
     * Starts at 1 rather than the int default 0; updateUser(User) overwrites it with the source's
     * value, including a source that still holds 1.
     */
    @Expose
    public int stateCategorisation = 1;
    @Expose
    public boolean isAuthentLight = false;
    @Expose
    public boolean isAuthentLightConnection = false;
    @Expose
    public boolean clientARencontrer = false;
    @Expose
    public boolean activationInstantPayment = false;
    @Expose
    public boolean tutoSeen = false;
    @Expose
    public boolean activationCarteOnHomePage = false;
    @Expose
    public boolean activationModeSecret = false;
    /**
     * Not copied by either updateUser overload, so this counter-like state survives a refresh from
     * another User.
     */
    @Expose
    public int stateSecretMode = 0;
    @Expose
    public boolean optionCoffre;
    @Expose
    public boolean optionEflash;
    @Expose
    public boolean reattributionMotDePasse;
    @Expose
    public int accountPreferedPresentation;
    @Expose
    public boolean collapseOperation;
    @Expose
    public String login;
    @Expose
    public String civilite;
    @Expose
    public String nom;
    @Expose
    public String prenom;
    public String hiddenPhoneNumber;
    public String hiddenLandlinePhoneNumber;
    @Expose
    public String id;
    @Expose
    public String adresse;
    @Expose
    public String codePostal;
    @Expose
    public String ville;
    @Expose
    public String pays;
    /**
     * Written through setNumeroContratIpab by both update paths, so after those paths it carries
     * the "B0001" text whenever a non-null value was supplied.
     */
    @Expose
    public String numeroContratIpab;
    @Expose
    public String hourLastConnexion;
    @Expose
    public boolean displayFingerPrint;
    @Expose
    public boolean chat;
    @Expose
    public Boolean eagence;
    @Expose
    public boolean mandataire;
    @Expose
    public Boolean tutelle;
    @Expose
    public String cleTechnique;
    @Expose
    public String univers;
    @Expose
    public String universKey;
    /**
     * updateUser(User) assigns the source's list reference, so the two User objects then share one
     * list and a change through either is seen by both.
     */
    @Expose
    public ArrayList<Univers> otherUnivers;
    @Expose
    public String lastConnexion;
    @Expose
    public Boolean mixte;
    @Expose
    public String emailPerso;
    @Expose
    public String emailPro;
    @Expose
    public String dateNaissance;
    @Expose
    public boolean mineur;
    @Expose
    public Boolean jeune;
    @Expose
    public String preferedCreditAccountNumber;
    @Expose
    public String preferedDebitAccountNumber;
    @Expose
    public ArrayList<MainMenu> menus;

    /**
     * Defaults to true and is never copied by updateUser, so it only changes when other code
     * assigns it.
     */
    @Expose
    public boolean firstUse = true;
    @Expose
    public boolean commentaire;
    /**
     * Starts as an empty list, but updateUser(User) replaces it with the source's reference, which
     * can be null if the source's field was null.
     */
    @Expose
    public List<Agent> agents = new ArrayList<Agent>();
    @Expose
    public Boolean resiliationCoffre;
    @Expose
    public boolean campagneCrmActive;
    @Expose
    public boolean tagCrmMobileActive;
    @Expose
    public boolean augmentCapitalActive2016;
    @Expose
    public boolean lineBourseMobile;
    @Expose
    public boolean campagneCrmMobileActive;
    @Expose
    public boolean mineurAutoriseVirement;
    /**
     * No initializer, so it stays null until updateUser(User) copies a value in.
     */
    @Expose
    public List<PendingValidation> authentificationInfosList;
    @Expose
    public boolean listAllowed;
    @Expose
    public boolean defaultList;
    @Expose
    public boolean hasDefaultList;
    @Expose
    public String listSelectedId;
    @Expose
    public String listSelected;
    @Expose
    public boolean activationAgreagator;
    @Expose
    public boolean activationCagnotteConnectee;
    @Expose
    public boolean activationCagnotteConnecteeOnAccount;
    @Expose
    public boolean bredConnectVadActivee;
    @Expose
    public boolean activationGeoblocking;
    @Expose
    public String lightToken;
    @Expose
    public boolean bredConnect;
    @Expose
    public boolean activationSouscriptionPELNOE;
    @Expose
    public boolean activationVirementPELNOE;
    @Expose
    public boolean activationSouscriptionPELNonNoe;
    @Expose
    public boolean activationVirementDon;
    @Expose
    public boolean augmentCapitalActive2017;
    @Expose
    public boolean augmentCapitalVADActive2017;
    @Expose
    public boolean contratNewVAD;
    @Expose
    public boolean activationCommandeDeFonds;
    @Expose
    public boolean activationCommFondLivrDomicile;
    @Expose
    public boolean activationPlafondRetraitCarte;
    @Expose
    public boolean activationBREDSecure;
    @Expose
    public boolean activationOldProfil;
    /**
     * The identifier contains a non-ASCII letter, so the source must be compiled with an encoding
     * that reads it correctly; updateUser(User) copies it under the same name.
     */
    @Expose
    public boolean activationUpdateCoordonnée;
    /**
     * Copied by reference in updateUser(User), so later changes to that object are visible through
     * both users.
     */
    @Expose
    public BredSecure bredsecure;
    @Expose
    public boolean activateConvertionBREDSecure = false;
    @Expose
    public boolean laterActivationBREDSecure = false;
    @Expose
    public boolean laterActivationNotification = false;
    @Expose
    public boolean laterActivationTouchID = false;
    @Expose
    public boolean activationPictoFontAwesome = false;

    @Expose
    public boolean activationBoutonConfirmationEmail;
    @Expose
    public boolean activationModuleFlux;
    @Expose
    public boolean activationChatAccountPage;
    @Expose
    public boolean activationMeeting;
    @Expose
    public boolean activationMeetingIndicator;
    /**
     * Of this group, activationTrustedDeviceCampaign and activationModalTrustedDeviceCampaign are
     * not copied by updateUser(User); the others are.
     */
    @Expose public boolean activationMessageriePopup = false;
    @Expose public boolean activationWhatsApp = false;
    @Expose public boolean activationDSP2Message = false;
    @Expose public boolean activationAccountsAccess = false;
    @Expose public boolean activationTrustedDeviceCampaign = false;
    @Expose public boolean activationTrustedDevice = false;
    @Expose public boolean activationModalTrustedDeviceCampaign = false;
    @Expose public boolean activationInstantAccounting = false;

    @Expose public boolean augmentCapitalActive2018;
    @Expose public boolean augmentCapitalActive2019;
    @Expose public boolean augmentCapitalActive2021;
    @Expose public boolean augmentCapitalActive2022;
    @Expose public int choixSituation;
    /**
     * Not copied by updateUser(User), so the count stays local to this instance.
     */
    @Expose public int biometricPropositionCounter = 0;
    @Expose public boolean activationCartesMineurs = false;
    @Expose public boolean activationPlafondCarteLot2Pro = false;
    @Expose public boolean activationPointsCaden = false;
    @Expose public boolean activationPaylib = false;
    @Expose public boolean activationLinkOTP = false;
    @Expose public boolean activationPopin = false;

    /**
     * These three flags are not copied by either update path, so a refresh does not reset them.
     */
    @Expose public boolean notificationActivationAlreadyAsk = false;
    @Expose public boolean newIdentifierAlreadyAsk = false;
    @Expose public boolean newPasswordAlreadyAsk = false;

    @Expose public boolean activationMoneypitch = false;
    @Expose public boolean forceSynchroniseMotDePasse = false;
    @Expose public boolean activationInstantPaymentTarif = false;
    @Expose public boolean activationGeolocalisation = false;
    @Expose public boolean activationMeetingSafe = false;
    @Expose public boolean activationMoneyOrderWeight = false;
    @Expose public boolean activationP3F = false;
    @Expose public boolean activationGenerationQRCode = false;
    @Expose public boolean activationPaymentQRCode = false;

    /**
     * showGlobal and gestionCarte are not copied by updateUser(User), but showGeolocation is.
     */
    @Expose public boolean showGlobal = true;
    @Expose public boolean gestionCarte = false;
    @Expose public boolean showGeolocation = false;

    @Expose public static LifeInsuranceContract lifeInsuranceContractSelected;
    @Expose public static LifeInsurance lifeInsuranceSelected;
    @Expose public boolean activationRdvVisio = false;
    @Expose public static Account prelevementAccountSelected;
    @Expose public boolean activationAutorisationDecouvert = false;
    @Expose public boolean activationRecurrenceCategorisation = false;
    @Expose public boolean activationSimulateurPro = false;

    public Poste posteRef;

    /**
     * A no-argument constructor lets Gson create instances through it, so the field initializers
     * above (for example firstUse = true) run before JSON values are applied.
     */
    public User() {
    }

    /**
     * Fields that updateUser(AuthentificationUser) does not set keep their initializer defaults; a
     * null argument throws NullPointerException on the first field read.
     */
    public User(AuthentificationUser user) {
        updateUser(user);
    }

    /**
     * Copies ten fields from the authentication response. Assignments run in order, so if
     * user.cleTechnique is null the trim throws NullPointerException after the nine earlier fields
     * have already changed.
     */
    public void updateUser(AuthentificationUser user) {
        nom = user.nom;
        prenom = user.prenom;
        civilite = user.civilite;
        bredConnect = user.bredConnect;
        motDePasseSynchronise = user.motDePasseSynchronise;
        premiereConnexion = user.premiereConnexion;
        mandataire = user.mandataire;
        // A null contract number leaves the current value in place, because the setter ignores
        // null.
        setNumeroContratIpab(user.numeroContratIpab);
        tutelle = user.tutelle;
        cleTechnique = user.cleTechnique.trim();
    }

    /**
     * Refreshes this user from another User: names are upper-cased and the remaining listed
     * fields, objects and lists included, are assigned by reference. If user.nom is null nothing
     * has changed yet when the exception is thrown; if a later null causes the throw, earlier
     * fields are already overwritten.
     */
    public void updateUser(User user) {
        // Upper-casing uses the device's default locale, so results differ by locale; under a
        // Turkish locale "i" becomes a dotted capital İ rather than "I".
        this.nom = user.nom.toUpperCase(Locale.getDefault());
        this.prenom = user.prenom.toUpperCase(Locale.getDefault());
        this.civilite = user.civilite;
        this.lastConnexion = user.lastConnexion;
        this.univers = user.univers;
        this.universKey = user.universKey;
        this.mixte = user.mixte;
        this.hourLastConnexion = user.hourLastConnexion;
        this.id = user.id;
        this.bred = user.bred;
        this.b2p = user.b2p;
        this.mineur = user.mineur;
        this.jeune = user.jeune;
        this.dateNaissance = user.dateNaissance;
        this.adresse = user.adresse;
        this.codePostal = user.codePostal;
        this.ville = user.ville;
        this.pays = user.pays;
        this.emailPerso = user.emailPerso;
        this.emailPro = user.emailPro;
        this.commentaire = user.commentaire;
        this.chat = user.chat;
        this.eagence = user.eagence;
        this.agents = user.agents;
        this.resiliationCoffre = user.resiliationCoffre;
        this.campagneCrmActive = user.campagneCrmActive;
        this.campagneCrmMobileActive = user.campagneCrmMobileActive;
        this.augmentCapitalActive2016 = user.augmentCapitalActive2016;
        this.lineBourseMobile = user.lineBourseMobile;
        this.mineurAutoriseVirement = user.mineurAutoriseVirement;
        this.optionCoffre = user.optionCoffre;
        this.optionEflash = user.optionEflash;

        // As in the other overload, cleTechnique is trimmed, so a null value throws
        // NullPointerException here after every assignment above has taken effect.
        this.mandataire = user.mandataire;
        this.setNumeroContratIpab(user.numeroContratIpab);
        this.tutelle = user.tutelle;
        this.cleTechnique = user.cleTechnique.trim();
        this.authentificationInfosList = user.authentificationInfosList;
        this.listAllowed = user.listAllowed;
        this.defaultList = user.defaultList;
        this.listSelected = user.listSelected;
        this.listSelectedId = user.listSelectedId;
        this.hasDefaultList = user.hasDefaultList;
        this.activationAgreagator = user.activationAgreagator;
        this.bredConnectVadActivee = user.bredConnectVadActivee;
        this.activationCagnotteConnectee = user.activationCagnotteConnectee;
        this.activationCagnotteConnecteeOnAccount = user.activationCagnotteConnecteeOnAccount;
        this.activationGeoblocking = user.activationGeoblocking;
        this.tagCrmMobileActive = user.tagCrmMobileActive;
        this.lightToken = user.lightToken;
        this.activationSouscriptionPELNOE = user.activationSouscriptionPELNOE;
        this.activationVirementPELNOE = user.activationVirementPELNOE;
        this.activationSouscriptionPELNonNoe = user.activationSouscriptionPELNonNoe;
        this.displayFingerPrint = user.displayFingerPrint;
        this.activationVirementDon = user.activationVirementDon;
        this.augmentCapitalActive2017 = user.augmentCapitalActive2017;
        this.augmentCapitalVADActive2017 = user.augmentCapitalVADActive2017;
        this.contratNewVAD = user.contratNewVAD;
        this.activationCommandeDeFonds = user.activationCommandeDeFonds;
        this.activationCommFondLivrDomicile = user.activationCommFondLivrDomicile;
        this.activationPlafondRetraitCarte = user.activationPlafondRetraitCarte;
        this.reattributionMotDePasse = user.reattributionMotDePasse;
        this.activationBoutonConfirmationEmail = user.activationBoutonConfirmationEmail;
        this.activationModuleFlux = user.activationModuleFlux;
        this.activationChatAccountPage = user.activationChatAccountPage;
        this.activationMeeting = user.activationMeeting;
        this.activationMeetingIndicator = user.activationMeetingIndicator;
        this.augmentCapitalActive2018 = user.augmentCapitalActive2018;
        this.augmentCapitalActive2019 = user.augmentCapitalActive2019;
        this.augmentCapitalActive2021 = user.augmentCapitalActive2021;
        this.augmentCapitalActive2022 = user.augmentCapitalActive2022;
        this.choixSituation = user.choixSituation;
        this.stateCategorisation = user.stateCategorisation;
        this.isAuthentLight = user.isAuthentLight;
        this.activationCarteOnHomePage = user.activationCarteOnHomePage;
        this.activationModeSecret = user.activationModeSecret;
        this.clientARencontrer = user.clientARencontrer;
        this.activationInstantPayment = user.activationInstantPayment;
        this.activationOldProfil = user.activationOldProfil;
        this.bredsecure = user.bredsecure;
        this.activateConvertionBREDSecure = user.activateConvertionBREDSecure;
        this.laterActivationBREDSecure = user.laterActivationBREDSecure;
        this.laterActivationNotification = user.laterActivationNotification;
        this.laterActivationTouchID = user.laterActivationTouchID;
        this.activationPictoFontAwesome = user.activationPictoFontAwesome;
        this.activationWhatsApp = user.activationWhatsApp;
        this.activationDSP2Message = user.activationDSP2Message;
        this.activationAccountsAccess = user.activationAccountsAccess;
        this.activationMessageriePopup = user.activationMessageriePopup;
        this.forceSynchroniseMotDePasse = user.forceSynchroniseMotDePasse;
        this.activationTrustedDevice = user.activationTrustedDevice;
        this.activationInstantAccounting = user.activationInstantAccounting;
        this.activationCartesMineurs = user.activationCartesMineurs;
        this.activationPlafondCarteLot2Pro = user.activationPlafondCarteLot2Pro;
        this.activationPointsCaden = user.activationPointsCaden;
        this.activationLinkOTP = user.activationLinkOTP;
        this.activationPopin = user.activationPopin;
        this.motDePasseSynchronise = user.motDePasseSynchronise;
        this.forceSynchroniseMotDePasse = user.forceSynchroniseMotDePasse;
        this.activationMoneypitch = user.activationMoneypitch;
        this.activationInstantPaymentTarif = user.activationInstantPaymentTarif;
        this.activationAutorisationDecouvert = user.activationAutorisationDecouvert;
        this.activationPaylib = user.activationPaylib;
        this.activationGeolocalisation = user.activationGeolocalisation;
        this.activationMeetingSafe = user.activationMeetingSafe;
        this.activationMoneyOrderWeight = user.activationMoneyOrderWeight;
        this.activationP3F = user.activationP3F;
        this.activationGenerationQRCode = user.activationGenerationQRCode;
        this.activationPaymentQRCode = user.activationPaymentQRCode;
        this.showGeolocation = user.showGeolocation;
        // otherUnivers and menus are shared references with the source, as are agents and
        // authentificationInfosList earlier.
        this.otherUnivers = user.otherUnivers;
        this.activationUpdateCoordonnée = user.activationUpdateCoordonnée;
        this.activationRdvVisio = user.activationRdvVisio;
        this.activationRecurrenceCategorisation = user.activationRecurrenceCategorisation;
        this.activationSimulateurPro = user.activationSimulateurPro;
        this.menus = user.menus;
    }

    /**
     * Adds the "B0001" text only when it does not already appear anywhere in the value. For
     * example, "12345" becomes "B000112345", while "B000112345" and "99B00017" stay unchanged
     * because contains matches anywhere, not only at the start. A null argument leaves
     * numeroContratIpab untouched.
     */
    public void setNumeroContratIpab(String ipabContractNumber) {
        if (ipabContractNumber != null) {
            numeroContratIpab = !ipabContractNumber.contains("B0001") ? "B0001" + ipabContractNumber : ipabContractNumber;
        }
    }
}
