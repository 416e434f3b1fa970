/*
 * Edit text that, when inflated from a layout with attributes, applies to itself the font set by
 * FontManager.setFontAwesomeV5.
 */
package fr.galsavio.fr.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import fr.galsavio.fr.utils.FontManager;

/**
 * AppCompat compatible edit text using the FontAwesome V5 font
 */

public class BredAppCompatEditTextSolid extends AppCompatEditText {

    public BredAppCompatEditTextSolid(Context context, AttributeSet attr) {
        super(context, attr);
        FontManager.setFontAwesomeV5(this, context);
    }
}
