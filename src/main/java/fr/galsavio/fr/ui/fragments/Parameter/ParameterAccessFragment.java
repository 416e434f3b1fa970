/*
 * Shows the access-settings list by chaining three asynchronous loads: the user's options, then
 * the menu preferences, then payment eligibility. Only at the end of that chain does updateDisplay
 * build the rows and hand them to ParameterAdapter. The fields options, activationTrustedDevice
 * and payLibStatus are written by the callbacks and read by updateDisplay, so the list reflects
 * whatever the latest chain stored. Taps and switch changes return through the anonymous
 * ParameterListener, which opens screens or fragments or stores the fingerprint preference
 * according to the row's number. Pull-to-refresh and updateDatas restart the whole chain through
 * getOptions.
 */
package fr.galsavio.fr.ui.fragments.Parameter;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.core.network.CertifUtils;
import fr.galsavio.fr.data.managers.PayLibManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Menu.MainMenu;
import fr.galsavio.fr.data.models.Option;
import fr.galsavio.fr.data.models.OptionResponse;
import fr.galsavio.fr.data.models.Paylib.PaylibEligibility;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.services.CertificatManager;
import fr.galsavio.fr.ui.activities.AccountVisualActivity;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.PasswordSettingActivity;
import fr.galsavio.fr.ui.activities.PaylibActivity;
import fr.galsavio.fr.ui.fragments.DeviceFragment;
import fr.galsavio.fr.ui.fragments.NicknameFragment;
import fr.galsavio.fr.ui.fragments.NotificationManagerFragment;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;

import java.util.ArrayList;

public class ParameterAccessFragment extends BREDFragment {

	private LoadingView loadingView;
	private SwipeRefreshLayout pullToRefresh;
	private User mUser;
	private ParameterAdapter adapter;
	/**
	 * Last options response. It is set only for a user who is not a minor and while the view
	 * exists; otherwise it keeps its previous value.
	 */
	private OptionResponse options;
	/**
	 * Eligibility status written by getEligibilityPayLib; it stays 0, which adds no payment row,
	 * until a successful non-null response sets it.
	 */
	private int payLibStatus = 0;
	/**
	 * Turns true once the menu preferences contain the trusted_devices key; nothing in this class
	 * sets it back to false.
	 */
	private boolean activationTrustedDevice = false;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_parameter_viewpager_access, container, false);

		RecyclerView recyclerView = v.findViewById(R.id.recyclerviewAccess);
		loadingView = v.findViewById(R.id.loadingViewAccess);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Gives the loading view a runtime-generated id so it no longer shares the layout's id
			// with other inflated copies; skipped below API 17, where View.generateViewId is
			// unavailable.
			loadingView.setId(View.generateViewId());
		}

		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setAdapter(adapter = new ParameterAdapter(new ParameterListener() {

			@Override
			public void parameterSwitchFunction(int idParameter, boolean checked) {
				switch (idParameter){
					// fingerprint login
					case 7:
						UserManager.setDisplayFingerPrint(checked, getActivity());
						break;
					default:
						break;
				}
			}

			@Override
			public void parameterButtonFunction(int idParameter) {
				switch (idParameter) {
					case 18:{
						// Each fragment is added over the container with a back-stack entry, so
						// Back returns to this list. commitAllowingStateLoss avoids the exception
						// that commit throws after the activity state is saved, but then the
						// transaction may be lost.
						FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
						ft.addToBackStack("nickname");
						ft.add(R.id.fragment, new NicknameFragment());
						ft.commitAllowingStateLoss();
						break;
					}
					case 9:
						if (getActivity() != null){
							Intent intent = new Intent(getActivity(), PasswordSettingActivity.class);
							startActivity(intent);
						}
						break;
					case 10:{
						FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
						ft.addToBackStack("deviceManager");
						ft.add(R.id.fragment, new DeviceFragment());
						ft.commitAllowingStateLoss();
						break;
					}
					case 8:{
						FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
						fragmentTransaction.addToBackStack("notification");
						fragmentTransaction.add(R.id.fragment, new NotificationManagerFragment());
						fragmentTransaction.commitAllowingStateLoss();
						break;
					}
					case 19:
						if (getActivity() != null) {
							Intent intent = new Intent(getActivity(), PaylibActivity.class);
							intent.putExtra("PAYLIB_ACTIVITY_PARAM", 542);
							startActivityForResult(intent, 540);
						}
						break;
					case 23:
						startActivity(new Intent(getActivity(), AccountVisualActivity.class));
						break;
					default:
						break;
				}
			}

			@Override
			public void updateMandataireOption(int optionId) {

			}

			@Override
			public void updateDatas() {
				getOptions();
			}
		}, (BREDActivity) getActivity()));
		// Cached once here; the light fingerprint row and the payment checks read this copy, while
		// other checks in updateDisplay call UserManager.getUser() again.
		mUser = UserManager.getUser();


		pullToRefresh = v.findViewById(R.id.pullToRefreshAccess);
		// Both the refresh gesture and the first load run the full options, menu and eligibility
		// chain.
		pullToRefresh.setOnRefreshListener(() -> getOptions());
		getOptions();
		return v;
	}

	private void updateDisplay() {
		ArrayList<ParameterInfo> datas = new ArrayList<ParameterInfo>();
		// Only the first option with id SEC yields a row, because of the break below. Its subtitle
		// is picked in order: an IPB option anywhere in the list wins and shows that option's
		// subscription date, then closing in progress, then subscribed with its own date, else not
		// subscribed. With several IPB options, the last one's date is shown.
		if (options != null && !options.options.isEmpty()){
			for (Option option : options.options){
				if (option.id.equalsIgnoreCase("SEC")){
					String instanceDemandePartenariat = "";
					boolean isPartenariatSouscrit = false;
					for (Option option1 : options.options){
						if (option1.id.equalsIgnoreCase("IPB")){
							isPartenariatSouscrit = true;
							instanceDemandePartenariat = option1.dateSouscription;
						}
					}
					if (isPartenariatSouscrit) {
						datas.add(new ParameterInfo(option.nom, "souscrit le " + instanceDemandePartenariat + " (i)", "\uf3ed", 6, option));
					}else{
						if (option.instanceCloture){
							datas.add(new ParameterInfo(option.nom, "En instance de clôture", "\uf3ed", 6, option));
						}else{
							if (option.souscrit){
								datas.add(new ParameterInfo(option.nom, "Souscrit le " + option.dateSouscription, "\uf3ed", 6, option));
							}else{
								datas.add(new ParameterInfo(option.nom, "non souscrit", "\uf3ed", 6, option));
							}
						}
					}
					break;
				}
			}
		}

		//Gestion spécifique des fonctions de l'empreinte
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			FingerprintManagerCompat fingerprintManagerCompat = null;
			if (getActivity() != null){
				fingerprintManagerCompat = FingerprintManagerCompat.from(getActivity());
			}
			final User user = UserManager.getUser();
			if (user != null) {
				boolean certificateInstalled = CertificatManager.isUserCertificateInstalled(getActivity(), user);
				boolean isBredConnect = user.bredConnect;
				final String challenge = CertifUtils.getSavedSecureCertif(user.cleTechnique, "challenge", getActivity());

				boolean hasToken = (challenge != null) && !challenge.isEmpty();
				// Requires fingerprint hardware. A bredConnect user gets the secure row only when
				// a certificate is installed, and its switch starts on when the saved challenge is
				// non-empty. Any other user gets the plain row, which is on when lightToken exists
				// and isAuthentLight is set.
				if ((fingerprintManagerCompat != null) && fingerprintManagerCompat.isHardwareDetected()) {
					if (isBredConnect) {
						if (certificateInstalled) {
							datas.add(new ParameterInfo("Reconnaissance par empreinte sécurisée", "Autoriser la connexion par empreinte sécurisée", "\uf577", 7, hasToken));
						}
					}
					else{
						datas.add(new ParameterInfo("Reconnaissance par empreinte", "Autoriser la connexion par empreinte", "\uf577", 7, mUser.lightToken != null && mUser.isAuthentLight));
					}
				}
			}
		}

		final User user = UserManager.getUser();
		// The notification row is shown only for bredConnect users and starts from the status
		// stored for the user's cleTechnique.
		if (user != null && user.bredConnect) {
			boolean activeNotification = UserManager.getNotificationStatus(user.cleTechnique, getActivity());
			datas.add(new ParameterInfo("Notification", "Recevoir des notifications pour vos opérations sécurisées.", "\uf0f3", 8, activeNotification));
		}

		// The row numbers passed here (9, 18, 10, 23, and 19 below) match the cases that
		// parameterButtonFunction handles.
		datas.add(new ParameterInfo("Mot de passe", "Modifiez votre mot de passe", "\uf084", 9));
		datas.add(new ParameterInfo("Pseudonyme", "Personnalisez votre identifiant de connexion", "\uf507", 18));
		if (activationTrustedDevice)
			datas.add(new ParameterInfo("Mes appareils de confiance", "Gérer la liste de vos appareils de confiance", "\uf3fa", 10));
		datas.add(new ParameterInfo("Coup d'oeil", "Chosissez le compte à afficher sur votre écran de connexion", "\uf06e", 23));

		// Status 0 adds no row, 1 and 2 add the send-and-receive row, and any other value adds the
		// management row. Every variant uses number 19, so a tap opens the same screen.
		if (mUser != null && mUser.activationPaylib) {
			switch (payLibStatus) {
				case 0 :
					break;
				case 1 :
				case 2 :
					datas.add(new ParameterInfo("Paylib entre amis", "Envoyez et recevez de l'argent grâce au service Paylib entre amis", "\uf084", 19));
					break;
				default:
					datas.add(new ParameterInfo("Paylib entre amis", "Gérez Paylib entre amis", "\uf084", 19));
					break;
			}
		}

		// setData replaces the whole list, so each call rebuilds every row from the current
		// fields.
		adapter.setData(datas);
	}

	/**
	 * Collects keys from depths 2 to 4 below the root: the root's grandchildren, their children
	 * and those children's children. Keys of the root and of its direct children are not included.
	 * Depth-3 items are gathered twice, which does not affect the membership check. mainMenu.menus
	 * must not be null.
	 */
	private ArrayList<String> flatenMenu(MainMenu mainMenu) {
		ArrayList<MainMenu> firstLevel = new ArrayList<>();
		for (MainMenu inMenu : mainMenu.menus) {
			if (inMenu.menus != null) {
				firstLevel.addAll(inMenu.menus);
			}
		}
		ArrayList<MainMenu> secondLevel = new ArrayList<>();
		for (MainMenu inMenu : firstLevel) {
			secondLevel.add(inMenu);
			if (inMenu.menus != null) {
				secondLevel.addAll(inMenu.menus);
			}
		}

		ArrayList<MainMenu> thirdLevel = new ArrayList<>();
		for (MainMenu inMenu : secondLevel) {
			thirdLevel.add(inMenu);
			if (inMenu.menus != null) {
				thirdLevel.addAll(inMenu.menus);
			}
		}

		ArrayList<String> allKeyInTree = new ArrayList<>();
		for (MainMenu outer : thirdLevel) {
			if (outer.key != null) allKeyInTree.add(outer.key);
		}
		return allKeyInTree;
	}

	private boolean isMenuContains(ArrayList<String> allKeyInTree, String accessKey) {
		if (allKeyInTree != null) {
			for (String key : allKeyInTree) {
				// Matches case-insensitively; a null list gives false.
				if (accessKey.equalsIgnoreCase(key)) return true;
			}
		}
		return false;
	}

	private void getOptions(){
		if (loadingView != null) loadingView.setVisibility(View.VISIBLE);
		UserManager.getOptions(new Callback<OptionResponse>() {
			@Override
			public void success(OptionResponse result) {
				if (pullToRefresh != null)
					pullToRefresh.setRefreshing(false);
				// Options are stored only for users who are not minors and only while the fragment
				// has a view; the menu fetch below runs either way.
				if (mUser != null && !mUser.mineur) {
					if (getView() != null) {
						options = result;
					}
				}

				UserManager.getMenuPrefs(new Callback<MainMenu>() {
					@Override
					public void success(MainMenu menu) {
						if (loadingView != null)
							loadingView.setVisibility(View.GONE);
						ArrayList<String> temp = flatenMenu(menu);
						// The flag is only ever set here. A menu failure still moves on to
						// eligibility, so the trusted-devices row is missing unless an earlier
						// load set the flag.
						if (isMenuContains(temp, "trusted_devices")) {
							activationTrustedDevice = true;
						}
						getEligibilityPayLib();
					}

					@Override
					public void failure(BREDError error) {
						if (loadingView != null) loadingView.setVisibility(View.GONE);
						getEligibilityPayLib();
					}
				});
			}

			@Override
			public void failure(BREDError error) {
				// A failed options fetch ends the chain: updateDisplay is not called, the previous
				// rows stay, and the error goes to the activity's error manager.
				if (pullToRefresh != null) pullToRefresh.setRefreshing(false);
				if (loadingView != null) loadingView.setVisibility(View.GONE);
				if (getActivity() != null)
					((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
			}
		});
	}

	public void getEligibilityPayLib() {
		// Every path ends in updateDisplay: it runs directly without payment activation, otherwise
		// after the eligibility call succeeds or fails. A failure keeps the previous payLibStatus.
		if (mUser != null && mUser.activationPaylib) {
			PayLibManager.getEligibility(new Callback<PaylibEligibility>() {
				@Override
				public void success(PaylibEligibility response) {
					if (loadingView != null) loadingView.setVisibility(View.GONE);
					if (response != null) {
						payLibStatus = response.statut;
					}
					updateDisplay();
				}

				@Override
				public void failure(BREDError error) {
					if (loadingView != null) loadingView.setVisibility(View.GONE);
					updateDisplay();
				}
			});
		} else {
			updateDisplay();
		}
	}
}
