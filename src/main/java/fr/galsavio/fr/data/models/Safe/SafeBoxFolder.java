package fr.galsavio.fr.data.models.Safe;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * A folder of the safe box. Bank folders have a negative id; partnerRef tells the collected
 * ("collector") and personal ("personnal") ones.
 */
public class SafeBoxFolder implements Serializable {

	/**
	 * Integer rather than int, so a missing id stays null instead of reading as 0.
	 */
	@Expose public Integer				id;
	@Expose public String				name;
	@Expose public String				partnerRef;
	@Expose public List<SafeBoxFolder>	folders;
	@Expose public List<SafeBoxFile>	files;

	public SafeBoxFolder() {
		// vide
	}

	/**
	 * Takes the content of the given folder, keeping this object (which screens may hold).
	 */
	public void update(SafeBoxFolder folder) {
		// The lists are taken by reference, so later changes to them show in both folders.
		this.id = folder.id;
		this.name = folder.name;
		this.partnerRef = folder.partnerRef;
		this.folders = folder.folders;
		this.files = folder.files;
	}

}
