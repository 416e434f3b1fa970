/*
 * First step of adding a bill provider. The provider list is loaded once, without blocking, and
 * indexed by name and by category; both maps stay null until the response arrives. A provider can
 * be chosen in two ways. One is typing its name in the autocomplete field. The other is picking a
 * category and then a provider of that category, each in a picker dialog. Both ways write the
 * shared selection fields, and Next passes the selected provider to step 2 in a fresh fragment.
 */
package fr.galsavio.fr.ui.fragments.Safe;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.SafeBoxManager;
import fr.galsavio.fr.data.models.Safe.SafeBoxProvider;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.fragments.PickerDialogFragment;
import fr.galsavio.fr.utils.BREDFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SafeBoxFacturierStep1Fragment extends BREDFragment {

    /**
     * Step 2 pops the back stack, inclusively, up to the entry with this name once a provider is
     * created.
     */
    public static String BACK_STACK_KEYWORD = "Add Facturier";

    private List<SafeBoxProvider> providers;

    /**
     * Maps a category to its providers in response order; for A(X), B(Y), C(X) the map is X→[A,
     * C], Y→[B].
     */
    private Map<String, List<SafeBoxProvider>> providerByCategories;
    /**
     * Providers sharing a name overwrite each other, so only the last one can be found by name.
     */
    private Map<String, SafeBoxProvider> providerByNames;

    private AutoCompleteTextView providerSearchACTV;
    private ArrayAdapter<String> providerSearchAdapter;

    /**
     * Choosing a category through the picker does not clear this, so Next can still send a
     * provider from another category.
     */
    private SafeBoxProvider selectedProvider;
    private String selectedCategory;

    // To change custom buttons text when categories and providers are picked

    private AppCompatButton facturierCategoryButton;
    private AppCompatButton facturierButton;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.fragment_safebox_facturier_step1, container, false);

        // get safe box's providers

        getProviders();

        // User can type the provider's name in this AutoCompleteTextView

        providerSearchACTV = (AutoCompleteTextView) myView.findViewById(R.id.providerEditText);
        // The adapter starts empty because the providers arrive asynchronously; the success
        // callback replaces it with the loaded names.
        providerSearchAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line);
        providerSearchACTV.setAdapter(providerSearchAdapter);

        providerSearchACTV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String providerName = providerSearchAdapter.getItem(position);
                // The dropdown is built from this map's keys, so the lookup finds the provider
                // unless the maps were rebuilt with other names in the meantime.
                selectedProvider = providerByNames.get(providerName);
                // Taking the category from the provider keeps the provider picker aligned with the
                // chosen provider.
                selectedCategory = selectedProvider.category;
                // modify facturierCategoryButton's text
                facturierCategoryButton.setText(selectedCategory);
                // modify facturierButton's text
                facturierButton.setText(selectedProvider.name);

                // hide keyboard
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(providerSearchACTV.getWindowToken(), 0);
            }
        });

        // If this instance already holds a response, the names are shown at once instead of
        // waiting for a new callback.
        if (providerByNames != null) {
            providerSearchAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line,
                    new ArrayList<>(providerByNames.keySet()));
            providerSearchACTV.setAdapter(providerSearchAdapter);
        }

        facturierCategoryButton = (AppCompatButton)myView.findViewById(R.id.facturierCategoryButton);
        // Both buttons share one listener, which tells them apart by reference.
        facturierCategoryButton.setOnClickListener(this.multiChoiceButtonClickListener);

        facturierButton = (AppCompatButton)myView.findViewById(R.id.facturierSelectionButton);
        facturierButton.setOnClickListener(this.multiChoiceButtonClickListener);

        Button nextButton = (Button)myView.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextStep();
            }
        });

        return myView;

    }
    // retrieve all safebox's providers

    private void getProviders() {

        SafeBoxManager manager = new SafeBoxManager();

        manager.retrieveProviders(new Callback<List<SafeBoxProvider>>() {
            @Override
            public void success(List<SafeBoxProvider> response) {
                providers = response;
                // The maps are rebuilt from scratch on every response, so earlier data never mixes
                // with new data.
                providerByNames = new HashMap<String, SafeBoxProvider>();
                providerByCategories = new HashMap<String, List<SafeBoxProvider>>();
                for (SafeBoxProvider provider: providers) {
                    providerByNames.put(provider.name, provider);
                    List<SafeBoxProvider> list = providerByCategories.get(provider.category);
                    if (list == null) {
                        list = new ArrayList<SafeBoxProvider>();
                        providerByCategories.put(provider.category, list);
                    }
                    list.add(provider);
                }
                // The view or the activity may be gone by the time the answer arrives; the maps
                // are kept either way.
                if (providerSearchACTV != null && getActivity() != null) {
                    providerSearchAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line,
                            new ArrayList<>(providerByNames.keySet()));
                   providerSearchACTV.setAdapter(providerSearchAdapter);
                }
            }

            @Override
            public void failure(BREDError e) {
                if (getActivity() != null) {
                    ((BREDActivity)getActivity()).getErrorManager().addErrorMessage(e);
                }
            }
        });
    }

    // action for facturierCategoryButton

    private void chooseCategory() {

        // Before the providers have loaded, tapping the category button does nothing.
        if (providerByCategories != null) {

            // The picker receives a second copy of the same unchanged key set, so both lists have
            // the same order and a picked position indexes this list.
            final List<String> categories = new ArrayList<>(providerByCategories.keySet());
            FragmentManager fm = getChildFragmentManager();

            final PickerDialogFragment pickerDialog = new PickerDialogFragment();
            Bundle wrapper = new Bundle();

            wrapper.putString(PickerDialogFragment.KEY_TITLE, "Veuillez choisir la catégorie :");

            wrapper.putStringArrayList(PickerDialogFragment.KEY_DATA, new ArrayList<>(providerByCategories.keySet()));

            pickerDialog.setArguments(wrapper);
            pickerDialog.setPickerDialogListener(new PickerDialogFragment.PickerDialogListener() {
                @Override
                public void onFinishPickerDialog(int responsePosition) {
                    selectedCategory = categories.get(responsePosition);
                    facturierCategoryButton.setText(selectedCategory);

                }
            });
            pickerDialog.show(fm, "fragment_dialog_picker");
        }
    }

    // action for facturierButton

    private void chooseProvider() {

        if (providerByCategories != null) {

            // A category must be chosen first, by picker or by autocomplete; until then the
            // provider button does nothing.
            if (selectedCategory != null) {
                // The picker shows these providers' names in list order, so the returned position
                // indexes this list directly.
                final List<SafeBoxProvider> items = providerByCategories.get(selectedCategory);
                List<String> texts = new ArrayList<>();
                for (SafeBoxProvider provider : items) {
                    texts.add(provider.name);
                }
                FragmentManager fm = getChildFragmentManager();

                final PickerDialogFragment pickerDialog = new PickerDialogFragment();
                Bundle wrapper = new Bundle();

                // The provider picker reuses the category picker's title text.
                wrapper.putString(PickerDialogFragment.KEY_TITLE, "Veuillez choisir la catégorie :");

                // show the provider names
                wrapper.putStringArrayList(PickerDialogFragment.KEY_DATA, new ArrayList<>(texts));

                pickerDialog.setArguments(wrapper);
                pickerDialog.setPickerDialogListener(new PickerDialogFragment.PickerDialogListener() {
                    @Override
                    public void onFinishPickerDialog(int responsePosition) {
                        selectedProvider = items.get(responsePosition);
                        facturierButton.setText(selectedProvider.name);
                    }
                });
                pickerDialog.show(fm, "fragment_dialog_picker");
            }
        }
    }

    // called when user deals with a custom spinner
    private View.OnClickListener multiChoiceButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == facturierCategoryButton) {
                chooseCategory();

            } else if (v == facturierButton) {
                chooseProvider();
            }
        }
    };

    // Go to next setting step
    private void nextStep() {
        // Without a selected provider, Next does nothing.
        if (selectedProvider != null) {
            Bundle args = new Bundle();
            // Step 2 reads the provider back under this key with getSerializable.
            args.putSerializable(SafeBoxFacturierStep2Fragment.KEY_PROVIDER, selectedProvider);
            Fragment fragment = new SafeBoxFacturierStep2Fragment();
            fragment.setArguments(args);
            // Step 2 replaces this screen in the activity's content frame, and this step stays on
            // the back stack under the name given here.
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.addToBackStack("Seconde étape de l'ajout d'un fournisseur dans le coffre fort");
            transaction.replace(R.id.content_frame,fragment);
            transaction.commit();
        }
    }
}
