/*
 * Callbacks FavoriteAdapter fires when a bottom-sheet row is clicked.
 */
package fr.galsavio.fr.ui.adapters;

public interface FavoriteInterface {

    void favoritePoste(String numeroPoste);
    void totalAvoir();
    void noneFavorite();
}
