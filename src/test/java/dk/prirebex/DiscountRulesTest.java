/*
 * Robolectric tests, run under ApiRunner, drive the discount, study-deal and provider screens of
 * MainFragmentActivity against the harness API. They also check the category helpers, the filter
 * adapter and the deal adapters directly. Every test starts from freshProcess(). Tests that need
 * altered data first call seed, which loads stubs/seed.json, applies an edit and resets the API
 * from a temporary copy. UI tests build the activity with main(tab) and locate nested fragments
 * with child. They read provider rows back through names and wait with waitFor and idleFor,
 * because the screens fill asynchronously.
 */
package dk.prirebex;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dk.prirebex.api.TokenHolder;
import dk.prirebex.api.entities.application.ToggableProviderCategory;
import dk.prirebex.api.entities.application.UserVerificationState;
import dk.prirebex.api.entities.response.Category;
import dk.prirebex.api.entities.response.Category.CategoryImage;
import dk.prirebex.api.entities.response.Provider;
import dk.prirebex.api.entities.response.QuickDeal;
import dk.prirebex.application.PrirebexApplication;
import dk.prirebex.application.PrirebexApplication.CategoryUtils;
import dk.prirebex.testing.ApiRunner;
import dk.prirebex.ui.activities.MainFragmentActivity;
import dk.prirebex.ui.fragments.dialogs.NotificationDialog;
import dk.prirebex.ui.fragments.main.discounts.DiscountProviderDetailsFragment;
import dk.prirebex.ui.fragments.main.discounts.DiscountSearchFragment;
import dk.prirebex.ui.fragments.main.discounts.DiscountsAllDealsFragment;
import dk.prirebex.ui.fragments.main.discounts.DiscountsParentFragment;
import dk.prirebex.ui.fragments.main.discounts.adapters.ProviderDetailsDealsAdapter;
import dk.prirebex.ui.fragments.main.discounts.adapters.ProviderFilterAdapter;
import dk.prirebex.ui.fragments.main.studydeals.adapters.StudyDealsAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;

import static dk.prirebex.testing.ApiHarness.api;
import static dk.prirebex.testing.ApiHarness.freshProcess;
import static dk.prirebex.testing.ApiHarness.idleFor;
import static dk.prirebex.testing.ApiHarness.placeUser;
import static dk.prirebex.testing.ApiHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules under the discount, study deal and student ID screens: categories, the search filter
 * and map points, the deals lists, the distance rule.
 */
@RunWith(ApiRunner.class)
public class DiscountRulesTest {
    /**
     * JUnit creates a new instance for each test, so this field is read again for every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void fresh() {
        freshProcess();
    }

    @Test
    public void categoryIconsMarkersAndContainsRules() {
        // Indexed by CategoryImage ordinal: the constant at ordinal 0 must map to drawable
        // icon_10, ordinal 1 to icon_1, and so on. The array length must match the enum's size, or
        // the loop throws ArrayIndexOutOfBoundsException.
        int[] icons = {10, 1, 2, 7, 4, 5, 6, 11, 8, 9, 3};
        for (CategoryImage image : CategoryImage.values()) {
            // getIdentifier resolves the name at runtime and returns 0 when no such drawable
            // exists, so a missing icon fails this assertion with the enum name as its message.
            assertEquals(image.name(), app.getResources().getIdentifier("icon_" + icons[image.ordinal()], "drawable",
                    app.getPackageName()), CategoryUtils.getIconResource(category(image)));
        }
        // Both a null category and a category with no image fall back to the default blue pin.
        assertEquals(R.drawable.pin_blue_min, CategoryUtils.getIconResource(null));
        assertEquals(R.drawable.pin_blue_min, CategoryUtils.getIconResource(category(null)));

        // findCategoryByCategoryImageId below reads the loaded category list, so that list must be
        // present before the marker checks.
        waitFor("categories", () -> CategoryUtils.getCategories() != null);
        Provider cafe = new Provider();
        cafe.categoryImageId = CategoryImage.CAFES_AND_RESTAURANTS;
        // An unpaid provider gets the blue variant of its category's pin and a paid one the orange
        // variant.
        assertEquals(R.drawable.pin6_blue, CategoryUtils.getMarkerImage(cafe));
        cafe.paid = true;
        assertEquals(R.drawable.pin6_orange, CategoryUtils.getMarkerImage(cafe));
        cafe.categoryImageId = null;
        assertEquals(R.drawable.pin_blue_min, CategoryUtils.getMarkerImage(cafe));
        // Setting this category's id to 12 covers the case where no pin12_orange drawable exists:
        // the helper must return the default pin instead of failing.
        Category books = CategoryUtils.findCategoryByCategoryImageId(CategoryImage.BOOK_AND_MAGAZINES);
        books.id = 12;
        try {
            cafe.categoryImageId = CategoryImage.BOOK_AND_MAGAZINES;
            assertEquals("no pin12_orange", R.drawable.pin_blue_min, CategoryUtils.getMarkerImage(cafe));
        } finally {
            // The Category is the object held in the loaded list, so its id is put back to 2 even
            // when the assertion throws, keeping later lookups consistent.
            books.id = 2;
        }

        // The first entry has no image and is enabled, and the second is HEALTH and disabled, so
        // the two helpers answer differently for each key.
        List<ToggableProviderCategory> list = Arrays.asList(new ToggableProviderCategory(category(null), true),
                new ToggableProviderCategory(category(CategoryImage.HEALTH), false));
        assertTrue(CategoryUtils.containsByCategoryImageId(list, CategoryImage.HEALTH));
        assertFalse(CategoryUtils.containsAndEnabledByCategoryImageId(list, CategoryImage.HEALTH));
        // With a null key, containsByCategoryImageId reports false.
        // containsAndEnabledByCategoryImageId matches the image-less enabled entry, and stops
        // matching once that entry is disabled.
        assertFalse(CategoryUtils.containsByCategoryImageId(list, null));
        assertTrue(CategoryUtils.containsAndEnabledByCategoryImageId(list, null));
        list.get(0).isEnabled = false;
        assertFalse(CategoryUtils.containsAndEnabledByCategoryImageId(list, null));
    }

    @Test
    public void searchKeepsOnlineProvidersAndGroupsMapPoints() throws Exception {
        // The indexes follow the order of the providers array in stubs/seed.json, so reordering
        // that file changes which providers these edits hit.
        seed(s -> {
            JsonArray p = s.getAsJsonArray("providers");
            // Studenterbaren moves onto Kaffebaren's spot, Bogladen loses its latitude, online WebBooks gets a spot.
            p.get(1).getAsJsonObject().add("latitude", p.get(0).getAsJsonObject().get("latitude"));
            p.get(1).getAsJsonObject().add("longitude", p.get(0).getAsJsonObject().get("longitude"));
            // A latitude of 0 is expected to count as having no spot, so that provider gets no
            // marker below.
            p.get(2).getAsJsonObject().addProperty("latitude", 0);
            p.get(11).getAsJsonObject().addProperty("latitude", 56.15);
            p.get(11).getAsJsonObject().addProperty("longitude", 10.2);
        });
        waitFor("categories", () -> CategoryUtils.getCategories() != null);
        MainFragmentActivity main = main(0);
        waitFor("search field", () -> main.findViewById(R.id.edit_text_search_by) != null);
        // Clicking the field opens the search screen. The suggestion list getting an adapter shows
        // that the search action can be sent.
        main.findViewById(R.id.edit_text_search_by).performClick();
        waitFor("suggestions", () -> main.findViewById(R.id.discountes_list_view_suggestion) != null
                && ((ListView) main.findViewById(R.id.discountes_list_view_suggestion)).getAdapter() != null);
        ((EditText) main.findViewById(R.id.discountes_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = (ListView) main.findViewById(R.id.discountes_list_view_providers);
        Fragment search = child(main, DiscountsParentFragment.class, DiscountSearchFragment.class);
        GoogleMap map = ((SupportMapFragment) search.getChildFragmentManager().findFragmentById(R.id.map_container)).getMap();
        // More than one marker is required because the user's own marker could appear alone before
        // any results.
        waitFor("results", () -> list.getVisibility() == View.VISIBLE && map.getMarkers().size() > 1);

        List<String> titles = new ArrayList<>();
        map.getMarkers().forEach(m -> titles.add(m.getTitle()));
        titles.sort(null);
        // Sorted so that marker order doesn't matter. The two providers sharing a spot collapse
        // into one "2 deals here" marker, the provider with latitude 0 gets none, the online
        // provider gets none despite its new coordinates, and "You" marks the user.
        assertEquals(Arrays.asList("2 deals here", "Apoteket Park", "Grøn Kurv", "Hjem og Hobby", "Nordic Threads",
                "Salon Sol", "TechPoint", "Urban Fit", "You"), titles);

        ListView categories = (ListView) main.findViewById(R.id.discountes_category_fileter_list);
        // Each click flips one category off. The list must then keep online providers and drop the
        // switched-off categories' providers.
        toggle(categories, CategoryImage.BOOK_AND_MAGAZINES);
        toggle(categories, CategoryImage.COMPUTERS_AND_TELEFONES);
        assertEquals(new HashSet<>(Arrays.asList("Kaffebaren", "Studenterbaren", "Urban Fit", "Salon Sol", "Nordic Threads",
                "Hjem og Hobby", "Apoteket Park", "Grøn Kurv", "RejseNu", "WebBooks", "StudieNet")), new HashSet<>(names(list)));
        // Markers are hidden rather than removed: only the one switched-off provider's marker
        // turns invisible, while the grouped and "You" markers stay visible.
        for (Marker marker : map.getMarkers()) {
            assertEquals(marker.getTitle(), !marker.getTitle().equals("TechPoint"), marker.isVisible());
        }
    }

    @Test
    public void lastEnabledCategoryCannotBeSwitchedOff() {
        List<ToggableProviderCategory> list = Arrays.asList(new ToggableProviderCategory(category(null), true),
                new ToggableProviderCategory(category(null), false), new ToggableProviderCategory(category(null), true));
        ProviderFilterAdapter adapter = new ProviderFilterAdapter(app, list);
        // While two entries are enabled, every row is clickable.
        assertTrue(adapter.isEnabled(0) && adapter.isEnabled(1) && adapter.isEnabled(2));
        list.get(2).isEnabled = false;
        // The adapter reads isEnabled from the same list objects, so the change shows without
        // rebuilding it. Once only entry 0 is on, its row is disabled so the last category can't
        // be switched off, while the switched-off rows stay clickable.
        assertFalse(adapter.isEnabled(0));
        assertTrue(adapter.isEnabled(1) && adapter.isEnabled(2));
    }

    @Test
    public void nearestListDropsEventsThatRepeatAnId() throws Exception {
        seed(s -> {
            JsonArray deals = s.getAsJsonArray("deals");
            // deepCopy keeps every field, including the id, so the appended deal repeats deal 2's
            // id under a new name.
            JsonObject again = deals.get(2).getAsJsonObject().deepCopy();
            again.addProperty("name", "Concert again");
            deals.add(again);
        });
        // A token is saved before the activity is built, so the nearest list on tab 2 loads as a
        // logged-in user.
        TokenHolder.saveToken(api().tokenFor("anna@student.example"));
        MainFragmentActivity main = main(2);
        waitFor("nearest list", () -> main.findViewById(R.id.list_view_found_providers) != null
                && ((ListView) main.findViewById(R.id.list_view_found_providers)).getAdapter() != null);
        List<String> names = names((ListView) main.findViewById(R.id.list_view_found_providers));
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Kaffebaren", "Friday Bar ticket", "Student concert")));
        // Only one event per id may be listed, so the appended copy must be absent.
        assertFalse(names.toString(), names.contains("Friday Bar") || names.contains("Concert again"));
    }

    @Test
    public void dealCountdownsShowDaysThenHoursMinutesSeconds() {
        QuickDeal deal = new QuickDeal();
        List<QuickDeal> deals = Arrays.asList(deal);
        FrameLayout parent = new FrameLayout(app);
        for (ArrayAdapter<QuickDeal> adapter : Arrays.asList(new StudyDealsAdapter(app, deals), new ProviderDetailsDealsAdapter(app, deals))) {
            int timer = adapter instanceof StudyDealsAdapter ? R.id.quick_deal_timer : R.id.deal_note;
            // Two days and five hours ahead: a span of a day or more is shown as whole days, here
            // "2 days".
            deal.finishedAt = System.currentTimeMillis() / 1000 + 2 * 86400 + 5 * 3600;
            TextView inDays = adapter.getView(0, null, parent).findViewById(timer);
            // 3600 + 120 + 45 = 3765 s ahead, under a day, so it is shown as hours, minutes and
            // seconds: "01 hr 02 min 45 sec" at once, down to 42 if a few seconds pass.
            deal.finishedAt = System.currentTimeMillis() / 1000 + 3600 + 2 * 60 + 45;
            TextView inHours = adapter.getView(0, null, parent).findViewById(timer);
            // Idling the main looper runs any work the adapters posted to set the timer text
            // before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("2 days", inDays.getText().toString());
            // the app reads the real clock: a second or two may pass
            assertTrue(inHours.getText().toString(), inHours.getText().toString().matches("01 hr 02 min 4[2-5] sec"));
        }
        // An end time already in the past shows "Finished". Only the provider-details adapter is
        // checked for this case.
        deal.finishedAt = System.currentTimeMillis() / 1000 - 60;
        TextView ended = new ProviderDetailsDealsAdapter(app, deals).getView(0, null, parent).findViewById(R.id.deal_note);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Finished", ended.getText().toString());
    }

    @Test
    public void inPersonDiscountNeedsTheUserWithin2000Metres() {
        TokenHolder.saveToken(api().tokenFor("anna@student.example"));
        // The user is logged in and verified, so the distance decides whether the deal can be
        // used.
        PrirebexApplication.setVerificationState(app, UserVerificationState.VERIFIED);
        MainFragmentActivity main = main(0);
        main.changeToProvider("providers/1");
        Fragment details = child(main, DiscountsParentFragment.class, DiscountProviderDetailsFragment.class);
        ListView discounts = details.getView().findViewById(R.id.discounts_details_list_discounts);

        // 0.0180 degrees of latitude at roughly 111 km per degree puts the user just beyond 2000
        // m.
        placeUser(56.1535 - 0.0180, 10.2041); // Kaffebaren is about 2004 m north
        // Past the limit, the click opens the walk dialog and records no usage.
        discounts.getAdapter().getView(0, null, discounts).findViewById(R.id.button_use_deal).performClick();
        waitFor("walk dialog", () -> details.getChildFragmentManager().findFragmentByTag(NotificationDialog.class.getName()) != null);
        assertEquals(app.getString(R.string.time_for_walk_dialog_title), details.getChildFragmentManager()
                .findFragmentByTag(NotificationDialog.class.getName()).getArguments().getString(NotificationDialog.DIALOG_TITLE));
        assertTrue(api().recorded("usages").isEmpty());

        // 0.0179 degrees falls inside the limit, so the same click now records a usage.
        placeUser(56.1535 - 0.0179, 10.2041); // about 1993 m
        discounts.getAdapter().getView(0, null, discounts).findViewById(R.id.button_use_deal).performClick();
        waitFor("usage", () -> !api().recorded("usages").isEmpty());
        // The first deal row of this provider carries bargain id 101 in the seed.
        assertEquals("101", api().recorded("usages").get(0).get("bargain_id"));
    }

    @Test
    public void missingProviderShowsTheServersTextAndARecreatedTabKeepsOneDetailsScreen() {
        waitFor("categories", () -> CategoryUtils.getCategories() != null);
        ActivityController<MainFragmentActivity> controller = Robolectric.buildActivity(MainFragmentActivity.class,
                new Intent(app, MainFragmentActivity.class)).setup();
        MainFragmentActivity main = controller.get();
        // The stand-in answers a missing provider with {"error": "<text>"}: from a notification, then from a row.
        main.changeToProvider("providers/99");
        // The toast shows the server's error text itself for a missing provider opened from a
        // notification.
        waitFor("notification's error", () -> "Provider 99 was not found.".equals(ShadowToast.getTextOfLatestToast()));
        Provider gone = new Provider();
        gone.id = 98;
        ((DiscountsAllDealsFragment) child(main, DiscountsParentFragment.class, DiscountsAllDealsFragment.class)).onProviderItemClicked(gone);
        waitFor("row's error", () -> "Provider 98 was not found.".equals(ShadowToast.getTextOfLatestToast()));

        // Recreated after a notification opened a provider, the tab keeps the list and that one details screen.
        main.changeToProvider("providers/1");
        // Waits until the details screen is on top before recreating.
        child(main, DiscountsParentFragment.class, DiscountProviderDetailsFragment.class);
        // recreate() rebuilds the activity from saved fragment state, and idleFor gives the
        // restored fragments time to settle.
        controller.recreate();
        idleFor(1000);
        // Looked up through controller.get(), because recreate replaces the activity and main
        // still points at the old one. Two entries mean that no duplicate details screen was
        // stacked.
        assertEquals(2, child(controller.get(), DiscountsParentFragment.class, DiscountProviderDetailsFragment.class)
                .getFragmentManager().getBackStackEntryCount());
    }

    /**
     * Builds a bare Category carrying only the image; the image may be null for the no-image
     * cases.
     */
    private static Category category(CategoryImage image) {
        Category category = new Category();
        category.categoryImageId = image;
        return category;
    }

    /**
     * Builds and fully starts the activity; the tab index under last_selected_tab picks the screen
     * it opens on.
     */
    private MainFragmentActivity main(int tab) {
        Intent intent = new Intent(app, MainFragmentActivity.class).putExtra("last_selected_tab", tab);
        return Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
    }

    /**
     * Fragments are tagged with their class names: this waits until the parent holds a child
     * tagged with the requested class, then returns that child.
     */
    private static Fragment child(MainFragmentActivity main, Class<?> parent, Class<?> type) {
        waitFor(type.getSimpleName(), () -> {
            Fragment p = main.getSupportFragmentManager().findFragmentByTag(parent.getName());
            return p != null && p.getChildFragmentManager().findFragmentByTag(type.getName()) != null;
        });
        FragmentManager fm = main.getSupportFragmentManager().findFragmentByTag(parent.getName()).getChildFragmentManager();
        return fm.findFragmentByTag(type.getName());
    }

    /**
     * Collects names only for rows whose item is a Provider and skips every other row.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Provider) {
                names.add(((Provider) list.getAdapter().getItem(i)).name);
            }
        }
        return names;
    }

    /**
     * Clicks every row whose category has the given image. The view argument is null, so the click
     * listener must act on the position alone.
     */
    private static void toggle(ListView categories, CategoryImage image) {
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            if (((ToggableProviderCategory) categories.getAdapter().getItem(i)).category.categoryImageId == image) {
                categories.performItemClick(null, i, i);
            }
        }
    }

    /** The stand-in answers from the seed as edited, until the next test starts. */
    private static void seed(Consumer<JsonObject> edit) throws Exception {
        // The path is relative to the working directory the tests run in.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        edit.accept(seed);
        // The edited seed goes into a temporary file, and its path is published through
        // prirebex.seed only while reset() runs. reset must read the file then, because the
        // property is cleared and the file deleted right after, even if reset throws.
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("prirebex.seed", file.toString());
        try {
            api().reset();
        } finally {
            System.clearProperty("prirebex.seed");
            Files.delete(file);
        }
    }
}
