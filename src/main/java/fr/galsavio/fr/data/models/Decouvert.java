/*
 * Two Gson-exposed fields: an isActive flag and a double amountAuthorized.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Decouvert implements Serializable {
    @Expose
   public boolean isActive;
    @Expose
    public double amountAuthorized;
}
