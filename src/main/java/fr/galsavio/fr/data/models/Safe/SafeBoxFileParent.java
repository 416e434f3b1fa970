package fr.galsavio.fr.data.models.Safe;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * The answer listing an account's e-statement files.
 */
public class SafeBoxFileParent implements Serializable {

	/**
	 * Null, not an empty list, when the answer has no files.
	 */
	@Expose public List<SafeBoxFile> files;
}
