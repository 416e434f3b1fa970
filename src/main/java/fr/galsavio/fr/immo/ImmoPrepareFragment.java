/*
 * Builds the real-estate "prepare" screen: a vertical list of partner companies whose service code
 * belongs to ImmoManager's prepare services, headed by a title. When a user is present, the
 * partners request runs first and its success takes the title from the partner coded "preparer".
 * That same success then fires two independent requests: the companies request filters and hands
 * the list to the adapter, and the service-fields request stops the loader and asks for each
 * service's description. The title field is written before either nested request is issued, so the
 * adapter always receives it alongside the filtered list.
 */
package fr.galsavio.fr.immo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CRMManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.immo.model.ImmoPartner;
import fr.galsavio.fr.immo.model.ImmoPartnerCompany;
import fr.galsavio.fr.immo.model.ImmoPartnerDescription;
import fr.galsavio.fr.immo.model.ImmoPartnerService;
import fr.galsavio.fr.immo.model.ImmoPartnerServiceField;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;

import java.util.ArrayList;

public class ImmoPrepareFragment extends BREDFragment {

    private ImmoAdapter adapter;
    private LoadingView loadingView;
    private RecyclerView recyclerView;
    /**
     * Stays null if no partner has the code "preparer"; it is then passed to the adapter as null.
     */
    private String title = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_immo_home, container, false);
        loadingView = rootView.findViewById(R.id.loadingViewHome);
        recyclerView = rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

        adapter = new ImmoAdapter(getActivity());
        // RecyclerView only allows changing stable ids while the adapter has no registered
        // observers, so this has to come before setAdapter.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        FrameLayout headerContainer = rootView.findViewById(R.id.headerContainer);
        headerContainer.setVisibility(View.GONE);
        // With no current user, no request is made, the loader never starts and the list stays
        // empty.
        final User user = UserManager.getUser();

        if (user != null) {
            // Only the service-fields callbacks and the partners failure stop the loader; the
            // companies callback leaves it running.
            loadingView.start();
            ImmoManager.getPartners(user, new Callback<ArrayList<ImmoPartner>>() {
                @Override
                public void success(final ArrayList<ImmoPartner> partners) {
                    // Take the title from the "preparer" partner
                    for (ImmoPartner partner : partners) {
                        // The comparison ignores case, and break keeps the first matching
                        // partner's label.
                        if (partner.code.equalsIgnoreCase("preparer")) {
                            title = partner.label;
                            break;
                        }
                    }

                    // This request and the service-fields one below are issued back to back, so
                    // their callbacks may arrive in either order.
                    ImmoManager.getPartnersCompanies(user.id, new Callback<ArrayList<ImmoPartnerCompany>>() {
                        @Override
                        public void success(ArrayList<ImmoPartnerCompany> companies) {
                            ArrayList<Object> options = new ArrayList<>();

                            ArrayList<String> prepareServices = ImmoManager.getServicesPrepare();
                            // If either list is null, the adapter still receives an empty list
                            // together with the title.
                            if (companies != null && prepareServices != null) {

                                // A company is added once per matching service code, so with
                                // companies [A "x", B "y"] and services ["X"] the result is [A].
                                // Duplicate service codes that are equal when case is ignored
                                // would add the same company twice.
                                for (ImmoPartnerCompany company : companies) {
                                    for (String service : prepareServices) {
                                        if (company != null) {
                                            if (company.serviceCode.equalsIgnoreCase(service)) {
                                                options.add(company);
                                            }
                                        }
                                    }
                                }

                            }
                            // Companies are held as plain Objects, which is the type the adapter's
                            // list takes.
                            adapter.setData(options, title);
                        }

                        @Override
                        public void failure(BREDError e) {

                        }
                    });


                    ImmoManager.getServicesFields(user.id, ImmoManager.getServicesPrepare(), new Callback<ImmoPartnerService>() {
                        @Override
                        public void success(ImmoPartnerService partnerService) {
                            // The loader stops as soon as the fields arrive, whether or not the
                            // companies list has been shown yet.
                            loadingView.stop();
                            for (ImmoPartnerServiceField immoPartnerServiceField : partnerService.services) {
                                // One description request is sent for each service field returned.
                                ImmoManager.getPartnersDescription(user.id, immoPartnerServiceField.serviceCode, new Callback<ArrayList<ImmoPartnerDescription>>() {
                                    @Override
                                    public void success(ArrayList<ImmoPartnerDescription> partnerDescription) {
                                    }

                                    @Override
                                    public void failure(BREDError e) {
                                    }
                                });
                            }
                        }

                        @Override
                        public void failure(BREDError e) {
                            loadingView.stop();
                            // Only a service-fields failure shows an error dialog; a partners
                            // failure below just stops the loader.
                            AlertDialogBuilder.errorDialog(e, getActivity());
                        }
                    });


                }

                @Override
                public void failure(BREDError e) {
                    loadingView.stop();
                }
            });
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs every time the fragment becomes visible again, so both tags are posted once
        // per start.
        CRMManager.postEventTag("immo_prepare");
        CRMManager.postPageTag("immo_prepare");
    }

}
