/*
 * Shows one provider's page with three panes (deals, discounts and information) and lets a
 * verified user redeem a discount or deal through the backend. The provider arrives in the
 * argument bundle built by newInstance. initComponentsWithData then runs prepareData,
 * initProviderStaticData, initSections and switchContent in that order, because the section flags
 * and starting state set by prepareData are read by the later steps. mState is shared by the
 * section buttons and switchContent, which toggles which pane is visible and swaps the header
 * logo. Online items fetch a code and go through UseOnlineDiscountOrDealDialog and then
 * onUseButtonClick; in-store items post a usage and move to the profile screen.
 */
package dk.prirebex.ui.fragments.main.discounts;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckedTextView;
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
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import dk.prirebex.R;
import dk.prirebex.api.Api;
import dk.prirebex.api.entities.application.UserVerificationState;
import dk.prirebex.api.entities.request.EmptyRequestParams;
import dk.prirebex.api.entities.request.UsageHolder;
import dk.prirebex.api.entities.request.UsageStudyIdHolder;
import dk.prirebex.api.entities.response.Discount;
import dk.prirebex.api.entities.response.DiscountCode;
import dk.prirebex.api.entities.response.Provider;
import dk.prirebex.api.entities.response.QuickDeal;
import dk.prirebex.application.PrirebexApplication;
import dk.prirebex.ui.activities.MapActivity;
import dk.prirebex.ui.fragments.BaseFragment;
import dk.prirebex.ui.fragments.dialogs.NotificationDialog;
import dk.prirebex.ui.fragments.dialogs.UseOnlineDiscountOrDealDialog;
import dk.prirebex.ui.fragments.main.discounts.adapters.ProviderDetailsDealsAdapter;
import dk.prirebex.ui.fragments.main.discounts.adapters.ProviderDetailsDiscountsAdapter;
import dk.prirebex.ui.fragments.main.studydeals.StudyDealsFragment;
import dk.prirebex.ui.utils.GoogleAnalyticsUtils;
import dk.prirebex.ui.utils.LocationUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the click callbacks of both list adapters and of the two dialogs it shows, so those
 * dialogs and rows report back into this fragment rather than into the activity.
 */
public class DiscountProviderDetailsFragment extends BaseFragment implements ProviderDetailsDealsAdapter.OnProviderDetailsDealClick, ProviderDetailsDiscountsAdapter.OnProviderDetailsDiscountClick,
        NotificationDialog.OnNotificationDialogListener, UseOnlineDiscountOrDealDialog.OnUseOnlineDiscountClickListener {

    private static final String TAG = DiscountProviderDetailsFragment.class.getSimpleName();
    /**
     * Bundle key under which newInstance stores the Provider parcelable and onCreate reads it
     * back.
     */
    private static final String FRAGMENT_DATA = "fragment_data";
    /**
     * Zoom passed to newLatLngZoom when the preview map is centred on the provider's marker.
     */
    private static final float INITIAL_ZOOM_LEVEL = 10.0F;

    /**
     * One instance serves all three section buttons; initSections also uses it to set the initial
     * check marks.
     */
    private OnSectionClickListener mOnSectionClickListener;
    private Provider mProvider;
    /**
     * Set only by prepareData, each true when the matching list on the provider is non-null and
     * has at least one entry; initSections uses them to hide buttons and attach adapters.
     */
    private boolean areDiscountAvailable, areDeaslAvailable;
    /**
     * URL of the logo most recently handed to the image loader; updateLogoImage compares against
     * it to avoid reloading the same image on every scroll step.
     */
    private String mLastLogoImage;

    private ImageView mLogoImage;
    private TextView mTitle;
    private TextView mAddress;
    private TextView mTelephone;
    private TextView mSite;
    private TextView mTextInfo;
    private CheckedTextView mDeals;
    private CheckedTextView mDiscounts;
    private CheckedTextView mInformation;
    private ListView mDealsList;
    private ListView mDiscountsList;
    private View mMapContainer;
    private View mInfoContainer;

    /**
     * Starts as INFORMATION and stays there unless prepareData finds discounts or deals.
     */
    private State mState = State.INFORMATION;

    /**
     * The provider travels as a parcelable in the arguments, so it is restored with the fragment
     * when the system recreates it.
     */
    public static DiscountProviderDetailsFragment newInstance(Provider provider) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(FRAGMENT_DATA, provider);
        DiscountProviderDetailsFragment fragment = new DiscountProviderDetailsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOnSectionClickListener = new OnSectionClickListener();
        // If the arguments lack the provider, mProvider stays null, and the later setup steps read
        // its fields directly, so the fragment must be built through newInstance.
        if (getArguments() != null && getArguments().containsKey(FRAGMENT_DATA))
            mProvider = getArguments().getParcelable(FRAGMENT_DATA);
    }

    public void onStart() {
        super.onStart();
        // Records the screen view each time the fragment becomes visible, including on return from
        // another activity such as the map.
        GoogleAnalyticsUtils.screen(getActivity(), "ProviderPage_android");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_discounts_details, container, false);
    }

    @Override
    protected void initComponents(View view) {
        // The top-bar back button pops this page from its parent's back stack through
        // onBackPressed.
        view.findViewById(R.id.top_bar_back).setOnClickListener(new BackButtonClickListener());
        mLogoImage = (ImageView) view.findViewById(R.id.discounts_details_logo);
        mTitle = (TextView) view.findViewById(R.id.top_bar_title);
        mAddress = (TextView) view.findViewById(R.id.discounts_details_provider_address);
        mTelephone = (TextView) view.findViewById(R.id.discounts_details_provider_telephone);
        mSite = (TextView) view.findViewById(R.id.discounts_details_provider_site);
        mTextInfo = (TextView) view.findViewById(R.id.discounts_details_provider_info);
        mDeals = (CheckedTextView) view.findViewById(R.id.discounts_details_button_provider_deals);
        mDiscounts = (CheckedTextView) view.findViewById(R.id.discounts_details_button_provider_discounts);
        mInformation = (CheckedTextView) view.findViewById(R.id.discounts_details_button_provider_info);
        mDeals.setOnClickListener(mOnSectionClickListener);
        mDiscounts.setOnClickListener(mOnSectionClickListener);
        mInformation.setOnClickListener(mOnSectionClickListener);
        mDealsList = (ListView) view.findViewById(R.id.discounts_details_list_deals);
        mDiscountsList = (ListView) view.findViewById(R.id.discounts_details_list_discounts);
        mMapContainer = view.findViewById(R.id.discounts_details_map_container);
        mInfoContainer = view.findViewById(R.id.discounts_details_provider_info_container);
        // The click area overlays the small map, whose gestures are turned off in
        // initProviderStaticData, so a tap there opens the full map screen for this provider
        // instead.
        view.findViewById(R.id.map_click_area).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MapActivity.startMapActivity(getActivity(), mProvider);
            }
        });
    }

    @Override
    protected void initComponentsWithData() {
        // Order matters: prepareData sets the flags and mState that initSections and switchContent
        // read, and all four steps use views bound in initComponents.
        prepareData();
        initProviderStaticData();
        initSections();
        switchContent();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Looks the map fragment up by id in the activity's fragment manager and removes it there;
        // commitAllowingStateLoss lets the commit go through even after the activity has saved its
        // state.
        SupportMapFragment mapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager()
                .findFragmentById(R.id.discounts_details_map);
        // Removal is skipped while either activity is finishing or destroyed or this fragment is
        // detached, when a new transaction on that manager should not be started.
        if (mapFragment != null && !getActivity().isFinishing() && !getMainActivity().isActivityDestroyed() && !getMainActivity().isFinishing() && !isDetached()){
            getActivity().getSupportFragmentManager().beginTransaction().remove(mapFragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void onPause() {
        // The deals adapter exists only when the provider has deals, so the null check covers
        // pages with none; its timers are stopped whenever the page leaves the foreground.
        if (mDealsList.getAdapter() != null) {
            ((ProviderDetailsDealsAdapter) mDealsList.getAdapter()).cancelAllTimers();
        }
        super.onPause();
    }

    /**
     * Fills the text fields from the provider and, for in-store providers only, prepares the
     * static map preview.
     */
    private void initProviderStaticData() {
        mTitle.setText(mProvider.name);
        mAddress.setText(mProvider.address);
        mTelephone.setText(mProvider.phone);
        mSite.setText(mProvider.homepage);
        mTextInfo.setText(mProvider.companyDescription);
        if (!mProvider.online) {
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.discounts_details_map);
            // getMap can return null when the map is not ready or unavailable; then the preview is
            // left unconfigured and no marker is added.
            if (mapFragment != null && mapFragment.getMap() != null) {
                // The preview is static: gestures and zoom buttons are off, and taps are caught by
                // map_click_area instead.
                mapFragment.getMap().getUiSettings().setAllGesturesEnabled(false);
                mapFragment.getMap().getUiSettings().setZoomControlsEnabled(false);
                Marker mMarker = addMarker(mapFragment.getMap());
                // addMarker returns null when the provider has no usable coordinates, in which
                // case the camera is not moved.
                if (mMarker != null)
                    mapFragment.getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(mMarker.getPosition(), INITIAL_ZOOM_LEVEL));
            }
        }
    }

    /**
     * A zero latitude or a zero longitude counts as no location. For example, latitude 55.6 with
     * longitude 0 yields null and no pin is placed.
     */
    private Marker addMarker(GoogleMap mMap) {
        return mProvider.latitude != 0 && mProvider.longitude != 0 ? mMap.addMarker(new MarkerOptions()
                .position(new LatLng(mProvider.latitude, mProvider.longitude))
                .title(mProvider.name)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin1_orange)))
                : null;
    }

    /**
     * Deals are checked after discounts, so when both lists are present mState ends as DEALS. With
     * 2 discounts and no deals it ends as DISCOUNTS; with neither it stays INFORMATION.
     */
    private void prepareData() {
        if (mProvider.discounts != null && mProvider.discounts.size() > 0) {
            areDiscountAvailable = true;
            mState = State.DISCOUNTS;
        }
        if (mProvider.quickDeals != null && mProvider.quickDeals.size() > 0) {
            areDeaslAvailable = true;
            mState = State.DEALS;
        }
    }

    /**
     * Hides the buttons for empty sections, attaches adapters with this fragment as click
     * listener, and sets the starting check marks to match the state chosen by prepareData.
     */
    private void initSections() {
        if (!areDeaslAvailable) {
            mDeals.setVisibility(View.GONE);
        }
        if (!areDiscountAvailable) {
            mDiscounts.setVisibility(View.GONE);
        }
        if (areDeaslAvailable) {
            // This adapter is the one whose timers onPause cancels.
            ProviderDetailsDealsAdapter adapter = new ProviderDetailsDealsAdapter(getActivity(), mProvider.quickDeals);
            adapter.setOnProviderDetailsDealClick(this);
            mDealsList.setAdapter(adapter);
            mDealsList.setOnScrollListener(new AbsListView.OnScrollListener() {

                // Last scroll state reported for this list; onScroll reads it to tell user
                // scrolling from layout passes.
                private int state = SCROLL_STATE_IDLE;

                @Override
                public void onScrollStateChanged(AbsListView absListView, int state) {
                    this.state = state;
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // The logo follows the top row only while the user is actually scrolling, not
                    // on onScroll calls made during layout.
                    if (state != SCROLL_STATE_IDLE) {
                        // An empty list reports a total of zero, and then the logo is left
                        // unchanged.
                        if (totalItemCount > 0) {
                            if (mProvider != null && mProvider.quickDeals != null && mProvider.quickDeals.size() > 0 && mProvider.quickDeals.get(firstVisibleItem) != null) {
                                Log.d(TAG, "dealsList onScroll called");
                                // The header logo follows the deal in the top visible row, so
                                // scrolling through deals from different logos swaps the header
                                // image.
                                updateLogoImage(mProvider.quickDeals.get(firstVisibleItem).logo);
                            }
                        }
                    }
                }
            });
        }
        if (areDiscountAvailable) {
            ProviderDetailsDiscountsAdapter adapter = new ProviderDetailsDiscountsAdapter(getActivity(), mProvider.discounts);
            adapter.setOnProviderDetailsDiscountClick(this);
            mDiscountsList.setAdapter(adapter);
            // Same logo-following behaviour as the deals list, using each discount's logo.
            mDiscountsList.setOnScrollListener(new AbsListView.OnScrollListener() {

                private int state = SCROLL_STATE_IDLE;

                @Override
                public void onScrollStateChanged(AbsListView absListView, int state) {
                    this.state = state;
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Ignores onScroll calls made while the list is idle, such as those fired
                    // during layout.
                    if (state != SCROLL_STATE_IDLE) {
                        if (totalItemCount > 0) {
                            if (mProvider != null && mProvider.discounts != null && mProvider.discounts.size() > 0 && mProvider.discounts.get(firstVisibleItem) != null) {
                                // The discount in the top visible row supplies the header logo.
                                updateLogoImage(mProvider.discounts.get(firstVisibleItem).logo);
                            }
                        }
                    }
                }
            });
        }
        // With both sections present, only the deals button is checked, matching the DEALS state
        // prepareData picked.
        if (areDeaslAvailable && areDiscountAvailable) {
            mOnSectionClickListener.setChecked(areDeaslAvailable, false, false);
        } else if (!areDeaslAvailable && !areDiscountAvailable) {
            // With neither section present, only the information button remains visible and it is
            // checked.
            mOnSectionClickListener.setChecked(false, false, true);
        } else {
            // Exactly one section is present; for example, discounts only gives (false, true,
            // false), which matches the DISCOUNTS state.
            mOnSectionClickListener.setChecked(areDeaslAvailable, areDiscountAvailable, false);
        }

    }

    /**
     * A null URL is ignored and the URL already shown is not reloaded; only a new URL starts a
     * load. Scrolling past rows with logos A, A, B loads A once and then B.
     */
    private void updateLogoImage(String imageUrl) {
        if (imageUrl != null) {
            if (mLastLogoImage == null) {
                // mLastLogoImage is updated as soon as the load is requested, not when it
                // completes, so a failed load of the same URL is not retried by later scrolls.
                ImageLoader.getInstance().displayImage(imageUrl, mLogoImage, mAnimationLogoListener);
                mLastLogoImage = imageUrl;
            } else {
                if (!mLastLogoImage.equals(imageUrl)) {
                    ImageLoader.getInstance().displayImage(imageUrl, mLogoImage, mAnimationLogoListener);
                    mLastLogoImage = imageUrl;
                }
            }
        }
    }

    /**
     * Fades the logo to alpha 0 over 150 ms when a load starts and back to 1 over 150 ms when it
     * completes, fails or is cancelled, so a swap shows as a short cross-fade.
     */
    private SimpleImageLoadingListener mAnimationLogoListener = new SimpleImageLoadingListener() {
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // The view here is always mLogoImage, the only target passed to displayImage with this
            // listener.
            ViewPropertyAnimator.animate(view).alpha(1).setDuration(150);
            super.onLoadingComplete(imageUri, view, loadedImage);
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            // Fading out at the start hides the old logo while the new one downloads.
            ViewPropertyAnimator.animate(view).alpha(0).setDuration(150);
            super.onLoadingStarted(imageUri, view);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // On failure the view fades back in, so the logo never stays invisible after a load
            // attempt ends.
            ViewPropertyAnimator.animate(view).alpha(1).setDuration(150);
            super.onLoadingFailed(imageUri, view, failReason);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            ViewPropertyAnimator.animate(view).alpha(1).setDuration(150);
            super.onLoadingCancelled(imageUri, view);
        }
    };

    /**
     * Applies mState to the screen by choosing which pane is visible and which logo the header
     * shows; it is called once during setup and again on each section button click.
     */
    private void switchContent() {
        // Logs a provider view on every call, so each section switch also counts as a view.
        GoogleAnalyticsUtils.providerViewed(getActivity(), mProvider.name);
        switch (mState) {
            case DEALS:
                // Uses the list's first visible position so that returning to this section
                // restores the logo of the row still at the top.
                if (mProvider != null && mProvider.quickDeals != null && mProvider.quickDeals.size() > 0 && mProvider.quickDeals.get(mDealsList.getFirstVisiblePosition()) != null) {
                    Log.d(TAG, "dealsList onScroll called");
                    updateLogoImage(mProvider.quickDeals.get(mDealsList.getFirstVisiblePosition()).logo);
                }
                // The logo may have been hidden by the information pane of an in-store provider,
                // so it is shown again here.
                mLogoImage.setVisibility(View.VISIBLE);
                mMapContainer.setVisibility(View.INVISIBLE);
                mInfoContainer.setVisibility(View.INVISIBLE);
                mDiscountsList.setVisibility(View.INVISIBLE);
                mDealsList.setVisibility(View.VISIBLE);
                break;

            case DISCOUNTS:
                if (mProvider != null && mProvider.discounts != null && mProvider.discounts.size() > 0 && mProvider.discounts.get(mDiscountsList.getFirstVisiblePosition()) != null) {
                    updateLogoImage(mProvider.discounts.get(mDiscountsList.getFirstVisiblePosition()).logo);
                }
                // As in DEALS, the logo is made visible again, and only the discounts list is
                // shown.
                mLogoImage.setVisibility(View.VISIBLE);
                mMapContainer.setVisibility(View.INVISIBLE);
                mInfoContainer.setVisibility(View.INVISIBLE);
                mDiscountsList.setVisibility(View.VISIBLE);
                mDealsList.setVisibility(View.INVISIBLE);
                break;

            // In-store providers show the map in place of the logo; online providers show the
            // provider's own logo, and their map container keeps whatever visibility it already
            // has.
            case INFORMATION:
                if (!mProvider.online) {
                    mLogoImage.setVisibility(View.INVISIBLE);
                    mMapContainer.setVisibility(View.VISIBLE);
                } else {
                    updateLogoImage(mProvider.logo);
                }
                mInfoContainer.setVisibility(View.VISIBLE);
                mDiscountsList.setVisibility(View.INVISIBLE);
                mDealsList.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Returns to the previous page by popping the back stack of the parent container, which is
     * either the discounts parent or the study deals fragment.
     */
    private void onBackPressed() {
        if (getParentFragment() instanceof DiscountsParentFragment) {
            ((DiscountsParentFragment) getParentFragment()).popBackStack();
        } else {
            ((StudyDealsFragment) getParentFragment()).popBackStack();
        }
    }

    /**
     * Unverified users only get the verification dialog. For verified users, online discounts
     * fetch a code and open the usage dialog; in-store discounts post a usage when the user is
     * close enough to the provider, and otherwise offer the map.
     */
    @Override
    public void onDiscountsClick(final Discount discount) {
        if (PrirebexApplication.getVerificationState(getActivity()) == UserVerificationState.VERIFIED) {
            Log.v(TAG, "OnDiscount usage button click");
            GoogleAnalyticsUtils.discount(getActivity(), mProvider, discount);
            if (discount.online) {
                // A discount with id 42 gives the path "online_discounts/42/discount_codes".
                String onlineDiscountUrl = String.format(Locale.getDefault(), "online_discounts/%d/discount_codes", discount.id);
                Api.getInstance(getActivity()).getObject(
                        Request.Method.GET,
                        onlineDiscountUrl,
                        new EmptyRequestParams(),
                        new Response.Listener<DiscountCode>() {
                            @Override
                            public void onResponse(DiscountCode response) {
                                // The request is asynchronous, so the fragment may be detached by
                                // the time it returns; then the response is dropped.
                                if (response != null && getActivity() != null) {
                                    showUsageDialog(String.valueOf(discount.id), response, UseOnlineDiscountOrDealDialog.UsageType.DISCOUNT);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (getActivity() != null) {
                                    // Error bodies are read as JSON of the form {"error":
                                    // {"message": ...}}, and only that message is shown; a plain
                                    // text "error" is shown as it is. A body that is not valid JSON,
                                    // or a response with no body, falls back to the generic
                                    // error_we_cant_use_it text.
                                    if (error.networkResponse != null && error.networkResponse.data != null) {
                                        try {
                                            // The body bytes are decoded with the platform's
                                            // default charset before JSON parsing.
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
                                            Toast.makeText(getActivity(), getString(R.string.error_we_cant_use_it), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(getActivity(), getString(R.string.error_we_cant_use_it), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        },
                        DiscountCode.class
                );

            } else {
                LatLng userLoc = LocationUtils.getInstance(getActivity()).getLocation();
                // Straight-line distance from the user's last known location to the provider's
                // stored coordinates.
                float distanceToProvider = LocationUtils.distanceBetween(userLoc, new LatLng(mProvider.latitude, mProvider.longitude));
                Log.d("ProviderDistance", "Distance to provider: " + distanceToProvider);
                // Offline discounts can only be used within PROVIDER_DISCOUT_OPEN_DISTANCE metres.
                // Farther away, a dialog offers to open the provider on the map instead of recording
                // a usage.
                if (distanceToProvider <= PrirebexApplication.Constants.PROVIDER_DISCOUT_OPEN_DISTANCE) {
                    // Records the usage with the provider id, the discount id as text and the
                    // discount type constant; success opens the profile screen labelled with the
                    // provider's name.
                    Api.getInstance(getActivity()).getObject(
                            Request.Method.POST,
                            "study_id_usages",
                            new UsageHolder(mProvider.id, String.valueOf(discount.id),
                                    PrirebexApplication.Constants.DISCOUNT_TYPE),
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    if (getActivity() != null) {
                                        getMainActivity().changeToProfileFragment(mProvider.name);
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (getActivity() != null) {
                                        // Here the raw response body text is shown as is, with no
                                        // JSON parsing.
                                        if (error != null && error.networkResponse != null && error.networkResponse.data.length > 0) {
                                            Toast.makeText(getActivity(), new String(error.networkResponse.data), Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getActivity(), getString(R.string.error_we_cant_use_it), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            },
                            String.class);
                } else {
                    // The message resource takes the provider's name and address as its two format
                    // arguments.
                    String content = String.format(getString(R.string.time_for_walk_dialog_message), mProvider.name, mProvider.address);
                    NotificationDialog dialog = NotificationDialog.newInstance(
                            getString(R.string.time_for_walk_dialog_title),
                            content,
                            NotificationDialog.DialogType.TYPE_TWO_BUTTON,
                            new String[]{
                                    getString(R.string.button_cancel),
                                    getString(R.string.time_for_walk_dialog_positive_button)
                            });
                    dialog.setOnPositiveButtonClickListener(new NotificationDialog.OnPositiveButtonClickListener() {
                        @Override
                        public void onClick() {
                            // Opens the full map for the provider so the user can walk closer and
                            // try again.
                            MapActivity.startMapActivity(getActivity(), mProvider);
                        }
                    });
                    dialog.setOnNegativeButtonClickListener(new NotificationDialog.OnNegativeButtonClickListener() {
                        @Override
                        public void onClick() {

                        }
                    });
                    // Shown on the child fragment manager, so it is tied to this fragment's
                    // lifecycle.
                    dialog.show(getChildFragmentManager(), NotificationDialog.class.getName());
                }
            }

        } else {
            showVerificationDialog();
        }
    }

    /**
     * Sets this fragment as the dialog's target so the dialog can report back through
     * onUseButtonClick, which this class implements; bargainId is the discount or deal id as text.
     */
    private void showUsageDialog(String bargainId, DiscountCode discountCode, UseOnlineDiscountOrDealDialog.UsageType usageType) {
        UseOnlineDiscountOrDealDialog useOnlineDiscountOrDealDialog = UseOnlineDiscountOrDealDialog.newInstance(discountCode, mProvider, bargainId, usageType);
        useOnlineDiscountOrDealDialog.setTargetFragment(this, 0);
        useOnlineDiscountOrDealDialog.show(getChildFragmentManager(), UseOnlineDiscountOrDealDialog.class.getName());
    }

    /**
     * Shows a two-button prompt whose labels come from a string array; with this fragment as
     * target, a click arrives in onNotificationButtonClick.
     */
    private void showVerificationDialog() {
        NotificationDialog dialog = NotificationDialog.newInstance(
                getString(R.string.verification_dialog_title),
                getString(R.string.verification_dialog_message),
                NotificationDialog.DialogType.TYPE_TWO_BUTTON,
                getResources().getStringArray(R.array.verification_dialog_buttons));
        dialog.setTargetFragment(this, 0);
        dialog.show(getChildFragmentManager(), NotificationDialog.class.getName());
    }

    /**
     * Mirrors onDiscountsClick, except that in-store deals skip the distance check and post a
     * usage carrying only the provider id.
     */
    public void onDealClick(final QuickDeal deal) {
        if (PrirebexApplication.getVerificationState(getActivity()) == UserVerificationState.VERIFIED) {
            GoogleAnalyticsUtils.deal(getActivity(), mProvider, deal);
            if (deal.isOnline) {
                // A deal with id 7 gives the path "online_quick_deals/7/discount_codes".
                String onlineDealUrl = String.format(Locale.getDefault(), "online_quick_deals/%d/discount_codes", deal.id);
                Api.getInstance(getActivity()).getObject(Request.Method.GET,
                        onlineDealUrl,
                        new EmptyRequestParams(),
                        new Response.Listener<DiscountCode>() {
                            @Override
                            public void onResponse(DiscountCode response) {
                                // The usage dialog opens only if a code object came back while the
                                // fragment is still attached.
                                if (response != null && getActivity() != null) {
                                    showUsageDialog(String.valueOf(deal.id), response, UseOnlineDiscountOrDealDialog.UsageType.DEAL);
                                }
                                Log.v(TAG, "ddd");
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (getActivity() != null) {
                                    if (error.networkResponse != null && error.networkResponse.data != null) {
                                        try {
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
                                            Toast.makeText(getActivity(), getString(R.string.error_we_cant_use_it), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(getActivity(), getString(R.string.error_we_cant_use_it), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        },
                        DiscountCode.class);

            } else {
                // Unlike the in-store discount path, this usage holder carries only the provider
                // id, and success opens the profile screen.
                Api.getInstance(getActivity()).getObject(
                        Request.Method.POST,
                        "study_id_usages",
                        new UsageStudyIdHolder(String.valueOf(mProvider.id)),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (getActivity() != null) {
                                    getMainActivity().changeToProfileFragment(mProvider.name);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Same error handling as the online paths: a JSON error message or
                                // plain error text if present, otherwise the generic text.
                                if (getActivity() != null) {
                                    if (error.networkResponse != null && error.networkResponse.data != null) {
                                        try {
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
                                            Toast.makeText(getActivity(), getString(R.string.error_we_cant_use_it), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(getActivity(), getString(R.string.error_we_cant_use_it), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        },
                        String.class);


            }
        } else {
            showVerificationDialog();
        }
    }

    /**
     * Receives button clicks from the verification dialog. Only notification_btn_3 acts: it flags
     * the activity's intent with need_verify and switches to tab index 2. Other buttons do nothing
     * here.
     */
    @Override
    public void onNotificationButtonClick(int index, int buttonId) {
        switch (buttonId) {
            case R.id.notification_btn_3:
                // The extra is put on the activity's current intent, so whatever screen reads that
                // intent later can see that verification was requested.
                getActivity().getIntent().putExtra("need_verify", true);
                getMainActivity().changeTab(2);
                break;
        }
    }

    /**
     * Cancelling the verification dialog needs no handling on this page.
     */
    @Override
    public void onCancelButtonClick() {

    }

    /**
     * Called by UseOnlineDiscountOrDealDialog when the user chooses to use an online code. It
     * records the usage for this page's provider and then opens the discount link.
     */
    @Override
    public void onUseButtonClick(final DiscountCode discountCode, Provider provider, final String bargainId, final UseOnlineDiscountOrDealDialog.UsageType usageType) {
        // Without a discount link there is nothing to open, so an error toast is shown and no
        // usage is posted.
        if (!TextUtils.isEmpty(discountCode.discountLink)) {
            // The code is copied only when status is true; with status false the usage is still
            // posted and the link still opened.
            if (discountCode.status) {
                copeCodeToClipboard(discountCode.code);
                Toast.makeText(getActivity(), getString(R.string.use_online_code_copied_to_clipboard), Toast.LENGTH_SHORT).show();
            }
            Api.getInstance(getActivity()).getObject(Request.Method.POST,
                    "study_id_usages",
                    new UsageHolder(mProvider.id, bargainId, usageType.toString()),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (getActivity() != null) {
                                // The browser opens only after the server accepts the usage, and
                                // only if the fragment is still attached.
                                openBrowser(discountCode);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (getActivity() != null) {
                                if (error.networkResponse != null && error.networkResponse.data != null) {
                                    try {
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
                                        Toast.makeText(getActivity(), getString(R.string.error_we_cant_use_it), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getActivity(), getString(R.string.error_we_cant_use_it), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    },
                    String.class);
        } else {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.error_we_cant_use_it), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens the link in another app and then pops this page, so returning to the app lands on the
     * previous list.
     */
    private void openBrowser(DiscountCode discountCode) {
        Intent i = new Intent();
        String protocol = "";
        if (!discountCode.discountLink.startsWith("http")) {
            protocol = "http://";
        }
        i.setData(Uri.parse(protocol + discountCode.discountLink));
        startActivity(i);
        onBackPressed();
    }

    /**
     * Below API level 11 the older text clipboard is used; from 11 on, a ClipData labelled "Code"
     * is set. The annotation covers the newer branch for lint.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void copeCodeToClipboard(String code) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(code);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Code", code);
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Used for the top-bar back button; it shares onBackPressed with openBrowser.
     */
    private final class BackButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    }

    /**
     * Maps each section button to a state, updates the three check marks, and then redraws through
     * switchContent.
     */
    private final class OnSectionClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.discounts_details_button_provider_deals:
                    mState = State.DEALS;
                    setChecked(true, false, false);
                    break;
                case R.id.discounts_details_button_provider_discounts:
                    mState = State.DISCOUNTS;
                    setChecked(false, true, false);
                    break;
                case R.id.discounts_details_button_provider_info:
                    mState = State.INFORMATION;
                    setChecked(false, false, true);
                    break;
                default:
                    // Only the three section buttons register this listener, so this branch checks
                    // deals without changing mState.
                    setChecked(true, false, false);
                    break;
            }
            // Runs after every click, even when the already active section is tapped again, which
            // re-logs the provider view.
            switchContent();
        }

        /**
         * Sets only the check marks; it neither changes mState nor redraws, which is why
         * initSections can call it before switchContent.
         */
        private void setChecked(boolean isDeals, boolean isDiscounts, boolean isInfo) {
            mDeals.setChecked(isDeals);
            mDiscounts.setChecked(isDiscounts);
            mInformation.setChecked(isInfo);
        }

    }

    /**
     * Which pane switchContent shows: the deals list, the discounts list or the provider
     * information.
     */
    private enum State {
        DEALS, DISCOUNTS, INFORMATION
    }

}
