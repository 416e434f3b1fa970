/*
 * Drives the retirement space through the app as a logged-in customer, checking both its screens
 * and what the bank stores. Each test logs in and keeps its driver in the shared field, which the
 * after-test hook uses to log out. One test walks the simulation: it picks a situation and an age,
 * sees a target below the estimated pension refused, derives the monthly saving from a target and
 * the target from a saving, and reads the saved plan back from the bank. The other two reach the
 * dashboard through the space's campaign and the advisor meeting from its button.
 */
package fr.galsavio.fr.ui.fragments.Retirement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.R;
import fr.galsavio.fr.ScreenDriver;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/** The retirement space: the saved situations and the monthly saving that tops a pension up to a target. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class RetirementJobTest {

    private ScreenDriver d;

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    @After
    public void logOut() {
        JobTest.logOut(d);
    }

    /** The saving plans the bank holds for a retirement scenario, read in the app's session. */
    private static JsonObject lastSaving(String retirement) throws IOException {
        // Stays null when no situation holds a retirement with this id; when several match, the
        // last saving read wins, since each loop overwrites it in turn.
        JsonObject last = null;
        for (JsonElement situation : JobTest.bank("GET", "/applications/retraite/situations").getAsJsonArray("content")) {
            for (JsonElement r : situation.getAsJsonObject().getAsJsonArray("retirements")) {
                if (r.getAsJsonObject().get("id").getAsString().equals(retirement)) {
                    for (JsonElement saving : r.getAsJsonObject().getAsJsonArray("savings")) {
                        last = saving.getAsJsonObject();
                    }
                }
            }
        }
        return last;
    }

    private void askPension(String target) {
        // The target is typed straight into the field and the done action is fired on it, as the
        // keyboard would, so the screen's editor-action listener runs the computation; the wait
        // then lets the bank's answer arrive.
        TextView field = d.top().findViewById(R.id.amountSaving);
        field.setText(target);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        d.step("wait");
    }

    @Test
    public void theSavingForATargetPensionIsComputedAndSaved() throws IOException {
        d = JobTest.login();
        d.step("click Mes comptes personnels");
        d.step("click Mon espace Retraite");
        d.step("wait");
        d.step("click Je simule un complément de revenu pour ma retraite");
        d.step("wait");
        String s = JobTest.screen(d);
        assertTrue(s, s.contains("Ma retraite de salariée (Femme, 1 enfant)") && s.contains("Salariée du secteur privé"));
        d.step("click Ma retraite de salariée (Femme, 1 enfant)");
        d.step("click Valider");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("1850 €") && JobTest.screen(d).contains("66 ans"));
        d.step("click 64 ans");
        d.step("click Valider");
        d.step("wait");

        askPension("1500");
        // A target below the 1850 € estimate is refused with a dialog, which must be dismissed
        // before the next request.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Le revenu souhaité doit dépasser votre pension estimée (1850 €)."));
        d.step("click OK");

        // 650 € a month more, drawn from 64 to 86 years old (264 months), saved from today to 64 (12/04/2049).
        askPension("2500");
        long months = ChronoUnit.MONTHS.between(LocalDate.now(), LocalDate.of(2049, 4, 12));
        // The field shows whole euros: Math.round keeps the cents in a long, and the int division
        // by 100 drops them. For example, with 277 months left, 650 × 264 / 277 is 619.49, rounded
        // to 61949 cents and shown as 619.
        assertEquals(String.valueOf((int) Math.round(650.0 * 264 / months * 100) / 100), ((TextView) d.top().findViewById(R.id.epargneEdittext)).getText().toString());
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("650 €"));
        d.step("click Enregistrer");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre simulation a bien été enregistrée."));
        d.step("click OK");
        JsonObject saved = lastSaving("R1");
        // A delta of 0 requires the stored target to be exactly 2500.
        assertEquals(2500, saved.get("objectifPension").getAsDouble(), 0);

        // The reverse: the pension that 1000 € saved a month would give.
        TextView saving = d.top().findViewById(R.id.epargneEdittext);
        saving.setText("1000");
        saving.onEditorAction(EditorInfo.IME_ACTION_DONE);
        d.step("wait");
        // Here the division by 100.0 keeps the cents, and the int cast drops them only after 1850
        // is added. With 277 months left, 1000 × 277 / 264 is 1049.24, so the field shows 2899.
        assertEquals(String.valueOf((int) (1850 + Math.round(1000.0 * months / 264 * 100) / 100.0)), ((TextView) d.top().findViewById(R.id.amountSaving)).getText().toString());
    }

    @Test
    public void theRetirementSpacesCampaignOpensTheDashboard() {
        d = JobTest.login();
        // The dashboard opens from a link only: the retirement space's campaign, shown as the customer enters it.
        JobTest.loginAgain(d);
        JobTest.space(d, "Mon espace Retraite");
        d.step("click Votre tableau de bord retraite : vos projets d'un coup d'œil.");
        d.step("wait");
        // The dashboard is recognised by the fragment in the content frame, which needs the top
        // activity to be a FragmentActivity.
        assertTrue(JobTest.screen(d), ((androidx.fragment.app.FragmentActivity) d.top()).getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof RetirementDashboardFragment);
    }

    @Test
    public void theAdvisorButtonOpensAMeetingAboutRetirement() {
        d = JobTest.login();
        d.step("click Mes comptes personnels");
        d.step("click Mon espace Retraite");
        d.step("wait");
        d.step("click Conseiller");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.on(d, "AdvisorMeetingActivity") && JobTest.screen(d).contains("Faire le point sur ma retraite"));
        // The motive's combo opens its list again on a tap.
        d.step("click Faire le point sur ma retraite");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Épargne et placements"));
        // The second tap on the same motive picks it again and closes the list before moving on.
        d.step("click Faire le point sur ma retraite");
        d.step("click Next");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("M. THOMAS LEROY"));
        d.step("click closeButton");
        d.step("wait");
    }
}
