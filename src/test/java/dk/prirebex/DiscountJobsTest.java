/*
 * Robolectric tests for the discounts tab: the home rows, search by suggestion, category and free
 * text, the map and its markers, provider details, and using deals and discounts online and in
 * person. Each test calls start to place the device, sign in or not, and build
 * MainFragmentActivity, then steps through the UI with helpers that poll with waitFor until the
 * asynchronous screens appear. Helpers find views by walking fragment managers and view trees and
 * read screens as lists of texts, so assertions compare what a user would read. Server effects are
 * checked through api().recorded.
 */
package dk.prirebex;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import dk.prirebex.api.TokenHolder;
import dk.prirebex.application.PrirebexApplication;
import dk.prirebex.api.entities.application.UserVerificationState;
import dk.prirebex.testing.ApiRunner;
import dk.prirebex.ui.activities.MainFragmentActivity;
import dk.prirebex.ui.activities.MapActivity;
import dk.prirebex.ui.fragments.dialogs.NotificationDialog;
import dk.prirebex.ui.fragments.dialogs.UseOnlineDiscountOrDealDialog;
import dk.prirebex.ui.fragments.main.discounts.DiscountProviderDetailsFragment;
import dk.prirebex.ui.fragments.main.discounts.DiscountSearchFragment;
import dk.prirebex.ui.fragments.main.discounts.DiscountsParentFragment;
import dk.prirebex.ui.guideoverlay.GuideOverlayDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static dk.prirebex.testing.ApiHarness.api;
import static dk.prirebex.testing.ApiHarness.freshProcess;
import static dk.prirebex.testing.ApiHarness.idleFor;
import static dk.prirebex.testing.ApiHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Discounts home, search, provider details and using a discount or deal. */
@RunWith(ApiRunner.class)
public class DiscountJobsTest {
    /**
     * Set by start; every helper reads views through it, so start must run first in each test.
     */
    private MainFragmentActivity main;

    @Before
    public void fresh() {
        // Each test begins from freshProcess's state; one test reseeds the API after this.
        freshProcess();
    }

    /** Places the device at lat/lng (GPS on or off), signs the student in and opens tab 0. */
    private void start(String email, double lat, double lng, boolean gps) {
        // A null email leaves the token unset, so the tab is browsed signed out.
        if (email != null) {
            TokenHolder.saveToken(api().tokenFor(email));
        }
        moveTo(lat, lng);
        // With GPS off the home screen raises the enable-GPS alert, as the first test checks.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        // Waits for the categories first, so the activity starts with them available.
        waitFor("categories", () -> PrirebexApplication.CategoryUtils.getCategories() != null);
        main = Robolectric.buildActivity(MainFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainFragmentActivity.class)).setup().get();
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static void moveTo(double lat, double lng) {
        // Set on the network provider and stamped with the current time, independent of the GPS
        // flag that start sets.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    private static List<String> texts(View view) {
        // Walks the tree depth first, taking each TextView's text (Buttons included, since they
        // are TextViews) and recursing only into ViewGroups; other views add nothing.
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The shown items of the home row under the given heading (footer last). */
    private ViewGroup row(String heading) {
        ViewGroup rows = (ViewGroup) main.findViewById(R.id.container_main_discounts);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // A row's items sit two children after its heading, inside that child's first child.
            if (rows.getChildAt(i) instanceof TextView && ((TextView) rows.getChildAt(i)).getText().toString().equals(heading)) {
                return (ViewGroup) ((ViewGroup) rows.getChildAt(i + 2)).getChildAt(0);
            }
        }
        throw new AssertionError("no row " + heading);
    }

    /** The next activity the app starts. */
    private Intent started() {
        // A one-element array lets the lambda hand the intent out; each poll takes one recorded
        // start, and the first non-null one is returned.
        Intent[] next = new Intent[1];
        waitFor("an activity start", () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The first text of each row the list shows (the ad header's first is its provider's name). */
    private static List<String> items(ListView list) {
        List<String> out = new ArrayList<>();
        // Goes through the adapter, so header rows count too; each row is inflated afresh with a
        // null convert view.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(texts(list.getAdapter().getView(i, null, list)).get(0));
        }
        return out;
    }

    /** A fragment shown in the discounts tab. */
    private Fragment inTab(Class<?> type) {
        // Looks in DiscountsParentFragment's child manager, where the tab keeps its screens tagged
        // by class name.
        return main.getSupportFragmentManager().findFragmentByTag(DiscountsParentFragment.class.getName())
                .getChildFragmentManager().findFragmentByTag(type.getName());
    }

    private static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title + " in " + map.getMarkers().size());
    }

    private ListView shown(int id) {
        // A list counts as shown only once it exists, is visible up the tree and has an adapter.
        waitFor("list " + id, () -> main.findViewById(id) != null && main.findViewById(id).isShown()
                && ((ListView) main.findViewById(id)).getAdapter() != null);
        return (ListView) main.findViewById(id);
    }

    /** The view of a dialog the fragment shows. */
    private static <T extends View> T shownIn(Fragment host, String tag) {
        waitFor(tag, () -> host.getChildFragmentManager().findFragmentByTag(tag) != null
                && host.getChildFragmentManager().findFragmentByTag(tag).getView() != null);
        // Unchecked cast: the caller's expected view type must match the dialog's root view.
        return (T) host.getChildFragmentManager().findFragmentByTag(tag).getView();
    }

    private void search(String text) {
        EditText field = (EditText) main.findViewById(R.id.discountes_search);
        field.setText(text);
        // Runs the editor's search action the way the keyboard's search key does.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private void back() {
        main.findViewById(R.id.discountes_search_back).performClick();
        // The search field disappearing marks the search screen gone; the home rows are then
        // awaited.
        waitFor("search closed", () -> main.findViewById(R.id.discountes_search) == null);
        home();
    }

    private void home() {
        waitFor("rows", () -> main.findViewById(R.id.container_main_discounts) != null
                && ((ViewGroup) main.findViewById(R.id.container_main_discounts)).getChildCount() > 0);
    }

    /** Opens the student ID once, as the app loads the profile, and comes back to the discounts. */
    private void loadProfile(UserVerificationState state) {
        main.findViewById(R.id.main_tab_profile).performClick();
        // Polling the verification state ties the wait to the profile's answer, so later use
        // checks see the expected state.
        waitFor("profile", () -> PrirebexApplication.getVerificationState(main) == state);
        main.findViewById(R.id.main_tab_discounts).performClick();
        home();
    }

    /** Opens the provider at the given place of a home row. */
    private DiscountProviderDetailsFragment details(String heading, int index) {
        row(heading).getChildAt(index).performClick();
        // Both the details fragment and its top bar title must exist before the caller reads the
        // title.
        waitFor("details", () -> inTab(DiscountProviderDetailsFragment.class) != null && main.findViewById(R.id.top_bar_title) != null);
        return (DiscountProviderDetailsFragment) inTab(DiscountProviderDetailsFragment.class);
    }

    /** Taps "Use" on a row of a details list. */
    private void use(int listId, int row) {
        // Waits until the list has more than row children, so getChildAt(row) is not null.
        waitFor("rows", () -> ((ViewGroup) main.findViewById(listId)).getChildCount() > row);
        ((ViewGroup) main.findViewById(listId)).getChildAt(row).findViewById(R.id.button_use_deal).performClick();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(main.getWindow().getDecorView(), id);
    }

    private Fragment guide() {
        // The guide is a dialog fragment on the activity's own manager, not the tab's.
        return main.getSupportFragmentManager().findFragmentByTag(GuideOverlayDialog.TAG);
    }

    @Test
    public void discountsHomeShowsRowsGpsPromptAndGuide() {
        // Signed out and with GPS off, so the app first asks to enable location.
        start(null, 56.1535, 10.2041, false);
        AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.location_utils_enable_gps_message), shadowOf(gps).getMessage().toString());
        gps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the alert opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started().getAction());

        ViewGroup rows = (ViewGroup) main.findViewById(R.id.container_main_discounts);
        waitFor("rows", () -> rows.getChildCount() > 0);
        List<String> headings = new ArrayList<>();
        // Only TextView children are headings; each row's items sit in ViewGroups between them.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i) instanceof TextView) {
                headings.add(((TextView) rows.getChildAt(i)).getText().toString());
            }
        }
        // Featured first, then one row per category, with online last.
        assertEquals(Arrays.asList("Featured", "Health", "Books and magazines", "Computers and phones", "Home and leisure",
                "Clothes and shoes", "Cafes and restaurants", "Bars and clubs", "Beauty and care", "Sports and training",
                "Decor and groceries", "Online"), headings);
        assertEquals(Arrays.asList("10% off all coffee", "Cafes and restaurants"), texts(row("Featured").getChildAt(0)));
        // Each of these rows shows four children, the last being its footer.
        assertEquals(4, row("Featured").getChildCount());
        assertEquals(4, row("Online").getChildCount());

        // The guide appears by itself on a first visit; closing removes its fragment and the
        // overlay button brings it back.
        waitFor("guide on the first visit", () -> guide() != null && guide().getView() != null);
        guide().getView().findViewById(R.id.close_button).performClick();
        waitFor("guide closed", () -> guide() == null);
        main.findViewById(R.id.show_overlay_button).performClick();
        waitFor("guide again", () -> guide() != null);
    }

    @Test
    public void searchFromSuggestionWithAdMapMarkersSideMenuAndPicker() throws Exception {
        // Bogladen moves to Kaffebaren's corner, so the two share one marker.
        Path seed = Files.createTempFile("seed", ".json");
        // Rewrites the seed into a temporary file: one provider's coordinates are replaced by the
        // other's, and an extra suggestion with only a name is appended after the pizza
        // suggestion.
        Files.write(seed, new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8)
                .replace("\"latitude\": 56.157, \"longitude\": 10.209", "\"latitude\": 56.1535, \"longitude\": 10.2041")
                .replace("\"providers?search=pizza\"}", "\"providers?search=pizza\"}, {\"name\": \"Coming soon\"}")
                .getBytes(StandardCharsets.UTF_8));
        // The property is set only around api().reset(), and the finally block clears it and
        // deletes the file even if reset fails, so later tests see the normal seed.
        System.setProperty("prirebex.seed", seed.toString());
        try {
            api().reset();
        } finally {
            System.clearProperty("prirebex.seed");
            Files.delete(seed);
        }
        start(null, 56.1535, 10.2041, true);
        home();
        main.findViewById(R.id.edit_text_search_by).performClick();
        ListView suggestions = shown(R.id.discountes_list_view_suggestion);
        // The appended suggestion comes last, after the fixed and seeded ones.
        assertEquals(Arrays.asList("Nearest to you", "Online shops", "Cafes and restaurants", "Pizza", "Coming soon"), items(suggestions));
        // A suggestion without an address, and the user's marker before any results, open nothing.
        shadowOf(suggestions).clickFirstItemContainingText("Coming soon");
        GoogleMap map = ((SupportMapFragment) inTab(DiscountSearchFragment.class).getChildFragmentManager()
                .findFragmentById(R.id.map_container)).getMap();
        // Waiting for the user's marker makes sure the info-window click below lands on a real
        // marker.
        waitFor("your marker", () -> !map.getMarkers().isEmpty());
        map.clickInfoWindow(marker(map, "You"));
        shadowOf(suggestions).clickFirstItemContainingText("Nearest to you");
        ListView list = shown(R.id.discountes_list_view_providers);
        // The one header is the ad row, whose first text is its provider's name, so the same name
        // can open the list twice.
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(Arrays.asList("Kaffebaren", "Kaffebaren", "Bogladen", "Studenterbaren"), items(list).subList(0, 4));
        // The adapter count includes the header row.
        assertEquals(11, list.getAdapter().getCount());

        main.findViewById(R.id.button_list_to_map).performClick();
        // Switching to the map hides the list container; the markers then arrive, the user's at
        // the device position.
        assertEquals(View.GONE, main.findViewById(R.id.discountes_list_container).getVisibility());
        waitFor("markers", () -> map.getMarkers().size() == 10);
        assertEquals(new LatLng(56.1535, 10.2041), marker(map, "You").getPosition());
        assertTrue(marker(map, "Studenterbaren").isVisible());

        main.findViewById(R.id.image_view_open_category_side_menu).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.discountes_transparent_layer).getVisibility());
        ListView categories = (ListView) main.findViewById(R.id.discountes_category_fileter_list);
        shadowOf(categories).clickFirstItemContainingText("Bars and clubs");
        // A category chosen in the side menu filters both the list and the map: the provider
        // outside it leaves the list and its marker is hidden.
        assertEquals(-1, shadowOf((ListView) main.findViewById(R.id.discountes_list_view_providers)).findIndexOfItemContainingText("Studenterbaren"));
        assertFalse(marker(map, "Studenterbaren").isVisible());
        // A row of the filtered list opens the provider it shows.
        main.findViewById(R.id.image_view_open_category_side_menu).performClick();
        // The side menu button is tapped again, then the list is shown again so a provider can be
        // opened from the filtered rows.
        main.findViewById(R.id.button_map_to_list).performClick();
        shadowOf(shown(R.id.discountes_list_view_providers)).clickFirstItemContainingText("Apoteket Park");
        waitFor("details", () -> main.findViewById(R.id.top_bar_title) != null);
        assertEquals("Apoteket Park", text(R.id.top_bar_title));
        main.findViewById(R.id.top_bar_back).performClick();
        waitFor("back to the search", () -> main.findViewById(R.id.top_bar_title) == null);

        // The two providers placed at one spot share a marker titled with their deal count; its
        // info window opens a picker listing both, and choosing one opens its details.
        map.clickInfoWindow(marker(map, "2 deals here"));
        ListView picker = shownIn(inTab(DiscountSearchFragment.class), "ProviderListDialogFragment");
        assertEquals(Arrays.asList("Kaffebaren", "Bogladen"), items(picker));
        shadowOf(picker).clickFirstItemContainingText("Bogladen");
        waitFor("details", () -> main.findViewById(R.id.top_bar_title) != null);
        assertEquals("Bogladen", text(R.id.top_bar_title));
    }

    @Test
    public void searchOnlineByCategoryFreeTextAndNothingFound() {
        start(null, 56.1535, 10.2041, true);
        home();
        // Index 3 is the Online row's last child, its footer, which opens the search for online
        // providers.
        row("Online").getChildAt(3).performClick();
        assertEquals(Arrays.asList("RejseNu", "WebBooks", "StudieNet"), items(shown(R.id.discountes_list_view_providers)));
        assertFalse(main.findViewById(R.id.button_list_to_map).isEnabled());
        // A category toggled as soon as the results show, and as the map comes (after 500 ms), before its markers.
        ListView categories = (ListView) main.findViewById(R.id.discountes_category_fileter_list);
        categories.performItemClick(null, 0, 0);
        GoogleMap onlineMap = ((SupportMapFragment) inTab(DiscountSearchFragment.class).getChildFragmentManager()
                .findFragmentById(R.id.map_container)).getMap();
        // Steps the main looper 1 ms at a time, up to 1000 ms, until the map has markers, so the
        // second toggle lands as the map arrives; nothing is asserted here, and the steps need
        // only run without failing.
        for (int ms = 0; ms < 1000 && onlineMap.getMarkers().isEmpty(); ms++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
        categories.performItemClick(null, 1, 1);
        back();
        ViewGroup bars = row("Bars and clubs");
        // The last child of a category row is its footer, which searches that category.
        bars.getChildAt(bars.getChildCount() - 1).performClick();
        assertEquals(Arrays.asList("Studenterbaren"), items(shown(R.id.discountes_list_view_providers)));
        back();
        main.findViewById(R.id.edit_text_search_by).performClick();
        shown(R.id.discountes_list_view_suggestion);
        search("coffee");
        assertEquals(Arrays.asList("Kaffebaren", "Kaffebaren"), items(shown(R.id.discountes_list_view_providers)));
        // Typed text with a space and a Danish letter reaches the server encoded once.
        search("Grøn Kurv");
        // Polled until the list shows exactly this result, because a list from the previous search
        // is already on screen.
        waitFor("Grøn Kurv", () -> items(shown(R.id.discountes_list_view_providers)).equals(Arrays.asList("Grøn Kurv")));
        // A second search shows its own categories in the side menu, and their markers.
        search("beer");
        waitFor("beer", () -> items(shown(R.id.discountes_list_view_providers)).equals(Arrays.asList("Studenterbaren")));
        // The side menu now holds only the categories of this search's results.
        assertEquals(Arrays.asList("Bars and clubs"), items((ListView) main.findViewById(R.id.discountes_category_fileter_list)));
        GoogleMap map = ((SupportMapFragment) inTab(DiscountSearchFragment.class).getChildFragmentManager()
                .findFragmentById(R.id.map_container)).getMap();
        waitFor("markers", () -> map.getMarkers().stream().anyMatch(marker -> "Studenterbaren".equals(marker.getTitle())));
        assertTrue(marker(map, "Studenterbaren").isVisible());
        // A search with no matches shows the nothing-found text and hides the list.
        search("zebra");
        View nothing = main.findViewById(R.id.discountes_text_view_nothing_found);
        waitFor("nothing found", () -> nothing.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.discountes_list_view_providers).getVisibility());
    }

    @Test
    public void providerDetailsTabsLogoMapAndUnverifiedUse() {
        start("carl@student.example", 56.1535, 10.2041, true);
        home();
        // The profile must load once so the app knows the student is not verified before any use.
        loadProfile(UserVerificationState.NON_VERIFIED);
        // An online provider with neither deals nor discounts opens on its Info tab: its logo, no map.
        details("Online", 2);
        assertEquals("StudieNet", text(R.id.top_bar_title));
        assertTrue(main.findViewById(R.id.discounts_details_logo).isShown());
        assertFalse(main.findViewById(R.id.discounts_details_map_container).isShown());
        main.findViewById(R.id.top_bar_back).performClick();
        home();
        DiscountProviderDetailsFragment details = details("Cafes and restaurants", 0);
        assertEquals("Kaffebaren", text(R.id.top_bar_title));
        // Details open on the deals tab, already checked.
        CheckedTextView deals = (CheckedTextView) main.findViewById(R.id.discounts_details_button_provider_deals);
        assertTrue(deals.isChecked());
        assertEquals(Arrays.asList("Two for one latte"), items(shown(R.id.discounts_details_list_deals)));
        ImageView logo = (ImageView) main.findViewById(R.id.discounts_details_logo);
        // Waits until the logo is a decoded bitmap of the expected 48 pixel width, so loading has
        // finished.
        waitFor("logo", () -> logo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 48);
        assertTrue(logo.isShown());

        main.findViewById(R.id.discounts_details_button_provider_discounts).performClick();
        // The tab buttons are exclusive: checking discounts unchecks deals.
        assertFalse(deals.isChecked());
        assertEquals(Arrays.asList("Student coffee"), items(shown(R.id.discounts_details_list_discounts)));

        main.findViewById(R.id.discounts_details_button_provider_info).performClick();
        assertTrue(main.findViewById(R.id.discounts_details_provider_info_container).isShown());
        assertEquals("Åboulevarden 20", text(R.id.discounts_details_provider_address));
        assertEquals("+45 86 12 34 56", text(R.id.discounts_details_provider_telephone));
        // The info tab shows the map for an in-person provider, with its marker at the provider's
        // coordinates; tapping the map area opens MapActivity.
        assertTrue(main.findViewById(R.id.discounts_details_map_container).isShown());
        GoogleMap map = ((SupportMapFragment) details.getChildFragmentManager().findFragmentById(R.id.discounts_details_map)).getMap();
        assertEquals(new LatLng(56.1535, 10.2041), marker(map, "Kaffebaren").getPosition());
        main.findViewById(R.id.map_click_area).performClick();
        assertEquals(MapActivity.class.getName(), started().getComponent().getClassName());

        main.findViewById(R.id.discounts_details_button_provider_discounts).performClick();
        use(R.id.discounts_details_list_discounts, 0);
        View dialog = shownIn(details, NotificationDialog.class.getName());
        // Using a discount while non-verified shows the verification dialog and records no usage
        // on the server.
        assertEquals(main.getString(R.string.verification_dialog_title), text(dialog, R.id.notification_title));
        assertTrue(api().recorded("usages").isEmpty());
    }

    @Test
    public void onlineDealShowsCodeCopiesRecordsUsageAndOpensLink() {
        // Signed in as a verified student; loading the profile makes that known before any use.
        start("anna@student.example", 56.1535, 10.2041, true);
        home();
        loadProfile(UserVerificationState.VERIFIED);
        DiscountProviderDetailsFragment details = details("Online", 0);
        assertEquals("RejseNu", text(R.id.top_bar_title));
        use(R.id.discounts_details_list_deals, 0);
        View dialog = shownIn(details, UseOnlineDiscountOrDealDialog.class.getName());
        assertEquals("RejseNu has an online store", text(dialog, R.id.use_online_provider_text_offer));
        // The dialog shows the deal's code; tapping it copies the code to the clipboard and raises
        // a toast.
        assertEquals("BERLIN50-1", text(dialog, R.id.use_online_discount_code));
        dialog.findViewById(R.id.use_online_discount_code).performClick();
        assertEquals("BERLIN50-1", ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.use_online_code_copied_to_clipboard), ShadowToast.getTextOfLatestToast());

        dialog.findViewById(R.id.use_online_use_btn).performClick();
        // Use opens the deal's web link and records one usage, whose values are compared in the
        // map's iteration order: the student's email, two ids and the usage type.
        assertEquals(Uri.parse("https://www.rejsenu.example/berlin"), started().getData());
        Map<String, String> usage = api().recorded("usages").get(0);
        assertEquals(Arrays.asList("anna@student.example", "11", "204", "quick_deal"), new ArrayList<>(usage.values()));

        // Leaving an online or an in-person deal before its answer comes keeps the student where they went.
        details("Online", 0);
        use(R.id.discounts_details_list_deals, 0);
        // Back is tapped right after use, before the answer can arrive.
        main.findViewById(R.id.top_bar_back).performClick();
        details("Cafes and restaurants", 0);
        use(R.id.discounts_details_list_deals, 0);
        main.findViewById(R.id.top_bar_back).performClick();
        // Waits for the second recorded usage, then idles a further second so any late answer has
        // come, and checks the home rows are still on screen.
        waitFor("the usage", () -> api().recorded("usages").size() == 2);
        idleFor(1000);
        assertTrue(main.findViewById(R.id.container_main_discounts).isShown());
    }

    @Test
    public void inPersonDiscountNearIsUsedAndFarAsksForAWalk() {
        // Starts about 33 m from the provider, so the in-person discount is in range.
        start("anna@student.example", 56.1537, 10.2045, true);
        home();
        details("Cafes and restaurants", 0);
        main.findViewById(R.id.discounts_details_button_provider_discounts).performClick();
        use(R.id.discounts_details_list_discounts, 0);
        // A near use records the usage and switches to the student ID card, showing the provider
        // and the verified time.
        waitFor("ID card with the usage", () -> main.findViewById(R.id.activated_provider_name) != null
                && text(R.id.activated_provider_name).equals("Kaffebaren"));
        assertTrue(main.findViewById(R.id.activated_provider_name).isShown());
        assertTrue(main.findViewById(R.id.text_student_verified_at).isShown());
        assertEquals(Arrays.asList("anna@student.example", "1", "101", "discount"), new ArrayList<>(api().recorded("usages").get(0).values()));

        moveTo(56.18, 10.2041); // about 2.9 km north
        // Back on the discounts tab from the ID card, the home rows are awaited before details
        // open again.
        main.findViewById(R.id.main_tab_discounts).performClick();
        home();
        DiscountProviderDetailsFragment details = details("Cafes and restaurants", 0);
        main.findViewById(R.id.discounts_details_button_provider_discounts).performClick();
        use(R.id.discounts_details_list_discounts, 0);
        // Far from the provider, using the discount shows the walk dialog instead; its button 3
        // opens the map, and no second usage is recorded.
        View walk = shownIn(details, NotificationDialog.class.getName());
        assertEquals(main.getString(R.string.time_for_walk_dialog_title), text(walk, R.id.notification_title));
        walk.findViewById(R.id.notification_btn_3).performClick();
        assertEquals(MapActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(1, api().recorded("usages").size());
    }
}
