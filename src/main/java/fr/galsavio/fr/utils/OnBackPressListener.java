package fr.galsavio.fr.utils;

/**
 * Lets a fragment take back presses before the activity handles them.
 */
public interface OnBackPressListener {

    /**
     *
     * @return if the back press is intercepted by current fragment then return true, else return false.
     */
    boolean onBackPressed();
}
