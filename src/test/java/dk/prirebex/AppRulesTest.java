/*
 * Tests small app rules directly: cookie lookup, date formatting, verification state codes, the
 * button layouts and callbacks of NotificationDialog, and Provider's Parcelable round trip. The
 * dialog test shows each dialog in a LoginActivity through show(), which records every callback as
 * "position/id" in the shared clicks list. Each assertion removes the entry it expects from the
 * front, so an extra or missing callback shifts the next assertion and fails it.
 */
package dk.prirebex;

import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import dk.prirebex.api.entities.application.UserVerificationState;
import dk.prirebex.api.entities.response.Category;
import dk.prirebex.api.entities.response.Discount;
import dk.prirebex.api.entities.response.Provider;
import dk.prirebex.api.entities.response.QuickDeal;
import dk.prirebex.testing.ApiRunner;
import dk.prirebex.ui.activities.LoginActivity;
import dk.prirebex.ui.fragments.dialogs.NotificationDialog;
import dk.prirebex.ui.fragments.dialogs.NotificationDialog.DialogType;
import dk.prirebex.ui.utils.CookieUtils;
import dk.prirebex.ui.utils.DateTimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(ApiRunner.class)
public class AppRulesTest {
    /**
     * Callbacks append here in order, and tests consume entries from the front.
     */
    private final List<String> clicks = new ArrayList<>();

    @Test
    public void cookieDateAndVerificationState() {
        // Lookup finds the key whether its pair sits in the middle or at the end of the header.
        assertEquals("t1", CookieUtils.getCookie("sid=a1; auth_token=t1; lang=da", "auth_token"));
        assertEquals("t2", CookieUtils.getCookie("sid=a1; auth_token=t2", "auth_token"));
        assertNull(CookieUtils.getCookie("sid=a1", "auth_token"));
        assertNull(CookieUtils.getCookie(null, "auth_token"));
        // Only a whole name matches, so xauth_token does not count as auth_token.
        assertEquals("t3", CookieUtils.getCookie("xauth_token=bad; auth_token=t3", "auth_token"));
        // A pair with no = gives null, as do a missing key and a null header.
        assertNull(CookieUtils.getCookie("sid=a1; auth_token", "auth_token"));

        // formatDate has three outcomes: null gives "", a yyyy-MM-dd date gives dd/MM-yyyy, and
        // text it cannot parse gives null.
        assertEquals("", DateTimeUtils.formatDate(null));
        assertEquals("07/03-2025", DateTimeUtils.formatDate("2025-03-07"));
        assertNull(DateTimeUtils.formatDate("March 2025"));

        // Codes 1 and 2 map to non-verified and verified, and an unknown code such as 9 falls back
        // to anonymous.
        assertEquals(UserVerificationState.NON_VERIFIED, UserVerificationState.getInstance(1));
        assertEquals(UserVerificationState.VERIFIED, UserVerificationState.getInstance(2));
        assertEquals(UserVerificationState.ANONYMOUS, UserVerificationState.getInstance(9));
    }

    @Test
    public void notificationDialogButtonsPerTypeAndBack() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        ViewGroup buttons = show(activity, NotificationDialog.newInstance("T", "D", DialogType.TYPE_SINGLE_BUTTON, new String[]{"Close"}));
        // The single button uses child 3 and leaves the other three hidden.
        assertShown(buttons, null, null, null, "Close");
        // Two clicks must record one entry; a second entry would be left over for the next
        // remove(0) and fail it.
        buttons.getChildAt(3).performClick();
        buttons.getChildAt(3).performClick();
        assertEquals("3/" + R.id.notification_btn_3, clicks.remove(0));

        buttons = show(activity, NotificationDialog.newInstance("T", "D", DialogType.TYPE_TWO_BUTTON));
        // Two buttons use children 2 and 3 and leave 0 and 1 hidden.
        assertShown(buttons, null, null, "Cancel", "OK");
        buttons.getChildAt(2).performClick();
        // The left button of the pair reports position 0 with button 2's id.
        assertEquals("0/" + R.id.notification_btn_2, clicks.remove(0));

        buttons = show(activity, NotificationDialog.newInstance("T", "D", DialogType.TYPE_THREE_BUTTON, new String[]{"A", "B", "C"}));
        // Three buttons show children 0, 2 and 3 with the given texts in order, and child 1 as a
        // visible spacer.
        assertShown(buttons, "A", "", "B", "C");
        buttons.getChildAt(0).performClick();
        // Child 0 has no id, so its click reports View.NO_ID.
        assertEquals("0/" + View.NO_ID, clicks.remove(0));
        buttons = show(activity, NotificationDialog.newInstance("T", "D", DialogType.TYPE_THREE_BUTTON, new String[]{"A", "B", "C"}));
        buttons.getChildAt(3).performClick();
        assertEquals("3/" + R.id.notification_btn_3, clicks.remove(0));

        NotificationDialog back = NotificationDialog.newInstance("T", "D", DialogType.TYPE_SINGLE_BUTTON, new String[]{"Close"});
        show(activity, back);
        // Back on a single-button dialog reports position 2 with button 2's id, although that
        // button is hidden in this layout.
        pressBack(back);
        assertEquals("2/" + R.id.notification_btn_2, clicks.remove(0));
        // After 300 ms of looper time the dismissed dialog is no longer added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(back.isAdded());

        NotificationDialog negative = NotificationDialog.newInstance("T", "D", DialogType.TYPE_TWO_BUTTON);
        negative.setOnNegativeButtonClickListener(() -> clicks.add("negative"));
        negative.setOnPositiveButtonClickListener(() -> clicks.add("positive"));
        negative.show(activity.getSupportFragmentManager(), "negative");
        shadowOf(Looper.getMainLooper()).idle();
        // Button 3 fires the positive listener, and the back press after it adds nothing.
        negative.getView().findViewById(R.id.notification_btn_3).performClick();
        pressBack(negative);
        assertEquals("[positive]", clicks.toString());
        NotificationDialog second = NotificationDialog.newInstance("T", "D", DialogType.TYPE_TWO_BUTTON);
        second.setOnNegativeButtonClickListener(() -> clicks.add("negative"));
        second.setOnPositiveButtonClickListener(() -> clicks.add("positive"));
        second.show(activity.getSupportFragmentManager(), "second");
        shadowOf(Looper.getMainLooper()).idle();
        // In the reverse order, back fires the negative listener and the button click after it
        // adds nothing.
        pressBack(second);
        second.getView().findViewById(R.id.notification_btn_3).performClick();
        assertEquals("[positive, negative]", clicks.toString());
    }

    private ViewGroup show(LoginActivity activity, NotificationDialog dialog) {
        dialog.setOnNotificationDialogListener((position, id) -> clicks.add(position + "/" + id));
        // hashCode makes each tag unique, so dialogs shown one after another do not collide.
        dialog.show(activity.getSupportFragmentManager(), "d" + dialog.hashCode());
        // Idling commits the show transaction so getDialog and getView are ready.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.getDialog().isShowing());
        // The container's children are the four slots that assertShown reads by index.
        return (ViewGroup) dialog.getView().findViewById(R.id.notification_btn_container);
    }

    /** Texts of the container's four children; null for a hidden child, "" for the shown spacer. */
    private static void assertShown(ViewGroup buttons, String... texts) {
        for (int i = 0; i < texts.length; i++) {
            View child = buttons.getChildAt(i);
            assertEquals("child " + i, texts[i] == null ? View.GONE : View.VISIBLE, child.getVisibility());
            // Only Buttons have their text compared; the spacer is checked for visibility alone.
            if (texts[i] != null && child instanceof Button) {
                assertEquals(texts[i], ((Button) child).getText().toString());
            }
        }
    }

    private static void pressBack(NotificationDialog dialog) {
        // Both halves of the key press are sent, so the dialog sees a complete back press.
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void providerParcelRoundTrip() {
        Provider provider = new Provider();
        provider.id = 41;
        provider.name = "Cafe Nord";
        provider.dealType = "quick_deal";
        provider.latitude = 56.5;
        provider.longitude = 10.25;
        provider.homepage = "http://nord.example";
        provider.url = "providers/41";
        provider.paid = true;
        provider.logo = "nord.png";
        provider.categoryImageId = Category.CategoryImage.HEALTH;
        provider.featuredName = "Nord";
        provider.categoryId = 3;
        QuickDeal deal = new QuickDeal();
        deal.id = 7;
        deal.name = "Two for one";
        deal.isOnline = true;
        deal.startedAt = 1000;
        deal.finishedAt = 2000;
        deal.logo = "deal.png";
        deal.providerId = "41";
        provider.quickDeals.add(deal);
        Discount discount = new Discount();
        discount.id = 9;
        discount.amount = 15;
        discount.condition = "students only";
        discount.online = true;
        discount.logo = "discount.png";
        provider.discounts.add(discount);

        // Fields never set on the original, such as online and isProviderOnline, come back false.
        Provider copy = roundTrip(provider);
        assertEquals(41, copy.id);
        assertEquals("quick_deal", copy.dealType);
        assertEquals(10.25, copy.longitude, 0);
        assertEquals("providers/41", copy.url);
        assertTrue(copy.paid);
        assertFalse(copy.online);
        assertEquals("nord.png", copy.logo);
        assertEquals(Category.CategoryImage.HEALTH, copy.categoryImageId);
        assertEquals("Nord", copy.featuredName);
        assertEquals(3, copy.categoryId);
        QuickDeal dealCopy = copy.quickDeals.get(0);
        assertEquals("Two for one", dealCopy.name);
        assertTrue(dealCopy.isOnline);
        assertFalse(dealCopy.isProviderOnline);
        assertEquals(2000, dealCopy.finishedAt);
        assertEquals("deal.png", dealCopy.logo);
        assertEquals("41", dealCopy.providerId);
        Discount discountCopy = copy.discounts.get(0);
        assertEquals(15, discountCopy.amount);
        assertEquals("students only", discountCopy.condition);
        assertTrue(discountCopy.online);
        assertEquals("discount.png", discountCopy.logo);

        // A null categoryImageId survives the round trip as null rather than some default value.
        assertNull(roundTrip(new Provider()).categoryImageId);
    }

    private static Provider roundTrip(Provider provider) {
        Parcel parcel = Parcel.obtain();
        provider.writeToParcel(parcel, 0);
        // Rewinds so reading starts at the first written byte; writing leaves the position at the
        // end.
        parcel.setDataPosition(0);
        return (Provider) Provider.CREATOR.createFromParcel(parcel);
    }
}
