/*
 * Checks how push messages, the push registration token and the position report pass through
 * services into the app. A push is fed to PushNotificationServices as an intent with extras. The
 * test then takes the content intent of the notification it posts and opens MainFragmentActivity
 * with it, which must show a NotificationDialog. The token and position tests start an activity,
 * take the service intent it started and run that service by hand, because Robolectric only
 * records started services. Results are read from TokenHolder, from a local broadcast or from what
 * the test API recorded.
 */
package dk.prirebex;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import dk.prirebex.api.TokenHolder;
import dk.prirebex.notification.CoordinatesService;
import dk.prirebex.services.GCMRegistrationService;
import dk.prirebex.services.ObtainTokenService;
import dk.prirebex.services.PushNotificationServices;
import dk.prirebex.testing.ApiRunner;
import dk.prirebex.ui.activities.LoginActivity;
import dk.prirebex.ui.activities.MainFragmentActivity;
import dk.prirebex.ui.fragments.dialogs.NotificationDialog;
import dk.prirebex.ui.fragments.main.discounts.DiscountProviderDetailsFragment;
import dk.prirebex.ui.fragments.main.discounts.DiscountsParentFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static dk.prirebex.testing.ApiHarness.api;
import static dk.prirebex.testing.ApiHarness.freshProcess;
import static dk.prirebex.testing.ApiHarness.placeUser;
import static dk.prirebex.testing.ApiHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Push messages, the push registration token and the position report. */
@RunWith(ApiRunner.class)
public class PushJobsTest {
    /**
     * The Robolectric application, used to build service intents, register the broadcast receiver
     * and reach the notification manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void fresh() {
        freshProcess();
    }

    private static Dialog messageDialog(MainFragmentActivity main) {
        // The dialog fragment is added through a pending transaction; idling the main looper runs
        // it, so the fragment can then be found by its class-name tag.
        shadowOf(Looper.getMainLooper()).idle();
        return ((NotificationDialog) main.getSupportFragmentManager().findFragmentByTag(NotificationDialog.class.getName())).getDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void pushMessageShowsDialogMarksReadAndOpensProvider() {
        Intent push = new Intent(app, PushNotificationServices.class).putExtra("title", "Coffee")
                .putExtra("body", "Half price today").putExtra("message_id", "42").putExtra("provider_url", "providers/1")
                .putExtra(PushNotificationServices.CLOSE_BUTTON_TITLE, "Close")
                .putExtra(PushNotificationServices.OFFER_BUTTON_TITLE, "See offer");
        // startCommand runs onStartCommand with flags 0 and start id 1; create alone does not
        // handle the push.
        Robolectric.buildService(PushNotificationServices.class, push).create().startCommand(0, 1);
        NotificationManager tray = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's PendingIntent is unwrapped to the intent it would start, so a tap is
        // simulated by launching the activity with that intent.
        Intent open = shadowOf(shadowOf(tray).getNotification(0).contentIntent).getSavedIntent();
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class, open).setup().get();
        Dialog dialog = messageDialog(main);
        assertEquals("Half price today", text(dialog, R.id.notification_description));
        assertEquals("See offer", text(dialog, R.id.notification_btn_2));
        assertEquals("Close", text(dialog, R.id.notification_btn_3));

        // Button 2 carries the offer title; clicking it must mark message 42 read on the API and
        // open the provider named by provider_url inside the discounts tab.
        dialog.findViewById(R.id.notification_btn_2).performClick();
        waitFor("message read", () -> !api().recorded("notifications").isEmpty());
        assertEquals("42", api().recorded("notifications").get(0).get("id"));
        Fragment discounts = main.getSupportFragmentManager().findFragmentByTag(DiscountsParentFragment.class.getName());
        waitFor("provider details", () -> discounts.getChildFragmentManager()
                .findFragmentByTag(DiscountProviderDetailsFragment.class.getName()) != null);
        assertEquals("Kaffebaren", ((TextView) discounts.getChildFragmentManager().findFragmentByTag(
                DiscountProviderDetailsFragment.class.getName()).getView().findViewById(R.id.top_bar_title)).getText().toString());
        assertEquals(0, main.getmLastSelectedTab());

        // a message without a provider, while the screen is open: one button
        push.removeExtra("provider_url");
        // Start id 2 is a second delivery; the notification at index 0 now carries message 43, so
        // the new post takes the first one's place in the tray.
        Robolectric.buildService(PushNotificationServices.class, push.putExtra("message_id", "43")).create().startCommand(0, 2);
        open = shadowOf(shadowOf(tray).getNotification(0).contentIntent).getSavedIntent();
        assertEquals("43", open.getStringExtra("message_id"));
        // No new activity is built: the main screen that is already open must show the new dialog
        // itself.
        dialog = messageDialog(main);
        // Without provider_url the offer button is hidden and only the close button stays.
        assertEquals(View.GONE, dialog.findViewById(R.id.notification_btn_2).getVisibility());
        assertEquals("Close", text(dialog, R.id.notification_btn_3));
    }

    @Test
    public void launcherAndRefreshObtainThePushToken() {
        // Clearing the stored token first makes the later checks prove that a new token was
        // obtained.
        TokenHolder.saveGCMRegistrationToken("");
        List<String> broadcast = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast.add(intent.getStringExtra(ObtainTokenService.TOKEN));
            }
        }, new IntentFilter(ObtainTokenService.REGISTRATION_COMPLETE));
        // Building LoginActivity must start ObtainTokenService; Robolectric only records this, so
        // the service is run explicitly on the next lines.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent obtain = shadowOf(login).getNextStartedService();
        assertEquals(ObtainTokenService.class.getName(), obtain.getComponent().getClassName());
        Robolectric.buildIntentService(ObtainTokenService.class, obtain).create().startCommand(0, 1);
        // The service reports through a local broadcast with action REGISTRATION_COMPLETE,
        // carrying the same token it saved in TokenHolder.
        waitFor("registration complete", () -> !broadcast.isEmpty());
        assertEquals(TokenHolder.getGCMRegistrationToken(), broadcast.get(0));
        assertFalse(broadcast.get(0).isEmpty());

        // GCMRegistrationService must start ObtainTokenService again through the application.
        Robolectric.buildService(GCMRegistrationService.class).create().startCommand(0, 1);
        assertEquals(ObtainTokenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void mainScreenReportsThePosition() throws Exception {
        // The position is set before the main screen is built, because setup is where the screen
        // starts CoordinatesService.
        placeUser(56.1529, 10.2027);
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        Intent report = shadowOf(main).getNextStartedService();
        assertEquals(CoordinatesService.class.getName(), report.getComponent().getClassName());
        Robolectric.buildIntentService(CoordinatesService.class, report).create().startCommand(0, 1);
        waitFor("position at the stand-in", () -> !api().recorded("coordinates").isEmpty());
        Map<String, String> position = api().recorded("coordinates").get(0);
        // Coordinates reach the API as strings with the same decimals that were placed.
        assertEquals("56.1529", position.get("lat"));
        assertEquals("10.2027", position.get("lng"));
    }
}
