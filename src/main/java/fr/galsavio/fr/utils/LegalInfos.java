/*
 * Builds bottom-sheet dialogs about personal data and contact consent; each opens fully expanded
 * and closes on an outside tap or its close button. makeSwitchButton inflates one yes/no radio row
 * per preference key, and both bsdData overloads stack those rows into containerMsg and wire a
 * separate radio group for the transaction authorization key. Every radio change is sent to
 * UserManager.modificationPreference as a single-key map from key to boolean. The overload taking
 * PersonalData shows only preferences that are not yet accepted, while the one-argument overload
 * fetches the data first and shows every preference.
 */
package fr.galsavio.fr.utils;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.PersonalData;
import fr.galsavio.fr.ui.views.BredAppCompatButton;
import fr.galsavio.fr.ui.views.BredAppCompatButtonV5;
import fr.galsavio.fr.ui.views.LoadingView;

import java.util.HashMap;

/**
 * Static helpers only; each method needs a FragmentActivity, which is used both to inflate views
 * and to host error dialogs.
 */
public class LegalInfos {

    /**
     * Shows a fixed personal-data notice; no data is filled in, and only the close button is
     * wired.
     */
    public static void bsdPersonalData(final FragmentActivity context) {

        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        View view = View.inflate(context, R.layout.bottom_dialog_personal_data, null);

        dialog.setContentView(view);
        // Forces the sheet to STATE_EXPANDED once it is shown, so tall content is not cut at the
        // collapsed peek height.
        dialog.setOnShowListener(shownDialog -> ((BottomSheetDialog)shownDialog).getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED));
        dialog.setCanceledOnTouchOutside(true);

        BredAppCompatButtonV5 closeButton = dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(v -> dialog.cancel());

        dialog.show();


    }



    /**
     * Returns a detached row that the caller must add to a parent; the RadioGroup tag carries the
     * preference key that is sent on change. onOff maps true to onButton, false to offButton and
     * null to no selection. Example: tag "preferenceDeContactParSms" with null shows neither
     * button checked, and picking on then sends {preferenceDeContactParSms=true}.
     */
    public static View makeSwitchButton(FragmentActivity context, String message, String tag, Boolean onOff){
        View itemContainer = null;

        itemContainer = View.inflate(context, R.layout.bottom_dialog_data_radiobutton_item, null);

        AppCompatTextView title = itemContainer.findViewById(R.id.title);
        RadioGroup radioGroup = itemContainer.findViewById(R.id.radioGroupItem);
        title.setText(message);
        radioGroup.setTag(tag);

        Log.e("DEBUG", "makeSwitchButton : " + tag);
        Log.e("DEBUG", "isChecked : "+ onOff );

        if(onOff!= null){
            if (onOff) {
                radioGroup.check(R.id.onButton);
            } else {
                radioGroup.check(R.id.offButton);
            }
        }else{
            radioGroup.clearCheck();
        }

        // One-element array so the callbacks can update the last confirmed selection. It starts as
        // the initial check, or -1 when nothing is checked, and check(-1) on failure then clears
        // the group. The listener is attached only after the initial check, so setting up the row
        // sends no update.
        final int[] savedId = {radioGroup.getCheckedRadioButtonId()};
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {

            // Any other id, such as -1 from a cleared group, matches no case and sends nothing.
            switch (checkedId) {
                case R.id.offButton:
                    if(radioGroup.getTag() != null) {
                        String preferenceKey = (String) radioGroup.getTag();
                        if (preferenceKey != null) {
                            HashMap<String, Boolean> map = new HashMap<>();
                            map.put(preferenceKey, false);
                            // Each change sends a single-key map; if the update fails, the switch
                            // goes back to the last saved state and the error is shown.
                            UserManager.modificationPreference(map, new Callback<Object>() {
                                @Override
                                public void success(Object object) {
                                    // Only a confirmed update moves the rollback target.
                                    savedId[0] = R.id.offButton;
                                }

                                @Override
                                public void failure(BREDError error) {
                                    // A null tag makes the listener send nothing while restoring.
                                    radioGroup.setTag(null);
                                    radioGroup.check(savedId[0]);
                                    // Putting the key back right after check() keeps the row
                                    // active for later taps.
                                    radioGroup.setTag(preferenceKey);
                                    AlertDialogBuilder.errorDialog(error, context);
                                }
                            });
                        }
                    }

                    break;
                // Same flow as the off branch, except that true is sent and onButton is recorded
                // as saved.
                case R.id.onButton:
                    if(radioGroup.getTag() != null) {

                        String preferenceKey = (String) radioGroup.getTag();
                        if (preferenceKey != null) {
                            HashMap<String, Boolean> map = new HashMap<>();
                            map.put(preferenceKey, true);
                            UserManager.modificationPreference(map, new Callback<Object>() {
                                @Override
                                public void success(Object object) {
                                    savedId[0] = R.id.onButton;
                                }

                                @Override
                                public void failure(BREDError error) {
                                    radioGroup.setTag(null);
                                    radioGroup.check(savedId[0]);
                                    radioGroup.setTag(preferenceKey);
                                    AlertDialogBuilder.errorDialog(error, context);
                                }
                            });
                        }
                    }
                    break;
            }

        });

        return itemContainer;
    }

    /**
     * Builds the consent sheet from data the caller already loaded, so no request is made before
     * the dialog appears.
     */
    public static void bsdData(final FragmentActivity context, PersonalData personalData) {

        Log.e("DEBUG", "bsdData (Context, personalData)");
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        View view = View.inflate(context, R.layout.bottom_dialog_data, null);

        dialog.setContentView(view);
        dialog.setOnShowListener(shownDialog -> ((BottomSheetDialog)shownDialog).getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED));
        dialog.setCanceledOnTouchOutside(true);


        LinearLayout containerMsg = dialog.findViewById(R.id.containerMsg);
        LinearLayout legalCheckboxContainer = dialog.findViewById(R.id.legalCheckboxContainer);
        LinearLayout containerAutorisationTransac = dialog.findViewById(R.id.containerAutorisationTransac);
        LinearLayout infoContainer = dialog.findViewById(R.id.infoContainer);
        BredAppCompatButton moreInfoButton = dialog.findViewById(R.id.moreInfoButton);
        CardView infoDetail = dialog.findViewById(R.id.infoDetail);


        // Rows are added only for preferences that are null or false, so this sheet offers no way
        // to switch off a preference that is already accepted.
        if(personalData != null) {



            // Hidden only when every contact preference is already accepted
            boolean isMsgToDisplay = false;

            if(personalData.preferenceDeContactParEmail == null || !personalData.preferenceDeContactParEmail ){isMsgToDisplay=true;}
            if(personalData.preferenceDeContactParCourrier == null || !personalData.preferenceDeContactParCourrier ){isMsgToDisplay=true;}
            if(personalData.preferenceDeContactParSms == null || !personalData.preferenceDeContactParSms ){isMsgToDisplay=true;}
            if(personalData.preferenceDeContactParTelephone == null || !personalData.preferenceDeContactParTelephone ){isMsgToDisplay=true;}

            // Example: email, post and phone true with SMS false keeps the container and adds only
            // the SMS row; all four true hides legalCheckboxContainer.
            if(!isMsgToDisplay){
                legalCheckboxContainer.setVisibility(View.GONE);
            }else {

                // The current value, which may be null, is passed so the row starts unchecked or
                // on off.
                if (personalData.preferenceDeContactParEmail == null || personalData.preferenceDeContactParEmail != null && !personalData.preferenceDeContactParEmail) {
                    containerMsg.addView(makeSwitchButton(context, "E-mail / messagerie sécurisée", "preferenceDeContactParEmail", personalData.preferenceDeContactParEmail));
                }
                if (personalData.preferenceDeContactParCourrier == null || personalData.preferenceDeContactParCourrier != null && !personalData.preferenceDeContactParCourrier) {
                    containerMsg.addView(makeSwitchButton(context, "Courrier postal", "preferenceDeContactParCourrier", personalData.preferenceDeContactParCourrier));
                }
                if (personalData.preferenceDeContactParSms == null || personalData.preferenceDeContactParSms != null && !personalData.preferenceDeContactParSms) {
                    containerMsg.addView(makeSwitchButton(context, "Sms", "preferenceDeContactParSms", personalData.preferenceDeContactParSms));
                }
                if (personalData.preferenceDeContactParTelephone == null || personalData.preferenceDeContactParTelephone != null && !personalData.preferenceDeContactParTelephone) {
                    containerMsg.addView(makeSwitchButton(context, "Téléphone", "preferenceDeContactParTelephone", personalData.preferenceDeContactParTelephone));
                }

            }
        }

        // The transaction authorization block is shown only when that flag is null or false; when
        // it is true, both of its containers are hidden.
        if(personalData.autorisationTransactionsBancaires == null || personalData.autorisationTransactionsBancaires != null && !personalData.autorisationTransactionsBancaires) {
            infoContainer.setVisibility(View.VISIBLE);
            // radioGroupItem2 belongs to the dialog layout itself, unlike the per-row groups built
            // by makeSwitchButton.
            RadioGroup radioGroup = dialog.findViewById(R.id.radioGroupItem2);
            radioGroup.setTag("autorisationTransactionsBancaires");
            // The initial state is set before the listener is attached, so it sends no request.
            if(personalData.autorisationTransactionsBancaires!= null){
                if (personalData.autorisationTransactionsBancaires) {
                    radioGroup.check(R.id.onButton2);
                } else {
                    radioGroup.check(R.id.offButton2);
                }
            }else{
                radioGroup.clearCheck();
            }

            // Changes go out with a null callback, so unlike makeSwitchButton, this code neither
            // records a saved state nor reverts the selection on failure.
            radioGroup.setOnCheckedChangeListener((group, checkedId) -> {

                switch (checkedId) {
                    case R.id.offButton2:
                        HashMap<String, Boolean> map = new HashMap<>();
                        map.put("autorisationTransactionsBancaires",false);
                        UserManager.modificationPreference(map, null);
                        break;
                    case R.id.onButton2:
                        HashMap<String, Boolean> map1 = new HashMap<>();
                        map1.put("autorisationTransactionsBancaires",true);
                        UserManager.modificationPreference(map1,null);
                        break;
                }
            });

            // Toggles infoDetail and swaps the button label between two texts that differ only in
            // their trailing glyph.
            moreInfoButton.setOnClickListener(v -> {
                if (infoDetail.getVisibility() == View.VISIBLE) {
                    infoDetail.setVisibility(View.GONE);
                    moreInfoButton.setText("En savoir plus \uF078");
                } else {
                    infoDetail.setVisibility(View.VISIBLE);
                    moreInfoButton.setText("En savoir plus \uF077");
                }
            });
        }else{
            infoContainer.setVisibility(View.GONE);
            containerAutorisationTransac.setVisibility(View.GONE);
        }

        BredAppCompatButtonV5 closeButton = dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(v -> dialog.cancel());

        dialog.show();


    }

    /**
     * Fetches the data itself: the sheet is shown at once with a spinner, and rows are added when
     * the request returns. Here every preference gets a row, whatever its value.
     */
    public static void bsdData(final FragmentActivity context) {
        Log.e("DEBUG", "bsdData (Context)");
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        View view = View.inflate(context, R.layout.bottom_dialog_data, null);

        dialog.setContentView(view);
        dialog.setOnShowListener(shownDialog -> ((BottomSheetDialog)shownDialog).getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED));
        dialog.setCanceledOnTouchOutside(true);

        LoadingView loadingView = dialog.findViewById(R.id.loadingView);
        LinearLayout containerMsg = dialog.findViewById(R.id.containerMsg);
        LinearLayout infoContainer = dialog.findViewById(R.id.infoContainer);
        BredAppCompatButton moreInfoButton = dialog.findViewById(R.id.moreInfoButton);
        CardView infoDetail = dialog.findViewById(R.id.infoDetail);

        // Stopped in both the success and the failure callback.
        loadingView.start();

        UserManager.getCoordonneesPreferncesContact(new Callback<PersonalData>() {
            @Override
            public void success(PersonalData personalData) {

                loadingView.stop();
                // A null result leaves only the static content; the transaction block is then
                // never revealed.
                if(personalData != null) {

                    containerMsg.addView(makeSwitchButton(context, "E-mail / messagerie sécurisée", "preferenceDeContactParEmail", personalData.preferenceDeContactParEmail));
                    containerMsg.addView(makeSwitchButton(context, "Courrier postal", "preferenceDeContactParCourrier", personalData.preferenceDeContactParCourrier));
                    containerMsg.addView(makeSwitchButton(context, "Sms", "preferenceDeContactParSms", personalData.preferenceDeContactParSms));
                    containerMsg.addView(makeSwitchButton(context, "Téléphone", "preferenceDeContactParTelephone", personalData.preferenceDeContactParTelephone));

                    infoContainer.setVisibility(View.VISIBLE);

                    RadioGroup radioGroup = dialog.findViewById(R.id.radioGroupItem2);
                    radioGroup.setTag("autorisationTransactionsBancaires");

                    // The initial check runs before the listener is attached, so it sends nothing.
                    if(personalData.autorisationTransactionsBancaires!= null){
                        if (personalData.autorisationTransactionsBancaires) {
                            radioGroup.check(R.id.onButton2);
                        } else {
                            radioGroup.check(R.id.offButton2);
                        }
                    }else{
                        radioGroup.clearCheck();
                    }
                    Log.e("DEBUG", "BSDATA radiogroup : " +"autorisationTransactionsBancaires");
                    Log.e("DEBUG", "isChecked : "+ personalData.autorisationTransactionsBancaires );

                    // As in the other overload, the update is sent without a callback, so the
                    // selection is not reverted on failure.
                    radioGroup.setOnCheckedChangeListener((group, checkedId) -> {

                        switch (checkedId) {
                            case R.id.offButton2:
                                HashMap<String, Boolean> map = new HashMap<>();
                                map.put("autorisationTransactionsBancaires",false);
                                UserManager.modificationPreference(map, null);
                                break;
                            case R.id.onButton2:
                                HashMap<String, Boolean> map1 = new HashMap<>();
                                map1.put("autorisationTransactionsBancaires",true);
                                UserManager.modificationPreference(map1,null);
                                break;
                        }
                    });
                    moreInfoButton.setOnClickListener(v -> {
                        if (infoDetail.getVisibility() == View.VISIBLE) {
                            infoDetail.setVisibility(View.GONE);
                            moreInfoButton.setText("En savoir plus \uF078");
                        } else {
                            infoDetail.setVisibility(View.VISIBLE);
                            moreInfoButton.setText("En savoir plus \uF077");
                        }
                    });

                }

            }

            @Override
            public void failure(BREDError error) {
                loadingView.stop();
                // The sheet stays open behind the error dialog with no rows added.
                AlertDialogBuilder.errorDialog(error, context);

            }
        });

        // Wired before the request completes, so the sheet can be closed while it is still
        // loading.
        BredAppCompatButtonV5 closeButton = dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(v -> dialog.cancel());

        dialog.show();


    }




}
