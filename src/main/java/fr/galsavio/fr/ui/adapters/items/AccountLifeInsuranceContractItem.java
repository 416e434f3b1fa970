/*
 * Life insurance list item, tagged LIFE_INSURANCE, that shows either one contract or the cumulated
 * total of a LifeInsurance holding several contracts. Each constructor fills the label and amount
 * once, so the getters only return stored values.
 */
package fr.galsavio.fr.ui.adapters.items;

import fr.galsavio.fr.data.models.LifeInsurance.LifeInsurance;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceContract;

import java.io.Serializable;

public class AccountLifeInsuranceContractItem extends AccountItem implements Serializable {
    private LifeInsurance lifeInsurance;
    private LifeInsuranceContract contract;
    private String contractLibelle;
    /**
     * A primitive double, so it reads 0.0 whenever the source object was null.
     */
    private double amount;

    // Contract
    public AccountLifeInsuranceContractItem(LifeInsuranceContract contract, LifeInsurance lifeInsurance) {
        super(AccountItemType.LIFE_INSURANCE);

        this.contract = contract;
        this.lifeInsurance = lifeInsurance;
        if (contract != null) {
            // The product label is trimmed, so a non-null contract needs a non-null
            // libelleProduit. With a null contract, the label stays null and the amount stays 0.0.
            this.contractLibelle = contract.libelleProduit.trim();
            this.amount = contract.valorisation;
        }

    }

    // Life Insurance (In case of multi contract)
    public AccountLifeInsuranceContractItem(LifeInsurance lifeInsurance) {
        super(AccountItemType.LIFE_INSURANCE);

        this.lifeInsurance = lifeInsurance;
        if (lifeInsurance != null) {
            // The fixed label "Montant cumulé" marks the total row. The amount is read from
            // avoirs, so avoirs must be non-null whenever lifeInsurance is.
            this.contractLibelle = "Montant cumulé";
            this.amount = lifeInsurance.avoirs.valeur;
        }

    }

    public LifeInsuranceContract getContract() {
        return contract;
    }

    public LifeInsurance getLifeInsurance() {
        return lifeInsurance;
    }

    public String getContractLibelle() {
        return contractLibelle;
    }

    public double getAmount() {
        return amount;
    }
}
