package fr.galsavio.fr.ui.activities;

import android.app.SearchManager;

import fr.galsavio.fr.data.models.BankOffice;

import java.util.Locale;

/**
 * Agency search: the agencies whose name or address contains the query of the search intent,
 * nearest first. A new search from its field refines the list in place.
 */
public class SearchableActivity extends AgenciesActivity {

    private String query;

    /**
     * "850 m" under a kilometre, "1,2 km" above.
     */
    public static String formatDistance(float meters) {
        // For example, 849.6 gives "850 m" and 1234 gives "1,2 km" with the French comma. 999.7
        // rounds to "1000 m".
        if (meters < 1000) {
            return Math.round(meters) + " m";
        }
        return String.format(Locale.FRANCE, "%.1f km", meters / 1000f);
    }

    @Override
    protected String getQuery() {
        // The query comes from the intent only until onSearch replaces it.
        if (query == null) {
            query = getIntent().getStringExtra(SearchManager.QUERY);
        }
        return query;
    }

    @Override
    protected boolean filter(BankOffice agency) {
        String q = getQuery();
        // A null or empty query keeps every agency.
        if (q == null || q.isEmpty()) {
            return true;
        }
        q = q.toLowerCase(Locale.FRANCE);
        return contains(agency.title, q) || contains(agency.town, q) || contains(agency.zipCode, q) || contains(agency.street, q);
    }

    private static boolean contains(String value, String query) {
        return value != null && value.toLowerCase(Locale.FRANCE).contains(query);
    }

    @Override
    protected void onSearch(String query) {
        this.query = query;
        // The list is refined in place instead of opening another search screen.
        display();
    }
}
