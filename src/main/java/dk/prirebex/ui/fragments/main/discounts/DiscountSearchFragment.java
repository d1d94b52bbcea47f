/*
 * Finds discount providers with one of three searches and shows them both in a list and as markers
 * on a Google map, with a side menu that filters both views by category. The three searches are a
 * list of suggested queries, the online providers, or a free-text query. onCreate reads the search
 * type from the arguments, and initComponentsWithData sends the first request. Each successful
 * provider response stores mProviders and goes through makeAdRequest, which rebuilds the side-menu
 * categories, puts markers on the map once it exists, and then fetches an ad that becomes the
 * list's header row. Tapping a list row, a marker's info window or an entry in the multi-provider
 * dialog goes through loadProviderInfo, which fetches the full provider and asks the parent
 * fragment to open its details screen.
 */
package dk.prirebex.ui.fragments.main.discounts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.reflect.TypeToken;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;

import dk.prirebex.R;
import dk.prirebex.api.Api;
import dk.prirebex.api.entities.application.MapPoint;
import dk.prirebex.api.entities.application.ToggableProviderCategory;
import dk.prirebex.api.entities.request.DiscountCustomQuerySearchHolder;
import dk.prirebex.api.entities.request.DiscountCustomSearchHolder;
import dk.prirebex.api.entities.request.DiscountSearchHolder;
import dk.prirebex.api.entities.request.EmptyRequestParams;
import dk.prirebex.api.entities.request.LocationHolder;
import dk.prirebex.api.entities.response.Category;
import dk.prirebex.api.entities.response.Provider;
import dk.prirebex.api.entities.response.SuggestedQuery;
import dk.prirebex.application.PrirebexApplication;
import dk.prirebex.ui.animation.ResizeAnimation;
import dk.prirebex.ui.fragments.BaseFragment;
import dk.prirebex.ui.fragments.dialogs.ProviderListDialog;
import dk.prirebex.ui.fragments.main.discounts.adapters.ProviderFilterAdapter;
import dk.prirebex.ui.fragments.main.discounts.adapters.ProviderListAdapter;
import dk.prirebex.ui.utils.DisplayUtils;
import dk.prirebex.ui.utils.GoogleAnalyticsUtils;
import dk.prirebex.ui.utils.LocationUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens for the back and clear buttons, for taps on provider rows, and for a provider picked in
 * the ProviderListDialog that opens from a marker holding several providers.
 */
@SuppressLint("InflateParams")
public class DiscountSearchFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, ProviderListDialog.OnProviderItemClickListenre {

    private static final String TAG = DiscountSearchFragment.class.getSimpleName();
    private static final String SEARCH_TYPE = "search_type";
    private static final String SEARCH_PARAM = "search_params";
    /**
     * Used both as the query value for online searches and as the text looked for in suggestion
     * URLs to tell an online suggestion apart.
     */
    private static final String SEARCH_ONLINE_QUERY = "online";
    /**
     * A suggestion URL containing this text gets the "providers/" prefix before it is requested.
     */
    private static final String SEARCH_NEAREST_QUERY = "nearest";

    /**
     * EMPTY shows suggested queries first. ONLINE lists online providers with no ad header and the
     * list-to-map button disabled. CUSTOM_PARAM searches providers by mParam or by typed text.
     */
    public enum SeatchType {
        EMPTY, ONLINE, CUSTOM_PARAM
    }

    /**
     * Stays EMPTY when the fragment is built without arguments.
     */
    private SeatchType mType = SeatchType.EMPTY;
    /**
     * Only filled for CUSTOM_PARAM; for the other types it stays empty.
     */
    private String mParam = "";
    private ListView mProviderList;
    private ListView mEmptySearch;
    private ListView mCategoryList;
    private ImageButton mClearSearch;
    private TextView mNothingFound;
    private ImageButton mBackButton;
    private EditText mSearchView;
    /**
     * Stays null until the runnable posted from initComponents runs, so every use checks for null
     * or waits for it.
     */
    private MapUtils mMapUtils;
    private OnFilterButtonClickListener onFilterButtonClickListener;
    private CheckedTextView mMapButton;
    private CheckedTextView mListButton;
    private View mListContainer;
    private View mListBackground;
    private ImageView mCategoryFilter;
    private ProviderListAdapter mAdpater;
    /**
     * Holds the latest search result, which the list adapter, the map markers and the side menu
     * all read; each successful provider response replaces it.
     */
    private List<Provider> mProviders;
    private View mSearchOverlayContainer;
    /**
     * Kept so that a tap on the header row, which maps to a negative position, can open the ad's
     * provider.
     */
    private Provider mAdProvider;
    private View mHeaderView;
    /**
     * The same list object is handed to CategoryUtils, so flipping isEnabled on an item changes
     * the filter seen by the list, the map and the side menu together.
     */
    private List<ToggableProviderCategory> mCategoriesToShow = new ArrayList<ToggableProviderCategory>();
    private View mTransparentContainer;
    /**
     * True while the category side menu is slid open.
     */
    private boolean isFilterOpen = false;

    public static DiscountSearchFragment newInstance() {
        return new DiscountSearchFragment();
    }

    /**
     * The type is stored by its enum name and read back with valueOf; the param is stored for any
     * type but only read for CUSTOM_PARAM.
     */
    public static DiscountSearchFragment newInstance(SeatchType type, String param) {
        Bundle bundle = new Bundle();
        bundle.putString(SEARCH_TYPE, type.name());
        bundle.putString(SEARCH_PARAM, param);
        DiscountSearchFragment fragment = new DiscountSearchFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before initComponents attaches it to the filter, map, list and overlay
        // views.
        onFilterButtonClickListener = new OnFilterButtonClickListener();
        if (getArguments() != null) {
            if (getArguments().containsKey(SEARCH_TYPE)) {
                // valueOf throws IllegalArgumentException for a string that is not a constant
                // name; newInstance only writes constant names.
                mType = SeatchType.valueOf(getArguments().getString(SEARCH_TYPE));
                if (mType == SeatchType.CUSTOM_PARAM) {
                    if (getArguments().containsKey(SEARCH_PARAM)) {
                        mParam = getArguments().getString(SEARCH_PARAM);
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalyticsUtils.screen(getActivity(), "DiscountResultPage_android");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discounts_search, container, false);
        return view;
    }

    /**
     * If the child manager already holds the map fragment, that one is reused; otherwise a new one
     * is added to map_container.
     */
    @Override
    protected void initComponents(View view) {
        mListContainer = view.findViewById(R.id.discountes_list_container);
        mListBackground = view.findViewById(R.id.discountes_list_background);
        mNothingFound = (TextView) view.findViewById(R.id.discountes_text_view_nothing_found);
        mBackButton = (ImageButton) view.findViewById(R.id.discountes_search_back);
        mBackButton.setOnClickListener(this);
        mClearSearch = (ImageButton) view.findViewById(R.id.discountes_close_search);
        mClearSearch.setOnClickListener(this);

        mMapButton = (CheckedTextView) view.findViewById(R.id.button_map_to_list);
        mListButton = (CheckedTextView) view.findViewById(R.id.button_list_to_map);
        mCategoryFilter = (ImageView) view.findViewById(R.id.image_view_open_category_side_menu);
        mMapButton.setOnClickListener(onFilterButtonClickListener);
        mListButton.setOnClickListener(onFilterButtonClickListener);
        mCategoryFilter.setOnClickListener(onFilterButtonClickListener);
        mEmptySearch = (ListView) view.findViewById(R.id.discountes_list_view_suggestion);

        mProviderList = (ListView) view.findViewById(R.id.discountes_list_view_providers);
        mCategoryList = (ListView) view.findViewById(R.id.discountes_category_fileter_list);
        mProviderList.setOnItemClickListener(this);
        mCategoryList.setOnItemClickListener(new CategoryFilterListener());
        mSearchOverlayContainer = view.findViewById(R.id.discountes_overlay_container);

        mSearchView = (EditText) view.findViewById(R.id.discountes_search);
        mSearchView.addTextChangedListener(new SearchTextWatcher());
        mSearchView.setOnEditorActionListener(mOnEditorActionListener);
        mTransparentContainer = view.findViewById(R.id.discountes_transparent_layer);
        mTransparentContainer.setOnClickListener(onFilterButtonClickListener);

        FragmentManager fm = getChildFragmentManager();
        SupportMapFragment fragment = (SupportMapFragment) fm.findFragmentById(R.id.map_container);
        if (fragment == null) {
            fragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map_container, fragment).commit();
        }
        final SupportMapFragment finalFragment = fragment;
        final Handler handler = new Handler();
        // MapUtils is built 500 ms later. If getMap returns null at that point, init and
        // addAllProvidersToMap do nothing, because both check mMap first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mMapUtils = new MapUtils(finalFragment.getMap());
                mMapUtils.init();
            }
        }, 500);

    }

    /**
     * Handles only the keyboard's search action. Returning true consumes it; any other action
     * returns false and gets default handling.
     */
    private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The typed text goes into the params as it is; toStringParams URL-encodes it once.
                String text = textView.getText().toString();
                // Switching to CUSTOM_PARAM means the ad returned for this query is shown as a
                // header, unlike in ONLINE mode.
                mType = SeatchType.CUSTOM_PARAM;
                final Type mCollectionType = new TypeToken<List<Provider>>() {
                }.getType();
                LatLng latLng = LocationUtils.getInstance(getActivity()).getLocation();
                final DiscountCustomQuerySearchHolder params = new DiscountCustomQuerySearchHolder(text, latLng, false);
                Api.getInstance(getActivity()).getCollection(Request.Method.GET, "providers", params, new Response.Listener<List<Provider>>() {
                    @Override
                    public void onResponse(final List<Provider> providers) {
                        // The response can arrive after the fragment has left its activity, so a
                        // null activity is handled like an empty result.
                        if (providers != null && getActivity() != null) {
                            mProviders = providers;
                            // The same params object is reused as the ad query, so the ad matches
                            // the typed text.
                            makeAdRequest(params);
                        } else {
                            setNothingFoundVisible();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setNothingFoundVisible();
                    }
                }, mCollectionType);
                // The keyboard is hidden as soon as the request is sent, without waiting for the
                // response.
                hideKeyboard();
                GoogleAnalyticsUtils.searchQuery(getActivity(), text);
                handled = true;
            }
            return handled;
        }
    };

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
    }

    /**
     * Picks the first request from mType, which onCreate set from the arguments. The search
     * field's shrink animation starts in every case.
     */
    @Override
    protected void initComponentsWithData() {
        switch (mType) {
            case EMPTY:
                initViewForEmptySearch();
                break;
            case ONLINE:
                initViewForOnlineSearch();
                break;
            case CUSTOM_PARAM:
                initViewForCustomSearch();
                break;
        }

        animateSearchView();
    }

    /**
     * Loads the online providers without search parameters, then asks for an ad with the "online"
     * query and the user's location.
     */
    private void initViewForOnlineSearch() {
        Type providerListType = new TypeToken<List<Provider>>() {
        }.getType();
        final LatLng latLng = LocationUtils.getInstance(getActivity()).getLocation();

        showProgress(getString(R.string.progress_loading_data));
        Api.getInstance(getActivity()).getCollection(Request.Method.GET, "online_providers", new EmptyRequestParams(), new Response.Listener<List<Provider>>() {
            @Override
            public void onResponse(final List<Provider> providers) {
                if (providers != null && getActivity() != null) {
                    mProviders = providers;
                    DiscountCustomSearchHolder holder = new DiscountCustomSearchHolder(SEARCH_ONLINE_QUERY, latLng);
                    makeAdRequest(holder);
                    // providersToMapPoints leaves online providers off the map, so the button that
                    // switches to the map view is turned off for this search.
                    mListButton.setEnabled(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgress();
                setNothingFoundVisible();
            }
        }, providerListType);
    }

    /**
     * Searches providers by the mParam read in onCreate together with the user's location. An
     * equal holder is then built for the ad request.
     */
    private void initViewForCustomSearch() {
        Type mCollectionType = new TypeToken<List<Provider>>() {
        }.getType();
        final LatLng latLng = LocationUtils.getInstance(getActivity()).getLocation();

        showProgress(getString(R.string.progress_loading_data));
        Api.getInstance(getActivity()).getCollection(Request.Method.GET, "providers", new DiscountCustomSearchHolder(mParam, latLng), new Response.Listener<List<Provider>>() {
            @Override
            public void onResponse(List<Provider> providers) {
                if (providers != null && getActivity() != null) {
                    mProviders = providers;
                    DiscountCustomSearchHolder holder = new DiscountCustomSearchHolder(mParam, latLng);
                    makeAdRequest(holder);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgress();
                setNothingFoundVisible();
            }
        }, mCollectionType);
    }

    /**
     * The side-menu categories live in PrirebexApplication.CategoryUtils. They are built from the
     * current providers after each search; a category that is still in the results keeps its
     * earlier toggle, so toggles carry over. Each category image id is added at most once, and
     * providers whose category cannot be found are left out.
     */
    private void countCategoriesForSideMenu() {
        // For example, if the earlier menu had A off and B on and the new providers use A and C,
        // the new menu is A off and C on, and B is dropped.
        List<ToggableProviderCategory> earlier = PrirebexApplication.CategoryUtils.isCurrentSideMenuCategoriesEmpty()
                ? new ArrayList<ToggableProviderCategory>() : PrirebexApplication.CategoryUtils.getCurrentSideMenuCategories();
        mCategoriesToShow = new ArrayList<ToggableProviderCategory>();
        for (Provider prov : mProviders) {
            // Deduplicates by category image id, so ten providers in one category give one menu
            // entry.
            if (!PrirebexApplication.CategoryUtils.containsByCategoryImageId(mCategoriesToShow, prov.categoryImageId)) {
                Category tempCategory = PrirebexApplication.CategoryUtils.findCategoryByCategoryImageId(prov.categoryImageId);
                if (tempCategory != null) {
                    boolean enabled = !PrirebexApplication.CategoryUtils.containsByCategoryImageId(earlier, prov.categoryImageId)
                            || PrirebexApplication.CategoryUtils.containsAndEnabledByCategoryImageId(earlier, prov.categoryImageId);
                    ToggableProviderCategory temp = new ToggableProviderCategory(tempCategory, enabled);
                    mCategoriesToShow.add(temp);
                }

            }
        }
        PrirebexApplication.CategoryUtils.setCurrentSideMenuCategories(mCategoriesToShow);
        // A new adapter is set each time, so the side menu always matches the latest results.
        mCategoryList.setAdapter(new ProviderFilterAdapter(getActivity(), mCategoriesToShow));
    }

    private void animateSearchView() {
        mSearchView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so the shrink runs only once, after the first
                // layout, when the width is known. The search field loses the back button's width
                // over DEFAULT_ANIMATION_DURATION, and the back button appears when the animation ends.
                mSearchView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // For example, a 600 px field with a 96 px back button animates from 600 to 504
                // px.
                ResizeAnimation animation = new ResizeAnimation(mSearchView, mSearchView.getWidth(), mSearchView.getWidth()
                        - getResources().getDimensionPixelSize(R.dimen.default_back_button_width));
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mBackButton.setVisibility(View.VISIBLE);
                    }
                });
                animation.setDuration(DEFAULT_ANIMATION_DURATION);
                mSearchView.startAnimation(animation);
            }
        });
    }

    /**
     * Fetches suggested queries and shows them in place of the provider list. Tapping one requests
     * the providers behind the suggestion's URL.
     */
    private void initViewForEmptySearch() {

        Type mCollectionType = new TypeToken<List<SuggestedQuery>>() {
        }.getType();

        showProgress(getString(R.string.progress_loading_data));
        Api.getInstance(getActivity()).getCollection(Request.Method.GET, "suggested_queries", new EmptyRequestParams(), new Response.Listener<List<SuggestedQuery>>() {

            @Override
            public void onResponse(List<SuggestedQuery> suggestions) {
                if (suggestions != null && getActivity() != null) {
                    hideProgress();
                    mEmptySearch.setVisibility(View.VISIBLE);
                    mProviderList.setVisibility(View.GONE);
                    ArrayAdapter<SuggestedQuery> mAdapter = new ArrayAdapter<SuggestedQuery>(getActivity(), android.R.layout.simple_list_item_1, suggestions);
                    mEmptySearch.setAdapter(mAdapter);
                    mEmptySearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            final SuggestedQuery suggestion = (SuggestedQuery) parent.getItemAtPosition(position);
                            // A suggestion whose URL contains "online" switches to ONLINE mode,
                            // which hides the ad header and disables the map button; any other
                            // suggestion sets EMPTY.
                            if (suggestion.url != null && suggestion.url.contains(SEARCH_ONLINE_QUERY)) {
                                mType = SeatchType.ONLINE;
                                mListButton.setEnabled(false);
                            } else {
                                mType = SeatchType.EMPTY;
                            }
                            if (suggestion != null) {
                                if (suggestion.url != null) {
                                    Type providerListType = new TypeToken<List<Provider>>() {
                                    }.getType();
                                    // Only the part after the last "/" is kept: "a/b/nearest"
                                    // becomes "nearest", which the check below turns into
                                    // "providers/nearest".
                                    String requestUrl = suggestion.url.substring(suggestion.url.lastIndexOf("/") + 1);
                                    final LatLng latLng = LocationUtils.getInstance(getActivity()).getLocation();

                                    String queryUrl = "";
                                    try {
                                        // The string is rebuilt from its UTF-8 bytes with the
                                        // platform's default charset. If getBytes throws, queryUrl
                                        // stays empty.
                                        queryUrl = new String(requestUrl.getBytes("UTF-8"));
                                    } catch (UnsupportedEncodingException e) {
                                        Log.e(TAG, e.getMessage(), e);
                                    }

                                    showProgress(getString(R.string.progress_loading_data));
                                    if (queryUrl.contains(SEARCH_NEAREST_QUERY)) {
                                        queryUrl = "providers/" + queryUrl;
                                    }
                                    Api.getInstance(getActivity()).getCollection(Request.Method.GET, queryUrl,
                                            new LocationHolder(latLng, !queryUrl.contains("?")), new Response.Listener<List<Provider>>() {

                                                @Override
                                                public void onResponse(List<Provider> providers) {
                                                    if (providers != null && getActivity() != null) {
                                                        mProviders = providers;
                                                        // The distinct categories of the result are sent
                                                        // with the suggestion's name as the ad query.
                                                        List<Category> categoies = countCategories(providers);
                                                        DiscountSearchHolder holder = new DiscountSearchHolder(suggestion.name, categoies, latLng);
                                                        makeAdRequest(holder);
                                                    }
                                                }
                                            }, new Response.ErrorListener() {

                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    hideProgress();
                                                    setNothingFoundVisible();
                                                }
                                            }, providerListType);

                                }
                            }
                        }
                    });
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgress();
                setNothingFoundVisible();
            }
        }, mCollectionType);
    }

    /**
     * Runs only while the fragment is attached to an activity. Side-menu categories are rebuilt
     * even for an empty result. Markers are placed now if the map is ready; otherwise the map is
     * checked again every 500 ms until MapUtils exists. The list is shown whether the ad request
     * succeeds or fails; on failure it has no header.
     */
    private void makeAdRequest(DiscountSearchHolder searchQuery) {
        if (getActivity() != null && !isDetached()) {
            countCategoriesForSideMenu();
            if (mProviders != null && !mProviders.isEmpty()) {
                if (mMapUtils != null) {
                    mMapUtils.addAllProvidersToMap();
                } else {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mMapUtils != null) {
                                mMapUtils.addAllProvidersToMap();
                            } else {
                                handler.postDelayed(this, 500);
                            }
                        }
                    }, 500);
                }
            }
            Api.getInstance(getActivity()).getObject(Request.Method.GET, "providers/ads", searchQuery, new Response.Listener<Provider>() {
                @Override
                public void onResponse(Provider ad) {
                    if (getActivity() != null) {
                        hideProgress();
                        showProviderList(ad);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (getActivity() != null) {
                        hideProgress();
                        showProviderList(null);
                    }
                }
            }, Provider.class);
        }
    }

    /**
     * Before API 19, addHeaderView must be called before setAdapter, so the old header and adapter
     * are removed before the new header is added. ONLINE searches never get a header. An empty or
     * null provider list shows the "nothing found" text instead.
     */
    private void showProviderList(Provider ad) {
        if ((mProviders != null) && (mProviders.size() > 0)) {
            mProviderList.removeHeaderView(mHeaderView);
            mProviderList.setAdapter(null);
            if (mType != SeatchType.ONLINE && ad != null) {
                mAdProvider = ad;
                mHeaderView = getHeaderView(ad);
                mProviderList.addHeaderView(mHeaderView);
            }

            // The adapter gets the full provider list, not the list filtered by category.
            mAdpater = new ProviderListAdapter(getActivity(), mProviders);
            mProviderList.setAdapter(mAdpater);
            setProvidersListVisible();
        } else {
            setNothingFoundVisible();
        }
    }

    /**
     * Makes the provider list the only visible one of the three result views.
     */
    private void setProvidersListVisible() {
        mEmptySearch.setVisibility(View.GONE);
        mProviderList.setVisibility(View.VISIBLE);
        mNothingFound.setVisibility(View.GONE);
    }

    /**
     * Makes the "nothing found" text the only visible one of the three result views.
     */
    private void setNothingFoundVisible() {
        mEmptySearch.setVisibility(View.GONE);
        mProviderList.setVisibility(View.GONE);
        mNothingFound.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the distinct known categories of the given providers, in order of first appearance;
     * duplicates are found through Category.equals. A null list gives an empty list.
     */
    private ArrayList<Category> countCategories(List<Provider> providerList) {
        ArrayList<Category> categoryArrayList = new ArrayList<Category>();
        if (providerList != null) {
            for (Provider prov : providerList) {
                Category tempCategory = PrirebexApplication.CategoryUtils.findCategoryByCategoryImageId(prov.categoryImageId);
                if (tempCategory != null) {
                    if (!categoryArrayList.contains(tempCategory)) {
                        categoryArrayList.add(tempCategory);
                    }
                }
            }
        }
        return categoryArrayList;
    }

    @Override
    public void onClick(View v) {
        // The back button needs the parent fragment to be a DiscountsParentFragment. Clearing the
        // text fires SearchTextWatcher, which then hides the clear button.
        switch (v.getId()) {
            case R.id.discountes_search_back:
                ((DiscountsParentFragment) getParentFragment()).popBackStack();
                break;
            case R.id.discountes_close_search:
                mSearchView.setText("");
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the side-menu categories shared through CategoryUtils, so the next search starts
        // with no earlier toggles and every category turned on.
        PrirebexApplication.CategoryUtils.clearSideMenuCategories();
        FragmentManager fm = getChildFragmentManager();
        SupportMapFragment fragment = (SupportMapFragment) fm.findFragmentById(R.id.map_container);
        if (fragment == null) {
            fragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map_container, fragment).commit();
        }
        // The map fragment is removed from this fragment's own manager, and only while the
        // activity is still alive. Committing a transaction on a finishing or destroyed activity
        // can throw; commitAllowingStateLoss lets it run after the state was saved, as on rotation.
        if (!getActivity().isFinishing() && !getMainActivity().isActivityDestroyed()) {
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Shows the clear button only while the search field holds text.
     */
    private class SearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() == 0) {
                mClearSearch.setVisibility(View.GONE);
            } else {
                mClearSearch.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Wraps the GoogleMap. mMapPointsMarkers links each provider marker to its MapPoint, so
     * info-window clicks and category filtering can find the providers behind it. The map stays
     * null-checked because getMap may have returned null.
     */
    private class MapUtils {

        private GoogleMap mMap;
        private Map<Marker, MapPoint> mMapPointsMarkers;
        /**
         * Zoom level 15 and a 500 ms camera animation, used for the first move to the user's
         * position.
         */
        private final int DEFAULT_ZOOM_LEVEL = 15;
        private final int DEFAULT_CAMERA_ANIMATION_DURATION = 500;

        public MapUtils(GoogleMap map) {
            mMap = map;
        }

        /**
         * Moves the camera to the user and adds a "You" marker, then sets the custom info window.
         * An info-window click on a marker with several providers opens a dialog that reports the
         * choice back through onItemClick(Provider). With exactly one provider, that provider is
         * loaded directly. The "You" marker is not in mMapPointsMarkers, so clicks on it are
         * ignored.
         */
        public void init() {
            if (mMap != null) {
                LatLng userPosition = LocationUtils.getInstance(getActivity()).getLocation();
                if (userPosition != null) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userPosition, DEFAULT_ZOOM_LEVEL), DEFAULT_CAMERA_ANIMATION_DURATION, null);
                    mMap.addMarker(new MarkerOptions().position(userPosition).title("You"));
                }
                mMap.setInfoWindowAdapter(new SearchMapInfoWindowAdapter(getActivity()));
                mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) { // click on info window
                        if (mMapPointsMarkers != null && mMapPointsMarkers.containsKey(marker)) {
                            if (mMapPointsMarkers.get(marker).providers.size() > 1) {
                                ProviderListDialog dialog = ProviderListDialog.newInstance(mMapPointsMarkers.get(marker).providers);
                                dialog.setTargetFragment(DiscountSearchFragment.this, 0);
                                dialog.show(getChildFragmentManager(), "ProviderListDialogFragment");
                            } else if (mMapPointsMarkers.get(marker).providers.size() == 1) {
                                loadProviderInfo(mMapPointsMarkers.get(marker).providers.get(0));
                            }
                        }
                    }
                });
            }
        }

        /**
         * clear also removes the user's marker, so it is added again before the provider markers
         * are rebuilt. After building, markers in disabled categories are hidden.
         */
        public void addAllProvidersToMap() {
            if (mMap != null) {
                mMap.clear();
                LatLng userPosition = LocationUtils.getInstance(getActivity()).getLocation();
                mMap.addMarker(new MarkerOptions().position(userPosition).title("You"));
                mMapPointsMarkers = new HashMap<Marker, MapPoint>();
                Map<LatLng, MapPoint> mapPoints = providersToMapPoints(mProviders);
                for (MapPoint mapPoint : mapPoints.values()) {
                    Marker marker = null;
                    if (mapPoint.providers.size() > 1) {
                        int providerCount = mapPoint.providers.size();
                        // For example, three providers at one spot give the title "3 deals here"
                        // and a pin with "3" drawn on it.
                        marker = mMap.addMarker(new MarkerOptions().position(mapPoint.getLatLng()).title(providerCount + " deals here")
                                .icon(BitmapDescriptorFactory.fromBitmap(generateBitmapIcon(providerCount))));
                    } else if (mapPoint.providers.size() == 1) {
                        Provider provider = mapPoint.getProviders().get(0);
                        marker = mMap.addMarker(new MarkerOptions().position(mapPoint.getLatLng()).title(provider.name)
                                .icon(BitmapDescriptorFactory.fromResource(PrirebexApplication.CategoryUtils.getMarkerImage(provider))));
                    }
                    if (marker != null) {
                        mMapPointsMarkers.put(marker, mapPoint);
                    }
                }
                filterProviderMarksByCategories();
                if ((mapPoints.values().size() == 0)) {
                    // With no points, the camera fits a zero-size box around the user with 20 px
                    // padding; otherwise it zooms to level 15 on the user.
                    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(userPosition, userPosition), 20));
                } else {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userPosition, DEFAULT_ZOOM_LEVEL));
                }
            }
        }

        /**
         * Groups providers whose coordinates are exactly equal into one MapPoint. Providers with a
         * zero latitude or longitude are skipped, and so are online ones. For example, two
         * providers at one coordinate and one provider elsewhere give two points, with two
         * providers and one provider.
         */
        private Map<LatLng, MapPoint> providersToMapPoints(List<Provider> providers) {

            Map<LatLng, MapPoint> mapPoints = new HashMap<LatLng, MapPoint>();
            if (providers == null) {
                return mapPoints;
            }
            for (Provider provider : providers) {
                if (provider.latitude == 0 || provider.longitude == 0) {
                    continue;
                }
                if (provider.online) {
                    continue; // we are not interested in online providers here
                }
                LatLng latLng = new LatLng(provider.latitude, provider.longitude);
                if (mapPoints.containsKey(latLng)) {
                    mapPoints.get(latLng).addProvider(provider);
                } else {
                    MapPoint point = new MapPoint();
                    point.addProvider(provider);
                    point.setLatLng(latLng);
                    mapPoints.put(latLng, point);
                }
            }
            return mapPoints;
        }

        private void filterProviderMarksByCategories() {
            // Without a map no markers are built; with one, addAllProvidersToMap filters them
            // when it builds them.
            if (mMapPointsMarkers == null) {
                return;
            }
            for (Map.Entry<Marker, MapPoint> mapPointEntry : mMapPointsMarkers.entrySet()) {
                Marker marker = mapPointEntry.getKey();
                MapPoint mapPoint = mapPointEntry.getValue();
                marker.setVisible(areProvidersToShow(mapPoint.getProviders()));
            }
        }

        /**
         * A marker stays visible if at least one of its providers passes the category filter. With
         * two providers where only one category is on, the marker is still shown.
         */
        private boolean areProvidersToShow(ArrayList<Provider> providers) {
            for (Provider provider : providers) {
                if (isProviderToShow(provider)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Check if provider category is enabled and should be displayed. If category is not found return false.
         */
        private boolean isProviderToShow(Provider provider) {
            // The loop returns at the first category whose image id matches. A null id on the
            // provider, or on any category checked before the match, returns false. An empty
            // mCategoriesToShow hides every marker.
            for (ToggableProviderCategory category : mCategoriesToShow) {
                if (provider.categoryImageId == null || category.category == null || category.category.categoryImageId == null) {
                    return false;
                }

                if (provider.categoryImageId.equals(category.category.categoryImageId)) {
                    if (category.isEnabled) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
            return false;
        }

        /**
         * Copies the pin drawable into a new mutable ARGB_8888 bitmap of the same size and writes
         * the count on it in 22 px bold white text.
         */
        private Bitmap generateBitmapIcon(int providerCount) {
            String text = String.valueOf(providerCount);

            Bitmap src = BitmapFactory.decodeResource(getResources(), R.drawable.pin_blue_min);
            Bitmap dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

            Paint tempPaint = new Paint();
            tempPaint.setTextSize(22);
            tempPaint.setTypeface(Typeface.DEFAULT_BOLD);
            tempPaint.setTextAlign(Paint.Align.CENTER);

            tempPaint.setColor(Color.WHITE);
            tempPaint.setStyle(Paint.Style.FILL);

            Rect bounds = new Rect();
            tempPaint.getTextBounds(text, 0, text.length(), bounds);

            // draw the pin and write the provider count in its centre
            Canvas cs = new Canvas(dest);
            cs.drawBitmap(src, 0f, 0f, null);
            // With CENTER alignment, x is the horizontal middle; y is the text baseline, set at
            // half the pin's height.
            cs.drawText(text, src.getWidth() / 2, src.getHeight() / 2, tempPaint);
            return dest;

        }
    }

    /**
     * Replaces the whole info window with a custom layout whose button shows the marker's title.
     * The Maps API calls getInfoContents only when getInfoWindow returns null, and getInfoWindow
     * here always returns a view.
     */
    @SuppressLint("InflateParams")
    public class SearchMapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private Context mContext;

        public SearchMapInfoWindowAdapter(Context context) {
            mContext = context;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            View layout = LayoutInflater.from(mContext).inflate(R.layout.item_map_custom_infowindow, null, false);
            Button mButton = (Button) layout.findViewById(R.id.button_info_window_left);
            mButton.setText(marker.getTitle());
            return layout;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }

    /**
     * Builds the ad row shown above the providers: a logo loaded by ImageLoader, plus category
     * name, city, name and description. Returns null when there is no ad.
     */
    private View getHeaderView(final Provider adProvider) {
        View view = null;
        if (adProvider != null) {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_provider_ad, null);
            final ImageView imageView = ((ImageView) view.findViewById(R.id.ad_provider_logo));
            final ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(adProvider.logo, imageView);
            ((TextView) view.findViewById(R.id.ad_category)).setText(PrirebexApplication.CategoryUtils.findCategoryById(adProvider.categoryId).name);
            ((TextView) view.findViewById(R.id.ad_city)).setText(adProvider.city);
            ((TextView) view.findViewById(R.id.ad_provider_name)).setText(adProvider.name);
            final String description;
            // A description longer than 300 characters is cut to its first 290: 350 characters
            // become 290, while exactly 300 stay whole.
            if (adProvider.companyDescription.length() > 300) {
                description = adProvider.companyDescription.substring(0, 290);
            } else {
                description = adProvider.companyDescription;
            }
            ((TextView) view.findViewById(R.id.ad_provider_description)).setText(description);
            // The row is inflated without a parent, so it needs AbsListView layout params before
            // it can be a ListView header.
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return view;

    }

    private class OnFilterButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.image_view_open_category_side_menu:
                case R.id.discountes_transparent_layer:
                    // Taps on the filter icon or on the transparent layer close the menu when it
                    // is open or when there are no categories. Otherwise the menu opens, and the
                    // transparent layer appears to catch the tap that closes it.
                    if ((isFilterOpen) || mCategoriesToShow.isEmpty()) {
                        isFilterOpen = false;
                        ViewPropertyAnimator.animate(mSearchOverlayContainer).x(0).setDuration(DEFAULT_ANIMATION_DURATION);
                        mTransparentContainer.setVisibility(View.GONE);
                    } else {
                        isFilterOpen = true;

                        // Slides the overlay left by the screen width minus the margin. For
                        // example, a width of 1080 and a margin of 200 gives x = -880, so 200 px
                        // of the overlay stay in view.
                        ViewPropertyAnimator.animate(mSearchOverlayContainer)
                                .x((DisplayUtils.getWidth(getActivity()) - getResources().getDimensionPixelOffset(R.dimen.default_category_filter_margin)) * -1)
                                .setDuration(DEFAULT_ANIMATION_DURATION);
                        mTransparentContainer.setVisibility(View.VISIBLE);
                    }
                    break;
                // Shows the list over the map on a white background and marks the list-side button
                // as checked.
                case R.id.button_map_to_list:
                    mListButton.setChecked(false);
                    mMapButton.setChecked(true);
                    mListContainer.setVisibility(View.VISIBLE);
                    mListBackground.setBackgroundResource(R.color.white);
                    break;
                // Hides the list and makes the background transparent so the map underneath shows.
                case R.id.button_list_to_map:
                    mListButton.setChecked(true);
                    mMapButton.setChecked(false);
                    mListContainer.setVisibility(View.GONE);
                    mListBackground.setBackgroundResource(android.R.color.transparent);
                    break;
            }
        }
    }

    /**
     * Online providers are always kept, and the others only when their category is turned on. An
     * empty category list keeps every provider. The map markers are then filtered against the same
     * toggles.
     */
    private void setUpFilteredProviderList() {
        List<Provider> result = new ArrayList<Provider>();
        if (mCategoriesToShow.isEmpty()) {

            mAdpater = new ProviderListAdapter(getActivity(), mProviders);
        } else {
            for (Provider provider : mProviders) {
                if (provider.online) {
                    result.add(provider);
                } else {
                    if (PrirebexApplication.CategoryUtils.containsAndEnabledByCategoryImageId(mCategoriesToShow, provider.categoryImageId)) {
                        result.add(provider);
                    }
                }
            }
            mAdpater = new ProviderListAdapter(getActivity(), result);

        }
        mProviderList.setAdapter(mAdpater);
        if (mMapUtils != null) {
            mMapUtils.filterProviderMarksByCategories();
        }
    }

    private class CategoryFilterListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The category list has no header rows, so the position indexes mCategoriesToShow
            // directly.
            mCategoriesToShow.get(position).isEnabled = !mCategoriesToShow.get(position).isEnabled;
            // The provider list and the map are refiltered before the menu row's checked state is
            // updated.
            setUpFilteredProviderList();
            ((ProviderFilterAdapter) parent.getAdapter()).setItemChecked(position);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The ad, when present, is the only header, so subtracting the header count maps a tapped
        // row to its index in the list's adapter, which may hold a category-filtered list. With
        // one header, row 0 becomes -1 and opens the ad, and row 3 becomes provider 2. Without a
        // header the rows map directly.
        position = position - mProviderList.getHeaderViewsCount();
        Provider provider;
        if (position >= 0) {
            provider = mAdpater.getItem(position);
        } else {
            provider = mAdProvider;
        }

        // A provider with id 0 cannot be loaded, so the user sees an error toast instead.
        if (provider != null && provider.id != 0) {
            loadProviderInfo(provider);
        } else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.error_we_cant_use_it), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Picks the endpoint from the online flag, so id 42 gives "online_providers/42" or
     * "providers/42". The progress indicator is hidden whether the request succeeds or fails. A
     * success adds the details fragment through the parent.
     */
    private void loadProviderInfo(Provider provider) {
        showProgress(getString(R.string.progress_loading_data));
        String endPoint;
        if (provider.online) {
            endPoint = String.format("online_providers/%s", provider.id);
        } else {
            endPoint = String.format("providers/%s", provider.id);
        }
        Api.getInstance(getActivity()).getObject(Request.Method.GET, endPoint, new EmptyRequestParams(), new Response.Listener<Provider>() {

            @Override
            public void onResponse(Provider provider) {
                hideProgress();
                if ((provider != null) && (getActivity() != null)) {
                    ((DiscountsParentFragment) getParentFragment()).addFragmetn(DiscountProviderDetailsFragment.newInstance(provider), true);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgress();
            }
        }, Provider.class);
    }

    /**
     * Called back by ProviderListDialog when a provider is picked from a marker that holds several
     * providers.
     */
    @Override
    public void onItemClick(Provider provider) {
        loadProviderInfo(provider);
    }
}
