package fr.galsavio.fr.ui.fragments.Retirement;

/**
 * Tap on a row of the retirement simulation menu, by position.
 */
public interface RetirementSavingListener {
    /**
     * index is the position of the tapped row in the menu list.
     */
    void onClick(int index);
}
