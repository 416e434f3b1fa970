/*
 * Gson-mapped holder of a bban string, the TransferIban type nested in Transfer, a type string and
 * nomBeneficiaire.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.data.models.Transfer.TransferIban;

public class DomiciliationAcrediter {
    @Expose
    public String bban;
    @Expose
    public TransferIban iban;
    @Expose
    public String type;

    @Expose
    public String nomBeneficiaire;
}
