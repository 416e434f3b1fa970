/*
 * Gson fills the private files list directly. getFiles returns that same list object, or null when
 * the key was absent.
 */
package fr.galsavio.fr.data.models.Safe;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * The files of a folder.
 */
public class SafeBoxFileFolderResponse implements Serializable {

	@Expose private List<SafeBoxFile> files;

	public List<SafeBoxFile> getFiles() {
		return files;
	}

}
