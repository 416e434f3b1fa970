/*
 * Drives the third step of an advisor-meeting stepper, where the user picks a time slot from the
 * advisor's calendar and then asks for the meeting's documents before moving on. Every choice is
 * read from and written to the shared AdvisorMeetingStepInfo singleton that earlier steps filled,
 * such as qualification, agent, meeting type, agencies and phones. onSelected configures the
 * screen from that state and may start a calendar fetch through MeetingCalendarManager. Each fetch
 * ends in setupNewCalendar, which filters the slots into a list for MeetingRdvAdapter. Slot taps
 * store the date and hour that verifyStep requires, onNextClicked sends the confirmation request,
 * and onBackClicked clears this step's choices.
 */
package fr.galsavio.fr.ui.fragments.Meeting;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.stepstone.stepper.BlockingStep;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AdvisorManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingAgent;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingAgent.AdvisorMeetingAgency;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingCalendar.AdvisorMeetingCalendarScheduleAndLocation;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingCalendar.AdvisorMeetingCalendarWeeks;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingDoc;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingPhone;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingStepInfo;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.adapters.MeetingRdvAdapter;
import fr.galsavio.fr.ui.adapters.MeetingRdvInterface;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.components.BREDComboMaterialMeetingStep3;
import fr.galsavio.fr.ui.views.components.BREDCompoundCombo;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;

import java.util.ArrayList;

public class MeetingStep3Fragment  extends BREDFragment implements BlockingStep, View.OnClickListener {

    private RecyclerView mRecyclerview;
    private TextView mWeekTitle;

    private ImageView mIconAgent;
    private TextView mAgent;
    /**
     * Loader shown over the calendar while it is fetched or extended, and also while onNextClicked
     * waits for the confirmation response.
     */
    private LoadingView mloadingViewCalendar;
    /**
     * Hidden again by onBackClicked; it holds the phone combo and ask button used by onClick.
     */
    private LinearLayout mAskContainer;
    private BREDCompoundCombo mPhoneCombo;
    private AppCompatButton mAskButton;
    private LoadingView mloadingView;

    /**
     * Shown only while the "other advisors" switch is checked, and hidden again by onBackClicked.
     */
    private LinearLayout mOtherAdvisorContainer;
    private BREDComboMaterialMeetingStep3 agencyCombo;
    private LinearLayout phoneContainer;
    private TextView telephoneTitle;
    private TextView phone;
    private LinearLayout mAgencyContainer;
    private TextView mMotif;
    private TextView mDuree;
    private TextView mAgenceName;
    private SwitchCompat switchButton;

    /**
     * Replaced by a new instance on every setupNewCalendar call and null until the first one, so
     * callers outside that method check it for null first.
     */
    private MeetingRdvAdapter meetingRdvAdapter;

    /**
     * Mirrors the switch state: true makes setupNewCalendar show every agent's slots instead of
     * only the main agent's, when multi-advisor meetings are allowed.
     */
    private boolean displayAgentsSchedule = false;

    /**
     * Views in this list are detached from their parents on back navigation, and the list is then
     * replaced by an empty one.
     */
    private ArrayList<View> calendarViews = new ArrayList<>();

    /**
     * Set in onSelected for the COFFPART and COFFPRO sub-qualifications when the user has
     * activationMeetingSafe; it hides the phone block of a phone meeting.
     */
    private boolean isSafeMotivation = false;

    /**
     * Called by the stepper before it advances; a step counts as valid only once a slot tap in
     * setupNewCalendar has stored both the date and the hour.
     */
    @Override
    public VerificationError verifyStep() {

        if(AdvisorMeetingStepInfo.getInstance().dateSelected != null && AdvisorMeetingStepInfo.getInstance().horarySelected != null){
            return null;
        }

        return new VerificationError("Vous devez sélectionner une date de rendez-vous");
    }

    /**
     * Receives the error returned by verifyStep and shows its message as a long toast.
     */
    @Override
    public void onError(VerificationError error) {
        Toast.makeText(getActivity(),error.getErrorMessage(),Toast.LENGTH_LONG).show();
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with attachToRoot false because the fragment host attaches it. Only
        // view lookups and listeners happen here, and the screen is filled later in onSelected.
        final View rootView = inflater.inflate(R.layout.fragment_meeting_step_3, container, false);

        mMotif = rootView.findViewById(R.id.motif);
        telephoneTitle = rootView.findViewById(R.id.telephoneTitle);

        mOtherAdvisorContainer = rootView.findViewById(R.id.otherAdvisorContainer);
        mIconAgent = rootView.findViewById(R.id.iconAgent);
        mDuree = rootView.findViewById(R.id.duree);
        mAgent = rootView.findViewById(R.id.agent);

        mAgencyContainer = rootView.findViewById(R.id.agencyContainer);
        mAgenceName = rootView.findViewById(R.id.agenceName);
        mWeekTitle = rootView.findViewById(R.id.weekTitle);
        mloadingViewCalendar = rootView.findViewById(R.id.loadingViewCalendar);
        mloadingView = rootView.findViewById(R.id.loadingView);
        mAskContainer = rootView.findViewById(R.id.askContainer);

        mPhoneCombo = rootView.findViewById(R.id.phoneCombo);
        mAskButton = rootView.findViewById(R.id.askButton);
        mRecyclerview = rootView.findViewById(R.id.recyclerview);

        mAskButton.setOnClickListener(this);
        agencyCombo = rootView.findViewById(R.id.agencyComboStep3);
        phoneContainer = rootView.findViewById(R.id.phoneContainer);
        phone = rootView.findViewById(R.id.phone);
        switchButton = rootView.findViewById(R.id.switchButton);

        // Closing finishes the hosting activity, which leaves the whole meeting flow and not just
        // this step.
        rootView.findViewById(R.id.closeButton).setOnClickListener(view -> {
            getActivity().finish();
        });

        return rootView;
    }

    @Override
    public void onNextClicked(StepperLayout.OnNextClickedCallback callback) {
        // demande la confirmation du rendez-vous (documents)
        // et passe au step suivant quand le service repond
        mloadingViewCalendar.setVisibility(View.VISIBLE);
        AdvisorManager advisorManager = new AdvisorManager();
        // The sub-qualification code takes precedence, and the qualification code is used only
        // when there is no sub-qualification or its code is null. If neither has a code, null is
        // sent.
        String codeSelected = null;
        if(AdvisorMeetingStepInfo.getInstance() != null) {
            if (AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected != null && AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected.code != null)
                codeSelected = AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected.code;
            else if (AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected != null && AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected.code != null) {
                codeSelected = AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected.code;
            }
        }

        // The step advances only in success, after the returned documents are stored for the next
        // step. On failure the user stays here with the error reported.
        advisorManager.confirmationMeeting(codeSelected,new Callback<AdvisorMeetingDoc>() {
            @Override
            public void success(AdvisorMeetingDoc advisorMeetingDoc) {
                mloadingViewCalendar.setVisibility(View.GONE);
                AdvisorMeetingStepInfo.getInstance().documents = advisorMeetingDoc;
                callback.goToNextStep();
            }

            @Override
            public void failure(BREDError breError) {
                mloadingViewCalendar.setVisibility(View.GONE);
                // The response can arrive after the fragment has left its activity, so the error
                // is reported only while it is still attached.
                if (MeetingStep3Fragment.this.getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(breError);
                }
            }
        });

    }

    /**
     * Undoes this step before going back: the adapter shows its first item again, the calendar
     * manager reloads, and the chosen slot and documents are cleared so that verifyStep fails
     * until a new slot is picked.
     */
    @Override
    public void onBackClicked(StepperLayout.OnBackClickedCallback callback) {
        if (meetingRdvAdapter != null)
            meetingRdvAdapter.setShowFirstItem(true);
        MeetingCalendarManager.reload();
        AdvisorMeetingStepInfo.getInstance().dateSelected = null;
        AdvisorMeetingStepInfo.getInstance().horarySelected = null;
        AdvisorMeetingStepInfo.getInstance().documents = null;
        mOtherAdvisorContainer.setVisibility(View.GONE);
        // Detaches each held view from its current parent before the list is replaced, so the
        // views do not stay attached after the reset.
        if(calendarViews != null && !calendarViews.isEmpty())
        {
            for(View view : calendarViews){
                if(view.getParent()!= null)
                    ((ViewGroup)view.getParent()).removeView(view);
            }
        }
        mAskContainer.setVisibility(View.GONE);
        calendarViews = new ArrayList<>();

        User user = UserManager.getUser();
        // For the COFFPART and COFFPRO sub-qualifications with the user's activationMeetingSafe
        // flag, the agent list and chosen agent are also cleared. This is the same condition that
        // sets isSafeMotivation in onSelected.
        if (AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected != null && AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected.code != null) {
            if ((AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected.code.equalsIgnoreCase("COFFPART") || AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected.code.equalsIgnoreCase("COFFPRO")) && (user != null && user.activationMeetingSafe)) {
                AdvisorMeetingStepInfo.getInstance().advisorMeetingAgents = null;
                AdvisorMeetingStepInfo.getInstance().agentSelected = null;
            }
        }

        // Navigation happens only after all the shared state above is reset.
        callback.goToPrevStep();
    }

    /**
     * Runs each time the stepper shows this step. It first decides which controls apply, then
     * fills the labels, then either fetches the calendar or waits for an agency choice, and
     * finally rebuilds the list if a calendar is already loaded.
     */
    @Override
    public void onSelected() {

        User user = UserManager.getUser();
        if (AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected != null && AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected.code != null) {
            if ((AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected.code.equalsIgnoreCase("COFFPART") || AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected.code.equalsIgnoreCase("COFFPRO")) && (user != null && user.activationMeetingSafe)) {
                isSafeMotivation = true;
            }
        }



        // True only for a transactional qualification or sub-qualification (transactionnel == 1)
        // whose chosen agent has a numeroPeo equal, ignoring case, to the fixed value checked
        // below.
        Boolean malvoyant = false;
        if(AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected != null && AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected.transactionnel == 1
                || AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected != null && AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected.transactionnel == 1){

           if( AdvisorMeetingStepInfo.getInstance().agentSelected != null && AdvisorMeetingStepInfo.getInstance().agentSelected.numeroPeo != null && AdvisorMeetingStepInfo.getInstance().agentSelected.numeroPeo.equalsIgnoreCase("8303") ){
                malvoyant = true;
            }
        }



        // The "all advisors" switch is offered only when no condition below holds. Video meetings
        // (typeRdv 2), meetings without rdvMultiConseiller, the malvoyant case and vacant
        // portfolios all hide it.
        if(AdvisorMeetingStepInfo.getInstance().typeRdv == 2 || !AdvisorMeetingStepInfo.getInstance().rdvMultiConseiller || malvoyant || AdvisorMeetingStepInfo.getInstance().isPortefeuilleVacant) {

            switchButton.setVisibility(View.GONE);

        } else {

            switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        mOtherAdvisorContainer.setVisibility(View.VISIBLE);
                        mIconAgent.setVisibility(View.VISIBLE);
                    } else {
                        mOtherAdvisorContainer.setVisibility(View.GONE);
                        mIconAgent.setVisibility(View.GONE);
                    }
                    // Toggling the switch changes which agents' slots are listed, so any slot
                    // picked before is dropped and verifyStep fails until a new one is chosen.
                    AdvisorMeetingStepInfo.getInstance().dateSelected = null;
                    AdvisorMeetingStepInfo.getInstance().horarySelected = null;
                    displayAgentsSchedule = isChecked;
                    // The list is rebuilt only when an adapter already exists, that is after a
                    // calendar has been shown once.
                    if (meetingRdvAdapter != null) {
                        meetingRdvAdapter.notifyDataSetChanged();
                        meetingRdvAdapter.setShowFirstItem(true);
                        setupNewCalendar();
                    }
                }
            });


            switchButton.setVisibility(View.VISIBLE);
        }

        if(AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected != null){
            // With a sub-qualification the motif shows two lines, the qualification label and then
            // the sub-qualification label. Otherwise it shows the qualification label alone, if
            // there is one.
            mMotif.setText(AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected.libelle + "\n" + AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected.libelle);
        } else if(AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected != null && AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected.libelle != null){
            mMotif.setText(AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected.libelle);
        }


        String timeDurationString = "";

        // The duration in minutes is split into whole hours and the rest: 45 gives "45 minutes",
        // 60 gives "1h", 120 gives "2h", and 90 gives hours 1 and minutes 30, so "1h30 min".
        int dureeRdv = AdvisorMeetingStepInfo.getInstance().dureeRdv;
        int hours = dureeRdv /60; //since both are ints, you get an int
        int minutes = dureeRdv - hours*60;

        if(hours == 0 && minutes <60){
            timeDurationString = dureeRdv + " minutes";
        } else if (hours == 0 && minutes == 60) {
            timeDurationString = "1h";
        }else if(minutes == 0){
            timeDurationString = hours + "h";
        }else{
            timeDurationString = hours + "h" + minutes + " min";
        }
        mDuree.setText(timeDurationString);

        // The agent line is set only when the chosen agent has an intitule. For a vacant portfolio
        // it names the agent's agency, or an empty string if the agency or its label is missing,
        // instead of a single advisor.
        if(AdvisorMeetingStepInfo.getInstance() != null){
            if(AdvisorMeetingStepInfo.getInstance() != null){
                if(AdvisorMeetingStepInfo.getInstance().agentSelected != null){
                    if(AdvisorMeetingStepInfo.getInstance().agentSelected.intitule != null){
                        if (AdvisorMeetingStepInfo.getInstance().isPortefeuilleVacant){
                            AdvisorMeetingAgent agent = AdvisorMeetingStepInfo.getInstance().agentSelected;

                            mAgent.setText("Un des conseillers de l'agence - " + ((agent.agence != null && agent.agence.libellePeo != null)?agent.agence.libellePeo:""));
                        }
                        else
                        mAgent.setText(AdvisorMeetingStepInfo.getInstance().agentSelected.intitule);
                    }
                }
            }
        }
        // The combo title is set on both paths below, whether the combo stays visible or not.
        agencyCombo.setComboTitle("Agences");

        // With exactly one agency, or for a phone or video meeting (which takes no agency), the
        // first agency is chosen automatically and the calendar is requested at once. With several
        // agencies for an agency meeting the request waits until the user picks one in the combo.
        if(AdvisorMeetingStepInfo.getInstance().agences != null && !AdvisorMeetingStepInfo.getInstance().agences.isEmpty() && (AdvisorMeetingStepInfo.getInstance().agences.size() == 1 || AdvisorMeetingStepInfo.getInstance().typeRdv == 1 || AdvisorMeetingStepInfo.getInstance().typeRdv == 2)){
            // The agency picker is hidden because no choice is needed on this path.
            mAgencyContainer.setVisibility(View.GONE);
            // Request calendrier
            if(mloadingViewCalendar != null)
                mloadingViewCalendar.setVisibility(View.VISIBLE);

            // The first agency is stored and selected in the combo so that later filtering in
            // setupNewCalendar has an agency to match.
            AdvisorMeetingStepInfo.getInstance().agencySelected = AdvisorMeetingStepInfo.getInstance().agences.get(0);
            agencyCombo.setSelectedIndex(0);
            // The calendar is requested as the principal agent's unless the portfolio is vacant.
            boolean isPrincipal = (!AdvisorMeetingStepInfo.getInstance().isPortefeuilleVacant)?true:false;

            // The request uses the chosen agent's identifier, the meeting duration and its type. A
            // success only rebuilds the list from data the manager now holds, and a failure shows
            // an error dialog.
            MeetingCalendarManager.getCalendar(AdvisorMeetingStepInfo.getInstance().agentSelected.identifiant, AdvisorMeetingStepInfo.getInstance().dureeRdv, AdvisorMeetingStepInfo.getInstance().typeRdv, isPrincipal,new Callback<Boolean>() {
                @Override
                public void success(Boolean aBoolean) {

                    if(mloadingViewCalendar != null)
                        mloadingViewCalendar.setVisibility(View.GONE);

                    setupNewCalendar();
                }

                @Override
                public void failure(BREDError breError) {
                    if(mloadingViewCalendar != null)
                        mloadingViewCalendar.setVisibility(View.GONE);

                    AlertDialogBuilder.errorDialog(breError,getActivity());

                }
            });

        } else{
            // listener agences
            agencyCombo.setListener(index -> {
                if(mloadingViewCalendar != null)
                    mloadingViewCalendar.setVisibility(View.VISIBLE);

                // Each combo pick stores the agency and starts a new calendar fetch for it. The
                // previous list stays on screen until the response arrives.
                AdvisorMeetingStepInfo.getInstance().agencySelected = agencyCombo.getCompoundValue();

                boolean isPrincipal = (!AdvisorMeetingStepInfo.getInstance().isPortefeuilleVacant)?true:false;

                MeetingCalendarManager.getCalendar(AdvisorMeetingStepInfo.getInstance().agentSelected.identifiant, AdvisorMeetingStepInfo.getInstance().dureeRdv, AdvisorMeetingStepInfo.getInstance().typeRdv, isPrincipal,new Callback<Boolean>() {
                    @Override
                    public void success(Boolean aBoolean) {

                        if(mloadingViewCalendar != null)
                            mloadingViewCalendar.setVisibility(View.GONE);

                        setupNewCalendar();
                    }

                    @Override
                    public void failure(BREDError breError) {
                        if(mloadingViewCalendar != null)
                            mloadingViewCalendar.setVisibility(View.GONE);

                        AlertDialogBuilder.errorDialog(breError,getActivity());

                    }
                });
            });
        }

        Log.e("MEETING_DEBUG", "typeRdv ----> "+AdvisorMeetingStepInfo.getInstance().typeRdv);

        // The contact block depends on typeRdv: 2 is a video meeting announced by email, 1 is a
        // phone meeting, and any other value is an agency meeting with an agency picker.
        if(AdvisorMeetingStepInfo.getInstance().typeRdv == 2){
            // RDV en visio
            phoneContainer.setVisibility(View.VISIBLE);
            telephoneTitle.setText("Rendez vous en visioconférence");
            phone.setText("Un email avec un lien vous sera adressé.");
        } else if (AdvisorMeetingStepInfo.getInstance().typeRdv == 1){
            telephoneTitle.setText("Rendez vous téléphonique");

            // The chosen phone number is shown only when the earlier step stored one with a
            // number.
            if(AdvisorMeetingStepInfo.getInstance() != null && AdvisorMeetingStepInfo.getInstance().phoneSelected != null && AdvisorMeetingStepInfo.getInstance().phoneSelected.numeroTelephone != null){
                phone.setText(AdvisorMeetingStepInfo.getInstance().phoneSelected.numeroTelephone);
            }

            // RDV TELEPHONIQUE
            mAgencyContainer.setVisibility(View.GONE);

            phoneContainer.setVisibility(View.VISIBLE);
            // For the COFFPART and COFFPRO case the phone block is hidden even for a phone
            // meeting.
            if(isSafeMotivation){
                phoneContainer.setVisibility(View.GONE);
            }


        } else {

            // The combo is filled before any index is selected, so that the index refers to this
            // list.
            agencyCombo.setValues(AdvisorMeetingStepInfo.getInstance().agences);

            // re-sélectionne l'agence déjà choisie
            AdvisorMeetingAgency selectionedAgency = AdvisorMeetingStepInfo.getInstance().agencySelected;
            // Re-selects the agency stored earlier by comparing numeroPeo ignoring case. If no
            // entry matches, the combo keeps whatever it already had.
            if(selectionedAgency != null && AdvisorMeetingStepInfo.getInstance().agences != null){
                int i = 0;
                for( AdvisorMeetingAgency saveAgency : AdvisorMeetingStepInfo.getInstance().agences){
                    if(selectionedAgency.numeroPeo.equalsIgnoreCase(saveAgency.numeroPeo)){
                        agencyCombo.setSelectedIndex(i);
                        break;
                    }
                    i ++;
                }
            } else {
                // With no agency stored, the first entry is preselected.
                agencyCombo.setSelectedIndex(0);
            }

            // For a vacant portfolio the agent's own agency is shown as fixed text when it has a
            // label, and the combo is hidden. Without a label the whole agency block is hidden.
            if(AdvisorMeetingStepInfo.getInstance().isPortefeuilleVacant){
                if(AdvisorMeetingStepInfo.getInstance().typeRdv != 0){
                    mAgencyContainer.setVisibility(View.GONE);

                }else{
                    mAgencyContainer.setVisibility(View.VISIBLE);
                    mAgenceName.setVisibility(View.VISIBLE);

                    // Afficher l'agence par défaut
                    String agenceName = (AdvisorMeetingStepInfo.getInstance().agentSelected !=null && AdvisorMeetingStepInfo.getInstance().agentSelected.agence != null && AdvisorMeetingStepInfo.getInstance().agentSelected.agence.libellePeo != null)?AdvisorMeetingStepInfo.getInstance().agentSelected.agence.libellePeo:null;
                    if(agenceName != null){
                        mAgenceName.setText(AdvisorMeetingStepInfo.getInstance().agentSelected.agence.libellePeo);
                        agencyCombo.setVisibility(View.GONE);
                    } else {
                        mAgencyContainer.setVisibility(View.GONE);

                    }
                }
            } else {
                mAgencyContainer.setVisibility(View.VISIBLE);
            }

            // Agency meetings have no phone block.
            phoneContainer.setVisibility(View.GONE);
        }

        // weeks stays null unless a calendar with weeks is already loaded, for example when the
        // user returns to this step.
        ArrayList<AdvisorMeetingCalendarWeeks> weeks = null;
        if(AdvisorMeetingStepInfo.getInstance() != null && AdvisorMeetingStepInfo.getInstance() != null && AdvisorMeetingStepInfo.getInstance().calendar != null && AdvisorMeetingStepInfo.getInstance().calendar.weeks != null) {
            weeks = AdvisorMeetingStepInfo.getInstance().calendar.weeks;
        }

        if(AdvisorMeetingStepInfo.getInstance().calendar != null && weeks != null && !weeks.isEmpty()){
            // The title shows the current week, indexed by MeetingCalendarManager.getWeekIndex().
            // With index 1 it reads "Semaine du " followed by the second week's startDate and
            // endDate.
            mWeekTitle.setText("Semaine du " + weeks.get(MeetingCalendarManager.getWeekIndex()).startDate + " au " + weeks.get(MeetingCalendarManager.getWeekIndex()).endDate);
        }
        // An already loaded calendar with slots is shown at once, without waiting for a fetch.
        if(AdvisorMeetingStepInfo.getInstance().calendar != null && AdvisorMeetingStepInfo.getInstance().calendar.availableTimeSlot != null){
            setupNewCalendar();
        }

        // SETUP ASK THIS PHONE
        AdvisorMeetingStepInfo step2 = AdvisorMeetingStepInfo.getInstance();
        // The phone combo lists the numbers of coordonneesTelephones in the same order, so a combo
        // index is also an index into that list in onClick.
        if(step2.coordonneesTelephones != null) {
            ArrayList<String> mBREDComboList = new ArrayList<>();
            for( AdvisorMeetingPhone phone : step2.coordonneesTelephones){
                mBREDComboList.add(phone.numeroTelephone);
            }
            mPhoneCombo.setValues(mBREDComboList);
            // Index -1 leaves the combo with no selection, so onClick refuses to send until the
            // user picks a number.
            mPhoneCombo.setSelectedIndex(-1);

        }


    }

    /**
     * Handles the ask button by sending a contact request for the chosen phone instead of booking
     * a slot.
     */
    @Override
    public void onClick(View view) {
        // The selected index must be from 0 up to one less than the phone count. -1, the state set
        // in onSelected, falls through to the toast.
        if(view.getId() == R.id.askButton){
            // on appelle le service
            if(mPhoneCombo.getSelectedIndex() >= 0 && mPhoneCombo.getSelectedIndex() < AdvisorMeetingStepInfo.getInstance().coordonneesTelephones.size()) {
                AdvisorMeetingPhone advisorMeetingPhone = AdvisorMeetingStepInfo.getInstance().coordonneesTelephones.get(mPhoneCombo.getSelectedIndex());
                if(advisorMeetingPhone != null) {
                    mloadingView.setVisibility(View.VISIBLE);
                    AdvisorManager advisorManager = new AdvisorManager();
                    // The request carries the phone's type code, its private/pro code and the
                    // chosen agent's identifier.
                    advisorManager.askMeetingContact(advisorMeetingPhone.typeDeTelephoneCode, advisorMeetingPhone.typePriveProCode, AdvisorMeetingStepInfo.getInstance().agentSelected.identifiant, new Callback<Object>() {
                        @Override
                        public void success(Object o) {

                            mloadingView.setVisibility(View.GONE);

                            // The success dialog is mandatory and its button finishes the
                            // activity, so a sent request ends the flow.
                            AlertDialogBuilder.createSimpleMandatoryAlertDialog(getActivity(), "Demande de rendez-vous", "Votre demande a bien été envoyée, vous serez contacter prochainement pour convenir d'un rendez-vous.", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().finish();
                                }
                            });
                        }

                        @Override
                        public void failure(BREDError breError) {
                            mloadingView.setVisibility(View.GONE);

                            if (MeetingStep3Fragment.this.getActivity() != null) {
                                ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(breError);
                            }
                        }
                    });
                }
            } else {
                Toast.makeText(getActivity(),"Vous devez sélectionner un numéro de téléphone",Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Loads the next week of slots through MeetingCalendarManager and rebuilds the list on
     * success. On failure the loader is hidden and an error dialog is shown, and the list stays
     * unchanged.
     */
    public void moreTimeSlotCalendar(){
        if(mloadingViewCalendar != null)
            mloadingViewCalendar.setVisibility(View.VISIBLE);

        MeetingCalendarManager.getMoreWeekSchedule(new Callback<Boolean>() {
            @Override
            public void success(Boolean aBoolean) {
                if(mloadingViewCalendar != null)
                    mloadingViewCalendar.setVisibility(View.GONE);

                setupNewCalendar();
            }

            @Override
            public void failure(BREDError breError) {
                if (mloadingViewCalendar != null)
                    mloadingViewCalendar.setVisibility(View.GONE);
                AlertDialogBuilder.errorDialog(breError, getActivity());

            }
        });
    }

    /**
     * Builds a new adapter and layout manager on every call and fills it from
     * MeetingCalendarManager's current schedule. The rows are the kept slots, or a "no slot"
     * placeholder, then an optional "more" row while later weeks remain, and always a final info
     * row.
     */
    public void setupNewCalendar(){
        meetingRdvAdapter = new MeetingRdvAdapter(getActivity(), new MeetingRdvInterface() {
            @Override
            public void itemSelected(AdvisorMeetingCalendarAvailableTimeSlot availableTimeSlot) {

                Log.e("RDV","setupNewCalendar : "+availableTimeSlot.date +" - "+availableTimeSlot.horarySelected);
                // Storing both values here is what lets verifyStep succeed.
                AdvisorMeetingStepInfo.getInstance().dateSelected = availableTimeSlot;
                AdvisorMeetingStepInfo.getInstance().horarySelected = availableTimeSlot.horarySelected;

                if(availableTimeSlot.agendaAgent != null){

                    Log.e("RDV_DEBUG","AGENT? : "+availableTimeSlot.agendaAgent.intitule);
                }else{
                    Log.e("RDV_DEBUG","AGENT PAS AGENT pour : "+availableTimeSlot.libelleDate+" à "+availableTimeSlot.horarySelected);

                }
            }

            @Override
            public void moreTimeSlot() {
                Log.e("MEETOINGDEBUG", "## setupNewCalendar  moreTimeSlot 1 ##");
                // weeks is read without a null check here, because this row is only added when the
                // calendar has weeks or on the path that already reads them.
                ArrayList<AdvisorMeetingCalendarWeeks> weeks = AdvisorMeetingStepInfo.getInstance().calendar.weeks;



                // A next week is fetched only while the current index is below the last one. With
                // 3 weeks, indexes 0 and 1 fetch, while index 2 shows a "no more availability"
                // dialog.
                if(MeetingCalendarManager.getWeekIndex() < weeks.size() - 1){
                    Log.e("MEETOINGDEBUG", "## setupNewCalendar  moreTimeSlot 2 ##");
                    moreTimeSlotCalendar();
                } else {
                        AlertDialogBuilder.createSimpleInformationAlertDialog(getActivity(), "Information", "Votre agent n'a pas d'autres disponibilités.", null);
                }
            }

            @Override
            public void getInfo() {

                // The info dialog offers two dial buttons, one for domestic calls and one from
                // abroad, plus an Ok button that only dismisses it.
                AlertDialogBuilder.meetingDialog(MeetingStep3Fragment.this.getActivity(), "Contacter le Service Clientèle", "Aucun créneau ne vous convient ?\n\nContactez le Centre de Relation Clientèle aux numéros suivants :\n\n0 800 000 000\n(Depuis la France métropolitaine, Antilles, Guyanne, Réunion)\n\n+33 1 99 00 00 00\n(Depuis l'étranger)\n", "Appeler le 0 800 000 000", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // ACTION_DIAL only opens the dialer with the number filled in, so no
                            // call permission is needed. If no activity can handle it, the
                            // exception is caught and a toast is shown.
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "0800000000"));
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), MeetingStep3Fragment.this.getResources().getString(R.string.call_phone_failed), Toast.LENGTH_LONG).show();
                        }
                    }
                }, "Appeler le +33 1 99 00 00 00", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        try {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "+33199000000"));
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), MeetingStep3Fragment.this.getResources().getString(R.string.call_phone_failed), Toast.LENGTH_LONG).show();
                        }
                    }
                }, "Ok",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },
                        "#556E91",true).show();

            }
        });
        mRecyclerview.setAdapter(meetingRdvAdapter);
        // A new vertical LinearLayoutManager is set with each new adapter.
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mRecyclerview.setLayoutManager(linearLayoutManager);

        ArrayList<AdvisorMeetingCalendarAvailableTimeSlot> timeSlots;
        // Slot source: a vacant portfolio always uses every agent's schedule. Otherwise the switch
        // chooses between all agents and the main agent when multi-advisor meetings are allowed,
        // and the main agent's schedule is used when they are not.
        if (AdvisorMeetingStepInfo.getInstance().isPortefeuilleVacant)
             timeSlots = MeetingCalendarManager.getAllAgentSchedule();
        else {
            if(AdvisorMeetingStepInfo.getInstance().rdvMultiConseiller){
                // Suffit du switch pour savoir si c'est l'horaire de tous les agents ou un seul
                if(displayAgentsSchedule){
                    // l'adapter de tous les agents
                    timeSlots = MeetingCalendarManager.getAllAgentSchedule();

                } else {
                    // On lui donne l'horaire de son agent principal
                    timeSlots = MeetingCalendarManager.getMainAgentSchedule();
                }

            } else {
                // On lui donne l'horaire de son agent principal
                timeSlots = MeetingCalendarManager.getMainAgentSchedule();
            }
        }

        String emptyText = "Votre conseiller n'a aucune disponibilité";
        String emptyTextInfo = "Votre conseiller n'a aucune disponibilité dans les prochaines semaines.";
        // This branch handles a non-empty source list. A null or empty list goes to the else
        // branch, which shows only the placeholder and the trailing rows.
        if(timeSlots != null && !timeSlots.isEmpty()){

            // Only slots that survive the filter below are listed. Each kept slot gets its
            // matching locations in scheduleAndLocationsSelected.
            ArrayList<AdvisorMeetingCalendarAvailableTimeSlot> allSchedule = new ArrayList<>();
            AdvisorMeetingAgency selectationAgency = AdvisorMeetingStepInfo.getInstance().agencySelected;
            for(AdvisorMeetingCalendarAvailableTimeSlot timeSlot : timeSlots){

                // Phone and video meetings (typeRdv 1 or 2) have no chosen agency. For them the
                // filter uses the agent's numeroPeo when the agent's portfolio is vacant, and
                // otherwise keeps every slot with at least one location.
                if(AdvisorMeetingStepInfo.getInstance().typeRdv == 1 || AdvisorMeetingStepInfo.getInstance().typeRdv == 2){
                    if(AdvisorMeetingStepInfo.getInstance().agentSelected != null && AdvisorMeetingStepInfo.getInstance().agentSelected.portefeuilleVacant) {
                            // Keeps a slot only if one of its locations has a peoLocation equal,
                            // ignoring case, to the agent's numeroPeo. A slot with locations for
                            // other codes only is dropped.
                            if (timeSlot.scheduleAndLocations != null && !timeSlot.scheduleAndLocations.isEmpty()) {
                                timeSlot.scheduleAndLocationsSelected = new ArrayList<>();
                                for (AdvisorMeetingCalendarScheduleAndLocation scheduleAndLocation : timeSlot.scheduleAndLocations) {
                                    if (scheduleAndLocation.peoLocation.equalsIgnoreCase(AdvisorMeetingStepInfo.getInstance().agentSelected.numeroPeo)) {
                                        timeSlot.scheduleAndLocationsSelected.add(scheduleAndLocation);
                                    }
                                }
                                if (!timeSlot.scheduleAndLocationsSelected.isEmpty()) {
                                    allSchedule.add(timeSlot);
                                }
                            }
                    }
                    else{
                        // Here the slot is kept as is, and its scheduleAndLocationsSelected is
                        // left as it was.
                        if (timeSlot.scheduleAndLocations != null && !timeSlot.scheduleAndLocations.isEmpty()){
                        allSchedule.add(timeSlot);
                    }
                    }
                } else {

                    // filtrer que les horaires pour cette agence
                    if(AdvisorMeetingStepInfo.getInstance().agentSelected != null && AdvisorMeetingStepInfo.getInstance().agentSelected.portefeuilleVacant) {

                        // Agency meetings with a vacant portfolio use the same match on the
                        // agent's numeroPeo as the branch above.
                        if (timeSlot.scheduleAndLocations != null && !timeSlot.scheduleAndLocations.isEmpty()) {
                            timeSlot.scheduleAndLocationsSelected = new ArrayList<>();
                            for (AdvisorMeetingCalendarScheduleAndLocation scheduleAndLocation : timeSlot.scheduleAndLocations) {
                                if (scheduleAndLocation.peoLocation.equalsIgnoreCase(AdvisorMeetingStepInfo.getInstance().agentSelected.numeroPeo)) {
                                    timeSlot.scheduleAndLocationsSelected.add(scheduleAndLocation);
                                }
                            }
                            if (!timeSlot.scheduleAndLocationsSelected.isEmpty()) {
                                allSchedule.add(timeSlot);
                            }
                        }
                    }else {

                        // Otherwise only locations in the selected agency are kept. With no agency
                        // selected yet, no slot is kept, so the placeholder appears.
                        if (timeSlot.scheduleAndLocations != null && !timeSlot.scheduleAndLocations.isEmpty() && selectationAgency != null) {

                            timeSlot.scheduleAndLocationsSelected = new ArrayList<>();
                            for (AdvisorMeetingCalendarScheduleAndLocation scheduleAndLocation : timeSlot.scheduleAndLocations) {
                                if (scheduleAndLocation.peoLocation.equalsIgnoreCase(selectationAgency.numeroPeo)) {
                                    timeSlot.scheduleAndLocationsSelected.add(scheduleAndLocation);
                                }
                            }
                            if (!timeSlot.scheduleAndLocationsSelected.isEmpty()) {
                                allSchedule.add(timeSlot);
                            }
                        }
                    }
                }




            }

            // When the filter kept nothing, a single placeholder row with notTimeSlot set takes
            // the slots' place.
            if (allSchedule.isEmpty()) {
                AdvisorMeetingCalendarAvailableTimeSlot noSchedule = new AdvisorMeetingCalendarAvailableTimeSlot();
                noSchedule.notTimeSlot = true;
                ArrayList<AdvisorMeetingCalendarWeeks> weeks = null;
                if(AdvisorMeetingStepInfo.getInstance() != null && AdvisorMeetingStepInfo.getInstance() != null && AdvisorMeetingStepInfo.getInstance().calendar != null && AdvisorMeetingStepInfo.getInstance().calendar.weeks != null) {
                     weeks = AdvisorMeetingStepInfo.getInstance().calendar.weeks;
                }
                // With loaded weeks the text names the current week. For an agency meeting at
                // index 0 it reads the "dans cette agence" sentence, then " du ", week 0's
                // startDate, " au ", its endDate and a period. Phone and video use the shorter
                // sentence. Without weeks it is the "prochaines semaines" text.
                noSchedule.emptyText = (weeks != null && !weeks.isEmpty()) ? ((AdvisorMeetingStepInfo.getInstance().typeRdv == 1 || AdvisorMeetingStepInfo.getInstance().typeRdv == 2) ? emptyText : "Votre conseiller n'a aucune disponibilité dans cette agence ") + " du " + weeks.get(MeetingCalendarManager.getWeekIndex()).startDate + " au " + weeks.get(MeetingCalendarManager.getWeekIndex()).endDate + "." : emptyTextInfo;
                allSchedule.add(noSchedule);
            }


            if(AdvisorMeetingStepInfo.getInstance().calendar != null && AdvisorMeetingStepInfo.getInstance().calendar.weeks != null) {
                ArrayList<AdvisorMeetingCalendarWeeks> weeks = AdvisorMeetingStepInfo.getInstance().calendar.weeks;
                // The "more" row is added only while a later week exists. With 4 weeks it appears
                // for indexes 0 to 2 and not at index 3.
                if (MeetingCalendarManager.getWeekIndex() < weeks.size() - 1) {
                    AdvisorMeetingCalendarAvailableTimeSlot moreButton = new AdvisorMeetingCalendarAvailableTimeSlot();
                    moreButton.isMoreButton = true;
                    allSchedule.add(moreButton);
                } else {
                    Log.e("RDV", "N\'affiche plus le more button");
                }
            }

            // The info row is always last, after the placeholder and the "more" row.
            AdvisorMeetingCalendarAvailableTimeSlot moreButton = new AdvisorMeetingCalendarAvailableTimeSlot();
            moreButton.isInfoButton = true;
            allSchedule.add(moreButton);

            meetingRdvAdapter.setData(allSchedule);
        }

        else{
            // aucun créneau
            Log.e("RDV","PAS DE CRENEAUX....");
            ArrayList<AdvisorMeetingCalendarAvailableTimeSlot> allSchedule = new ArrayList<>();

            // allSchedule was just created, so this check always holds and the placeholder is
            // always the first row on this path.
            if (allSchedule.isEmpty()) {
                AdvisorMeetingCalendarAvailableTimeSlot noSchedule = new AdvisorMeetingCalendarAvailableTimeSlot();
                noSchedule.notTimeSlot = true;
                ArrayList<AdvisorMeetingCalendarWeeks> weeks = null;
                if(AdvisorMeetingStepInfo.getInstance() != null && AdvisorMeetingStepInfo.getInstance() != null && AdvisorMeetingStepInfo.getInstance().calendar != null && AdvisorMeetingStepInfo.getInstance().calendar.weeks != null) {
                    weeks = AdvisorMeetingStepInfo.getInstance().calendar.weeks;
                }
                noSchedule.emptyText = (weeks != null && !weeks.isEmpty()) ? ((AdvisorMeetingStepInfo.getInstance().typeRdv == 1 || AdvisorMeetingStepInfo.getInstance().typeRdv == 2) ? emptyText : "Votre conseiller n'a aucune disponibilité dans cette agence ") + " du " + weeks.get(MeetingCalendarManager.getWeekIndex()).startDate + " au " + weeks.get(MeetingCalendarManager.getWeekIndex()).endDate + "." : emptyTextInfo;
                allSchedule.add(noSchedule);
            }

            // Unlike the branch above, calendar and weeks are read here without null checks.
            ArrayList<AdvisorMeetingCalendarWeeks> weeks = AdvisorMeetingStepInfo.getInstance().calendar.weeks;
            if(MeetingCalendarManager.getWeekIndex() < weeks.size() - 1){
                AdvisorMeetingCalendarAvailableTimeSlot moreButton = new AdvisorMeetingCalendarAvailableTimeSlot();
                moreButton.isMoreButton = true;
                allSchedule.add(moreButton);
            } else {
                Log.e("RDV","N'affiche plus le more button");
            }

            AdvisorMeetingCalendarAvailableTimeSlot moreButton = new AdvisorMeetingCalendarAvailableTimeSlot();
            moreButton.isInfoButton = true;
            allSchedule.add(moreButton);

            // On both paths setData receives the full row list built for this call.
            meetingRdvAdapter.setData(allSchedule);
        }
    }


    @Override
    public void onCompleteClicked(StepperLayout.OnCompleteClickedCallback callback) {

    }
}
