package fr.galsavio.fr.ui.fragments.Safe;

/**
 * A choice in the account picker of an entity's statements, by position.
 */
public interface SafeEntityComboListener {
    /**
     * position indexes the entity's account list shown in the sheet.
     */
    void onClick(int position);
}
