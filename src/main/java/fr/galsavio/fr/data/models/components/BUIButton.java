/*
 * Button component; BREDUIFormStep reads the BUIButton type into it, with no extra fields.
 */
package fr.galsavio.fr.data.models.components;



public class BUIButton extends BREDUIComponent {
}
