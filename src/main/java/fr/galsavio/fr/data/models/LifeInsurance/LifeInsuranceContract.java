package fr.galsavio.fr.data.models.LifeInsurance;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * One life insurance contract. lifeSafeRef (no Expose) is set by the account screens to the
 * holding the contract belongs to.
 */
public class LifeInsuranceContract implements Serializable {

	@Expose public long								numero;
	@Expose public String							libelleProduit;
	@Expose public double							valorisation;
	@Expose public String							cptRattachement;
	@Expose public List<LifeInsuranceAllocation>	allocations;
			/**
			 * Not transient, so Java serialization of a contract also writes the holding it points
			 * to, along with that holding's contracts.
			 */
			public LifeInsurance					lifeSafeRef;

}
