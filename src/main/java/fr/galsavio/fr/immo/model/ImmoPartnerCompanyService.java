/*
 * Mirror of ImmoPartnerCompany for use as a service entry: it has the same display, subscription,
 * trial and offer fields, filled by copying them from a company, and also keeps a reference to
 * that company.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class ImmoPartnerCompanyService implements Serializable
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
    @Expose
    public String videoLink;
    @Expose
    public String cguLink;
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
    @Expose
    public ImmoPartnerCompany immoPartnerCompany;

    /**
     * Copies every field of the company except type by plain assignment, so the offers and
     * subscriptions lists are shared with the company rather than duplicated and a change made
     * through either object is seen by the other. A null company throws NullPointerException on
     * the first read.
     */
    public ImmoPartnerCompanyService(ImmoPartnerCompany company)
    {
        availabilityStartDate = company.availabilityStartDate;
        cguLink = company.cguLink;
        dataProtectionLink = company.dataProtectionLink;
        description = company.description;
        label = company.label;
        license = company.license;
        menuLabel = company.menuLabel;
        picture = company.picture;
        serviceCode = company.serviceCode;
        serviceLink = company.serviceLink;
        subscribed = company.subscribed;
        titleDetail = company.titleDetail;
        titleLabel = company.titleLabel;
        titleResume = company.titleResume;
        videoLink = company.videoLink;
        available = company.available;
        serviceProvider = company.serviceProvider;
        subscriptionUUID = company.subscriptionUUID;
        subscriptionType = company.subscriptionType;
        trialDaysLeft = company.trialDaysLeft;
        trialEndDate = company.trialEndDate;
        offers = company.offers;
        subscriptions = company.subscriptions;
        indicator = company.indicator;

        // Keeping the source company lets callers reach fields this class lacks, such as type, and
        // the object the copies came from.
        immoPartnerCompany = company;
    }

}
