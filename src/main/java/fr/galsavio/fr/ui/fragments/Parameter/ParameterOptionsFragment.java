/*
 * Shows the user's account options as a pull-to-refresh list of ParameterInfo rows. A user whose
 * univers matches neither the individual nor the pro space gets per-entity options through
 * getOptionsMandataire. Every other user, including a null one, gets plain options through
 * getOptions. Each load shows the loading view. On success it hides that view, stops the refresh
 * spinner and passes the built rows to the adapter. On failure it sends the error to the
 * activity's error manager. Creation, pull-to-refresh and the adapter's update callbacks all run
 * this same choice of loader.
 */
package fr.galsavio.fr.ui.fragments.Parameter;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Option;
import fr.galsavio.fr.data.models.OptionMandataire;
import fr.galsavio.fr.data.models.OptionResponse;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.PaylibActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;

import java.util.ArrayList;

public class ParameterOptionsFragment extends BREDFragment
{
	private ParameterAdapter	adapter;

	private SwipeRefreshLayout	pullToRefresh;
	private LoadingView	loadingView;	
	
	/* Options */
	private OptionResponse		options;
	private OptionMandataire	optionMandataire;
	private User				mUser;
	/**
	 * Holds the position of the entity picked in the picker row, or -1 before any pick.
	 * showOptionsMandataire falls back to entity 0 in that case. The value survives reloads, so a
	 * refresh keeps showing the picked entity.
	 */
	private int indexMandataire = -1;
	
	@Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.fragment_parameter_viewpager_option, container, false);
		final RecyclerView recyclerView = view.findViewById(R.id.recyclerviewOption);
		loadingView = view.findViewById(R.id.loadingViewOption);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			// Replaces the layout id with a generated one so it cannot clash with another view in
			// the same hierarchy. After this the view can no longer be found by its layout id, so
			// the field is the only handle to it.
			loadingView.setId(View.generateViewId());
		}
		pullToRefresh = view.findViewById(R.id.pullToRefreshOption);
		pullToRefresh.setOnRefreshListener(() -> {
			if (mUser!=null && !UserManager.SPACE_INDIVIDUAL.equalsIgnoreCase(mUser.univers) && !UserManager.SPACE_PRO.equalsIgnoreCase(mUser.univers))
			{
				getOptionsMandataire();
			} else
			{
				getOptions();
			}
		});

		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
		adapter = new ParameterAdapter(new ParameterListener()
		{
			@Override public void parameterButtonFunction(int section)
			{
				// Only a tap on section 19, by a user with Paylib activated, opens PaylibActivity.
				// Every other tap does nothing here.
				if (mUser != null) {
					if (mUser.activationPaylib) {
						if (section == 19) {
							if (getActivity() != null) {
								Intent intent = new Intent(getActivity(), PaylibActivity.class);
								startActivity(intent);
							}
						}
					}
				}
			}

			@Override public void parameterSwitchFunction(int section, boolean isChecked)
			{

			}

			@Override public void updateDatas()
			{
				if (mUser!=null && !UserManager.SPACE_INDIVIDUAL.equalsIgnoreCase(mUser.univers) && !UserManager.SPACE_PRO.equalsIgnoreCase(mUser.univers))
				{
					getOptionsMandataire();
				} else
				{
					getOptions();
				}
			}

			@Override public void updateMandataireOption(int position)
			{
				// The index is stored before the reload so that showOptionsMandataire renders the
				// entity just picked. Without it the list would snap back to the previous entity.
				indexMandataire=position;
				if (mUser!=null && !UserManager.SPACE_INDIVIDUAL.equalsIgnoreCase(mUser.univers) && !UserManager.SPACE_PRO.equalsIgnoreCase(mUser.univers))
				{
					getOptionsMandataire();
				} else
				{
					getOptions();
				}
			}
		},(BREDActivity) getActivity());
		recyclerView.setAdapter(adapter);

		// The listener and the refresh lambda read mUser when they run, not when they are built.
		// So assigning it here, after they are set up, still reaches them.
		mUser = UserManager.getUser();
		if (mUser!=null && !UserManager.SPACE_INDIVIDUAL.equalsIgnoreCase(mUser.univers) && !UserManager.SPACE_PRO.equalsIgnoreCase(mUser.univers))
		{
			getOptionsMandataire();
		} else
		{
			getOptions();
		}

		return view;
	}

	private void getOptions()
	{
		if (loadingView != null)
		{
			loadingView.setVisibility(View.VISIBLE);
		}
		UserManager.getOptions(new Callback<OptionResponse>()
		{
			@Override public void success(final OptionResponse _response)
			{
				if (loadingView != null)
				{
					loadingView.setVisibility(View.GONE);
				}
				if (pullToRefresh != null)
				{
					pullToRefresh.setRefreshing(false);
				}
				// The response is dropped when mUser is null, when mUser.mineur is set, or when
				// the fragment no longer has a view. A late callback therefore never touches a
				// destroyed layout.
				if (mUser != null && !mUser.mineur && getView() != null)
				{
					options = _response;
					showOptions(options);
				}
			}

			@Override public void failure(final BREDError _error)
			{
				if (pullToRefresh != null)
				{
					pullToRefresh.setRefreshing(false);
				}
				if (loadingView != null)
				{
					loadingView.setVisibility(View.GONE);
				}
				if (getActivity() != null)
				{
					((BREDActivity) getActivity()).getErrorManager().addErrorMessage(_error);
				}
			}
		});
	}

	private void getOptionsMandataire()
	{
		if (loadingView != null)
		{
			loadingView.setVisibility(View.VISIBLE);
		}
		UserManager.getOptionsMandataire(new Callback<OptionMandataire>()
		{
			@Override public void success(final OptionMandataire _optionMandataire)
			{
				if (loadingView != null)
				{
					loadingView.setVisibility(View.GONE);
				}
				if (pullToRefresh != null)
				{
					pullToRefresh.setRefreshing(false);
				}
				if (mUser != null && !mUser.mineur && getView() != null)
				{
					// Kept in a field because showOptionsMandataire reads it rather than taking a
					// parameter.
					optionMandataire = _optionMandataire;
					showOptionsMandataire();
				}
			}

			@Override public void failure(final BREDError _error)
			{
				if (pullToRefresh != null)
				{
					pullToRefresh.setRefreshing(false);
				}
				if (loadingView != null)
				{
					loadingView.setVisibility(View.GONE);
				}
				if (getActivity() != null)
				{
					((BREDActivity) getActivity()).getErrorManager().addErrorMessage(_error);
				}
			}
		});
	}

	/**
	 * Builds the list in a fixed order. First comes a Budget row (type 16) for individual-space
	 * users. Next come the third-party options. When at least one entity exists, an entity header
	 * row (type 14) follows, then that entity's options. Each entity option carries the full
	 * entity list and the selected index. With indexMandataire -1 and three entities, entity 0 is
	 * shown.
	 */
	private void showOptionsMandataire()
	{
		final ArrayList<ParameterInfo> infos = new ArrayList<>();

		final User user = UserManager.getUser();
		if(UserManager.SPACE_INDIVIDUAL.equalsIgnoreCase(user.univers)) {
		    infos.add(new ParameterInfo("Budget", "Gérer le mode catégorisation", "\uf200", 16));
        }

		/* Options */
		if (optionMandataire.optionsTiers != null)
		{
			for (final Option option : optionMandataire.optionsTiers.options)
			{
				// Options whose id is SEC are never listed, whatever their case.
				if (!option.id.equalsIgnoreCase("SEC"))
				{
					infos.add(buildOptionInformation(option));
				}
			}
		}

		/* OptionsPM */
		if (optionMandataire.optionsPM != null && optionMandataire.optionsPM.size() > 0)
		{
			// The header row carries the whole entity list and the chosen index. This lets its
			// picker offer every raisonSociale and report a position back.
			infos.add(new ParameterInfo(optionMandataire.optionsPM.get(indexMandataire > -1 ? indexMandataire : 0).raisonSociale, "", "\uf577", 14,optionMandataire.optionsPM,(indexMandataire > -1 ? indexMandataire : 0)));

			if(optionMandataire.optionsPM.get(indexMandataire > -1 ? indexMandataire : 0)!=null ) {
				for (final Option option : optionMandataire.optionsPM.get(indexMandataire > -1 ? indexMandataire : 0).options)
				{
					if (!option.id.equalsIgnoreCase("SEC"))
					{
						ParameterInfo info = buildOptionInformation(option);
						info.optionMandataire = optionMandataire.optionsPM;
						info.indexMandataire = indexMandataire > -1 ? indexMandataire : 0;
						infos.add(info);
					}
				}
			}
		}

		adapter.setData(infos);
	}

	/**
	 * Same row building as for entities, but with a single option list. A null response leaves
	 * only the Budget row, or an empty list.
	 */
	private void showOptions(final OptionResponse _options)
	{
		final ArrayList<ParameterInfo> infos = new ArrayList<>();

		final User user = UserManager.getUser();
		if(UserManager.SPACE_INDIVIDUAL.equalsIgnoreCase(user.univers)) {
			infos.add(new ParameterInfo("Budget", "Gérer le mode catégorisation", "\uf200", 16));
		}

		if (_options != null)
		{
			/* Options */
			for (final Option option : _options.options)
			{
				if (!option.id.equalsIgnoreCase("SEC"))
				{
					infos.add(buildOptionInformation(option));
				}
			}
		}

		adapter.setData(infos);
	}

	/**
	 * The subtitle checks instanceCloture before souscrit. An option with both flags set shows "En
	 * instance de clôture", not its subscription date.
	 */
	private ParameterInfo buildOptionInformation(final Option _option)
	{
		if (_option.instanceCloture)
		{
			return new ParameterInfo(_option.nom, "En instance de clôture", getIcon(_option.id), getType(_option.id), _option);
		}
		if (_option.souscrit)
		{
			return new ParameterInfo(_option.nom, "souscrit le " + _option.dateSouscription, getIcon(_option.id), getType(_option.id), _option);
		} else
		{
			return new ParameterInfo(_option.nom, "non souscrit", getIcon(_option.id), getType(_option.id), _option);
		}
	}

	/**
	 * Matches the id case-insensitively against three known ids. A null or unknown id gets the
	 * default glyph.
	 */
	private String getIcon(final String _type)
	{
		if (_type != null)
		{
			if (_type.equalsIgnoreCase("ECOFFRE"))
			{
				return "\uf187";
			} else if (_type.equalsIgnoreCase("REL"))
			{
				return "\uf15c";
			} else if (_type.equalsIgnoreCase("BRS"))
			{
				return "\uf201";
			}
		}
		return "\uf200";
	}

	/**
	 * Returns the row type code the adapter receives: ECOFFRE 15, REL 13, BRS 12. Any other id, or
	 * null, gives 17.
	 */
	private int getType(final String _type)
	{
		if (_type != null)
		{
			if (_type.equalsIgnoreCase("ECOFFRE"))
			{
				return 15;
			} else if (_type.equalsIgnoreCase("REL"))
			{
				return 13;
			} else if (_type.equalsIgnoreCase("BRS"))
			{
				return 12;
			}
		}
		return 17;
	}
}
