/*
 * One subscription to a partner service: its uuid, subscription status, service status and
 * subscription date, all kept as strings.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ImmoPartnerCompanySubscription implements Serializable
{

    @Expose
    public String subscriptionUuid;
    @Expose
    public String status;
    @Expose
    public String serviceStatus;
    @Expose
    public String subscriptionDate;

}
