/*
 * Builds a screen listing the partner companies whose service code matches one of the finance
 * service codes, titled with the label of the partner whose code is "finance". When a user is
 * signed in, a chain of asynchronous calls runs: partners first, then, from inside that callback,
 * the companies request and the service-fields request start side by side. The title field is
 * written in the partners callback before the companies request is issued, so it is already set
 * when the adapter receives the list. The loading view is started before the chain and is stopped
 * by the service-fields request or by a partners failure, never by the companies request.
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

public class ImmoFinanceFragment extends BREDFragment {

    private RecyclerView recyclerView;
    private ImmoAdapter adapter;
    private LoadingView loadingView;
    /**
     * Stays null unless the partners callback finds a "finance" partner, and is passed to the
     * adapter as it stands.
     */
    private String title = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_immo_home, container, false);
        this.loadingView  = view.findViewById(R.id.loadingViewHome);
        FrameLayout headerContainer = view.findViewById(R.id.headerContainer);
        // The layout is shared with the dashboard; its header container is hidden here so only the
        // list shows.
        headerContainer.setVisibility(View.GONE);

        this.recyclerView = view.findViewById(R.id.recyclerview);

        /*setLayoutManager si inversé reverseLayout = true, sinon false */
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity(), RecyclerView.VERTICAL, false));
        this.adapter = new ImmoAdapter(this.getActivity());
        this.recyclerView.setAdapter(this.adapter);
        final User user = UserManager.getUser();
        // Without a signed-in user nothing is requested, the loading view is never started and the
        // list stays empty.
        if (user != null) {
            this.loadingView.start();
            ImmoManager.getPartners(user, new Callback<ArrayList<ImmoPartner>>() {
                @Override
                public void success(final ArrayList<ImmoPartner> list) {
                    // The match is case-insensitive and the first matching partner wins because of
                    // the break.
                    for (final ImmoPartner partner : list) {
                        if (partner.code.equalsIgnoreCase("finance")) {
                            ImmoFinanceFragment.this.title = partner.label;
                            break;
                        }
                    }
                    // This request and the service-fields request below are issued back to back
                    // without waiting, so either may complete first.
                    ImmoManager.getPartnersCompanies(user.id, new Callback<ArrayList<ImmoPartnerCompany>>() {
                        @Override
                        public void success(final ArrayList<ImmoPartnerCompany> list) {

                            final ArrayList<Object> objects = new ArrayList<>();

                            // Pour chaque service de financement on affiche l'entreprise qui le propose
                            final ArrayList<String> servicesFinance = ImmoManager.getServicesFinance();
                            // A company is added once for each finance code it matches, in the
                            // order companies come back, not the order of the codes; with codes
                            // ["LOAN", "loan"] a company coded "Loan" would be added twice.
                            if (list != null && servicesFinance != null) {
                                for (final ImmoPartnerCompany companie : list) {
                                    for (final String code : servicesFinance) {
                                        if (companie != null && companie.serviceCode.equalsIgnoreCase(code)) {
                                            objects.add(companie);
                                        }
                                    }
                                }
                            }
                            // The title read here was set in the outer callback before this
                            // request started.
                            ImmoFinanceFragment.this.adapter.setData(objects, ImmoFinanceFragment.this.title);
                        }

                        // A failure here shows no dialog and leaves the list empty; errors are
                        // reported only for the service-fields request.
                        @Override
                        public void failure(final BREDError error) {
                        }
                    });

                    ImmoManager.getServicesFields(user.id, ImmoManager.getServicesFinance(), new Callback<ImmoPartnerService>() {
                        @Override
                        public void success(final ImmoPartnerService service) {
                            // The loading view is stopped on this response alone, whatever state
                            // the companies request is in.
                            ImmoFinanceFragment.this.loadingView.stop();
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
                            ImmoFinanceFragment.this.loadingView.stop();
                            // The error is shown in a dialog on the hosting activity after the
                            // loader stops.
                            AlertDialogBuilder.errorDialog(error, ImmoFinanceFragment.this.getActivity());
                        }
                    });
                }

                @Override
                public void failure(final BREDError error) {
                    // A partners failure stops the loader silently and no company or service
                    // request is made.
                    ImmoFinanceFragment.this.loadingView.stop();
                }
            });
        }
        return view;
    }

}
