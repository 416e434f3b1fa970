/*
 * Plain record of six exposed strings; here color and picto are text, whereas Tutorial stores icon
 * and color as int.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Univers implements Serializable {

    @Expose
    public String color;
    @Expose
    public String universKey;
    @Expose
    public String subtitle;
    @Expose
    public String link;
    @Expose
    public String title;
    @Expose
    public String picto;

}
