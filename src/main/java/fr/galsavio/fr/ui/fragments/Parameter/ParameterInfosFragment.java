/*
 * Shows the user's details, advisors and data notices as settings rows, rebuilding the whole list
 * in updateDisplay from the cached user and the agents field. onCreateView creates the adapter,
 * draws once, then getAgents fetches the advisors and each one's agency, redrawing as answers
 * arrive. Each row's type number picks its look in the adapter, and onRowAction routes button taps
 * by the same number. Switch and entity-option events are ignored here, and a data reload only
 * refetches the advisors.
 */
package fr.galsavio.fr.ui.fragments.Parameter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.AgenciesManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Agent;
import fr.galsavio.fr.data.models.BankOffice;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.fragments.ChangeMailDialogFragment;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.LegalInfos;

import java.util.ArrayList;

/**
 * "Mes données" tab of the settings: the user's contact details (the e-mail addresses can be
 * changed here, the others through the advisor), the advisors with their agency, and the personal
 * data notices.
 */
public class ParameterInfosFragment extends BREDFragment {

    /**
     * Created in onCreateView before the first updateDisplay, which needs it.
     */
    private ParameterAdapter adapter;
    private LoadingView loadingView;
    private SwipeRefreshLayout pullToRefresh;
    /**
     * Shared by getAgents and updateDisplay, and replaced whole on each successful fetch.
     */
    private final ArrayList<Agent> agents = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_parameter_viewpager_infos, container, false);
        loadingView = v.findViewById(R.id.loadingViewInfos);
        // The view loses its layout id, so a later lookup by loadingViewInfos will not find it.
        loadingView.setId(View.generateViewId());

        RecyclerView recyclerView = v.findViewById(R.id.recyclerviewInfos);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter = new ParameterAdapter(new ParameterListener() {
            // This tab's rows have no switch, so changes are ignored.
            @Override
            public void parameterSwitchFunction(int idParameter, boolean checked) {
            }

            @Override
            public void parameterButtonFunction(int idParameter) {
                onRowAction(idParameter);
            }

            @Override
            public void updateMandataireOption(int position) {
            }

            @Override
            public void updateDatas() {
                // A reload asked by a row refetches only the advisors. The user details are
                // redrawn from the cached user when the answer comes.
                getAgents();
            }
        }, (BREDActivity) getActivity()));

        pullToRefresh = v.findViewById(R.id.pullToRefreshInfos);
        pullToRefresh.setOnRefreshListener(this::getAgents);
        // Drawing before the fetch shows the contact details and notices while the advisors load.
        updateDisplay();
        getAgents();
        return v;
    }

    /**
     * 0/1 the e-mail addresses, 2 to 5 the details only the advisor changes, 24/25 the data notices.
     */
    private void onRowAction(int type) {
        // The dialogs below need an activity.
        if (getActivity() == null) return;
        switch (type) {
            case 0:
            case 1:
                ChangeMailDialogFragment dialog = new ChangeMailDialogFragment();
                // The rows are rebuilt from UserManager's user after the dialog reports a change.
                dialog.setListener((mailPerso, mailPro) -> updateDisplay());
                dialog.show(getChildFragmentManager(), "changeMail");
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                // Types 2 to 5 only explain that the advisor makes the change.
                AlertDialogBuilder.createSimpleInformationAlertDialog(getActivity(), "Information", "Pour modifier cette information, contactez votre conseiller.", null);
                break;
            case 24:
                LegalInfos.bsdData(getActivity());
                break;
            case 25:
                LegalInfos.bsdPersonalData(getActivity());
                break;
            // Section headers (21), advisor rows (20) and any other type do nothing on tap.
            default:
                break;
        }
    }

    private void updateDisplay() {
        // A new list is built on every call and handed whole to the adapter.
        ArrayList<ParameterInfo> datas = new ArrayList<>();
        User user = UserManager.getUser();
        // Without a user, only the advisor section and the notices appear.
        if (user != null) {
            datas.add(new ParameterInfo("Mes coordonnées", "", "", 21));
            // The personal e-mail and mobile rows are always listed, with "Non renseigné" when
            // empty. The other details appear only when known.
            datas.add(new ParameterInfo("E-mail personnel", user.emailPerso != null ? user.emailPerso : "Non renseigné", "\uf0e0", 0));
            if (user.emailPro != null) {
                datas.add(new ParameterInfo("E-mail professionnel", user.emailPro, "\uf0e0", 1));
            }
            datas.add(new ParameterInfo("Téléphone mobile", user.hiddenPhoneNumber != null ? user.hiddenPhoneNumber : "Non renseigné", "\uf3cd", 2));
            if (user.hiddenLandlinePhoneNumber != null) {
                datas.add(new ParameterInfo("Téléphone fixe", user.hiddenLandlinePhoneNumber, "\uf095", 3));
            }
            if (user.adresse != null) {
                datas.add(new ParameterInfo("Adresse", user.adresse, "\uf015", 4));
            }
            if (user.dateNaissance != null) {
                datas.add(new ParameterInfo("Date de naissance", user.dateNaissance, "\uf1fd", 5));
            }
        }
        if (!agents.isEmpty()) {
            // One advisor gives "Mon conseiller", two or more give "Mes conseillers".
            datas.add(new ParameterInfo(agents.size() > 1 ? "Mes conseillers" : "Mon conseiller", "", "", 21));
            for (Agent agent : agents) {
                // Type 20 rows carry the agent itself for their holder.
                ParameterInfo info = new ParameterInfo(agent.getIntitule(), agent.libelleMetier, "", 20);
                info.agent = agent;
                datas.add(info);
            }
        }
        // The notices section is always last and present even with no user or advisors.
        datas.add(new ParameterInfo("Mes données personnelles", "", "", 21));
        datas.add(new ParameterInfo("Utilisation de mes données", "Consultez et gérez vos consentements", "\uf4c2", 24));
        datas.add(new ParameterInfo("Protection des données personnelles", "Vos droits et nos engagements", "\uf3ed", 25));
        adapter.setData(datas);
    }

    /**
     * The advisors, each with its agency when the agency lookup answers; the list is redrawn as
     * they arrive.
     */
    private void getAgents() {
        loadingView.setVisibility(View.VISIBLE);
        UserManager.getAgents(new Callback<ArrayList<Agent>>() {
            @Override
            public void success(ArrayList<Agent> result) {
                loadingView.setVisibility(View.GONE);
                pullToRefresh.setRefreshing(false);
                // A null result still empties the list, so the advisor section disappears.
                agents.clear();
                if (result != null) {
                    agents.addAll(result);
                    for (final Agent agent : result) {
                        // Agents without a numeroPEO are shown with no agency lookup.
                        if (agent.getNumeroPEO() == null) continue;
                        new AgenciesManager().getAgencyByPeo(agent.getNumeroPEO(), new Callback<BankOffice>() {
                            @Override
                            public void success(BankOffice bankOffice) {
                                // This agent object is the one held in agents, so the redraw shows
                                // its agency. Answers may come in any order, and each one triggers
                                // a full redraw.
                                agent.setBankOffice(bankOffice);
                                if (isAdded()) updateDisplay();
                            }

                            @Override
                            public void failure(BREDError error) {
                            }
                        });
                    }
                }
                // The first redraw shows the advisors before any agency arrives.
                if (isAdded()) updateDisplay();
            }

            @Override
            public void failure(BREDError error) {
                loadingView.setVisibility(View.GONE);
                pullToRefresh.setRefreshing(false);
                // On failure the previous advisors stay on screen.
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }
}
