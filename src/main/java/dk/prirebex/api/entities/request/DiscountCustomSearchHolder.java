/*
 * Adds a single category id, sent as a plain category_id field beside the inherited list.
 */
package dk.prirebex.api.entities.request;

import com.google.android.gms.maps.model.LatLng;

import dk.prirebex.api.entities.response.Category;

import java.util.List;

public class DiscountCustomSearchHolder extends DiscountSearchHolder {
	public String category_id;
	
	public DiscountCustomSearchHolder(String search, List<Category> cats, LatLng latlng) {
		super(search, cats, latlng);
	}
	
	public DiscountCustomSearchHolder(String categoryId, LatLng latlng) {
		// With an empty search and null categories, the query string holds "search=" with no value
		// plus the one category_id.
		super("", null, latlng);
		category_id = categoryId;
	}
}
