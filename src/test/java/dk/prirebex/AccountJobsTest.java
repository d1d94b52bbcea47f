/*
 * Robolectric tests for the map screen, the avatar flow and the settings tab, run against the API
 * from ApiHarness, each starting from freshProcess. The avatar test follows one image from the
 * chooser result through CropImageActivity, the preview dialog and the upload, and checks the
 * avatar the server stores. The settings test restarts the activity in Danish, checks the intents
 * behind the contact and rating entries, and then drives an avatar delete and a log out. An
 * ImageDecoder shadow is installed for the whole class so image views can load the file Uris these
 * flows produce.
 */
package dk.prirebex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import dk.prirebex.api.TokenHolder;
import dk.prirebex.api.entities.response.Provider;
import dk.prirebex.testing.ApiRunner;
import dk.prirebex.ui.activities.LoginActivity;
import dk.prirebex.ui.activities.MainFragmentActivity;
import dk.prirebex.ui.activities.MapActivity;
import dk.prirebex.ui.fragments.dialogs.AvatarPreviewDialog;
import dk.prirebex.ui.fragments.dialogs.NotificationDialog;
import dk.prirebex.ui.fragments.main.profile.ProfileAvatarFragment;
import dk.prirebex.ui.fragments.main.profile.ProfileParentFragment;
import dk.prirebex.ui.fragments.main.settings.SettingsFragment;
import dk.prirebex.ui.widget.views.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.List;

import javax.imageio.ImageIO;

import static dk.prirebex.testing.ApiHarness.api;
import static dk.prirebex.testing.ApiHarness.freshProcess;
import static dk.prirebex.testing.ApiHarness.placeUser;
import static dk.prirebex.testing.ApiHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map, the avatar and the settings. */
@RunWith(ApiRunner.class)
@Config(shadows = AccountJobsTest.FileImageDecoder.class)
public class AccountJobsTest {
    private static final String ANNA = "anna@student.example";
    private static final String BO = "bo@student.example";

    /**
     * Robolectric's legacy graphics miss SDK 35's ImageDecoder.nCreate(FileDescriptor, long, boolean, Source),
     * which ImageView.setImageURI of a file reaches: decode the file as a stream instead.
     */
    @Implements(ImageDecoder.class)
    public static class FileImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean animated, ImageDecoder.Source src) {
            // The stream overload does the decoding, with the 8192 byte array passed as its
            // storage buffer.
            return nCreate(new FileInputStream(fd), new byte[8192], animated, src);
        }
    }

    @Before
    public void fresh() {
        freshProcess();
    }

    @Test
    public void mapShowsProviderAndUser() {
        placeUser(56.15, 10.2);
        Provider provider = new Provider();
        provider.name = "Kaffebaren";
        provider.latitude = 56.1535;
        provider.longitude = 10.2041;
        Application app = RuntimeEnvironment.getApplication();
        // Under Robolectric the start is only recorded, so the activity is built from that
        // recorded intent and the provider extra reaches it.
        MapActivity.startMapActivity(app, provider);
        Intent started = shadowOf(app).getNextStartedActivity();
        MapActivity map = Robolectric.buildActivity(MapActivity.class, started).setup().get();
        List<Marker> markers = ((SupportMapFragment) map.getSupportFragmentManager()
                .findFragmentById(R.id.map_fragment)).getMap().getMarkers();
        // The order is fixed: the user's marker first, then the provider's.
        assertEquals(2, markers.size());
        assertEquals("You", markers.get(0).getTitle());
        assertEquals(56.15, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals("Kaffebaren", markers.get(1).getTitle());
        assertEquals(10.2041, markers.get(1).getPosition().longitude, 1e-9);
    }

    @Test
    public void avatarIsPickedCroppedAndUploaded() throws Exception {
        TokenHolder.saveToken(api().tokenFor(BO));
        // Tab 2 is the profile; the waits follow the order it fills in, the profile data first and
        // then the avatar child fragment.
        Intent profileTab = new Intent(RuntimeEnvironment.getApplication(), MainFragmentActivity.class).putExtra("last_selected_tab", 2);
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class, profileTab).setup().get();
        Fragment parent = main.getSupportFragmentManager().findFragmentByTag(ProfileParentFragment.class.getName());
        waitFor("profile", () -> main.getProfile() != null);
        waitFor("avatar screen", () -> parent.getChildFragmentManager().findFragmentByTag(ProfileAvatarFragment.class.getName()) != null);
        parent.getChildFragmentManager().findFragmentByTag(ProfileAvatarFragment.class.getName()).getView()
                .findViewById(R.id.profile_avatar_take_photo).performClick();
        // The take-photo button starts a chooser for a result under request code 200, and the test
        // answers it in place of a gallery.
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(200, chooser.requestCode);
        // the gallery answers the chooser with a picked image
        File picked = new File(main.getCacheDir(), "picked.png");
        // A black 400 by 300 PNG; the cropper's centered square window on it is 300 by 300, which
        // the size check below relies on.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", picked);
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(203, crop.requestCode);
        // Built from the intent the app started, so the aspect ratio and minimum size extras are
        // the ones the app chose.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        cropper.findViewById(R.id.crop_image_crop).performClick();
        // The crop click compresses, writes and finishes within onClick, so the result code and
        // intent are ready at once.
        Intent result = shadowOf(cropper).getResultIntent();
        BufferedImage cropped = ImageIO.read(new File(main.getCacheDir(), "cropped_avatar.jpg"));
        assertEquals(300, cropped.getWidth());
        assertEquals(300, cropped.getHeight());
        // Hands the cropper's result back under request code 203, as the system would on return.
        shadowOf(main).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), result);
        // Idling lets the preview dialog's fragment transaction commit before the search below.
        shadowOf(Looper.getMainLooper()).idle();
        AvatarPreviewDialog preview = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof AvatarPreviewDialog) preview = (AvatarPreviewDialog) f;
        }
        assertTrue(preview.getDialog().isShowing());
        preview.getDialog().findViewById(R.id.preview_avatar_confirm_button).performClick();
        // The upload is asynchronous, so the test polls the server record first and then the
        // reloaded profile, whose avatar must end with the stored value.
        waitFor("upload", () -> api().student(BO).containsKey("avatar"));
        waitFor("card with the new avatar", () -> main.getProfile() != null
                && main.getProfile().avatar.endsWith(api().student(BO).get("avatar")));

        // an upload whose answer comes after the student left the ID tab
        String first = api().student(BO).get("avatar");
        // Clearing old toasts means the last wait can succeed only on a toast raised by the second
        // upload; calling the confirm handler directly resends the same cropped file without the
        // dialog.
        ShadowToast.reset();
        ((ProfileParentFragment) parent).onConfirmButtonClick(Uri.fromFile(new File(main.getCacheDir(), "cropped_avatar.jpg")));
        // Switching to tab 0 right after the call puts the upload's answer after the profile tab
        // is gone; the uploaded toast must still appear.
        main.changeTab(0);
        waitFor("second upload", () -> !first.equals(api().student(BO).get("avatar")));
        waitFor("uploaded", () -> main.getString(R.string.profile_avatar_uploaded).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void settingsRestartInDanishAndActOnTheAccount() {
        TokenHolder.saveToken(api().tokenFor(ANNA));
        Application app = RuntimeEnvironment.getApplication();
        MainFragmentActivity first = Robolectric.buildActivity(MainFragmentActivity.class,
                new Intent(app, MainFragmentActivity.class).putExtra("last_selected_tab", 3)).setup().get();
        // Tab 3 is settings; its customer service data has to arrive before the language choice is
        // tapped.
        waitFor("customer service", () -> first.getCustomService() != null);
        first.findViewById(R.id.settings_select_danish).performClick();
        waitFor("language at the stand-in", () -> "da".equals(api().student(ANNA).get("preferred_language")));
        // The language choice restarts the screen: the old activity finishes and a new one starts
        // with the same tab extra.
        Intent restart = shadowOf(first).getNextStartedActivity();
        assertTrue(first.isFinishing());
        assertEquals(3, restart.getIntExtra("last_selected_tab", -1));
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class, restart).setup().get();
        // The new activity shows settings in Danish, checked through the delete-avatar label.
        assertEquals("Slet profilbillede", ((TextView) main.findViewById(R.id.settings_delete_avatar)).getText().toString());

        main.findViewById(R.id.settings_customer_phone_area).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+45 70 70 12 12", dial.getDataString());
        main.findViewById(R.id.settings_customer_email_area).performClick();
        // Email goes through a chooser, so the SENDTO intent is the chooser's EXTRA_INTENT.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + SettingsFragment.SUPPORT_EMAIL, mail.getDataString());
        main.findViewById(R.id.settings_rate_us).performClick();
        assertEquals("market://details?id=dk.prirebex", shadowOf(main).getNextStartedActivity().getDataString());

        TokenHolder.saveToken("ended"); // a session the server no longer knows: its error is plain text
        main.findViewById(R.id.settings_delete_avatar).performClick();
        // With the unknown token the delete fails and ends in this toast.
        waitFor("the sign-in error", () -> "Please sign in to continue."
                .equals(ShadowToast.getTextOfLatestToast()));
        // With a valid token again, the same button removes the avatar on the server.
        TokenHolder.saveToken(api().tokenFor(ANNA));
        main.findViewById(R.id.settings_delete_avatar).performClick();
        waitFor("avatar deleted", () -> !api().student(ANNA).containsKey("avatar"));
        main.findViewById(R.id.settings_log_out).performClick();
        // Idling shows the log-out confirmation, a NotificationDialog inside the settings
        // fragment.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment settings = main.getSupportFragmentManager().findFragmentByTag(SettingsFragment.class.getName());
        NotificationDialog confirm = (NotificationDialog) settings.getChildFragmentManager().findFragmentByTag(NotificationDialog.class.getName());
        confirm.getDialog().findViewById(R.id.notification_btn_3).performClick();
        // Confirming with button 3 empties the saved token and opens the login screen.
        assertEquals("", TokenHolder.getToken());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
