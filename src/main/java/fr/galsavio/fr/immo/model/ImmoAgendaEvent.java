/*
 * Holds one agenda event as read through Gson's @Expose fields, including its ImmoAgendaThematic,
 * plus two fields that carry no @Expose.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ImmoAgendaEvent implements Serializable
{

    @Expose
    public String agendaId;
    @Expose
    public String eventId;
    @Expose
    public long date;
    @Expose
    public String name;
    @Expose
    public ImmoAgendaThematic thematic;
    @Expose
    public String description;
    @Expose
    public String status;
    @Expose
    public boolean customEvent;
    @Expose
    public boolean alert;

    /**
     * display starts as true and indexDate starts at zero until code sets them.
     */
    public boolean display = true;
    public int indexDate;

}
