/*
 * Wraps the beneficiaires list, which holds each FlowBeneficiaryItem.
 */
package fr.galsavio.fr.data.models.Flow;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class FlowBeneficiary implements Serializable {

	@Expose public ArrayList<FlowBeneficiaryItem> beneficiaires;
}
