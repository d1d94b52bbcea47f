/*
 * Lets the user search deals near their location and act on the one they tap. Once data is ready
 * it loads the nearest deals from "deals/nearest" and removes event entries whose id is already
 * listed. A search typed in the field queries "deals/search" instead. An empty result adds a
 * footer row, and tapping it posts a recommendation. Tapping a deal routes by its dealType: events
 * open a browser, tickets and providers with a url show a QR overlay, and providers without a url
 * post a usage or offer a map. The last loaded list, the last tapped provider and the footer view
 * are shared across these callbacks.
 */
package dk.prirebex.ui.fragments.main.profile;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.reflect.TypeToken;

import dk.prirebex.R;
import dk.prirebex.api.Api;
import dk.prirebex.api.entities.request.DealsSearchHolder;
import dk.prirebex.api.entities.request.LocationHolder;
import dk.prirebex.api.entities.request.RecommendationHolder;
import dk.prirebex.api.entities.request.UsageHolder;
import dk.prirebex.api.entities.response.Provider;
import dk.prirebex.api.entities.response.ReccomendationEntity;
import dk.prirebex.application.PrirebexApplication;
import dk.prirebex.ui.activities.MapActivity;
import dk.prirebex.ui.fragments.BaseFragment;
import dk.prirebex.ui.fragments.dialogs.NotificationDialog;
import dk.prirebex.ui.fragments.main.profile.adapters.NearestProviderAdapter;
import dk.prirebex.ui.guideoverlay.GuideOverlayQRCode;
import dk.prirebex.ui.utils.LocationUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Block for choose provider by user
 */
public class ProfileSearchProviderFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        NotificationDialog.OnNotificationDialogListener {

    /**
     * Used as the log tag for this fragment.
     */
    public static final String TAG = ProfileSearchProviderFragment.class.getName();

    //strings from JSON
    private static final String DEAL_TYPE_EVENT = "events::event";
    /**
     * These dealType values from the server are compared with equals in onItemClick and
     * deleteEventWithTicket. Any other value falls through every branch, so tapping it does
     * nothing.
     */
    private static final String DEAL_TYPE_TICKET = "events::ticket";
    private static final String DEAL_TYPE_INSTITUTION = "institution";
    private static final String DEAL_TYPE_PROVIDER = "provider";

    /**
     * Shows the nearest or searched deals. This fragment handles its taps, and taps on the
     * recommendation footer land there as well.
     */
    private ListView mNewaresProviderList;
    private EditText mSearchField;
    /**
     * Overlay image shown while the field is idle. Touching the field hides it, and
     * showTransparentField brings it back.
     */
    private ImageView mTransparentContainer;
    private Button cancelSearch;
    private TextView mCreateDiscount;
    /**
     * The last list returned by either request. onItemClick compares the tapped position with its
     * size to tell a deal row from the footer.
     */
    private List<Provider> mProviders;
    /**
     * Holds the footer label text as it is built: the base string, a space, then the search word.
     */
    String text;

    /**
     * The deal tapped last. The dialog button callback and openEvent read it after the tap handler
     * returns.
     */
    private Provider mProvider;
    /**
     * The footer inflated after an empty search, or null when none is attached. The null check
     * keeps repeated empty searches from adding a second footer.
     */
    View recommendation;

    /**
     * Holds the result of the last deleteEventWithTicket call. When that method gets a null list,
     * this earlier result is returned instead.
     */
    ArrayList<Provider> clearProviders;

    public static ProfileSearchProviderFragment newInstance() {
        return new ProfileSearchProviderFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_providers_search, container, false);
    }

    /**
     * Wires the touch, search, guide and cancel listeners. The root view is captured so the
     * callbacks can look up the footer label later.
     */
    @Override
    protected void initComponents(final View view) {
        mNewaresProviderList = (ListView) view.findViewById(R.id.list_view_found_providers);
        mNewaresProviderList.setOnItemClickListener(this);

        mTransparentContainer = (ImageView) view.findViewById(R.id.image_view_transparent_area);
        mCreateDiscount = (TextView) view.findViewById(R.id.createDiscount);

        mSearchField = (EditText) view.findViewById(R.id.edit_text_search_by);

        mSearchField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                hideTransparentField();
                // Returning false leaves the touch unconsumed, so the EditText still places the
                // cursor and takes focus as usual.
                return false;
            }
        });
        mSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action is handled. Other editor actions return false
                // and keep their default behaviour.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The typed text goes into the params as it is; toStringParams URL-encodes it once.
                    String word = textView.getText().toString();

                    LatLng latLng = LocationUtils.getInstance(getActivity()).getLocation();

                    // Search parameters are the typed word, a null second argument, and the device
                    // location from LocationUtils.
                    DealsSearchHolder params = new DealsSearchHolder(word, null, latLng);
                    // An anonymous TypeToken subclass keeps the generic List<Provider> type at
                    // runtime, so the Api can deserialize the response into providers.
                    Type mCollectionType = new TypeToken<List<Provider>>() {
                    }.getType();
                    Api.getInstance(getActivity()).getCollection(Request.Method.GET, "deals/search", params,
                            new Response.Listener<List<Provider>>() {
                                @Override
                                public void onResponse(List<Provider> providers) {
                                    // The response may arrive after the fragment is detached.
                                    // Without an activity, nothing is touched.
                                    if (providers != null && getActivity() != null) {
                                        mProviders = providers;
                                        // Search results are shown as they arrive, without the
                                        // event filtering that the nearest list gets.
                                        mNewaresProviderList.setAdapter(new NearestProviderAdapter(getActivity(), providers));

                                        // A row count of zero adds the footer. Its only row is
                                        // then at position 0, and 0 >= 0 sends a tap on it to
                                        // makeRecomendation.
                                        if (mProviders.size() == 0) {

                                            if (recommendation == null) {
                                                recommendation = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_recommendation, mNewaresProviderList, false);
                                                mNewaresProviderList.addFooterView(recommendation);
                                            }
                                            // The label is looked up again from the root view
                                            // after the footer is inflated, and it is only updated
                                            // if it is found.
                                            mCreateDiscount = (TextView) view.findViewById(R.id.createDiscount);
                                            if (mCreateDiscount != null) {
                                                text = "";
                                                mCreateDiscount.setText(R.string.profile_create_discount);
                                                text = (String) mCreateDiscount.getText();
                                                // For example, a base string "Add" and a search of
                                                // "pizza" give "Add pizza". The base is reset first
                                                // so words from earlier searches don't pile up.
                                                text = text + " " + mSearchField.getText();
                                                mCreateDiscount.setText(text);
                                            }
                                        }
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                }
                            }, mCollectionType);
                    // The keyboard is hidden and the action marked handled right away, before the
                    // request completes.
                    hideKeyboard();
                    handled = true;
                }
                return handled;
            }
        });

        // Guide overlay onClick handler
        view.findViewById(R.id.show_overlay_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProfileFragment.showGuideOverlay(getActivity(), true);
            }
        });

        // Cancel returns to the idle state: it resets the label, drops the footer, restores the
        // overlay and reloads the nearest deals.
        cancelSearch = (Button) view.findViewById(R.id.button_cancel_search_by_provider);
        cancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCreateDiscount == null){
                    mCreateDiscount = (TextView) view.findViewById(R.id.createDiscount);
                }
                if(mCreateDiscount != null){
                    mCreateDiscount.setText(R.string.profile_create_discount);
                }
                text = "";
                // Clearing the reference lets the next empty search inflate and attach a fresh
                // footer.
                mNewaresProviderList.removeFooterView(recommendation);
                recommendation = null;

                showTransparentField();
                loadNearestProviders();
            }
        });

    }

    /**
     * Does nothing once the fragment has lost its activity or is detached, since the system
     * service comes from the activity.
     */
    private void hideKeyboard() {
        if (getActivity() == null || isDetached()) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
        }
    }

    /**
     * Hides the keyboard at once, then restores the idle overlay 150 ms later. The delayed step
     * clears the text and focus and hides the cancel button.
     */
    private void showTransparentField() {
        if (mTransparentContainer == null || mSearchField == null) {
            return;
        }

        hideKeyboard();
        mTransparentContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                mTransparentContainer.setVisibility(View.VISIBLE);
                cancelSearch.setVisibility(View.GONE);
                mSearchField.setText("");
                mSearchField.clearComposingText();
                mSearchField.clearFocus();
            }
        }, 150);
    }

    /**
     * Switches to search mode by hiding the overlay and showing cancel. The keyboard is forced
     * open only when the field actually gains focus.
     */
    private void hideTransparentField() {
        if (mTransparentContainer != null && mSearchField != null) {
            mTransparentContainer.setVisibility(View.GONE);
            cancelSearch.setVisibility(View.VISIBLE);

            if (mSearchField.requestFocus()) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }
    }

    /**
     * Requests the deals nearest to the current location. LocationHolder is built with the
     * location and the flag true.
     */
    private void loadNearestProviders() {

        LatLng latLng = LocationUtils.getInstance(getActivity()).getLocation();

        Type mCollectionType = new TypeToken<List<Provider>>() {
        }.getType();
        Api.getInstance(getActivity()).getCollection(Request.Method.GET, "deals/nearest", new LocationHolder(latLng, true),
                new Response.Listener<List<Provider>>() {
                    @Override
                    public void onResponse(List<Provider> providers) {
                        if (providers != null && getActivity() != null) {

                            mProviders = providers;
                            // The adapter gets the filtered list, while mProviders keeps the list
                            // as received.
                            mNewaresProviderList.setAdapter(new NearestProviderAdapter(getActivity(), deleteEventWithTicket(providers)));

                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                    }
                }, mCollectionType);

    }

    /**
     * Populates the list with nearby deals when the base fragment asks for data.
     */
    @Override
    protected void initComponentsWithData() {
        loadNearestProviders();
    }

    /**
     * delete some events with tickets
     *
     * @param providers
     */

    private List<Provider> deleteEventWithTicket(List<Provider> providers) {
        // Non-event deals are kept first, in order, and their ids are recorded. Each event is then
        // appended only if its id is new. For example, [provider 5, event 5, event 7, event 7]
        // becomes [provider 5, event 7].
        if (providers != null) {
            Set<Long> ids = new HashSet<>();
            ArrayList<Provider> temp = new ArrayList<>();
            ArrayList<Provider> tempEvent = new ArrayList<>();
            clearProviders = new ArrayList<>();

            for (Provider item : providers) {
                if (!item.dealType.equals(DEAL_TYPE_EVENT))
                {
                    temp.add(item);
                    ids.add(item.getId());
                }else {
                    tempEvent.add(item);
                }
            }

            for (Provider event : tempEvent) {

                // Set.add returns false for an id already seen, which drops events matching a
                // non-event and also later events with the same id.
                if (ids.add(event.getId())) {
                    temp.add(event);
                }
            }

            clearProviders = temp;
        }
        // With a null input nothing is rebuilt, and the previous clearProviders is returned, which
        // is null before any successful call.
        return clearProviders;
    }

    /**
     * Posts the current search word and location to "recommendations". An empty word sends
     * nothing.
     */
    private void makeRecomendation() {

        // The word is read before the request, because showTransparentField later clears the field
        // while the callback still needs the word.
        final String word = mSearchField.getText().toString();

        if (!TextUtils.isEmpty(word)) {

            LatLng latLng = LocationUtils.getInstance(getActivity()).getLocation();

            Api.getInstance(getActivity()).getObject(
                    Request.Method.POST,
                    "recommendations",
                    new RecommendationHolder(word, latLng),
                    new Response.Listener<ReccomendationEntity>() {
                        @Override
                        public void onResponse(ReccomendationEntity response) {
                            if (response != null && getActivity() != null) {
                                Toast.makeText(getActivity(), response.message, Toast.LENGTH_SHORT).show();
                                // On success the server's message is shown, the search resets to
                                // idle, and the parent ProfileFragment is told which word was
                                // recommended.
                                showTransparentField();
                                ((ProfileFragment) getParentFragment()).checkProfileState(word);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The error body is expected as {"error":{"message":...}} or
                            // {"error":"..."}. Only that message is shown, and unparsable JSON is
                            // only logged.
                            if (getActivity() != null && error.networkResponse != null && error.networkResponse.data != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data));
                                    if (!jsonObject.isNull("error")) {
                                        JSONObject object = jsonObject.optJSONObject("error");
                                        if (object == null) {
                                            Toast.makeText(getActivity(), jsonObject.optString("error"), Toast.LENGTH_LONG).show();
                                        } else if (!object.isNull("message")) {
                                            Toast.makeText(getActivity(), object.getString("message"), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else if (getActivity() != null) {
                                // This runs when the error has no response body, for example when
                                // there is no network.
                                Toast.makeText(getActivity(), "Error while sending recommendation.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, ReccomendationEntity.class);
        }
    }

    /**
     * Positions past the list size are footer taps. Others are routed by the tapped item's
     * dealType.
     */
    @Override
    public void onItemClick(AdapterView<?> listView, final View itemView, final int position, long id) {
        if (mProviders != null) {
            if (position >= mProviders.size()) {
                makeRecomendation();
            } else {
                // The item is taken from the adapter rather than mProviders, so it matches the row
                // the user saw.
                mProvider = (Provider) listView.getAdapter().getItem(position);

                if (mProvider.dealType.equals(DEAL_TYPE_EVENT)) {
                    openEvent(mProvider);
                } else if (mProvider.dealType.equals(DEAL_TYPE_TICKET)) {
                    showTicket(mProvider);
                } else if (mProvider.dealType.equals(DEAL_TYPE_INSTITUTION) || mProvider.dealType.equals(DEAL_TYPE_PROVIDER))
                {
                    // A provider or institution that carries a url goes straight to the QR
                    // overlay, after the parent is told the search is hiding.
                    if (mProvider.url != null) {
                        // Notify parent fragment that we're hiding
                        if (getParentFragment() instanceof OnSearchHideListener){
                            ((OnSearchHideListener) getParentFragment()).onHide(mProvider.name);
                        }

                        // The QR URL is stored in the application-wide PrirebexApplication.QRCode
                        // before the overlay is shown.
                        PrirebexApplication.QRCode = mProvider.url;

                        Uri URI = Uri.parse(mProvider.url);
                        GuideOverlayQRCode.showQRCode(getActivity(), GuideOverlayQRCode.class.getName(), URI, R.layout.qr_code_overlay);
                    }else {
                        Log.v(TAG, "Url is absent");
                        // Without a url, the deal needs a non-zero id to be used. Otherwise the
                        // "can't use it" toast is shown.
                        if (mProvider != null && mProvider.id != 0)
                        {
                            LatLng userLoc = LocationUtils.getInstance(getActivity()).getLocation();
                            // Compares the user's location with the provider's stored latitude and
                            // longitude.
                            float dist = LocationUtils.distanceBetween(userLoc, new LatLng(mProvider.latitude, mProvider.longitude));
                            Log.d("Acme", "Distance to provider: " + dist);
                            // Usage is posted only within PROVIDER_DISCOUT_OPEN_DISTANCE metres of the
                            // user. A farther provider gets the walk dialog, and a farther institution
                            // only notifies the parent.
                            if (dist <= PrirebexApplication.Constants.PROVIDER_DISCOUT_OPEN_DISTANCE)
                            {
                                // Posts a usage of this provider's id with the discount type. The
                                // response is read as a plain string.
                                Api.getInstance(getActivity()).getObject(
                                        Request.Method.POST,
                                        "study_id_usages",
                                        new UsageHolder(mProvider.id, null, PrirebexApplication.Constants.DISCOUNT_TYPE),
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                // On success the search resets and the parent
                                                // rechecks the profile state with the provider's
                                                // name.
                                                ProfileSearchProviderFragment.this.showTransparentField();
                                                ((ProfileFragment) getParentFragment()).checkProfileState(mProvider.name);
                                            }
                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // This is the same error-body handling as the
                                                // recommendation request. Without a readable body, a
                                                // generic error toast is shown while the fragment is
                                                // still attached.
                                                if (getActivity() != null && error.networkResponse != null && error.networkResponse.data != null) {
                                                    try {
                                                        JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data));
                                                        if (!jsonObject.isNull("error")) {
                                                            JSONObject object = jsonObject.optJSONObject("error");
                                                            if (object == null) {
                                                                Toast.makeText(getActivity(), jsonObject.optString("error"), Toast.LENGTH_LONG).show();
                                                            } else if (!object.isNull("message")) {
                                                                Toast.makeText(getActivity(), object.getString("message"), Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                } else if (getActivity() != null) {
                                                    Toast.makeText(getActivity(), getActivity().getText(R.string.error_we_cant_use_it), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }, String.class);

                                if (!TextUtils.isEmpty(mProvider.url)) {
                                    getFragmentManager().beginTransaction().hide(this).commit();

                                    Uri URI = Uri.parse(mProvider.url);
                                    GuideOverlayQRCode.showQRCode(getActivity(), GuideOverlayQRCode.class.getName(), URI, R.layout.qr_code_overlay);
                                } else {
                                    if (getParentFragment() instanceof OnSearchHideListener){
                                        ((OnSearchHideListener) getParentFragment()).onHide(mProvider.name);
                                    }
                                }
                                getFragmentManager().beginTransaction().hide(this);
                            } else if (mProvider.dealType.equals(DEAL_TYPE_PROVIDER))
                            {
                                // The walk dialog message is formatted with the provider's name
                                // and address, and it has two buttons.
                                String title = getString(R.string.time_for_walk_dialog_title);
                                String message = String.format(getString(R.string.time_for_walk_dialog_message), mProvider.name, mProvider.address);
                                String negativeBtnText = getString(R.string.time_for_walk_dialog_negative_button);
                                String positiveBtnText = getString(R.string.time_for_walk_dialog_positive_button);

                                NotificationDialog dialog = NotificationDialog.newInstance(title,
                                        message,
                                        NotificationDialog.DialogType.TYPE_TWO_BUTTON,
                                        new String[]{negativeBtnText, positiveBtnText});
                                // Setting this fragment as the target lets the dialog report
                                // button taps to onNotificationButtonClick.
                                dialog.setTargetFragment(this, 0);
                                dialog.show(getChildFragmentManager(), NotificationDialog.class.getName());
                            } else {
                                if (getParentFragment() instanceof OnSearchHideListener){
                                    ((OnSearchHideListener) getParentFragment()).onHide(mProvider.name);
                                }
                            }
                        }else {
                            // This shows when the tapped item has neither a url nor a usable id.
                            Toast.makeText(getActivity(), getActivity().getText(R.string.error_we_cant_use_it), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the notification_btn_3 view id opens the map, centred on the last tapped provider.
     * Every other button just closes the dialog path with no action.
     */
    @Override
    public void onNotificationButtonClick(int buttonPosition, int viewId) {
        switch (viewId) {
            case R.id.notification_btn_3:
                MapActivity.startMapActivity(getActivity(), mProvider);
                break;
        }
    }

    /**
     * Opens the event url in whatever app handles ACTION_VIEW. If no such app exists, the stack
     * trace is printed and nothing is shown to the user.
     */
    public void openEvent(Provider event) {
        if (!TextUtils.isEmpty(mProvider.url)) {
            Uri URL = Uri.parse(event.url);
            if (!URL.toString().startsWith("http://") && !URL.toString().startsWith("https://")) {
                URL = Uri.parse("http://" + URL.toString());
            }

            Intent myBrowser = new Intent(Intent.ACTION_VIEW, URL);
            try {
                startActivity(myBrowser);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The parent is told the search is hiding even if the ticket has no url. The QR overlay opens
     * only when a url exists.
     */
    public void showTicket(Provider ticket) {
        if (getParentFragment() instanceof OnSearchHideListener){
            ((OnSearchHideListener) getParentFragment()).onHide(ticket.name);
        }

        // Callers pass mProvider as the argument, so this check and ticket.url refer to the same
        // provider.
        if (!TextUtils.isEmpty(mProvider.url)) {

            // The QR url is saved in the application-wide PrirebexApplication.QRCode before the
            // overlay opens.
            PrirebexApplication.QRCode = mProvider.url;
            Uri URI = Uri.parse(ticket.url);
            GuideOverlayQRCode.showQRCode(getActivity(), GuideOverlayQRCode.class.getName(), URI, R.layout.qr_code_overlay);
        }
    }

    /**
     * Implemented by a parent fragment that wants the name of the chosen item when this search
     * gives way to another view.
     */
    public interface OnSearchHideListener {
        void onHide(String name);
    }
}
