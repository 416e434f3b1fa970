/*
 * Date component; BREDUIFormStep reads the BUIDate type into it, with no extra fields.
 */
package fr.galsavio.fr.data.models.components;



public class BUIDate extends BREDUIComponent {
}
