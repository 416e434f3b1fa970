/*
 * Checks that BREDUIFormStep.fromJSONString builds a form's header and body lists, with each
 * component as the class its type field names. A type with no matching class gives a bare
 * BREDUIComponent whose type is null. Text that is not JSON gives no step at all, and an empty
 * object gives a step whose lists are null.
 */
package fr.galsavio.fr.data.models.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A form as GenericSubscriptionFragment reads it: each component comes out as the BUI* class its
 * type names, which is what the compound views check before showing it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BREDUIFormStepTest {

    @Test
    public void componentsComeOutAsTheClassOfTheirType() {
        // There are three header and body components of known types, then one whose type
        // BUIUnknown names no class.
        BREDUIFormStep step = BREDUIFormStep.fromJSONString("{"
                + "\"headerComponentList\":[{\"type\":\"BUIStepper\",\"stepperIndex\":2,\"stepperNumber\":4}],"
                + "\"bodyComponentList\":[{\"type\":\"BUIField\",\"label\":\"Nom\",\"value\":\"Martin\"},"
                + "{\"type\":\"BUICheckGroup\",\"selectableValues\":[\"Mensuel\",\"Annuel\"]},"
                + "{\"type\":\"BUISlider\",\"sliderMinValue\":10,\"sliderMaxValue\":500,\"sliderValue\":50,\"sliderUnit\":\"€\"},"
                + "{\"type\":\"BUIUnknown\",\"label\":\"?\"}]}");

        BUIStepper stepper = (BUIStepper) step.headerComponentList.get(0);
        assertEquals(2, stepper.stepperIndex);
        assertEquals(4, stepper.stepperNumber);
        BUIField field = (BUIField) step.bodyComponentList.get(0);
        assertEquals("Nom", field.label);
        assertEquals("Martin", field.value);
        assertEquals(BREDUIComponent.BREDUIComponentType.BUIField, field.type);
        assertEquals("Annuel", ((BUICheckGroup) step.bodyComponentList.get(1)).getSelectableValues().get(1));
        // sliderMaxValue is a boxed Integer, so the expected value is boxed too; assertEquals then
        // compares the two objects.
        assertEquals(Integer.valueOf(500), ((BUISlider) step.bodyComponentList.get(2)).sliderMaxValue);
        BREDUIComponent unknown = step.bodyComponentList.get(3);
        // The unknown type falls back to the base class itself, not a subclass, and its type stays
        // null because no enum constant matches.
        assertEquals(BREDUIComponent.class, unknown.getClass());
        assertNull(unknown.type);
        assertNull(step.footerComponentList);
    }

    @Test
    public void textThatIsNoFormGivesNoStep() {
        // Markup that is not JSON makes the method return null rather than throw.
        assertNull(BREDUIFormStep.fromJSONString("<html>erreur</html>"));
        // An empty object still gives a step, but its body list is null, not empty.
        assertNull(BREDUIFormStep.fromJSONString("{}").bodyComponentList);
    }
}
