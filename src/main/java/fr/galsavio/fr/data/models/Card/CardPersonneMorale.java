/*
 * Holds a legal entity's idPM and raisonSociale, plus its comptes list, each entry holding only a
 * numero.
 */
package fr.galsavio.fr.data.models.Card;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class CardPersonneMorale implements Serializable {

	@Expose public List<CardPersonneMoraleCompte> comptes;
	@Expose public String raisonSociale;
	@Expose public String idPM;
}
