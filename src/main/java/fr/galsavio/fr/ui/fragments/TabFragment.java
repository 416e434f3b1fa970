/*
 * Empty abstract base type for fragments used as tabs.
 */
package fr.galsavio.fr.ui.fragments;

import fr.galsavio.fr.utils.BREDFragment;

public abstract class TabFragment extends BREDFragment {

}
