/*
 * Application entry point that sets up crash reporting, two image loaders and the category list
 * when the process starts, and exposes them through static members. onCreate stores the singleton
 * first, then builds the disk-caching and non-caching image options, then starts an asynchronous
 * download of the categories. CategoryUtils keeps the downloaded categories, an id index built
 * from them and the side-menu selection in static fields, and maps categories and providers to
 * drawable resources. The user's verification state is kept as an int in the default shared
 * preferences.
 */
package dk.prirebex.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.SparseArray;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import dk.prirebex.R;
import dk.prirebex.api.Api;
import dk.prirebex.api.entities.application.ToggableProviderCategory;
import dk.prirebex.api.entities.application.UserVerificationState;
import dk.prirebex.api.entities.response.Category;
import dk.prirebex.api.entities.response.Provider;
import dk.prirebex.ui.utils.imageloader.NoCacheImageLoader;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

/**
 * Represents Prirebex Application (entry class)
 */
public class PrirebexApplication extends MultiDexApplication {

    /* ********************************* Constants ********************************* */

    public static class Constants {
        public static final boolean DEBUG = false;

        /**
         * Default animation duration for actions performed in this app.
         */
        public static final int DEFAULT_ANIMATION_DURATION = 300;
        public static final float PROVIDER_DISCOUT_OPEN_DISTANCE = 2000;
        public static final int DEFAULT_IMAGE_SIZE = 200;

        /**
         * The two codes are distinct so results for each can be told apart.
         */
        public static final int TAKE_PICTURE_RESULT_CODE = 13;
        public static final int CHOOSE_FROM_GALLERY_RESULT_CODE = 14;
        public static final String TEMP_AVATAR_FILE_SUFFIX = "temp.png";
        public static final String DISCOUNT_TYPE = "discount";
        public static final String DEAL_TYPE = "quick_deal";

        public static final LatLng MOCK_LOCKATION = new LatLng(56.1528839, 10.2026585);
    }

    /* ********************************* CategoryUtils ********************************* */

    public final static class CategoryUtils {

        /**
         * Format patterns for marker drawable names; %s takes the category id, so id 3 gives
         * pin3_blue or pin3_orange.
         */
        private static final String DEFAULT_MARKER_IMAGE_NAME = "pin%s_blue";
        private static final String DEFAULT_MARKER_IMAGE_NAME_PAID = "pin%s_orange";

        /**
         * These fields are static and shared process-wide; mCategories and mIndexedCategory stay
         * null until the first non-null categories response arrives.
         */
        private static List<Category> mCategories;
        private static List<ToggableProviderCategory> mCurrentSideMenuCategories;
        private static SparseArray<Category> mIndexedCategory;

        /**
         * Starts a GET of categories.json through Api and returns at once; results are stored only
         * in the success callback. The TypeToken captures the generic List<Category> type so the
         * response can be parsed into a typed list.
         */
        public static void init(Context context) {
            Type type = new TypeToken<List<Category>>() {
            }.getType();

            Api.getInstance(context).getCollection(Request.Method.GET,
                    "categories.json",
                    null,
                    new Response.Listener<List<Category>>() {
                        @Override
                        public void onResponse(List<Category> categories) {
                            // A null body leaves any earlier categories untouched, and the error
                            // listener does nothing, so a failed load is silent and the fields
                            // keep their previous values.
                            if (categories != null) {
                                if (context != null) {
                                    mCategories = categories;
                                    // The index is rebuilt from scratch on each response, keyed by
                                    // category id; if two categories share an id, the later one in
                                    // the list replaces the earlier.
                                    mIndexedCategory = new SparseArray<>();
                                    for (Category category : mCategories) {
                                        mIndexedCategory.put(category.id, category);
                                    }
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    },
                    type
            );
        }

        public static List<Category> getCategories() {
            return mCategories;
        }

        /**
         * A null category or null image id gives pin_blue_min, an image id not listed below gives
         * icon_1, and for example HEALTH gives icon_10.
         */
        public static int getIconResource(Category category) {
            int resource = R.drawable.icon_1;
            if (category != null && category.categoryImageId != null) {
                switch (category.categoryImageId) {
                    case COMPUTERS_AND_TELEFONES:
                        resource = R.drawable.icon_2;
                        break;
                    case DECOR_AND_GROCERIES:
                        resource = R.drawable.icon_3;
                        break;
                    case CLOTHES_AND_SHOES:
                        resource = R.drawable.icon_4;
                        break;
                    case CAFES_AND_RESTAURANTS:
                        resource = R.drawable.icon_5;
                        break;
                    case BARS_AND_DISCOS:
                        resource = R.drawable.icon_6;
                        break;
                    case HOUSE_AND_SPARE_TIME:
                        resource = R.drawable.icon_7;
                        break;
                    case BEAUTY_AND_HEALTH:
                        resource = R.drawable.icon_8;
                        break;
                    case SPORTS_AND_TRANING:
                        resource = R.drawable.icon_9;
                        break;
                    case HEALTH:
                        resource = R.drawable.icon_10;
                        break;
                    case TRAVEL_AND_PLEASURE:
                        resource = R.drawable.icon_11;
                        break;
                    default:
                        resource = R.drawable.icon_1;
                }
            } else {
                resource = R.drawable.pin_blue_min;
            }
            return resource;
        }

        /**
         * Linear scan returning the first category with the given image id; it returns null before
         * categories are loaded, and also for a null argument, since entries with a null image id
         * are skipped.
         */
        public static Category findCategoryByCategoryImageId(Category.CategoryImage categoryImageId) {
            if (mCategories != null) {
                for (Category category : mCategories) {
                    if (category.categoryImageId != null) {
                        if (category.categoryImageId == categoryImageId) {
                            return category;
                        }
                    }
                }
            }
            return null;
        }

        /**
         * mIndexedCategory is null until the init callback has run, so this must only be called
         * after categories have loaded; an unknown id gives null.
         */
        public static Category findCategoryById(int categoryId) {
            return mIndexedCategory.get(categoryId);
        }

        /**
         * Builds a drawable name from the provider's category id and paid flag and resolves it by
         * name: category id 5 with paid true gives pin5_orange. A provider whose image id matches
         * no loaded category, or any provider before categories load, gets pin_blue_min.
         */
        public static int getMarkerImage(Provider provider) {
            Category category = findCategoryByCategoryImageId(provider.categoryImageId);
            return category != null ? provider.paid ? getResId(String.format(DEFAULT_MARKER_IMAGE_NAME_PAID, category.id)) : getResId(String.format(DEFAULT_MARKER_IMAGE_NAME, category.id)) : R.drawable.pin_blue_min;
        }

        /**
         * Resolves a drawable by name at run time; getIdentifier returns 0 when no such drawable
         * exists, and that case falls back to pin_blue_min. Needs the application instance to be
         * set.
         */
        private static int getResId(String variableName) {
            int resId = PrirebexApplication
                    .get()
                    .getResources()
                    .getIdentifier(variableName, "drawable", PrirebexApplication.get().getPackageName());
            return resId == 0 ? R.drawable.pin_blue_min : resId;
        }

        /**
         * True if any entry's category has the given image id; a null image id always gives false.
         */
        public static boolean containsByCategoryImageId(List<ToggableProviderCategory> categoryList, Category.CategoryImage categoryImage) {
            boolean containsInList = false;
            for (ToggableProviderCategory category : categoryList) {
                if (categoryImage != null && category.category.categoryImageId == categoryImage) {
                    containsInList = true;
                    break;
                }
            }
            return containsInList;
        }

        /**
         * Like containsByCategoryImageId but also requires isEnabled; with no null check, a null
         * argument matches an enabled entry whose category has a null image id.
         */
        public static boolean containsAndEnabledByCategoryImageId(List<ToggableProviderCategory> categoryList, Category.CategoryImage categoryImage) {
            boolean containsInList = false;
            for (ToggableProviderCategory category : categoryList) {
                if (category.category.categoryImageId == categoryImage && category.isEnabled) {
                    containsInList = true;
                    break;
                }
            }
            return containsInList;
        }

        public static boolean isCurrentSideMenuCategoriesEmpty() {
            return mCurrentSideMenuCategories == null || mCurrentSideMenuCategories.isEmpty();
        }

        /**
         * The field holds the very list passed to setCurrentSideMenuCategories, so clear() also
         * empties that list for any other holder before the field is dropped.
         */
        public static void clearSideMenuCategories() {
            if (mCurrentSideMenuCategories != null) {
                mCurrentSideMenuCategories.clear();
                mCurrentSideMenuCategories = null;
            }
        }

        public static void setCurrentSideMenuCategories(List<ToggableProviderCategory> list) {
            mCurrentSideMenuCategories = list;
        }

        public static List<ToggableProviderCategory> getCurrentSideMenuCategories() {
            return mCurrentSideMenuCategories;
        }

    }

    /* ********************************* Fields ********************************* */

    public static PrirebexApplication instance;
    /**
     * Built in initImageLoader: cacheImageOptions keeps images on disk, noCacheImageOptions keeps
     * nothing; both are null until onCreate has run.
     */
    public static DisplayImageOptions cacheImageOptions;
    public static DisplayImageOptions noCacheImageOptions;
    public static CategoryUtils mCategoryUtils;
    public static String QRCode;

    private static final String KEY_VERIFICATION_STATE = "KEY_VERIFICATION_STATE";

    /**
     * MultiDex.install runs here, before onCreate, so classes in secondary dex files can be loaded
     * by the rest of startup.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting starts first in onCreate, so failures in the later setup are reported.
        Fabric.with(this, new Crashlytics());

        // The singleton is set before the image loaders and the category download, so code
        // reaching get() during them sees this instance.
        instance = this;
        initImageLoader();
        CategoryUtils.init(this);
    }

    /**
     * @return The application instance.
     */
    public static PrirebexApplication get() {
        // Null until onCreate has run.
        return instance;
    }

    /**
     * Initializes image loaders.
     */
    private void initImageLoader() {
        // Defaults for ImageLoader: a placeholder while loading, for empty URIs and on failure;
        // disk cache only, and RGB_565 decoding, which uses 2 bytes per pixel instead of the 4 of
        // ARGB_8888.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.back_list_item_placeholder)
                .showImageForEmptyUri(R.drawable.back_list_item_placeholder)
                .showImageOnFail(R.drawable.back_list_item_placeholder)
                .cacheInMemory(false)
                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        File cacheDir = StorageUtils.getCacheDirectory(getApplicationContext());

        // Images written to the disk cache are limited to 512 by 512 and re-encoded as JPEG at
        // quality 75; three worker threads run at priority NORM_PRIORITY - 1, that is 4.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCacheExtraOptions(512, 512)
                .discCacheExtraOptions(512, 512, Bitmap.CompressFormat.JPEG, 75, null)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 1)
                .discCache(new UnlimitedDiscCache(cacheDir))
                .discCacheSize(10 * 1024 * 1024)
                .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .defaultDisplayImageOptions(defaultOptions)
                .build();

        ImageLoader.getInstance().init(config);

        // Unlike the defaults, these options decode in full ARGB_8888; this set caches neither in
        // memory nor on disk.
        noCacheImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisc(false)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();

        cacheImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();

        // Configuration for NoCacheImageLoader; it shares the cache directory with the first
        // loader but encodes disk-cached images as lossless PNG at quality 100.
        ImageLoaderConfiguration noCacheImageConfig = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCacheExtraOptions(512, 512)
                .discCacheExtraOptions(512, 512, Bitmap.CompressFormat.PNG, 100, null)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 1)
                .discCache(new UnlimitedDiscCache(cacheDir))
                .discCacheSize(10 * 1024 * 1024)
                .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .defaultDisplayImageOptions(noCacheImageOptions)
                .build();

        NoCacheImageLoader.getInstance().init(noCacheImageConfig);
    }

    /**
     * Reads the stored int, 0 if nothing was saved yet, and converts it through
     * UserVerificationState.getInstance.
     */
    public static UserVerificationState getVerificationState(Context context) {
        int verificationState = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(KEY_VERIFICATION_STATE, 0);

        return UserVerificationState.getInstance(verificationState);
    }

    /**
     * commit() writes to disk synchronously on the calling thread; its success result is not
     * checked.
     */
    public static void setVerificationState(Context context, UserVerificationState verificationState) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        pref.edit()
                .putInt(KEY_VERIFICATION_STATE, verificationState.getValue())
                .commit();
    }
}
