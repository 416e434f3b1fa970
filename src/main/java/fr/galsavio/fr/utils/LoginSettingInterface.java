/*
 * Declares two no-argument callbacks, nextStep and skipStep, with no return values.
 */
package fr.galsavio.fr.utils;

public interface LoginSettingInterface {

    void nextStep();

    void skipStep();

}
