/*
 * Shows a full-screen dialog that lists the device's phone contacts, lets the user filter them or
 * type a new number, and checks the chosen number with a remote enrollment request before passing
 * it to a listener. Once contact permission is granted through a helper fragment, getContact reads
 * every phone row, deduplicates and sorts the rows into finalList, and the search box filters
 * finalList into the adapter. A tapped contact and a typed number are both sent in the same
 * request shape, built with jsonToMap. Only an eligible result reaches listener.retrieveContact,
 * so the listener should be set before the dialog is used.
 */
package fr.galsavio.fr.ui.fragments;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.PayLibManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Paylib.PaylibContact;
import fr.galsavio.fr.permissions.ContactPermissionHelper;
import fr.galsavio.fr.permissions.PermissionHelper;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.StringFormatter;
import fr.galsavio.fr.utils.ViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetrieveContactDialogFragment extends DialogFragment {
    /**
     * Receives the verified contact or a cancel. List taps are ignored while it is null.
     */
    private RetrieveContactDialogListener listener;
    private AppCompatButton byPassButton, newNumber;
    private ListView listview;
    private LoadingView loadingView;
    private EditText phoneNumberCustom;
    private PaylibContactAdapter adapter;
    private LinearLayout emptyContactContainer;
    /**
     * Rebuilt by getContact. After that it is the same object as finalList, so name updates made
     * in checkContactEnrollment also show up in later searches.
     */
    private ArrayList<PaylibContact> contactList = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_retrieve_contact, container);
        listview = view.findViewById(R.id.listview);
        byPassButton = view.findViewById(R.id.byPassButton);
        newNumber = view.findViewById(R.id.newNumber);
        loadingView = view.findViewById(R.id.loadingView);
        phoneNumberCustom = view.findViewById(R.id.phoneNumberCustom);
        emptyContactContainer = view.findViewById(R.id.emptyContactContainer);

        // The adapter must exist before the permission check below, because getContact writes into
        // it when the grant callback fires.
        adapter = new PaylibContactAdapter(getActivity());
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // getItem reads from the adapter's current copy, so after a search the
                    // position refers to the filtered row, not to finalList.
                    if (adapter.getItem(position) != null) {
                        checkContactEnrollment(adapter.getItem(position));
                    }
                }
            }
        });

        // The bypass button only reports cancel. Dismissing the dialog is left to the listener.
        byPassButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.cancel();
            }
        });
        newNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed text is sent as is, without the whitespace stripping that getContact
                // applies to device numbers.
                String number = phoneNumberCustom.getText().toString();
                checkNumber(number);
            }
        });

        phoneNumberCustom.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty query restores the full deduplicated list instead of filtering, and
                // shows the list again in place of the empty-state panel a search with no hit left.
                if(s != null && !"".equalsIgnoreCase(s.toString())) {
                    doSearch(s.toString());
                } else {
                    adapter.setItems(finalList);
                    emptyContactContainer.setVisibility(View.GONE);
                    listview.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The headless permission fragment is looked up by this tag first, so repeated dialogs
        // reuse one instance instead of adding a new one each time.
        String tag = "contact_fragment";
        ContactPermissionHelper mContactPermissionHelper = (ContactPermissionHelper) getActivity().getSupportFragmentManager()
                .findFragmentByTag(tag);
        if (mContactPermissionHelper == null) {
            mContactPermissionHelper = ContactPermissionHelper.newInstance();
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.add(mContactPermissionHelper, tag);
            // commitAllowingStateLoss lets the add go through even after the activity has saved
            // its state.
            ft.commitAllowingStateLoss();
        }

        mContactPermissionHelper.checkContactPermission(new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                // Contacts are read only on a grant. On either kind of denial the list stays
                // empty, but typing a new number still works.
                getContact();
            }

            @Override
            public void onPermissionDenied() {

            }

            @Override
            public void onPermissionAlwaysDenied() {

            }
        });

        return view;
    }


    /**
     * Sorts in place by name, ignoring case, and returns the same list, so callers such as
     * doSearch may ignore the return value.
     */
    private ArrayList<PaylibContact> alphabeticOrder(ArrayList<PaylibContact> liste) {
        Collections.sort(liste, (o1, o2) -> o1.name.compareToIgnoreCase(o2.name));
        return liste;
    }

    /**
     * Holds the deduplicated, sorted contacts set by getContact. It is empty until then, so a
     * search before permission is granted matches nothing.
     */
    ArrayList<PaylibContact> finalList = new ArrayList<>();

    /**
     * The keyword is lowercased and matched as a substring against the lowercased name or number.
     * For example, "06" keeps a contact whose number is "0612345678". Matches are re-sorted before
     * being shown.
     */
    private void doSearch(String keyword) {
        ArrayList<PaylibContact> tmp = new ArrayList<>();

        if(finalList != null) {
            for (PaylibContact item : finalList) {
                String name = StringFormatter.toLowerCase(item.name);
                String number = StringFormatter.toLowerCase(item.number);

                if (name.contains(keyword.toLowerCase()) || number.contains(keyword.toLowerCase())) {
                    tmp.add(item);
                }
            }
            alphabeticOrder(tmp);
            adapter.setItems(tmp);
            // The empty-state panel replaces the list only for a non-empty keyword with no hits.
            if(tmp.isEmpty() && keyword != null && !keyword.isEmpty()) {
                emptyContactContainer.setVisibility(View.VISIBLE);
                listview.setVisibility(View.GONE);
            } else {
                emptyContactContainer.setVisibility(View.GONE);
                listview.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The only reason you might override this method when using onCreateView() is
        // to modify any dialog characteristics. For example, the dialog includes a
        // title by default, but your custom layout might not need it. So here you can
        // remove the dialog title, but you must call the superclass to get the Dialog.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // FEATURE_NO_TITLE has to be requested on the window before any content is set, which is
        // why it is done here on the freshly created dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // safety check
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The window is sized in onStart, after super.onStart, once the dialog's window is in
            // place. The transparent drawable replaces the default dialog background, so only the
            // layout's own content shows.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Queries all contacts and, for each one with HAS_PHONE_NUMBER > 0, queries its phone rows by
     * CONTACT_ID. Each phone row becomes one entry, so a contact with two numbers yields two
     * entries that share a name and an identifier.
     */
    public void getContact() {
        contactList = new ArrayList<>();
        ContentResolver cr = getActivity().getContentResolver();
        String phoneNumber = null;

        String id = null;
        String name = null;

        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

        int count = cursor != null ? cursor.getCount() : 0;
        if (count > 0) {
            while (cursor != null && cursor.moveToNext()) {
                // An exception while reading a row skips the rest of that contact and continues
                // with the next cursor row.
                try {
                    id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    if (cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);

                        while (pCur.moveToNext()) {
                            phoneNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                            int phoneType = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                            PaylibContact contact = new PaylibContact();
                            contact.name = name;
                            // Removes all whitespace, so "06 12 34 56 78" becomes "0612345678".
                            // Display formatting is applied later in getView.
                            contact.number = phoneNumber.replaceAll(" ", "").replaceAll("\\s+", "").replaceAll("\\s+", "");
                            contact.type = getContactType(phoneType);
                            contact.identifier = id;

                            contactList.add(contact);
                        }
                        pCur.close();
                    }
                } catch (Exception e) {

                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        // Sorting before deduplication means that when several contacts share a number, the
        // alphabetically first name is the one kept.
        contactList = alphabeticOrder(contactList);

        ArrayList<PaylibContact> uniqueList = new ArrayList<>();

        // Each entry is compared with every entry already kept, using PhoneNumberUtils.compare,
        // which can treat differently formatted forms of one number as equal. Only the first of a
        // matching group is kept, which makes this pass quadratic in the number of rows.
        for (PaylibContact item : contactList) {
            boolean isAllreadyInList = false;
            for (PaylibContact innerItem : uniqueList) {
                if (PhoneNumberUtils.compare(item.number, innerItem.number)) {
                    isAllreadyInList = true;
                }
            }
            if (!isAllreadyInList) {
                uniqueList.add(item);
            }
        }
        // Contents are swapped in place, then sorted again, before the list is published to the
        // search and the adapter.
        contactList.clear();
        contactList.addAll(uniqueList);
        contactList = alphabeticOrder(contactList);
        // the search filters this list
        finalList = contactList;
        // setItems copies the list into the adapter, so later edits to contactList show only after
        // another setItems call.
        adapter.setItems(contactList);
    }

    // phoneType is a ContactsContract.CommonDataKinds.Phone type value
    private String getContactType(int phoneType) {
        // Values 1, 2 and 3 are the home, mobile and work types, and 0 is the custom type. Any
        // other type gets the fallback label.
        String type = "";
        switch (phoneType) {
            case 1:
                type = "Domicile";
                break;
            case 2:
                type = "Portable";
                break;
            case 3:
                type = "Bureau";
                break;
            case 0:
                type = "Personnalisé";
                break;
            default:
                type = "Autre";
        }
        return type;
    }

    /**
     * Holds its own copy of the rows on screen. Every row uses one layout, hence a single view
     * type.
     */
    private class PaylibContactAdapter extends BaseAdapter {
        private ArrayList<PaylibContact> mData = new ArrayList<>();
        private LayoutInflater inflater;
        private Context context;

        public PaylibContactAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        public void setItems(List<PaylibContact> contacts) {
            Log.e("DEBUG", "PaylibContactAdapter setItems  : " + contacts.size());
            // Clearing and copying decouples mData from the caller's list, so filtering never
            // alters finalList.
            mData.clear();
            mData.addAll(contacts);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public PaylibContact getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change whenever the list is filtered.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A new row is inflated on every call. The recycled view passed in is overwritten, not
            // reused.
            view = inflater.inflate(R.layout.paylib_contact_item, parent, false);

            TextView nameTextView = ViewHolder.get(view, R.id.name);
            TextView typeTextView = ViewHolder.get(view, R.id.type);
            ImageView logoPaylibImageView = ViewHolder.get(view, R.id.paylibLogo);
            View backgroundLayout = ViewHolder.get(view, R.id.headerColor);
            TextView phoneNumberTextView = ViewHolder.get(view, R.id.phoneNumber);

            PaylibContact contact = getItem(position);

            if (contact != null) {
                nameTextView.setText(contact.name);
                typeTextView.setText(contact.type);
                // Enrolled contacts get a distinct header color and a visible logo. Other rows use
                // INVISIBLE rather than GONE, so the row keeps the logo's space.
                if (contact != null && contact.enrolled) {
                    backgroundLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bred_blue_add));
                    logoPaylibImageView.setVisibility(View.VISIBLE);
                } else {
                    backgroundLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.highlighted_bred_blue));
                    logoPaylibImageView.setVisibility(View.INVISIBLE);
                }
                // Formatting is for display only. contact.number stays unformatted for requests
                // and search.
                phoneNumberTextView.setText(PhoneNumberUtils.formatNumber(contact.number));
            }
            return view;
        }

    }

    /**
     * Sends the tapped number as {"contacts":[{"contact":number,"directoryIndicator":true}]}, plus
     * "bic" and the current user's cleTechnique as "idFonctionnelTiers". checkNumber sends the
     * same shape.
     */
    private void checkContactEnrollment(PaylibContact contact) {
        HashMap<String, Object> query;
        JSONObject body = new JSONObject();
        JSONArray listContact = new JSONArray();

        try {
            JSONObject contactEntry = new JSONObject();
            contactEntry.put("contact", contact.number);
            contactEntry.put("directoryIndicator", true);
            listContact.put(contactEntry);

            body.put("contacts", listContact);
            query = jsonToMap(body);
            query.put("bic", "BREDFRPPXXX");
            query.put("idFonctionnelTiers", UserManager.getUser().cleTechnique);
        } catch (Exception e) {
            AlertDialogBuilder.errorDialog(new BREDError("Echec de la demande", "Erreur lors de la récupération du numéro de téléphone.", 0), getActivity());
            return;
        }

        PayLibManager.checkContactsEnrollment(query, new Callback<PaylibContact>() {
            @Override
            public void success(PaylibContact payload) {
                if (loadingView != null) {
                    loadingView.stop();
                }

                // Only the first returned contact is used. A missing or empty list ends the call
                // with no message.
                if (payload.contacts != null && !payload.contacts.isEmpty()) {
                    final PaylibContact contact = payload.contacts.get(0);
                    if (!contact.eligible) {
                        AlertDialogBuilder.errorDialog(new BREDError("Echec de la demande", "Ce numéro n'est pas éligible pour l'utilisation de Paylib.", 0), getActivity());
                        return;
                    } else {
                        // Entries whose stored number equals the returned number, ignoring case,
                        // take the returned name. This is an exact string match, so it only hits
                        // when the returned number has the same stripped form.
                        for (PaylibContact contactitem : contactList) {
                            if (contact.number.equalsIgnoreCase(contactitem.number)) {
                                contactitem.name = contact.name;
                            }
                        }
                        // The listener receives the server's contact object, not the list entry
                        // that was tapped.
                        listener.retrieveContact(contact);
                    }
                }
            }

            @Override
            public void failure(BREDError payload) {
                if (loadingView != null) {
                    loadingView.stop();
                }
                AlertDialogBuilder.errorDialog(payload, getActivity());
            }
        });
    }

    /**
     * Validates a typed number with the same request as checkContactEnrollment and shows the
     * loading view for the duration. Success needs a non-null payload whose first contact is
     * eligible; anything else shows the not-allowed error.
     */
    public void checkNumber(String number) {
        try {
            HashMap<String, Object> query;
            JSONObject body = new JSONObject();
            JSONArray listContact = new JSONArray();

            JSONObject contact = new JSONObject();
            contact.put("contact", number);
            contact.put("directoryIndicator", true);
            listContact.put(contact);

            body.put("contacts", listContact);
            query = jsonToMap(body);
            query.put("bic", "BREDFRPPXXX");
            query.put("idFonctionnelTiers", UserManager.getUser().cleTechnique);

            loadingView.start();
            PayLibManager.checkContactsEnrollment(query, new Callback<PaylibContact>() {
                @Override
                public void success(PaylibContact payload) {
                    loadingView.close();
                    if (payload != null && payload.contacts != null && !payload.contacts.isEmpty() && payload.contacts.get(0).eligible) {
                        listener.retrieveContact(payload.contacts.get(0));
                    } else {
                        AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "Le nouveau numéro saisi n'est pas autorisé pour effectuer un versement paylib entre amis.", 0), getActivity());
                    }
                }

                @Override
                public void failure(BREDError payload) {
                    loadingView.close();
                    AlertDialogBuilder.errorDialog(payload, getActivity());
                }
            });
        } catch (Exception e) {
            // A failure while building the request is only printed. No dialog is shown and nothing
            // is sent.
            e.printStackTrace();
            return;
        }
    }

    /**
     * Copies the top-level keys and recurses into nested objects. Arrays stay as JSONArray, so
     * "contacts" reaches the manager as a JSONArray. A null object gives an empty map.
     */
    private HashMap<String, Object> jsonToMap(JSONObject json) throws JSONException {
        HashMap<String, Object> retMap = new HashMap<String, Object>();

        if (json != null) {
            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = json.get(key);
                if (value instanceof JSONObject) {
                    value = jsonToMap((JSONObject) value);
                }
                retMap.put(key, value);
            }
        }
        return retMap;
    }

    /**
     * Implemented by the host. retrieveContact receives an eligible contact returned by the
     * server, and cancel is sent by the bypass button.
     */
    public interface RetrieveContactDialogListener {
        void retrieveContact(PaylibContact contact);

        void cancel();
    }

    public void setRetrieveContactDialogListener(RetrieveContactDialogListener listener) {
        this.listener = listener;
    }
}
