package fr.galsavio.fr.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.R;
import fr.galsavio.fr.ScreenDriver;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.UserManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.File;

/** The settings (drawer "Voir mon profil"): access, options and personal data tabs, each row's job. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class PreferenceJobTest {

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    /**
     * The nickname is used to log in on the wiped device; NEW_PASSWORD is changed back in the
     * finally block.
     */
    private static final String NICKNAME = "claire.martin75", NEW_PASSWORD = "24681357";

    /** The app as on a device it was never used on: what it saved is gone. */
    private static void otherDevice() {
        Application app = RuntimeEnvironment.getApplication();
        // Each preferences file's name, without ".xml", is the name getSharedPreferences takes,
        // and mode 0 is private.
        for (String prefs : new File(app.getDataDir(), "shared_prefs").list()) {
            // commit() writes at once, so the next launch finds the preferences already empty.
            app.getSharedPreferences(prefs.replace(".xml", ""), 0).edit().clear().commit();
        }
    }

    /** Back to the home, where the app's answers settle. */
    private static void leave(ScreenDriver d) {
        // At most four backs: the assertion below then fails with the screen shown if the home was
        // not reached.
        for (int i = 0; i < 4 && !JobTest.on(d, "MainActivity"); i++) {
            d.step("back");
        }
        assertTrue(JobTest.screen(d), JobTest.on(d, "MainActivity"));
        d.step("wait");
    }

    /**
     * Fills both fields and waits for the bank's answer; the caller checks the message.
     */
    private static void changePassword(ScreenDriver d, String old, String nouveau) {
        d.step("type oldPasswordEditText " + old);
        d.step("type newPasswordEditText " + nouveau);
        d.step("click changePasswordButton");
        d.step("wait");
    }

    @Test
    public void accessTabDevicesQuickBalanceFingerprintNicknameAndPassword() {
        ScreenDriver d = JobTest.login();
        // The device has a fingerprint reader.
        Application app = RuntimeEnvironment.getApplication();
        ((ShadowFingerprintManager) Shadow.extract(app.getSystemService(FingerprintManager.class))).setIsHardwareDetected(true);
        // The reader is declared both to the fingerprint manager and as a package feature.
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        // The finally block puts the login and password back even when an assertion fails, since
        // later tests log in with them.
        try {
            JobTest.open(d, "Voir mon profil", "Gérer mes accès");
            assertTrue(JobTest.on(d, "PreferenceActivity"));

            // Trusted devices: listed with their expiry, one revoked, an expired one renewed.
            d.step("click buttonCell in Mes appareils de confiance");
            String list = JobTest.screen(d);
            assertTrue(list, list.contains("PC du bureau") && list.contains("Tablette du salon") && list.contains("Expiré le"));
            d.step("click PC du bureau");
            d.step("click Révoquer");
            d.step("wait");
            assertFalse(JobTest.screen(d), JobTest.screen(d).contains("PC du bureau"));
            d.step("click Tablette du salon");
            d.step("click Renouveler");
            d.step("wait");
            list = JobTest.screen(d);
            assertTrue(list, list.contains("Tablette du salon") && list.contains("Expire le") && !list.contains("Expiré le"));
            d.step("back");

            // The quick-balance row leads to the choice of the account (made in LoginJobTest; once the bank holds a
            // quick-balance token for the space, the app lists no account there).
            d.step("click button in Coup d'oeil");
            assertTrue(JobTest.on(d, "AccountVisualActivity"));
            // The introduction appears only on some devices, so the button is clicked only when it
            // is on screen.
            if (JobTest.screen(d).contains("[#validButton]")) {
                d.step("click validButton"); // its introduction, shown once on a device where the login did not offer it
            }
            d.step("click cancelButton");
            assertTrue(JobTest.on(d, "PreferenceActivity"));

            // Fingerprint login: the server gives a light login token.
            d.step("click switchButton in Reconnaissance par empreinte");
            d.step("wait");
            assertTrue(JobTest.screen(d), JobTest.screen(d).contains("avec l'empreinte biométrique"));
            assertNotNull(UserManager.getUser().lightToken);
            assertTrue(UserManager.getUser().isAuthentLight);

            // The nickname needs a letter.
            d.step("click buttonCell in Pseudonyme");
            d.step("type nickameEditText 123456789");
            d.step("click validButton");
            d.step("wait");
            assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Le pseudonyme doit contenir au moins une lettre."));
            d.step("click OK");
            d.step("type nickameEditText " + NICKNAME);
            d.step("click validButton");
            d.step("wait");
            assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre pseudonyme est enregistré"));
            d.step("back");

            // The password: a wrong old one is refused (not a login: it does not count towards the lockout).
            d.step("click buttonCell in Mot de passe");
            // A wrong old password must be refused before the real change below.
            changePassword(d, "11112222", NEW_PASSWORD);
            assertTrue(JobTest.screen(d), JobTest.screen(d).contains("L'ancien mot de passe est erroné."));
            d.step("click OK");
            changePassword(d, JobTest.PASSWORD, NEW_PASSWORD);
            assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre demande a bien été prise en compte."));
            d.step("click OK");
            leave(d);

            // On a device that never saw the customer, the nickname and the new password log in.
            otherDevice();
            // A fresh driver launches the app anew on the wiped data.
            d = new ScreenDriver(null);
            d.launch(app);
            d.step("type loginEditText " + NICKNAME);
            d.step("click changeLoginButton");
            d.step("type passwordEditText " + NEW_PASSWORD);
            d.step("click validButton");
            d.step("wait");
            // The device has a fingerprint reader: its use is offered first.
            assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Activer l'empreinte biométrique"));
            d.step("click nextButton");
            d.step("wait");
            // Either screen is accepted: the quick-balance account choice may come before the
            // home.
            assertTrue(JobTest.screen(d), JobTest.on(d, "MainActivity") || JobTest.on(d, "AccountVisualActivity"));
        } finally {
            // Back to the customer's own number and password, in the session of the last login.
            Callback<Boolean> done = new Callback<Boolean>() {
                @Override
                public void success(Boolean result) {
                }

                @Override
                public void failure(BREDError error) {
                }
            };
            // The old password here is NEW_PASSWORD, the one the change above set.
            new UserManager().changePassword(NEW_PASSWORD, JobTest.PASSWORD, done);
            new UserManager().changeLoginIdentifier(JobTest.LOGIN, done);
            // Lets both requests finish before the next test logs in.
            d.step("wait");
        }
    }

    @Test
    public void optionsAndPersonalDataTabs() {
        ScreenDriver d = JobTest.login();
        // Options: the budget mode, then the e-statements cancelled (asked, then made).
        JobTest.open(d, "Voir mon profil", "Gérer mes options");
        // The subscription date shows only while the e-statements are subscribed, so its absence
        // below proves the cancellation.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("souscrit le 15/03/2021"));
        d.step("click radioButtonDetailedCatego in Catégorisation détaillée");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("La gestion détaillée de mon budget est désormais activée."));
        // Back to simple mode after checking the detailed one.
        d.step("click radioButtonSimpleCatego in Catégorisation simple");
        d.step("click switchButton in e-Relevés");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Souhaitez-vous réellement résilier l'option des e-Relevés ?"));
        d.step("click Oui");
        d.step("wait");
        d.step("click OK");
        d.step("wait");
        String options = JobTest.screen(d);
        assertTrue(options, options.contains("En instance de clôture") && !options.contains("souscrit le 15/03/2021"));

        // Personal data: a wrong e-mail is refused, a good one shows.
        leave(d);
        JobTest.open(d, "Mes informations / Mon conseiller");
        d.step("click button in E-mail personnel");
        // An address with no dot after the "@" must be refused before any request.
        d.step("type mailPro claire@atelier");
        d.step("click confirmButton");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Le format de l'email est erroné"));
        d.step("type mailPro claire.martin@ateliersdunord.example");
        d.step("click confirmButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("E-mail professionnel") && JobTest.screen(d).contains("claire.martin@ateliersdunord.example"));

        // The contact consents: one given here is kept.
        d.step("scroll Utilisation de mes données");
        d.step("click button in Utilisation de mes données");
        d.step("wait");
        d.step("click onButton in Sms");
        d.step("click Fermer");
        leave(d);

        // The consents again, as the personal space's campaign opens them (PARAM_DATA) when the customer comes back to
        // that space: the personal data sheet comes first.
        JobTest.loginAgain(d);
        JobTest.space(d, "Mon espace Immobilier");
        JobTest.space(d, "Mes comptes personnels");
        d.step("click Vos données, vos choix : revoyez vos consentements.");
        d.step("click Fermer");
        // Sms keeps the "yes" given above; Téléphone has no choice yet, so it reads null.
        assertEquals(Boolean.TRUE, consent("Sms"));
        assertEquals(Boolean.TRUE, consent("Courrier postal"));
        assertEquals(null, consent("Téléphone"));
        d.step("click Fermer");
    }

    /** The choice shown for a consent row of the open sheet: true yes, false no, null none yet. */
    private static Boolean consent(String row) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View text = dialog.isShowing() ? shown(dialog.getWindow().getDecorView(), row) : null;
            if (text != null) {
                RadioGroup group = ((View) text.getParent()).findViewById(R.id.radioGroupItem);
                int checked = group.getCheckedRadioButtonId();
                // With no radio button checked, the id is neither on nor off, and the result is
                // null.
                return checked == R.id.onButton ? Boolean.TRUE : checked == R.id.offButton ? Boolean.FALSE : null;
            }
        }
        throw new AssertionError("no consent row " + row);
    }

    /**
     * Depth first; the first visible TextView whose whole text equals the given text wins, so a
     * mere substring does not match.
     */
    private static View shown(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        // A view that is not a group ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
