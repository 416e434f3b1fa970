/*
 * Shows a transaction's merchant label and a small map of where it took place inside a list row,
 * plus a switch that turns location display on or off for the user. The constructor starts the map
 * view and requests the map asynchronously. bind fills the label, wires the switch and calls
 * setMapLocation, and onMapReady calls setMapLocation again, so whichever of the two runs last
 * places the camera and marker. The switch saves the choice through UserManager and, when the
 * answer comes back, shows or hides the map and the label.
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.adapters.items.OperationItem;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;

public class VHOperationGeoLocation extends RecyclerView.ViewHolder implements OnMapReadyCallback {

    // region Members
    private OperationItem operationItem = null;
    /**
     * Null when the row layout has no map view; every map step checks for this before using it.
     */
    private MapView mapView;
    /**
     * Last parsed location; reset to null when the operation's coordinates cannot be parsed, so a
     * recycled row does not keep the previous operation's point.
     */
    public LatLng latLng = null;
    /**
     * Set only in onMapReady; until then setMapLocation parses coordinates but draws nothing.
     */
    public GoogleMap mGoogleMap;


    // region UI
    public LoadingView loadingView;
    public AppCompatTextView seller;
    public SwitchCompat pointerSwitch;
    public BREDActivity mContext;


    public VHOperationGeoLocation(View itemView, final BREDActivity context) {
        super(itemView);

        mContext = context;

        loadingView = itemView.findViewById(R.id.loadingViewGeoloc);
        seller = itemView.findViewById(R.id.seller);
        pointerSwitch = itemView.findViewById(R.id.pointerSwitch);
        mapView = itemView.findViewById(R.id.mapView);


        if (mapView != null) {
            // The map view's lifecycle calls are made by hand here because it lives in a list row;
            // onCreate must run before getMapAsync.
            mapView.onCreate(null);
            mapView.onResume();
            mapView.getMapAsync(this);
        }
    }

    public void bind(final OperationItem operationItem) {
        this.operationItem = operationItem;

        final User user = UserManager.getUser();
        // The label is shown only when geolocation is enabled for the user and display is turned
        // on; e.g. label "Shop" and address "1 Main St" give "Shop\n1 Main St", while an address
        // alone gives a leading line break.
        if (user != null && user.activationGeolocalisation) {
            if (user.showGeolocation) {
                // The switch is set here only when display is on; otherwise its checked state is
                // left as it was.
                pointerSwitch.setChecked(user.showGeolocation);
                String sellerName = "";
                if (operationItem.operation != null && operationItem.operation.libelleEnrichi != null) {
                    sellerName += operationItem.operation.libelleEnrichi;
                }
                if (operationItem.operation != null && operationItem.operation.adresse != null) {
                    sellerName += "\n" + operationItem.operation.adresse;
                }
                if (!sellerName.isEmpty()) {
                    seller.setText(sellerName);
                    seller.setVisibility(View.VISIBLE);
                } else {
                    seller.setVisibility(View.GONE);
                }
            } else {
                seller.setVisibility(View.GONE);
            }
        } else {
            seller.setVisibility(View.GONE);
        }

        // Each change sends the new value to UserManager and shows the loading view until the
        // callback answers.
        pointerSwitch.setOnCheckedChangeListener((compoundButton, isActivated) -> {
            if (loadingView != null) {
                loadingView.start();
            }
            UserManager.setGeolocalisation(isActivated, new Callback<Boolean>() {
                @Override
                public void success(Boolean showGeoloc) {
                    if (loadingView != null) {
                        loadingView.close();
                    }
                    // Stores the server's answer on the current user, so later binds and
                    // setMapLocation read the updated flag.
                    UserManager.getUser().showGeolocation = showGeoloc;
                    if (showGeoloc) {
                        mapView.setVisibility(View.VISIBLE);
                    } else {
                        mapView.setVisibility(View.GONE);
                    }
                    // Repeats the label rule from bind, reading the user captured when the row was
                    // bound.
                    if (user != null && user.activationGeolocalisation && user.showGeolocation) {
                        String sellerName = "";
                        if (operationItem.operation != null && operationItem.operation.libelleEnrichi != null) {
                            sellerName += operationItem.operation.libelleEnrichi;
                        }
                        if (operationItem.operation != null && operationItem.operation.adresse != null) {
                            sellerName += "\n" + operationItem.operation.adresse;
                        }
                        if (!sellerName.isEmpty()) {
                            seller.setText(sellerName);
                            seller.setVisibility(View.VISIBLE);
                        } else {
                            seller.setVisibility(View.GONE);
                        }
                    } else {
                        seller.setVisibility(View.GONE);
                    }
                }

                @Override
                public void failure(BREDError error) {
                    if (loadingView != null) {
                        loadingView.close();
                    }

                    // On failure the switch keeps its new position and only an error dialog is
                    // shown.
                    AlertDialogBuilder.errorDialog(error, mContext);
                }
            });
        });

        setMapLocation();
    }

    private void setMapLocation() {
        if (mapView == null) {
            return;
        }

        final User user = UserManager.getUser();

        // A null or non-numeric coordinate leaves the values null, so no location is set.
        Double refLongitude = null;
        Double refLatitude = null;
        try {
            // Coordinates arrive as strings; a null operation or field raises NullPointerException
            // and non-numeric text raises NumberFormatException, both caught below.
            refLongitude = Double.parseDouble(operationItem.getOperation().longitude);
            refLatitude = Double.parseDouble(operationItem.getOperation().latitude);
        } catch (NullPointerException | NumberFormatException e) {
            refLongitude = null;
            refLatitude = null;
            latLng = null;
        }
        if (refLongitude != null && refLatitude != null) {
            // LatLng takes latitude first, then longitude.
            latLng = new LatLng(refLatitude, refLongitude);
        }
        if (latLng != null && mGoogleMap != null) {

            // Jumps to zoom 18, then animates out to zoom 16 over 1000 ms, giving a short zoom-out
            // effect.
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18f));
            mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(16f), 1000, null);
            mGoogleMap.addMarker(new MarkerOptions().position(latLng));
            mapView.onResume();
            // The map is made visible only if the user settings allow it and the operation is
            // marked as locatable with non-empty coordinates; if not, visibility is left as it
            // was.
            if (user != null && user.activationGeolocalisation && user.showGeolocation && operationItem.getOperation().geolocalisable && operationItem.getOperation().latitude != null && operationItem.getOperation().longitude != null && !operationItem.getOperation().latitude.isEmpty() && !operationItem.getOperation().longitude.isEmpty()) {
                mapView.setVisibility(View.VISIBLE);
            }
        } else {
            mapView.setVisibility(View.GONE);
        }
    }

    // endregion

    // region Map Callback
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Initialises the Maps library with the application context before the map's settings are
        // used.
        MapsInitializer.initialize(mContext.getApplicationContext());
        mGoogleMap = googleMap;
        mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
        mGoogleMap.getUiSettings().setCompassEnabled(false);
        mGoogleMap.getUiSettings().setScrollGesturesEnabled(false);
        mGoogleMap.getUiSettings().setScrollGesturesEnabledDuringRotateOrZoom(false);
        // Returning true consumes marker taps, so the default info window and recentring do not
        // run.
        mGoogleMap.setOnMarkerClickListener(marker -> {
            return true;
        });
        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        // Zoom controls end up enabled, since this later call overrides the earlier one.
        mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
        // Draws the location now in case bind ran before the map was ready.
        setMapLocation();
    }
    // endregion
}
