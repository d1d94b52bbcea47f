/*
 * Shows a Google map for one Provider passed in the starting Intent. startMapActivity packs the
 * provider as a parcelable extra. onCreate reads it back in initData before initComponents uses
 * it, so that order matters. initComponents jumps the camera to the user's location if
 * LocationUtils gives one, then adds an orange pin for the provider and animates to it, so the
 * provider ends up in view when both exist. Last, it wires a button that requests the guide
 * overlay as forced and requests it once unforced.
 */
package dk.prirebex.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import dk.prirebex.R;
import dk.prirebex.api.entities.response.Provider;
import dk.prirebex.ui.guideoverlay.GuideOverlayDialog;
import dk.prirebex.ui.utils.LocationUtils;

public class MapActivity extends BaseActivity {
    /**
     * Key shared by startMapActivity and initData; the two must match for the provider to arrive.
     */
    private static final String EXTRA_PROVIDER = "extra_provider";

    /**
     * Zoom used both for the instant jump to the user and the animated move to the provider.
     */
    private static final float INITIAL_ZOOM_LEVEL = 10;

    private Provider mProvider;

    private GoogleMap mMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // initData must run first, because initComponents reads mProvider to place the marker.
        initData();
        initComponents();
    }

    private void initData() {
        // Null when the extra is absent; addProviderMarker then returns null and no provider pin
        // or camera move happens.
        mProvider = getIntent().getParcelableExtra(EXTRA_PROVIDER);
    }

    public static void startMapActivity(final Context context, final Provider requestedProvider) {
        Intent intent = new Intent(context, MapActivity.class);
        intent.putExtra(EXTRA_PROVIDER, requestedProvider);
        context.startActivity(intent);
    }

    private void initComponents() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);

        if (mapFragment != null) {
            // When getMap yields null, every marker and camera step is skipped, but the overlay
            // button below is still wired.
            mMap = mapFragment.getMap();
            if (mMap != null) {
                LatLng userPosition = LocationUtils.getInstance(this).getLocation();

                if (userPosition != null) {
                    // moveCamera is instant; the provider animation below starts from this view.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(userPosition, INITIAL_ZOOM_LEVEL));
                    mMap.addMarker(new MarkerOptions().position(userPosition).title("You"));
                }

                LatLng position = addProviderMarker(mProvider);

                if (position != null) {
                    // Animated over 500 ms with no completion callback.
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, INITIAL_ZOOM_LEVEL), 500, null);
                }
            }
        }

        findViewById(R.id.map_show_overlay_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                showGuideOverlay(true);
            }
        });

        showGuideOverlay(false);
    }

    private LatLng addProviderMarker(Provider provider) {
        LatLng position = null;

        // A coordinate of exactly 0 on either axis counts as missing, so such a provider gets no
        // pin and the camera stays on the user.
        if (provider != null && provider.latitude != 0 && provider.longitude != 0) {
            Marker marker = mMap
                    .addMarker(new MarkerOptions().position(new LatLng(provider.latitude, provider.longitude))
                            .title(provider.name).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin1_orange)));
            // The marker's own position is returned so the caller can centre on it.
            position = marker.getPosition();
        }

        return position;
    }

    private void showGuideOverlay(boolean forced) {
        GuideOverlayDialog.show(this, GuideOverlayDialog.class.getName(), forced, R.layout.guide_overlay_provider_map);
    }
}
