/*
 * Holds an invitation's creation text, destination and invitee name.
 */
package fr.galsavio.fr.data.models.EpargneConnectee;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ECInvitation implements Serializable {

	@Expose public String created;
	@Expose public String destination;
			/**
			 * index has no Expose, so an Expose-only Gson leaves it at zero on read.
			 */
			public int index;
	@Expose public String nom;
	@Expose public String prenom;
}
