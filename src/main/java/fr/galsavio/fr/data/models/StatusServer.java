/*
 * Server status record that holds display strings and a Banner action; it is mapped from JSON and
 * Serializable.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class StatusServer implements Serializable {

    @Expose
    public Banner action;
    @Expose
    public String title;
    @Expose
    public String image64;
    @Expose
    public String code;
    @Expose
    public String color;
    @Expose
    public String libelle;
}
