/*
 * Contact request data as plain strings: phone number, time slot and zone, team, generator, and
 * two image values of different sizes.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ImmoCollectContact implements Serializable
{

    @Expose
    public String phonenumber;
    @Expose
    public String timeslot;
    @Expose
    public String timezone;
    @Expose
    public String team;
    @Expose
    public String generator;
    @Expose
    public String image;
    @Expose
    public String smallimage;
}
