/*
 * Callbacks through which dialogs and adapters drive the creditor list.
 */
package fr.galsavio.fr.ui.fragments;

public interface PrelevementInterface {
  void loading();
  void reload();
  void contestation();
}
