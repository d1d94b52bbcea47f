package dk.prirebex;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dk.prirebex.api.TokenHolder;
import dk.prirebex.services.ObtainTokenService;
import dk.prirebex.ui.activities.MainFragmentActivity;
import dk.prirebex.ui.fragments.ProgressDialog;
import dk.prirebex.ui.fragments.main.discounts.DiscountProviderDetailsFragment;
import dk.prirebex.ui.fragments.main.profile.ProfileAvatarFragment;
import dk.prirebex.ui.fragments.main.profile.ProfileFragment;
import dk.prirebex.ui.fragments.main.profile.ProfileParentFragment;
import dk.prirebex.ui.fragments.main.profile.ProfileSearchProviderFragment;
import dk.prirebex.ui.fragments.main.studydeals.StudyDealsFragment;
import dk.prirebex.ui.guideoverlay.GuideOverlayDialog;
import dk.prirebex.ui.guideoverlay.GuideOverlayQRCode;
import dk.prirebex.testing.ApiRunner;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static dk.prirebex.testing.ApiHarness.api;
import static dk.prirebex.testing.ApiHarness.freshProcess;
import static dk.prirebex.testing.ApiHarness.idleFor;
import static dk.prirebex.testing.ApiHarness.placeUser;
import static dk.prirebex.testing.ApiHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Study deals, the student ID card, and using the ID at a provider. */
@RunWith(ApiRunner.class)
public class StudentIdJobsTest {
    private static final String ANNA = "anna@student.example";

    @Before
    public void fresh() {
        freshProcess();
    }

    @Test
    public void studyDealsCountDownAndOpenTheirProvider() {
        // No token is saved here, so the deals load with no student signed in.
        MainFragmentActivity activity = start();
        activity.findViewById(R.id.main_tab_study_deals).performClick();
        waitFor("quick deals", () -> activity.findViewById(R.id.study_deals_list_view) != null
                && ((ListView) activity.findViewById(R.id.study_deals_list_view)).getChildCount() > 2);
        // The pattern needs the two deals ending within a day to count down as two-digit hours,
        // minutes and seconds, and the 30-hour deal to show whole days only, so 30 hours reads "1
        // days" and the other 6 hours are dropped.
        ListView list = (ListView) activity.findViewById(R.id.study_deals_list_view);
        // Ending first on top: 3 hours, 5 hours, then the online deal of 30 hours.
        assertTrue(shown(list), shown(list).matches("Happy hour\\|\\d\\d hr \\d\\d min \\d\\d sec\\|.*"
                + "Two for one latte\\|\\d\\d hr \\d\\d min \\d\\d sec\\|.*Weekend in Berlin\\|1 days\\|.*"));

        // Row 2 is the third, online deal; its provider opens inside StudyDealsFragment, which is
        // why the details fragment is looked up among that fragment's children.
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        Fragment deals = activity.getSupportFragmentManager().findFragmentByTag(StudyDealsFragment.class.getName());
        waitFor("the provider", () -> child(deals, DiscountProviderDetailsFragment.class) != null
                && shown(child(deals, DiscountProviderDetailsFragment.class).getView()).startsWith("RejseNu|"));

        // Leaving the deals stops their countdowns.
        TextView timer = (TextView) list.getChildAt(0).findViewById(R.id.quick_deal_timer);
        // The timer view was taken before leaving, so it can still be read after the deals' view
        // is destroyed.
        activity.findViewById(R.id.main_tab_settings).performClick();
        waitFor("the deals left", () -> deals.getView() == null);
        // With the deals gone, 1.5 s of looper time would change a seconds field that was still
        // ticking, so equal texts show the countdown callbacks were removed.
        String left = timer.getText().toString();
        idleFor(1500);
        assertEquals(left, timer.getText().toString());
    }

    @Test
    public void studentIdCardShowsTheProfileAndWhereItWasActivated() {
        // Saving the token before start makes the app open already signed in as Anna.
        TokenHolder.saveToken(api().tokenFor(ANNA));
        MainFragmentActivity activity = start();
        activity.findViewById(R.id.main_tab_profile).performClick();
        // The search child is waited for too, because the guide closed below belongs to it and its
        // button is used afterwards.
        waitFor("the card and its search", () -> card(activity) != null
                && child(card(activity), ProfileSearchProviderFragment.class) != null);
        View card = card(activity).getView();
        // Name and surname share one text view split by a newline, then label and value pairs,
        // then student number, study line and university, in layout order.
        assertTrue(shown(card), shown(card).startsWith("Anna\nJensen|Date of birth|12/04-1999|Valid until|31/08-2030|"
                + "201912345|Computer Science 2021|Student at Aarhus University|"));
        for (int id : new int[]{R.id.image_view_univ_logo, R.id.image_view_avatar, R.id.student_organisation_logo}) {
            assertNotNull(((ImageView) card.findViewById(id)).getDrawable());
        }
        // The blurred background is a bitmap only while no provider is activated; after activation
        // it is expected to be cleared.
        assertTrue(card.findViewById(R.id.blurred_image).getBackground() instanceof BitmapDrawable);
        // The profile tab shows its own guide over the card; its show_overlay_button reopens the
        // same guide, which has to be closed again.
        closeGuide(activity);
        search(activity).findViewById(R.id.show_overlay_button).performClick();
        closeGuide(activity);

        // Activating by name rebuilds the card, so the wait asks for a view other than the one
        // kept above and reads the activated-by block from the new one.
        activity.changeToProfileFragment("Kaffebaren");
        waitFor("the activated by block", () -> card(activity) != null && card(activity).getView() != card
                && shown(card(activity).getView()).contains("|Activated by|Kaffebaren|"));
        assertNull(card(activity).getView().findViewById(R.id.blurred_image).getBackground());
    }

    @Test
    public void studentWithoutPhotoSendsThePushTokenAndGoesToThePhoto() {
        // handleIntent runs the service's work synchronously, so a push registration token is in
        // TokenHolder before the app starts.
        Robolectric.buildIntentService(ObtainTokenService.class, new Intent()).create().handleIntent();
        // This seeded student has no photo, which is what sends the profile tab on to the photo
        // screen below.
        TokenHolder.saveToken(api().tokenFor("bo@student.example"));
        MainFragmentActivity activity = start();
        activity.findViewById(R.id.main_tab_profile).performClick();
        // Exactly one mobile_tokens request is expected, even though the profile tab is opened
        // only once.
        waitFor("the push token", () -> api().recorded("mobile_tokens").size() == 1);
        Map<String, String> sent = api().recorded("mobile_tokens").get(0);
        assertEquals("bo@student.example", sent.get("student"));
        assertEquals(TokenHolder.getGCMRegistrationToken(), sent.get("mobile_token"));
        waitFor("the photo screen", () -> child(parent(activity), ProfileAvatarFragment.class) != null);
    }

    @Test
    public void nearestListRecordsUsageAndRecommendsWhatIsMissing() {
        TokenHolder.saveToken(api().tokenFor(ANNA));
        // The fix is planted before start so the nearest list is ordered from this point and the
        // recommendation below carries these coordinates.
        placeUser(56.1529, 10.2027);
        MainFragmentActivity activity = start();
        activity.findViewById(R.id.main_tab_profile).performClick();
        closeGuide(activity);
        ListView list = nearest(activity);
        // Nearest first (events follow the rest).
        assertTrue(shown(list), shown(list).startsWith("Kaffebaren|Cafes and restaurants|Aarhus C|Apoteket Park|"));
        // The nearest row activates the card as soon as it is tapped and records a usage with that
        // provider's id, 1 for Kaffebaren.
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor("the usage", () -> api().recorded("usages").size() == 1);
        assertEquals("1", api().recorded("usages").get(0).get("provider_id"));
        waitFor("the activated by block", () -> shown(card(activity).getView()).contains("|Activated by|Kaffebaren|"));

        // Once activated, the search may be hidden; tapping the profile tab again is expected to
        // show it, and nearest, called inside search, waits for that.
        activity.findViewById(R.id.main_tab_profile).performClick();
        ListView none = search(activity, "zzz");
        // A search with no match gives just one row, which offers to suggest the typed name.
        waitFor("the recommendation row", () -> shown(none).equals("Suggest a discount on zzz|"));
        none.performItemClick(none.getChildAt(0), 0, 0);
        waitFor("the recommendation", () -> api().recorded("recommendations").size() == 1);
        Map<String, String> sent = api().recorded("recommendations").get(0);
        // Joining the three fields makes one assertion cover the name and both coordinates, which
        // must come back exactly as placeUser set them.
        assertEquals("zzz 56.1529 10.2027", sent.get("name") + " " + sent.get("latitude") + " " + sent.get("longitude"));
        waitFor("the thanks", () -> "Thank you! We will ask zzz for a student discount.".equals(ShadowToast.getTextOfLatestToast()));
        // A recommendation activates the card too, under the typed name rather than a provider's.
        waitFor("the activated by block", () -> shown(card(activity).getView()).contains("|Activated by|zzz|"));
    }

    /**
     * No assertion follows the last step: the test fails only if a late answer throws while the
     * looper runs it during idleFor.
     */
    @Test
    public void answersAfterLeavingTheCardOrAfterTheSessionEndedCrashNothing() {
        TokenHolder.saveToken(api().tokenFor(ANNA));
        placeUser(56.1529, 10.2027);
        MainFragmentActivity activity = start();
        activity.findViewById(R.id.main_tab_profile).performClick();
        closeGuide(activity);
        ListView none = search(activity, "zzz");
        waitFor("the recommendation row", () -> shown(none).equals("Suggest a discount on zzz|"));
        TokenHolder.saveToken("ended"); // the server no longer knows the session
        none.performItemClick(none.getChildAt(0), 0, 0);
        waitFor("the sign-in error", () -> "Please sign in to continue.".equals(ShadowToast.getTextOfLatestToast()));
        // Tapped a second time with the same ended token, the answer is now meant to come after
        // the card is gone.
        none.performItemClick(none.getChildAt(0), 0, 0);
        activity.changeTab(3); // tapped again, the card is left before the answer comes
        // Running the pending transactions removes the card at once, before idleFor lets the
        // request's answer be delivered.
        activity.getSupportFragmentManager().executePendingTransactions();
        idleFor(300);

        activity.findViewById(R.id.main_tab_profile).performClick();
        ListView again = nearest(activity);
        // The same as above for the usage a nearest row records: leave the card before its answer
        // comes.
        again.performItemClick(again.getChildAt(0), 0, 0);
        activity.changeTab(3);
        activity.getSupportFragmentManager().executePendingTransactions();
        idleFor(300);

        activity.setProfile(null); // the card loads the profile itself, and is left while it does
        activity.findViewById(R.id.main_tab_profile).performClick();
        // Task by task, so the card is left once its loading shows and before the answer can come.
        for (int task = 0; task < 1000 && activity.getSupportFragmentManager()
                .findFragmentByTag(ProgressDialog.class.getName()) == null; task++) {
            // runOneTask runs only the next posted task, unlike idle, so the loop stops as soon as
            // the ProgressDialog is added and before the profile answer is delivered; 1000 tasks
            // bound the search.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        ((ProgressDialog) activity.getSupportFragmentManager().findFragmentByTag(ProgressDialog.class.getName()))
                .getDialog().cancel(); // Back closes the loading
        // Leaving the profile tab right after cancelling the loading, so the profile answer
        // arrives with no card to fill.
        activity.changeTab(3);
        activity.getSupportFragmentManager().executePendingTransactions();
        idleFor(300);
    }

    @Test
    public void dealSearchOpensEventsAndShowsTicketsAsQr() {
        TokenHolder.saveToken(api().tokenFor(ANNA));
        MainFragmentActivity activity = start();
        activity.findViewById(R.id.main_tab_profile).performClick();
        closeGuide(activity);
        // Typed text with a space and a Danish letter reaches the server encoded once.
        ListView list = search(activity, "Grøn Kurv");
        waitFor("the provider", () -> shown(list).startsWith("Grøn Kurv|"));
        // The ListView from the first search is kept; the new results are expected in the same
        // view.
        search(activity, "concert");
        waitFor("the event", () -> shown(list).startsWith("Student concert|"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Robolectric records the started activity instead of opening a browser, so the event's
        // link is read from the intent.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.concert.example/students", browser.getDataString());

        search(activity, "ticket");
        waitFor("the ticket", () -> shown(list).startsWith("Friday Bar ticket|"));
        // A ticket row, unlike an event row, opens the QR overlay and activates the card with the
        // ticket's name.
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor("the QR code", () -> qr(activity) != null);
        assertTrue(shown(card(activity).getView()).contains("|Activated by|Friday Bar ticket|"));
        // Tapping the overlay closes it; tapping the card's profile container while the ticket is
        // active is expected to show it again.
        qr(activity).getView().performClick();
        waitFor("the QR code closed", () -> qr(activity) == null);
        card(activity).getView().findViewById(R.id.fragment_id_student_profile_container).performClick();
        waitFor("the QR code again", () -> qr(activity) != null);
    }

    /** The ID card's provider search, once it lists the nearest. */
    private static ListView nearest(MainFragmentActivity activity) {
        waitFor("the nearest list", () -> card(activity) != null && search(activity) != null
                && ((ListView) search(activity).findViewById(R.id.list_view_found_providers)).getChildCount() > 0);
        return (ListView) search(activity).findViewById(R.id.list_view_found_providers);
    }

    /** Searches for the word as the keyboard's search key does. */
    private static ListView search(MainFragmentActivity activity, String word) {
        // Typing only after nearest has loaded means the search view exists and the results that
        // replace the list are for the word.
        nearest(activity);
        EditText field = (EditText) search(activity).findViewById(R.id.edit_text_search_by);
        field.setText(word);
        // Fires the field's editor action listener with the search action, which is what the
        // keyboard's search key sends; results are not waited for here, callers do that.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return (ListView) search(activity).findViewById(R.id.list_view_found_providers);
    }

    /** Swipes the guide overlay to its last page, where its close button shows, and closes it. */
    private static void closeGuide(MainFragmentActivity activity) {
        waitFor("the guide", () -> guide(activity) != null);
        View guide = guide(activity).getView();
        ((ViewPager) guide.findViewById(R.id.pager)).setCurrentItem(2, false);
        // The page change is not animated, but the wait lets the pager lay out the last page
        // before its button counts as shown.
        waitFor("its close button", () -> guide.findViewById(R.id.close_button).isShown());
        guide.findViewById(R.id.close_button).performClick();
        waitFor("the guide closed", () -> guide(activity) == null);
    }

    private static Fragment guide(MainFragmentActivity activity) {
        Fragment guide = activity.getSupportFragmentManager().findFragmentByTag(GuideOverlayDialog.TAG);
        // A tagged fragment with no view, not yet created or already dismissed, counts as no
        // guide, so the wait in closeGuide ends once the view is gone.
        return guide instanceof GuideOverlayDialog && guide.getView() != null ? guide : null;
    }

    private static View search(MainFragmentActivity activity) {
        Fragment search = child(card(activity), ProfileSearchProviderFragment.class);
        // A hidden search counts as absent, so waits that need it keep polling until it is shown
        // again.
        return search == null || search.isHidden() ? null : search.getView();
    }

    /** The QR overlay when it shows, with its code drawn. */
    private static Fragment qr(MainFragmentActivity activity) {
        Fragment qr = activity.getSupportFragmentManager().findFragmentByTag(GuideOverlayQRCode.TAG);
        // Wrong type or no view yet gives null so waitFor keeps polling; once it shows, a QR image
        // with no bitmap fails at once instead of waiting.
        if (!(qr instanceof GuideOverlayQRCode) || qr.getView() == null) {
            return null;
        }
        assertTrue(((ImageView) qr.getView().findViewById(R.id.imageQRcode)).getDrawable() instanceof BitmapDrawable);
        return qr;
    }

    private static Fragment parent(MainFragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag(ProfileParentFragment.class.getName());
    }

    private static ProfileFragment card(MainFragmentActivity activity) {
        // Null while the profile tab has not been added, so waits can poll card before the tab is
        // opened.
        return parent(activity) == null ? null : child(parent(activity), ProfileFragment.class);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        // The cast is unchecked: it relies on each child being added under its own class name, and
        // any other fragment under that tag fails with ClassCastException where the caller uses
        // it.
        return (T) parent.getChildFragmentManager().findFragmentByTag(type.getName());
    }

    private static MainFragmentActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        // setup takes the activity through create, start, resume and visible, so its views can be
        // clicked at once.
        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class,
                new Intent(app, MainFragmentActivity.class)).setup().get();
        // The activity shows a guide on start that covers the tabs, so every test begins with it
        // closed.
        closeGuide(activity);
        return activity;
    }

    /** The texts of the shown text views, joined by "|". */
    private static String shown(View view) {
        // A null or hidden view adds nothing, and neither do its children, so texts of hidden
        // screens never reach the assertions.
        if (view == null || !view.isShown()) {
            return "";
        }
        // Any TextView counts, buttons included; for a card name view holding "Anna\nJensen" this
        // adds "Anna\nJensen|".
        StringBuilder out = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
        // Children are visited depth-first in layout order, so the joined string follows the order
        // the views sit in the layout.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(shown(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
