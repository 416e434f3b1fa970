/*
 * Wraps the list of Operation entries that Gson reads from the operations key.
 */
package fr.galsavio.fr.data.models.Operation;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class OperationsResponse implements Serializable {

	@Expose public ArrayList<Operation> operations;

}
