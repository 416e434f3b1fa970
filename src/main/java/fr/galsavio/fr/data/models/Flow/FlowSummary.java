/*
 * Holds status fields stored as strings for one operation type and transmission mode; operations
 * nests further FlowSummary entries.
 */
package fr.galsavio.fr.data.models.Flow;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class FlowSummary implements Serializable {

	@Expose public String modeTransmission;
	@Expose public String enAttenteDeValidation;
	@Expose public String enAttenteDeuxiemeSignature;
	@Expose public String enAttentePremiereSignature;
	@Expose public String rejete;
	@Expose public String typeOperation;
	@Expose public List<FlowSummary> operations;
}
