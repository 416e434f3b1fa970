/*
 * Declares three no-argument callbacks with no return values: nextStep, skipStep and close.
 */
package fr.galsavio.fr.utils;

public interface LoginSettingBREDSecureInterface {

    void nextStep();

    void skipStep();

    void close();
}
