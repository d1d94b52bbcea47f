/*
 * Sends a position plus the auth token; first=false makes the query string begin with &, while the
 * double constructor keeps ?.
 */
package dk.prirebex.api.entities.request;

import com.google.android.gms.maps.model.LatLng;

public class LocationHolder extends RequestParamsImpl {
	public LocationHolder(LatLng _latlng, boolean first) {
		lat = _latlng.latitude;
		lng = _latlng.longitude;
		isFirst = first;
	}
	
	public LocationHolder(double latitude, double longitude) {
		lat = latitude;
		lng = longitude;
	}
	
	public double lat;
	public double lng;
}
