/*
 * Extends the discount search with an only_offline flag that defaults to false and is sent as
 * only_offline=true or only_offline=false.
 */
package dk.prirebex.api.entities.request;

import com.google.android.gms.maps.model.LatLng;

import dk.prirebex.api.entities.response.Category;

import java.util.List;

public class DiscountCustomQuerySearchHolder extends DiscountSearchHolder {
	public boolean only_offline = false;
	
	public DiscountCustomQuerySearchHolder(String search, LatLng latlng, boolean only_offline) {
		// Passing null categories means the query string gets no category_id pairs at all.
		super(search, null, latlng);
		this.only_offline = only_offline;
	}
	
	public DiscountCustomQuerySearchHolder(String search, List<Category> cats, LatLng latlng) {
		super(search, cats, latlng);
	}
	
	public DiscountCustomQuerySearchHolder(String search, List<Category> cats, LatLng latlng, boolean only_offline) {
		super(search, cats, latlng);
		this.only_offline = only_offline;
	}
}
