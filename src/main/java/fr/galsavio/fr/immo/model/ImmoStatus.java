/*
 * Gson-mapped status record carrying a type string and two email addresses.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ImmoStatus implements Serializable {
    @Expose public String type;
    @Expose public String emailAddress1;
    @Expose public String emailAddress2;
}
