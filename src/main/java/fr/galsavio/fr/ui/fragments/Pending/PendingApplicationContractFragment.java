/*
 * Lists the user's pending contracts and opens the one tapped. Each onStart clears the list and
 * reloads: loadVad fetches the VAD groupings into allContracts, then loadContracts fetches
 * ordinary contracts, and displayContracts merges both, sorts newest first and adds title rows per
 * section. Because displayContracts appends to allContracts, loadVad must always run before it.
 * showContract routes an item by type and flags to a signature or consultation fragment, to
 * pretConso's dossier lookup, to a PDF view, or to an alert dialog.
 */
package fr.galsavio.fr.ui.fragments.Pending;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.JsonObject;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.ContractManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Contract;
import fr.galsavio.fr.data.models.RegroupementVAD;
import fr.galsavio.fr.data.models.Subscription.SubscriptionVAD;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.services.CertificatManager;
import fr.galsavio.fr.ui.activities.AuthentStrongActivity;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.SubscriptionGenericActivity;
import fr.galsavio.fr.ui.adapters.ApplicationPendingAdapter;
import fr.galsavio.fr.ui.adapters.items.PendingApplicationTitleItem;
import fr.galsavio.fr.ui.fragments.ContractConsultationFragment;
import fr.galsavio.fr.ui.fragments.ContractConsultationRegroupementVADFragment;
import fr.galsavio.fr.ui.fragments.ContractSubscriptionStep1Fragment;
import fr.galsavio.fr.ui.fragments.ContractSubscriptionVADFragment;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.Document;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PendingApplicationContractFragment extends BREDFragment {

	private ListView applicationListView;
	private TextView noContent;
	private ApplicationPendingAdapter applicationAdapter;
	private LoadingView loadingView;
	private TextView pendingApplicationTextView;
	/**
	 * Recreated on every load: first holds the VAD groupings from loadVad, then the ordinary
	 * contracts appended in displayContracts.
	 */
	private List<Contract> allContracts;
	/**
	 * May carry a "uuid" entry naming a contract to open automatically once the list is built; set
	 * back to null after a match.
	 */
	private JsonObject params;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_pending_application_item, container, false);

		pendingApplicationTextView = v.findViewById(R.id.pendingApplicationTextView);
		noContent = v.findViewById(R.id.noContent);
		loadingView = v.findViewById(R.id.loadingView);

		applicationListView = v.findViewById(R.id.applicationListView);
		applicationAdapter = new ApplicationPendingAdapter(getActivity());

		applicationListView.setAdapter(applicationAdapter);
		// Users on a light-authentication session are sent to strong authentication instead of
		// opening anything. Items that are not Contract instances, such as section title rows, do
		// nothing when tapped.
		applicationListView.setOnItemClickListener((parent, view, position, id) -> {
			applicationAdapter.setSelectedIndex(position);
			if (UserManager.getUser() != null && UserManager.getUser().isAuthentLightConnection) {
				// authentification forte
				Intent intent = new Intent(getActivity(), AuthentStrongActivity.class);
				getActivity().startActivity(intent);
			}
			else {
				Object item = applicationAdapter.getItem(position);
				if (item instanceof Contract) {
					showContract(item);
				}
			}
		});

		return v;
	}

	private void update() {
		// Emptying the adapter first means a reload starts on every onStart whenever the adapter
		// then reports zero items. Without it, stale rows would stay on screen.
		applicationAdapter.setItems(new ArrayList<>());
		if (applicationAdapter.getCount() == 0) {
			noContent.setVisibility(View.GONE);
			if (pendingApplicationTextView != null) {
				pendingApplicationTextView.setText(getResources().getString(R.string.pending_application_contract_title));
			}
			loadVad();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		update();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (!isVisibleToUser && applicationListView != null) {
			// end action mode
			int choiceMode = applicationListView.getChoiceMode();
			applicationListView.setChoiceMode(choiceMode);
		}
	}

	private void loadVad() {
		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
		}

		UserManager userManager = new UserManager();
		userManager.getVadList(new Callback<List<RegroupementVAD>>() {
			@Override
			public void success(List<RegroupementVAD> contractsVad) {
				// Starts a fresh list for this load, so repeated onStart calls do not duplicate
				// rows.
				allContracts = new ArrayList<>();
				allContracts.addAll(contractsVad);
				loadContracts();
			}

			@Override
			public void failure(BREDError error) {
				// A VAD failure is not reported here; loading continues with an empty list, so
				// ordinary contracts can still be shown.
				allContracts = new ArrayList<>();
				loadContracts();
			}
		});
	}

	private void loadContracts() {
		UserManager userManager = new UserManager();
		userManager.getContractList(new Callback<List<Contract>>() {
			@Override
			public void success(List<Contract> contracts) {

				if (loadingView != null) {
					loadingView.setVisibility(View.GONE);
				}
				displayContracts(contracts);
			}

			@Override
			public void failure(BREDError error) {

				// Passing null still displays any VAD groupings already gathered. The error goes
				// to the host activity's error manager, which assumes the host is a BREDActivity.
				displayContracts(null);
				if (loadingView != null) {
					loadingView.setVisibility(View.GONE);
				}
				if (getActivity() != null) {
					((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
				}
			}
		});
	}

	private void displayContracts(List<Contract> contracts) {

		if (contracts != null) {
			// Requires allContracts to be non-null here, which only holds because loadVad always
			// creates it before calling loadContracts.
			allContracts.addAll(contracts);
		}

		if (allContracts != null && !allContracts.isEmpty()) {
			List<Contract> exceptionContracts = new ArrayList<>();
			List<Contract> notAlreadyContracts = new ArrayList<>();
			List<Object> displayContracts = new ArrayList<>();

			// Sorting before grouping keeps every section in newest-first order, since each
			// element is appended in sorted order.
			Collections.sort(allContracts, new ContractDateComparator());

			// ajout regroupement : PP dans un grp et dans l'autre les "PM" avec les tiers
			List<Object> tmpRegroupementVAD = new ArrayList<>();
			HashMap<String, ArrayList> tmpRegroupementTiersEtapeIdAPV = new HashMap<>();

			// Splits the merged list three ways. Groupings with tiersPm are bucketed by
			// identiteTiersConcerne, other groupings go to the user's own section, and plain
			// contracts go to exceptionContracts. The RegroupementVAD check must come first
			// because those objects are also Contract instances.
			for (Contract contract : allContracts) {
				if (contract instanceof RegroupementVAD) {
					RegroupementVAD rvad = (RegroupementVAD) contract;
					if (rvad.tiersPm) {
						if (tmpRegroupementTiersEtapeIdAPV.containsKey(rvad.identiteTiersConcerne)) {
							ArrayList sm = tmpRegroupementTiersEtapeIdAPV.get(rvad.identiteTiersConcerne);
							sm.add(contract);
							tmpRegroupementTiersEtapeIdAPV.put(rvad.identiteTiersConcerne, sm);
						}
						else {
							ArrayList sm = new ArrayList();
							sm.add(contract);
							tmpRegroupementTiersEtapeIdAPV.put(rvad.identiteTiersConcerne, sm);
						}
					}
					else {
						tmpRegroupementVAD.add(contract);
					}
				}
				else {
					exceptionContracts.add(contract);
				}

			}

			User user = UserManager.getUser();

			// The user's own section is titled with civilite, prenom and nom joined by single
			// spaces, or with an empty label when no user is loaded.
			if ((user != null) && (!tmpRegroupementVAD.isEmpty())) {
				PendingApplicationTitleItem titleItem = new PendingApplicationTitleItem("\uf2bd", user.civilite + " " + user.prenom + " " + user.nom);
				displayContracts.add(titleItem);
				displayContracts.addAll(tmpRegroupementVAD);
			}
			else {
				if (!tmpRegroupementVAD.isEmpty()) {
					PendingApplicationTitleItem titleItem = new PendingApplicationTitleItem("\uf2bd", "");
					displayContracts.add(titleItem);
					displayContracts.addAll(tmpRegroupementVAD);
				}
			}
			if (!tmpRegroupementTiersEtapeIdAPV.isEmpty()) {
				// Each third-party bucket gets its own title row. HashMap iteration gives these
				// sections no guaranteed order, and a null key would display as the text "null".
				for (Map.Entry<String, ArrayList> entry : tmpRegroupementTiersEtapeIdAPV.entrySet()) {
					PendingApplicationTitleItem titleItem = new PendingApplicationTitleItem("\uf1ad", "" + entry.getKey());
					displayContracts.add(titleItem);
					displayContracts.addAll(entry.getValue());
				}
			}

			PendingApplicationTitleItem titleItemNotAlreadySign = new PendingApplicationTitleItem("\uf1ad", "Contrats \u00e0 traiter");
			PendingApplicationTitleItem titleItemAlreadySign = new PendingApplicationTitleItem("\uf1ad", "Contrats \u00e0 traiter");

			// affiche la collection "notAlreadyContracts"
			if (notAlreadyContracts.size() > 0) {
				displayContracts.add(titleItemNotAlreadySign);
				displayContracts.addAll(notAlreadyContracts);
			}

			// affiche les contrats hors VAD
			if (exceptionContracts.size() > 0) {
				// Plain contracts always come last, under their own title row.
				displayContracts.add(titleItemAlreadySign);
				displayContracts.addAll(exceptionContracts);
			}

			applicationAdapter.setItems(displayContracts);
			// Preselection runs only after the adapter holds the items, and only while the
			// fragment is attached.
			if (getActivity() != null && params != null) {
				// affiche le contrat présélectionné
				showPreselectedContract();
			}
		}

		// noContent is hidden in update and only shown here when neither request produced any
		// contract.
		if ((allContracts == null || allContracts.isEmpty()) && getActivity() != null) {
			if (noContent != null) {
				noContent.setVisibility(View.VISIBLE);
				noContent.setText("Vous n'avez aucun contrat en cours.");
			}
		}
	}

	private void showPreselectedContract() {
		// Compares the uuid with each contract's detailVad.idAction, ignoring case. Only the first
		// match is opened, and clearing params stops a later reload from opening it again.
		if (allContracts != null && params != null && params.get("uuid") != null) {
			String uuid = params.get("uuid").getAsString();
			for (Contract contract : allContracts) {
				if (contract.detailVad != null && uuid.equalsIgnoreCase(contract.detailVad.idAction)) {
					showContract(contract);
					// on reset les params
					params = null;
					return;
				}
			}
		}
	}

	/**
	 * Fetches the dossier by idDossier and shows the loading view until the call returns on either
	 * path.
	 */
	private void pretConso(RegroupementVAD regroupementVAD) {
		if (regroupementVAD != null) {

			if (loadingView != null) {
				loadingView.start();
			}

			ContractManager.getDocument(regroupementVAD.idDossier, new Callback<SubscriptionVAD>() {
				@Override
				public void success(SubscriptionVAD subscriptionVAD) {
					if (loadingView != null) {
						loadingView.stop();
					}

					// A null dossier or a detached fragment shows nothing. A dossier whose tiers
					// step is SIGNATURE_PRODUIT and whose state is ATTENTE_RETOUR goes to
					// bsdSubscriptionGeneric; anything else opens SubscriptionGenericActivity with
					// the grouping under the "vad" extra.
					if (subscriptionVAD != null && getActivity() != null) {
						if (subscriptionVAD.suiviEtapeTiers != null && subscriptionVAD.suiviEtapeTiers.etapeLabel.equalsIgnoreCase("SIGNATURE_PRODUIT") && subscriptionVAD.etatDossier != null && subscriptionVAD.etatDossier.equalsIgnoreCase("ATTENTE_RETOUR")) { //si c'est sur la dernière étape afficher une view spéciale.
							ContractManager.bsdSubscriptionGeneric((BREDActivity) getActivity(), regroupementVAD, subscriptionVAD);
						}
						else {
							Intent intent = new Intent(getActivity(), SubscriptionGenericActivity.class);
							intent.putExtra("vad", regroupementVAD);
							getActivity().startActivity(intent);
						}
					}
				}

				@Override
				public void failure(BREDError error) {
					if (loadingView != null) {
						loadingView.stop();
					}
					// On failure the error is shown in a dialog built from the BREDError.
					AlertDialogBuilder.errorDialog(error, getActivity());
				}
			});
		}
	}

	private void showContract(Object item) {
		// RegroupementVAD is tested before Contract because a grouping is also a Contract and
		// would otherwise take the plain-contract branch.
		if (item instanceof RegroupementVAD) {
			RegroupementVAD contract = (RegroupementVAD) item;

			if (contract.aSigner) {

				// si c'est un PAPCONSOPAR on passe par le parapheur quoiqu'il arrive
				if ((contract.libelle != null && contract.libelle.equalsIgnoreCase("PAPCONSOPAR")) || (contract.objet != null && contract.objet.equalsIgnoreCase("PAPCONSOPAR"))) {
					pretConso(contract);
					return;
				}

				// check le certificat de l'utilisateur
				if (CertificatManager.isUserCertificateInstalled(getActivity(), UserManager.getUser())) {

					//si c'est une nouvelle VAD
					if (contract.nouvelleVAD) {
						pretConso(contract);
						return;
					}

					Bundle b = new Bundle();

					b.putSerializable(ContractSubscriptionVADFragment.KEY_CONTRACT, contract);
					Fragment f = new ContractSubscriptionVADFragment();
					f.setArguments(b);

					// go to fragment
					FragmentManager fm = getActivity().getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					ft.addToBackStack("Sign VAD");
					ft.replace(R.id.content_frame, f);
					ft.commit();
				}
				else {
					if (!CertificatManager.isUserCertificateInstalled(getActivity(), UserManager.getUser())) {
						// bredConnect chooses between asking the user to activate the certificate
						// and asking them to subscribe to the service.
						if (UserManager.getUser().bredConnect) {
							// demander installation
							AlertDialogBuilder.createNeedBREDConnectActivationAlertDialog(getActivity());

						}
						else {
							// demander souscription
							AlertDialogBuilder.createNeedBREDConnectSubscriptionAlertDialog(getActivity());
						}
					}
				}
			}
			else {

				Bundle b = new Bundle();

				b.putSerializable(ContractConsultationFragment.KEY_CONTRACT, contract);
				Fragment f = new ContractConsultationRegroupementVADFragment();
				f.setArguments(b);

				// go to fragment
				FragmentManager fm = getActivity().getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.addToBackStack("Consult VAD");
				// Consultation is added over this fragment rather than replacing it, so the list
				// stays underneath and reappears on back.
				ft.add(R.id.content_frame, f);
				ft.commit();
			}
		}
		else if (item instanceof Contract) {
			Contract contract = (Contract) item;

			// VAD
			if (contract.contratVAD) {

				// a signer
				if (contract.aSigner) {

					// check le certificat de l'utilisateur
					if (CertificatManager.isUserCertificateInstalled(getActivity(), UserManager.getUser())) {

						Bundle b = new Bundle();

						b.putSerializable(ContractSubscriptionStep1Fragment.KEY_CONTRACT, contract);
						Fragment f = new ContractSubscriptionStep1Fragment();
						f.setArguments(b);

						// go to fragment
						FragmentManager fm = getActivity().getSupportFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						ft.addToBackStack("Sign VAD");
						ft.replace(R.id.content_frame, f);
						ft.commit();
					}
					else {
						if (UserManager.getUser().bredConnect) {
							// demander installation
							AlertDialogBuilder.createNeedBREDConnectActivationAlertDialog(getActivity());

						}
						else {
							// demander souscription
							AlertDialogBuilder.createNeedBREDConnectSubscriptionAlertDialog(getActivity());
						}
					}
				}
				else {
					Bundle b = new Bundle();

					b.putSerializable(ContractConsultationFragment.KEY_CONTRACT, contract);
					Fragment f = new ContractConsultationFragment();
					f.setArguments(b);

					// go to fragment
					FragmentManager fm = getActivity().getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					ft.addToBackStack("Consult VAD");
					ft.add(R.id.content_frame, f);
					ft.commit();
				}

			}
			else {

				// Non-VAD contracts only offer their PDF when souscription is set. contratNoe
				// selects the endpoint and mode: indexType 3 with contratNoe gives base URL +
				// "/applications/contrats/getPdfCPNoe/3/inline", and without it gives
				// "/applications/contrats/getPdfCP/3/download".
				if (contract.souscription) {
					Document.showDocument("Conditions particulières", contract.contratNoe ? Config.getBaseURL() + "/applications/contrats/getPdfCPNoe/" + contract.indexType + "/inline" : Config.getBaseURL() + "/applications/contrats/getPdfCP/" + contract.indexType + "/download", getFragmentManager());
				}
				else {
					AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Pas de document", "Le document n'est pas disponible", null);
				}
			}

		}
	}

	/**
	 * Orders contracts by date, newest first, by negating the ascending comparison. For dates 200
	 * and 100, Long.compareTo gives 1, negated to -1, so the contract dated 200 sorts first.
	 */
	public class ContractDateComparator implements java.util.Comparator<Contract> {
		@Override
		public int compare(Contract contract1, Contract contract2) {
			return -Long.valueOf(contract1.date).compareTo(contract2.date);
		}
	}

}
