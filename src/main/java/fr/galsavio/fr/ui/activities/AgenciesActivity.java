/*
 * Loads the agency list once through AgenciesManager and renders it with display.
 * SearchableActivity reuses this rendering through the filter, getQuery and onSearch hooks.
 * display reads the freshest last-known location, fills in each kept agency's distance, sorts by
 * it and rebuilds the adapter. The location permission is asked alongside the load, and its answer
 * calls display again so distances can appear once it is granted. Until the agencies have arrived,
 * display returns without drawing.
 */
package fr.galsavio.fr.ui.activities;

import android.Manifest;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.AgenciesManager;
import fr.galsavio.fr.data.models.BankOffice;
import fr.galsavio.fr.ui.adapters.SuggestionAgencyAdapter;
import fr.galsavio.fr.ui.views.LoadingView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The bank's agencies, nearest first when the device location is known. A row opens the agency
 * detail, its pin opens the agency in a maps app, and a search in the field opens
 * SearchableActivity with the query.
 */
public class AgenciesActivity extends BREDActivity {

    /**
     * Only permission results carrying this code redraw the list.
     */
    private static final int REQUEST_LOCATION = 310;

    /**
     * Null until the manager's callback runs; display does nothing before then.
     */
    protected ArrayList<BankOffice> agencies;
    /**
     * Refreshed on each display and sent to AgencyActivity with the chosen agency; null without
     * the permission or without any known fix.
     */
    protected Location currentLocation;
    private ListView listView;
    private LoadingView loadingView;
    private SuggestionAgencyAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agencies);

        listView = findViewById(R.id.listView);
        loadingView = findViewById(R.id.loadingView);
        findViewById(R.id.closeButton).setOnClickListener(v -> finish());
        final EditText searchEditText = findViewById(R.id.searchEditText);
        // Null here; SearchableActivity fills the field with its query.
        searchEditText.setText(getQuery());
        searchEditText.setOnEditorActionListener((v, actionId, event) -> {
            // Only the keyboard's search action starts a search; returning false leaves other
            // actions to their default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                onSearch(searchEditText.getText().toString().trim());
                return true;
            }
            return false;
        });
        listView.setOnItemClickListener((parent, view, position, id) -> showAgency(adapter.getAgency(position)));

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
        loadAgencies();
    }

    private void loadAgencies() {
        loadingView.setVisibility(View.VISIBLE);
        new AgenciesManager().getAgencies(this, msg -> {
            loadingView.setVisibility(View.GONE);
            // A null message object becomes an empty list rather than leaving agencies null, so
            // display still draws.
            agencies = msg.obj != null ? (ArrayList<BankOffice>) msg.obj : new ArrayList<>();
            display();
            return true;
        });
    }

    /**
     * Lists the agencies kept by filter, each with its distance to the last known position, the
     * nearest first.
     */
    protected void display() {
        if (agencies == null || isFinishing()) {
            return;
        }
        // Read on every display, so a permission granted after the first draw is taken into
        // account.
        currentLocation = getLastLocation();
        List<BankOffice> shown = new ArrayList<>();
        for (BankOffice agency : agencies) {
            if (filter(agency)) {
                // Without a location, each agency keeps whatever distance it already had, and the
                // list keeps the manager's order.
                if (currentLocation != null) {
                    float[] result = new float[1];
                    // result[0] receives the distance in metres between the two points.
                    Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), agency.latitude, agency.longitude, result);
                    agency.distance = result[0];
                }
                shown.add(agency);
            }
        }
        if (currentLocation != null) {
            // Ascending by metres, for example 850 before 1200.
            Collections.sort(shown, (a, b) -> Float.compare(a.distance, b.distance));
        }
        // The adapter is cursor based; each row carries only its index into shown as _id, for
        // example rows 0, 1 and 2 for three agencies.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
        for (int i = 0; i < shown.size(); i++) {
            cursor.addRow(new Object[]{i});
        }
        adapter = new SuggestionAgencyAdapter(this, cursor, shown);
        // The clicked pin's tag is cast to Integer and used as the adapter position of its agency.
        adapter.setIconClickListener(v -> showOnMap(adapter.getAgency((Integer) v.getTag())));
        listView.setAdapter(adapter);
    }

    /** Every agency here; SearchableActivity keeps the ones matching its query. */
    protected boolean filter(BankOffice agency) {
        return true;
    }

    protected String getQuery() {
        return null;
    }

    protected void onSearch(String query) {
        Intent intent = new Intent(this, SearchableActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        startActivity(intent);
    }

    private Location getLastLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location best = null;
        // Among the enabled providers, keeps the fix with the newest timestamp rather than the
        // most accurate one; the result is null if no provider has a fix.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    private void showAgency(BankOffice agency) {
        if (agency != null) {
            Intent intent = new Intent(this, AgencyActivity.class);
            intent.putExtra(AgencyActivity.KEY_AGENCY, agency);
            intent.putExtra(AgencyActivity.KEY_CURRENT_LOCATION, currentLocation);
            startActivity(intent);
        }
    }

    private void showOnMap(BankOffice agency) {
        if (agency != null) {
            // Builds a geo URI centred on the agency with a labelled pin, for example
            // geo:48.85,2.35?q=48.85,2.35(Title). The title is encoded so that spaces or
            // parentheses do not break the label.
            Uri uri = Uri.parse("geo:" + agency.latitude + "," + agency.longitude + "?q=" + agency.latitude + "," + agency.longitude + "(" + Uri.encode(agency.title) + ")");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Without an app able to handle the URI nothing happens, instead of startActivity
            // throwing.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION) {
            // Redraws whatever the answer; after a refusal getLastLocation returns null and the
            // list stays in load order.
            display();
        }
    }
}
