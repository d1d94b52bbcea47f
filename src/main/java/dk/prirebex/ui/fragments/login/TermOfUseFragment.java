/*
 * Shows the terms and conditions fetched from the static_pages endpoint, with the title as plain
 * text and the body rendered from HTML. While the page is shown, it turns on the action bar's up
 * arrow and treats the home item as back; onDestroyView turns the arrow off again to match
 * PreLoginFragment. The request callbacks write into the views found by initComponents, so those
 * views must be set before a reply arrives. The progress bar is hidden on either outcome.
 */
package dk.prirebex.ui.fragments.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import dk.prirebex.R;
import dk.prirebex.api.Api;
import dk.prirebex.api.entities.response.StaticContent;
import dk.prirebex.ui.fragments.BaseFragment;
import dk.prirebex.ui.utils.GoogleAnalyticsUtils;

public class TermOfUseFragment extends BaseFragment {

    private Api mApi;

    private TextView mTitle;

    private TextView mContent;

    private ProgressBar mProgress;

    public static TermOfUseFragment newInstance() {
        return new TermOfUseFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLoginActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Required for onOptionsItemSelected to receive the up arrow's home item.
        setHasOptionsMenu(true);

        mApi = Api.getInstance(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalyticsUtils.screen(getActivity(), "TermsPage_android");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_terms_of_use, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like the system back key; the item is still passed on to super
                // afterwards.
                getLoginActivity().onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with onCreate, so the up arrow is gone again once this page's view is destroyed.
        getLoginActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    protected void initComponents(View view) {
        /** Header */
        mTitle = (TextView) view.findViewById(R.id.terms_of_use_terms_title);
        mContent = (TextView) view.findViewById(R.id.terms_of_use_terms_text);
        mProgress = (ProgressBar) view.findViewById(R.id.terms_of_use_progress);
    }

    @Override
    protected void initComponentsWithData() {
        // GET with no request body; the reply is parsed as StaticContent.
        mApi.getObject(Request.Method.GET, "static_pages/terms_and_conditions", null, new Response.Listener<StaticContent>() {
            @Override
            public void onResponse(StaticContent response) {
                // Progress is hidden before the null and detach checks, so it goes away even when
                // nothing is displayed.
                mProgress.setVisibility(View.GONE);
                if (response != null && getActivity() != null) {
                    mTitle.setText(response.title);
                    // The body is delivered as HTML
                    mContent.setText(Html.fromHtml(response.body));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The raw error body is toasted exactly as the server sent it, whether plain text
                // or JSON; without a response, nothing is shown.
                if (getActivity() != null && error != null && error.networkResponse != null && error.networkResponse.data.length > 0) {
                    Toast.makeText(getActivity(), new String(error.networkResponse.data), Toast.LENGTH_SHORT).show();
                }
                mProgress.setVisibility(View.GONE);
            }
        }, StaticContent.class);
    }
}
