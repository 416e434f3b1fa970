/*
 * Button that applies the font set by FontManager.setFontAwesome to itself, whether it is built
 * from code with only a context or inflated from a layout with attributes.
 */
package fr.galsavio.fr.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import fr.galsavio.fr.utils.FontManager;

/**
 * AppCompat compatible button using the FontAwesome font
 */

public class BredAppCompatButton extends AppCompatButton {
    public BredAppCompatButton(Context context) {
        super(context);
        FontManager.setFontAwesome(this, context);
    }

    public BredAppCompatButton(Context context, AttributeSet attr) {
        super(context, attr);
        FontManager.setFontAwesome(this, context);
    }
}
