/*
 * Second step of adding a bill provider. It takes the provider from its arguments and builds one
 * input view per provider field. The destination folder starts as the collected-documents folder,
 * and a folder explorer can change it. Validating copies the typed values into a new retriever by
 * tag and sends it. On success the back stack is popped through the step-1 entry; on failure the
 * error goes to the host activity's error manager.
 */
package fr.galsavio.fr.ui.fragments.Safe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.SafeBoxManager;
import fr.galsavio.fr.data.models.Safe.SafeBoxFolder;
import fr.galsavio.fr.data.models.Safe.SafeBoxProvider;
import fr.galsavio.fr.data.models.Safe.SafeBoxProviderInput;
import fr.galsavio.fr.data.models.Safe.SafeBoxRetriever;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.FacturierParamView;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.SafeBoxFolderExplore;

import java.util.ArrayList;
import java.util.List;

public class SafeBoxFacturierStep2Fragment extends BREDFragment {

    /**
     * Step 1 stores the selected provider under this key.
     */
    public static String KEY_PROVIDER = "provider";

    private SafeBoxProvider provider;
    /**
     * Starts as the collected-documents folder; a pick in the folder explorer replaces it, and its
     * id is sent with the retriever.
     */
    private SafeBoxFolder destinationFolder;

    /**
     * Kept so the values can be read back on validation, in the same order as the provider's
     * inputs.
     */
    private List<FacturierParamView> paramViews;

    Button folderButton;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The fragment needs arguments holding a provider under KEY_PROVIDER.
        this.provider = (SafeBoxProvider) this.getArguments().getSerializable(KEY_PROVIDER);
        this.destinationFolder = SafeBoxManager.getCollectedDocumentFolder();

        View myView = inflater.inflate(R.layout.fragment_safebox_facturier_step2, container, false);

        // Pre-filled with the provider name; its content is later sent as the retriever label, so
        // an edit by the user becomes the label.
        TextView name = (TextView) myView.findViewById(R.id.nameEditText);
        name.setText(provider.name);

        paramViews = new ArrayList<FacturierParamView>();

        LinearLayout paramsLayout = (LinearLayout) myView.findViewById(R.id.variableParams);

        for (SafeBoxProviderInput input:  this.provider.inputs.getInput()) {
            FacturierParamView inputView = new FacturierParamView(getActivity());
            inputView.setInput(input);
            paramsLayout.addView(inputView);
            paramViews.add(inputView);
        }


        Button newFolderButton = (Button) myView.findViewById(R.id.newFolderButton);

        newFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFolder();
            }
        });
        folderButton = (Button) myView.findViewById(R.id.folderButton);
        folderButton.setText(destinationFolder.name);

        folderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseFolder();
            }
        });

        Button validButton = (Button) myView.findViewById(R.id.validButton);

        validButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendNewFacturier();
            }
        });

        return myView;
    }

    private void addFolder() {
    }

    private void chooseFolder() {

        SafeBoxFolderExplore explore = new SafeBoxFolderExplore();
        // The explorer always opens at the collected-documents folder, whatever folder is
        // currently selected.
        explore.rootFolder = SafeBoxManager.getCollectedDocumentFolder();
        explore.listener = new SafeBoxFolderExplore.SafeBoxFolderExploreListener() {
            @Override
            public void onChooseFolder(SafeBoxFolder folder) {
                // The choice is kept in the field read by sendNewFacturier, and the button shows
                // its name.
                destinationFolder = folder;
                folderButton.setText(destinationFolder.name);
            }
        };
        explore.show(this.getChildFragmentManager(), "1000");

    }
    private void sendNewFacturier() {
        final LoadingView loadingView = new LoadingView(getActivity());
        // The loader covers the fragment's root view only if that view exists.
        if (getView() != null) {
            ((ViewGroup)getView()).addView(loadingView);
        }

        SafeBoxRetriever retriever = new SafeBoxRetriever();
        retriever.providerId = this.provider.id;
        retriever.providerName = this.provider.name;
        retriever.label = ((TextView)getView().findViewById(R.id.nameEditText)).getText().toString();

        // read all fields and fill properly fields of the object
        for (FacturierParamView paramView : paramViews) {
            paramView.getText().matches(paramView.getInput().regex);
            // Tags are matched ignoring case. Only login, pass, param1, param2 and param3 are
            // copied; other tags are ignored, and with duplicate tags the last view wins.
            if ("login".equalsIgnoreCase(paramView.getInput().tag)) {
                retriever.login = paramView.getText();
            } else if ("pass".equalsIgnoreCase(paramView.getInput().tag)) {
                retriever.pass = paramView.getText();
            } else if ("param1".equalsIgnoreCase(paramView.getInput().tag)) {
                retriever.param1 = paramView.getText();
            } else if ("param2".equalsIgnoreCase(paramView.getInput().tag)) {
                retriever.param2 = paramView.getText();
            } else if ("param3".equalsIgnoreCase(paramView.getInput().tag)) {
                retriever.param3 = paramView.getText();
            }
        }
        // The destination folder is sent as the text form of its id.
        retriever.customId = String.valueOf(this.destinationFolder.id);


         new SafeBoxManager().createRetriever(retriever, new Callback<SafeBoxRetriever>() {
            @Override
            public void success(SafeBoxRetriever response) {
                loadingView.close();
                // A null response counts as no success, and the user stays on this step.
                if (response != null && getFragmentManager() != null) {
                    // Inclusive popping also removes the entry named by step 1's constant, so both
                    // steps leave the screen together.
                    getFragmentManager().popBackStack(SafeBoxFacturierStep1Fragment.BACK_STACK_KEYWORD, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

            }

            @Override
            public void failure(BREDError e) {
                loadingView.close();
                if (getActivity() != null) {
                    ((BREDActivity)getActivity()).getErrorManager().addErrorMessage(e);
                }
            }
        });

    }

}
