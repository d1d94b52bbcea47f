/*
 * Shows a vertical list of discount rows, one per provider group, and each row holds a
 * horizontally scrolling list of providers. On first show it fetches the "categories/featured"
 * collection for the current location, keeps it in mProviders and builds the rows from it. After
 * recreation, the saved list, the GPS-asked flag and the scroll offset come back from the Bundle,
 * so no new request is made. Tapping a provider fetches its details and hands them to the
 * enclosing DiscountsParentFragment. The search field and the row footers use that parent in the
 * same way to open DiscountSearchFragment. The code casts its parent to DiscountsParentFragment
 * and its activity to MainFragmentActivity, so it must be hosted by those.
 */
package dk.prirebex.ui.fragments.main.discounts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.reflect.TypeToken;

import dk.prirebex.R;
import dk.prirebex.api.Api;
import dk.prirebex.api.entities.request.DiscountHolder;
import dk.prirebex.api.entities.request.EmptyRequestParams;
import dk.prirebex.api.entities.response.Category;
import dk.prirebex.api.entities.response.FutureProvider;
import dk.prirebex.api.entities.response.Provider;
import dk.prirebex.application.PrirebexApplication;
import dk.prirebex.ui.activities.MainFragmentActivity;
import dk.prirebex.ui.fragments.BaseFragment;
import dk.prirebex.ui.fragments.main.discounts.adapters.ProviderAdapter;
import dk.prirebex.ui.fragments.main.discounts.adapters.ProviderPaidAdapter;
import dk.prirebex.ui.utils.LocationUtils;
import dk.prirebex.ui.widget.views.CustomScrollView;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscountsAllDealsFragment extends BaseFragment implements View.OnClickListener, CustomScrollView.OnScrollChangeListener {
	
	private static final String TAG = DiscountsAllDealsFragment.class.getSimpleName();
	
	/**
	 * Bundle keys. State is restored only when both GPS_ASKED and FRAGMENT_DATA_PROVIDERS are
	 * present.
	 */
	private static final String GPS_ASKED = "gps_asked";
	private static final String FRAGMENT_DATA_PROVIDERS = "fragment_data_providers";
	private static final String FRAGMENT_DATA_SCROLLED = "fragment_data_scrolled";
	/**
	 * These are categoryId values that match no numeric Category id. In inflateRow they select the
	 * online row and the paid featured row.
	 */
	public static final String CATEGORY_ONLINE = "online";
	public static final String CATEGORY_FUTURE = "featured";
	
	private CustomScrollView mDiscountsScroll;
	/**
	 * Null means the data has not been loaded, and initComponentsWithData then fetches it. A
	 * non-null list is reused without a request.
	 */
	private ArrayList<FutureProvider> mProviders;
	/**
	 * Last vertical scroll offset, kept up to date by onScrollChanged, saved in the Bundle and
	 * reapplied in initComponents.
	 */
	private int mScrolled = 0;
	/**
	 * Limits the enable-GPS prompt to once per fragment instance, and to once across recreation
	 * because the flag is saved.
	 */
	private boolean isGpsAsked = false;
	
	/**
	 * These layout params objects are shared by every row. inflateRow calls setMargins on them
	 * each time, so a change made there applies to all rows, not just one.
	 */
	private  LinearLayout.LayoutParams fillLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	private  LinearLayout.LayoutParams cotegoriesTextViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	private  LinearLayout.LayoutParams delimiterlayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 5);
	
	public static DiscountsAllDealsFragment newInstance() {
		return new DiscountsAllDealsFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The providers key is saved even when mProviders is null. In that case the restored value
		// is null and the data is loaded again.
		if (savedInstanceState != null && savedInstanceState.containsKey(GPS_ASKED)
												&& savedInstanceState.containsKey(FRAGMENT_DATA_PROVIDERS)) {
			mProviders = savedInstanceState.getParcelableArrayList(FRAGMENT_DATA_PROVIDERS);
			isGpsAsked = savedInstanceState.getBoolean(GPS_ASKED);
			mScrolled = savedInstanceState.getInt(FRAGMENT_DATA_SCROLLED);
		}
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_discounts_all_deals, container, false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, but checkGPS prompts only while isGpsAsked is false.
		checkGPS();
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(GPS_ASKED, isGpsAsked);
		outState.putParcelableArrayList(FRAGMENT_DATA_PROVIDERS, mProviders);
		outState.putInt(FRAGMENT_DATA_SCROLLED, mScrolled);
	}
	@Override
	protected void initComponents(final View view) {
		view.findViewById(R.id.show_overlay_button).setOnClickListener(this);
		view.findViewById(R.id.edit_text_search_by).setOnClickListener(this);
		mDiscountsScroll = (CustomScrollView) view.findViewById(R.id.container_discounts_scroll);
		mDiscountsScroll.setOnScrollChangeListener(this);
		// Offset 0 is the top, so no scroll is needed.
		if (mScrolled != 0) {
			mDiscountsScroll.scrollTo(0, mScrolled);
		}
	}
	
	@Override
	protected void initComponentsWithData() {
		// Rebuilding from the kept list avoids a network round trip after rotation.
		if (mProviders == null) {
			loadData();
		} else {
			buildWidgetUI();
		}
		showGuideOverlay(false);
	}
	
	private void loadData() {
		showProgress(getString(R.string.progress_loading_data));
		LatLng latLng = LocationUtils.getInstance(getActivity()).getLocation();
		// Gson cannot infer a generic list type from a class, so the TypeToken captures
		// List<FutureProvider> for deserializing the JSON array.
		Type mCollectionType  = new TypeToken<List<FutureProvider>>() {}.getType();
		Api.getInstance(getActivity()).getCollection(Request.Method.GET, "categories/featured", new DiscountHolder(latLng),
				new Response.Listener<List<FutureProvider>>() {
			@Override
			public void onResponse( List<FutureProvider> providers) {
				Log.v(TAG, "Data size = " + (providers != null ? providers.size() : 0));
				hideProgress();
				// The response can arrive after the fragment has left its activity, and it is then
				// dropped. A null body leaves mProviders null, so the next initComponentsWithData
				// retries.
				if (providers != null && getActivity() != null) {
					mProviders = new ArrayList<>(providers);
				 	buildWidgetUI();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(final VolleyError error) {
					// On error only the progress is hidden. mProviders stays null, so no rows
					// appear until the data is reloaded.
					hideProgress();
			}
		}, mCollectionType );
	}
	
	/**
	 * Matches the trimmed id against each cached category id converted to a string, so " 12" finds
	 * category 12. "online" and unknown ids give null. The id must not be null.
	 */
	private Category findCategoryById(String id) {
		if (!id.equals(CATEGORY_ONLINE)) {
			for (Category category : PrirebexApplication.CategoryUtils.getCategories()) {
				if (String.valueOf(category.id).equals(id.trim())) {
					return category;
				}
			}
			return null;
		}
		return null;
	}
	
	private void checkGPS() {
		// The flag is set before the dialog opens, so the resume that follows the dialog does not
		// ask again.
		if(!isGpsAsked && !LocationUtils.getInstance(getActivity()).checkGpsEnabled()) {
			isGpsAsked = true;
			LocationUtils.showEnableGpsDialog(getActivity());
			LocationUtils.getInstance(getActivity()).requestSingleUpdate();
		}
	}
	private void showGuideOverlay(final boolean forced) {
			if (getActivity() != null) {
				((MainFragmentActivity)getActivity()).showMainOverlayIfNeed(forced);
			}
	}
	
	/**
	 * Adds a header, a delimiter and a horizontal list for one group. A known category is checked
	 * first, then "online", then "featured". Any other id with no matching category adds nothing.
	 * Only the featured row uses the paid adapter and has no footer.
	 */
	private void inflateRow(final FutureProvider featuredProviders) {
		Context context = getActivity();
		Category category = findCategoryById(featuredProviders.categoryId);
		// getView() must be non-null here, so this runs only while the fragment's view exists.
		LinearLayout rowContainer = (LinearLayout) getView().findViewById(R.id.container_main_discounts);
		if (rowContainer != null) {
			TextView categoryTextView = new TextView(context);
			ImageView delimiter = new ImageView(context);
			delimiter.setImageResource(R.drawable.line_delimiter);
			// Margins are in raw pixels, not dp.
			delimiterlayoutParams.setMargins(0, 1, 0, 1);
			delimiter.setLayoutParams(delimiterlayoutParams);
			cotegoriesTextViewLayoutParams.setMargins(15, 5, 5, 5);
			categoryTextView.setLayoutParams(cotegoriesTextViewLayoutParams);
			fillLayoutParams.setMargins(0, 5, 0, 5);
			if (category != null && category.name != null) {
				categoryTextView.setText(category.name);
				rowContainer.addView(categoryTextView);
				rowContainer.addView(delimiter);
				addHorizontalProvidersList(featuredProviders, rowContainer, category);
			} else if (featuredProviders.categoryId.equals(CATEGORY_ONLINE)) {
				categoryTextView.setText(getResources().getText(R.string.discounts_online_category_text));
				rowContainer.addView(categoryTextView);
				rowContainer.addView(delimiter);
				addHorizontalProvidersList(featuredProviders, rowContainer, category);
			} else  if (featuredProviders.categoryId.equals(CATEGORY_FUTURE)) {
				categoryTextView.setText(getResources().getText(R.string.discounts_featured_category_text));
				rowContainer.addView(categoryTextView);
				rowContainer.addView(delimiter);
				addHorizontalPayedProvidersList(featuredProviders, rowContainer, category);
			}
		}
	}
	
	/**
	 * Builds a list of providers with a footer that opens the search for this row's category, or
	 * the online search when category is null.
	 */
	private void addHorizontalProvidersList(final FutureProvider featuredProviders, final LinearLayout rowContainer, final Category category) {
		ProviderAdapter adapter = new ProviderAdapter(getActivity(),  featuredProviders.providers);
		HListView list = new HListView(getActivity());
		list.setSelector(getResources().getDrawable(android.R.color.transparent));
		list.setCacheColorHint(Color.TRANSPARENT);
		addCategoryFooter(list, category);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				onProviderItemClicked((Provider) parent.getAdapter().getItem(position));
			}
		});
		rowContainer.addView(list, fillLayoutParams);
	}
	
	/**
	 * Same as addHorizontalProvidersList but uses ProviderPaidAdapter, and the category is not
	 * used because no footer is added.
	 */
	private void addHorizontalPayedProvidersList(final FutureProvider featuredProviders, final LinearLayout rowContainer, final Category category) {
		ProviderPaidAdapter adapter = new ProviderPaidAdapter(getActivity(),  featuredProviders.providers);
		HListView list = new HListView(getActivity());
		list.setSelector(getResources().getDrawable(android.R.color.transparent));
		list.setCacheColorHint(Color.TRANSPARENT);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				onProviderItemClicked((Provider) parent.getAdapter().getItem(position));
			}
		});
		rowContainer.addView(list, fillLayoutParams);
	}
	
	@SuppressLint("InflateParams")
	private void addCategoryFooter(final HListView hListView, final Category category) {
		Context context = getActivity();
		// A null parent is passed because the list supplies the footer's layout params when it
		// adds the view, which is why the lint warning is suppressed.
		View footerView = LayoutInflater.from(context).inflate(R.layout.item_end_row_image, null);
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
					// Category is null only for the online row, so 0 here is a placeholder that
					// the ONLINE case ignores.
					if (category == null) {
						showSearchFragment(DiscountSearchFragment.SeatchType.ONLINE, 0);
					} else {
						showSearchFragment(DiscountSearchFragment.SeatchType.CUSTOM_PARAM, category.id);
					}
			}
		});
		hListView.addFooterView(footerView);
		hListView.setFooterDividersEnabled(true);
	}
	
	private void buildWidgetUI() {
		// Rows are built only when both the provider groups and the cached category list are
		// non-empty. Otherwise nothing is shown, and nothing retries.
		if (mProviders != null && mProviders.size() > 0 && PrirebexApplication.CategoryUtils.getCategories() != null &&  PrirebexApplication.CategoryUtils.getCategories().size() > 0) {
			
			for (FutureProvider featuredProviders : mProviders) {
				// Groups with no providers get no row. providers must be non-null.
				if (featuredProviders.providers.size() > 0) {
					inflateRow(featuredProviders);
				}
			}
		}
	}
	
	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.show_overlay_button:
				showGuideOverlay(true);
				break;
			case R.id.edit_text_search_by:
				// -1 is ignored because the EMPTY case passes no category.
				showSearchFragment(DiscountSearchFragment.SeatchType.EMPTY, -1);
				break;
		}
	}
	
	/**
	 * categoryId is used only for CUSTOM_PARAM, where it is sent as a string. ONLINE sends an
	 * empty string.
	 */
	private void showSearchFragment(final DiscountSearchFragment.SeatchType type,  final int categoryId) {
		switch (type) {
			case EMPTY:
				((DiscountsParentFragment)getParentFragment()).changeFragmetn(DiscountSearchFragment.newInstance(), true);
				break;
			case ONLINE:
				((DiscountsParentFragment)getParentFragment()).changeFragmetn(DiscountSearchFragment.newInstance(DiscountSearchFragment.SeatchType.ONLINE, ""), true);
				break;
			case CUSTOM_PARAM:
				((DiscountsParentFragment)getParentFragment()).changeFragmetn(DiscountSearchFragment.newInstance(DiscountSearchFragment.SeatchType.CUSTOM_PARAM, String.valueOf(categoryId)), true);
				break;
		}
	}
	
	@Override
	public void onScrollChanged(final int left, final int top, final int oldLeft, final int oldTop) {
			// Only the vertical offset is kept, since the scroll view scrolls vertically.
			mScrolled = top;
	}
	
	public void  onProviderItemClicked(final Provider provider) {
			showProgress(getString(R.string.progress_loading_data));
			// Online providers use a different path. For id 7, an online provider gives
			// "online_providers/7" and any other gives "providers/7".
			String url =  provider.online ? String.format("online_providers/%s", provider.id) : String.format("providers/%s", provider.id);
			Api.getInstance(getActivity()).getObject(Request.Method.GET, url, new EmptyRequestParams(),
					new Response.Listener<Provider>() {
						@Override
						public void onResponse(Provider provider) {
							hideProgress();
							// The details fragment is added on top rather than replacing this
							// list, so going back shows the list as it was.
							if (provider != null && getActivity() != null) {
								((DiscountsParentFragment) getParentFragment()).addFragmetn(
										DiscountProviderDetailsFragment.newInstance(provider), true);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// With no response body, for example on a timeout, only the progress
							// is hidden and no message is shown.
							if (getActivity() != null && error.networkResponse != null
									&& error.networkResponse.data != null) {
								try {
									// The error body is read as {"error":{"message":...}} or
									// {"error":"..."} using the platform default charset. If it does
									// not parse, it is only logged.
									JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data));
									if (!jsonObject.isNull("error")) {
										JSONObject errorObj = jsonObject.optJSONObject("error");
										if (errorObj == null) {
											Toast.makeText(getActivity(), jsonObject.optString("error"), Toast.LENGTH_LONG).show();
										} else if (!errorObj.isNull("message")) {
											Toast.makeText(getActivity(), errorObj.getString("message"), Toast.LENGTH_LONG).show();
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							hideProgress();
						}
					}, Provider.class);
	}
	
}
