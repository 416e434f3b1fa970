/*
 * Loads a dashboard of partner services, mortgage data and an agenda into an ImmoAdapter, and
 * shows a LoadingView until three independent asynchronous chains have finished. onCreateView
 * builds the list and calls startLoading, which clears three done flags and starts the partner,
 * mortgage and agenda chains. Each chain sets its own flag as it finishes and calls stopLoader,
 * which stops the loader only once all three flags are true, whatever order the callbacks arrive
 * in. The partner chain runs from getPartners through getServicesFields, getPartnersCompanies and
 * getPartnersIndicators to activeServices, with companyList, listIndicators and callCount shared
 * between those callbacks. activeServices can also open a detail screen for a banner service code
 * held in ImmoManager.BANNIERE_IMMO, and it then clears that code.
 */
package fr.galsavio.fr.ui.fragments.Retirement;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CRMManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.immo.ImmoAdapter;
import fr.galsavio.fr.immo.ImmoDetailFragment;
import fr.galsavio.fr.immo.ImmoManager;
import fr.galsavio.fr.immo.model.ImmoAgenda;
import fr.galsavio.fr.immo.model.ImmoCollect;
import fr.galsavio.fr.immo.model.ImmoMortgage;
import fr.galsavio.fr.immo.model.ImmoPartner;
import fr.galsavio.fr.immo.model.ImmoPartnerCompany;
import fr.galsavio.fr.immo.model.ImmoPartnerCompanyService;
import fr.galsavio.fr.immo.model.ImmoPartnerService;
import fr.galsavio.fr.immo.model.ImmoSubscriptionIndicator;
import fr.galsavio.fr.ui.views.LoadingView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class RetirementDashboardFragment extends Fragment {

    private LoadingView loadingView;
    private RecyclerView recyclerView;
    /**
     * All companies from the last getPartnersCompanies response, including ones not shown.
     * getPartnersIndicators and activeServices read it later.
     */
    private ArrayList<ImmoPartnerCompany> companyList = new ArrayList<>();
    private ImmoAdapter adapter;
    /**
     * The number of indicator requests still waiting for an answer. It is raised before each
     * request and lowered in both callbacks.
     */
    private int callCount = 0;
    private ArrayList<ImmoSubscriptionIndicator> listIndicators = new ArrayList<>();
    /**
     * One flag per loading chain. The loader stops only when all three are true.
     */
    private boolean isLoadingMortgageDone = false;
    private boolean isLoadingPartnerDone = false;
    private boolean isLoadingAgendaDone = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_immo_home, container, false);
        loadingView = (LoadingView) view.findViewById(R.id.loadingViewHome);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        adapter = new ImmoAdapter(getActivity());
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        adapter.reset();
        startLoading();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        CRMManager.postEventTag("bredconnect_univers_dashboard");
        CRMManager.postPageTag("bredconnect_univers_dashboard");
    }

    private void startLoading() {
        // The flags are cleared before any request starts, so leftover true values cannot make
        // stopLoader stop early.
        isLoadingMortgageDone = false;
        isLoadingPartnerDone = false;
        isLoadingAgendaDone = false;
        loadingView.start();
        // The three chains start back to back and run concurrently, so their callbacks may finish
        // in any order.
        getPartners();
        getMortGage();
        getAgenda();
    }

    private boolean isLoadingDone() {
        return (isLoadingMortgageDone
                && isLoadingPartnerDone
                && isLoadingAgendaDone);
    }

    private void stopLoader() {
        // Each chain calls this when it ends. Only the last one to finish actually stops the
        // loader, and the null check guards against the view not being set.
        if (isLoadingDone()) {
            if (this.loadingView != null) this.loadingView.stop();
        }
    }

    /**
     * Ends the mortgage chain. The mortgage list always reaches the adapter, and the collect list
     * is added only when it is non-empty. Every outcome marks mortgage loading done.
     */
    public void getCollect(final ArrayList<ImmoMortgage> mortgageList) {
        ImmoManager.getCollectList(new Callback<ArrayList<ImmoCollect>>() {
            @Override
            public void success(ArrayList<ImmoCollect> collectList) {
                if (collectList != null && !collectList.isEmpty()) {
                    adapter.setMortgageAndCollect(mortgageList, collectList);
                    isLoadingMortgageDone = true;
                    stopLoader();
                } else {
                    adapter.setMortgage(mortgageList);
                    isLoadingMortgageDone = true;
                    stopLoader();
                }
            }

            @Override
            public void failure(BREDError error) {
                adapter.setMortgage(mortgageList);
                isLoadingMortgageDone = true;
                stopLoader();
            }
        });
    }

    private void getMortGage() {
        ImmoManager.getMortGageOnload(new Callback<Boolean>() {
            @Override
            public void success(Boolean result) {
                // Mortgages are fetched only when the onload check answers true. A null or false
                // answer goes straight to getCollect with an empty list.
                if (result != null && result == true) {
                    ImmoManager.getMortGage(new Callback<ArrayList<ImmoMortgage>>() {
                        @Override
                        public void success(final ArrayList<ImmoMortgage> mortgageList) {
                            // A null response is replaced by an empty list, so getCollect never
                            // receives null from this chain.
                            if (mortgageList != null) getCollect(mortgageList);
                            else getCollect(new ArrayList<ImmoMortgage>());
                        }

                        @Override
                        public void failure(BREDError error) {
                            getCollect(new ArrayList<ImmoMortgage>());
                        }
                    });
                } else getCollect(new ArrayList<ImmoMortgage>());
            }

            @Override
            public void failure(BREDError error) {
                // If the onload check itself fails, the adapter receives no mortgage data at all,
                // not even an empty list. Only the flag is set.
                isLoadingMortgageDone = true;
                stopLoader();
            }
        });
    }

    private void getPartners() {
        final User user = UserManager.getUser();
        ImmoManager.getPartners(user, new Callback<ArrayList<ImmoPartner>>() {
            @Override
            public void success(ArrayList<ImmoPartner> partners) {
                // The partner list and the services-fields result are not read. Only the success
                // of each call moves the chain on to getPartnersCompanies, and either failure ends
                // the partner chain with no companies loaded.
                ImmoManager.getServicesFields(user.id, ImmoManager.getServicesEssentie(), new Callback<ImmoPartnerService>() {
                    @Override
                    public void success(ImmoPartnerService result) {
                        getPartnersCompanies();
                    }

                    @Override
                    public void failure(BREDError error) {
                        isLoadingPartnerDone = true;
                        stopLoader();
                    }
                });
            }

            @Override
            public void failure(BREDError error) {
                isLoadingPartnerDone = true;
                stopLoader();
            }
        });
    }

    private void getPartnersCompanies() {
        // The list is cleared before the request, so a failed request leaves it empty for
        // getPartnersIndicators and activeServices.
        companyList = new ArrayList<>();
        ImmoManager.getPartnersCompanies(UserManager.getUser().id, new Callback<ArrayList<ImmoPartnerCompany>>() {
            @Override
            public void success(ArrayList<ImmoPartnerCompany> companyConventions) {
                ArrayList<Object> dataList = new ArrayList<>();
                ArrayList<String> listEssentie = ImmoManager.getServicesEssentie();
                if (companyConventions != null && listEssentie != null) {
                    // Every company goes into companyList, but only companies whose service code
                    // matches an essential code, ignoring case, go into the displayed list. A
                    // company is added once per matching code, so if the essential codes held both
                    // "x" and "X" it would appear twice.
                    for (ImmoPartnerCompany company : companyConventions) {
                        companyList.add(company);
                        for (String s : listEssentie) {
                            if (company != null && company.serviceCode.equalsIgnoreCase(s)) {
                                dataList.add(company);
                            }
                        }
                    }
                }
                // The adapter always receives a list, which may be empty, and indicator loading
                // always follows. The partner flag is left to getPartnersIndicators.
                adapter.setData(dataList);
                getPartnersIndicators();
            }

            @Override
            public void failure(BREDError error) {
                isLoadingPartnerDone = true;
                stopLoader();
            }
        });
    }

    public void getAgenda() {
        ImmoManager.getAgenda(new Callback<Boolean>() {
            @Override
            public void success(Boolean hasAgenda) {
                // Only an explicit true fetches the agenda. A null or false answer finishes the
                // agenda chain without touching the adapter.
                if (hasAgenda != null && hasAgenda) {
                    ImmoManager.getAgendaImmo(new Callback<ImmoAgenda>() {
                        @Override
                        public void success(ImmoAgenda agenda) {
                            adapter.setAgenda(agenda);
                            isLoadingAgendaDone = true;
                            stopLoader();
                        }

                        @Override
                        public void failure(BREDError error) {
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
            public void failure(BREDError error) {
                isLoadingAgendaDone = true;
                stopLoader();
            }
        });
    }

    /**
     * One request per pair of subscribed company and matching service code. callCount counts the
     * requests still pending, and the last callback calls activeServices.
     */
    private void getPartnersIndicators() {
        User user = UserManager.getUser();
        if (user != null) {
            callCount = 0;
            listIndicators = new ArrayList<>();
            ArrayList<String> listDiff = new ArrayList<>();
            // Union of the four service code groups. The round trip through a HashSet removes
            // exact duplicates, for example [A, B] plus [B, C] gives A, B and C once each, in no
            // fixed order. Codes that differ only in case stay separate, and both would match the
            // same company below.
            listDiff.addAll(ImmoManager.getServicesEssentie());
            listDiff.addAll(ImmoManager.getServicesPrepare());
            listDiff.addAll(ImmoManager.getServicesFinance());
            listDiff.addAll(ImmoManager.getServicesDemenage());
            Set<String> set = new HashSet<>(listDiff);
            listDiff.clear();
            listDiff.addAll(set);
            boolean userLogged = false;
            for (ImmoPartnerCompany company : companyList) {
                // A company counts as subscribed only when it is flagged subscribed and its first
                // subscription has a uuid. That first subscription's uuid is the one sent with
                // each request.
                if (company.subscribed && company.subscriptions != null && !company.subscriptions.isEmpty() && company.subscriptions.get(0).subscriptionUuid != null) {
                    Log.e("DEBUG_LOADER", "[getPartnersIndicators] passe dans la condition");
                    Log.e("DEBUG_LOADER", "[getPartnersIndicators] callCount : " + callCount);
                    userLogged = true;
                    for (final String s : listDiff) {
                        if (s.equalsIgnoreCase(company.serviceCode)) {
                            callCount++;
                            // One request is sent for each code in listDiff that matches this
                            // company's service code, ignoring case.
                            ImmoManager.getPartnersIndicators(user.id, s, company.subscriptions.get(0).subscriptionUuid, new Callback<ImmoSubscriptionIndicator>() {
                                @Override
                                public void success(ImmoSubscriptionIndicator indicator) {
                                    listIndicators.add(indicator);
                                    callCount--;
                                    Log.e("DEBUG_LOADER", "callCount : " + callCount);
                                    if (callCount == 0) {
                                        Log.e("DEBUG_LOADER", "callCount == 0 --> activeServices()");
                                        activeServices();
                                    }
                                }

                                // A failed request still counts down, so activeServices is
                                // reached once every request has answered.
                                @Override
                                public void failure(BREDError error) {
                                    callCount--;
                                    if (callCount == 0) {
                                        activeServices();
                                    }
                                }
                            });
                        }
                    }
                } else if (!userLogged) {
                    // No subscribed company seen so far: partner loading is considered done
                    isLoadingPartnerDone = true;
                    // This is reached once for every unsubscribed company seen before the first
                    // subscribed one.
                    stopLoader();
                }
            }
            // No request was sent, so nothing would ever call activeServices. The partner chain
            // ends here without indicators. When requests are pending, the flag is left to
            // activeServices.
            if (callCount == 0) {
                isLoadingPartnerDone = true;
                stopLoader();
            }
        }
    }

    private void activeServices() {
        // For each company, every indicator with the same service code, ignoring case, is assigned
        // in turn, so the last match in listIndicators wins.
        if (companyList != null) {
            for (ImmoPartnerCompany company : companyList) {
                if (listIndicators != null) {
                    for (ImmoSubscriptionIndicator indicator : listIndicators) {
                        if (company.serviceCode.equalsIgnoreCase(indicator.serviceCode)) {
                            company.indicator = indicator;
                        }
                    }
                }
            }
            ArrayList<Object> dataList = new ArrayList<>();
            // Only companies that got an indicator are shown as running services. They are marked
            // with type 3 and wrapped as ImmoPartnerCompanyService.
            for (ImmoPartnerCompany company : companyList) {
                if (company.indicator != null) {
                    company.type = 3;
                    dataList.add(new ImmoPartnerCompanyService(company));
                }
            }
            adapter.setServicesRunning(dataList);
        }
        // Set only after all indicator calls have answered.
        isLoadingPartnerDone = true;
        stopLoader();
        // Loader Bannière
        if (ImmoManager.BANNIERE_IMMO != null) {
            ImmoPartnerCompany service = null;
            // The first company whose service code matches the banner code, ignoring case, is
            // chosen.
            for (ImmoPartnerCompany item : companyList) {
                if (item.serviceCode.equalsIgnoreCase(ImmoManager.BANNIERE_IMMO)) {
                    service = item;
                    break;
                }
            }
            if (service != null && getActivity() != null) {
                Log.e("IMMO_DEBUG", "BANNIERE_IMMO : " + ImmoManager.BANNIERE_IMMO);
                ImmoDetailFragment newFragment = ImmoDetailFragment.newInstance(ImmoManager.BANNIERE_IMMO, service);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.addToBackStack("ImmoDetailFragment");
                transaction.replace(R.id.content_frame, newFragment);
                // The detail fragment replaces the main content and is put on the back stack, so
                // Back returns to the dashboard. commitAllowingStateLoss lets the commit go
                // through even after the activity has saved its state.
                transaction.commitAllowingStateLoss();
            }
            // The banner code is cleared even when no company matched or no activity was attached,
            // so each banner code is tried only once.
            ImmoManager.BANNIERE_IMMO = null;
        }
    }
}
