/*
 * Shows an in-app dialog for a push message handed over as an intent, and then handles the button
 * press. onReceive reads the texts, message id and provider URL and keeps the id, URL and context
 * in fields. It then shows a one- or two-button NotificationDialog with itself as the listener.
 * onNotificationButtonClick uses those fields, so a click must follow an onReceive. It marks the
 * message read on the server, cancels the status-bar notification and may open the provider page.
 */
package dk.prirebex.services;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import dk.prirebex.R;
import dk.prirebex.api.Api;
import dk.prirebex.api.entities.request.UpdateNotificationParams;
import dk.prirebex.ui.activities.BaseActivity;
import dk.prirebex.ui.activities.MainFragmentActivity;
import dk.prirebex.ui.fragments.dialogs.NotificationDialog;

public class NotificationReceiver extends BroadcastReceiver implements NotificationDialog.OnNotificationDialogListener {

  /**
   * These keys match the ones PushNotificationServices uses for the same extras, so its intents
   * can be read here.
   */
  public static final String TITLE = "title";
  public static final String BODY = "body";
  public static final String CLOSE_BUTTON_TITLE = "closeButtonTitle";

  private String messageId;
  private String providerUrl;

  /**
   * Status value sent with the message id to mark a message as read.
   */
  private static final String STATUS_READ = "3";
  private Context context;

  @Override
  public void onReceive(Context context, Intent intent) {

    String title = intent.getStringExtra(TITLE);
    String body = intent.getStringExtra(BODY);
    String close_button_title = intent.getStringExtra(CLOSE_BUTTON_TITLE);
    String offer_button_title = intent.getStringExtra(PushNotificationServices.OFFER_BUTTON_TITLE);
    messageId = intent.getStringExtra(PushNotificationServices.MESSAGE_ID);
    providerUrl = intent.getStringExtra(PushNotificationServices.PROVIDER_URL);

    // The context must be a BaseActivity, as it is when BaseActivity forwards its broadcasts here;
    // any other context throws ClassCastException.
    BaseActivity activity = (BaseActivity) context;
    NotificationDialog dialog;
    this.context = context;

    // A provider URL picks the layout: with one, the offer title comes first and the close title
    // second; without one, only the close title is passed.
    if (!TextUtils.isEmpty(providerUrl)) {
      String[] buttonTitles = {offer_button_title, close_button_title};
      dialog = NotificationDialog.newInstance(title, body, NotificationDialog.DialogType.TYPE_TWO_BUTTON, buttonTitles);

    } else {
      String[] buttonTitles = {close_button_title};
      dialog = NotificationDialog.newInstance(title, body, NotificationDialog.DialogType.TYPE_SINGLE_BUTTON, buttonTitles);
    }

    dialog.setOnNotificationDialogListener(this);
    dialog.show(activity.getSupportFragmentManager(), NotificationDialog.class.getName());
  }


  @Override
  public void onNotificationButtonClick(int buttonPosition, int viewId) {

    if (!TextUtils.isEmpty(messageId)) {
      // Mark the notification as read on the server
      Api.getInstance(context).getObject(Request.Method.PUT,
          String.format("notifications/%s", messageId), new UpdateNotificationParams(messageId, STATUS_READ), new Response.Listener<Object>() {

            @Override
            public void onResponse(Object response) {
              if (response != null) {
                Log.v("Change language", response.toString());
              }
            }
          }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
              if (volleyError.networkResponse != null) {
                Log.v("Change language error", new String(volleyError.networkResponse.data));
              }
            }

          }, Object.class);
    }

    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // PushNotificationServices posts its notification with id 0, so this removes it whichever
    // button was pressed.
    notificationManager.cancel(0);


    switch (viewId) {
      // Only this view id leads to the provider page, and only when a URL came with the message
      // and the context is a MainFragmentActivity.
      case R.id.notification_btn_2:
        if (!TextUtils.isEmpty(providerUrl) && context instanceof MainFragmentActivity) {

          MainFragmentActivity activity = (MainFragmentActivity) context;
          activity.changeToProvider(providerUrl);
        }
        break;
    }
  }
}
