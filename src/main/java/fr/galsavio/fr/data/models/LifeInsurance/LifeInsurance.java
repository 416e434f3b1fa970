package fr.galsavio.fr.data.models.LifeInsurance;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * A life insurance holding: the holder, the contracts with their total value (avoirs) and the
 * repartition chart.
 */
public class LifeInsurance implements Serializable {

	@Expose public String							titulaire;
	@Expose public Avoirs							avoirs;
	@Expose public List<LifeInsuranceAvoirsChart>	avoirsChart;

	public static class Avoirs implements Serializable {
		/**
		 * Stays 0 when the key is absent, so a missing value looks like a holding worth nothing.
		 */
		@Expose public double						valeur;
		@Expose public String						dateValeur;
		@Expose public List<LifeInsuranceContract>	contrats;
	}

}
