/*
 * First step of a stepper-driven meeting booking flow. The user picks a personal or professional
 * need, a motive, possibly a sub-motive and a company, and may add a comment. When the stepper
 * shows the step, initMeeting clears the shared AdvisorMeetingStepInfo singleton and requests the
 * motive data. filterMotivation then fills the motive combo for the chosen profile and installs
 * the listener that fills the sub-motive combo. onNextClicked validates the choices, copies them
 * and a composed message into the singleton, and calls getAgents, which loads agents and, for some
 * motive codes, agency locations before advancing. The fields carry the current selection between
 * these asynchronous callbacks.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;

import com.stepstone.stepper.BlockingStep;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AdvisorManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.AgencyJSON;
import fr.galsavio.fr.data.models.BankOffice;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingAgent;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingInit;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingMandataire;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingQualification;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingSousQualification;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingStepInfo;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.YoutubeActivity;
import fr.galsavio.fr.ui.views.BredAppCompatTextView;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.components.BREDCompoundComboMaterial;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Implementing BlockingStep means the stepper does not move on by itself: onNextClicked must call
 * goToNextStep on the callback it receives. The View.OnClickListener side handles the close button
 * and the two need buttons wired in onCreateView.
 */
public class MeetingStep1Fragment extends BREDFragment implements BlockingStep, View.OnClickListener {

    /**
     * Motive combo. It receives a list of labels and a parallel list of
     * AdvisorMeetingQualification objects in the same order, so a combo position indexes
     * mMotivationList directly.
     */
    private BREDCompoundComboMaterial motivationButton;
    /**
     * Sub-motive combo. It is hidden until a chosen motive has at least one sub-motive of the
     * current profile, and is filled from mSousqualification in the same parallel way.
     */
    private BREDCompoundComboMaterial sousMotivationButton;
    /**
     * Response of the init request. It stays null until the first success callback in initMeeting,
     * and filterMotivation does nothing while it is null.
     */
    private AdvisorMeetingInit mMeetingData;
    /**
     * Motives of the current profile, rebuilt by each filterMotivation call in the order their
     * labels were given to motivationButton. Example: qualifications [PART A, PRO B, PART C] with
     * a personal need give [A, C], so combo position 1 maps to C.
     */
    public ArrayList<AdvisorMeetingQualification> mMotivationList = new ArrayList<>();
    /**
     * Sub-motives shown in sousMotivationButton. A new list is assigned whenever a motive is
     * chosen, so that changeItemSousmotivation indexes the list built for the current motive.
     */
    public ArrayList<AdvisorMeetingSousQualification> mSousqualification = new ArrayList<>();
    private EditText mAddMessage;
    private LoadingView loadingView;
    private AppCompatButton mPersonalNeedButton;
    private AppCompatButton mProNeedButton;
    private TextView commentTextView;
    /**
     * Container for the real-estate questions. It is shown only while the selected sub-motive code
     * is FINPRIMMO, and onNextClicked turns its answers into sentences of the message.
     */
    private LinearLayout immoContainer;
    private RadioGroup immoTypeGroup;
    private RadioGroup immoProjectGroup;
    private AppCompatEditText immoAmount;
    /**
     * Current motive, sub-motive and company. Listeners set them, and onNextClicked copies them
     * into the singleton and checks them.
     */
    private AdvisorMeetingQualification qualificationSelected;
    private AdvisorMeetingSousQualification sousQualificationSelected;
    private AdvisorMeetingMandataire companySelected;
    private BREDCompoundComboMaterial companyButton;
    /**
     * User read once in onCreate. Its activationMeetingSafe flag decides whether COFFPART shows a
     * call dialog and blocks the step, or goes through the location-loading flow in getAgents.
     */
    private User mUser;
    /**
     * Motive code passed through newInstance. When non-null, filterMotivation selects the matching
     * motive instead of opening the motive list.
     */
    private String preselection = null;

    public MeetingStep1Fragment() { }

    @Override
    public void onDestroy() {

        // Switches display off on the three combos before the fragment is torn down. These fields
        // are assigned in onCreateView.
        motivationButton.setDisplay(false);
        sousMotivationButton.setDisplay(false);
        companyButton.setDisplay(false);
        super.onDestroy();

    }

    /**
     * Stores the motive code under the key "preselect", the same key onCreate reads back. A null
     * code stays null and leads to the normal unpreselected flow.
     */
    public static MeetingStep1Fragment newInstance(String preselect) {
        Bundle args = new Bundle();
        args.putString("preselect",preselect);
        MeetingStep1Fragment fragment = new MeetingStep1Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are null when the fragment is built with the empty constructor rather than
        // newInstance, and preselection then keeps its null default.
        Bundle args = getArguments();
        if(args != null) {
            preselection = args.getString("preselect");
            Log.e("DEBUG_MEETING", "onCreate preselection : " + preselection);
        }

        // The user is fetched once here and reused by changeItemSousmotivation, onNextClicked and
        // getAgents.
        mUser = UserManager.getUser();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_meeting_step_1, container, false);
        motivationButton = view.findViewById(R.id.motivationButton);
        sousMotivationButton = view.findViewById(R.id.sousMotivationButton);
        companyButton = view.findViewById(R.id.companyButton);

        AppCompatButton tutoVideoButton = view.findViewById(R.id.tutoVideoButton);
        // Opens the video activity with a fixed video id passed as the VIDEO_ID extra.
        tutoVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), YoutubeActivity.class);
                intent.putExtra("VIDEO_ID", "BAUKTB6b6hc");
                startActivity(intent);
            }
        });

        // The combos receive the host activity before any values are set on them in
        // filterMotivation or initMeeting.
        motivationButton.setActivity(getActivity());
        sousMotivationButton.setActivity(getActivity());
        companyButton.setActivity(getActivity());

        immoContainer = view.findViewById(R.id.immoContainer);
        immoTypeGroup = view.findViewById(R.id.immoTypeGroup);
        immoProjectGroup = view.findViewById(R.id.immoProjectGroup);
        immoAmount = view.findViewById(R.id.immoAmount);

        mPersonalNeedButton = view.findViewById(R.id.personalNeedButton);
        mProNeedButton = view.findViewById(R.id.proNeedButton);
        commentTextView = view.findViewById(R.id.commentTextView);
        mAddMessage = view.findViewById(R.id.addMessage);
        BredAppCompatTextView mCloseButton = view.findViewById(R.id.closeButton);
        loadingView = view.findViewById(R.id.loadingView);

        // The fragment itself is the listener for these three buttons, and onClick tells them
        // apart by view id.
        mPersonalNeedButton.setOnClickListener(this);
        mProNeedButton.setOnClickListener(this);
        mCloseButton.setOnClickListener(this);

        // The sub-motive listener is installed once here and forwards the chosen position. The
        // motive listener, by contrast, is reinstalled by every filterMotivation call because it
        // captures the profile string.
        sousMotivationButton.setListener(new BREDCompoundComboMaterial.ComboListener() {
            @Override
            public void onComboClicked() {
            }
            @Override
            public void onChangeItemSelection(int position) {
                changeItemSousmotivation(position);
            }
        });

        return view;
    }

    /**
     * Handles a sub-motive pick. position indexes mSousqualification, which holds the sub-motives
     * in the same order as the labels given to the combo. The method then updates the comment
     * prompt, shows or hides the real-estate questions, and warns about COFFPART when the user
     * lacks activationMeetingSafe.
     */
    public void changeItemSousmotivation(int position) {

        // The list is typed, so the instanceof test holds for any non-null entry. Only the null
        // check filters anything here.
        if (mSousqualification.get(position) != null) {
            final Object item = mSousqualification.get(position);
            if (item instanceof AdvisorMeetingSousQualification) {
                sousQualificationSelected = mSousqualification.get(position);

                // The prompt switches to the required wording when either the motive or the
                // sub-motive has comment_required equal to "1" after trimming, compared
                // case-insensitively. When neither does, the text set by the motive listener stays
                // as it is.
                if (qualificationSelected.comment_required != null && qualificationSelected.comment_required.trim().equalsIgnoreCase("1")) {
                    commentTextView.setText("Afin de préparer au mieux votre entretien, merci de préciser votre besoin.");
                }
                else if (sousQualificationSelected.comment_required != null && sousQualificationSelected.comment_required.trim().equalsIgnoreCase("1")) {
                    commentTextView.setText("Afin de préparer au mieux votre entretien, merci de préciser votre besoin.");
                }

                // FINPRIMMO reveals the real-estate amount, type and progress questions. Any other
                // sub-motive code hides them again, so a previous FINPRIMMO choice does not leave
                // them visible.
                if (sousQualificationSelected != null
                        && sousQualificationSelected.code != null
                        && sousQualificationSelected.code.equalsIgnoreCase("FINPRIMMO")) {
                    immoContainer.setVisibility(View.VISIBLE);
                }
                else {
                    immoContainer.setVisibility(View.GONE);
                }

                if (sousQualificationSelected != null
                        && sousQualificationSelected.code != null) {
                    // The same COFFPART check runs again in onNextClicked and blocks advancing
                    // there. Here it only informs the user as soon as the sub-motive is picked.
                    if (sousQualificationSelected.code.equalsIgnoreCase("COFFPART") && !mUser.activationMeetingSafe) {

                        String title = "Contacter le Service Clientèle";
                        String message = "La prise de rendez-vous n'est pas disponible pour ce motif\n\n" +
                                "Afin d'être accueilli dans les meilleures conditions, contactez le Centre de Relation Clientèle au numéro suivant :\n\n" +
                                "0199 00 12 34\n" +
                                "(Coût d'un appel local)\n\n" +
                                "Un conseiller vous proposera un rendez-vous dans l'agence dans laquelle vous détenez votre coffre.\n";
                        String buttonName = "Appeler le 01 99 00 12 34";

                        // The positive button dials the service number and the "Ok" button
                        // dismisses. The remaining arguments match those of the identical dialog
                        // in onNextClicked.
                        AlertDialogBuilder.genericRegularDialog(getActivity(),
                                title,
                                message,
                                buttonName, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {

                                            // ACTION_DIAL only opens the dialer with the number
                                            // filled in. It needs no call permission and places no
                                            // call by itself.
                                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0199001234"));
                                            startActivity(intent);
                                        } catch (Exception e) {
                                            Toast.makeText(getActivity(), getResources().getString(R.string.call_phone_failed), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }, "Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                },
                                null,
                                null,
                                "#556E91",
                                true).show();
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id, matching the three buttons registered in
        // onCreateView.
        switch (v.getId()) {
            case R.id.closeButton:
                // Closing finishes the host activity, which ends the whole booking flow rather
                // than just this step.
                getActivity().finish();
                break;
            case R.id.personalNeedButton:
                // The active need is shown by disabling its button, so it can't be pressed again,
                // while the other button is re-enabled to allow switching.
                mPersonalNeedButton.setEnabled(false);
                mProNeedButton.setEnabled(true);

                // The company combo is hidden for personal needs. companySelected is left as is,
                // but onNextClicked stores it only when isProfessionalMeeting is true.
                companyButton.setVisibility(View.GONE);

                AdvisorMeetingStepInfo.getInstance().isProfessionalMeeting = false;
                filterMotivation(true);
                break;
            case R.id.proNeedButton:
                mProNeedButton.setEnabled(false);
                mPersonalNeedButton.setEnabled(true);

                // In professional mode the company combo appears only when the init data lists at
                // least one mandataire account.
                if(mMeetingData != null
                        && mMeetingData.comptesMandataire != null
                        && !mMeetingData.comptesMandataire.isEmpty()) {
                    companyButton.setVisibility(View.VISIBLE);
                }
                else {
                    companyButton.setVisibility(View.GONE);
                }

                // The flag goes into the singleton at once, because onNextClicked reads it from
                // there to decide on the company check and storage.
                AdvisorMeetingStepInfo.getInstance().isProfessionalMeeting = true;
                filterMotivation(false);
                break;
        }
    }

    /**
     * Rebuilds the motive combo for one profile: perso true selects "PART", false selects "PRO".
     * It then resets the selections and the comment prompt and installs a motive listener bound to
     * that profile. Finally it either applies preselection or opens the motive list for the user.
     */
    public void filterMotivation(boolean perso){

        // Without init data nothing is rebuilt. A need-button click before initMeeting succeeds
        // therefore only toggles the buttons and the flag.
        if(mMeetingData!=null && mMeetingData.meetingQualificationList!=null){
            String profil;

            if(perso){
                profil = "PART";
            }else{
                profil = "PRO";
            }

            // On filtre les motivations suivant le profil
            ArrayList<String> list = new ArrayList<>();
            mMotivationList = new ArrayList<>();

            for (AdvisorMeetingQualification qualification : mMeetingData.meetingQualificationList) {

                // The comparison ignores case, so "pro" and "PRO" both match. Qualifications of
                // the other profile are left out of both the label list and mMotivationList.
                if (qualification.profil.equalsIgnoreCase(profil)) {

                    mMotivationList.add(qualification);
                    list.add(qualification.libelle);
                }
            }
            // Labels and objects go to the combo in the same order. Index -1 clears any selection
            // carried over from the other profile.
            motivationButton.setValues(list,mMotivationList);
            motivationButton.setSelectedIndex(-1);

            // The previous motive and sub-motive may belong to the other profile, so they are
            // dropped and the prompt returns to the optional wording.
            commentTextView.setText("Vous pouvez, si vous le souhaitez, ajouter un commentaire afin de préparer au mieux votre entretien.");
            qualificationSelected = null;
            sousQualificationSelected = null;
            sousMotivationButton.setSelectedIndex(-1);
            sousMotivationButton.setVisibility(View.GONE);

            // The anonymous listener captures the local profil string. Sub-motives are therefore
            // filtered by the same profile as the motive list it was built with.
            motivationButton.setListener(new BREDCompoundComboMaterial.ComboListener() {
                @Override
                public void onComboClicked() {
                }

                @Override
                public void onChangeItemSelection(int position) {
                    // The old sub-motive is cleared in both the field and the singleton first. A
                    // sub-motive of the previously chosen motive thus cannot be carried over
                    // whatever branch follows.
                    sousQualificationSelected = null;
                    AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected = null;
                    mSousqualification = new ArrayList<>();
                    sousMotivationButton.setSelectedIndex(-1);

                    // getCompoundValue gives the object behind the current selection. After the
                    // type check, position is used to index mMotivationList, which is the object
                    // list handed to the combo.
                    if (motivationButton.getCompoundValue() != null) {
                        final Object sousMotivation = motivationButton.getCompoundValue();
                        if (sousMotivation instanceof AdvisorMeetingQualification) {

                            qualificationSelected = mMotivationList.get(position);

                            // A motive with comment_required equal to "1" (trimmed, any case)
                            // shows the required-comment wording. Any other value, null included,
                            // shows the optional wording.
                            if (qualificationSelected.comment_required != null
                                    && qualificationSelected.comment_required.trim().equalsIgnoreCase("1")) {
                                commentTextView.setText("Afin de préparer au mieux votre entretien, merci de préciser votre besoin.");
                            } else {
                                commentTextView.setText("Vous pouvez, si vous le souhaitez, ajouter un commentaire afin de préparer au mieux votre entretien.");
                            }

                            // RESET SOUS-QUALIFICATION et contenu de sousqualification
                            // explication : couper le lien avec les listes précédentes de sousqualifications
                            sousQualificationSelected = null;
                            AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected = null;
                            mSousqualification = new ArrayList<>();
                            sousMotivationButton.setSelectedIndex(-1);

                            // The real-estate questions belong to the FINPRIMMO sub-motive, so a
                            // new motive hides them until such a sub-motive is chosen.
                            immoContainer.setVisibility(View.GONE);

                            // A motive without sub-motives is complete on its own, so the
                            // sub-motive combo is hidden and its selection stays cleared.
                            if (qualificationSelected.sousQualifications == null || qualificationSelected.sousQualifications.isEmpty()) {
                                sousMotivationButton.setVisibility(View.GONE);
                                sousQualificationSelected = null;
                                AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected = null;
                                sousMotivationButton.setSelectedIndex(-1);
                            }

                            else {

                                // N'afficher que les sous-motivation qui ont le même profil
                                ArrayList<String> listSousqualification = new ArrayList<>();

                                // Only sub-motives whose profil matches the captured profile are
                                // offered. Example: a PRO motive with sub-motives [PART X, PRO Y]
                                // shows only Y.
                                for (AdvisorMeetingSousQualification sousQualification : qualificationSelected.sousQualifications) {
                                    if (sousQualification.profil.equalsIgnoreCase(profil)) {

                                        mSousqualification.add(sousQualification);
                                        listSousqualification.add(sousQualification.libelle);
                                    }
                                }

                                // When the profile filter leaves nothing, the motive is treated
                                // exactly like one that has no sub-motives.
                                if (!listSousqualification.isEmpty()) {

                                    sousMotivationButton.setVisibility(View.VISIBLE);
                                    sousMotivationButton.setValues(listSousqualification, MeetingStep1Fragment.this.mSousqualification);
                                    // The sub-motive list opens right away, so the user picks a
                                    // sub-motive straight after the motive.
                                    sousMotivationButton.displayComboList();
                                }
                                else {
                                    sousMotivationButton.setVisibility(View.GONE);
                                    sousQualificationSelected = null;
                                    AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected = null;
                                    sousMotivationButton.setSelectedIndex(-1);
                                }
                            }
                        }
                        else {
                            // A selected value that is not a qualification leaves no sub-motive
                            // step, so the combo is hidden and cleared.
                            sousMotivationButton.setVisibility(View.GONE);
                            sousQualificationSelected = null;
                            AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected = null;
                            sousMotivationButton.setSelectedIndex(-1);
                        }
                    }
                    else {
                        // No selected value: the sub-motive combo is hidden and cleared as well.
                        sousMotivationButton.setVisibility(View.GONE);
                        sousQualificationSelected = null;
                        AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected = null;
                        sousMotivationButton.setSelectedIndex(-1);
                    }

                }
            });

            // Searches mMotivationList for the first motive whose code equals preselection,
            // ignoring case. Example: codes [A, B, C] with preselection "b" stop the loop with
            // index 1.
            if(preselection!=null){
                Log.e("DEBUG_MEETING","preselection : "+preselection);
                int index =0;
                for (AdvisorMeetingQualification motivation : mMotivationList){
                    if(motivation.code!=null && motivation.code.equalsIgnoreCase(preselection)){
                        Log.e("DEBUG_MEETING","index : "+index);
                        Log.e("DEBUG_MEETING","motivation.code : " +motivation.code);
                        break;
                    }
                    index++;
                }
                // The preselected motive is set on the combo and its popup is hidden. The block
                // below then performs, for that index, the same steps as the motive listener.
                motivationButton.setSelectedIndex(index);
                motivationButton.hidePopup();

                sousQualificationSelected = null;
                AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected = null;
                mSousqualification = new ArrayList<>();
                sousMotivationButton.setSelectedIndex(-1);

                if (motivationButton.getCompoundValue() != null ) {
                    final Object sousMotivation = motivationButton.getCompoundValue();
                    if (sousMotivation instanceof AdvisorMeetingQualification) {

                        // The motive comes from the searched index rather than from a listener
                        // position.
                        qualificationSelected = mMotivationList.get(index);

                        if(qualificationSelected.comment_required!=null
                                && qualificationSelected.comment_required.trim().equalsIgnoreCase("1")){
                            commentTextView.setText("Afin de préparer au mieux votre entretien, merci de préciser votre besoin.");
                        }else{
                            commentTextView.setText("Vous pouvez, si vous le souhaitez, ajouter un commentaire afin de préparer au mieux votre entretien.");
                        }

                        // RESET SOUS-QUALIFICATION et contenu de sousqualification
                        // explication : couper le lien avec les listes précédentes de sousqualifications
                        sousQualificationSelected = null;
                        AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected = null;
                        mSousqualification = new ArrayList<>();
                        sousMotivationButton.setSelectedIndex(-1);

                        // As in the listener, a preselected motive without sub-motives needs no
                        // second choice.
                        if (qualificationSelected.sousQualifications == null || qualificationSelected.sousQualifications.isEmpty()) {
                            sousMotivationButton.setVisibility(View.GONE);
                            sousQualificationSelected = null;
                            AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected = null;
                            sousMotivationButton.setSelectedIndex(-1);
                        } else {

                            // N'afficher que les sous-motivation qui ont le même profil
                            ArrayList<String> listSousqualification = new ArrayList<>();

                            // Sub-motives are filtered by the same profile string that filtered
                            // the motives.
                            for (AdvisorMeetingSousQualification sousQualification : qualificationSelected.sousQualifications) {
                                if (sousQualification.profil.equalsIgnoreCase(profil)) {

                                    mSousqualification.add(sousQualification);
                                    listSousqualification.add(sousQualification.libelle);
                                }
                            }

                            if (!listSousqualification.isEmpty()) {

                                sousMotivationButton.setVisibility(View.VISIBLE);
                                sousMotivationButton.setValues(listSousqualification, mSousqualification);
                                // With sub-motives available, their list opens at once, so a
                                // preselected motive leads the user straight to choosing a
                                // sub-motive.
                                sousMotivationButton.displayComboList();

                            } else {

                                sousMotivationButton.setVisibility(View.GONE);
                                sousQualificationSelected = null;
                                AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected = null;
                                sousMotivationButton.setSelectedIndex(-1);
                            }
                        }
                    }
                    else {
                        // Same reset as the listener when the selected value is not a
                        // qualification.
                        sousMotivationButton.setVisibility(View.GONE);
                        sousQualificationSelected = null;
                        AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected = null;
                        sousMotivationButton.setSelectedIndex(-1);
                    }
                }
                else {
                    // Same reset when the combo reports no value after the preselection.
                    sousMotivationButton.setVisibility(View.GONE);
                    sousQualificationSelected = null;
                    AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected = null;
                    sousMotivationButton.setSelectedIndex(-1);
                }
            }
            else {
                // Without a preselection the motive list opens for the user to choose.
                motivationButton.displayComboList();
            }
        }
    }

    /**
     * Resets this step and reloads its data. It is called from onSelected each time the stepper
     * shows this step, so choices from an earlier visit are dropped. It clears the fields and the
     * singleton, restores the personal-need state, shows the loader, and requests the init data
     * asynchronously.
     */
    public void initMeeting(){
        // Reset des données du meeting
        qualificationSelected = null;
        sousQualificationSelected = null;
        companySelected = null;
        AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected = null;
        AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected = null;
        AdvisorMeetingStepInfo.getInstance().message = null;
        // The personal need is the default. This matches the button states set below and the
        // filterMotivation(true) call in the success callback.
        AdvisorMeetingStepInfo.getInstance().isProfessionalMeeting = false;

        // The comment box is emptied so that a message typed on an earlier visit is not sent
        // again.
        mAddMessage.setText("");
        mPersonalNeedButton.setEnabled(false);
        mProNeedButton.setEnabled(true);
        companyButton.setVisibility(View.GONE);

        if(loadingView!=null) loadingView.setVisibility(View.VISIBLE);
        sousMotivationButton.setVisibility(View.GONE);
        sousQualificationSelected = null;

        AdvisorManager advisorManager = new AdvisorManager();
        // Until this request answers, mMeetingData keeps whatever the previous load stored, or
        // null on the first visit.
        advisorManager.initMeeting(new Callback<AdvisorMeetingInit>() {
            @Override
            public void success(AdvisorMeetingInit advisorMeetingInit) {
                if(loadingView!=null) loadingView.setVisibility(View.GONE);

                mMeetingData = advisorMeetingInit;

                // The phone coordinates from the response are put into the singleton. This
                // fragment does not read them itself.
                AdvisorMeetingStepInfo.getInstance().coordonneesTelephones = mMeetingData.coordonneesTelephones;
                // filterMotivation runs only after mMeetingData is assigned, since it returns
                // without doing anything while the data is null.
                filterMotivation(true);

                // Without mandataire accounts the company combo stays hidden, and onNextClicked
                // skips the company requirement.
                if (mMeetingData.comptesMandataire == null || mMeetingData.comptesMandataire.isEmpty()) {
                    companyButton.setVisibility(View.GONE);
                }
                else {

                    // Company labels come from each account's intitule, in the same order as
                    // comptesMandataire, which is passed as the object list.
                    ArrayList<String> askMandataireValues = new ArrayList<>();

                    for (AdvisorMeetingMandataire mandataire : mMeetingData.comptesMandataire) {
                        askMandataireValues.add(mandataire.intitule);
                    }

                    companyButton.setValues(askMandataireValues, mMeetingData.comptesMandataire);
                    companyButton.setListener(new BREDCompoundComboMaterial.ComboListener() {
                        @Override
                        public void onComboClicked() {
                        }

                        @Override
                        public void onChangeItemSelection(int position) {
                            // companySelected changes only when the combo yields an
                            // AdvisorMeetingMandataire. Otherwise the previous company is kept.
                            if (companyButton.getCompoundValue() != null) {
                                final Object item = companyButton.getCompoundValue();
                                if (item instanceof AdvisorMeetingMandataire) {
                                    AdvisorMeetingMandataire mandataire = (AdvisorMeetingMandataire) companyButton.getCompoundValue();
                                    companySelected = mandataire;
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void failure(BREDError error) {
                // On failure the loader is hidden and the error is shown. mMeetingData keeps its
                // previous value, so the motive list is not refilled.
                if (loadingView != null) loadingView.setVisibility(View.GONE);
                AlertDialogBuilder.errorDialog(error, getActivity());
            }
        });
    }

    /**
     * Runs a chain of checks in order. Each failing check shows a dialog and returns without
     * calling the callback, so the stepper stays on this step. When all checks pass, the selection
     * and message are stored, and getAgents decides whether and when to call goToNextStep.
     */
    @Override
    public void onNextClicked(final StepperLayout.OnNextClickedCallback callback) {

        // 1. Save the motive
        if (qualificationSelected != null) {
            // The motive and sub-motive are copied into the singleton only when non-null. A null
            // value keeps whatever the singleton already held.
            AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected = qualificationSelected;
        }

        // 2. Save the sous-motive
        if (sousQualificationSelected != null) {

            AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected = sousQualificationSelected;
        }

        // 3. And save the mandataire if needed
        if (companySelected != null && AdvisorMeetingStepInfo.getInstance().isProfessionalMeeting) {
            AdvisorMeetingStepInfo.getInstance().comptesMandataireSelected = companySelected;
        } else {
            AdvisorMeetingStepInfo.getInstance().comptesMandataireSelected = null;
        }

        // The company becomes mandatory only when the user has mandataire accounts and the
        // professional need is active.
        if (mMeetingData.comptesMandataire != null
                && !mMeetingData.comptesMandataire.isEmpty()) {

            if (AdvisorMeetingStepInfo.getInstance().isProfessionalMeeting) {
                if (companySelected == null) {
                    String title = "Information manquante";
                    String message = "Merci de préciser la société";
                    AlertDialogBuilder.createSimpleInformationAlertDialog(getActivity(), title, message, null);
                    return;
                }
            }
        }

        // COFFPART for a user without activationMeetingSafe cannot be booked here. The same call
        // dialog as in changeItemSousmotivation is shown and the step does not advance.
        if(sousQualificationSelected!=null
                && sousQualificationSelected.code!=null
                && sousQualificationSelected.code.equalsIgnoreCase("COFFPART") && !mUser.activationMeetingSafe) {

            String title = "Contacter le Service Clientèle";
            String message = "La prise de rendez-vous n'est pas disponible pour ce motif\n\n" +
                    "Afin d'être accueilli dans les meilleures conditions, contactez le Centre de Relation Clientèle au numéro suivant :\n\n" +
                    "0199 00 12 34\n" +
                    "(Coût d'un appel local)\n\n" +
                    "Un conseiller vous proposera un rendez-vous dans l'agence dans laquelle vous détenez votre coffre.\n";
            String buttonName = "Appeler le 01 99 00 12 34";

            AlertDialogBuilder.genericRegularDialog(getActivity(),
                    title,
                    message,
                    buttonName, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {

                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0199001234"));
                                startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.call_phone_failed), Toast.LENGTH_LONG).show();
                            }
                        }
                    }, "Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        },
                        null,
                        null,
                        "#556E91",
                        true).show();
            return;
        }

        // rdvMultiConseiller is taken from the motive first. The sub-motive block below overwrites
        // it when a sub-motive is chosen, so the sub-motive's value wins.
        if (qualificationSelected != null) {
            AdvisorMeetingStepInfo.getInstance().rdvMultiConseiller = qualificationSelected.rdvMultiConseiller;

            // Unlike the prompt text check, this comparison does not trim: "1".equalsIgnoreCase
            // gives false for null and for padded values.
            if (qualificationSelected != null
                    && "1".equalsIgnoreCase(qualificationSelected.comment_required)) {

                if (mAddMessage.getText() == null
                        || mAddMessage.getText().toString().isEmpty()) {

                    String title = "Information manquante";
                    String message = "Merci de préciser le motif de votre rendez-vous.";

                    AlertDialogBuilder.createSimpleInformationAlertDialog(getActivity(), title, message, null);
                    return;
                }
            }
        }

        // Same comment requirement for the sub-motive, so a required comment at either level
        // blocks an empty message.
        if (sousQualificationSelected != null) {
            AdvisorMeetingStepInfo.getInstance().rdvMultiConseiller = sousQualificationSelected.rdvMultiConseiller;

            if (sousQualificationSelected != null
                    && "1".equalsIgnoreCase(sousQualificationSelected.comment_required)) {

                if (mAddMessage.getText() == null
                        || mAddMessage.getText().toString().isEmpty()) {

                    String title = "Information manquante";
                    String message = "Merci de préciser le motif de votre rendez-vous.";

                    AlertDialogBuilder.createSimpleInformationAlertDialog(getActivity(), title, message, null);
                    return;
                }
            }
        }

        // A PRIMMO motive with a FINPRIMMO sub-motive builds the message from the real-estate
        // answers. Every other combination stores the typed comment alone, and only when it is
        // non-empty.
        if (qualificationSelected.code.equalsIgnoreCase("PRIMMO")) {

            if (sousQualificationSelected != null
                    && sousQualificationSelected.code != null
                    && sousQualificationSelected.code.equalsIgnoreCase("FINPRIMMO")) {
                // Example: amount "200000", immoNew checked, immo2 checked and comment "Merci"
                // give four parts in order: the amount sentence with "200000€.", the
                // purchase-in-new sentence, the actively-searching sentence, then "Merci".
                String tempo = "";

                if (immoAmount.getText() != null
                        && !immoAmount.getText().toString().isEmpty()) {
                    tempo += "Le montant envisagé de mon financement est de "
                            + immoAmount.getText().toString()
                            + "€.\n";
                }

                // An unchecked group returns -1, which matches no case, so no sentence is added
                // for it.
                switch (immoTypeGroup.getCheckedRadioButtonId()) {
                    case R.id.immoOld:
                        tempo += "Je souhaite financer un projet d’achat dans l’ancien.\n";
                        break;
                    case R.id.immoNew:
                        tempo += "Je souhaite financer un projet d’achat dans le neuf.\n";
                        break;
                }

                switch (immoProjectGroup.getCheckedRadioButtonId()) {
                    case R.id.immo1:
                        tempo += "Dans mon projet actuellement, je cherche à mieux définir mon projet.\n";
                        break;
                    case R.id.immo2:
                        tempo += "Dans mon projet actuellement, je cherche activement un bien.\n";
                        break;
                    case R.id.immo3:
                        tempo += "Dans mon projet actuellement, j’ai signé un compromis de vente.\n";
                        break;
                }

                // The message is stored even when the typed comment is empty. The real-estate
                // sentences alone are then sent.
                if (mAddMessage.getText() != null) {
                    tempo += mAddMessage.getText().toString();
                    AdvisorMeetingStepInfo.getInstance().message = tempo;
                }

            }
            else {
                // An empty comment leaves the message as initMeeting left it, which is null.
                if (mAddMessage.getText() != null && !mAddMessage.getText().toString().isEmpty()) {
                    AdvisorMeetingStepInfo.getInstance().message = mAddMessage.getText().toString();
                }
            }
        } else {
            if (mAddMessage.getText() != null && !mAddMessage.getText().toString().isEmpty()) {
                AdvisorMeetingStepInfo.getInstance().message = mAddMessage.getText().toString();
            }
        }

        // The code sent for agents is the motive's, replaced by the sub-motive's code when one is
        // stored. Both are read back from the singleton filled at the start of this method.
        String selectedCode = AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected.code;

        if (AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected != null
                && AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected.code != null) {

            selectedCode = AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected.code;
        }

        // The stored company is passed along; it is null for personal meetings or when none was
        // picked.
        getAgents(selectedCode, AdvisorMeetingStepInfo.getInstance().comptesMandataireSelected, callback);
    }


    /**
     * Shows the loader and requests the agents for the selected code and company. On success it
     * stores the agents and takes one of three paths: loading agency locations for
     * SOUSCOPART/SOUSCOPPRO and some COFFPART/COFFPRO cases, showing a contact dialog for a single
     * agent with a message, or advancing directly.
     */
    public void getAgents(String selectedCode, AdvisorMeetingMandataire mandataireInfo, final StepperLayout.OnNextClickedCallback callback) {
        if(loadingView!=null) loadingView.setVisibility(View.VISIBLE);

        AdvisorManager.getAgents(selectedCode, mandataireInfo, null, new Callback<ArrayList<AdvisorMeetingAgent>>() {
            @Override
            public void success(ArrayList<AdvisorMeetingAgent> advisorMeetingAgents) {
                if(loadingView!=null) loadingView.setVisibility(View.GONE);
                // The agents are stored before branching, so every success path leaves them in the
                // singleton for later steps.
                AdvisorMeetingStepInfo.getInstance().advisorMeetingAgents = advisorMeetingAgents;

                // A SOUSCOPART or SOUSCOPPRO motive takes this branch only when mUser is non-null
                // and activationMeetingSafe is set.
                if((qualificationSelected.code.equalsIgnoreCase("SOUSCOPART")
                        || qualificationSelected.code.equalsIgnoreCase("SOUSCOPPRO"))
                            && mUser != null && mUser.activationMeetingSafe) {

                    // Two requests are chained, ergonomie first and then the agency list. The next
                    // step is reached only when both succeed and the agency list is non-null.
                    AdvisorManager.getErgonomie(new Callback<HashMap<String, String>>() {
                        @Override
                        public void success(final HashMap<String, String> map) {

                            // localisations is final because it is filled inside the inner
                            // callback.
                            final HashMap<String, String> localisations = new HashMap<>();

                            AdvisorManager.getJSONAgencies(new Callback<AgencyJSON>() {
                                @Override
                                public void success(AgencyJSON agencyJSON) {
                                    android.util.Log.e("ZIPCODE", "getJSONAgencies ....Success!");

                                    if (agencyJSON.agencies != null) {
                                        HashMap<String, ArrayList<BankOffice>> agences = new HashMap<>();
                                        for (BankOffice agency : agencyJSON.agencies) {
                                            String zipCode;
                                            // The grouping key is a two-digit zip prefix below
                                            // 96000 and a three-digit prefix otherwise. Examples:
                                            // "69002" gives "69", "97400" gives "974", and "75011"
                                            // is kept whole by the rule below.
                                            if (Integer.valueOf(agency.zipCode) < 96000) {
                                                zipCode = agency.zipCode.substring(0, 2);
                                            } else {
                                                zipCode = agency.zipCode.substring(0, 3);
                                            }

                                            if (zipCode.equalsIgnoreCase("75")) {
                                                // Pour le 75, on garde le code postal complet comme clé
                                                zipCode = agency.zipCode;
                                            }

                                            // Only agencies with bredAgenceCoffre set are grouped.
                                            // Each key maps to a list to which agencies are
                                            // appended in the order the response gives them.
                                            if (agency.bredAgenceCoffre) {
                                                ArrayList<BankOffice> list = agences.get(zipCode);
                                                if (list == null)
                                                    list = new ArrayList<>();
                                                list.add(agency);
                                                agences.put(zipCode, list);
                                            }
                                        }
                                        // Ergonomie entries are kept when their key has at least
                                        // one grouped agency. The key "75" is kept regardless,
                                        // because agencies starting with 75 are grouped under
                                        // their full zip code, so agences.get("75") finds nothing.
                                        for (String s : map.keySet()) {
                                            if (agences.get(s) != null || s.equalsIgnoreCase("75"))
                                                localisations.put(s, map.get(s));
                                        }

                                        // The meeting duration is taken from the motive's
                                        // duree_agence, and typeRdv is set to 0.
                                        AdvisorMeetingStepInfo.getInstance().dureeRdv = qualificationSelected.duree_agence;
                                        AdvisorMeetingStepInfo.getInstance().typeRdv = 0;

                                        // TreeMap copies order both maps by key in ascending
                                        // string order. Example: "13" comes before "69", which
                                        // comes before "974".
                                        AdvisorMeetingStepInfo.getInstance().safeLocalisations = new TreeMap<>(localisations);
                                        AdvisorMeetingStepInfo.getInstance().safeLocalisationAgences = new TreeMap<>(agences);

                                        // In this path the stepper advances only after the
                                        // locations are stored.
                                        callback.goToNextStep();
                                    }
                                }

                                @Override
                                public void failure(BREDError error) {
                                    // On failure the error is shown and the step does not advance.
                                    // The loader was already hidden by the outer success callback.
                                    AlertDialogBuilder.errorDialog(error, getActivity());
                                }
                            });
                        }

                        @Override
                        public void failure(BREDError error) {
                            AlertDialogBuilder.errorDialog(error, getActivity());
                        }
                    });
                } else {
                    // A single agent with a messageInfo and a portfolio that is not vacant gets a
                    // contact dialog instead of advancing. The text joins the comment (with
                    // "ci-dessous" removed), the phone number and the opening times, separated by
                    // spaces. Missing parts become empty strings, so a comment "Contactez-nous
                    // ci-dessous" with only opening times "9h-18h" gives the comment, three
                    // spaces, then "9h-18h".
                    if (advisorMeetingAgents != null && advisorMeetingAgents.size() == 1) {
                        final AdvisorMeetingAgent agentInfo = advisorMeetingAgents.get(0);
                        if (agentInfo.messageInfo != null && !agentInfo.portefeuilleVacant) {
                            String message = (agentInfo.messageInfo.comment != null)?agentInfo.messageInfo.comment.replace("ci-dessous",""):"";
                            message += " ";
                            message += (agentInfo.messageInfo.phoneNumber != null)?agentInfo.messageInfo.phoneNumber:"";
                            message += " ";
                            message += (agentInfo.messageInfo.openingTimes != null)?agentInfo.messageInfo.openingTimes:"";

                            // Without a phone number both button labels and listeners are null,
                            // which leaves a dialog with just the text.
                            AlertDialogBuilder.meetingDialog(
                                    getActivity(), "Contacter le Service Clientèle",
                                    message,
                                    (agentInfo.messageInfo.phoneNumber != null)?"Appeler le "+agentInfo.messageInfo.phoneNumber:null,
                                    (agentInfo.messageInfo.phoneNumber != null)?new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                // The number is trimmed before it is put into the
                                                // tel: URI, so surrounding spaces do not reach the
                                                // dialer.
                                                String phoneNumber = "tel:" + agentInfo.messageInfo.phoneNumber.trim();

                                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNumber));
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                Toast.makeText(getActivity(), getResources().getString(R.string.call_phone_failed), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }:null, (agentInfo.messageInfo.phoneNumber != null)?"Ok":null,
                                    (agentInfo.messageInfo.phoneNumber != null)?new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    }:null, null, null, "#556E91", false).show();
                        }
                        else {
                            // A single agent without a message, or with a vacant portfolio, lets
                            // the flow continue.
                            callback.goToNextStep();
                        }
                    }
                    // MeetingSafe
                    else if(sousQualificationSelected!=null
                                && sousQualificationSelected.code!=null
                                    && ((sousQualificationSelected.code.equalsIgnoreCase("COFFPART")
                                            || sousQualificationSelected.code.equalsIgnoreCase("COFFPRO"))
                                                && (advisorMeetingAgents==null || advisorMeetingAgents.isEmpty()))
                                        && mUser!=null && mUser.activationMeetingSafe) {

                        // Same location loading as the SOUSCOPART path, here for COFFPART or
                        // COFFPRO with no agents returned. It does not set dureeRdv or typeRdv.
                        AdvisorManager.getErgonomie(new Callback<HashMap<String, String>>() {
                            @Override
                            public void success(final HashMap<String, String> map) {

                                final HashMap<String, String> localisations = new HashMap<>();

                                AdvisorManager.getJSONAgencies(new Callback<AgencyJSON>() {
                                    @Override
                                    public void success(AgencyJSON agencyJSON) {
                                        android.util.Log.e("ZIPCODE", "getJSONAgencies ....Success!");

                                        if (agencyJSON.agencies != null) {
                                            HashMap<String, ArrayList<BankOffice>> agences = new HashMap<>();
                                            for (BankOffice agency : agencyJSON.agencies) {
                                                String zipCode;
                                                if (Integer.valueOf(agency.zipCode) < 96000) {
                                                    zipCode = agency.zipCode.substring(0, 2);
                                                } else {
                                                    zipCode = agency.zipCode.substring(0, 3);
                                                }

                                                if (zipCode.equalsIgnoreCase("75")) {
                                                    // Pour le 75, on garde le code postal complet comme clé
                                                    zipCode = agency.zipCode;
                                                }

                                                if (agency.bredAgenceCoffre) {
                                                    ArrayList<BankOffice> list = agences.get(zipCode);
                                                    if (list == null)
                                                        list = new ArrayList<>();
                                                    list.add(agency);
                                                    agences.put(zipCode, list);
                                                }
                                            }
                                            for (String s : map.keySet()) {
                                                if (agences.get(s) != null || s.equalsIgnoreCase("75"))
                                                    localisations.put(s, map.get(s));
                                            }

                                            // Same key-sorted copies as in the first location
                                            // path.
                                            AdvisorMeetingStepInfo.getInstance().safeLocalisations = new TreeMap<>(localisations);
                                            AdvisorMeetingStepInfo.getInstance().safeLocalisationAgences = new TreeMap<>(agences);

                                            // Advances only once the locations are stored.
                                            callback.goToNextStep();
                                        }
                                    }

                                    @Override
                                    public void failure(BREDError error) {
                                        AlertDialogBuilder.errorDialog(error, getActivity());
                                    }
                                });
                            }

                            @Override
                            public void failure(BREDError error) {
                                AlertDialogBuilder.errorDialog(error, getActivity());
                            }
                        });
                    }
                    else {
                        // Every other case continues to the next step straight away.
                        callback.goToNextStep();
                    }
                }
            }


            @Override
            public void failure(BREDError error) {

                // On failure the loader is hidden, the error is shown, and the step stays where it
                // is.
                if (loadingView != null) loadingView.setVisibility(View.GONE);
                AlertDialogBuilder.errorDialog(error, getActivity());
            }
        });
    }

    /**
     * Only logs. This step has no completion of its own.
     */
    @Override
    public void onCompleteClicked(StepperLayout.OnCompleteClickedCallback callback) {
        Log.e("DEBUG","onCompleteClicked step1 ");
    }

    @Override
    public void onBackClicked(StepperLayout.OnBackClickedCallback callback) {
        // Back goes straight to the previous step without any check.
        callback.goToPrevStep();
    }

    /**
     * A missing motive returns a verification error, which keeps the stepper on this step and is
     * handed to onError. Any chosen motive passes; the sub-motive and company are checked in
     * onNextClicked instead.
     */
    @Override
    public VerificationError verifyStep() {
        if(qualificationSelected==null){
            return new VerificationError("Vous devez sélectionner un motif");
        }else
            return null;
    }

    @Override
    public void onSelected() {
        // Every time the stepper shows this step, the meeting is reset and the init data is
        // requested again.
        initMeeting();
    }

    @Override
    public void onError(VerificationError error) {
        // The verification message from verifyStep is shown as a long toast.
        Toast.makeText(getActivity(), error.getErrorMessage(), Toast.LENGTH_LONG).show();
    }
}
