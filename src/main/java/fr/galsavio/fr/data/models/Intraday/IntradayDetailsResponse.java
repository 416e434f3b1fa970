/*
 * Wraps the intradays list, which holds the IntradayOperation entries of one detail answer.
 */
package fr.galsavio.fr.data.models.Intraday;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class IntradayDetailsResponse implements Serializable {

	@Expose public List<IntradayOperation> intradays;
}
