/*
 * Starts ObtainTokenService each time the instance ID token is refreshed, so that service fetches,
 * broadcasts and saves the new token.
 */
package dk.prirebex.services;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GCMRegistrationService extends InstanceIDListenerService {

  private static final String TAG = "MyInstanceIDLS";

  @Override
  public void onTokenRefresh() {
    Intent intent = new Intent(this, ObtainTokenService.class);
    startService(intent);
  }
}
