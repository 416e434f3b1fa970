/*
 * Tutorial entry that can be mapped from JSON or built in code. The constructor turns bare video
 * ids into full embed links, and tutorials lets one entry group others under a category.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class Tutorial implements Serializable {

    @Expose
    public String title;
    @Expose
    public String description;
    @Expose
    public String link;
    @Expose
    public int icon;
    @Expose
    public int color;

    @Expose
    public String category;
    @Expose
    public ArrayList<Tutorial> tutorials;

    public Tutorial(String title, String description, String link, int icon, int color) {
        this.title = title;
        this.description = description;

        // The check is case-sensitive. A bare id such as abc123 gets the embed prefix, while a
        // link already containing youtube, including one built with this prefix, is kept as is.
        // link must not be null, because contains is called on it.
        if(!link.contains("youtube")) {
            this.link = "https://www.youtube-nocookie.com/embed/" + link;
        } else {
            this.link = link;
        }

        this.icon = icon;
        this.color = color;
    }
}
