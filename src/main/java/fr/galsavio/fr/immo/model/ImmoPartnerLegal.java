/*
 * Legal information shown for a partner: title, offer text, data-protection and CGU links, the
 * related partner service and company, the partner's legal identity and a service code.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ImmoPartnerLegal implements Serializable {

    @Expose
    public String titlePartner;
    @Expose
    public String offerDescription;
    @Expose
    public String dataProtectionLink;
    @Expose
    public String cguLink;

    @Expose
    public ImmoPartnerService immoPartnerService;
    @Expose
    public ImmoPartnerCompany immoPartnerCompany;
    @Expose
    public ImmoPartnerLegalInfos partner;
    @Expose
    public String serviceCode;
}
