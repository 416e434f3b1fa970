/*
 * Callback that receives the index of a newly selected item.
 */
package fr.galsavio.fr.utils;

public interface ComboListener {
    void onChangeItemSelection(int position);
}
