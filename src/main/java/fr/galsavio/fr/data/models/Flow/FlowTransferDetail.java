/*
 * Holds the reference lists for a flow transfer form: countries, currencies, and four lists that
 * share FlowDeviseDetail's libelle, code and infobulle layout.
 */
package fr.galsavio.fr.data.models.Flow;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class FlowTransferDetail implements Serializable {

	@Expose public List<FlowTransferDetail.FlowCountry> listePays;
	/**
	 * periodicites uses FlowDeviseDetail, and so do motifsEco, natures and typesDeFrais.
	 */
	@Expose public List<FlowTransferDetail.FlowDeviseDetail> periodicites;
	@Expose public List<FlowTransferDetail.FlowDevise> listeDevises;
	@Expose public List<FlowTransferDetail.FlowDeviseDetail> motifsEco;
	@Expose public List<FlowTransferDetail.FlowDeviseDetail> natures;
	@Expose public List<FlowTransferDetail.FlowDeviseDetail> typesDeFrais;

	public static class FlowCountry implements Serializable {

		@Expose public String libellePays;
		@Expose public String codeISO;
	}

	public static class FlowDevise implements Serializable {

		/**
		 * The currency code sits one level deeper, in typeDeviseSwift.code, so it cannot be read
		 * when typeDeviseSwift is null.
		 */
		@Expose public TypeDeviseSwift typeDeviseSwift;
		@Expose public String libelle;

		public static class TypeDeviseSwift implements Serializable {
			@Expose public String code;
		}
	}

	public static class FlowDeviseDetail implements Serializable {

		@Expose public String libelle;
		@Expose public String code;
		@Expose public String infobulle;
	}
}
