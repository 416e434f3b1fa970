/*
 * Process-wide holder for the life insurance flow's working state: client and statement details,
 * contract data, payment amounts, and allocation and recap lists that screens hand to one another.
 * All fields are public and mutable, with no reset method, so any screen can read or replace them
 * and values remain set until overwritten. LifeInsuranceRepartAdapter reads montantNet to convert
 * between percentages and euro amounts.
 */
package fr.galsavio.fr.ui.fragments.LifeInsurance;

import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceActe;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceCompartiment;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceDetail;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceGaranty;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceInfo;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceReleve;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceReleveDetail;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceReleveDetailGeneral;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceVersement.LifeInsuranceVersement;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceVersement.LifeInsuranceVersementControle;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceVersement.ListeChoixOrigine;
import fr.galsavio.fr.ui.adapters.items.AccountLifeInsuranceContractItem;

import java.util.ArrayList;

public class LifeInsuranceSession {

    private static LifeInsuranceSession ref;

    private LifeInsuranceSession() {}

    /**
     * Synchronised lazy creation guarantees a single instance across threads; reads and writes of
     * the fields themselves are not synchronised.
     */
    public static synchronized LifeInsuranceSession getInstance(){

        if(ref == null)
            ref = new LifeInsuranceSession();
        return ref;
    }

    public LifeInsuranceReleveDetail.LifeInsuranceInfosClient infosClient;

    public LifeInsuranceReleveDetail.LifeInsuranceInfosReleve infosReleve;

    public LifeInsuranceReleveDetail.LifeInsuranceInfosGestionLibre infosGestionLibre;

    public LifeInsuranceDetail detail;

    public ArrayList<LifeInsuranceGaranty> saveSupportsDocs;

    public ArrayList<Object> listRepart;

    public double montantBrut;

    public double montantFrais;

    /**
     * Used as the base for percent and euro conversions in the allocation adapter; while it is 0,
     * derived percentages become NaN or Infinity.
     */
    public double montantNet;

    public String deductibiliteFiscale;

    public ArrayList<LifeInsuranceCompartiment> compartiments;

    public ArrayList<Object> listCompartiments;

    public ArrayList<Object> saveRecap;

    public String infoComplementary;


    public LifeInsuranceVersementControle versementControle;

    public ListeChoixOrigine origineFonds;

    public LifeInsuranceCompartiment infosCompartiment;


    public LifeInsuranceVersement infos;

    public LifeInsuranceActe actes;

    public LifeInsuranceReleve releve;

    public LifeInsuranceInfo info;

    public LifeInsuranceReleveDetailGeneral infoGenerales;

    public AccountLifeInsuranceContractItem contract;






}
