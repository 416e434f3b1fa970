package fr.galsavio.fr.utils;

import androidx.fragment.app.Fragment;

import fr.galsavio.fr.ui.views.LoadingView;

/**
 * Whether a fragment can still touch its views when a late answer comes back.
 */
public class Safety {

    /**
     * Every condition must hold. getActivity() is checked for null before isFinishing() is called
     * on it.
     */
    public static boolean isSafeFragment(Fragment fragment) {
        return fragment != null && fragment.isAdded() && !fragment.isDetached() && fragment.getActivity() != null
                && !fragment.getActivity().isFinishing() && fragment.getView() != null;
    }

    /** Same check, and the loading view the caller touches next must exist. */
    public static boolean isSafeFragment(Fragment fragment, LoadingView loadingView) {
        return isSafeFragment(fragment) && loadingView != null;
    }
}
