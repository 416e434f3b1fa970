/*
 * Settings screen with three tabs in a ViewPager under a header that shows the current user's
 * name. The starting tab comes from the "index" argument, which newInstance sets. The tab indices
 * in the constants follow the order in which the fragments are added to the adapter. Each view
 * creation stores its container in the static parameterContainer, so that field points to the most
 * recently created layout.
 */
package fr.galsavio.fr.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.fragments.Parameter.ParameterAccessFragment;
import fr.galsavio.fr.ui.fragments.Parameter.ParameterInfosFragment;
import fr.galsavio.fr.ui.fragments.Parameter.ParameterOptionsFragment;
import fr.galsavio.fr.ui.fragments.Parameter.TabAdapter;
import fr.galsavio.fr.utils.BREDFragment;

import java.util.Locale;

public class ParametersV2Fragment extends BREDFragment {

	/**
	 * Tab positions, matching the order of the addFragment calls below.
	 */
	public static int PARAMETER_INFOS = 0;
	public static int PARAMETER_ACCESS = 1;
	public static int PARAMETER_OPTION = 2;

	private int currentItem = PARAMETER_INFOS;

	private User mUser;
	private AppCompatTextView userTextView;
	public static LinearLayout parameterContainer;

	public static ParametersV2Fragment newInstance(int itemIndex) {
		Bundle arguments = new Bundle();
		arguments.putInt("index", itemIndex);
		ParametersV2Fragment parametersFragment = new ParametersV2Fragment();
		parametersFragment.setArguments(arguments);
		return parametersFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_parameters_v2, container, false);

		Bundle args = getArguments();
		if (args != null) {
			// getInt returns 0 when "index" is missing, which opens the infos tab.
			currentItem = args.getInt("index");
		}

		ViewPager viewPager = view.findViewById(R.id.viewPager);
		TabLayout tabLayout = view.findViewById(R.id.tabLayout);
		parameterContainer = view.findViewById(R.id.parameterContainer);

		// The child fragment manager is used because the tab fragments are nested inside this
		// fragment.
		TabAdapter adapter = new TabAdapter(getChildFragmentManager());
		adapter.addFragment(new ParameterInfosFragment(), "Mes données");
		adapter.addFragment(new ParameterAccessFragment(), "Mes accès");
		adapter.addFragment(new ParameterOptionsFragment(), "Mes Options");

		viewPager.setAdapter(adapter);
		tabLayout.setupWithViewPager(viewPager);
		// Called after setAdapter, because before that the pager has no pages to select.
		viewPager.setCurrentItem(currentItem);
		userTextView = view.findViewById(R.id.userTextView);

		mUser = UserManager.getUser();
		if (mUser != null) {
			String userName = "";
			// Civility and first name each add a trailing space only when non-null. For example,
			// "Mme", null and "X" give "Mme X", which is shown as "MME X" after uppercasing.
			userName += mUser.civilite != null ? mUser.civilite + " " : "";
			userName += mUser.prenom != null ? mUser.prenom + " " : "";
			userName += mUser.nom;
			userTextView.setText(userName.toUpperCase(Locale.getDefault()));
		}

		return view;
	}
}
