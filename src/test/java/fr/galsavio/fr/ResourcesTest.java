/*
 * Checks resources the app reaches by raw number or by attribute position instead of through
 * generated names. One test reads a drawable and the top-sheet library's layout and ids by their
 * numeric values. The other builds BREDCompoundSlider from a hand-made attribute set and compares
 * the texts it shows. A shifted id or index therefore shows up as a null or a wrong text.
 */
package fr.galsavio.fr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import fr.galsavio.fr.ui.views.components.BREDCompoundSlider;

/**
 * The resources that the code reaches by number or by position: the ids pinned in public.xml and
 * the styleable indices that the compound views read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcesTest {

    /**
     * The app theme is applied so that views inflated here resolve their theme attributes.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void numericIdsReachTheirResources() {
        // TutoYoutubeActivity's video poster
        Bitmap poster = BitmapFactory.decodeResource(context.getResources(), 2130837573);
        // decodeResource returns null when the number reaches no bitmap, so a wrong id fails here
        // too. The width tells the poster apart from another image.
        assertEquals(64, poster.getWidth());

        // The top-sheet library's ids, kept as numbers in its R$ classes
        Context sheetContext = new ContextThemeWrapper(context, com.github.brilenex.android.topsheet.R$style.Theme_Design_TopSheetDialog);
        View frame = LayoutInflater.from(sheetContext).inflate(com.github.brilenex.android.topsheet.R$layout.top_sheet_dialog, null);
        assertNotNull(frame.findViewById(com.github.brilenex.android.topsheet.R$id.design_top_sheet));
        assertNotNull(frame.findViewById(com.github.brilenex.android.topsheet.R$id.top_sheet_touch_outside));
    }

    @Test
    public void sliderReadsEachAttributeAtItsIndex() {
        // Every attribute gets a distinct value, so reading one at another's index shows up as a
        // wrong text below.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.titleLabel, "Durée")
                .addAttribute(R.attr.minValue, "1")
                .addAttribute(R.attr.maxValue, "21")
                .addAttribute(R.attr.currentValue, "20")
                .addAttribute(R.attr.singleUnit, "an")
                .addAttribute(R.attr.singleValue, "1")
                .addAttribute(R.attr.unit, "ans")
                .build();

        BREDCompoundSlider slider = new BREDCompoundSlider(context, attrs);

        assertEquals("Durée", ((TextView) slider.findViewById(R.id.titleTextView)).getText().toString());
        // The expected texts join each value with singleUnit when it equals singleValue (1 gives
        // "1 an") and with unit otherwise (21 gives "21 ans", 20 gives "20 ans").
        assertEquals("1 an", ((TextView) slider.findViewById(R.id.minValueTextView)).getText().toString());
        assertEquals("21 ans", ((TextView) slider.findViewById(R.id.maxValueTextView)).getText().toString());
        assertEquals("20 ans", ((TextView) slider.findViewById(R.id.valueEditText)).getText().toString());
    }
}
