/*
 * Hosts the discount screens in a child fragment container. On first view creation it shows
 * DiscountsAllDealsFragment. When created with a provider URL, it also fetches that provider and
 * opens its details on top. Children call changeFragmetn to replace the visible screen, or
 * addFragmetn to stack a screen over it. Both use the fragment's class name as its tag and
 * back-stack name and commit even after state has been saved.
 */
package dk.prirebex.ui.fragments.main.discounts;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import dk.prirebex.R;
import dk.prirebex.api.Api;
import dk.prirebex.api.entities.request.EmptyRequestParams;
import dk.prirebex.api.entities.response.Provider;
import dk.prirebex.ui.fragments.BaseFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscountsParentFragment extends BaseFragment {
	public static final String PROVIDER_URL = "providerUrl";
	/**
	 * Stays null when the fragment was created without the argument.
	 */
	private String providerUrl;
	
	
	
	public static DiscountsParentFragment newInstance(String providerUrl) {
		DiscountsParentFragment fragment = new DiscountsParentFragment();
		Bundle bundle = new Bundle();
		bundle.putString(PROVIDER_URL, providerUrl);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null && getArguments().containsKey(PROVIDER_URL)) {
			providerUrl = getArguments().getString(PROVIDER_URL);
		}
	}
	
	
	@Override
	public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_discounts_parent, container, false);
	}
	
	@Override
	public void onViewCreated (View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// savedInstanceState is null only on first creation. On recreation the child manager
		// restores its own fragments, so adding the list again would duplicate it.
		if (savedInstanceState == null) {
			// This first transaction is also on the back stack, so popping it leaves the container
			// empty.
			changeFragmetn(DiscountsAllDealsFragment.newInstance(), true);
		}
		// The provider URL comes from the arguments. After recreation the child fragment manager
		// restores the details it opened, so they are requested only the first time.
		if (providerUrl != null && savedInstanceState == null) {
			setProvider(providerUrl);
		}
	}
	
	@Override
	protected void initComponents(View view) {
	
	}
	
	@Override
	protected void initComponentsWithData() {
	}
	
	/**
	 * Fetches the provider at the given path and stacks its details fragment over the current
	 * child. Progress is hidden on both success and error.
	 */
	public void setProvider(String providerUrl) {
		showProgress(getString(R.string.progress_loading_data));
		// providerUrl is used as the request path as given. Errors show the server's "message"
		// field when present, or its "error" text when that is plain text.
		Api.getInstance(getActivity()).getObject(Request.Method.GET, providerUrl, new EmptyRequestParams(),
				new Response.Listener<Provider>() {
					@Override
					public void onResponse( Provider provider) {
						hideProgress();
						if (provider != null && getActivity() != null) {
							addFragmetn(DiscountProviderDetailsFragment.newInstance(provider), true);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (getActivity() != null && error.networkResponse != null
								&& error.networkResponse.data != null) {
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
							}
						}
						hideProgress();
					}
				}, Provider.class);
	}
	
	/**
	 * Replace removes whatever is in the container. With addToBackStack, back brings the previous
	 * fragment back. Because commitAllowingStateLoss is used, a commit made after state is saved
	 * can be lost on restore.
	 */
	public void changeFragmetn(final Fragment fragmetn,final boolean addToBackStack) {
			FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.discount_fragmetn_main_container, fragmetn, fragmetn.getClass().getName());
			if (addToBackStack) {
				fragmentTransaction.addToBackStack(fragmetn.getClass().getName());
			}
			fragmentTransaction.commitAllowingStateLoss();
	}
	/**
	 * Add keeps the current child underneath, so both views sit in the container until this one is
	 * popped.
	 */
	public void addFragmetn(final Fragment fragmetn,final boolean addToBackStack) {
			FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.discount_fragmetn_main_container, fragmetn, fragmetn.getClass().getName());
			if (addToBackStack) {
				fragmentTransaction.addToBackStack(fragmetn.getClass().getName());
			}
			fragmentTransaction.commitAllowingStateLoss();
	}
	public void  popBackStack() {
		// popBackStackImmediate runs at once. The guard skips it while detached or without an
		// activity.
		if (getActivity() != null && !isDetached()) {
			getChildFragmentManager().popBackStackImmediate();
		}
	}
}
