/*
 * Text view that, when inflated from a layout with attributes, applies to itself the font set by
 * FontManager.setFontAwesomeLight.
 */
package fr.galsavio.fr.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import fr.galsavio.fr.utils.FontManager;

/**
 * AppCompat compatible text view using the FontAwesome light font
 */

public class BredAppCompatTextViewV5Light extends AppCompatTextView {

    public BredAppCompatTextViewV5Light(Context context, AttributeSet attr) {
        super(context, attr);
        FontManager.setFontAwesomeLight(this, context);
    }
}
