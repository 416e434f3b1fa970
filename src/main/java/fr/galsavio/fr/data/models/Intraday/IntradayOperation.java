package fr.galsavio.fr.data.models.Intraday;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * One intraday operation; dateMaj is epoch milliseconds.
 */
public class IntradayOperation implements Serializable {

	@Expose public int		codeTypeOperation;
	@Expose public String	info1;
	@Expose public String	info2;
	@Expose public double	montant;
	@Expose public String	devise;
	@Expose public long		dateMaj;
	@Expose public List<IntradayOperationDetail> details;

	/**
	 * The detail of the given code, or null when the operation has none.
	 */
	public IntradayOperationDetail getDetail(int code) {
		// A missing details list gives null, the same as no match.
		if (details != null) {
			for (IntradayOperationDetail detail : details) {
				// The first detail with the code wins; later duplicates are never returned.
				if (detail.code == code) {
					return detail;
				}
			}
		}
		return null;
	}

}
