/*
 * Lets a screen receive a main category with its sub-category, or a close.
 */
package fr.galsavio.fr.ui.fragments.Operations;

import fr.galsavio.fr.data.models.Operation.OperationCategory;

public interface OperationCategoSelectionInterface {
    void categoSelected(OperationCategory mainCategory, OperationCategory sousCategory);

    void close();
}
