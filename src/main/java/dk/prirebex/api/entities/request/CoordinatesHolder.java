/*
 * Sends lat and lng with the auth token; first=false makes the query string start with &, while
 * the double constructor keeps ?.
 */
package dk.prirebex.api.entities.request;

import com.google.android.gms.maps.model.LatLng;

public class CoordinatesHolder extends RequestParamsImpl {
	public CoordinatesHolder(LatLng latlng, boolean first) {
		lat = latlng.latitude;
		lng = latlng.longitude;
		isFirst = first;
	}
	
	public CoordinatesHolder(double lati, double longi) {
		lat = lati;
		lng = longi;
	}
	
	public double lat;
	public double lng;
}
