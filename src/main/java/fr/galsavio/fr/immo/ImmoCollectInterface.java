/*
 * Declares one no-argument update callback for implementers.
 */
package fr.galsavio.fr.immo;

public interface ImmoCollectInterface
{
    void update();
}
