/*
 * Callback contract for reporting that a transfer type was chosen.
 */
package fr.galsavio.fr.ui.fragments;

public interface MyComboTransferInterface {

    void onTransferTypeSelected();
}
