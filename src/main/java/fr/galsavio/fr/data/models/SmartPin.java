/*
 * Serializable holder for three exposed strings, kta, ktk and pinBlock, mapped from JSON.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class SmartPin implements Serializable {

    @Expose
    public String kta;
    @Expose
    public String ktk;
    @Expose
    public String pinBlock;
}
