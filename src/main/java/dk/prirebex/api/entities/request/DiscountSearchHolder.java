/*
 * Describes a discount search by text, categories and position, carrying the auth token; latlng is
 * dereferenced, so it cannot be null.
 */
package dk.prirebex.api.entities.request;

import com.google.android.gms.maps.model.LatLng;

import dk.prirebex.api.entities.request.annotation.AsArray;
import dk.prirebex.api.entities.response.Category;

import java.util.List;

public class DiscountSearchHolder extends RequestParamsImpl {
	public DiscountSearchHolder(String search, List<Category> cats, LatLng latlng) {
		this.search = search;
		categories = cats;
		lat = latlng.latitude;
		lng = latlng.longitude;
	}
	
	public String search;
	/**
	 * In the query string each Category becomes category_id=<id>; a null list adds nothing.
	 */
	@AsArray(name = "category_id")
	public List<Category> categories;
	public double lat;
	public double lng;
}
