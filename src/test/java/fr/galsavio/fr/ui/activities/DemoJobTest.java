/*
 * Checks that the demo identifier works on its own customer and accounts. The test records the
 * saved customer's balances from the bank, then changes user to the demo and makes a 15 € transfer
 * into the demo's Livret A, checking that the shown balance rose by exactly that. It then logs the
 * saved customer back in and compares her balances with the recorded ones. balances() reads the
 * bank through JobTest, while amountAfter() reads the rendered screen. Config.MODE_DEMO is a
 * static flag that the test resets itself and the @After hook resets again.
 */
package fr.galsavio.fr.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.R;
import fr.galsavio.fr.ScreenDriver;
import fr.galsavio.fr.utils.Config;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The demo (identifier 999999999): its own customer and accounts, which its writes change instead of the customer's. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h1400dp")
public class DemoJobTest {

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    @After
    public void leaveDemoMode() {
        // The flag is static and outlives the test, so it is cleared even when an assertion
        // stopped the test before its own reset.
        Config.MODE_DEMO = false;
    }

    /** Each of the customer's postes with its balance, as the bank holds them now. */
    private static Map<String, Double> balances() throws IOException {
        // A TreeMap keeps the keys sorted, so a failing assertEquals prints both maps in the same
        // order.
        Map<String, Double> balances = new TreeMap<>();
        for (JsonElement account : JobTest.accounts()) {
            for (JsonElement poste : account.getAsJsonObject().getAsJsonArray("postes")) {
                // Keys join the account number and the poste's nature code with a slash, so the
                // same nature code under two accounts gives two entries.
                balances.put(account.getAsJsonObject().get("numero").getAsString() + "/" + poste.getAsJsonObject().get("codeNature").getAsString(),
                        poste.getAsJsonObject().getAsJsonObject("solde").get("valeur").getAsDouble());
            }
        }
        return balances;
    }

    /** The amount shown on the line after {@code label}, in euros. */
    private static double amountAfter(String screen, String label) {
        List<String> lines = List.of(screen.replace('\u00a0', ' ').split("\n"));
        // The line after the label is stripped of everything but digits, comma and minus, then the
        // comma becomes a point. For example, "1 234,56 €" gives "1234,56", then 1234.56.
        return Double.parseDouble(lines.get(lines.indexOf(label) + 1).replaceAll("[^0-9,-]", "").replace(',', '.'));
    }

    @Test
    public void aTransferInTheDemoMovesTheDemosMoneyAndLeavesTheCustomersAccounts() throws IOException {
        ScreenDriver customer = JobTest.login();
        // The reference balances are read while the customer is still logged in.
        Map<String, Double> before = balances();
        JobTest.logOut(customer);

        // Back on the saved user's login screen, the user changes user: the list's first row adds one, by its identifier.
        ScreenDriver d = customer;
        d.step("click changeUserButton");
        d.step("wait");
        ((RecyclerView) d.top().findViewById(R.id.listviewUsers)).getChildAt(0).performClick();
        d.step("wait");
        d.step("type loginEditText 999999999");
        d.step("click changeLoginButton");
        d.step("wait");
        // When the login stops on AccountVisualActivity, its cancel button gets past it to the
        // home.
        if (JobTest.on(d, "AccountVisualActivity")) {
            d.step("click cancelButton");
            d.step("wait");
        }
        String home = JobTest.screen(d);
        // The demo's name shows and the saved customer's does not, with the app in demo mode.
        assertTrue(home, Config.MODE_DEMO && home.contains("M DEMO LUCAS") && !home.contains("MARTIN CLAIRE"));

        JobTest.open(d, "Accéder à mes virements", "Nouveau virement");
        d.step("click Virement Ponctuel");
        d.step("click Compte courant");
        d.step("wait");
        d.step("click Livret A");
        d.step("wait");
        // The Livret A's balance before the transfer, read from the line under its account number.
        double livret = amountAfter(JobTest.screen(d), "n° 009 990001 12");
        ((TextView) d.top().findViewById(R.id.amountEditText).findViewById(R.id.bredCompoundEditText)).setText("15");
        d.step("click validButton");
        d.step("wait");
        d.step("click VALIDER");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Virement effectué"));
        d.step("click OK");
        // The tolerance absorbs double rounding: for example, 120.50 before must read 135.50
        // after.
        assertEquals(livret + 15, amountAfter(JobTest.screen(d), "n° 009 990001 12"), 0.001);
        JobTest.logOut(d);
        // Cleared before logging back in, so that login reaches the customer's real accounts
        // rather than the demo's.
        Config.MODE_DEMO = false;

        // The saved customer logs in again (her space's card, the on-screen keypad): her accounts are as they were.
        ((RecyclerView) d.top().findViewById(R.id.recyclerviewUser)).getChildAt(0).findViewById(R.id.connectionButton).performClick();
        d.step("wait");
        for (char digit : JobTest.PASSWORD.toCharArray()) {
            d.click(String.valueOf(digit));
        }
        d.step("click OK");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.on(d, "MainActivity"));
        // Map equality compares every key and balance, so a demo write that reached any of the
        // customer's postes fails here.
        assertEquals(before, balances());
        JobTest.logOut(d);
    }
}
