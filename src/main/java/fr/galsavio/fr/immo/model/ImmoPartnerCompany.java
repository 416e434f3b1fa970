/*
 * Full description of a partner service as offered to the user: display texts and links,
 * subscription state and trial data, availability, provider and license, the offers available and
 * a subscription indicator.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class ImmoPartnerCompany implements Serializable
{

    @Expose
    public String serviceCode;
    @Expose
    public String label;
    @Expose
    public String serviceLink;
    @Expose
    public String description;
    @Expose
    public String titleLabel;
    @Expose
    public String titleResume;
    @Expose
    public String titleDetail;
    @Expose
    public String picture;
    @Expose
    public String dataProtectionLink;
    @Expose
    public String menuLabel;
    /**
     * type defaults to 0 and is the one field that ImmoPartnerCompanyService does not copy.
     */
    @Expose
    public int type = 0;
    @Expose
    public String videoLink;
    @Expose
    public String cguLink;
    /**
     * ImmoPartnerCompanyService shares this list and offers by reference, so changes to them show
     * through both objects.
     */
    @Expose
    public ArrayList<ImmoPartnerCompanySubscription> subscriptions;
    @Expose
    public String subscriptionUUID;
    @Expose
    public String subscriptionType;
    @Expose
    public int trialDaysLeft;
    @Expose
    public long trialEndDate;
    @Expose
    public boolean available;
    @Expose
    public long availabilityStartDate;
    @Expose
    public String serviceProvider;
    @Expose
    public boolean subscribed;
    @Expose
    public String license;
    @Expose
    public ArrayList<ImmoPartnerCompanyOffer> offers;
    @Expose
    public ImmoSubscriptionIndicator indicator;

}
