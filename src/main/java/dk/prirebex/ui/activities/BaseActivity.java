/*
 * Base activity that shows and hides a progress dialog and, while in the foreground, shows push
 * messages as dialogs. A local receiver is registered in onResume and removed in onPause. It
 * forwards NOTIFICATION_RECEIVED broadcasts to a NotificationReceiver, with this activity as
 * context so the receiver can show its dialog. isDestroy reports whether onDestroy has run.
 */
package dk.prirebex.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import dk.prirebex.services.NotificationReceiver;
import dk.prirebex.services.PushNotificationServices;
import dk.prirebex.ui.fragments.ProgressDialog;

public class BaseActivity extends ActionBarActivity {

  public String messageId;

  public boolean isDestroy() {
    return isDestroy;
  }

  private boolean isDestroy;
  private BroadcastReceiver notificationBroadcastReceiver;
  /**
   * Uses notificationBroadcastReceiver only when a broadcast arrives. Registration happens in
   * onResume, so onCreate has created that receiver by then.
   */
  private final BroadcastReceiver localNotificationReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      notificationBroadcastReceiver.onReceive(BaseActivity.this, intent);
    }
  };
  /**
   * Filled in onCreate and used in onResume, so the filter is complete before the first
   * registration.
   */
  IntentFilter filter = new IntentFilter();
  private static final String TAG = BaseActivity.class.getSimpleName();


  @Override
  protected void onDestroy() {
    super.onDestroy();
    isDestroy = true;
  }

  public void showProgress(String title) {
    if (this != null) {
      ProgressDialog.newInstance(title).show(getSupportFragmentManager(), ProgressDialog.class.getName());
    }
  }

  public void hideProgress() {
    if (this != null) {
      // Looks up the dialog by the class-name tag that showProgress used. With no dialog shown,
      // nothing happens. dismissAllowingStateLoss does not throw when state was already saved.
      ProgressDialog progressDialog = (ProgressDialog) getSupportFragmentManager().findFragmentByTag(ProgressDialog.class.getName());
      if (progressDialog != null) {
        if (!progressDialog.isDetached()) {
          progressDialog.dismissAllowingStateLoss();
        }
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    notificationBroadcastReceiver = new NotificationReceiver();
    filter.addAction(PushNotificationServices.NOTIFICATION_RECEIVED);
    filter.addCategory(Intent.CATEGORY_DEFAULT);

  }

  @Override
  protected void onPause() {
    super.onPause();
    // Broadcasts sent while the activity is paused are not delivered here, though the status-bar
    // notification from PushNotificationServices still appears.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(localNotificationReceiver);
    Log.v(TAG, "notificationBroadcastReceiver unregister");
  }

  @Override
  protected void onResume() {
    super.onResume();
    LocalBroadcastManager.getInstance(this).registerReceiver(localNotificationReceiver, filter);
    Log.v(TAG, "notificationBroadcastReceiver register");

  }
}
