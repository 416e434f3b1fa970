/*
 * Exposed boolean flags plus phone-number and message strings; every flag is a primitive, so a key
 * absent from the JSON reads as false.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class StrongAuthentList implements Serializable {

    /**
     * Explicit no-argument constructor that leaves every flag false and every string null until
     * mapping or code sets them.
     */
    public StrongAuthentList(){}

    @Expose
    public boolean elcard;
    @Expose
    public boolean sms;
    @Expose
    public boolean trustedMobile;
    @Expose
    public String numTel;
    @Expose
    public boolean usb;
    @Expose
    public String numTelFixe;
    @Expose
    public boolean svi;
    @Expose
    public boolean otp;
    @Expose
    public boolean mail;
    @Expose
    public boolean password;
    @Expose
    public boolean notification;
    @Expose
    public boolean newModal;
    @Expose
    public String message;
}
