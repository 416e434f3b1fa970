/*
 * One meeting subject: its code, label, profile and sub-subjects. Durations for each kind of
 * meeting (duree_agence, duree_tel, duree_visio) are ints. comment_required arrives as a string,
 * rdvMultiConseiller as a boolean, and the document header and footer texts as strings.
 */
package fr.galsavio.fr.data.models.Meeting;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class AdvisorMeetingQualification implements Serializable {

	@Expose public String comment_required;
	@Expose public String code;
	@Expose public List<AdvisorMeetingSousQualification> sousQualifications;
	@Expose public String libelle;
	@Expose public String profil;
	@Expose public boolean rdvMultiConseiller;
	@Expose public int transactionnel;
	@Expose public int duree_agence;
	@Expose public int duree_tel;
	@Expose public int duree_visio;
	@Expose public String doc_entete_agence;
	@Expose public String doc_entete_tel;
	@Expose public String doc_footer;
}
