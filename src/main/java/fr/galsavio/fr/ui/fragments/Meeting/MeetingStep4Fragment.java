/*
 * Shows the summary of a meeting request and sends it when the stepper's complete action fires.
 * All data comes from the shared AdvisorMeetingStepInfo singleton that earlier steps fill in.
 * onSelected reads it to fill the text views and the two combos, and verifyStep checks the
 * confirmation combo. onError turns the verification messages into dialogs, and onCompleteClicked
 * reads both combos back and passes everything to AdvisorManager.createMeeting. onSelected has to
 * run before verification or completion, because it is the code that fills the combos.
 */
package fr.galsavio.fr.ui.fragments.Meeting;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import com.stepstone.stepper.BlockingStep;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AdvisorManager;
import fr.galsavio.fr.data.models.BankOffice;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingAgent;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingPhone;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingStepInfo;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.components.BREDCompoundComboMaterial;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MeetingStep4Fragment extends BREDFragment implements BlockingStep {

    private TextView alertConfirm;
    private TextView mAgencyTitle, mAgencyAddress, mMotivation;
    private TextView mMeetingDocument, mDuration, subtitleConfirm, mDate, mAdvisorName, mTypeTitle;
    private AppCompatTextView commentTextView;
    private LoadingView loadingView;
    /**
     * Both combos get the host activity in onCreateView. onSelected fills them and
     * onCompleteClicked reads their selected values.
     */
    private BREDCompoundComboMaterial mConfirmCombo, mSmsReminderCombo;
    private LinearLayout commentContainer, documentContainer, smsReminderContainer;


    public MeetingStep4Fragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_meeting_step_4, container, false);

        mAdvisorName = rootView.findViewById(R.id.advisorName);
        alertConfirm = rootView.findViewById(R.id.alertConfirm);
        documentContainer = rootView.findViewById(R.id.documentContainer);
        smsReminderContainer = rootView.findViewById(R.id.smsReminderContainer);
        mDate = rootView.findViewById(R.id.date);
        mAgencyTitle = rootView.findViewById(R.id.agencyTitle);
        mAgencyAddress = rootView.findViewById(R.id.agencyAddress);
        subtitleConfirm = rootView.findViewById(R.id.subtitleConfirm);
        mTypeTitle = rootView.findViewById(R.id.typeTitle);
        mMotivation = rootView.findViewById(R.id.motivation);
        mMeetingDocument = rootView.findViewById(R.id.meetingDocument);
        mConfirmCombo = rootView.findViewById(R.id.confirmCombo);
        mConfirmCombo.setActivity(getActivity());
        mSmsReminderCombo = rootView.findViewById(R.id.smsReminderCombo);
        mSmsReminderCombo.setActivity(getActivity());

        commentTextView = rootView.findViewById(R.id.commentTextView);

        mDuration = rootView.findViewById(R.id.duration);

        loadingView = rootView.findViewById(R.id.loadingView);

        commentContainer = rootView.findViewById(R.id.commentContainer);

        // The close button ends the whole activity, leaving the flow without sending anything.
        rootView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getActivity().finish();
            }
        });

        return rootView;
    }

    @Override
    public void onNextClicked(StepperLayout.OnNextClickedCallback callback) {

    }

    @Override
    public void onCompleteClicked(StepperLayout.OnCompleteClickedCallback callback) {

        AdvisorMeetingStepInfo meetingStepInfo = AdvisorMeetingStepInfo.getInstance();

        if (meetingStepInfo != null) {

            // Confirmation channel sent with the request: "M" for video meetings (typeRdv 2),
            // otherwise derived from the chosen confirmation value.
            String raisonRDV = null;

            if (meetingStepInfo.typeRdv == 2) {
                raisonRDV = "M";
            } else {
                if (mConfirmCombo.getValues() != null && !mConfirmCombo.getValues().isEmpty()) {
                    if (mConfirmCombo.getSelectedIndex() != -1) {
                        // A value containing "@" is taken as an email and gives "M"; any other
                        // value, such as a phone number, gives "S". When values exist but none is
                        // selected, the channel stays null.
                        raisonRDV = ((String) mConfirmCombo.getCompoundValue()).contains("@") ? "M" : "S";
                    }
                } else {
                    // With no values at all, the user is told and the method returns before the
                    // request and before callback.complete, so the stepper stays on this step.
                    AlertDialogBuilder.createSimpleMandatoryAlertDialog(getActivity(), "Information", "Vous devez renseigner un moyen de confirmation.", null);
                    return;
                }
            }

            AdvisorMeetingPhone selectedPhoneSMS = null;
            // A reminder phone is sent only when the reminder section is visible and its value is
            // an AdvisorMeetingPhone whose number is not the "Pas de SMS" entry, compared ignoring
            // case. Otherwise null goes to the request.
            if (smsReminderContainer.getVisibility() == View.VISIBLE && mSmsReminderCombo.getCompoundValue() != null && mSmsReminderCombo.getCompoundValue() instanceof AdvisorMeetingPhone && !((AdvisorMeetingPhone) mSmsReminderCombo.getCompoundValue()).numeroTelephone.equalsIgnoreCase("Pas de SMS")) {
                selectedPhoneSMS = (AdvisorMeetingPhone) mSmsReminderCombo.getCompoundValue();
            }

            String qualification = meetingStepInfo.meetingQualificationListSelected.code;
            String sousQualification = meetingStepInfo.meetingSousQualificationSelected != null ? meetingStepInfo.meetingSousQualificationSelected.code : null;

            // A selected sub-qualification's code replaces the main qualification code.
            if (sousQualification != null) {
                qualification = sousQualification;
            }
            String peoAgent;
            // The agent tied to the chosen slot takes precedence over the agent picked earlier.
            if (meetingStepInfo.dateSelected.agendaAgent != null) {
                peoAgent = meetingStepInfo.dateSelected.agendaAgent.identifiant;
            } else {
                peoAgent = meetingStepInfo.agentSelected.identifiant;
            }
            // The loading view stays up until one of the callbacks below hides it.
            loadingView.setVisibility(View.VISIBLE);
            new AdvisorManager().createMeeting(meetingStepInfo.message, AdvisorMeetingStepInfo.getInstance().agentSelected.numeroPeo, meetingStepInfo.dateSelected.date, meetingStepInfo.horarySelected, peoAgent, qualification, meetingStepInfo.typeRdv, raisonRDV, AdvisorMeetingStepInfo.getInstance().phoneSelected, selectedPhoneSMS, meetingStepInfo.agencySelected != null ? meetingStepInfo.agencySelected.numeroPeo : null, new Callback<Object>() {
                @Override
                public void success(Object data) {

                    loadingView.setVisibility(View.GONE);

                    // The reply can arrive after the fragment has left its activity, so each
                    // callback checks getActivity before showing a dialog or reaching the error
                    // manager.
                    if (getActivity() != null) {
                        AlertDialogBuilder.createSimpleMandatoryAlertDialog(getActivity(), "Confirmation", "Votre demande de rendez-vous a bien été enregistrée.", (dialog, which) -> {
                            if (getActivity() != null) {
                                // Closing the confirmation dialog finishes the activity, which
                                // ends the flow.
                                getActivity().finish();
                            }
                        });
                    }
                }

                @Override
                public void failure(BREDError error) {

                    // On failure the step stays open, and the error is handed to the host's error
                    // manager. This requires the host to be a BREDActivity.
                    loadingView.setVisibility(View.GONE);

                    if (getActivity() != null) {
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                    }
                }
            });

            // Completion is signalled right after the request starts, without waiting for its
            // result.
            callback.complete();
        }
    }

    @Override
    public void onBackClicked(StepperLayout.OnBackClickedCallback callback) {

        callback.goToPrevStep();
    }

    @Override
    public VerificationError verifyStep() {

        // Video meetings (typeRdv 2) skip this check, because onSelected hides the confirm combo
        // for them.
        if (AdvisorMeetingStepInfo.getInstance().typeRdv != 2) {
            if (mConfirmCombo.getValues() == null || mConfirmCombo.getValues().isEmpty()) {
                // onError tests this message for the word "profil" to choose the profile dialog,
                // so rewording it changes which dialog appears.
                return new VerificationError("Vous devez renseigner un email ou un numéro de téléphone dans votre profil.");
            } else {
                if (mConfirmCombo.getSelectedIndex() == -1) {
                    return new VerificationError("Vous devez renseigner un moyen de confirmation.");
                }
            }
        }

        return null;
    }

    /**
     * Parses a day/month/year string separated by slashes in the default locale, and returns null
     * when parsing fails.
     */
    public Date getDate(String date) {

        DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

        try {
            return formatter.parse(date);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onSelected() {

        AdvisorMeetingStepInfo meetingStepInfo = AdvisorMeetingStepInfo.getInstance();

        // Motivation shows the qualification label, with the sub-qualification label on a second
        // line when one was chosen.
        if (AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected != null) {
            mMotivation.setText(AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected.libelle + "\n" + AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected.libelle);
        } else {
            mMotivation.setText(AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected.libelle);
        }

        if (meetingStepInfo.dateSelected != null && meetingStepInfo.dateSelected.agendaAgent != null) {
            mAdvisorName.setText(meetingStepInfo.dateSelected.agendaAgent.intitule);
        } else {
            mAdvisorName.setText(meetingStepInfo.agentSelected.intitule);
        }

        // Splits the stored minutes into hours and a remainder: 45 gives "45 minutes", 120 gives
        // "2h", and 90 gives 1 hour and 30 minutes, shown as "1h30 min".
        int timeRdvMinutes = AdvisorMeetingStepInfo.getInstance().dureeRdv;
        int timeRdvHours = timeRdvMinutes / 60;
        timeRdvMinutes -= timeRdvHours * 60;
        String duree;
        if (timeRdvHours == 0 && timeRdvMinutes < 60) {
            duree = timeRdvMinutes + " minutes";
        } else if (timeRdvHours == 0 && timeRdvMinutes == 60) {
            duree = "1h";
        } else if (timeRdvMinutes == 0) {
            duree = timeRdvHours + "h" + "";
        } else {
            duree = timeRdvHours + "h" + timeRdvMinutes + " min";
        }

        mDuration.setText(duree);

        // Today and the chosen day are both truncated to midnight so that equals compares only the
        // day. HOUR_OF_DAY is set last, so it decides the hour.
        Calendar calendarAutomate = Calendar.getInstance();
        Calendar dateSelected = Calendar.getInstance();

        if (meetingStepInfo != null && meetingStepInfo.dateSelected != null && meetingStepInfo.dateSelected.date != null) {
            Date date = getDate(meetingStepInfo.dateSelected.date);
            dateSelected.setTime(date);
        }

        dateSelected.set(Calendar.SECOND, 0);
        dateSelected.set(Calendar.MINUTE, 0);
        dateSelected.set(Calendar.MILLISECOND, 0);
        dateSelected.set(Calendar.HOUR, 0);
        dateSelected.set(Calendar.HOUR_OF_DAY, 0);

        calendarAutomate.set(Calendar.SECOND, 0);
        calendarAutomate.set(Calendar.MINUTE, 0);
        calendarAutomate.set(Calendar.MILLISECOND, 0);
        calendarAutomate.set(Calendar.HOUR, 0);
        calendarAutomate.set(Calendar.HOUR_OF_DAY, 0);
        boolean firstConditionIsOk = false;
        // The reminder is offered only when the chosen day is neither today nor tomorrow. With
        // today on the 10th and a meeting on the 12th, today plus one is the 11th, which still
        // differs, so the flag is true.
        if (!calendarAutomate.equals(dateSelected)) {
            calendarAutomate.add(Calendar.DAY_OF_WEEK, 1);
            firstConditionIsOk = !calendarAutomate.equals(dateSelected);

        }
        if (firstConditionIsOk) {

            ////////J+2 ou plus
            if (meetingStepInfo != null && meetingStepInfo.coordonneesTelephones != null) {

                Log.e("STEP4", "cas 1");
                // Mobile numbers (type code "M") are collected for the meeting's category: "P" for
                // professional meetings and "S" otherwise. Labels and phone objects are kept in
                // parallel lists for the combo.
                String professionnelType = "P";

                if (!AdvisorMeetingStepInfo.getInstance().isProfessionalMeeting) {
                    professionnelType = "S";
                }

                ArrayList<String> numeroTelephones = new ArrayList<>();
                ArrayList<AdvisorMeetingPhone> listeNumero = new ArrayList<>();

                for (AdvisorMeetingPhone coordonneesTelephones : meetingStepInfo.coordonneesTelephones) {
                    if (professionnelType.equalsIgnoreCase(coordonneesTelephones.typePriveProCode) && coordonneesTelephones.typeDeTelephoneCode.equalsIgnoreCase("M")) {
                        numeroTelephones.add(coordonneesTelephones.numeroTelephone);
                        listeNumero.add(coordonneesTelephones);
                    }
                }

                //Si pas de num pro renseigné alors on rempli le champ avec un numéro perso
                if (numeroTelephones.isEmpty()) {
                    Log.e("STEP4", "cas 2");
                    for (AdvisorMeetingPhone coordonneesTelephones : meetingStepInfo.coordonneesTelephones) {
                        if ("S".equalsIgnoreCase(coordonneesTelephones.typePriveProCode) && coordonneesTelephones.typeDeTelephoneCode.equalsIgnoreCase("M")) {
                            numeroTelephones.add(coordonneesTelephones.numeroTelephone);
                            listeNumero.add(coordonneesTelephones);
                        }
                    }
                } else {

                    Log.e("STEP4", "cas 3");
                }
                // Si pro et aucun perso alors on affiche pas de SMS
                if (listeNumero.isEmpty()) {
                    Log.e("STEP4", "cas 5");
                    smsReminderContainer.setVisibility(View.GONE);
                } else {
                    Log.e("STEP4", "cas 4");
                    // The combo shows the numbers and returns the matching phone object, starting
                    // on the first one. onCompleteClicked reads that object back as the reminder
                    // phone.
                    mSmsReminderCombo.setValues(numeroTelephones, listeNumero);
                    mSmsReminderCombo.setSelectedIndex(0);
                    smsReminderContainer.setVisibility(View.VISIBLE);
                }
            } else
                Log.e("STEP4", "cas 8");
        } else {
            // For today or tomorrow the reminder section is hidden, so onCompleteClicked sends no
            // reminder phone.
            Log.e("STEP4", "cas 7");
            smsReminderContainer.setVisibility(View.GONE);
        }

        if (AdvisorMeetingStepInfo.getInstance().typeRdv == 2) {
            // For video meetings the confirm combo is hidden, and the subtitle names the
            // confirmation email when one is known.
            mConfirmCombo.setVisibility(View.GONE);
            if (meetingStepInfo.documents != null && meetingStepInfo.documents.emailConfirmation != null) {
                subtitleConfirm.setText("Vous allez recevoir une confirmation de votre rendez-vous par e-mail" + " : \n\n" + meetingStepInfo.documents.emailConfirmation);
            }
        } else {
            if (meetingStepInfo.documents != null) {

                // The combo's labels and values are the same strings, email first and then phone,
                // so onCompleteClicked gets the raw text it tests for "@".
                ArrayList<String> items = new ArrayList<>();

                if (meetingStepInfo.documents.emailConfirmation != null) {
                    items.add(meetingStepInfo.documents.emailConfirmation);
                }

                if (meetingStepInfo.documents.telephoneConfirmation != null) {
                    items.add(meetingStepInfo.documents.telephoneConfirmation);
                }

                if (items.isEmpty()) {
                    // With neither contact known, the warning shows and the combo is not filled
                    // here, which makes verifyStep return the profile message.
                    alertConfirm.setVisibility(View.VISIBLE);
                } else {
                    mConfirmCombo.setValues(items, items);
                    mConfirmCombo.setSelectedIndex(0);
                }
            }
        }

        AdvisorMeetingAgent.AdvisorMeetingAgency agencySelected = AdvisorMeetingStepInfo.getInstance().agencySelected;
        if (agencySelected != null) {

            mAgencyTitle.setText("Agence " + (agencySelected.libellePeo != null ? agencySelected.libellePeo : ""));

            String addressString = "";
            // Pas sur que les lignes en null sont possibles
            addressString = addressString + (agencySelected.adressePeo.ligne1AdressePeo != null ? agencySelected.adressePeo.ligne1AdressePeo + "\n" : "");
            addressString = addressString + (agencySelected.adressePeo.ligne4AdressePeo != null ? agencySelected.adressePeo.ligne4AdressePeo + "\n" : "");
            addressString = addressString + (agencySelected.adressePeo.ligne6AdressePeo != null ? agencySelected.adressePeo.ligne6AdressePeo : "");

            mAgencyAddress.setText(addressString);

            Log.e("STEP4", "Agence not null : " + addressString);

        } else if (AdvisorMeetingStepInfo.getInstance().safeAgencySelected != null) {
            BankOffice mBankOffice = AdvisorMeetingStepInfo.getInstance().safeAgencySelected;
            mAgencyAddress.setText(mBankOffice.town + " " + mBankOffice.street);
        }

        if (meetingStepInfo.horarySelected != null && meetingStepInfo.dateSelected != null) {
            // The date line reads the day label, then " à ", then the chosen time.
            mDate.setText(meetingStepInfo.dateSelected.libelleDate + " à " + meetingStepInfo.horarySelected);
        }

        // The comment block appears only when the user left a message.
        if (meetingStepInfo.message != null) {
            commentTextView.setText(meetingStepInfo.message);
            commentContainer.setVisibility(View.VISIBLE);
        } else {
            commentContainer.setVisibility(View.GONE);
        }

        if (meetingStepInfo != null) {
            // Phone and video meetings (typeRdv 1 or 2) use the phone header. The document text is
            // the header, a blank line, then one "- " line per document, so documents A and B add
            // "- A" and "- B" lines.
            if (AdvisorMeetingStepInfo.getInstance().typeRdv == 1 || AdvisorMeetingStepInfo.getInstance().typeRdv == 2) {
                if (meetingStepInfo.meetingQualificationListSelected != null) {
                    String documentString = meetingStepInfo.meetingQualificationListSelected.doc_entete_tel + "\n\n";
                    if (meetingStepInfo == null || meetingStepInfo.documents == null) {
                        documentContainer.setVisibility(View.GONE);
                    } else {
                        if (meetingStepInfo.documents.documents == null || meetingStepInfo.documents.documents.isEmpty()) {
                            documentContainer.setVisibility(View.GONE);
                        } else {
                            for (String doc : meetingStepInfo.documents.documents) {
                                documentString = documentString + "- " + doc + "\n";
                            }
                            mMeetingDocument.setText(documentString);
                            documentContainer.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    documentContainer.setVisibility(View.GONE);
                }

            } else {
                // Agency meetings use the agency header and append the footer when one exists. The
                // text is set even when the block is hidden for lack of documents.
                String documentString = meetingStepInfo.meetingQualificationListSelected.doc_entete_agence + "\n\n";

                if (meetingStepInfo.documents == null || meetingStepInfo.documents.documents == null || meetingStepInfo.documents.documents.isEmpty()) {
                    documentContainer.setVisibility(View.GONE);
                } else {
                    for (String doc : meetingStepInfo.documents.documents) {
                        documentString = documentString + "- " + doc + "\n";
                    }
                    documentContainer.setVisibility(View.VISIBLE);
                }

                if (meetingStepInfo.meetingQualificationListSelected.doc_footer != null) {
                    documentString = documentString + meetingStepInfo.meetingQualificationListSelected.doc_footer + "\n";
                }
                mMeetingDocument.setText(documentString);
            }
        }

        // typeRdv is read here as 0 for agency, 1 for phone and 2 for video. Only the agency case
        // shows the agency title and address.
        if (AdvisorMeetingStepInfo.getInstance().typeRdv == 1) {

            mAgencyTitle.setVisibility(View.GONE);
            mAgencyAddress.setVisibility(View.GONE);
            mTypeTitle.setText("Vous avez rendez-vous par téléphone avec :");

        } else if (AdvisorMeetingStepInfo.getInstance().typeRdv == 0) {

            mAgencyTitle.setVisibility(View.VISIBLE);
            mAgencyAddress.setVisibility(View.VISIBLE);
            mTypeTitle.setText("Vous avez rendez-vous en agence avec :");

        } else if (AdvisorMeetingStepInfo.getInstance().typeRdv == 2) {

            mAgencyTitle.setVisibility(View.GONE);
            mAgencyAddress.setVisibility(View.GONE);
            mTypeTitle.setText("Vous avez rendez-vous en visio avec :");
        }
    }

    @Override
    public void onError(@NonNull VerificationError error) {

        // Messages containing "profil" come from verifyStep's missing-contact case and get a
        // dialog whose positive button finishes the activity. Every other message gets a simple
        // mandatory alert.
        if (error.getErrorMessage().contains("profil")) {

            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setTitle("Information");
            alertDialog.setMessage(error.getErrorMessage());
            alertDialog.setPositiveButton("Modifier profil", (dialog, which) -> {

                getActivity().finish();
            });
            alertDialog.setNegativeButton("Annuler", null);

            AlertDialog dialog = alertDialog.create();
            // Touching outside dismisses the dialog, just like the Annuler button.
            dialog.setCanceledOnTouchOutside(true);

            // show it
            dialog.show();

        } else {
            AlertDialogBuilder.createSimpleMandatoryAlertDialog(getActivity(), "Information", error.getErrorMessage(), null);
        }
    }
}
