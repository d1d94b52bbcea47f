/*
 * Groups the providers found at one LatLng, so a map can show one marker for several of them;
 * addProvider and getProviders share one public list, which starts empty.
 */
package dk.prirebex.api.entities.application;

import com.google.android.gms.maps.model.LatLng;

import dk.prirebex.api.entities.response.Provider;

import java.util.ArrayList;

/**
 * One map position and the providers at it.
 */
public class MapPoint {
	public ArrayList<Provider> providers = new ArrayList<>();
	private LatLng mLatLng;

	public void addProvider(Provider provider) {
		providers.add(provider);
	}

	public ArrayList<Provider> getProviders() {
		return providers;
	}

	public void setLatLng(LatLng latLng) {
		mLatLng = latLng;
	}

	public LatLng getLatLng() {
		return mLatLng;
	}
}
