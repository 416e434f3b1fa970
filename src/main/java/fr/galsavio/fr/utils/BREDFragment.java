/*
 * Fragment base class that reports itself to App as the current fragment when created, for
 * Crashlytics screen keys.
 */
package fr.galsavio.fr.utils;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class BREDFragment extends Fragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getActivity() != null) {
			((App) getActivity().getApplicationContext()).setCurrentFragment(this);
		}
		
	}

}
