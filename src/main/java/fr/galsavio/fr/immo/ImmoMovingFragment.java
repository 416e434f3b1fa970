/*
 * Builds a screen listing the partner companies whose service code matches one of the moving
 * service codes, titled with the label of the partner whose code is "demanag". When a user is
 * signed in, the partners request runs first, and from its callback the companies request and the
 * service-fields request start side by side. The title field is set in the partners callback
 * before the companies request is issued, so the adapter gets it with the list. The loading view
 * is started before the chain and is stopped by the service-fields response or by a partners
 * failure, never by the companies request.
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

public class ImmoMovingFragment extends BREDFragment {
    private RecyclerView recyclerView;
    private ImmoAdapter adapter;
    private LoadingView loadingView;
    /**
     * Stays null unless the partners callback finds a "demanag" partner, and is passed to the
     * adapter as it stands.
     */
    private String title = null;
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_immo_home, container, false);
        this.loadingView  = view.findViewById(R.id.loadingViewHome);

        this.recyclerView = view.findViewById(R.id.recyclerview);

        /*setLayoutManager si inversé reverseLayout = true, sinon false */
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity(), RecyclerView.VERTICAL, false));
        this.adapter = new ImmoAdapter(this.getActivity());
        this.adapter.setHasStableIds(true);
        this.recyclerView.setAdapter(this.adapter);
        FrameLayout headerContainer = view.findViewById(R.id.headerContainer);
        // The dashboard layout is reused here with its header container hidden.
        headerContainer.setVisibility(View.GONE);
        final User user = UserManager.getUser();
        // Without a signed-in user nothing is requested, the loading view is never started and the
        // list stays empty.
        if (user != null) {
            this.loadingView.start();
            ImmoManager.getPartners(user, new Callback<ArrayList<ImmoPartner>>() {
                @Override
                public void success(final ArrayList<ImmoPartner> list) {
                    for (final ImmoPartner partner : list) {
                        // Case-insensitive match; the break keeps the first matching partner's
                        // label.
                        if (partner.code.equalsIgnoreCase("demanag")) {
                            ImmoMovingFragment.this.title = partner.label;
                            break;
                        }
                    }
                    // Issued without waiting for the service-fields request below, so the two
                    // responses may arrive in either order.
                    ImmoManager.getPartnersCompanies(user.id, new Callback<ArrayList<ImmoPartnerCompany>>() {
                        @Override
                        public void success(final ArrayList<ImmoPartnerCompany> list) {

                            final ArrayList<Object> objects = new ArrayList<>();

                            // Pour chaque service de déménagement on affiche l'entreprise qui le propose
                            final ArrayList<String> demenageService = ImmoManager.getServicesDemenage();
                            // A company is added once for each moving code it matches, in the
                            // order companies arrive; a code listed twice in different case adds
                            // the same company twice.
                            if (list != null && demenageService != null) {
                                for (final ImmoPartnerCompany companie : list) {
                                    for (final String code : demenageService) {
                                        if (companie != null && companie.serviceCode.equalsIgnoreCase(code)) {
                                            objects.add(companie);
                                        }
                                    }
                                }
                            }
                            ImmoMovingFragment.this.adapter.setData(objects, ImmoMovingFragment.this.title);
                        }

                        // A failure here shows nothing and leaves the list empty; only the
                        // service-fields request reports errors.
                        @Override
                        public void failure(final BREDError error) {
                        }
                    });

                    ImmoManager.getServicesFields(user.id, ImmoManager.getServicesDemenage(), new Callback<ImmoPartnerService>() {
                        @Override
                        public void success(final ImmoPartnerService service) {
                            // The loader stops on this response regardless of whether the
                            // companies list has arrived.
                            ImmoMovingFragment.this.loadingView.stop();
                            for (final ImmoPartnerServiceField field : service.services) {
                                ImmoManager.getPartnersDescription(user.id, field.serviceCode, new Callback<ArrayList<ImmoPartnerDescription>>() {
                                    @Override
                                    public void success(final ArrayList<ImmoPartnerDescription> list) {
                                    }

                                    @Override
                                    public void failure(final BREDError error) {
                                    }
                                });
                            }
                        }

                        @Override
                        public void failure(final BREDError error) {
                            ImmoMovingFragment.this.loadingView.stop();
                            // The error dialog is shown on the hosting activity after the loader
                            // stops.
                            AlertDialogBuilder.errorDialog(error, ImmoMovingFragment.this.getActivity());
                        }
                    });
                }

                @Override
                public void failure(final BREDError error) {
                    // A partners failure stops the loader without a dialog and issues no further
                    // requests.
                    ImmoMovingFragment.this.loadingView.stop();
                }
            });
        }
        return view;
    }
}
