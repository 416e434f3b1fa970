package fr.galsavio.fr.ui.fragments.EpargneConnectee;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.galsavio.fr.R;
import fr.galsavio.fr.utils.BREDFragment;

/**
 * Shows a static tutorial page for either the livret or the cagnotte project.
 */
public class ECTutoFragment extends BREDFragment 
{
	private static String KEY_IS_CAGNOTTE = "is_cagnotte";

	/**
	 * Create the tutorial fragment and fill it
	 * @param isCagnotte Whether to show the cagnotte tutorial instead of the livret one
	 * @return Fragment instance
	 */
	public static ECTutoFragment newInstance(boolean isCagnotte) 
	{
		ECTutoFragment fragment = new ECTutoFragment();

		Bundle args = new Bundle();
		args.putBoolean(KEY_IS_CAGNOTTE, isCagnotte);
		
		fragment.setArguments(args);

		return fragment;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Which layout to use
		int layout = R.layout.fragment_ec_tuto_livret;
		// With no arguments, or with the flag false, the livret tutorial is shown.
		if (getArguments() != null)
		{
			boolean isCagnotte = getArguments().getBoolean(KEY_IS_CAGNOTTE, false);
			if(isCagnotte)
				layout = R.layout.fragment_ec_tuto_cagnotte;
		}

		return inflater.inflate(layout, container, false);
	}
}
