/*
 * Lets a list's "more" row ask its screen for the next page.
 */
package fr.galsavio.fr.ui.fragments.Operations;

public interface OperationInterface {
    void loadMoreOperations();
}
