/*
 * Builds a deal search from a text query, categories and a position; latlng is dereferenced, so it
 * must be non-null.
 */
package dk.prirebex.api.entities.request;

import com.google.android.gms.maps.model.LatLng;

import dk.prirebex.api.entities.request.annotation.AsArray;
import dk.prirebex.api.entities.response.Category;

import java.util.List;

public class DealsSearchHolder extends RequestParamsImpl {
	public DealsSearchHolder(String searchQuery, List<Category> cats, LatLng latlng) {
		query = searchQuery;
		categories = cats;
		lat = latlng.latitude;
		lng = latlng.longitude;
	}
	
	public String query;
	/**
	 * Only the query string expands this list into repeated category_id=<id> pairs; the JSON body
	 * keeps the full Category objects.
	 */
	@AsArray(name = "category_id")
	public List<Category> categories;
	public double lat, lng;
}
