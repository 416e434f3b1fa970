/*
 * Contract with two no-argument actions, delete and reload.
 */
package fr.galsavio.fr.immo;

public interface ImmoAgendaInterface {
    void delete();
    void reload();
}
