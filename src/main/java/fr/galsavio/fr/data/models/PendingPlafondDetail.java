/*
 * Serializable payment-limit detail: a rolling period as an int, an expiry date as a long and a
 * limit amount as a double, each 0 when unset.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class PendingPlafondDetail implements Serializable {

	@Expose public int		periodeGlissante;
	@Expose public long		dateEcheance;
	@Expose public double	montantPlafond;
	
}
