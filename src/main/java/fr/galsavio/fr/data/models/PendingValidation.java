/*
 * Serializable record of one validation request with string id, contexts, authentication type,
 * payload and status, plus created and updated times held as doubles.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class PendingValidation implements Serializable {

	@Expose public String	id;
	@Expose public String	authStrongContext;
	@Expose public String	context;
	@Expose public String	typeAuthentification;
	@Expose public String	payload;
	@Expose public String	status;
	@Expose public double	created;
	@Expose public double	updated;

}
