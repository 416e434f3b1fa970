/*
 * Button that, when inflated from a layout with attributes, applies to itself the font set by
 * FontManager.setFontAwesomeV5Regular300.
 */
package fr.galsavio.fr.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import fr.galsavio.fr.utils.FontManager;

/**
 * AppCompat compatible button using the FontAwesome V5 regular 300 font
 */

public class BredAppCompatButtonV5Light extends AppCompatButton {
    public BredAppCompatButtonV5Light(Context context, AttributeSet attr) {
        super(context, attr);
        FontManager.setFontAwesomeV5Regular300(this, context);
    }
}
