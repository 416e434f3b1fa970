/*
 * Pairs an account number with a telephone number, both kept as strings.
 */
package fr.galsavio.fr.data.models.Paylib;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class PaylibInfo implements Serializable {

	@Expose public String numeroCompte;
	@Expose public String telephoneNumber;
}
