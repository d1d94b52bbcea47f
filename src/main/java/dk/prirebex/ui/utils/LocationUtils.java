/*
 * Gives the app a best-effort device position plus location helpers. getLocation() reads the last
 * known GPS fix, or the network fix when GPS has none. When that fix is missing or stale, it asks
 * both providers for fresh updates without waiting for them. A shared listener unregisters itself
 * on the first fix, so updates only refresh what later getLocation() calls will find.
 */
package dk.prirebex.ui.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import dk.prirebex.R;

import java.util.Date;

public class LocationUtils {
    public static final String TAG = LocationUtils.class.getSimpleName();

    /**
     * Age limit for a last known fix in milliseconds: 60000, one minute.
     */
    public static final long UPDATE_DELAY = 1000 * 60;

    private LocationManager mLocationManager;
    private static LocationUtils mInstance;

    @SuppressWarnings("FieldCanBeLocal")
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onStatusChanged(final String provider, final int status, final Bundle extras) {}

        @Override
        public void onProviderEnabled(final String provider) {}

        @Override
        public void onProviderDisabled(final String provider) {}

        // Removing this listener cancels both the GPS and the network registrations, so the first
        // fix from either provider ends the request.
        @Override
        public void onLocationChanged(final Location location) {
            Log.d(TAG, "RequestSingleUpdate: " + location.getProvider() + " " + location.getLatitude() + ", " + location.getLongitude());
            mLocationManager.removeUpdates(this);
        }
    };

    private Context mContext;

    /**
     * The first non-null context creates the shared instance, and contexts passed later are
     * ignored. It returns null while no instance exists and the context is null.
     */
    public static LocationUtils getInstance(final Context context) {
        if (mInstance == null && context != null) {
            mInstance = new LocationUtils(context);
        }
        return mInstance;
    }

    private LocationUtils(final Context context) {
        //noinspection AccessStaticViaInstance
        mContext = context;
        mLocationManager = (LocationManager)mContext.getSystemService(context.LOCATION_SERVICE);
    }

    @SuppressWarnings("UnusedDeclaration")
    public boolean checkGpsEnabled() {
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Registers with a zero time and zero distance threshold, so any fix is delivered at once.
     */
    public void requestSingleUpdate() {
        if (mLocationManager != null) {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, mLocationListener);
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, mLocationListener);
        }
    }

    public LatLng getLocation() {
        Location loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (loc == null) {
            loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        // A fix older than UPDATE_DELAY triggers a fresh request, but this call still returns the
        // old fix.
        if (loc == null || (new Date().getTime() - loc.getTime() > UPDATE_DELAY)) {
            requestSingleUpdate();
        }

        LatLng latlng;

        // With no fix from either provider, it returns latitude and longitude 0, 0.
        if (loc == null) {
            latlng = new LatLng(0.0, 0.0);
            Log.d(TAG, "Last known location: NULL");
        } else {
            latlng = new LatLng(loc.getLatitude(), loc.getLongitude());
            Log.d(TAG, "Last known location: " + loc.getLatitude() + ", " + loc.getLongitude());
        }

        return latlng;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static String makeParamsString(final LatLng loc) {
        StringBuilder b = new StringBuilder();
        b.append("lat=").append(loc.latitude).append("&lng=").append(loc.longitude);
        return b.toString();
    }

    /**
     * The accept button opens the system location settings, and cancel just closes the dialog.
     */
    public static void showEnableGpsDialog(final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.location_utils_enable_gps_message)
                .setPositiveButton(R.string.button_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.button_cancel, null);
        builder.create().show();
    }

    /**
     * Returns only the first result slot, the distance in meters. The other slots hold bearings.
     */
    public static float distanceBetween(final LatLng from, final LatLng to) {
        float[] results = new float[3];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return results[0];
    }
}
