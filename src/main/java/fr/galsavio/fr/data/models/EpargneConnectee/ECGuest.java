/*
 * Holds a guest's last name, first name, email and phone; ECTransaction.guest holds one of these.
 */
package fr.galsavio.fr.data.models.EpargneConnectee;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ECGuest implements Serializable {

	@Expose public String nom;
	@Expose public String prenom;
	@Expose public String email;
	@Expose public String telephone;
}
