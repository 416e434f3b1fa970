/*
 * Edits an existing bill retriever, which the caller places in the public field before the view is
 * built. The screen shows the provider logo, asks the server for the provider list and adds one
 * input view for each field of the matching provider. It also offers delete, pause/activate and
 * save buttons. Delete and save each send one request and leave the screen on success. Every
 * failure is passed to the host activity's error manager, so the host must be a BREDActivity.
 */
package fr.galsavio.fr.ui.fragments.Safe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.SafeBoxManager;
import fr.galsavio.fr.data.models.Safe.SafeBoxProvider;
import fr.galsavio.fr.data.models.Safe.SafeBoxProviderInput;
import fr.galsavio.fr.data.models.Safe.SafeBoxRetriever;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.FacturierParamView;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.UrlImageView;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Config;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class SafeBoxFacturierEditFragment extends BREDFragment {

    /**
     * This path sits between the configured base URL and the provider id; "/L" is added after the
     * id.
     */
    static public String BRED_SAFEBOX_PROVIDER_LOGO = "/applications/srv/usr/provider/logo";

    /**
     * Must be set before onCreateView runs, which reads its active flag and provider id; the
     * toggle and update methods send this same object.
     */
    public SafeBoxRetriever retriever;


    private LinearLayout paramsLayout;
    private RelativeLayout paramLoadingLayout;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.fragment_safe_facturier_edit, container, false);

        // Retrieve the param layouts: the loader is shown in one while the provider detail is loading, the other is filled with the response

        paramLoadingLayout = (RelativeLayout)myView.findViewById(R.id.variableLayout);
        paramsLayout = (LinearLayout)myView.findViewById(R.id.variableParams);

        // add actions to buttons

        Button deleteButton = (Button)  myView.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteRetriever();
            }
        });

        Button activityButton = (Button) myView.findViewById(R.id.pauseButton);

        // depending the activation of the retriever status show the activation/deactivation button
        if (retriever.active) {
            activityButton.setText(getResources().getString(R.string.pause));
        } else {
            activityButton.setText(getResources().getString(R.string.activate));
        }
        activityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeRetrieverStatus();
            }
        });

        Button validButton = (Button)myView.findViewById(R.id.validButton);
        validButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateRetriever();
            }
        });


        UrlImageView logo = (UrlImageView) myView.findViewById(R.id.logo);
        // For provider id "abc" this gives the base URL followed by
        // /applications/srv/usr/provider/logo/abc/L.
        String logoUrl = Config.getBaseURL() + BRED_SAFEBOX_PROVIDER_LOGO + "/" + this.retriever.providerId + "/L";
        try {
            logo.setImageURL(new URL(logoUrl));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        displayParams();

        return myView;
    }

    // get the params and then the values to fill the layout
    private void displayParams() {
        // The loader fills the placeholder layout until the provider request answers, whether it
        // succeeds or fails.
        final LoadingView loadingView = new LoadingView(getActivity());
        paramLoadingLayout.addView(loadingView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Do the service call
        SafeBoxManager manager = new SafeBoxManager();
        // The service returns every provider, so the one for this retriever is found by scanning
        // the list.
        manager.retrieveProviders(new Callback<List<SafeBoxProvider>>() {
            @Override
            public void success(List<SafeBoxProvider> response) {
                // The loader is closed before the guard below, so it goes away even when the
                // fragment has lost its activity.
                loadingView.close();
                // The answer can arrive after the fragment has left its activity, and then no
                // views are added.
                if (paramsLayout != null && getActivity() != null) {
                    for (SafeBoxProvider providerDetail : response) {
                        // Ids are compared ignoring case. If no provider matches, no fields are
                        // shown. If several match, each one adds its inputs.
                        if (providerDetail.id.equalsIgnoreCase(retriever.providerId)) {
                            // populate the param view with provider detail information
                            for (SafeBoxProviderInput input :  providerDetail.inputs.getInput()) {
                                // Each view receives only the input definition, in the provider's
                                // order; the retriever's stored values are not written into it
                                // here.
                                FacturierParamView inputView = new FacturierParamView(getActivity());
                                inputView.setInput(input);
                                paramsLayout.addView(inputView);
                            }
                        }
                    }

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

    private void deleteRetriever() {
        new SafeBoxManager().deleteRetriever(retriever, new Callback<SafeBoxRetriever>() {
            @Override
            public void success(SafeBoxRetriever response) {
                // The screen is left only if the fragment is still attached when the delete answer
                // arrives.
                if (isAdded()) {
                    // exit the fragment
                    FragmentManager fm = getFragmentManager();
                    if (fm != null) {
                        fm.popBackStack();
                    }
                }

            }

            @Override
            public void failure(BREDError e) {
                if (getActivity() != null ) {
                    ((BREDActivity)getActivity()).getErrorManager().addErrorMessage(e);
                }
            }
        });
    }
    // Toggle the retriever activation, then save it
    private void changeRetrieverStatus() {
        // The flag is flipped on the in-memory object before the request, so it stays flipped even
        // if the update then fails.
        this.retriever.active = !this.retriever.active;
        updateRetriever();

    }

    private void updateRetriever() {
        // Sends the retriever in its current state. The returned list is ignored, and success only
        // leaves the screen.
        new SafeBoxManager().updateRetriever(this.retriever, new Callback<List<SafeBoxRetriever>>() {
            @Override
            public void success(List<SafeBoxRetriever> response) {
                // The fragment manager is null once the fragment is detached, so there is then
                // nothing to pop.
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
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

}
