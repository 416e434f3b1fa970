/*
 * Slider component: nullable Integer bounds, the current int value and a unit text.
 */
package fr.galsavio.fr.data.models.components;

import com.google.gson.annotations.Expose;

public class BUISlider extends BREDUIComponent {

	@Expose public Integer sliderMinValue;
	@Expose public Integer sliderMaxValue;
	@Expose public int sliderValue;
	@Expose public String sliderUnit;

}
