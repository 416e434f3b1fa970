package fr.galsavio.fr.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import fr.galsavio.fr.utils.FontManager;

/**
 * AppCompat compatible text view using the FontAwesome V5 regular font
 */
public class BredAppCompatTextViewV5Regular extends AppCompatTextView {

    /**
     * Only the layout constructor exists, so this text view can be created from XML only.
     */
    public BredAppCompatTextViewV5Regular(Context context, AttributeSet attr) {
        super(context, attr);
        FontManager.setFontAwesomeV5Regular(this, context);
    }
}
