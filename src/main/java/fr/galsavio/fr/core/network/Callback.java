package fr.galsavio.fr.core.network;

import java.io.Serializable;

/**
 * @param <T> objet encapsuler en reponse de la requete WS
 */

public interface Callback<T> extends Serializable {

    /**
     * Gestion du success de la requete
     *
     * @param result l'objet encapsulé en réponse
     */
    void success(T result);

    /**
     * Gestion du failure de la requete
     *
     * @param error l'erreur CRM
     */
    void failure(BREDError error);
}
