/*
 * Component with one field of its own, the title of its button.
 */
package fr.galsavio.fr.data.models.components;

import com.google.gson.annotations.Expose;

public class BUIRecall extends BREDUIComponent {

	@Expose public String buttonTitle;

}
