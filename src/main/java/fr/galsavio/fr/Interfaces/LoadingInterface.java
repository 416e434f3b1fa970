/*
 * Two no-argument hooks, start and stop, that implementers define.
 */
package fr.galsavio.fr.Interfaces;

public interface LoadingInterface {
    void start();

    void stop();
}
