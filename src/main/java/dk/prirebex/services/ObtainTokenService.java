/*
 * Fetches the GCM registration token from InstanceID and records in shared preferences whether
 * that worked. It then announces the result with a local REGISTRATION_COMPLETE broadcast that
 * carries the token. A non-empty token is also handed to TokenHolder. Each intent repeats the
 * whole fetch.
 */
package dk.prirebex.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import dk.prirebex.api.Api;
import dk.prirebex.api.TokenHolder;

public class ObtainTokenService extends IntentService {

  private static final String TAG = "RegIntentService";
  private static final String[] TOPICS = {"global"};
  /**
   * Preference key set to true after a token was fetched and to false after a failure.
   */
  public static final String SENT_TOKEN_TO_SERVER = "sent_token";
  public static final String REGISTRATION_COMPLETE = "registration_complete";
  public static final String TOKEN = "token";
  Api mApi;

  public ObtainTokenService() {
    super(TAG);

  }

  @Override
  protected void onHandleIntent(Intent intent) {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    // Stays empty if getToken throws, so the broadcast then carries an empty token and TokenHolder
    // keeps the token saved before.
    String token = "";
    try {

      InstanceID instanceID = InstanceID.getInstance(this);
      String gcmSenderId = "YOUR_GCM_SENDER_ID";
      token = instanceID.getToken(gcmSenderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
      Log.i(TAG, "GCM Registration Token obtained");
      // The flag is written before the broadcast below, so listeners can read it when they receive
      // the broadcast.
      sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();
    } catch (Exception e) {
      Log.d(TAG, "Failed to complete token refresh", e);
      sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
    }

    // The broadcast is sent on success and failure alike; listeners tell the two apart by whether
    // the TOKEN extra is empty.
    Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
    registrationComplete.putExtra(TOKEN, token);
    LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    if (!token.isEmpty()) {
      TokenHolder.saveGCMRegistrationToken(token);
    }

  }
}
