package fr.galsavio.fr.data.models.Card;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.data.models.PendingPlafondDetail;

import java.io.Serializable;
import java.util.List;

/**
 * A card's current limits. The same shape carries one day of the calendar of amounts used and
 * available (dateCalendrier, montant*) in listeEncours.encoursPaiement / encoursRetrait.
 */
public class CardCurrentLimit implements Serializable {

	@Expose public CardWithdrawLimit listePlafondRetraitDTO;
	/**
	 * Holds the day-by-day calendars in its encoursPaiement and encoursRetrait lists. The type
	 * allows any depth of nesting, so each level may be null.
	 */
	@Expose public CardCurrentLimit listeEncours;
	@Expose public double montantDisponible;
	@Expose public PendingPlafondDetail plafondPaiement;
	@Expose public double montantEncours;
	@Expose public boolean activationBoutonModificationPlafondPaiement;
	@Expose public boolean activationBoutonModificationPlafondRetrait;
	/**
	 * Zero when the JSON has no calendar date.
	 */
	@Expose public long dateCalendrier;
	@Expose public double montantInternationalDisponible;
	@Expose public List<CardCurrentLimit> encoursRetrait;
	/**
	 * These validity dates are zero when the JSON leaves them out.
	 */
	@Expose public long dateValiditePlafondTemporairePaiement;
	@Expose public long dateValiditePlafondTemporaireRetrait;
	@Expose public List<CardCurrentLimit> encoursPaiement;
	@Expose public double montantInternationalEncours;
	@Expose public double montantNationalDisponible;
}
