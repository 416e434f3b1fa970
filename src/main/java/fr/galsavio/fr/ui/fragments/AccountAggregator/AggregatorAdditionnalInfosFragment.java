/*
 * Builds a form for the extra fields a bank connection asks for and sends the entered values to
 * finish the connection. onCreate reads the connection, its title and any base parameters from the
 * arguments. onCreateView creates one view per field through getViewForComponent, records each
 * view in listComponent in field order and tags it with its field. On confirm,
 * prepareRequestParams reads the views back by their tags into a map keyed by field name. That map
 * goes to AgregatorBudgetManager.connectionAdditionnalInfo, and on success getAllAccounts is
 * called with the returned connection id.
 */
package fr.galsavio.fr.ui.fragments.AccountAggregator;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AgregatorBudgetManager;
import fr.galsavio.fr.data.models.Budget.AgregatorBudgetBankAccounts;
import fr.galsavio.fr.data.models.Budget.AgregatorBudgetBankConnection;
import fr.galsavio.fr.data.models.Budget.AgregatorBudgetBankField;
import fr.galsavio.fr.data.models.Budget.AgregatorBudgetBankFieldValues;
import fr.galsavio.fr.data.models.components.BUIDate;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.components.BREDCompoundDate;
import fr.galsavio.fr.ui.views.components.BREDCompoundSpinner;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.Document;
import fr.galsavio.fr.utils.OnBackPressListener;
import fr.galsavio.fr.utils.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AggregatorAdditionnalInfosFragment extends BREDFragment implements OnBackPressListener {

    // view
    private LoadingView loadingView = null;
    private LinearLayout mainLayout = null;
    // data
    private AgregatorBudgetBankConnection bankSelected = null;
    /**
     * Input views in the order the fields were added. Each is tagged with its
     * AgregatorBudgetBankField so prepareRequestParams can find the field name.
     */
    private List<View> listComponent = new ArrayList<>();
    /**
     * Base request parameters taken from the arguments; field values are written into this same
     * map when the request is built.
     */
    private HashMap<String, Object> params = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {

            args.getString("identifier");
            // bankSelected supplies the field list; if it is missing, no fields are generated and
            // confirm does nothing.
            params = (HashMap) args.getSerializable("params");
            bankSelected = (AgregatorBudgetBankConnection) args.getSerializable("bank");
        }
    }



    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_aggregator_additionnal_infos, container, false);

        mainLayout = ViewHolder.get(view, R.id.bankLoginForm);
        loadingView = ViewHolder.get(view, R.id.loadingView);

        // The "title" argument, when present, replaces the header text.
        String bankName = getArguments().getString("title");
        if (bankName != null) {
            ((TextView) view.findViewById(R.id.bankLoginTitle)).setText(bankName);
        }


        ((AppCompatButton) view.findViewById(R.id.cancel)).setOnClickListener(v -> onBackPressed());

        (view.findViewById(R.id.confirm)).setOnClickListener(v -> {

            // Without a connection there are no fields to send, so confirm stops here and only
            // logs.
            if (bankSelected == null) {
                Log.d("AcctAggregFragBankLogin", "Problème de récupérations de données");
                return;
            }

            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }

            // The loading view stays visible across both chained requests. Whichever call ends the
            // chain, by a success of getAllAccounts or by either failure, hides it.
            AgregatorBudgetManager.connectionAdditionnalInfo(prepareRequestParams(), new Callback<AgregatorBudgetBankConnection>() {
                @Override
                public void success(AgregatorBudgetBankConnection response) {

                    // Uses the id of the connection just completed to fetch its accounts.
                    AgregatorBudgetManager.getAllAccounts(response.id, new Callback<AgregatorBudgetBankAccounts>() {
                        @Override
                        public void success(AgregatorBudgetBankAccounts response) {


                            if (loadingView != null) {
                                loadingView.setVisibility(View.GONE);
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


                }

                @Override
                public void failure(BREDError error) {

                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }

                    AlertDialogBuilder.errorDialog(error, getActivity());

                }
            });

        });


        // Fields are added to mainLayout before the footer, so the terms footer always comes last.
        generateViews();

        return view;

    }

    private void generateViews() {

        // Manual create input view
        if (bankSelected == null) return;

        // Field order from the connection decides both the on-screen order and the order in
        // listComponent.
        for (AgregatorBudgetBankField item : bankSelected.fields) {
            getViewForComponent(item);
        }

        if (getContext() != null) {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Skipped when the fragment has no context, so a detached fragment gets the fields but
            // no terms footer.
            View footer = inflater.inflate(R.layout.account_aggregator_account_list_footer, null);

            ((AppCompatButton) footer.findViewById(R.id.cguFooter)).setOnClickListener(v -> {

                // Opens the general conditions document from the server configured in Config.
                Document.showDocument("CONDITIONS GÉNÉRALES", Config.getBaseURL() + "/applications/documentPdf/getPdfGEDSurnom/BRE_BREDCONNECT_CG", getFragmentManager());
            });

            mainLayout.addView(footer);

        }

    }

    /**
     * Let's create the interface for each view
     */
    private void getViewForComponent(AgregatorBudgetBankField component) {

        // Fields with no type produce no view, and so no request parameter.
        if (component == null || component.type == null) {
            return;
        }

        // Types are compared ignoring case, so "TEXT" or "date" match too. An unrecognised type
        // adds nothing.
        if (component.type.equalsIgnoreCase("text")) {

            EditText textView = editTextCustom(component);

            if (textView != null) {
                mainLayout.addView(textView);
                listComponent.add(textView);
            }

        } else if (component.type.equalsIgnoreCase("password")) {

            EditText textView = editTextCustom(component);

            if (textView != null) {

                // Same EditText as the text case, with input and display masked as a password.
                textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                textView.setTransformationMethod(PasswordTransformationMethod.getInstance());

                mainLayout.addView(textView);
                listComponent.add(textView);

            }

        } else if (component.type.equalsIgnoreCase("list")) {

            BREDCompoundSpinner mSpinner = new BREDCompoundSpinner(getActivity());
            ArrayList<String> stringArray = new ArrayList<>();
            // Labels are listed in the same order as component.values, so a label's index also
            // picks its value object.
            for (AgregatorBudgetBankFieldValues value : component.values) {
                stringArray.add(value.label);
            }

            mSpinner.setValues(stringArray, component.values);
            mSpinner.setTitle(component.label);
            // Starts with no entry chosen; prepareRequestParams skips the field while
            // getCompoundValue returns null.
            mSpinner.setSelectedIndex(-1);
            mSpinner.setTag(component);

            mainLayout.addView(mSpinner);
            listComponent.add(mSpinner);

        } else if (component.type.equalsIgnoreCase("Date")) {

            BUIDate date = new BUIDate();
            // Falls back to the label "Date" when the field's label is null or empty.
            if (component.label != null && !component.label.isEmpty()) {
                date.label = component.label;
            } else {
                date.label = "Date";
            }

            BREDCompoundDate dateCpd = new BREDCompoundDate(getActivity(), getChildFragmentManager(), date);

            // A field regex, when present, is handed to the date component.
            if (component.regex != null) {
                Log.e("PFM", "BREDCompoundDate REGEXP : " + component.regex);
                dateCpd.setRegexp(component.regex);
            } else {

                Log.e("PFM", "BREDCompoundDate PAS DE REGEXP ");

            }
            dateCpd.setTag(component);

            mainLayout.addView(dateCpd);
            listComponent.add(dateCpd);

        } else if (component.type.equalsIgnoreCase("HiddenField")) {
            if (getContext() != null) {

                // An empty placeholder view keeps the field's tag in listComponent.
                // prepareRequestParams has no branch for a plain View, so it adds no entry for it.
                View space = new View(getContext());
                space.setTag(component);
                mainLayout.addView(space);
                listComponent.add(space);

            }
        }
    }


    private EditText editTextCustom(AgregatorBudgetBankField component) {

        Context context = getContext();
        // Returns null when the field is null or the fragment has no context; callers then add
        // nothing.
        if (component == null || context == null) return null;
        final EditText editText = new EditText(context);

        editText.setHint(component.label);
        editText.setGravity(Gravity.CENTER);
        editText.setBackgroundResource(R.drawable.custom_roundedborder);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // LinearLayout margins are in pixels, so the gap is 20px on each side whatever the screen
        // density.
        params.leftMargin = 20;
        params.rightMargin = 20;
        params.topMargin = 20;
        params.bottomMargin = 20;

        editText.setLayoutParams(params);
        params.gravity = Gravity.CENTER;
        editText.setError(null);
        editText.setTag(component);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // An empty field or a field without a regex clears the error. Otherwise
                // String.matches must match the whole text: with regex \d{4}, "12345" shows the
                // error. The error is only shown; prepareRequestParams still sends the text.
                if (component.regex == null || editText.getText().toString().equalsIgnoreCase("")) {
                    editText.setError(null);

                } else if (!editText.getText().toString().matches(component.regex)) {

                    editText.setError("Le champ renseigné n'est pas valide");
                }
            }
        });

        return editText;
    }


    /**
     * Create Params Request
     */
    private HashMap<String, Object> prepareRequestParams() {

        // Need to recover params for each components

        HashMap<String, Object> requestParams = new HashMap<>();
        if (params != null) {
            // The argument map itself becomes the request map, so a field whose name equals an
            // existing key overwrites that argument value.
            requestParams = params;
        }

        try {

            // Each view type is read in its own way, and its field name comes from the view's tag.
            for (View component : listComponent) {

                if (component instanceof EditText) {

                    AgregatorBudgetBankField item = (AgregatorBudgetBankField) component.getTag();
                    if (item != null) {
                        String value = ((EditText) component).getText().toString();
                        requestParams.put(item.name, value);
                    }
                } else if (component instanceof BREDCompoundSpinner) {

                    AgregatorBudgetBankField item = (AgregatorBudgetBankField) component.getTag();
                    // A spinner sends the value of the chosen entry, not its label, and is skipped
                    // when nothing is chosen.
                    AgregatorBudgetBankFieldValues itemValue = (AgregatorBudgetBankFieldValues) ((BREDCompoundSpinner) component).getCompoundValue();
                    if (item != null && itemValue != null) {
                        requestParams.put(item.name, itemValue.value);
                    }
                } else if (component instanceof BREDCompoundDate) {

                    AgregatorBudgetBankField item = (AgregatorBudgetBankField) component.getTag();
                    // A date sends whatever getStrDate returns under the field's name.
                    String value = ((BREDCompoundDate) component).getStrDate();

                    if (item != null) {
                        requestParams.put(item.name, value);
                    }
                }

            }

            // Only the keys are logged: values may hold bank credentials
            Log.e("DEBUG", "requestParams : " + requestParams.keySet().toString());

        } catch (Exception e) {
            // If reading a component throws, the exception is printed and the map is returned with
            // the entries put so far.
            e.printStackTrace();
        }

        return requestParams;
    }

    @Override
    public boolean onBackPressed() {

        // Returns false when there is nothing to pop so the caller handles Back; otherwise pops
        // this screen at once. The cancel button uses the same path.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            return false;
        }
        getFragmentManager().popBackStackImmediate();
        return true;
    }
}
