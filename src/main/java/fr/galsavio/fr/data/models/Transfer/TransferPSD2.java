/*
 * A PSD2 transfer request as Gson maps it: the initiator, and a nested operation with its
 * description and the URL called back on success.
 */
package fr.galsavio.fr.data.models.Transfer;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class TransferPSD2 implements Serializable {

	@Expose public Operation operation;
	@Expose public String initiator;

	public static class Operation implements Serializable {
		@Expose public String description;
		@Expose public String successUrlCallback;
	}
}
