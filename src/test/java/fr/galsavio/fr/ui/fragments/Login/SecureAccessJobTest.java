package fr.galsavio.fr.ui.fragments.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.R;
import fr.galsavio.fr.ScreenDriver;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import server.Phone;

/**
 * The secure access: its activation by texted code, by WhatsApp or by link, the skip offers, and
 * the eCode the certificate then makes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class SecureAccessJobTest {

    private ScreenDriver d;

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    @After
    public void logOut() {
        JobTest.logOut(d);
    }

    /** From the home to the secure access's activation, where the bank texts a code to the customer's phone. */
    private void askForTheCode() {
        JobTest.open(d, "Voir mon profil");
        d.step("scroll Gérer mes accès");
        d.step("click Gérer mes accès");
        d.step("wait");
        d.step("click Activer votre accès sécurisé");
        d.step("wait");
        d.step("click validButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Je saisis le code reçu par SMS"));
    }

    /** A code other than the one the bank sent is typed on the code's screen: refused, the error acknowledged. */
    private void aWrongCodeIsRefused() {
        // 000000, or 111111 when that was the code sent, so the typed code always differs from the
        // sent one.
        d.step("type codeEditText " + (Phone.lastCode().equals("000000") ? "111111" : "000000"));
        d.step("click validButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Une erreur est survenu pendant la validation de votre code."));
        d.step("click OK");
    }

    /** "Passer cette étape" leaves the access for later: back on the accesses, not subscribed; back to the app. */
    private void leaveItForLater() {
        d.step("click Passer cette étape");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.on(d, "PreferenceActivity") && JobTest.screen(d).contains("Accès sécurisé\nnon souscrit"));
        d.step("back");
        d.step("wait");
    }

    /** The e-code as a web site checks it with the bank, in the app's session: the envelope's code. */
    private static String checkedByTheBank(String ecode) throws IOException {
        // The bank's URL comes from the system property that the tests' server setup provides.
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("bank.server.url")
                + "/transactionnel/services/applications/authenticationstrong/easy/otp/check").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = http.getOutputStream()) {
            out.write(("otp=" + ecode).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStreamReader in = new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)) {
            // The bank answers with JSON whose erreur.code is "0" for an accepted code and "-1"
            // for a refused one, as the assertions below expect.
            return JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("erreur").get("code").getAsString();
        }
    }

    @Test
    public void enrolmentWithTheTextedCodeThenCertificateLoginMakesAnEcodeTheBankAccepts() throws IOException {
        d = JobTest.login();
        askForTheCode();
        d.step("type codeEditText " + Phone.lastCode());
        d.step("click validButton");
        d.step("wait");
        // Either text would mean the code was refused.
        assertFalse(JobTest.screen(d), JobTest.screen(d).contains("Échec de la demande") || JobTest.screen(d).contains("invalide"));
        d.step("click nextButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.on(d, "PreferenceActivity") && JobTest.screen(d).contains("Accès sécurisé\nSouscrit le "));
        d.step("back");
        d.step("wait");
        // Logged out, the customer logs in again: the password now goes through the device's certificate.
        JobTest.logOut(d);
        // The first space in the list is the one just logged out of.
        RecyclerView spaces = d.top().findViewById(R.id.recyclerviewUser);
        spaces.getChildAt(0).findViewById(R.id.connectionButton).performClick();
        d.step("wait");
        // The password is typed digit by digit on the on-screen keypad.
        for (char digit : JobTest.PASSWORD.toCharArray()) {
            d.click(String.valueOf(digit));
        }
        d.step("click OK");
        d.step("wait");
        // A certificate user is offered the notifications first.
        d.step("click nextButton");
        d.step("wait");
        // Present only on some logins; its cancel leads to the home.
        if (JobTest.on(d, "AccountVisualActivity")) {
            d.step("click cancelButton");
            d.step("wait");
        }
        JobTest.open(d, "Découvrir les autres services", "Générer un eCode");
        // The page asks the bank's time a second after opening, then makes the code: a wait settles sooner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        d.step("wait");
        String ecode = ((TextView) d.top().findViewById(R.id.generatedEcodeEditText)).getText().toString();
        // A 2 followed by six uppercase hexadecimal digits.
        assertTrue(JobTest.screen(d), ecode.matches("2[0-9A-F]{6}"));
        assertEquals("0", checkedByTheBank(ecode));
        // A code sure to differ from the generated one: 2000ABC is checked as 2111111, any other
        // as 2000000.
        assertEquals("-1", checkedByTheBank(ecode.startsWith("2000") ? "2111111" : "2000000"));
        // The access shows as activated; revoking the phone among the trusted devices ends it.
        JobTest.open(d, "Voir mon profil");
        d.step("scroll Gérer mes accès");
        d.step("click Gérer mes accès");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Activé le "));
        d.step("click buttonCell in Mes appareils de confiance");
        d.step("wait");
        // The test device appears among the trusted devices under this name.
        d.step("click robolectric");
        d.step("click Révoquer");
        d.step("wait");
        assertFalse(JobTest.screen(d), JobTest.screen(d).contains("robolectric"));
        // The same eCode, accepted before, is refused once the device is revoked.
        assertEquals("-1", checkedByTheBank(ecode));
        d.step("back");
        d.step("back");
        d.step("wait");
    }

    /**
     * Each of the login's offers may be left for later ("Passer cette étape"): the secure access's leaves it not subscribed;
     * once the phone holds the certificate and a fingerprint reader, the next login's notifications and fingerprint
     * offers each go on to the next step, then the home. The phone is revoked at the end, as later tests expect.
     */
    @Test
    public void eachLoginOfferIsLeftForLaterWithItsSkipButton() throws IOException {
        d = JobTest.login();
        JobTest.openMyAccess(d);
        d.step("click Activer votre accès sécurisé");
        d.step("wait");
        leaveItForLater();
        JobTest.enrolThePhone(d);
        d.step("reader");
        JobTest.logOut(d);
        JobTest.keypadLogin(d);
        // The notifications offer comes first after the keypad login.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Activer  [#activationButton]"));
        d.step("click Passer cette étape");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Activer l'empreinte biométrique sécurisée"));
        d.step("click Passer cette étape");
        d.step("wait");
        JobTest.home(d);
        // Revoked directly at the bank, since the phone is still on the home screen.
        JobTest.revokeThePhoneAtTheBank();
    }

    /**
     * The DSP2 notice (76543210's profile, activationDSP2Message) shows over the secure access offer: its Valider closes it
     * onto the offer, where a wrong texted code is refused; opened again, its "Passer cette étape" leaves the access for later.
     */
    @Test
    public void theDsp2NoticeOverTheOfferClosesOrLeavesTheAccessForLater() {
        d = JobTest.login("76543210", "31415926", null);
        // The popup may or may not show for this login; it is closed only when present.
        if (((ViewGroup) d.top().findViewById(R.id.popupContainer)).getChildCount() > 0) {
            d.step("click popupContainer/closeButton");
        }
        JobTest.openMyAccess(d);
        d.step("click Activer votre accès sécurisé");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre connexion à BREDConnect se renforce"));
        // The first Valider only closes the notice; the second asks for the texted code.
        d.step("click validButton");
        assertFalse(JobTest.screen(d), JobTest.screen(d).contains("Votre connexion à BREDConnect se renforce"));
        d.step("click validButton");
        d.step("wait");
        aWrongCodeIsRefused();
        // Skipping from the code screen; the offer is then opened again.
        d.step("click Passer cette étape");
        d.step("wait");
        d.step("click Activer votre accès sécurisé");
        d.step("wait");
        leaveItForLater();
    }

    @Test
    public void aWrongTextedCodeIsRefusedAndNothingIsInstalled() {
        d = JobTest.login();
        askForTheCode();
        aWrongCodeIsRefused();
        leaveItForLater();
    }

    /**
     * The text did not come: the customer (activationWhatsApp) asks for the code again by WhatsApp; it reaches the
     * phone, a wrong one is refused, the one sent installs the certificate. The phone is revoked at the end.
     */
    @Test
    public void theCodeAskedAgainByWhatsAppActivatesTheAccessNotAWrongOne() throws IOException {
        d = JobTest.login();
        askForTheCode();
        d.step("click noSmsButton");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Par WhatsApp") && JobTest.screen(d).contains("Par SMS"));
        d.step("click Par WhatsApp");
        d.step("wait");
        aWrongCodeIsRefused();
        d.step("type codeEditText @sms");
        d.step("click validButton");
        d.step("wait");
        // The Suivant button comes only once the certificate is installed.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Suivant  [#nextButton]"));
        JobTest.revokeThePhoneAtTheBank();
    }

    /**
     * An access activated by link (11223344, activationLinkOTP): the bank texts a link that carries the code, a link with
     * a wrong code is refused, the texted one installs the certificate. The phone is revoked at the end, as later tests expect.
     */
    @Test
    public void aLinkAccessIsActivatedByTheTextedLinkNotByAWrongOne() throws IOException {
        d = new ScreenDriver(null);
        d.launch(RuntimeEnvironment.getApplication());
        // A login with a profile of its own, typed in place of the usual one.
        JobTest.typeLogin(d, "11223344", "24680135");
        if (JobTest.on(d, "AccountVisualActivity")) {
            d.step("click cancelButton");
            d.step("wait");
        }
        JobTest.openMyAccess(d);
        d.step("click Activer votre accès sécurisé");
        d.step("wait");
        d.step("click validButton");
        d.step("wait");
        // No code to type: the text holds the link.
        assertTrue(Phone.lastLink(), Phone.lastLink().equals("https://www.bank.example/bredsecure?code=" + Phone.lastCode()));
        assertFalse(JobTest.screen(d), JobTest.screen(d).contains("#codeEditText"));
        // A link carrying a code sure to differ from the one sent.
        d.step("link https://www.bank.example/bredsecure?code=" + (Phone.lastCode().equals("000000") ? "111111" : "000000"));
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Une erreur est survenu pendant la validation de votre code."));
        d.step("click OK");
        d.step("link @sms");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Suivant  [#nextButton]"));
        // The bank now lists a trusted device for this login.
        assertTrue(JobTest.bank("GET", "/applications/trustedDevices").toString().contains("MOB-"));
        JobTest.revokeThePhoneAtTheBank();
    }
}
