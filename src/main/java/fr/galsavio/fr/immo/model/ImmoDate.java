/*
 * A titled month entry built from an index and a millisecond timestamp.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImmoDate implements Serializable {

    @Expose
    public String title;
    @Expose
    public int index;
    @Expose
    public long date;
    @Expose
    public boolean displayCell = true;

    /**
     * title is the full month name plus four-digit year, in the default locale and time zone.
     */
    public ImmoDate(int index, long date)
    {
        this.index = index;
        this.date = date;
        title = new SimpleDateFormat("MMMM yyyy").format(new Date(date));
    }

}
