/*
 * Gson-mapped user name, holding only first and last name strings.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ImmoUser implements Serializable {
    @Expose public String firstname;
    @Expose public String lastname;
}
