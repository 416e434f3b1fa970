package fr.galsavio.fr.data.models.Operation;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * Totals of one category (key) over a period. color and numero are set by the screens that build
 * such entries themselves.
 */
public class OperationCategoryStat implements Serializable {

	@Expose public String key;
	@Expose public double sum;
	/**
	 * Boxed, so a missing count is null, while a missing sum, max, min or avg reads 0.
	 */
	@Expose public Double count;
	@Expose public double max;
	@Expose public double min;
	@Expose public double avg;
			public int color;
			public String numero;

	public OperationCategoryStat() {
		// vide
	}

}
