/*
 * Binds one service button in a list row and turns its tap into either direct navigation or a form
 * built at run time. bind routes a tap on a linked button by substrings of its link to a web
 * sheet, the meeting screen, a new mail, the agenda or the phone dialer. A button with no link
 * loads form metadata for the logged-in user and passes it to showForm. showForm builds a bottom
 * sheet from the sorted field list and records every input view in responseList. Its validate
 * button reads those views back in order, fills user, company and property maps, stops at the
 * first empty required field and sends the maps with an offer code. Form state lives in holder
 * fields shared by every sheet this holder opens: the input list, the offer buttons, one calendar,
 * the same-address flag and the fallback offer code.
 */
package fr.galsavio.fr.immo.viewmodel;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CRMImmoManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.immo.ImmoAgendaFragment;
import fr.galsavio.fr.immo.ImmoDetailFragment;
import fr.galsavio.fr.immo.ImmoManager;
import fr.galsavio.fr.immo.ImmoUtils;
import fr.galsavio.fr.immo.model.ImmoButton;
import fr.galsavio.fr.immo.model.ImmoField;
import fr.galsavio.fr.immo.model.ImmoFormInfos;
import fr.galsavio.fr.immo.model.ImmoPartnerCompanyOffer;
import fr.galsavio.fr.immo.model.ImmoPartnerDescription;
import fr.galsavio.fr.immo.model.ImmoPartnerDescriptionItem;
import fr.galsavio.fr.immo.model.ImmoResponse;
import fr.galsavio.fr.ui.activities.AdvisorMeetingActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Holds one row made of the service button and a spinner. It needs a FragmentActivity rather than
 * a plain Context because navigation goes through its support fragment manager and layout
 * inflater.
 */
public class ViewHolderImmoButton extends RecyclerView.ViewHolder {

    /**
     * Row button. bind sets its text to the service title and replaces its click listener on every
     * call, so a recycled row does not keep the previous button's action.
     */
    public AppCompatButton mImmoButton;
    /**
     * Row spinner. It runs while form metadata or the agenda is being fetched and is stopped in
     * both the success and the failure callback. It is null-checked at each use.
     */
    public LoadingView loadingView;
    /**
     * Activity used to inflate views, build dialogs, start intents and reach the support fragment
     * manager. It is assigned once in the constructor.
     */
    public FragmentActivity mContext;
    /**
     * One calendar shared by every date field of every form this holder opens. Each picker opens
     * on it and each chosen date is written back into it, so a second date field opens on the date
     * last picked in any field.
     */
    private Calendar myCalendar = Calendar.getInstance();
    /**
     * Becomes true only when "No" is checked in the same-address group and false when "Yes" is
     * checked. On submit it decides whether property fields are read or the property address is
     * copied from the company fields.
     */
    private boolean isComplementaryInfosDisplay = false;
    /**
     * Radio buttons of the partner offers in the combined layout. The submit step uses it to map
     * the group's checked id back to the offer stored in the matching button's tag.
     */
    private ArrayList<RadioButton> offersRadioButton = new ArrayList<>();
    /**
     * Input views in the order they were added, which is also the order they are validated. It can
     * hold a RadioGroup for offers, AppCompatEditText for free text, and AppCompatTextView for
     * list and date selections; submit tells them apart with instanceof.
     */
    private ArrayList<Object> responseList = new ArrayList<>();
    /**
     * Offer code used when the user picks no offer. Only the flat-layout branch of showForm
     * assigns it, from the first offer flagged as a trial.
     */
    private String firstCodeOffer = null;

    /**
     * Looks up the button and the spinner in the row view once, so bind does not have to search
     * the view tree again.
     */
    public ViewHolderImmoButton(View mView, FragmentActivity context) {
        super(mView);
        mContext = context;
        mImmoButton =  mView.findViewById(R.id.immoButton);
        loadingView =  mView.findViewById(R.id.loadingView);

    }

    /**
     * Sets only the title and the tap behaviour; a null button is ignored and the row is left as
     * it is.
     */
    public void bind(final ImmoButton immoButton) {
        if(immoButton != null) {

            mImmoButton.setText(immoButton.title);
            mImmoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A link means direct navigation. No link means the service is a form that has
                    // to be fetched first, which is the else branch at the end of this listener.
                    if(immoButton.serviceLink != null) {

                        // Only links containing "http" are tagged here, before routing. A tel:
                        // link without "http" is not tagged at this point; the dialer branch posts
                        // its own tag instead.
                        if (immoButton.serviceLink.contains("http")) {
                            ImmoUtils.tagByLink(immoButton.serviceLink);
                        }

                        if (immoButton.serviceLink != null) {
                            // The tests are substring matches checked in this order, so the first
                            // pattern found wins. For example, a link containing both
                            // "/simulateur-pret" and "mailbox/nouveau" opens the simulator.
                            if (immoButton.serviceLink.contains("/simulateur-pret")) {
                                Log.e("bsdWeb","bsdWeb ---> viewholderimmobutton 1");
                                // The simulator always opens on a fixed address with a fixed
                                // title. serviceLink only selects this branch and is not passed
                                // on.
                                ImmoUtils.bsdWeb(mContext, "https://simulator.example/credit/opp/enter", "Simulateur de prêt");
                            } else if (immoButton.serviceLink.contains("/rendezvous/creation/PRIMMO")) {
                                // Opens the advisor meeting screen with the "PRIMMO" choice
                                // already selected.
                                AdvisorMeetingActivity.launchWithPreselection(mContext, "PRIMMO");
                            } else if (immoButton.serviceLink.contains("mailbox/nouveau")) {
                                // thisRef is a static reference to the main activity. When it is
                                // null the tap does nothing.
                                if (MainActivity.thisRef != null) {
                                    MainActivity.thisRef.setSelectedItem(MenuItemKey.MAIL_NEW);
                                }
                            } else if (immoButton.serviceLink.contains("/servicesimmo/agenda-immo")) {
                                if (mContext != null) {
                                    // Replaces whatever is in content_frame with a new agenda
                                    // fragment and pushes the change on the back stack, so Back
                                    // returns to the current screen. commitAllowingStateLoss lets
                                    // the commit run even after the activity has saved its state,
                                    // but then the change is not restored with that state.
                                    ImmoAgendaFragment immoAgendaFragment = new ImmoAgendaFragment();
                                    FragmentManager fragManager = mContext.getSupportFragmentManager();
                                    FragmentTransaction ft = fragManager.beginTransaction();
                                    ft.addToBackStack("immoAgendaFragment");
                                    ft.replace(
                                            R.id.content_frame,
                                            immoAgendaFragment
                                    );
                                    ft.commitAllowingStateLoss();
                                }
                            } else if (immoButton.serviceLink.toLowerCase().contains("tel:")) {
                                CRMImmoManager.postImmoTag(0, immoButton.serviceCode);
                                // The number is pulled out of the link and prefixed with "tel:"
                                // again to build the dial URI. ACTION_DIAL only opens the dialer
                                // with the number filled in; it does not place the call.
                                String phoneNumber = ImmoUtils.extractPhoneNumber(immoButton.serviceLink);
                                try {
                                    String uri = "tel:" + phoneNumber;
                                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                                    mContext.startActivity(intent);
                                } catch (Exception e) {
                                    Toast.makeText(mContext, mContext.getResources().getString(R.string.call_phone_failed), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Log.e("bsdWeb","bsdWeb ---> viewholderimmobutton 2");
                                // Any other link opens in a web bottom sheet titled with
                                // titlePopup, together with the button's phone number. The button
                                // itself is passed only when its partner company has a service
                                // provider; otherwise null is passed.
                                ImmoUtils.bsdWeb(mContext, immoButton.serviceLink, immoButton.titlePopup, immoButton.phoneNumber, immoButton.immoPartnerCompany != null && immoButton.immoPartnerCompany.serviceProvider != null ? immoButton : null);
                            }

                        } else {
                            // no link
                            if (mContext != null) {
                                // Open ImmoDetailFragment

                                ImmoDetailFragment immoDetailFragment = ImmoDetailFragment.newInstance(immoButton.serviceCode, null);

                                FragmentManager fragManager = mContext.getSupportFragmentManager();
                                FragmentTransaction ft = fragManager.beginTransaction();
                                ft.addToBackStack("ImmoDetailFragment");
                                ft.replace(
                                        R.id.content_frame,
                                        immoDetailFragment
                                );
                                ft.commitAllowingStateLoss();

                            }
                        }
                    } else {

                        // The form path needs a logged-in user. With no user the tap does nothing:
                        // no spinner is shown and no request is sent.
                        final User user = UserManager.getUser();

                        if(user != null) {

                            if(loadingView != null) {
                                loadingView.start();
                            }

                            // The request is asynchronous and the spinner stops in both callbacks.
                            // On success, showForm receives the metadata together with this
                            // button, which it needs for tags, offers, the footer text and the
                            // routing after submit.
                            ImmoManager.getFormInfos(user.id, immoButton.serviceCode, new Callback<ImmoFormInfos>() {
                                @Override
                                public void success(ImmoFormInfos form) {
                                    if(loadingView != null) {
                                        loadingView.stop();
                                    }
                                    showForm(form, immoButton);
                                }

                                @Override
                                public void failure(BREDError breDError) {
                                    if(loadingView != null) {
                                        loadingView.stop();
                                    }
                                    // On failure no form is built; the error is shown in a dialog
                                    // over the current screen.
                                    AlertDialogBuilder.errorDialog(breDError, mContext);
                                }
                            });

                        }

                    }

                }
            });


        }
    }
    /**
     * A substring test over all fields, not a prefix or exact match: "user" is found in
     * "user.firstname" and in any other attribute that contains those letters. Fields with a null
     * attribute are skipped, and an empty list returns false.
     */
    public static boolean hasModelAttribute(final ArrayList<ImmoField> fields, String attr){
        for(ImmoField field : fields) {
            if(field.modelAttribute != null && field.modelAttribute.contains(attr)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Applies the same substring rule to a single field. Callers pass the prefix with its dot, so
     * "company." matches "company.zip" but not "companyName".
     */
    public static boolean isModelAttribute(ImmoField field, String attr){
        return field.modelAttribute != null && field.modelAttribute.contains(attr);
    }

    /**
     * Sorts fields in ascending order by subtraction. For orders 3 and 1, compare returns 2, so
     * the field with order 1 comes first.
     */
    public static class ImmoFieldComparator implements Comparator<ImmoField> {
        @Override
        public int compare(ImmoField o1, ImmoField o2) {
            return o1.order - o2.order;
        }
    }

    /**
     * Builds the sheet, shows it, then attaches the validate listener. The listener reads only the
     * views that were put into responseList during this build, so any new input type has to be
     * added to that list and handled in the submit loop as well.
     */
    public void showForm(final ImmoFormInfos form, final ImmoButton immoButton) {

        // A tag for the service code is posted each time the form opens, before anything is built
        // and even when mContext is null.
        CRMImmoManager.postImmoTag(4, immoButton.serviceCode);

        if(mContext != null) {

            // A fresh list for each opening, so the submit step never reads inputs left over from
            // an earlier sheet of this holder.
            responseList = new ArrayList<>();

            final BottomSheetDialog BSDForm;

            BSDForm = new BottomSheetDialog(mContext);
            // The layout provides the field container, the sheet spinner, the validate button and
            // the close button that are looked up below.
            BSDForm.setContentView(R.layout.immo_bottom_dialog_form);
            // Tapping outside the sheet closes it without posting the close tag that the close
            // button posts.
            BSDForm.setCanceledOnTouchOutside(true);

            final LinearLayout layout =  BSDForm.findViewById(R.id.containerForm);
            final LoadingView immoLoading =  BSDForm.findViewById(R.id.immoLoading);
            final Button validButton =  BSDForm.findViewById(R.id.bsdValidButton);

            // The close button posts its own tag before cancelling the sheet. The values typed so
            // far are discarded with the sheet.
            AppCompatButton button =  BSDForm.findViewById(R.id.closeButton);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CRMImmoManager.postImmoTag(2, immoButton.serviceCode);
                    BSDForm.cancel();
                }
            });

            // With no form or no fields, no offers, switch, inputs or footer are added, but the
            // sheet is still shown.
            if(form != null && form.fields != null) {

                boolean hasUser, hasCompany;
                // The combined layout is used when the fields cover both the user and the company.
                // It adds an offer choice, a prefill switch and a same-address block. Any other
                // form lists all its typed fields in one flat column.
                hasUser = hasModelAttribute(form.fields, "user");
                hasCompany = hasModelAttribute(form.fields, "company");

                if(hasUser && hasCompany) {
                    // offersRadioButton is reset only here, in the combined layout, and refilled
                    // with one button per offer below.
                    offersRadioButton = new ArrayList<>();
                    // add radio button ...
                    if(immoButton.immoPartnerCompany != null && immoButton.immoPartnerCompany.offers != null) {

                        // Section title shown above the offer buttons in the combined layout.
                        View includeRadioGroup = View.inflate(mContext, R.layout.immo_form_title_item, null);
                        AppCompatTextView leftTitle = includeRadioGroup.findViewById(R.id.leftTitle);
                        leftTitle.setText("Ma demande concerne");
                        layout.addView(includeRadioGroup);

                        View radioGroupView = View.inflate(mContext, R.layout.immo_form_radiogroup_item, null);
                        RadioGroup radioGroup = radioGroupView.findViewById(R.id.radioGroupImmo);

                        // Each offer's button id is its index in the list, so three offers get ids
                        // 0, 1 and 2. The group reports -1 when nothing is checked, and -1 is
                        // never one of these ids.
                        int indexId = 0;

                        for(ImmoPartnerCompanyOffer offer : immoButton.immoPartnerCompany.offers) {

                            View radioButtonView = View.inflate(mContext, R.layout.immo_form_radiobutton_item, null);
                            RadioButton radioButton = radioButtonView.findViewById(R.id.radioButtonImmo);
                            radioButton.setId(indexId);
                            radioButton.setText(offer.description);
                            // The offer object itself is kept in the tag, so on submit the
                            // offerCode can be read back from the checked button.
                            radioButton.setTag(offer);
                            offersRadioButton.add(radioButton);
                            radioGroup.addView(radioButtonView);
                            indexId++;
                        }

                        // The group, not the individual buttons, goes into responseList. Being the
                        // first entry of the fresh list, it is read before any field on submit.
                        responseList.add(radioGroup);
                        layout.addView(radioGroup);

                    }
                } else {
                    // In the flat layout the user cannot choose an offer, so the first offer
                    // flagged as a trial supplies the code. For offers [A, B(trial), C(trial)],
                    // firstCodeOffer becomes B's offerCode.
                    if(immoButton.immoPartnerCompany != null && immoButton.immoPartnerCompany.offers != null) {
                        for(ImmoPartnerCompanyOffer offer : immoButton.immoPartnerCompany.offers) {
                            if(offer.trial) {
                                firstCodeOffer = offer.offerCode;
                                break;
                            }
                        }
                    }
                }

                // The prefill switch appears whenever any field mentions "user", after the offer
                // choice and before the field rows, and it starts unchecked.
                if(hasUser) {
                    View checkBoxSwitchView = View.inflate(mContext, R.layout.immo_form_preremplir_checkbox_item, null);
                    SwitchCompat switchCompat = checkBoxSwitchView.findViewById(R.id.switchButton);
                    switchCompat.setChecked(false);

                    // Checking the switch copies names from form.user and address data from
                    // form.company into the matching edit texts. Unchecking blanks exactly those
                    // seven attributes and leaves all other fields as typed. Only
                    // AppCompatEditText entries of responseList are touched, so list and date
                    // views never change.
                    switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if(isChecked) {

                                for(Object object : responseList) {
                                    if(object instanceof AppCompatEditText) {

                                        AppCompatEditText editText = (AppCompatEditText)object;
                                        ImmoField field = (ImmoField) editText.getTag();

                                        // These are whole-name, case-insensitive matches, unlike
                                        // the substring tests used elsewhere. For example,
                                        // "User.Firstname" is filled but "user.firstname2" is not.
                                        if (field.modelAttribute.equalsIgnoreCase("user.firstname")) {
                                            editText.setText(form.user.firstname);
                                        }
                                        if (field.modelAttribute.equalsIgnoreCase("user.lastname")) {
                                            editText.setText(form.user.lastname);
                                        }
                                        if (field.modelAttribute.equalsIgnoreCase("company.zip")) {
                                            editText.setText(form.company.zip);
                                        }
                                        if (field.modelAttribute.equalsIgnoreCase("company.city")) {
                                            editText.setText(form.company.city);
                                        }
                                        if (field.modelAttribute.equalsIgnoreCase("company.address")) {
                                            editText.setText(form.company.address);
                                        }
                                        if (field.modelAttribute.equalsIgnoreCase("company.country")) {
                                            editText.setText(form.company.country);
                                        }
                                        if (field.modelAttribute.equalsIgnoreCase("company.corporateName")) {
                                            editText.setText(form.company.corporateName);
                                        }

                                    }
                                }

                            } else {

                                for(Object object : responseList) {
                                    if(object instanceof AppCompatEditText) {

                                        AppCompatEditText editText = (AppCompatEditText)object;
                                        ImmoField field = (ImmoField) editText.getTag();

                                        if (field.modelAttribute.equalsIgnoreCase("user.firstname")
                                                || field.modelAttribute.equalsIgnoreCase("user.lastname")
                                                || field.modelAttribute.equalsIgnoreCase("company.zip")
                                                || field.modelAttribute.equalsIgnoreCase("company.city")
                                                || field.modelAttribute.equalsIgnoreCase("company.address")
                                                || field.modelAttribute.equalsIgnoreCase("company.country")
                                                || field.modelAttribute.equalsIgnoreCase("company.corporateName")) {
                                            // Clearing writes an empty string, so a required
                                            // prefilled field left blank fails validation on
                                            // submit.
                                            editText.setText("");
                                        }

                                    }
                                }

                            }
                        }
                    });

                    layout.addView(checkBoxSwitchView);
                }

                // The sort is done in place on form.fields. The same order is used for building,
                // for the later property pass and for the list handed to sendForm.
                Collections.sort(form.fields, new ImmoFieldComparator());

                for(final ImmoField field : form.fields) {

                    // A field without a type is never shown. Because it is not in responseList,
                    // submit never reads or validates it.
                    if(field.type != null) {

                        // Flat layout: every typed field is shown in sort order in the main
                        // container, whatever its attribute.
                        if(!(hasUser && hasCompany)) {

                            // Values are shown in a modal popup anchored on the selection text.
                            // Picking one shows its label, stores the chosen value object in
                            // field.valueSelected, and only then tags the view with the field.
                            if(field.type.equalsIgnoreCase("list")) {

                                View comboEditTextView = View.inflate(mContext, R.layout.immo_form_combo_item, null);
                                final AppCompatTextView title = comboEditTextView.findViewById(R.id.title);
                                final AppCompatTextView selection =  comboEditTextView.findViewById(R.id.date);

                                if(field.label != null) {
                                    title.setText(field.label);
                                }

                                if(field.values != null) {

                                    // Each entry of field.values becomes one popup row, drawn with
                                    // the item_meeting_motivation layout.
                                    final ArrayAdapter adapter = new ArrayAdapter<> (mContext, R.layout.item_meeting_motivation, field.values);

                                    final ListPopupWindow listPopup = new ListPopupWindow(mContext, null, R.attr.listPopupWindowStyle);
                                    listPopup.setAdapter(adapter);
                                    listPopup.setAnchorView(selection);
                                    listPopup.setModal(true);
                                    listPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            // position indexes field.values, the same list the
                                            // adapter displays, so the label shown and the value
                                            // stored come from the same entry.
                                            selection.setText(""+field.values.get(position).label);
                                            field.valueSelected = field.values.get(position);
                                            // The tag is set here and not when the view is
                                            // created, so submit ignores this view until an item
                                            // has been picked.
                                            selection.setTag(field);
                                            listPopup.dismiss();
                                        }
                                    });

                                    selection.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // listPopup is a final local that was assigned just
                                            // above, so this check always passes; a tap simply
                                            // shows the popup.
                                            if(listPopup != null) {
                                                listPopup.show();
                                            }
                                        }
                                    });

                                }

                                // The selection view is added to responseList even when there are
                                // no values to pick from; with no values it never gets a tag, so
                                // submit skips it.
                                responseList.add(selection);
                                layout.addView(comboEditTextView);

                            } else if(field.type.equalsIgnoreCase("date")) {

                                // A date field is a text view that opens a picker when tapped. The
                                // chosen date is written into it as text.
                                View datePickerView = View.inflate(mContext, R.layout.immo_form_datepicker_item, null);
                                final AppCompatTextView title = datePickerView.findViewById(R.id.title);
                                final AppCompatTextView date =  datePickerView.findViewById(R.id.date);
                                LoadingView loadingViewDatePicker = datePickerView.findViewById(R.id.loadingView);

                                // A required field's title gets a trailing "*"; for example, the
                                // label "Date" becomes "Date*".
                                title.setText("" + field.label + (field.required ? "*" : ""));
                                responseList.add(date);

                                // monthOfYear is zero-based, as in Calendar. Day 5 with
                                // monthOfYear 2 is therefore written as "05/03/" followed by the
                                // four-digit year.
                                final DatePickerDialog.OnDateSetListener datePicker = new DatePickerDialog.OnDateSetListener() {

                                    @Override
                                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                        myCalendar.set(Calendar.YEAR, year);
                                        myCalendar.set(Calendar.MONTH, monthOfYear);
                                        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                        String myFormat = "dd/MM/yyyy";
                                        // A new formatter is made on each pick and uses the
                                        // default locale and time zone.
                                        SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
                                        String formatttedDate = sdf.format(myCalendar.getTimeInMillis());
                                        date.setText(formatttedDate);
                                    }

                                };

                                date.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // The picker opens on the shared calendar: today at first,
                                        // then whatever date was last picked in any date field of
                                        // this holder.
                                        new DatePickerDialog(mContext, datePicker, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                                    }
                                });

                                // Date views are tagged when they are created, so submit always
                                // reads their current text, and an empty text fails a required
                                // check.
                                date.setTag(field);
                                layout.addView(datePickerView);

                            } else {

                                // Any type other than "list" or "date" becomes a plain text input.
                                View editTextView = View.inflate(mContext, R.layout.immo_form_edittext_item, null);
                                final AppCompatTextView title = editTextView.findViewById(R.id.title);
                                final AppCompatEditText editText =  editTextView.findViewById(R.id.editText);

                                // The field is stored in the tag before the view joins
                                // responseList, because both the prefill switch and submit cast
                                // that tag to ImmoField.
                                editText.setTag(field);
                                responseList.add(editText);

                                title.setText("" + field.label + (field.required ? "*" : ""));
                                layout.addView(editTextView);

                            }
                        }

                        // Combined layout: only "company." and "user." fields go into the main
                        // container here, in sort order. "property." fields are built later inside
                        // the same-address block, and fields with any other attribute are not
                        // shown.
                        if(hasUser && hasCompany) {
                            if(isModelAttribute(field, "company.") || isModelAttribute(field, "user.")) {

                                // The list, date and text rows are built the same way as in the
                                // flat layout; only the attribute filter differs.
                                if(field.type.equalsIgnoreCase("list")) {

                                    View comboEditTextView = View.inflate(mContext, R.layout.immo_form_combo_item, null);
                                    final AppCompatTextView title = comboEditTextView.findViewById(R.id.title);
                                    final AppCompatTextView selection =  comboEditTextView.findViewById(R.id.date);

                                    if(field.label != null) {
                                        title.setText(field.label);
                                    }

                                    if(field.values != null) {

                                        final ArrayAdapter adapter = new ArrayAdapter<> (mContext, R.layout.item_meeting_motivation, field.values);

                                        final ListPopupWindow listPopup = new ListPopupWindow(mContext, null, R.attr.listPopupWindowStyle);
                                        listPopup.setAdapter(adapter);
                                        listPopup.setAnchorView(selection);
                                        listPopup.setModal(true);
                                        listPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                selection.setText(""+field.values.get(position).label);
                                                field.valueSelected = field.values.get(position);
                                                selection.setTag(field);
                                                listPopup.dismiss();
                                            }
                                        });

                                        selection.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if(listPopup != null) {
                                                    listPopup.show();
                                                }
                                            }
                                        });

                                    }

                                    // As in the flat layout, the selection joins responseList
                                    // right away but is read on submit only after a pick has
                                    // tagged it.
                                    responseList.add(selection);
                                    layout.addView(comboEditTextView);

                                } else if(field.type.equalsIgnoreCase("date")) {

                                    View datePickerView = View.inflate(mContext, R.layout.immo_form_datepicker_item, null);
                                    final AppCompatTextView title = datePickerView.findViewById(R.id.title);
                                    final AppCompatTextView date =  datePickerView.findViewById(R.id.date);
                                    LoadingView loadingViewDatePicker = datePickerView.findViewById(R.id.loadingView);

                                    title.setText("" + field.label + (field.required ? "*" : ""));
                                    responseList.add(date);

                                    final DatePickerDialog.OnDateSetListener datePicker = new DatePickerDialog.OnDateSetListener() {

                                        @Override
                                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                            myCalendar.set(Calendar.YEAR, year);
                                            myCalendar.set(Calendar.MONTH, monthOfYear);
                                            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                            String myFormat = "dd/MM/yyyy";
                                            SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
                                            String formatttedDate = sdf.format(myCalendar.getTimeInMillis());
                                            date.setText(formatttedDate);
                                        }

                                    };

                                    date.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            new DatePickerDialog(mContext, datePicker, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                                        }
                                    });

                                    // Tagged at creation, so an untouched date field is still
                                    // checked against its required flag on submit.
                                    date.setTag(field);
                                    layout.addView(datePickerView);

                                } else {

                                    View editTextView = View.inflate(mContext, R.layout.immo_form_edittext_item, null);
                                    final AppCompatTextView title = editTextView.findViewById(R.id.title);
                                    final AppCompatEditText editText =  editTextView.findViewById(R.id.editText);

                                    editText.setTag(field);
                                    // Joined in sort order, which makes user and company text
                                    // inputs come before any property input in responseList.
                                    responseList.add(editText);

                                    title.setText("" + field.label + (field.required ? "*" : ""));
                                    layout.addView(editTextView);

                                }

                            }
                        }

                    }

                }

                // The same-address block holds a yes/no group and a container for the property
                // fields, which is shown only when "No" is chosen.
                if(hasUser && hasCompany) {

                    View includeRadioGroup = View.inflate(mContext, R.layout.immo_form_radiobutton_sameaddress_item, null);
                    RadioGroup radioGroup = includeRadioGroup.findViewById(R.id.radioGroupAddress);
                    final LinearLayout addLayout = includeRadioGroup.findViewById(R.id.adresseContainer);

                    // "Yes" hides the property inputs and clears the flag, so on submit the
                    // property address is copied from the company fields. "No" shows them and sets
                    // the flag, so the property fields are read and validated. The flag is holder
                    // state and keeps its last value when this holder opens another form.
                    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            if(checkedId == R.id.yesRadioButton) {
                                addLayout.setVisibility(View.GONE);
                                isComplementaryInfosDisplay = false;
                            } else if(checkedId == R.id.noRadioButton) {
                                isComplementaryInfosDisplay = true;
                                addLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                    // A second pass over the already sorted fields picks "property." attributes
                    // and builds them inside addLayout. They therefore come after all user and
                    // company inputs in responseList and are read last.
                    if(form.fields != null) {
                        for(final ImmoField field : form.fields) {
                            if(field.type != null) {
                                if(isModelAttribute(field, "property.")) {

                                    if(field.type.equalsIgnoreCase("list")) {

                                        View comboEditTextView = View.inflate(mContext, R.layout.immo_form_combo_item, null);
                                        final AppCompatTextView title = comboEditTextView.findViewById(R.id.title);
                                        final AppCompatTextView selection =  comboEditTextView.findViewById(R.id.date);

                                        if(field.label != null) {
                                            title.setText(field.label);
                                        }

                                        if(field.values != null) {

                                            final ArrayAdapter adapter = new ArrayAdapter<> (mContext, R.layout.item_meeting_motivation, field.values);

                                            final ListPopupWindow listPopup = new ListPopupWindow(mContext, null, R.attr.listPopupWindowStyle);
                                            listPopup.setAdapter(adapter);
                                            listPopup.setAnchorView(selection);
                                            listPopup.setModal(true);
                                            listPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                    selection.setText(""+field.values.get(position).label);
                                                    field.valueSelected = field.values.get(position);
                                                    selection.setTag(field);
                                                    listPopup.dismiss();
                                                }
                                            });

                                            selection.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    if(listPopup != null) {
                                                        listPopup.show();
                                                    }
                                                }
                                            });

                                        }

                                        // Goes into the hideable container rather than the main
                                        // layout, so it is hidden along with the other property
                                        // fields when "Yes" is chosen.
                                        responseList.add(selection);
                                        addLayout.addView(comboEditTextView);

                                    } else if(field.type.equalsIgnoreCase("date")) {

                                        View datePickerView = View.inflate(mContext, R.layout.immo_form_datepicker_item, null);
                                        final AppCompatTextView title = datePickerView.findViewById(R.id.title);
                                        final AppCompatTextView date =  datePickerView.findViewById(R.id.date);
                                        LoadingView loadingViewDatePicker = datePickerView.findViewById(R.id.loadingView);

                                        title.setText("" + field.label + (field.required ? "*" : ""));
                                        responseList.add(date);

                                        final DatePickerDialog.OnDateSetListener datePicker = new DatePickerDialog.OnDateSetListener() {

                                            @Override
                                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                                myCalendar.set(Calendar.YEAR, year);
                                                myCalendar.set(Calendar.MONTH, monthOfYear);
                                                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                                String myFormat = "dd/MM/yyyy";
                                                SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
                                                String formatttedDate = sdf.format(myCalendar.getTimeInMillis());
                                                date.setText(formatttedDate);
                                            }

                                        };

                                        date.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                new DatePickerDialog(mContext, datePicker, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                                            }
                                        });

                                        date.setTag(field);
                                        // Also placed in addLayout; its text is read on submit
                                        // only while the flag is set.
                                        addLayout.addView(datePickerView);

                                    } else {
                                        View editTextView = View.inflate(mContext, R.layout.immo_form_edittext_item, null);
                                        final AppCompatTextView title = editTextView.findViewById(R.id.title);
                                        final AppCompatEditText editText =  editTextView.findViewById(R.id.editText);

                                        editText.setTag(field);
                                        responseList.add(editText);

                                        title.setText("" + field.label + (field.required ? "*" : ""));
                                        // Property text inputs sit in addLayout as well and follow
                                        // the same rule as the other property views.
                                        addLayout.addView(editTextView);
                                    }
                                }
                            }
                        }
                    }

                    // The whole block is added after all field rows, so it appears below them.
                    layout.addView(includeRadioGroup);

                }

                // Footer text is looked up by the "FormFooterText" key for this service. Only a
                // non-empty value adds the legal section.
                String FormFooterText = ImmoUtils.getField(immoButton.immoPartnerService, "FormFooterText", immoButton.serviceCode);
                // A final copy is needed because the legal button's listener reads the raw text
                // later.
                final String text = FormFooterText;

                if(FormFooterText != null && !FormFooterText.isEmpty()) {

                    View legalMentions = View.inflate(mContext, R.layout.immo_legal_item_adapter, null);

                    AppCompatTextView legal = legalMentions.findViewById(R.id.legalMentionText);

                    String formatedString = FormFooterText;
                    // The footer is stored as HTML and shown with its markup rendered.
                    legal.setText(Html.fromHtml(formatedString));

                    AppCompatButton buttonLegal = legalMentions.findViewById(R.id.immoButton);
                    buttonLegal.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The link is extracted from the raw footer text on each tap. When
                            // none is found the tap does nothing.
                            String extractedLink = ImmoUtils.extractLinks(text);
                            if(extractedLink != null) {
                                Log.e("bsdWeb","bsdWeb ---> viewholderimmobutton 3");
                                ImmoUtils.bsdWeb(mContext, extractedLink, "Mentions légales");
                            }

                        }
                    });

                    layout.addView(legalMentions);

                }

            }

            // The sheet is shown before the validate listener is attached. Both steps run in this
            // one call on the main thread, so no tap can be handled in between.
            BSDForm.show();

            validButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A tag is posted on every validate press, including presses that stop at a
                    // missing field.
                    CRMImmoManager.postImmoTag(3, immoButton.serviceCode);

                    // Three maps keyed by attribute name with its prefix removed. They are passed
                    // to sendForm in this order together with the field list.
                    HashMap<String, String>  user = new HashMap<>();
                    HashMap<String, String>  company = new HashMap<>();
                    HashMap<String, String>  property = new HashMap<>();
                    // Stays null unless a checked offer with an offerCode is found below.
                    String code = null;

                    // When a user is logged in, the user map starts with their id under
                    // "functionalUserId", before any form values are added.
                    if(UserManager.getUser() != null) {
                        user.put("functionalUserId", UserManager.getUser().id);
                    }

                    // Entries are read in responseList order, which is display order. The first
                    // required field left empty shows a dialog naming its label and returns, so
                    // nothing is sent and no later field is checked.
                    for(Object object : responseList) {

                        Log.e("RESPONSE_DEBUG","LOOP");

                        if(object instanceof RadioGroup) {

                            RadioGroup radioGroup = (RadioGroup)object;

                            // -1 means no offer was checked, so code stays null and the fallback
                            // code is used later.
                            if(radioGroup.getCheckedRadioButtonId() != -1) {

                                if(offersRadioButton == null) {
                                    continue;
                                }

                                for(RadioButton radioButton : offersRadioButton) {

                                    // Ids equal offer indexes, so a checked id of 1 matches the
                                    // second button, and its tag gives the offer code.
                                    if(radioButton.getId() == radioGroup.getCheckedRadioButtonId()) {

                                        ImmoPartnerCompanyOffer tag = (ImmoPartnerCompanyOffer)radioButton.getTag();

                                        if(tag != null && tag.offerCode != null) {
                                            Log.e("RESPONSE_DEBUG","OFFERCODE : " + tag.offerCode);
                                            code = tag.offerCode;

                                        }

                                        // Stops at the first match; each id appears once because
                                        // ids are consecutive indexes.
                                        break;

                                    }

                                }

                            }

                        } else if(object instanceof AppCompatEditText) {

                            AppCompatEditText textView = (AppCompatEditText)object;
                            ImmoField tag = (ImmoField)textView.getTag();

                            // The text is copied into a new string; an untouched input gives "".
                            String value = "" + textView.getText().toString();
                            Log.e("RESPONSE_DEBUG","value : " + value);

                            // The prefix decides which map gets the value and is stripped from the
                            // key; "company.zip" holding "12345" becomes zip=12345 in the company
                            // map. These are substring tests, so "company." is checked first and
                            // an attribute containing both prefixes goes to company.
                            if(tag.modelAttribute != null) {
                                if (tag.modelAttribute.contains("company.")) {
                                    String key = tag.modelAttribute.replace("company.", "");
                                    // A value is stored when the field is optional or non-empty,
                                    // so an optional field left empty is sent as an empty string.
                                    if (!tag.required || !value.isEmpty()) {
                                        company.put(key, value);
                                    } else {
                                        String missingField = tag.label;
                                        String text = "Merci de renseigner le champ : " + missingField + "\n";
                                        AlertDialogBuilder.createSimpleInformationAlertDialog(mContext, "Informations manquantes", text, null);
                                        // The return only leaves the listener. The sheet stays
                                        // open with everything typed so far, and the user can fill
                                        // in the field and press validate again.
                                        return;
                                    }
                                } else if (tag.modelAttribute.contains("user.")) {
                                    String key = tag.modelAttribute.replace("user.", "");
                                    if (!tag.required || !value.isEmpty()) {
                                        user.put(key, value);
                                    } else {
                                        String missingField = tag.label;
                                        String text = "Merci de renseigner le champ : " + missingField + "\n";
                                        AlertDialogBuilder.createSimpleInformationAlertDialog(mContext, "Informations manquantes", text, null);
                                        return;
                                    }
                                }  else {

                                        // The layout kind is worked out again from the field list,
                                        // using the same substring rule as the builder.
                                        boolean hasUser, hasCompany;
                                        hasUser = hasModelAttribute(form.fields, "user");
                                        hasCompany = hasModelAttribute(form.fields, "company");

                                        if (hasUser && hasCompany) {

                                            // In the combined layout, property fields count only
                                            // while "No" is chosen. With "Yes" they are skipped,
                                            // required ones included, and the address is copied
                                            // from the company fields below.
                                            if (tag.modelAttribute.contains("property.") && isComplementaryInfosDisplay) {
                                                String key = tag.modelAttribute.replace("property.", "");
                                                if (!tag.required || !value.isEmpty()) {
                                                    property.put(key, value);
                                                } else {
                                                    String missingField = tag.label;
                                                    String text = "Merci de renseigner le champ : " + missingField + "\n";
                                                    AlertDialogBuilder.createSimpleInformationAlertDialog(mContext, "Informations manquantes", text, null);
                                                    return;
                                                }
                                            }

                                        } else  {
                                            // In the flat layout, property fields are always read
                                            // and validated.
                                            if (tag.modelAttribute.contains("property.")) {
                                                String key = tag.modelAttribute.replace("property.", "");
                                                if (!tag.required || !value.isEmpty()) {
                                                    property.put(key, value);
                                                } else {
                                                    String missingField = tag.label;
                                                    String text = "Merci de renseigner le champ : " + missingField + "\n";
                                                    AlertDialogBuilder.createSimpleInformationAlertDialog(mContext, "Informations manquantes", text, null);
                                                    return;
                                                }

                                            }

                                        }
                                }
                            }

                        } else if(object instanceof AppCompatTextView) {

                            // These are the list selection and date views. Edit texts were already
                            // handled by the branch above, because AppCompatEditText is not an
                            // AppCompatTextView.
                            AppCompatTextView textView = (AppCompatTextView)object;

                            // A list view gets its tag only after a pick, so an untouched list is
                            // skipped here. Date views are always tagged.
                            if(textView.getTag() instanceof  ImmoField) {

                                ImmoField tag = (ImmoField) textView.getTag();

                                String value = "" + textView.getText().toString();
                                Log.e("RESPONSE_DEBUG","value : " + value);

                                if(tag.modelAttribute != null) {
                                    if (tag.modelAttribute.contains("company.")) {
                                        String key = tag.modelAttribute.replace("company.", "");
                                        if (!tag.required || !value.isEmpty()) {
                                            company.put(key, value);
                                        } else {
                                            String missingField = tag.label;
                                            String text = "Merci de renseigner le champ : " + missingField + "\n";
                                            AlertDialogBuilder.createSimpleInformationAlertDialog(mContext, "Informations manquantes", text, null);
                                            return;
                                        }
                                    } else if (tag.modelAttribute.contains("user.")) {
                                        String key = tag.modelAttribute.replace("user.", "");
                                        if (!tag.required || !value.isEmpty()) {
                                            user.put(key, value);
                                        } else {
                                            String missingField = tag.label;
                                            String text = "Merci de renseigner le champ : " + missingField + "\n";
                                            AlertDialogBuilder.createSimpleInformationAlertDialog(mContext, "Informations manquantes", text, null);
                                            return;
                                        }
                                    } else {

                                        boolean hasUser, hasCompany;
                                        hasUser = hasModelAttribute(form.fields, "user");
                                        hasCompany = hasModelAttribute(form.fields, "company");

                                        if (hasUser && hasCompany) {

                                            if (tag.modelAttribute.contains("property.") && isComplementaryInfosDisplay) {
                                                String key = tag.modelAttribute.replace("property.", "");
                                                if (!tag.required || !value.isEmpty()) {
                                                    property.put(key, value);
                                                } else {
                                                    String missingField = tag.label;
                                                    String text = "Merci de renseigner le champ : " + missingField + "\n";
                                                    AlertDialogBuilder.createSimpleInformationAlertDialog(mContext, "Informations manquantes", text, null);
                                                    return;
                                                }
                                            }

                                        } else {

                                            // In the flat layout a list property sends the chosen
                                            // entry's value instead of its displayed label. The
                                            // tag is present only after onItemClick set
                                            // valueSelected, and no required check is applied on
                                            // this path.
                                            if (tag.modelAttribute.contains("property.") && tag.type.equalsIgnoreCase("list")) {
                                                property.put(tag.modelAttribute.replace("property.", ""), tag.valueSelected.value);
                                            } else if (tag.modelAttribute.contains("property.")) {
                                                String key = tag.modelAttribute.replace("property.", "");
                                                if (!tag.required || !value.isEmpty()) {
                                                    property.put(key, value);
                                                } else {
                                                    String missingField = tag.label;
                                                    String text = "Merci de renseigner le champ : " + missingField + "\n";
                                                    AlertDialogBuilder.createSimpleInformationAlertDialog(mContext, "Informations manquantes", text, null);
                                                    return;
                                                }

                                            }

                                        }
                                    }
                                }
                            }

                        }

                    }

                    // Recomputed here, after the loop, to decide whether the property address has
                    // to be filled from the company fields.
                    boolean hasUser, hasCompany;
                    hasUser = hasModelAttribute(form.fields, "user");
                    hasCompany = hasModelAttribute(form.fields, "company");
                    boolean hasProperty = hasModelAttribute(form.fields, "property");

                    // same address: the property uses the company address
                    if (hasCompany && hasUser && hasProperty && !isComplementaryInfosDisplay) {

                        // When all three attribute kinds are present and "Yes" was kept, the
                        // property's address, zip and city are taken from the company edit texts.
                        // These puts come after the loop, so they overwrite any property value of
                        // the same key.
                        for(Object object : responseList) {
                            if(object instanceof AppCompatEditText) {
                                AppCompatEditText editText = (AppCompatEditText) object;
                                ImmoField field = (ImmoField)editText.getTag();
                                if(field.modelAttribute != null) {
                                    String value = "" + editText.getText().toString();
                                    if(field.modelAttribute.equalsIgnoreCase("company.address")) {
                                        property.put("address", value);
                                    }
                                    if(field.modelAttribute.equalsIgnoreCase("company.zip")) {
                                        property.put("zip", value);
                                    }
                                    if(field.modelAttribute.equalsIgnoreCase("company.city")) {
                                        property.put("city", value);
                                    }

                                }
                            }
                        }

                    }

                    // The user's offer choice wins; otherwise the trial fallback is used, and that
                    // fallback can itself be null.
                    String offerCode = code == null ? firstCodeOffer : code;

                    // The sheet's own spinner runs during sending; the row spinner is not used
                    // here.
                    if(immoLoading != null) {
                        immoLoading.start();
                    }

                    // Sends the sorted field list with the three maps. Both callbacks stop the
                    // sheet spinner first.
                    ImmoManager.sendForm(offerCode, form.fields, user, company, property, new Callback<ImmoResponse>() {
                        @Override
                        public void success(ImmoResponse immoResponse) {

                            if(immoLoading != null) {
                                immoLoading.stop();
                            }

                            if(immoResponse != null) {

                                // A returned URL closes the form and is routed much like in bind.
                                // Without a URL a confirmation dialog is shown and the form stays
                                // open behind it until Ok is pressed.
                                if(immoResponse.serviceURL != null) {

                                    BSDForm.cancel();

                                    if (immoResponse.serviceURL != null) {
                                        // The same substring order as in bind applies here, so the
                                        // first matching pattern decides the destination.
                                        if (immoResponse.serviceURL.contains("/simulateur-pret")) {
                                            Log.e("bsdWeb", "bsdWeb ---> viewholderimmobutton 4");
                                            ImmoUtils.bsdWeb(mContext, "https://simulator.example/credit/opp/enter", "Simulateur de prêt");
                                        } else if (immoResponse.serviceURL.contains("/rendezvous/creation/PRIMMO") && company != null) {
                                            AdvisorMeetingActivity.launchWithPreselection(mContext, "PRIMMO");
                                        } else if (immoResponse.serviceURL.contains("mailbox/nouveau")) {
                                            if (MainActivity.thisRef != null) {
                                                MainActivity.thisRef.setSelectedItem(MenuItemKey.MAIL_NEW);
                                            }
                                        } else if (immoResponse.serviceURL.contains("/servicesimmo/agenda-immo")) {
                                            if (mContext != null) {

                                                if (loadingView != null)
                                                    loadingView.start();

                                                // Before opening the agenda, checks whether the user
                                                // already has an event. A null or false answer opens
                                                // the agenda creation sheet; true opens the agenda
                                                // fragment. The row spinner is shown while this
                                                // check runs.
                                                ImmoManager.getAgenda(new Callback<Boolean>() {
                                                    @Override
                                                    public void success(Boolean hasEvent) {

                                                        if (loadingView != null) {
                                                            loadingView.stop();
                                                        }

                                                        if (hasEvent == null || !hasEvent) {
                                                            ImmoUtils.bsdAgendaCreation(mContext);
                                                        } else {
                                                            ImmoAgendaFragment immoAgendaFragment = new ImmoAgendaFragment();
                                                            FragmentManager fragManager = mContext.getSupportFragmentManager();
                                                            FragmentTransaction ft = fragManager.beginTransaction();
                                                            ft.addToBackStack("immoAgendaFragment");
                                                            ft.replace(
                                                                    R.id.content_frame,
                                                                    immoAgendaFragment
                                                            );
                                                            ft.commitAllowingStateLoss();
                                                        }

                                                    }

                                                    @Override
                                                    public void failure(BREDError breDError) {

                                                        if (loadingView != null) {
                                                            loadingView.stop();
                                                        }

                                                        // The form has already been cancelled at this point,
                                                        // so a failure here only shows the error dialog.
                                                        AlertDialogBuilder.errorDialog(breDError, mContext);
                                                    }
                                                });

                                            }

                                        } else if (immoResponse.serviceURL.toLowerCase().contains("tel:")) {
                                            // The dialer path posts the same tag as the one in
                                            // bind, using the button's service code.
                                            CRMImmoManager.postImmoTag(0, immoButton.serviceCode);
                                            String phoneNumber = ImmoUtils.extractPhoneNumber(immoResponse.serviceURL);
                                            try {
                                                String uri = "tel:" + phoneNumber;
                                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                                                mContext.startActivity(intent);
                                            } catch (Exception e) {
                                                Toast.makeText(mContext, mContext.getResources().getString(R.string.call_phone_failed), Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Log.e("bsdWeb", "bsdWeb ---> viewholderimmobutton 5");
                                            // Any other URL opens in the web sheet with the
                                            // button's popup title and phone number. The button
                                            // itself is passed only when its partner company has a
                                            // service provider.
                                            ImmoUtils.bsdWeb(mContext, immoResponse.serviceURL, immoButton.titlePopup, immoButton.phoneNumber, immoButton.immoPartnerCompany != null && immoButton.immoPartnerCompany.serviceProvider != null ? immoButton : null);

                                        }

                                    }

                                } else {

                                    // The confirmation is built from a custom view with a fixed
                                    // "Confirmation" title; its body comes from the button's
                                    // descriptions.
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext, R.style.AlertDialogTheme_OLD);

                                    View alertDialog = mContext.getLayoutInflater().inflate(R.layout.immo_alertdialog_view, null);
                                    alertDialogBuilder.setView(alertDialog);

                                    AppCompatTextView textDialog = alertDialog.findViewById(R.id.textDialog);
                                    AppCompatTextView titleContainer = alertDialog.findViewById(R.id.titleContainer);

                                    String descriptionString = "";
                                    // Only descriptions of type "slider" add lines, one "- " line
                                    // per item; items A and B give "- A\n- B\n". With no such
                                    // description the dialog body is blank.
                                    for (ImmoPartnerDescription description : immoButton.descriptions) {
                                        if (description.type != null && description.type.equalsIgnoreCase("slider")) {
                                            for (ImmoPartnerDescriptionItem item : description.descriptions) {
                                                descriptionString += "- " + item.text + "\n";
                                            }
                                        }
                                    }

                                    textDialog.setText(""+descriptionString);
                                    titleContainer.setText("Confirmation");

                                    // Ok closes both the confirmation and the form sheet
                                    // underneath it.
                                    alertDialogBuilder.setPositiveButton("Ok",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    BSDForm.cancel();
                                                    dialog.dismiss();
                                                }
                                            }
                                    );

                                    Dialog alert = alertDialogBuilder.create();
                                    // A tap outside does not close the confirmation, so Ok or Back
                                    // is needed to leave it.
                                    alert.setCanceledOnTouchOutside(false);
                                    alert.getWindow().setBackgroundDrawableResource(R.drawable.dialog_bg);
                                    alert.show();
                                }

                            }

                        }

                        @Override
                        public void failure(BREDError breDError) {

                            if(immoLoading != null) {
                                immoLoading.stop();
                            }

                            // On failure the sheet stays open with the entered values, so pressing
                            // validate again sends the form once more.
                            AlertDialogBuilder.errorDialog(breDError, mContext);
                        }
                    });

                }
            });

        }

    }


}
