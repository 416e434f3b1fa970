/*
 * One slice of a holding's repartition chart: a key, its summed amount as a double, and a color
 * kept as a string.
 */
package fr.galsavio.fr.data.models.LifeInsurance;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class LifeInsuranceAvoirsChart implements Serializable {

	@Expose public String color;
	@Expose public String key;
	@Expose public double sum;
}
