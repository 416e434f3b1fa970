/*
 * Inflates the static card-blocking detail layout, with no logic of its own;
 * OppositionHomeFragment pushes it onto the back stack from its detail button.
 */
package fr.galsavio.fr.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.galsavio.fr.R;
import fr.galsavio.fr.utils.BREDFragment;

public class OppositionDetailFragment extends BREDFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_opposition_detail, container, false);

        return view;
    }
}
