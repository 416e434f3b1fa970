/*
 * Wraps a single exposed Rib, which Gson nests under the key rib.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

public class DomiciliationEmetteur {
    @Expose
    public Rib rib;
}
