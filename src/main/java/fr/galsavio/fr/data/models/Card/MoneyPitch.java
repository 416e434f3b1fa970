/*
 * Holds a single url string.
 */
package fr.galsavio.fr.data.models.Card;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class MoneyPitch implements Serializable {

	@Expose public String url;
}
