/*
 * Logs in through JobTest and opens the agency list from the practical-info menu, then checks that
 * agencies in both Paris and Lyon are shown. It types "lyon" into the search field and sends the
 * keyboard's search action. It then expects a search screen that lists only the Lyon agency.
 * Clicking that agency must open its detail screen with the address, phone, opening days and
 * services.
 */
package fr.galsavio.fr.ui.activities;

import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.R;
import fr.galsavio.fr.ScreenDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgenciesJobTest {

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    @Test
    public void theAgenciesAreListedSearchedAndShown() {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Retrouver les infos pratiques", "Retrouver nos agences");
        String all = JobTest.screen(d);
        assertTrue(all, all.contains("PARIS BASTILLE") && all.contains("PARIS REPUBLIQUE") && all.contains("LYON BELLECOUR"));

        d.step("type searchEditText lyon");
        ((EditText) d.top().findViewById(R.id.searchEditText)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        d.step("wait");
        String found = JobTest.screen(d);
        assertTrue(found, JobTest.on(d, "SearchableActivity") && found.contains("LYON BELLECOUR") && !found.contains("PARIS BASTILLE"));

        d.step("click LYON BELLECOUR");
        String agency = JobTest.screen(d);
        assertTrue(agency, JobTest.on(d, "AgencyActivity") && agency.contains("3 place Bellecour / 69002 LYON")
                && agency.contains("04 72 00 30 00") && agency.contains("Mardi au samedi") && agency.contains("Coffre-fort"));
    }
}
