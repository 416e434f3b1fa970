package fr.galsavio.fr.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import fr.galsavio.fr.utils.FontManager;

/**
 * AppCompat compatible text view using the FontAwesome V5 pro regular font
 */
public class BredAppCompatTextViewV5ProRegular extends AppCompatTextView {

    /**
     * Only the layout constructor exists, so this text view can be created from XML only, with the
     * pro regular font.
     */
    public BredAppCompatTextViewV5ProRegular(Context context, AttributeSet attr) {
        super(context, attr);
        FontManager.setFontAwesomeV5proRegular(this, context);
    }
}
