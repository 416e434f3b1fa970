/*
 * Button that, when inflated from a layout with attributes, applies to itself the font set by
 * FontManager.setFontAwesomeV5Regular400.
 */
package fr.galsavio.fr.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import fr.galsavio.fr.utils.FontManager;

/**
 * AppCompat compatible button using the FontAwesome V5 regular 400 font
 */

public class BredAppCompatButtonLight extends AppCompatButton {
    public BredAppCompatButtonLight(Context context, AttributeSet attr) {
        super(context, attr);
        FontManager.setFontAwesomeV5Regular400(this, context);
    }
}
