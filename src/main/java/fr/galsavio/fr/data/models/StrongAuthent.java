/*
 * Wraps a StrongAuthentList with two context strings; the explicit empty constructor leaves all
 * three fields null.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class StrongAuthent implements Serializable {

    public StrongAuthent(){}

    @Expose
    public StrongAuthentList liste;
    @Expose
    public String contextAppli;
    @Expose
    public String context;
}
