/*
 * Input field; BREDUIFormStep reads the BUIField type into it, with no extra fields.
 */
package fr.galsavio.fr.data.models.components;



public class BUIField extends BREDUIComponent {
}
