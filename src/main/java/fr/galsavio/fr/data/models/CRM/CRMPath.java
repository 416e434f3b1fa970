package fr.galsavio.fr.data.models.CRM;



/**
 * The kind of screen a CRM offer's path is shown in.
 */
public enum CRMPath {
	/**
	 * The only kind defined, so a switch over this enum has a single case.
	 */
	PathPopin
}
