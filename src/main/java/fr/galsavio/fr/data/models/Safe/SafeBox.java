package fr.galsavio.fr.data.models.Safe;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * A safe box and its top folders.
 */
public class SafeBox implements Serializable {

	/**
	 * The list sits at folders.folders, mirroring the JSON nesting.
	 */
	@Expose public Folders folders;

	public static class Folders implements Serializable {
		@Expose public List<SafeBoxFolder> folders;
	}

}
