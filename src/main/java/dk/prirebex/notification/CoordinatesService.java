/*
 * Reads the device's location from LocationUtils and posts it to the local-discounts-by-distance
 * endpoint, wrapped in a CoordinatesHolder with a true flag. The service handles one intent at a
 * time. The reply is parsed as a String. The two listeners have empty bodies, so neither a reply
 * nor an error changes any state.
 */
package dk.prirebex.notification;

import android.app.IntentService;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;

import dk.prirebex.api.Api;
import dk.prirebex.api.entities.request.CoordinatesHolder;
import dk.prirebex.ui.utils.LocationUtils;

public class CoordinatesService extends IntentService {

  private static final String TAG = CoordinatesService.class.getSimpleName();


  public CoordinatesService() {
    super(CoordinatesService.class.getSimpleName());

  }

  @Override
  protected void onHandleIntent(Intent intent) {

    LatLng latLng = LocationUtils.getInstance(this).getLocation();
    Api.getInstance(this).getObject(Request.Method.POST, "/notifications/local_discounts_by_distance", new CoordinatesHolder(latLng, true), new Response.Listener<String>() {

      @Override
      public void onResponse(String response) {
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError volleyError) {
      }
    }, String.class);

  }

}
