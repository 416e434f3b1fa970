/*
 * Holds a card's geographic option: an inhibition flag kept as text and the list of blocked zones.
 */
package fr.galsavio.fr.data.models.Card;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class CardGeoOptions implements Serializable {

	@Expose public String flagOptionInhibition;
	@Expose public List<String> zonesBloquees;
}
