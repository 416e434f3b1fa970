/*
 * Lists the user's advisors and, when meetings are enabled, shows their next advisor meeting.
 * onCreate binds the views, routes the meeting card's clicks through onClick and loads the agent
 * list. Each agent then needs its own Volley GET to fetch its bank office, and an agent is added
 * to the list only once that office parses. mAgentsCount counts the lookups still pending and
 * hides the loader when it falls below 1. onStart reloads the meeting on each start. From the card
 * the user can call support, copy the meeting into a calendar, or cancel it after confirming.
 */
package fr.galsavio.fr.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AdvisorManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Agent;
import fr.galsavio.fr.data.models.BankOffice;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeeting;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.adapters.AdvisorAdapter;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.Config;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvisorActivity extends BREDActivity implements View.OnClickListener {

    private LoadingView loadingView;
    private ListView advisorListView;
    private AdvisorAdapter advisorAdapter;
    private TextView meetingCallButton, meetingSaveCalendarButton, meetingTrashButton, meetingAdvisorName, dateMeeting, meetingPhone,
    meetingMotivation, meetingDocument;
    private LinearLayout meetingContainer, detailMeetingContainer;
    /**
     * Replaced by the list the server returns in getAgents.
     */
    private ArrayList<Agent> mAgents = new ArrayList<>();
    /**
     * -1 until the agent list arrives, then the number of office lookups still pending. Each
     * response or error decrements it, and the loader is hidden once it drops below 1.
     */
    private int mAgentsCount = -1;
    /**
     * Set only when getMeeting receives a meeting with a qualification. saveMeeting and
     * cancelMeeting do nothing while it is null.
     */
    private AdvisorMeeting meeting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_advisor);

        advisorListView = (ListView) findViewById(R.id.advisor_list);
        TextView advisorActionButton = (TextView) findViewById(R.id.meetingLogo);
        meetingCallButton = (TextView) findViewById(R.id.meetingCallButton);
        meetingSaveCalendarButton = (TextView) findViewById(R.id.meetingSaveCalendarButton);
        meetingTrashButton = (TextView) findViewById(R.id.meetingTrashButton);
        meetingAdvisorName = (TextView) findViewById(R.id.meetingAdvisorName);
        dateMeeting = (TextView) findViewById(R.id.dateMeeting);
        meetingPhone = (TextView) findViewById(R.id.meetingPhone);
        meetingMotivation = (TextView) findViewById(R.id.meetingMotivation);
        meetingContainer = (LinearLayout) findViewById(R.id.meetingContainer);
        detailMeetingContainer = (LinearLayout) findViewById(R.id.detailMeetingContainer);
        meetingDocument = (TextView) findViewById(R.id.meetingDocument);

        loadingView = (LoadingView) findViewById(R.id.loadingView);
        advisorAdapter = new AdvisorAdapter(this);
        advisorListView.setAdapter(advisorAdapter);
        meetingCallButton.setOnClickListener(this);
        meetingSaveCalendarButton.setOnClickListener(this);
        meetingTrashButton.setOnClickListener(this);
        meetingContainer.setOnClickListener(this);
        // Agents load once per creation, while the meeting loads in onStart, so it is fetched
        // again every time the activity becomes visible.
        getAgents();
    }

    @Override
    protected void onStart() {
        super.onStart();
        User user = UserManager.getUser();
        if(user != null && user.activationMeeting) {
            getMeeting();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.meetingCallButton:
                // Asks for confirmation, then uses ACTION_DIAL, which opens the dialer with the
                // number filled in rather than placing the call. Any failure to start it, such as
                // no dialer app, shows a toast instead.
                AlertDialogBuilder.createCancelableAlertDialog(this, "Appeler 0 820 336 335* ?", "* 0,12 EUR/min depuis la Métropole", "Appeler", (dialog, which) -> {
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0820336335"));
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(this, getResources().getString(R.string.call_phone_failed), Toast.LENGTH_LONG).show();
                    }
                });
                break;
            case R.id.meetingSaveCalendarButton:
                saveMeeting();
                break;
            case R.id.meetingTrashButton:
                cancelMeeting();
                break;
            case R.id.meetingContainer:
                // Tapping the card toggles the detail section between shown and gone.
                if(detailMeetingContainer.getVisibility() == View.VISIBLE){
                    detailMeetingContainer.setVisibility(View.GONE);
                }
                else {
                    detailMeetingContainer.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Builds a title from the meeting type, parses the begin and end times, and opens the system
     * calendar editor prefilled with them. The user still confirms the event in that editor.
     */
    private void saveMeeting(){
        if(meeting != null){
            String eventTitle;
            // Type "A" is an in-branch meeting and its title includes the branch's first address
            // line when the address is known; every other type is a phone meeting.
            if (meeting.typeRdv.equalsIgnoreCase("A")){
                if (meeting.agent.agence != null && meeting.agent.agence.adressePeo != null)
                    eventTitle = "Rendez-vous à l'agence " + meeting.agent.agence.adressePeo.ligne1AdressePeo + " avec " + meeting.agent.intitule;
                else
                    eventTitle = "Rendez-vous à l'agence avec " + meeting.agent.intitule;
            }else{
                eventTitle = "Rendez-vous téléphonique avec " + meeting.agent.intitule;
            }
            Date dateDebut = null;
            Date dateFin = null;

            // Each string is the date and time joined by a space, matching "dd/MM/yyyy HH:mm", and
            // is read in the device's default time zone. A parse failure is only logged.
            try {
                // "HH" is the 24-hour field, matching the times given by the server.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                dateDebut = sdf.parse(meeting.dateDebutRdv + " " + meeting.heureDebutRdv);

                dateFin = sdf.parse(meeting.dateFinRdv + " " + meeting.heureFinRdv);
            }catch(Exception e){
                e.printStackTrace();
            }
            // ACTION_EDIT with the event item type opens an event editor. Begin and end are passed
            // in epoch milliseconds under the CalendarContract extra keys.
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setType("vnd.android.cursor.item/event");
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, dateDebut.getTime());
            intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, dateFin.getTime());
            intent.putExtra(CalendarContract.Events.TITLE, eventTitle);
            startActivity(intent);
        }
    }

    /**
     * Shows a Oui/Non dialog. On Oui it shows the loader and cancels the meeting by idRdv. Success
     * hides both the loader and the meeting card; Non only closes the dialog.
     */
    private void cancelMeeting(){
        if(meeting != null){
            AlertDialogBuilder.createCancelableAlertDialog(this, "Annulation", "Voulez-vous annuler le rendez-vous du " +
                    meeting.libelleDateRdv + " ?", "Oui", "Non", (dialog, which) -> {
                loadingView.setVisibility(View.VISIBLE);
                new AdvisorManager().cancelMeeting(meeting.idRdv, new Callback<Object>() {
                    @Override
                    public void success(Object object) {
                        loadingView.setVisibility(View.GONE);
                        meetingContainer.setVisibility(View.GONE);
                    }

                    @Override
                    public void failure(BREDError error) {
                        // When isStopping is set, the failure is dropped without touching views or
                        // reporting the error.
                        if(isStopping) return;
                        getErrorManager().addErrorMessage(error);
                        loadingView.setVisibility(View.GONE);
                    }
                });
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Accepts only a meeting with a qualification, stores it, fills the card and makes the card
     * visible. Failures leave the card as it was.
     */
    private void getMeeting(){
        new AdvisorManager().getMeeting(new Callback<AdvisorMeeting>() {
            @Override
            public void success(AdvisorMeeting object) {
                if(object != null && object.meetingQualification != null) {
                    meeting = object;
                    if (meeting != null) {
                        if (meeting.typeRdv.equalsIgnoreCase("A")) {
                            if(meeting.agent != null && meeting.agent.agence != null && meeting.agent.agence.adressePeo != null) {
                                String tmpAgent = meeting.agent.intitule;

                                if (meeting.agent.agence.adressePeo.ligne1AdressePeo != null)
                                    tmpAgent += "- Agence " + meeting.agent.agence.adressePeo.ligne1AdressePeo + "\n";
                                else
                                    tmpAgent += "\n";
                                if (meeting.agent.agence.adressePeo.ligne4AdressePeo != null)
                                    tmpAgent += meeting.agent.agence.adressePeo.ligne4AdressePeo + "\n";

                                if (meeting.agent.agence.adressePeo.ligne6AdressePeo != null)
                                    tmpAgent += meeting.agent.agence.adressePeo.ligne6AdressePeo;


                                if (meetingAdvisorName != null) {
                                    meetingAdvisorName.setText(tmpAgent);
                                }
                            }
                        } else {
                            if(meetingAdvisorName != null) {
                                meetingAdvisorName.setText(meeting.agent.intitule);
                            }
                        }
                        // The phone sentence is set only when a number is present; otherwise the
                        // view keeps its previous text.
                        if(meeting.numeroTelephone != null && meeting.numeroTelephone.numeroTelephone != null)
                            meetingPhone.setText("Vous contactera au " + meeting.numeroTelephone.numeroTelephone);
                        dateMeeting.setText(meeting.libelleDateRdv + " à " + meeting.heureDebutRdv);
                        meetingMotivation.setText(meeting.meetingQualification.libelle);
                        // Starts from the preparation heading string and appends one "- item" line
                        // per required document.
                        String tmpDocument = getString(R.string.meeting_advisor_prepare);
                        for (String item :
                                meeting.meetingQualification.listDocument) {
                            tmpDocument += "- " + item + "\n";
                        }
                        meetingDocument.setText(tmpDocument);
                        meetingContainer.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void failure(BREDError error) {

            }
        });
    }

    /**
     * Shows the loader and requests the agent list. On success it stores the list and its size,
     * then starts one office lookup per agent. On failure it hides the loader and passes the error
     * to the app's error manager when one exists.
     */
    private void getAgents(){
        loadingView.setVisibility(View.VISIBLE);
        UserManager.getAgents(new Callback<ArrayList<Agent>>() {
            @Override
            public void success(ArrayList<Agent> object) {
                // With a null or empty list no lookup starts, so the loader is hidden here in those
                // cases.
                if(object != null) {
                    mAgents = object;
                    mAgentsCount = object.size();
                    for (Agent a :
                            object) {
                        getAgencyForAgent(a);
                    }
                }
                // A null list leaves the count at -1 and an empty list sets it to 0; either way
                // the loader is hidden at once.
                if(mAgentsCount < 1) {
                    loadingView.setVisibility(View.GONE);
                }
            }

            @Override
            public void failure(BREDError error) {
                loadingView.setVisibility(View.GONE);
                if(App.getErrorManager() != null){
                    App.getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * Builds a new request queue for each agent and GETs that agent's bank-office data using its
     * PEO number. Volley delivers responses on the main thread, so the adapter and mAgentsCount
     * are updated there. Agents appear in the order their responses arrive; an agent whose office
     * cannot be read is never added.
     */
    private void getAgencyForAgent(final Agent a){
        RequestQueue queue = Volley.newRequestQueue(this);
        final String url = Config.BRED_PROD_BASE_URL + "/portal_bredtools/web_service?id_service=peo_data&arg_service=" + a.getNumeroPEO();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if(isJSONValid(response)) {
                            Gson gson = new Gson();
                            Type boType = new TypeToken<BankOffice>() {
                            }.getType();
                            BankOffice bo = gson.fromJson(response, boType);
                            if(bo != null){
                                a.setBankOffice(bo);
                                advisorAdapter.addItem(a);
                                advisorAdapter.notifyDataSetChanged();
                            }
                        }

                        // The count goes down whether or not an office was parsed, so the loader
                        // still hides after the last response.
                        mAgentsCount--;
                        if(mAgentsCount < 1) {
                            loadingView.setVisibility(View.GONE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors count as finished lookups too, so a failed request cannot keep the loader
                // visible.
                mAgentsCount--;
                if(mAgentsCount < 1) {
                    loadingView.setVisibility(View.GONE);
                }

            }
        });
        queue.add(stringRequest);
    }

    /**
     * Returns true when the text parses as either a JSON object or a JSON array. For example, "{}"
     * and "[]" give true, and "abc" gives false.
     */
    public boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            // e.g. in case JSONArray is valid as well...
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }
}
