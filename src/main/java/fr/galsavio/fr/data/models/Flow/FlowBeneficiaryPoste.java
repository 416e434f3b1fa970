/*
 * Holds a poste reference made only of its numero as text.
 */
package fr.galsavio.fr.data.models.Flow;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class FlowBeneficiaryPoste implements Serializable {

	@Expose public String numero;
}
