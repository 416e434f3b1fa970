/*
 * Exposed description of an agenda theme: its id, name and type, all kept as strings.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ImmoAgendaThematic implements Serializable {

    @Expose
    public String idThematic;
    @Expose
    public String name;
    @Expose
    public String type;

}
