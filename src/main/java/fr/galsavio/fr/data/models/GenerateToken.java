/*
 * Wraps one exposed token string that Gson reads from the JSON.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class GenerateToken implements Serializable {
    @Expose
    public String token;
}
