/*
 * Holds the Gson-mapped fields of a subscription response: a key, service and iframe URLs,
 * subscriber name and civility, and subscription identifiers and date.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ImmoResponse implements Serializable {
    @Expose public String key;
    @Expose public String iframeUrl;
    @Expose public String serviceURL;
    @Expose public String subscriptionId;
    @Expose public String firstName;
    @Expose public String lastName;
    @Expose public String civility;
    @Expose public String subscriptionUUID;
    @Expose public long subscriptionDate;
}
