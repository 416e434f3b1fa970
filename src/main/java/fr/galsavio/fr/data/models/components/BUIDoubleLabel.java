/*
 * Two-line label; BREDUIFormStep reads the BUIDoubleLabel type into it, with no extra fields.
 */
package fr.galsavio.fr.data.models.components;



public class BUIDoubleLabel extends BREDUIComponent {
}
