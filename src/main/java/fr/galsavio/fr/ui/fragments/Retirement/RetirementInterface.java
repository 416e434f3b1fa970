/*
 * Contract for an object that refreshes its displayed content when reload is called.
 */
package fr.galsavio.fr.ui.fragments.Retirement;

public interface RetirementInterface {
    void reload();
}
