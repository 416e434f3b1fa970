/*
 * Assembles the real-estate dashboard from three asynchronous loads started together: partner
 * companies with their subscription indicators, mortgages with collect items, and the agenda. The
 * branches set their own completion flags as they end, and stopLoader hides the loading view only
 * once all three flags are true, so the order in which they finish does not matter. The partner
 * branch is a chain of calls: partners, essential service fields, companies, then one indicator
 * request per subscribed company and matching service, counted in callCount; when that count falls
 * back to zero the indicators are attached to their companies and shown as running services. After
 * that step a pending banner service code, if set, opens its detail screen and is cleared.
 */
package fr.galsavio.fr.immo;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CRMManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.immo.model.ImmoAgenda;
import fr.galsavio.fr.immo.model.ImmoCollect;
import fr.galsavio.fr.immo.model.ImmoMortgage;
import fr.galsavio.fr.immo.model.ImmoPartner;
import fr.galsavio.fr.immo.model.ImmoPartnerCompany;
import fr.galsavio.fr.immo.model.ImmoPartnerCompanyService;
import fr.galsavio.fr.immo.model.ImmoPartnerService;
import fr.galsavio.fr.immo.model.ImmoSubscriptionIndicator;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;

import java.util.ArrayList;
import java.util.HashSet;

public class ImmoHomeFragment extends BREDFragment {

    private RecyclerView recyclerView;
    private ImmoAdapter adapter;
    private LoadingView loadingView;
    /**
     * Every company from the latest companies response, read later by the indicator,
     * running-services and banner steps.
     */
    private ArrayList<ImmoPartnerCompany> companyList = new ArrayList<>();
    /**
     * Number of indicator requests issued and not yet answered successfully.
     */
    private int callCount = 0;
    private ArrayList<ImmoSubscriptionIndicator> listIndicators = new ArrayList<>();
    /**
     * One flag per load branch; all three must be true before the loader is stopped.
     */
    private boolean isLoadingMortgageDone = false, isLoadingPartnerDone = false, isLoadingAgendaDone = false;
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
        // Rénitialisation de l'adapter
        this.adapter.reset();
        startLoading();

        return view;
    }

    private void startLoading() {
        // Flags are cleared before the requests start so a true value left from an earlier load
        // cannot stop the loader early.
        isLoadingMortgageDone = false;
        isLoadingPartnerDone = false;
        isLoadingAgendaDone = false;
        this.loadingView.start();
        getPartners();
        getMortGage();
        getAgenda();
    }


    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start of the fragment, not only on the first view creation.
        CRMManager.postEventTag("bredconnect_univers_dashboard");
        CRMManager.postPageTag("bredconnect_univers_dashboard");
    }

    private boolean isLoadingDone() {
        return isLoadingMortgageDone && isLoadingPartnerDone && isLoadingAgendaDone;
    }

    private void stopLoader() {
        // The null check covers a call arriving before the view has been created.
        if (isLoadingDone() && this.loadingView != null) {
            this.loadingView.stop();
        }
    }

    /**
     * Last step of the mortgage branch; from getMortGage it always receives a non-null list,
     * possibly empty. A non-empty collect list goes to the adapter together with the mortgages; an
     * empty or null list, or a failed request, passes the mortgages alone, and every path marks
     * the branch done.
     */
    public void getCollect(ArrayList<ImmoMortgage> mortgages) {
        ImmoManager.getCollectList(new Callback<ArrayList<ImmoCollect>>() {
            @Override
            public void success(ArrayList<ImmoCollect> collectList) {
                if (collectList != null && !collectList.isEmpty()) {
                    ImmoHomeFragment.this.adapter.setMortgageAndCollect(mortgages, collectList);
                    isLoadingMortgageDone = true;
                    stopLoader();
                } else {
                    ImmoHomeFragment.this.adapter.setMortgage(mortgages);
                    isLoadingMortgageDone = true;
                    stopLoader();
                }
            }

            @Override
            public void failure(BREDError error) {
                ImmoHomeFragment.this.adapter.setMortgage(mortgages);
                isLoadingMortgageDone = true;
                stopLoader();
            }
        });
    }

    /**
     * The enable check decides whether mortgages are fetched; when disabled, null, or when the
     * mortgage fetch fails, collect is still requested with an empty mortgage list. Only a failure
     * of the enable check itself skips the collect request and leaves the adapter untouched.
     */
    private void getMortGage() {
        ImmoManager.getMortGageOnload(new Callback<Boolean>() {
            @Override
            public void success(final Boolean enable) {
                if (enable != null && enable) {
                    ImmoManager.getMortGage(new Callback<ArrayList<ImmoMortgage>>() {
                        @Override
                        public void success(final ArrayList<ImmoMortgage> list) {
                            if (list != null) {
                                getCollect(list);
                            } else {
                                getCollect(new ArrayList<ImmoMortgage>());
                            }
                        }

                        @Override
                        public void failure(final BREDError error) {
                            getCollect(new ArrayList<ImmoMortgage>());
                        }
                    });
                } else {
                    getCollect(new ArrayList<ImmoMortgage>());
                }
            }

            @Override
            public void failure(final BREDError error) {
                isLoadingMortgageDone = true;
                stopLoader();
            }
        });
    }

    /**
     * Récupérer les partenaires
     */
    private void getPartners() {
        final User user = UserManager.getUser();
        // Only a successful partners call leads on to the essential service fields and then the
        // companies; any failure along the chain marks the partner branch done.
        ImmoManager.getPartners(user, new Callback<ArrayList<ImmoPartner>>() {
            @Override
            public void success(final ArrayList<ImmoPartner> list) {
                ImmoManager.getServicesFields(user.id, ImmoManager.getServicesEssentie(), new Callback<ImmoPartnerService>() {
                    @Override
                    public void success(final ImmoPartnerService service) {
                        getPartnersCompanies();
                    }

                    @Override
                    public void failure(final BREDError error) {
                        isLoadingPartnerDone = true;
                        stopLoader();
                    }
                });
            }

            @Override
            public void failure(final BREDError error) {
                isLoadingPartnerDone = true;
                stopLoader();
            }
        });
    }

    /**
     * Récupérer les entreprise/service
     */
    private void getPartnersCompanies() {
        // A new list replaces the old one so a reload does not keep companies from an earlier
        // response.
        this.companyList = new ArrayList<>();

        final User user = UserManager.getUser();

        // With no signed-in user a null id is passed to the request.
        ImmoManager.getPartnersCompanies(user != null ? user.id : null, new Callback<ArrayList<ImmoPartnerCompany>>() {
            @Override
            public void success(final ArrayList<ImmoPartnerCompany> list) {

                final ArrayList<Object> objects = new ArrayList<>();

                // Pour chaque service essentiel on affiche l'entreprise qui le propose
                final ArrayList<String> servicesEssentie = ImmoManager.getServicesEssentie();

                // When the essential codes are null or empty, companyList stays empty, so the
                // indicator step below ends the partner branch at once.
                if (list != null && servicesEssentie != null && !servicesEssentie.isEmpty()) {
                    for (final ImmoPartnerCompany companie : list) {
                        // Every company goes into companyList whatever its code; only those
                        // matching an essential code are shown now.
                        ImmoHomeFragment.this.companyList.add(companie);
                        for (final String code : servicesEssentie) {
                            if (companie != null && companie.serviceCode.equalsIgnoreCase(code)) {
                                objects.add(companie);
                            }
                        }
                    }
                }

                // The essential companies are displayed before indicators are fetched; the partner
                // flag is set later by the indicator step.
                ImmoHomeFragment.this.adapter.setData(objects);
                getPartnersIndicators();
            }

            @Override
            public void failure(final BREDError error) {
                isLoadingPartnerDone = true;
                stopLoader();
            }
        });
    }

    /**
     * Mirrors the mortgage branch: an enable check, then the agenda itself, and the agenda flag is
     * set on every outcome.
     */
    public void getAgenda() {
        ImmoManager.getAgenda(new Callback<Boolean>() {
            @Override
            public void success(final Boolean enable) {
                if (enable != null && enable) {
                    ImmoManager.getAgendaImmo(new Callback<ImmoAgenda>() {
                        @Override
                        public void success(final ImmoAgenda agenda) {
                            ImmoHomeFragment.this.adapter.setAgenda(agenda);
                            isLoadingAgendaDone = true;
                            stopLoader();
                        }

                        @Override
                        public void failure(final BREDError error) {
                            isLoadingAgendaDone = true;
                            stopLoader();
                        }
                    });
                } else {
                    isLoadingAgendaDone = true;
                    stopLoader();
                }
            }

            @Override
            public void failure(final BREDError error) {
                isLoadingAgendaDone = true;
                stopLoader();
            }
        });
    }

    /**
     * Requests one indicator for each subscribed company whose code is in the union of the four
     * service lists. Example: of three companies, two subscribed with a subscription uuid and
     * codes in that union, so callCount reaches 2; each success decrements it and the second
     * success calls activeServices.
     */
    private void  getPartnersIndicators() {
        User user = UserManager.getUser();
        boolean showLoaderPartners = false;
        if (user != null) {
            // Counter and collected indicators are reset for this round of requests.
            callCount = 0;
            this.listIndicators = new ArrayList<>();
            final ArrayList<String> services = new ArrayList<>();
            services.addAll(ImmoManager.getServicesEssentie());
            services.addAll(ImmoManager.getServicesPrepare());
            services.addAll(ImmoManager.getServicesFinance());
            services.addAll(ImmoManager.getServicesDemenage());

            // Passing through a HashSet drops duplicate codes across the four lists but also loses
            // their order.
            final HashSet<String> uniqueServices = new HashSet<>(services);
            services.clear();
            services.addAll(uniqueServices);

            if (this.companyList != null && !this.companyList.isEmpty()) {
                for (final ImmoPartnerCompany companyService : this.companyList) {
                    // Only the first subscription's uuid is used, and a company qualifies only
                    // when that uuid is present.
                    if (companyService.subscribed && companyService.subscriptions != null && !companyService.subscriptions.isEmpty() && companyService.subscriptions.get(0).subscriptionUuid != null) {
                        showLoaderPartners = true;
                        if (!services.isEmpty()) {
                            for (final String service : services) {
                                if (service.equalsIgnoreCase(companyService.serviceCode)) {
                                    // The counter is raised before each request so it counts every
                                    // request issued in this loop.
                                    ++this.callCount;
                                    ImmoManager.getPartnersIndicators(user.id, service, companyService.subscriptions.get(0).subscriptionUuid, new Callback<ImmoSubscriptionIndicator>() {
                                        @Override
                                        public void success(final ImmoSubscriptionIndicator indicator) {
                                            ImmoHomeFragment.this.listIndicators.add(indicator);
                                            --ImmoHomeFragment.this.callCount;
                                            if (ImmoHomeFragment.this.callCount == 0) {
                                                activeServices();
                                            }
                                        }

                                        @Override
                                        public void failure(BREDError error) {
                                            // A failed indicator request marks the partner branch
                                            // done without attaching any indicators or calling
                                            // activeServices.
                                            isLoadingPartnerDone = true;
                                            stopLoader();
                                        }
                                    });
                                }
                            }
                        } else {
                            isLoadingPartnerDone = true;
                            stopLoader();
                        }
                        continue;
                    }

                    // Reached only for companies that fail the subscription test; while no
                    // qualifying company has been seen yet, the partner flag is set here.
                    if(!showLoaderPartners){
                        isLoadingPartnerDone = true;
                        stopLoader();
                    }
                }
                // When no indicator request was issued, the partner branch ends here.
                if (this.callCount == 0) {
                    isLoadingPartnerDone = true;
                    stopLoader();
                }
            } else {
                isLoadingPartnerDone = true;
                stopLoader();
            }
        }
    }

    /**
     * Attaches each collected indicator to companies with the same code, compared
     * case-insensitively; when several indicators share a code, the last one in the list wins.
     * Companies that end up with an indicator are wrapped and handed to the adapter as running
     * services, then the partner branch is marked done.
     */
    private void activeServices() {
        if (this.companyList != null) {
            for (final ImmoPartnerCompany companyService : this.companyList) {
                if (this.listIndicators != null) {
                    for (final ImmoSubscriptionIndicator indicator : this.listIndicators) {
                        if (companyService.serviceCode.equalsIgnoreCase(indicator.serviceCode)) {
                            companyService.indicator = indicator;
                        }
                    }
                }
            }

            final ArrayList<Object> objects = new ArrayList<>();
            for (final ImmoPartnerCompany companyService : this.companyList) {
                if (companyService.indicator != null) {
                    companyService.type = 3;
                    objects.add(new ImmoPartnerCompanyService(companyService));
                }
            }

            this.adapter.setServicesRunning(objects);

        }
        isLoadingPartnerDone = true;
        stopLoader();

        // Redirection vers le service de la bannière
        if (ImmoManager.BANNIERE_IMMO != null && getActivity() != null) {
            ImmoPartnerCompany partnerCompanyService = null;
            for (final ImmoPartnerCompany companyService : companyList) {
                // The first company whose code matches the banner code, case-insensitively, is the
                // one opened.
                if (companyService.serviceCode.equalsIgnoreCase(ImmoManager.BANNIERE_IMMO)) {
                    partnerCompanyService = companyService;
                    break;
                }
            }
            if (partnerCompanyService != null) {
                Log.e("IMMO_DEBUG", "BANNIERE_IMMO : " + ImmoManager.BANNIERE_IMMO);
                ImmoDetailFragment fragment = ImmoDetailFragment.newInstance(ImmoManager.BANNIERE_IMMO, partnerCompanyService);
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.addToBackStack("ImmoDetailFragment");
                fragmentTransaction.replace(R.id.content_frame, fragment);
                // Committing while allowing state loss lets the transaction go through even after
                // the activity has saved its state, at the cost of it not being restored.
                fragmentTransaction.commitAllowingStateLoss();
                // The banner code is cleared on both branches, so a given value triggers at most
                // one redirection.
                ImmoManager.BANNIERE_IMMO = null;
            } else {
                ImmoManager.BANNIERE_IMMO = null;
            }
        }
    }
}
