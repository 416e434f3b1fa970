/*
 * Holds four Gson-mapped identifiers. The three numbers are boxed Long, so a key missing from the
 * JSON leaves null rather than 0.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class HostSessionId implements Serializable {
    public static final long serialVersionUID = 1L;

    @Expose
    public Long dateSaisi;
    @Expose
    public Long heureSaisi;
    @Expose
    public Long numRef;
    @Expose
    public String idFonctionnel;
}
