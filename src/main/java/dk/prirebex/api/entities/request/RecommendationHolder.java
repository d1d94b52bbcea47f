/*
 * Wraps a name and a position in a nested recommendation object, which toParams sends as
 * {"recommendation":{"name","latitude","longitude"}} next to auth_token.
 */
package dk.prirebex.api.entities.request;

import com.google.android.gms.maps.model.LatLng;

public class RecommendationHolder extends RequestParamsImpl {
	/**
	 * Copies the coordinates out of LatLng so that Gson writes them as plain numbers.
	 */
	public static class Reccomendation {
		public Reccomendation(String name, LatLng loc) {
			this.name = name;
			longitude = loc.longitude;
			latitude = loc.latitude;
		}
		
		public String name;
		public double latitude;
		public double longitude;
	}
	
	public RecommendationHolder(String name, LatLng loc) {
		recommendation = new Reccomendation(name, loc);
	}
	
	public Reccomendation recommendation;
}
