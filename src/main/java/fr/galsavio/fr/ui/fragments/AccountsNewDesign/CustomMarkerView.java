package fr.galsavio.fr.ui.fragments.AccountsNewDesign;

import android.content.Context;

import com.github.mikephil.charting.components.MarkerView;

/**
 * Marker of the budget history chart, drawn from the given layout.
 */
public class CustomMarkerView extends MarkerView {

    /**
     * layoutResource is the layout inflated for the marker. Nothing else is customised here.
     */
    public CustomMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
    }
}
