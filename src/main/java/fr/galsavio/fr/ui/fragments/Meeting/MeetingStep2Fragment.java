/*
 * Drives the second page of a meeting-booking stepper: the user picks an advisor, or an office in
 * the safe flows, plus a meeting type and a phone number, and each choice is written into the
 * AdvisorMeetingStepInfo singleton that the other steps also read. onSelected starts the page. It
 * either opens a chain of three bottom sheets (department, sub-list, office) or fills the phone
 * combo and calls getAgents. getAgents normalises the advisor list and passes the chosen index to
 * updateAgentView, which sets typeRdv and shows the matching controls. On Next the stepper runs
 * verifyStep, then onNextClicked sets the duration and calls getAgentForSafe or getCalendar. The
 * step advances only when getCalendar's callback calls goToNextStep.
 */
package fr.galsavio.fr.ui.fragments.Meeting;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.stepstone.stepper.BlockingStep;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AdvisorManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.AgencyMeeting;
import fr.galsavio.fr.data.models.BankOffice;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingAgent;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingCalendar;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingPhone;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingStepInfo;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.components.BREDCompoundComboMaterial;
import fr.galsavio.fr.ui.views.components.BREDCompoundComboMaterialMeeting;
import fr.galsavio.fr.ui.views.components.BREDCompoundComboMaterialSafe;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;

import java.util.ArrayList;
import java.util.Set;

/**
 * Implements the stepstone BlockingStep, so the stepper does not move on after onNextClicked or
 * onBackClicked until the callback it passes in is invoked; every path below that shows a dialog
 * or stops on an error simply never calls it, which keeps the user on this page.
 */
public class MeetingStep2Fragment extends BREDFragment implements BlockingStep {

  private BREDCompoundComboMaterial mAgentCombo;
  private BREDCompoundComboMaterial mPhoneCombo;
  private BREDCompoundComboMaterialSafe mSafeCombo;
  private BREDCompoundComboMaterialMeeting agencyCombo;

  /**
   * Points at the same list object as AdvisorMeetingStepInfo.advisorMeetingAgents once getAgents
   * has run, so the agences rewrites done in getAgents change the shared models too; indexes here
   * line up with the labels given to mAgentCombo.
   */
  private ArrayList<AdvisorMeetingAgent> mAgents;

  private RadioGroup mTypeRdvRadioGroup;
  private RadioButton mRdvTypeAgence;
  private RadioButton mRdvTypeVisio;
  private RadioButton mRdvTypePhone;
  private LinearLayout mPhoneContainer;
  private LinearLayout mAgencyContainer;
  private LoadingView loadingView;
  private LinearLayout mDetailContainer;
  private LinearLayout mSwitchContainer;
  private TextView mAgentTitle;
  /**
   * Set in onSelected only on the non-subscription branch, true for the COFFPART/COFFPRO
   * sub-qualification codes with activationMeetingSafe; it skips the phone check in verifyStep,
   * keeps onNextClicked from overwriting agentSelected and routes Next to getAgentForSafe.
   */
  private boolean isSafeMotivation = false;

  @Override
  public void onDestroy() {
    // Both combos have their display flag switched off before teardown; updateAgentView is the
    // only place that turns it back on, and only for the phone combo.
    mAgentCombo.setDisplay(false);
    mPhoneCombo.setDisplay(false);
    super.onDestroy();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    View view = inflater.inflate(R.layout.fragment_meeting_step_2, container, false);
    mAgentCombo = view.findViewById(R.id.agentCombo);
    mPhoneCombo = view.findViewById(R.id.phoneCombo);
    LinearLayout titleContainer = view.findViewById(R.id.titleContainer);
    mSafeCombo = view.findViewById(R.id.safeCombo);

    mAgentCombo.setActivity(getActivity());
    mPhoneCombo.setActivity(getActivity());

    mTypeRdvRadioGroup = view.findViewById(R.id.typeRdvRadioGroup);
    mRdvTypeAgence = view.findViewById(R.id.rdvTypeAgence);
    mRdvTypeVisio = view.findViewById(R.id.rdvTypeVisio);
    mRdvTypePhone = view.findViewById(R.id.rdvTypePhone);
    loadingView = view.findViewById(R.id.loadingView);
    mPhoneContainer = view.findViewById(R.id.phoneContainer);

    mDetailContainer = view.findViewById(R.id.detailContainer);
    mSwitchContainer = view.findViewById(R.id.switchContainer);
    mAgencyContainer = view.findViewById(R.id.agencyContainer);
    agencyCombo = view.findViewById(R.id.agencyCombo);
    mAgentTitle = view.findViewById(R.id.agentTitle);

    // The phone combo starts with display off; it is switched on only when updateAgentView lands
    // on the phone meeting type.
    mPhoneCombo.setDisplay(false);

    // Picking an advisor runs updateAgentView with the combo index, which lines up with mAgents;
    // clicking the combo opens the department bottom sheet instead of a plain list.
    mAgentCombo.setListener(new BREDCompoundComboMaterial.ComboListener() {
      public void onChangeItemSelection(int position) {
        updateAgentView(position);
      }

      @Override
      public void onComboClicked() {
        Log.e("STEP2", "mAgentCombo --> CAS 1");
        bsdComboDepartment(getActivity());
      }
    });

    // Any agency pick is copied straight into the shared agencySelected, so later steps see the
    // latest choice without going through onNextClicked.
    agencyCombo.setListener(i -> {
      AdvisorMeetingStepInfo.getInstance().agencySelected = agencyCombo.getCompoundValue();
      Log.e("DEBUG_RDV", " AdvisorMeetingStepInfo.getInstance().agencySelected : " + AdvisorMeetingStepInfo.getInstance().agencySelected.numeroPeo);
    });

    View crossBtn = view.findViewById(R.id.closeButton);
    // The close button finishes the whole host activity, leaving the stepper rather than going
    // back a step.
    crossBtn.setOnClickListener(v -> {
      getActivity().finish();
    });

    // Meeting type codes kept in the shared typeRdv: 0 agency, 1 phone, 2 visio. updateAgentView
    // checks these buttons programmatically, which also runs this listener whenever the checked
    // button changes.
    mTypeRdvRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
          case R.id.rdvTypeAgence:
            AdvisorMeetingStepInfo.getInstance().typeRdv = 0;
            mAgencyContainer.setVisibility(View.VISIBLE);
            mPhoneCombo.setVisibility(View.GONE);
            mPhoneContainer.setVisibility(View.GONE);
            agencyCombo.setVisibility(View.VISIBLE);
            // The agency list is refreshed from the selected advisor before the auto-pick below,
            // so the count tested next is that advisor's.
            if (AdvisorMeetingStepInfo.getInstance().agentSelected != null && AdvisorMeetingStepInfo.getInstance().agentSelected.agences != null) {
              agencyCombo.setValues(AdvisorMeetingStepInfo.getInstance().agentSelected.agences);
            }
            // A single agency is selected at once; with several, or none loaded, the list is
            // opened after 500 ms on the handler of the current (main) thread.
            if (agencyCombo.getValues() != null && agencyCombo.getValues().size() == 1) {
              agencyCombo.setSelectedIndex(0);
            } else {
              new Handler().postDelayed(() -> agencyCombo.displayComboList(),500);
            }
            break;
          case R.id.rdvTypePhone:
            AdvisorMeetingStepInfo.getInstance().typeRdv = 1;
            mAgencyContainer.setVisibility(View.GONE);
            mPhoneCombo.setVisibility(View.VISIBLE);
            mPhoneContainer.setVisibility(View.VISIBLE);

            // One number is chosen automatically; otherwise the selection is cleared to -1 and the
            // list opened, and verifyStep then refuses Next until a number is picked.
            if (mPhoneCombo.getValues().size() == 1) {
              mPhoneCombo.setSelectedIndex(0);
            } else {
              mPhoneCombo.setSelectedIndex(-1);
              mPhoneCombo.displayComboList();
            }

            break;
          // Visio needs neither agency nor number, so both containers are hidden and nothing else
          // is asked.
          case R.id.rdvTypeVisio:
            AdvisorMeetingStepInfo.getInstance().typeRdv = 2;
            mAgencyContainer.setVisibility(View.GONE);
            mPhoneContainer.setVisibility(View.GONE);
            break;
        }
      }
    });

    return view;
  }

  /**
   * Applies the advisor at the given index. It stores agentSelected and derives typeRdv, then
   * either shows a contact dialog or lays out the detail section: switch row, radio buttons,
   * agency or phone pick. It is called from the agent combo, from getAgents for a single advisor
   * and from bsdComboStep3.
   */
  public void updateAgentView(int position) {
    Log.e("PHONEDEBUG", "updateAgentView  position : " + position);
    User user = UserManager.getUser();
    // Skipped entirely for the safe-subscription motives (SOUSCOPART or SOUSCOPPRO, with safe
    // meetings enabled for the user); those flows select an agency, not an advisor.
    if ((AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected == null ||
            !AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected.code.equalsIgnoreCase("SOUSCOPART") ||
            user == null || !user.activationMeetingSafe) &&
            (AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected == null ||
                    !AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected.code.equalsIgnoreCase("SOUSCOPPRO") ||
                    user == null || !user.activationMeetingSafe)) {

      // Nothing happens while mAgents is null or empty, for instance before getAgents has run.
      if (mAgents != null && mAgents.size() >= position && !mAgents.isEmpty()) {

        AdvisorMeetingAgent agent = mAgents.get(position);

        AdvisorMeetingStepInfo.getInstance().agentSelected = agent;
        if (AdvisorMeetingStepInfo.getInstance().agentSelected != null) {
          // Priority is phone, then agency, then visio, -1 when none is allowed. Example:
          // rdvTelephone false, rdvAgence true, rdvVisio true gives 0; all three false gives -1,
          // which later falls to the default case.
          AdvisorMeetingStepInfo.getInstance().typeRdv = AdvisorMeetingStepInfo.getInstance().agentSelected.rdvTelephone ? 1 : (
                  AdvisorMeetingStepInfo.getInstance().agentSelected.rdvAgence ? 0 :
                          (AdvisorMeetingStepInfo.getInstance().agentSelected.rdvVisio ? 2 : -1));
        }

        // Si un des conseillers ne peut pas prendre de rdv
        if (agent.messageInfo != null && !agent.portefeuilleVacant) {

          // Each part of the message falls back to an empty string when null, and "ci-dessous" is
          // cut out of the comment. Example: comment "Voir ci-dessous", phone null, times "9h-18h"
          // gives "Voir  " + " " + "" + " " + "9h-18h". agentSelected and typeRdv are already
          // written at this point even though the detail section stays as it was.
          String comment = agent.messageInfo.comment != null ? agent.messageInfo.comment.replace("ci-dessous", "") : "";
          String phoneNumber = agent.messageInfo.phoneNumber != null ? agent.messageInfo.phoneNumber : "";
          String openingTimes = agent.messageInfo.openingTimes != null ? agent.messageInfo.openingTimes : "";
          String mess = comment + " " + phoneNumber + " " + openingTimes;
          String titleMess = "Contacter le Service Clientèle";
          // With no phone number the first button reads "Ok" and gets a null listener, so it dials
          // nothing.
          String warningMessageCallButtonTitle = agent.messageInfo.phoneNumber != null ? "Appeler le " + agent.messageInfo.phoneNumber : "Ok";
          AlertDialogBuilder.meetingDialog(getActivity(),
                  titleMess,
                  mess,
                  warningMessageCallButtonTitle,
                  agent.messageInfo.phoneNumber != null ? new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      // ACTION_DIAL only opens the dialer with the number filled in and needs no
                      // call permission; startActivity throws when no app can handle it, which is
                      // turned into the toast.
                      try {
                        String s = "tel:" + agent.messageInfo.phoneNumber.trim();
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(s));
                        startActivity(intent);
                      } catch (Exception e) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.call_phone_failed), Toast.LENGTH_LONG).show();
                      }
                    }
                  } : null,
                  "Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      dialog.cancel();
                    }
                  },
                  null,
                  null,
                  "#556E91",
                  false).show();

        } else {

          // Advisor can take meetings: the detail section is shown and its agencies become both
          // the combo values and the shared agences list.
          AdvisorMeetingStepInfo.getInstance().agentSelected = agent;
          mDetailContainer.setVisibility(View.VISIBLE);
          Log.e("PHONEDEBUG", "rdvAgence  : " + agent.rdvAgence);
          Log.e("PHONEDEBUG", "rdvTelephone  : " + agent.rdvTelephone);
          Log.e("PHONEDEBUG", "rdvVisio  : " + agent.rdvVisio);

          agencyCombo.setValues(agent.agences);
          AdvisorMeetingStepInfo.getInstance().agences = agent.agences;

          // On prépare les différents switch de prise de rdv
          mSwitchContainer.setVisibility(View.GONE);

          if (user != null && user.activationRdvVisio) {
            if (agent.rdvVisio && agent.rdvAgence) {
              mSwitchContainer.setVisibility(View.VISIBLE);
            }
            if (agent.rdvVisio && agent.rdvTelephone) {
              mSwitchContainer.setVisibility(View.VISIBLE);
            }
          }

          if (agent.rdvAgence && agent.rdvTelephone) {
            mSwitchContainer.setVisibility(View.VISIBLE);
          }

          // On active le type de rdv sélectionné
          switch (AdvisorMeetingStepInfo.getInstance().typeRdv) {
            case 0:
              mPhoneContainer.setVisibility(View.GONE);
              mAgencyContainer.setVisibility(View.VISIBLE);
              mRdvTypeAgence.setChecked(true);

              // Same rule as the listener: one agency is auto-selected, otherwise the selection is
              // cleared and the list opened at once.
              if (agencyCombo.getValues() != null && agencyCombo.getValues().size() == 1) {
                Log.e("PHONEDEBUG", "cas 5");
                agencyCombo.setSelectedIndex(0);
              } else {
                agencyCombo.setSelectedIndex(-1);
                Log.e("PHONEDEBUG", "cas 6");
                agencyCombo.displayComboList();
              }
              break;
            case 1:
              mAgencyContainer.setVisibility(View.GONE);
              mPhoneContainer.setVisibility(View.VISIBLE);
              // The phone button is made visible again because an earlier advisor may have hidden
              // it below.
              mRdvTypePhone.setVisibility(View.VISIBLE);
              mRdvTypePhone.setChecked(true);
              mPhoneCombo.setDisplay(true);
              Log.e("PHONEDEBUG", "rdv phone");

              if (mPhoneCombo.getValues().size() == 1) {
                Log.e("PHONEDEBUG", "cas 3");
                mPhoneCombo.setSelectedIndex(0);
              } else {
                Log.e("PHONEDEBUG", "cas 4");
                mPhoneCombo.setSelectedIndex(-1);
                mPhoneCombo.displayComboList();
              }

              break;
            case 2:
              // Visio is applied only when the user has activationRdvVisio; without it nothing is
              // checked or hidden here.
              if (user != null && user.activationRdvVisio) {
                mRdvTypeVisio.setChecked(true);
                mPhoneContainer.setVisibility(View.GONE);
                mPhoneContainer.setVisibility(View.GONE);
                mAgencyContainer.setVisibility(View.GONE);
              }
              break;
            // typeRdv -1 (no type allowed) leaves neither agency nor phone input on screen.
            default:
              mPhoneContainer.setVisibility(View.GONE);
              mAgencyContainer.setVisibility(View.GONE);
              break;
          }

          // Hides the buttons of types this advisor does not offer. Visio is hidden when the
          // advisor lacks rdvVisio or when a known user has activationRdvVisio off.
          if (!agent.rdvTelephone) mRdvTypePhone.setVisibility(View.GONE);
          if (!agent.rdvAgence) mRdvTypeAgence.setVisibility(View.GONE);
          if (user != null && !user.activationRdvVisio || !agent.rdvVisio) mRdvTypeVisio.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * Loads the advisors from the singleton and rewrites each one's agences list. It preselects the
   * first advisor's first agency and fills the agent combo with one label per advisor. A single
   * advisor is chosen at once; otherwise the list is opened for the user.
   */
  public void getAgents() {
    mAgents = AdvisorMeetingStepInfo.getInstance().advisorMeetingAgents;
    Log.e("STEP2", "getAgents : " + mAgents);
    Log.e("STEP2", "isSafeMotivation : " + isSafeMotivation);

    if (mAgents != null && !mAgents.isEmpty()) {
      Log.e("STEP2", "getAgents size " + mAgents.size());

      // Normalise la liste des agences de chaque conseiller (agence seule ou agences PEO)
      for (AdvisorMeetingAgent advisorMeetingAgent : mAgents) {

        // An advisor with only the single agence field gets a one-item agences list so the code
        // below can treat both shapes alike.
        if (advisorMeetingAgent.agence != null && advisorMeetingAgent.agences == null) {
          advisorMeetingAgent.agences = new ArrayList<>();
          advisorMeetingAgent.agences.add(advisorMeetingAgent.agence);
        }

        // Runs only when agence is set and the first entry has a peo. Each entry is then swapped
        // for its peo value, entries without one dropped, and the list kept as is if nothing
        // remains. Example: [A(peo P1), B(peo null), C(peo P3)] becomes [P1, P3].
        if (advisorMeetingAgent.agence != null && advisorMeetingAgent.agences != null
                && advisorMeetingAgent.agences.get(0) != null
                && advisorMeetingAgent.agences.get(0).peo != null) {
          ArrayList<AdvisorMeetingAgent.AdvisorMeetingAgency> agencies = new ArrayList<>();
          for (AdvisorMeetingAgent.AdvisorMeetingAgency agency : advisorMeetingAgent.agences) {
            if (agency.peo != null) {
              agencies.add(agency.peo);
            }
          }
          if (!agencies.isEmpty()) {
            advisorMeetingAgent.agences = agencies;
          }
        }
      }

      // The first advisor's agencies are offered by default, and its first agency is taken as
      // agencySelected until the user picks another.
      if (!mAgents.isEmpty() && mAgents.get(0) != null && mAgents.get(0).agences != null) {
        agencyCombo.setValues(mAgents.get(0).agences);
        AdvisorMeetingStepInfo.getInstance().agences = mAgents.get(0).agences;
        AdvisorMeetingStepInfo.getInstance().agencySelected = AdvisorMeetingStepInfo.getInstance().agences.get(0);
      }

      // Labels stay index-aligned with mAgents. A vacant portfolio shows a fixed prefix followed
      // by the agency's libellePeo, or nothing after the dash when that is missing; any other
      // advisor shows intitule.
      ArrayList<String> combostrings = new ArrayList<>();
      for (AdvisorMeetingAgent advisorAgent : mAgents) {
        if (advisorAgent.portefeuilleVacant) {
          combostrings.add("Un des conseillers de l'agence - " + ((advisorAgent.agence == null ||
                  advisorAgent.agence.libellePeo == null) ? "" : advisorAgent.agence.libellePeo));
        } else {
          combostrings.add(advisorAgent.intitule);
        }
      }
      mAgentCombo.setValues(combostrings, mAgents);

      // With exactly one advisor it is stored and typeRdv derived here, then updateAgentView(0)
      // runs the full layout, deriving the same type again.
      if (combostrings.size() == 1) {
        mAgentCombo.setSelectedIndex(0);
        AdvisorMeetingStepInfo.getInstance().agentSelected = (AdvisorMeetingAgent) mAgentCombo.getCompoundValue();
        AdvisorMeetingStepInfo.getInstance().typeRdv = AdvisorMeetingStepInfo.getInstance().agentSelected.rdvTelephone ? 1 : (
                AdvisorMeetingStepInfo.getInstance().agentSelected.rdvAgence ? 0 :
                        (AdvisorMeetingStepInfo.getInstance().agentSelected.rdvVisio ? 2 : -1));
        updateAgentView(0);

      } else {
        // With several advisors nothing is preselected; the list opens and the user's pick reaches
        // updateAgentView through the combo listener.
        mAgentCombo.setSelectedIndex(-1);
        mAgentCombo.displayComboList();
      }
    } else {
      // An empty list in the safe motivation sends the user straight to the department bottom
      // sheet.
      if (isSafeMotivation && (mAgents == null || mAgents.isEmpty())) {
        bsdComboDepartment(getActivity());
      }
    }
  }

  /**
   * Loads the advisor's calendar for the given duration and the shared typeRdv, then decides
   * whether to advance. agentSelected must already be set, since its portefeuilleVacant flag is
   * read first and copied into the singleton.
   */
  public void getCalendar(String agentId, int duree, StepperLayout.OnNextClickedCallback pCallback) {

    if (loadingView != null) {
      loadingView.setVisibility(View.VISIBLE);
    }
    Log.e("VACANT", "portefeuilleVacant : " + AdvisorMeetingStepInfo.getInstance().agentSelected.portefeuilleVacant);
    AdvisorMeetingStepInfo.getInstance().isPortefeuilleVacant = AdvisorMeetingStepInfo.getInstance().agentSelected.portefeuilleVacant;
    // The fourth argument is the negation of the vacant flag, so a vacant portfolio requests with
    // false.
    MeetingCalendarManager.getCalendar(agentId, duree, AdvisorMeetingStepInfo.getInstance().typeRdv, !AdvisorMeetingStepInfo.getInstance().isPortefeuilleVacant, new Callback<Boolean>() {
      @Override
      public void success(Boolean object) {
        if (loadingView != null) {
          loadingView.setVisibility(View.GONE);
        }
        // Free slots are required only when the qualification or sub-qualification present has
        // transactionnel other than 1. Example: qualification with transactionnel 0 and no weeks
        // shows noCalendarDialog and stays; qualification with transactionnel 1 and no
        // sub-qualification advances without looking at the weeks.
        if ((AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected != null &&
                AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected.transactionnel != 1) ||
                (AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected != null &&
                        AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected.transactionnel != 1)) {
          ArrayList<AdvisorMeetingCalendar.AdvisorMeetingCalendarWeeks> weeks = MeetingCalendarManager.getWeeks();

          if (weeks != null && !weeks.isEmpty()) {
            pCallback.goToNextStep();
          } else {
            noCalendarDialog();
          }
        } else {
          pCallback.goToNextStep();
        }
      }

      // On failure the loader is hidden and an error dialog shown; goToNextStep is not called, so
      // the page stays.
      @Override
      public void failure(BREDError error) {
        if (loadingView != null) {
          loadingView.setVisibility(View.GONE);
        }
        AlertDialogBuilder.errorDialog(error, getActivity());
      }
    });
  }

  /**
   * Shown when the calendar has no weeks: a fixed message with two numbers to call, a dial button
   * for each and an "Ok" that dismisses. Each dial button catches a missing dialer the same way as
   * in updateAgentView.
   */
  private void noCalendarDialog() {
    String mess = "Il n'y a pas de créneau disponible, Merci de contacter le Centre de Relation Clientèle aux numéros suivants :\n" +
            "\n" +
            "01 99 00 00 01\n" +
            "(Depuis la France métropolitaine, Antilles, Guyanne, Réunion)\n" +
            "\n" +
            "+33 1 99 00 00 02\n" +
            "(Depuis l'étranger)\n";
    AlertDialogBuilder.meetingDialog(getActivity(),
            "Action impossible",
            mess,
            "Appeler le 01 99 00 00 01",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                try {
                  String s = "tel:" + "0199000001";
                  Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(s));
                  startActivity(intent);
                } catch (Exception e) {
                  Toast.makeText(getActivity(), getResources().getString(R.string.call_phone_failed), Toast.LENGTH_LONG).show();
                }
              }
            },
            "Appeler le +33 1 99 00 00 02",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                try {
                  String s = "tel:" + "+33199000002";
                  Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(s));
                  startActivity(intent);
                } catch (Exception e) {
                  Toast.makeText(getActivity(), getResources().getString(R.string.call_phone_failed), Toast.LENGTH_LONG).show();
                }
              }
            },
            "Ok", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            },
            "#556E91",
            true).show();
  }

  /**
   * Runs after verifyStep returns null. The two subscription codes with activationMeetingSafe need
   * a chosen office, otherwise the department sheet opens again. Every other case copies the combo
   * picks into the singleton, sets dureeRdv from the checked button and fetches agents or the
   * calendar.
   */
  @Override
  public void onNextClicked(StepperLayout.OnNextClickedCallback pCallback) {
    User user = UserManager.getUser();

    if ((AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected != null &&
            AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected.code.equalsIgnoreCase("SOUSCOPART") &&
            user != null && user.activationMeetingSafe) ||
            (AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected != null &&
                    AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected.code.equalsIgnoreCase("SOUSCOPPRO") &&
                    user != null && user.activationMeetingSafe)) {

      if (AdvisorMeetingStepInfo.getInstance().safeAgencySelected != null) {
        getAgentForSafe(pCallback);
      } else {
        bsdComboDepartment(getActivity());
      }

    } else {

      // The phone combo listener already stores phoneSelected; here it is re-read from
      // coordonneesTelephones at the combo index so the value matches the combo when Next is
      // pressed.
      if (AdvisorMeetingStepInfo.getInstance().typeRdv == 1 && mPhoneCombo.getSelectedIndex() >= 0 &&
              mPhoneCombo.getSelectedIndex() < AdvisorMeetingStepInfo.getInstance().advisorMeetingAgents.size()) {
        AdvisorMeetingStepInfo.getInstance().phoneSelected = AdvisorMeetingStepInfo.getInstance().coordonneesTelephones.get(mPhoneCombo.getSelectedIndex());
      }

      // Only the agency type re-reads the advisor from the combo; in the safe motivation
      // agentSelected is set later by getAgentForSafe from the first agent returned.
      if (AdvisorMeetingStepInfo.getInstance().typeRdv == 0 && mAgentCombo.getSelectedIndex() >= 0 &&
              mAgentCombo.getSelectedIndex() < AdvisorMeetingStepInfo.getInstance().advisorMeetingAgents.size() && !isSafeMotivation) {
        AdvisorMeetingStepInfo.getInstance().agentSelected = AdvisorMeetingStepInfo.getInstance().advisorMeetingAgents.get(mAgentCombo.getSelectedIndex());
      }

      // The sub-qualification's duration takes precedence over the qualification's. Example: phone
      // button checked and a sub-qualification with duree_tel 30 gives dureeRdv 30 whatever the
      // qualification says. With no button checked, or neither qualification set, dureeRdv keeps
      // its previous value.
      switch (mTypeRdvRadioGroup.getCheckedRadioButtonId()) {
        case R.id.rdvTypeAgence:
          if (AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected != null) {
            AdvisorMeetingStepInfo.getInstance().dureeRdv = AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected.duree_agence;
          } else if (AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected != null) {
            AdvisorMeetingStepInfo.getInstance().dureeRdv = AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected.duree_agence;
          }
          break;
        case R.id.rdvTypePhone:
          if (AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected != null) {
            AdvisorMeetingStepInfo.getInstance().dureeRdv = AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected.duree_tel;
          } else if (AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected != null) {
            AdvisorMeetingStepInfo.getInstance().dureeRdv = AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected.duree_tel;
          }
          break;
        case R.id.rdvTypeVisio:
          if (AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected != null) {
            AdvisorMeetingStepInfo.getInstance().dureeRdv = AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected.duree_visio;
          } else if (AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected != null) {
            AdvisorMeetingStepInfo.getInstance().dureeRdv = AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected.duree_visio;
          }
          break;
      }

      if (isSafeMotivation) {
        getAgentForSafe(pCallback);
      } else {
        getCalendar(AdvisorMeetingStepInfo.getInstance().agentSelected.identifiant, AdvisorMeetingStepInfo.getInstance().dureeRdv, pCallback);
      }
    }
  }

  /**
   * Looks up the agents for the chosen office and the motivation code, taken from the
   * sub-qualification first and from the qualification otherwise. It then chains into getCalendar
   * with the first agent. safeAgencySelected must be set before this runs, because its agency
   * field is sent with the request.
   */
  public void getAgentForSafe(StepperLayout.OnNextClickedCallback pCallback) {
    if (loadingView != null) {
      loadingView.setVisibility(View.VISIBLE);
    }

    String motivationCode = null;
    if (AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected != null && AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected.code != null) {
      motivationCode = AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected.code;
    } else if (AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected != null && AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected.code != null) {
      motivationCode = AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected.code;
    }

    if (motivationCode != null) {
      AdvisorManager.getAgents(motivationCode, null, AdvisorMeetingStepInfo.getInstance().safeAgencySelected.bredAgencePeo, new Callback<ArrayList<AdvisorMeetingAgent>>() {
        @Override
        public void success(ArrayList<AdvisorMeetingAgent> agents) {
          // The returned list, even null or empty, replaces the shared advisorMeetingAgents.
          AdvisorMeetingStepInfo.getInstance().advisorMeetingAgents = agents;

          // getCalendar hides the loader when it finishes. An empty result only hides the loader,
          // with no message, and the step does not move.
          if (agents != null && !agents.isEmpty()) {
            AdvisorMeetingStepInfo.getInstance().agentSelected = agents.get(0);
            getCalendar(AdvisorMeetingStepInfo.getInstance().agentSelected.identifiant, AdvisorMeetingStepInfo.getInstance().dureeRdv, pCallback);
          } else {
            if (loadingView != null) {
              loadingView.setVisibility(View.GONE);
            }
          }
        }

        @Override
        public void failure(BREDError error) {
          if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
          }
          AlertDialogBuilder.errorDialog(error, getActivity());
        }
      });
    } else {
      // With no motivation code the request is not sent and the user gets a cancelable alert.
      AlertDialogBuilder.createCancelableAlertDialog(getActivity(), "Echec de la demande", "Motif non trouvé.", "Ok", null);
    }
  }

  @Override
  public void onCompleteClicked(StepperLayout.OnCompleteClickedCallback pCallback) {

  }

  /**
   * Clears the advisor, phone, duration and multi-advisor flag in the singleton and resets the
   * combos before going back. typeRdv, the agency choices and the safe office are left as they
   * are; updateAgentView and the bottom sheets set them again.
   */
  @Override
  public void onBackClicked(StepperLayout.OnBackClickedCallback pCallback) {
    AdvisorMeetingStepInfo.getInstance().agentSelected = null;
    AdvisorMeetingStepInfo.getInstance().phoneSelected = null;
    AdvisorMeetingStepInfo.getInstance().dureeRdv = 0;
    AdvisorMeetingStepInfo.getInstance().rdvMultiConseiller = false;
    mAgencyContainer.setVisibility(View.GONE);
    mPhoneCombo.setVisibility(View.GONE);
    mPhoneContainer.setVisibility(View.GONE);
    mDetailContainer.setVisibility(View.GONE);
    mPhoneCombo.setSelectedIndex(-1);
    mAgentCombo.setSelectedIndex(-1);
    pCallback.goToPrevStep();
  }

  /**
   * The stepper calls this before onNextClicked; a non-null result goes to onError and Next stops
   * there. The two subscription codes with activationMeetingSafe always pass. Otherwise the agent
   * check runs last and overwrites the phone error, so with neither chosen the agent message is
   * the one shown.
   */
  @Override
  public VerificationError verifyStep() {
    VerificationError pError = null;
    User user = UserManager.getUser();

    if (!((AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected != null &&
            AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected.code.equalsIgnoreCase("SOUSCOPART") &&
            user != null && user.activationMeetingSafe) ||
            (AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected != null &&
                    AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected.code.equalsIgnoreCase("SOUSCOPPRO") &&
                    user != null && user.activationMeetingSafe))) {

      if (AdvisorMeetingStepInfo.getInstance().typeRdv == 1 && !isSafeMotivation && mPhoneCombo.getCompoundValue() == null) {
        pError = new VerificationError("Vous devez sélectionner un numéro de téléphone");
      }
      if (mAgentCombo.getCompoundValue() == null) {
        pError = new VerificationError("Vous devez sélectionner un agent");
      }
    }
    return pError;
  }

  @Override
  public void onError(VerificationError pError) {
    Toast.makeText(getActivity(), pError.getErrorMessage(), Toast.LENGTH_LONG).show();
  }

  /**
   * Runs each time the page becomes current. It resets the detail view and both selections, then
   * picks one of two set-ups. The safe-subscription branch shows the safe combo and opens the
   * department sheet at once. The other branch sets isSafeMotivation, loads the numbers and calls
   * getAgents.
   */
  @Override
  public void onSelected() {
    mAgencyContainer.setVisibility(View.GONE);
    mPhoneCombo.setVisibility(View.VISIBLE);
    mPhoneContainer.setVisibility(View.VISIBLE);
    mDetailContainer.setVisibility(View.GONE);
    mPhoneCombo.setSelectedIndex(-1);
    mAgentCombo.setSelectedIndex(-1);

    User user = UserManager.getUser();
    // As in the other checks, SOUSCOPART here also requires activationMeetingSafe, because the
    // flag applies to both codes.
    if (AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected != null && (AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected.code.equalsIgnoreCase("SOUSCOPART")
            || AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected.code.equalsIgnoreCase("SOUSCOPPRO"))
            && user != null && user.activationMeetingSafe) {
      mPhoneContainer.setVisibility(View.GONE);
      mAgentCombo.setVisibility(View.GONE);
      mSafeCombo.setVisibility(View.VISIBLE);
      mAgentTitle.setText("Précisez la localisation de votre coffre-fort");
      bsdComboDepartment(getActivity());

      // Tapping the safe combo restarts the three-sheet chain from the department level.
      mSafeCombo.setListener(new BREDCompoundComboMaterialSafe.ComboListener() {
        @Override
        public void onComboClicked() {
          bsdComboDepartment(getActivity());
        }
      });

    } else {

      if (AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected != null &&
              AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected.code != null &&
              (AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected.code.equalsIgnoreCase("COFFPART")
                      || AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected.code.equalsIgnoreCase("COFFPRO"))
              && user != null && user.activationMeetingSafe) {
        // For COFFPART/COFFPRO the agent combo is relabelled for a location, but it is still
        // filled by getAgents below.
        mAgentTitle.setText("Précisez la localisation de votre coffre-fort");
        mAgentCombo.setComboTitle("Localisation du coffre");
        isSafeMotivation = true;
      } else {
        isSafeMotivation = false;
        mAgentCombo.setComboTitle("Conseiller");
      }

      AdvisorMeetingStepInfo pAdvisorMeetingStepInfo = AdvisorMeetingStepInfo.getInstance();
      // Numbers come from the shared coordonneesTelephones, and the labels stay index-aligned with
      // them. A single number is selected at once; with several the list opens only while the
      // detail container is showing.
      if (pAdvisorMeetingStepInfo.coordonneesTelephones != null) {

        ArrayList<String> combostrings = new ArrayList<>();
        for (AdvisorMeetingPhone phone : pAdvisorMeetingStepInfo.coordonneesTelephones) {
          combostrings.add(phone.numeroTelephone);
        }

        mPhoneCombo.setValues(combostrings, pAdvisorMeetingStepInfo.coordonneesTelephones);

        if (combostrings.size() == 1) {
          mPhoneCombo.setSelectedIndex(0);
        } else {
          mPhoneCombo.setSelectedIndex(-1);
          if (mDetailContainer.getVisibility() == View.VISIBLE) {
            mPhoneCombo.displayComboList();
          }
        }
      }

      mPhoneCombo.setComboTitle("Numéro");
      mPhoneCombo.setListener(new BREDCompoundComboMaterial.ComboListener() {
        // Stores the number at the chosen index; a null list leaves phoneSelected untouched.
        public void onChangeItemSelection(int position) {
          AdvisorMeetingStepInfo pAdvisorMeetingStepInfo = AdvisorMeetingStepInfo.getInstance();

          if (pAdvisorMeetingStepInfo.coordonneesTelephones == null || position > pAdvisorMeetingStepInfo.coordonneesTelephones.size()
          ) {
            return;
          }

          AdvisorMeetingPhone phone = pAdvisorMeetingStepInfo.coordonneesTelephones.get(position);
          AdvisorMeetingStepInfo.getInstance().phoneSelected = phone;
        }

        @Override
        public void onComboClicked() {
          Log.e("STEP2", "mAgentCombo --> CAS 2");
        }
      });

      // Must run after isSafeMotivation is set above, since an empty advisor list sends the safe
      // motivation to the department sheet.
      getAgents();
    }
  }

  /**
   * First of the three bottom sheets. It lists every entry of safeLocalisations as "key - value",
   * and the adapter is built in mode 0. Picking a code moves to bsdComboStep2 or, when only one
   * office key matches, straight to bsdComboStep3. The search field filters the rows through the
   * adapter, and Previous just closes the sheet.
   */
  private void bsdComboDepartment(Activity activity) {

    final BottomSheetDialog BSDCombo = new BottomSheetDialog(activity);
    View sheetView = View.inflate(activity, R.layout.bottom_dialog_meeting_combo, null);
    BSDCombo.setContentView(sheetView);
    BSDCombo.setCanceledOnTouchOutside(true);
    // The keyboard is forced open so the search field can be typed into as soon as the sheet
    // appears.
    BSDCombo.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

    AppCompatButton previousButton = BSDCombo.findViewById(R.id.previousButton);
    AppCompatTextView title = BSDCombo.findViewById(R.id.title);
    RecyclerView recyclerview = BSDCombo.findViewById(R.id.recyclerviewCombo);
    recyclerview.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

    ArrayList<Object> agencyMeetings = new ArrayList<>();

    if (AdvisorMeetingStepInfo.getInstance().safeLocalisations != null && !AdvisorMeetingStepInfo.getInstance().safeLocalisations.isEmpty()) {
      Set<String> keySet = AdvisorMeetingStepInfo.getInstance().safeLocalisations.keySet();
      for (String key : keySet) {
        agencyMeetings.add(new AgencyMeeting(key, key + " - " + AdvisorMeetingStepInfo.getInstance().safeLocalisations.get(key)));
      }
    }

    MeetingComboAdapter adapter = new MeetingComboAdapter(agencyMeetings, 0, new MeetingComboListener() {
      @Override
      public void onClick(String zipcode) {

        ArrayList<Object> agencyMeetings = new ArrayList<>();
        Set<String> keySet = AdvisorMeetingStepInfo.getInstance().safeLocalisationAgences.keySet();
        // Decided once per pick; when false the loop below adds nothing.
        boolean belowLimit = !zipcode.matches("\\d+") || Integer.valueOf(zipcode) < 96000;

        for (String key : keySet) {

          // Non-numeric codes are kept. Codes of 96000 or more match nothing,
          // which leads to an empty step-2 list.
          if (belowLimit) {
            // An office key matches when its first two characters equal the picked code, ignoring
            // case. Example: code "75" with keys "75001", "75002" and "92100" gives two rows and
            // opens step 2; a lone match skips to step 3.
            String zipCodeFromAgency = key.substring(0, 2);
            if (zipCodeFromAgency.equalsIgnoreCase(zipcode)) {
              Log.e("STEP2", "--> zip(" + zipCodeFromAgency + ") dans " + key);
              String city = null;
              ArrayList<BankOffice> offices = AdvisorMeetingStepInfo.getInstance().safeLocalisationAgences.get(key);
              if (offices != null) {
                // The row label uses the town of the last office with a non-null town; with none,
                // the bare key is shown.
                for (BankOffice office : offices) {
                  if (office.town != null) {
                    city = office.town;
                  }
                }
              }
              agencyMeetings.add(new AgencyMeeting(key, city != null ? (city + " " + key) : key));
            }
          }
        }

        if (agencyMeetings.size() == 1) {
          AgencyMeeting agency = (AgencyMeeting) agencyMeetings.get(0);
          bsdComboStep3(activity, agency.zipcode);
        } else {
          bsdComboStep2(activity, agencyMeetings);
        }

        // The next sheet is opened before this one is cancelled, so there is no gap with no sheet
        // on screen.
        BSDCombo.cancel();
      }

      @Override
      public void onClick(BankOffice bankOffice) {
      }
    });
    recyclerview.setAdapter(adapter);
    title.setText("Département coffre");

    EditText searchView = BSDCombo.findViewById(R.id.searchView);
    searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
    searchView.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        adapter.getFilter().filter(s);
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    previousButton.setOnClickListener(w -> {
      BSDCombo.cancel();
    });
    BSDCombo.show();
  }

  /**
   * Second sheet, adapter mode 1, listing the office keys matched in the first sheet. Picking one
   * opens bsdComboStep3 for that key. Tapping an office row only logs, and Previous goes back to
   * the department sheet.
   */
  private void bsdComboStep2(Activity activity, ArrayList<Object> agencyMeetings) {

    final BottomSheetDialog BSDCombo = new BottomSheetDialog(activity);
    View sheetView = View.inflate(activity, R.layout.bottom_dialog_meeting_combo, null);
    BSDCombo.setContentView(sheetView);
    BSDCombo.setCanceledOnTouchOutside(true);
    BSDCombo.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

    AppCompatButton previousButton = BSDCombo.findViewById(R.id.previousButton);
    previousButton.setText("Précédent");
    AppCompatTextView title = BSDCombo.findViewById(R.id.title);
    RecyclerView recyclerview = BSDCombo.findViewById(R.id.recyclerviewCombo);
    recyclerview.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

    MeetingComboAdapter adapter = new MeetingComboAdapter(agencyMeetings, 1, new MeetingComboListener() {
      @Override
      public void onClick(String zipcode) {
        Log.e("MeetingComboAdapter", "[bsdComboStep2]---> onClick zipcode " + zipcode);
        bsdComboStep3(activity, zipcode);
        BSDCombo.cancel();
      }

      @Override
      public void onClick(BankOffice bankOffice) {
        Log.e("MeetingComboAdapter", "[bsdComboStep2]---> onClick bankOffice " + bankOffice);
      }
    });
    recyclerview.setAdapter(adapter);
    title.setText("Arrondissement coffre");

    EditText searchView = BSDCombo.findViewById(R.id.searchView);
    searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
    searchView.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        adapter.getFilter().filter(s);
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    previousButton.setOnClickListener(w -> {
      bsdComboDepartment(activity);
      BSDCombo.cancel();
    });
    BSDCombo.show();
  }

  /**
   * Last sheet, adapter mode 2, listing the offices stored under the key. Picking one makes it the
   * shared safeAgencySelected and the only value of mAgentCombo, so verifyStep's agent check
   * passes. It also fills the safe combo for the two subscription codes. Previous returns to the
   * department sheet, not to step 2.
   */
  private void bsdComboStep3(Activity activity, String zipcode) {
    final BottomSheetDialog BSDCombo = new BottomSheetDialog(activity);
    View sheetView = View.inflate(activity, R.layout.bottom_dialog_meeting_combo, null);
    BSDCombo.setContentView(sheetView);
    BSDCombo.setCanceledOnTouchOutside(true);
    BSDCombo.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

    AppCompatButton previousButton = BSDCombo.findViewById(R.id.previousButton);
    previousButton.setText("Précédent");
    AppCompatTextView title = BSDCombo.findViewById(R.id.title);
    RecyclerView recyclerview = BSDCombo.findViewById(R.id.recyclerviewCombo);
    recyclerview.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

    ArrayList<BankOffice> bankOffices = AdvisorMeetingStepInfo.getInstance().safeLocalisationAgences.get(zipcode);
    ArrayList<Object> bankOfficeObjects = new ArrayList<>();
    bankOfficeObjects.addAll(bankOffices);

    MeetingComboAdapter adapter = new MeetingComboAdapter(bankOfficeObjects, 2, new MeetingComboListener() {
      @Override
      public void onClick(String zipcode) {
        // A key click here only logs and looks the key up; nothing is stored or opened.
        Log.e("MeetingComboAdapter", "[bsdComboStep3]---> onClick zipcode " + zipcode);
        ArrayList<BankOffice> bankOffices = AdvisorMeetingStepInfo.getInstance().safeLocalisationAgences.get(zipcode);
      }

      @Override
      public void onClick(BankOffice bankOffice) {
        Log.e("MeetingComboAdapter", "[bsdComboStep3]---> onClick bankOffice " + bankOffice);
        AdvisorMeetingStepInfo.getInstance().safeAgencySelected = bankOffice;

        ArrayList<String> values = new ArrayList<>();
        values.add(bankOffice.town + " " + bankOffice.street);
        ArrayList<BankOffice> bankOffices = new ArrayList<>();
        bankOffices.add(bankOffice);
        // The agent combo now holds the office, but updateAgentView(0) still reads mAgents; for
        // the two subscription codes with activationMeetingSafe it does nothing.
        mAgentCombo.setValues(values, bankOffices);
        mAgentCombo.setSelectedIndex(0);
        updateAgentView(0);

        BSDCombo.cancel();

        User user = UserManager.getUser();
        // As in onNextClicked and onSelected, both safe motives need activationMeetingSafe.
        if (AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected != null && (AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected.code.equalsIgnoreCase("SOUSCOPART")
                || AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected.code.equalsIgnoreCase("SOUSCOPPRO"))
                && user != null && user.activationMeetingSafe) {
          mSafeCombo.setValues(bankOffice.town + " - " + bankOffice.street, bankOffice);
        }
      }
    });
    recyclerview.setAdapter(adapter);
    title.setText("Agence coffre");

    EditText searchView = BSDCombo.findViewById(R.id.searchView);
    searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);

    searchView.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        adapter.getFilter().filter(s);
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    previousButton.setOnClickListener(w -> {
      bsdComboDepartment(activity);
      BSDCombo.cancel();
    });
    BSDCombo.show();
  }
}
