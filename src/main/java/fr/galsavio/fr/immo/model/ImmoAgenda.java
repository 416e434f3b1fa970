/*
 * Gson-annotated, serializable record of one agenda: its identifiers, update and moving dates, its
 * events as ImmoAgendaEvent objects and a list of thematic ids.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class ImmoAgenda implements Serializable
{

    @Expose
    public String agendaId;
    @Expose
    public String updateDate;
    @Expose
    public boolean customerId;
    @Expose
    public long movingDate;
    @Expose
    public ArrayList<ImmoAgendaEvent> eventList;
    @Expose
    public ArrayList<String> idThematicList;

}
