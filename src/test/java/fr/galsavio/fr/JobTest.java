package fr.galsavio.fr;

import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import server.BankServer;

/**
 * What the job tests share: the stand-in bank server, logging in as its customer from the launcher, and reaching
 * a screen the way the user does (bottom bar, drawer, visible rows).
 */
public final class JobTest {

    /** The stand-in customer's login and password (stubs/server/customer.json). */
    public static final String LOGIN = "12345678", PASSWORD = "13572468";

    /**
     * Only static helpers; never instantiated.
     */
    private JobTest() {
    }

    /** Starts the stand-in bank server once for this JVM; call it from the test class's @BeforeClass. */
    public static void startServer() {
        // The IOException is rethrown unchecked, so callers need no throws clause.
        try {
            BankServer.startForApp();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Launches the app, logs in as the stand-in customer and returns on MainActivity's home listing the accounts. */
    public static ScreenDriver login() {
        return login(null);
    }

    /** The same, saving a PNG of each reported screen into {@code shots} (null: none). */
    public static ScreenDriver login(File shots) {
        return login(LOGIN, PASSWORD, shots);
    }

    /** The same with another of the customer's logins ("acces" in the data). */
    public static ScreenDriver login(String login, String password, File shots) {
        ScreenDriver driver = loginWith(login, password, shots);
        // A login that ends anywhere but on the home fails in home's assertion.
        home(driver);
        return driver;
    }

    /** Past a login: the quick-balance offer ("coup d'oeil") opens over the home the first time, the user declines it; the home shows. */
    public static void home(ScreenDriver driver) {
        // The offer shows only on a first login, so its absence is not an error.
        if (on(driver, "AccountVisualActivity")) {
            driver.step("click cancelButton");
            driver.step("wait");
        }
        // The message is the screen's texts, so a failure shows what was on screen. Being on
        // MainActivity alone is not enough: the content frame must hold HomeFragment.
        assertTrue(screen(driver), on(driver, "MainActivity") && ((MainActivity) driver.top()).getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof fr.galsavio.fr.ui.fragments.AccountsNewDesign.HomeFragment);
    }

    /** Launches the app and logs in with the customer's login and this password; returns on whatever screen follows. */
    public static ScreenDriver loginWith(String password, File shots) {
        return loginWith(LOGIN, password, shots);
    }

    /** The same with another of the customer's logins ("acces" in the data). */
    public static ScreenDriver loginWith(String login, String password, File shots) {
        // Both statics are dropped before launch, because the launched app fills them again.
        forgetFileProviderRoots();
        forgetPopups();
        ScreenDriver driver = new ScreenDriver(shots);
        driver.launch(RuntimeEnvironment.getApplication());
        typeLogin(driver, login, password);
        return driver;
    }

    /** Types this identifier and password into the login form on screen (the launcher's, or a screen's own) and validates them. */
    public static void typeLogin(ScreenDriver driver, String login, String password) {
        driver.step("type loginEditText " + login);
        driver.step("click changeLoginButton");
        driver.step("type passwordEditText " + password);
        driver.step("click validButton");
        driver.step("wait");
    }

    /**
     * Opens a menu entry as the user does: each text in turn is clicked where it shows (home rows, the bottom bar's
     * sub-bar, an open drawer), else in the drawer, opened with the bottom bar's "Menu" tab and scrolled to it.
     * A drawer group's entries show once the group is clicked: {@code open(d, "Accéder à mes virements", "Bénéficiaires")}.
     */
    public static void open(ScreenDriver driver, String... texts) {
        for (String text : texts) {
            try {
                // click throws IllegalArgumentException when nothing is named or showing this
                // text; that is the cue to go through the drawer.
                driver.click(text);
            } catch (IllegalArgumentException notShown) {
                // This fallback needs MainActivity on top; any other activity fails the cast.
                MainActivity main = (MainActivity) driver.top();
                // The Menu tab is clicked only while the drawer is closed.
                if (!main.isMenuExpand()) {
                    driver.step("click Accéder à Menu");
                }
                driver.scroll(text);
                driver.click(text);
            }
            // Settling after each text lets a clicked group's entries appear before the next text
            // is looked for.
            driver.settle(ScreenDriver.STEP_SETTLE_MS);
        }
        driver.step("wait");
    }

    /** Logs out from MainActivity, as the app's statics (the bottom bar's state) outlive a test's activities otherwise. */
    public static void logOut(ScreenDriver driver) {
        // A null driver is accepted, so this can run after a test whose login failed.
        if (driver != null && on(driver, "MainActivity")) {
            select(driver, MenuItemKey.DISCONNECT);
        }
    }

    /** The customer's accounts as the bank lists them now, read in the app's session. */
    public static com.google.gson.JsonArray accounts() throws IOException {
        return bank("GET", "/rest/Account/accounts").getAsJsonArray("content");
    }

    /** A poste's balance as the bank holds it now. */
    public static double balance(String numero) throws IOException {
        for (com.google.gson.JsonElement account : accounts()) {
            if (account.getAsJsonObject().get("numero").getAsString().equals(numero)) {
                // Only the first poste's solde.valeur is read; an account without postes throws.
                return account.getAsJsonObject().getAsJsonArray("postes").get(0).getAsJsonObject().getAsJsonObject("solde").get("valeur").getAsDouble();
            }
        }
        // No account with this numero fails as an assertion, not as an I/O error.
        throw new AssertionError("no account " + numero);
    }

    /** A call to the bank in the app's session (the JVM's cookie store holds its cookie), writes with a nonce, as another device makes it. */
    public static com.google.gson.JsonObject bank(String method, String path) throws IOException {
        // Each write first costs a GET for a nonce, sent in the request header. GETs carry none.
        String nonce = method.equals("GET") ? null : bank("GET", "/rest/User/nonce").get("content").getAsString();
        // The base address comes from the bank.server.url property. Without it the address starts
        // with "null" and opening it throws MalformedURLException.
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(System.getProperty("bank.server.url") + "/transactionnel/services" + path).openConnection();
        http.setRequestMethod(method);
        if (nonce != null) {
            http.setRequestProperty("x-token-bred", nonce);
        }
        // An error status makes getInputStream throw IOException. Any answer must be a JSON
        // object.
        try (java.io.InputStreamReader in = new java.io.InputStreamReader(http.getInputStream(), java.nio.charset.StandardCharsets.UTF_8)) {
            return com.google.gson.JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    /**
     * Selects a MainActivity entry by its key, as the drawer's click handler does; only for entries the app itself
     * reaches through setSelectedItem (drawer rows, account rows), when no visible text leads there.
     */
    public static void select(ScreenDriver driver, MenuItemKey key) {
        ((MainActivity) driver.top()).setSelectedItem(key);
        driver.step("wait");
    }

    /**
     * FileProvider keeps its roots (made from the app's data folders) in a static cache; each test has new data
     * folders, so the cache of an earlier test in the same sandbox is dropped, as a new device process would.
     */
    private static void forgetFileProviderRoots() {
        try {
            // FileProvider's private sCache is reached by name. If the field is renamed, every
            // login stops with IllegalStateException.
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The pop-ups over the home (an unread message, an offer) wait in a queue the app keeps in a static, one shown at a
     * time until closed; a new device process starts with none, so the queue an earlier test left is dropped.
     */
    private static void forgetPopups() {
        try {
            java.lang.reflect.Field instance = fr.galsavio.fr.utils.Popup.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // The static is cleared, so the next use starts a new, empty queue.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The visible texts of the screen, one a line. */
    public static String screen(ScreenDriver driver) {
        return String.join("\n", driver.texts());
    }

    /** True when the top activity's class has this simple name. */
    public static boolean on(ScreenDriver driver, String activity) {
        // Only the simple name is compared, so same-named classes in different packages match.
        return driver.top() != null && driver.top().getClass().getSimpleName().equals(activity);
    }

    /**
     * Logs out and in again as the saved customer, on the login screen's first space card with its keypad: that login
     * screen opens the bank's marketing (CRM) session, so the spaces entered afterwards show their campaigns.
     */
    public static void loginAgain(ScreenDriver driver) {
        open(driver, "Se déconnecter");
        keypadLogin(driver);
    }

    /** Logs in on the login screen's first space card with its keypad. */
    public static void keypadLogin(ScreenDriver driver) {
        keypadLogin(driver, PASSWORD);
    }

    /** The same with the password of the login that card saved. */
    public static void keypadLogin(ScreenDriver driver, String password) {
        // The card is clicked through its first child, because the recycler's first card is the
        // one wanted whatever it shows.
        androidx.recyclerview.widget.RecyclerView spaces = driver.top().findViewById(R.id.recyclerviewUser);
        spaces.getChildAt(0).findViewById(R.id.connectionButton).performClick();
        driver.step("wait");
        // Each digit is clicked by its text. click falls back to a drawn keyboard's key with that
        // label.
        for (char digit : password.toCharArray()) {
            driver.click(String.valueOf(digit));
        }
        driver.step("click OK");
        driver.step("wait");
    }

    /** Enters a space with the home's space button: "Mes comptes d'entreprise", "Mon espace Retraite"... */
    public static void space(ScreenDriver driver, String title) {
        driver.step("click spaceTopButton");
        driver.step("click " + title);
        driver.step("wait");
    }

    /**
     * Activates the secure access on this phone from the profile's "Gérer mes accès", with the code the bank texts; the
     * app then logs in through the phone's certificate. Returns on MainActivity.
     */
    public static void enrolThePhone(ScreenDriver driver) {
        openMyAccess(driver);
        driver.step("click Activer votre accès sécurisé");
        driver.step("wait");
        driver.step("click validButton");
        driver.step("wait");
        // The code is the one the bank last texted to the phone.
        driver.step("type codeEditText " + server.Phone.lastCode());
        driver.step("click validButton");
        driver.step("wait");
        driver.step("click nextButton");
        driver.step("wait");
        driver.step("back");
        driver.step("wait");
    }

    /**
     * Logs out and in again through the phone's certificate (the saved customer's keypad), notifications left for later,
     * into her own space unless the start opened something over the home.
     */
    public static void logInThroughThePhone(ScreenDriver driver) {
        logOut(driver);
        keypadLogin(driver);
        driver.step("click nextButton");
        driver.step("wait");
        // On AccountVisualActivity the quick-balance offer is declined, as home does.
        if (on(driver, "AccountVisualActivity")) {
            driver.step("click cancelButton");
            driver.step("wait");
        }
        // The space is switched only when MainActivity is reached.
        if (on(driver, "MainActivity")) {
            driver.step("click spaceTopButton");
            driver.step("click Mes comptes personnels");
            driver.step("wait");
        }
    }

    /** Revokes the phone among the trusted devices, which ends its secure access (as later tests expect). */
    public static void revokeThePhone(ScreenDriver driver) {
        openMyAccess(driver);
        driver.step("click buttonCell in Mes appareils de confiance");
        driver.step("wait");
        driver.step("click robolectric");
        driver.step("click Révoquer");
        driver.step("wait");
        driver.step("back");
        driver.step("back");
        driver.step("wait");
    }

    /** Revokes the phone among the trusted devices from another device (a call to the bank in the app's session), which ends its secure access. */
    public static void revokeThePhoneAtTheBank() throws IOException {
        // Only devices whose id starts with "MOB-" are revoked. Each revoke fetches its own nonce.
        for (com.google.gson.JsonElement device : bank("GET", "/applications/trustedDevices").getAsJsonArray("content")) {
            String id = device.getAsJsonObject().get("deviceId").getAsString();
            if (id.startsWith("MOB-")) {
                bank("POST", "/applications/trustedDevices/" + id + "/revoke");
            }
        }
    }

    /** Opens "Gérer mes accès" from the drawer, whether its "Voir mon profil" group is open already or not. */
    public static void openMyAccess(ScreenDriver driver) {
        if (!((MainActivity) driver.top()).isMenuExpand()) {
            driver.step("click Accéder à Menu");
        }
        // scroll throws IllegalArgumentException when no list shows the text, which means the
        // group is closed.
        try {
            driver.scroll("Gérer mes accès");
        } catch (IllegalArgumentException groupClosed) {
            driver.scroll("Voir mon profil");
            driver.click("Voir mon profil");
            driver.scroll("Gérer mes accès");
        }
        driver.step("click Gérer mes accès");
        driver.step("wait");
    }

    /** Gérer mes accès's Notification row (a secure-access customer's), whose switch turns the phone's pushes on or off. */
    public static void switchNotifications(ScreenDriver driver) {
        openMyAccess(driver);
        driver.step("scroll Notification");
        // The row's text is checked before its switch is toggled, so the wrong screen fails here
        // and not at the click.
        assertTrue(screen(driver), screen(driver).contains("Recevoir des notifications pour vos opérations sécurisées."));
        driver.step("click buttonCell in Notification");
        driver.step("wait");
        driver.step("click switchButton");
        driver.step("wait");
        driver.step("back");
        driver.step("back");
        driver.step("wait");
    }
}
