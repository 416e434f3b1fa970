/*
 * Gson-read wrapper whose values list holds the user's bill retrievers as SafeBoxRetriever
 * entries.
 */
package fr.galsavio.fr.data.models.Safe;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class SafeBoxRetrieverResponse implements Serializable {

	@Expose public List<SafeBoxRetriever> values;
}
