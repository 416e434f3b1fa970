package fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceVersement;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.data.models.LifeInsurance.LifeInsurance;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceCompartiment;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsurancePeriodicite;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceVPActuel;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What a payment into a contract may be: the accounts it may come from, the origins of funds, the
 * minimum amount, the periodicities, the compartments it may be spread over, and the scheduled
 * payment in force.
 */
public class LifeInsuranceVersement implements Serializable {

	/**
	 * Field names mirror the JSON nesting. The account choices sit at ribs.ribs.listeChoixRib, and
	 * the origins at origineFonds.origineDesFonds.listeChoixOrigine.
	 */
	@Expose public Ribs						ribs;
	@Expose public OrigineFonds				origineFonds;
	/**
	 * This Montant is the nested class below, not LifeInsuranceVPActuel.Montant. That one must be
	 * written qualified in this file.
	 */
	@Expose public Montant					montant;
	@Expose public LifeInsurancePeriodicite	periodicite;
	@Expose public RepartPossible			repartPossible;
	@Expose public LifeInsuranceVPActuel	vpActuel;

	public static class Ribs implements Serializable {
		@Expose public ChoixRibs ribs;
	}

	public static class ChoixRibs implements Serializable {
		@Expose public ArrayList<ListeChoixRib> listeChoixRib;
	}

	public static class OrigineFonds implements Serializable {
		@Expose public OrigineDesFonds origineDesFonds;
	}

	public static class OrigineDesFonds implements Serializable {
		@Expose public ArrayList<ListeChoixOrigine> listeChoixOrigine;
	}

	public static class Montant implements Serializable {
		@Expose public MontantNet montantNet;
		/**
		 * A String, not a boolean, kept as sent.
		 */
		@Expose public String deductibiliteFiscale;
	}

	public static class MontantNet implements Serializable {
		/**
		 * Reads 0 when absent, and no positive amount falls below 0.
		 */
		@Expose public double valeurMin;
	}

	public static class RepartPossible implements Serializable {
		@Expose public InfosSaisieCompartiment infosSaisieCompartiment;
	}

	public static class InfosSaisieCompartiment implements Serializable {
		@Expose public ArrayList<LifeInsuranceCompartiment> compartiments;
	}

}
