/*
 * Text label; BREDUIFormStep reads the BUILabel type into it, with no extra fields.
 */
package fr.galsavio.fr.data.models.components;



public class BUILabel extends BREDUIComponent {
}
