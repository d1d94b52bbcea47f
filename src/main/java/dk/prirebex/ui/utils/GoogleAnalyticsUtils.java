/*
 * Sends screen views and events to Google Analytics through the EasyTracker instance for a
 * context, and logs each hit at debug level. The screen constants are the names passed to
 * screen(). The provider, search, deal and discount helpers each fill fixed category and action
 * strings and then delegate to event().
 */
package dk.prirebex.ui.utils;

import android.content.Context;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import dk.prirebex.api.entities.response.Discount;
import dk.prirebex.api.entities.response.Provider;
import dk.prirebex.api.entities.response.QuickDeal;

public class GoogleAnalyticsUtils {
    private static final String TAG = GoogleAnalyticsUtils.class.getName();

    public static final String SCREEN_DEALS = "DealsPage_android";
    public static final String SCREEN_LOGIN = "LoginSelection_android";
    public static final String SCREEN_CREDENTIALS = "LoginUserName_android";
    public static final String SCREEN_DISCOUNTS_SERACH = "DiscountSearchPage_android";
    public static final String SCREEN_DISCOUNTS_RESULT = "DiscountResultPage_android";
    public static final String SCREEN_PROVIDER = "ProviderPage_android";
    public static final String SCREEN_SETTINGS = "SettingsPage_android";
    public static final String SCREEN_TERMS = "TermsPage_android";
    public static final String SCREEN_FORGOT_PASSWORD = "ForgotPasswordPage_android";
    public static final String SCREEN_STUDENT_PROFILE = "StudyIdPage_android";

    /**
     * Stores the screen name in the tracker's "&cd" field before sending the app view. Values
     * stored with set() stay on the tracker, so later hits carry this screen name too.
     */
    public static void screen(final Context context, final String screen) {
        Log.d(TAG, "Screen: " + screen);
        Tracker easyTracker = EasyTracker.getInstance(context);
        easyTracker.set("&cd", screen);
        easyTracker.send(MapBuilder.createAppView().build());
    }

    /**
     * Sends the event with no value, only category, action and label.
     */
    public static void event(final Context context, final String category, final String event, final String label) {
        Log.d(TAG, "Event: " + category + " " + event + " " + label);
        Tracker easyTracker = EasyTracker.getInstance(context);
        easyTracker.send(MapBuilder.createEvent(category, event, label, null).build());
    }

    public static void providerViewed(final Context context, final String providerName) {
        event(context, "Provider_android", "Viewed", providerName);
    }

    /**
     * The query text goes in the action slot and the label is left null.
     */
    public static void searchQuery(final Context context, final String query) {
        event(context, "SearchQuery_android", query, null);
    }

    /**
     * Builds the label as "name (id) - name (id)", with the provider first and then the deal.
     */
    public static void deal(final Context context, final Provider provider, final QuickDeal deal) {
        event(context, "Quick_deal_android", "Activated", provider.name + " (" + provider.id + ") - " + deal.name + " (" + deal.id + ")");
    }

    /**
     * Uses the same label layout as deal(), with the discount in place of the deal.
     */
    public static void discount(final Context context, final Provider provider, final Discount discount) {
        event(context, "Discount_android", "Activated", provider.name + " (" + provider.id + ") - " + discount.name + " (" + discount.id + ")");
    }

}
