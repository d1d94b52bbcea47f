/*
 * Receives GCM messages, shows a status-bar notification for each and passes each on to the open
 * activity. onMessageReceived copies the payload into fields and posts the notification. It saves
 * the title, body and close title through TokenHolder. It then sends a local NOTIFICATION_RECEIVED
 * broadcast, which BaseActivity forwards to NotificationReceiver. Tapping the notification opens
 * MainFragmentActivity with the same extras.
 */
package dk.prirebex.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import dk.prirebex.R;
import dk.prirebex.api.TokenHolder;
import dk.prirebex.ui.activities.MainFragmentActivity;

public class PushNotificationServices extends GcmListenerService {

  public static final String TITLE = "title";
  public static final String BODY = "body";
  public static final String INTERNAL_ALERT = "internal_alert";
  public static final String CLOSE_BUTTON_TITLE = "closeButtonTitle";
  public static final String MESSAGE_ID = "message_id";
  public static final String PROVIDER_URL = "provider_url";
  /**
   * NotificationReceiver reads the offer button title under this key, so both sides must keep the
   * same value.
   */
  public static final String OFFER_BUTTON_TITLE = "seeOfferBotton";
  private String offer_button_title;

  private String messageId;
  private String providerUrl;
  private String title;
  private String body;
  private String internal_alert;
  private String close_button_title;
  /**
   * Action of the local broadcast; BaseActivity's filter listens for this action together with the
   * default category.
   */
  public static final String NOTIFICATION_RECEIVED = "dk.prirebex.notification.GCM";


  @Override
  public void onMessageReceived(String from, Bundle bundle) {

    // Any of these is null when the payload lacks the key; the checks below use TextUtils.isEmpty,
    // which treats null as empty.
    title = bundle.getString(TITLE);
    body = bundle.getString(BODY);
    internal_alert = bundle.getString(INTERNAL_ALERT);
    close_button_title = bundle.getString(CLOSE_BUTTON_TITLE);
    offer_button_title = bundle.getString(OFFER_BUTTON_TITLE);
    messageId = bundle.getString(MESSAGE_ID);
    providerUrl = bundle.getString(PROVIDER_URL);

    if (!TextUtils.isEmpty(title)) {
      Log.v("TAG title", title);
    }

    if (!TextUtils.isEmpty(body)) {
      Log.v("TAG body", body);
    }

    if (!TextUtils.isEmpty(internal_alert)) {
      Log.v("TAG int_al", internal_alert);
    }

    if (!TextUtils.isEmpty(close_button_title)) {
      Log.v("TAG", close_button_title);
    }


    // Must be called after the fields are set, since it takes the message id, provider URL and
    // button titles from them rather than from arguments.
    sendNotification(title, body);

    if (!TextUtils.isEmpty(title)) {
      TokenHolder.saveNotificationTitle(title);
    }

    if (!TextUtils.isEmpty(body)) {
      TokenHolder.saveNotificationBody(body);
    }

    if (!TextUtils.isEmpty(close_button_title)) {
      TokenHolder.saveCloseButtonTitle(close_button_title);
    }

    // The broadcast goes out even when the title or body is empty and no notification was posted.
    // The category is added so the intent matches BaseActivity's filter.
    Intent intent = new Intent();
    intent.setAction(NOTIFICATION_RECEIVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(TITLE, title);
    intent.putExtra(BODY, body);
    intent.putExtra(CLOSE_BUTTON_TITLE, close_button_title);
    intent.putExtra(MESSAGE_ID, messageId);
    intent.putExtra(PROVIDER_URL, providerUrl);
    intent.putExtra(OFFER_BUTTON_TITLE, offer_button_title);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

  }

  private void sendNotification(String title, String body) {
    // Without both a title and a body, nothing is posted.
    if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(body)) {
      Intent intent = new Intent(this, MainFragmentActivity.class);
      // CLEAR_TOP closes the activities above an existing MainFragmentActivity in the task and
      // brings it to the top, rather than stacking a second one.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra(MESSAGE_ID, messageId);
      intent.putExtra(PROVIDER_URL, providerUrl);
      intent.putExtra(TITLE, title);
      intent.putExtra(BODY, body);
      intent.putExtra(CLOSE_BUTTON_TITLE, close_button_title);
      // Stored under OFFER_BUTTON_TITLE, the key NotificationReceiver reads, as in the local
      // broadcast.
      intent.putExtra(OFFER_BUTTON_TITLE, offer_button_title);
      // FLAG_ONE_SHOT lets this pending intent be sent only once; FLAG_UPDATE_CURRENT gives a pending
      // intent still alive from an earlier message this message's extras.
      PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

      Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      NotificationCompat.Builder notificationBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(this)
          .setSmallIcon(R.drawable.ic_launcher)
          .setContentTitle(title)
          .setContentText(body)
          .setAutoCancel(true)
          .setSound(defaultSoundUri)
          .setPriority(Notification.PRIORITY_MAX)
          .setContentIntent(pendingIntent);

      NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      // Every message uses id 0, so a new one replaces the one still shown, and
      // NotificationReceiver cancels it by the same id.
      notificationManager.notify(0, notificationBuilder.build());
    }
  }
}
