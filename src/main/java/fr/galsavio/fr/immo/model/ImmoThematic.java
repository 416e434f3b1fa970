/*
 * Thematic described by five strings: idThematic, name, type, picto and color. The constructor
 * sets all five at once, and @Expose marks them for Gson mapping.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ImmoThematic implements Serializable {
    @Expose public String idThematic;
    @Expose public String name;
    @Expose public String type;
    @Expose public String picto;
    @Expose public String color;

    public ImmoThematic(String idThematic, String name, String type, String picto, String color) {
        this.idThematic = idThematic;
        this.name = name;
        this.type = type;
        this.picto = picto;
        this.color = color;
    }

}
