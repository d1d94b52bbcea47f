/*
 * Shows a list of quick deals and opens a provider's details when a row is tapped. When data is
 * initialised, it requests the "quick_deals" collection with the current location, and the reply
 * becomes a StudyDealsAdapter on the list view. A tap looks up the deal's provider through either
 * the online or the regular providers path. On success, it stacks DiscountProviderDetailsFragment
 * in this fragment's own child container. Both requests show a progress indicator first and hide
 * it in every callback, and each success callback stops there once the fragment has no activity;
 * when the view is destroyed, the adapter's countdown timers are cancelled.
 */
package dk.prirebex.ui.fragments.main.studydeals;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.reflect.TypeToken;

import dk.prirebex.R;
import dk.prirebex.api.Api;
import dk.prirebex.api.entities.request.EmptyRequestParams;
import dk.prirebex.api.entities.request.StudyDealHolder;
import dk.prirebex.api.entities.response.Provider;
import dk.prirebex.api.entities.response.QuickDeal;
import dk.prirebex.ui.fragments.BaseFragment;
import dk.prirebex.ui.fragments.main.discounts.DiscountProviderDetailsFragment;
import dk.prirebex.ui.fragments.main.studydeals.adapters.StudyDealsAdapter;
import dk.prirebex.ui.utils.LocationUtils;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StudyDealsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private Api mApi;
	private ListView mDealsList;
	/**
	 * Set only after a non-empty list arrives while attached; it stays null otherwise, which is
	 * why onDestroyView checks it.
	 */
	private StudyDealsAdapter mAdapter;
	
	
	public static StudyDealsFragment newInstance() {
		return new StudyDealsFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mApi = Api.getInstance(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_study_deals, container, false);
	}
	
	@Override
	protected void initComponents(View view) {
		mDealsList = (ListView) view.findViewById(R.id.study_deals_list_view);
		mDealsList.setOnItemClickListener(this);
	}

	@Override
	protected void initComponentsWithData() {
		showProgress(getString(R.string.progress_loading_data));
		
		LatLng latLng = LocationUtils.getInstance(getActivity()).getLocation();
		
		// Gson needs the generic element type at runtime, so the anonymous TypeToken subclass
		// captures List<QuickDeal> for parsing the collection.
		final Type mCollectionType = new TypeToken<List<QuickDeal>>() {}.getType();
		mApi.getCollection(Request.Method.GET, "quick_deals", new StudyDealHolder(latLng), new Response.Listener<List<QuickDeal>>() {
			@Override
			public void onResponse(List<QuickDeal> deals) {
				
				hideProgress();
				
				// Progress is hidden first, so an empty reply or a detached fragment never leaves
				// the indicator showing; a null or empty list leaves the list view without an
				// adapter.
				if (deals == null || deals.size() <= 0) return;
				if (getActivity() == null) return;
				
				mAdapter = new StudyDealsAdapter(getActivity(), deals);
				
				mDealsList.setAdapter(mAdapter);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideProgress();							
			}
		}, mCollectionType);		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		showProgress(getString(R.string.progress_loading_data));
		
		QuickDeal item = ((QuickDeal) parent.getAdapter().getItem(position));
		
		String path;
		// Online providers use a separate path: providerId 42 gives "online_providers/42" when
		// isProviderOnline is set, otherwise "providers/42".
		if (item.isProviderOnline) {
			path = String.format("online_providers/%s", item.providerId);
		} else {
			path = String.format("providers/%s", item.providerId);
		}
		
		Api.getInstance(getActivity()).getObject(Request.Method.GET, path, new EmptyRequestParams(), new Response.Listener<Provider>() {
			@Override
			public void onResponse(Provider provider) {
				hideProgress();
				
				// A null provider or a detached fragment ends here, with progress already hidden,
				// so nothing is pushed.
				if (provider == null) return;
				if (getActivity() == null) return;
				addFragmetn(DiscountProviderDetailsFragment.newInstance(provider), true);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				
				NetworkResponse response = error.networkResponse;
				
				// Only an error body shaped like {"error":{"message":...}} or {"error":"..."}
				// produces a toast. Any other failure just hides the progress.
				if (getActivity() != null && response != null && response.data != null) {
					try {
						JSONObject jsonObject = new JSONObject(new String(response.data));
						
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
				
				// Runs after any toast and also when the body is missing or is not JSON, so every
				// error path clears the progress.
				hideProgress();				
			}
		}, Provider.class);
		
	}
	
	/**
	 * The rows' countdowns would otherwise tick on, holding the list's views, after it is gone.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mAdapter != null) {
			mAdapter.cancelAllTimers();
		}
	}
	
	public void popBackStack() {
		// Pops the top entry right away from the child manager that addFragmetn pushes onto.
		getChildFragmentManager().popBackStackImmediate();
	}
	
	/**
	 * Adds the fragment over the list inside study_deals_container, tagged with its class name,
	 * and uses the same name for its back stack entry when addToBackStack is true.
	 * commitAllowingStateLoss lets the commit go through even after the activity state is saved,
	 * though the transaction may then be lost on restore.
	 */
	public void addFragmetn(Fragment fragment, boolean addToBackStack) {
		FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
		fragmentTransaction.add(R.id.study_deals_container, fragment, fragment.getClass().getName());
		if (addToBackStack) {
			fragmentTransaction.addToBackStack(fragment.getClass().getName());		
		}
		fragmentTransaction.commitAllowingStateLoss();
	}
}
