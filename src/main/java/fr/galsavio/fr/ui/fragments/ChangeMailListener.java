/*
 * Receives the personal and professional addresses after a successful change.
 */
package fr.galsavio.fr.ui.fragments;

public interface ChangeMailListener {

    void update(String mailPerso, String mailPro);
}
