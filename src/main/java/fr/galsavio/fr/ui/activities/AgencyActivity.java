/*
 * Shows the details of one bank office passed in the launching Intent, together with an optional
 * current location. onCreate reads both extras into fields, then fills the title, opening hours,
 * address, contact block and services grid, and wires the call and mail buttons. requestItinerary
 * later reuses the same two fields to open a maps itinerary. If no office extra is present,
 * nothing is filled, and requestItinerary returns without doing anything.
 */
package fr.galsavio.fr.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.BankOffice;
import fr.galsavio.fr.ui.adapters.ServiceAdapter;
import fr.galsavio.fr.utils.PhoneCallManager;

import java.util.ArrayList;
import java.util.List;

public class AgencyActivity extends BREDActivity {

    /**
     * Intent extra keys that a caller must use. The office is read as a Serializable and the
     * location as a Parcelable.
     */
    public static String KEY_AGENCY = "agency";
    public static String KEY_CURRENT_LOCATION = "currentLocation";

    private BankOffice agency;
    private Location currentLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_agency);

        // Either extra may be missing. A null agency skips all view setup below. A null location
        // only removes the start point from the itinerary.
        agency = (BankOffice) getIntent().getSerializableExtra(KEY_AGENCY);
        currentLocation = (Location) getIntent().getParcelableExtra(KEY_CURRENT_LOCATION);

        if (agency != null) {
            final TextView titleText = findViewById(R.id.titleText);
            final TextView openingTimeText = findViewById(R.id.openingTimeText);
            final TextView addressText = findViewById(R.id.addressText);
            final TextView contactText = findViewById(R.id.contactText);

            titleText.setText(getResources().getString(R.string.agence) + "\n"
                    + agency.title);

            openingTimeText.setText(agency.bredAgenceHorairesOuverture);

            addressText.setText(agency.getFullAddress());

            String callPriceMark = "";
            if (agency.callPrice != null && !"".equalsIgnoreCase(agency.callPrice)) {
                callPriceMark = "*";
            }

            String contactInfo = getResources().getString(R.string.phone_) + agency.bredAgenceTelephone + callPriceMark + "\n"
                    + getResources().getString(R.string.email_);

            // Falls back to the generic contact address from resources when the office has none.
            // The mail button applies the same rule, so the text shown and the recipient agree.
            if (agency.bredAgenceEmail != null && !"".equalsIgnoreCase(agency.bredAgenceEmail)) {
                contactInfo += agency.bredAgenceEmail;
            } else {
                contactInfo += getResources().getString(R.string.bred_contact_email);
            }

            if (agency.callPrice != null) {
                contactInfo += "\n\n*" + agency.callPrice;
            }

            contactText.setText(contactInfo);

            final GridView servicesGridView = findViewById(R.id.servicesGridView);

            servicesGridView.setFocusable(false);

            // Builds the list in a fixed order: up to three ServiceAdapter key constants from the
            // boolean flags, then the non-empty free-text fields as raw strings. The adapter
            // receives keys and text mixed in one array.
            List<String> services = new ArrayList<String>();
            if (agency.bredAgenceDistributeurs)
                services.add(ServiceAdapter.KEY_DISTRIBUTEUR);
            if (agency.bredAgenceAccesHandicapes)
                services.add(ServiceAdapter.KEY_DISABLED_ACCESS);
            if (agency.bredAgenceCoffre)
                services.add(ServiceAdapter.KEY_SAFE);
            if (agency.bredAgenceTexteComplementaire != null && !"".equalsIgnoreCase(agency.bredAgenceTexteComplementaire))
                services.add(agency.bredAgenceTexteComplementaire);
            if (agency.bredAgenceServicesProposes != null && !"".equalsIgnoreCase(agency.bredAgenceServicesProposes))
                services.add(agency.bredAgenceServicesProposes);

            // When no service applies, the section heading and separator are hidden. The grid
            // still receives an adapter.
            if (services.size() == 0) {
                TextView title = findViewById(R.id.servicesTitle);
                View separator = findViewById(R.id.servicesSeparator);
                title.setVisibility(View.GONE);
                separator.setVisibility(View.GONE);
            }

            final BaseAdapter serviceAdapter = new ServiceAdapter(this, services.toArray(new String[1]));
            servicesGridView.setAdapter(serviceAdapter);
            serviceAdapter.notifyDataSetChanged();

            final AppCompatButton callButton = findViewById(R.id.callButton);
            // Passes no question text. The office number is used both as the number to dial and as
            // the last argument to askForPhoneCall.
            callButton.setOnClickListener(view -> {
                launchCall(agency.bredAgenceTelephone, null);
            });

            final AppCompatButton mailButton = findViewById(R.id.mailButton);
            mailButton.setOnClickListener(view -> {
                // Same address as shown in the contact text
                String mailTo = agency.bredAgenceEmail;
                if (mailTo == null || "".equalsIgnoreCase(mailTo)) {
                    mailTo = getResources().getString(R.string.bred_contact_email);
                }
                sendEmail(mailTo);
            });
        }
    }

    /**
     * With a location, e.g. 48.85,2.35, and an office at 48.86,2.34, the URL becomes
     * "saddr=48.85,2.35&daddr=48.86,2.34". Without a location, only daddr is set, so the maps app
     * picks the start.
     */
    public void requestItinerary(View view) {
        if (agency == null)
            return;

        String uri = "https://maps.google.com/maps?daddr=" + agency.latitude + "," + agency.longitude;
        if (currentLocation != null) {
            uri = "https://maps.google.com/maps?saddr=" + currentLocation.getLatitude() + "," + currentLocation.getLongitude() + "&daddr=" + agency.latitude + "," + agency.longitude;
        }
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(intent);
    }

    /**
     * Wraps PhoneCallManager, passing num as both the number and the third argument.
     */
    private void launchCall(final String num, final String questionAutre) {
        PhoneCallManager phoneCallManager = new PhoneCallManager(this);
        phoneCallManager.askForPhoneCall(num,
                questionAutre,
                num);
    }

    /**
     * The "message/rfc822" type limits the chooser to mail-capable apps. If no app can handle it,
     * a toast is shown instead of crashing.
     */
    private void sendEmail(String to) {
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        email.putExtra(Intent.EXTRA_SUBJECT, "Contact agence");

        try {
            startActivity(Intent.createChooser(email, "Envoyer un email..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this,
                    "Vous n'avez pas de compte mail configuré.",
                    Toast.LENGTH_SHORT).show();
        }
    }

}
