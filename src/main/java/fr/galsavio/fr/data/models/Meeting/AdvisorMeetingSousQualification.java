/*
 * Sub-subject of an AdvisorMeetingQualification. It carries the same code, label, profile, flags
 * and per-kind durations, but none of the document header or footer strings.
 */
package fr.galsavio.fr.data.models.Meeting;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class AdvisorMeetingSousQualification implements Serializable {

	@Expose public String code;
	@Expose public String comment_required;
	@Expose public String libelle;
	@Expose public String profil;
	@Expose public boolean rdvMultiConseiller;
	@Expose public int transactionnel;
	@Expose public int duree_agence;
	@Expose public int duree_tel;
	@Expose public int duree_visio;
}
