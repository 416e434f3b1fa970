/*
 * Renders each unclustered BankOffice on a Google map as a marker with the app's pin image, the
 * office title, and its full address as the snippet. The clustering library calls
 * onBeforeClusterItemRendered with the options of a marker not yet added, so these settings apply
 * when the marker is drawn.
 */
package fr.galsavio.fr.ui.views;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.BankOffice;

public class AgencyRenderer extends DefaultClusterRenderer<BankOffice> {
    public AgencyRenderer(Context context, GoogleMap map, ClusterManager<BankOffice> clusterManager) {
        super(context, map, clusterManager);
    }

    @Override
    protected void onBeforeClusterItemRendered(BankOffice bankOffice, MarkerOptions markerOptions) {
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.img_pin));
        markerOptions.snippet(bankOffice.getFullAddress());
        markerOptions.title(bankOffice.title);
    }
}
