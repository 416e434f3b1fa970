/*
 * Answer that only wraps the list of LifeInsuranceActeItem entries Gson reads from the actes key.
 */
package fr.galsavio.fr.data.models.LifeInsurance;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class LifeInsuranceActe implements Serializable {

	@Expose public List<LifeInsuranceActeItem> actes;
}
