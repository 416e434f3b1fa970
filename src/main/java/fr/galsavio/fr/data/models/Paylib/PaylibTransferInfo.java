/*
 * Details of a transfer: status, beneficiary name, label, amount and two reference strings, all
 * kept as strings.
 */
package fr.galsavio.fr.data.models.Paylib;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class PaylibTransferInfo implements Serializable {

	@Expose public String status;
	@Expose public String beneficiaryFullname;
	@Expose public String label;
	@Expose public String amount;
	@Expose public String ibanSearchRef;
	@Expose public String instructionRef;
}
