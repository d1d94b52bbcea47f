/*
 * Sends a position plus the stored auth token, built from either a LatLng or two doubles.
 */
package dk.prirebex.api.entities.request;

import com.google.android.gms.maps.model.LatLng;

public class StudyDealHolder extends RequestParamsImpl {
	public StudyDealHolder(LatLng latlng) {
		lat = latlng.latitude;
		lng = latlng.longitude;
	}
	
	public StudyDealHolder(double lati, double longi) {
		lat = lati;
		lng = longi;
	}
	
	public double lat;
	public double lng;
}
