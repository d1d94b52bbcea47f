/*
 * Loads the verification page in a WebView, adding the saved token as auth_token when there is
 * one. After each page load it looks for an auth_token cookie; when it finds one it saves the
 * token, clears the profile held by MainFragmentActivity and has ProfileParentFragment replace
 * this screen with ProfileFragment. A file field on the page opens an image picker on the
 * activity, and the WebView's pending callback waits in a field until onActivityResult answers it.
 */
package dk.prirebex.ui.fragments.main.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dk.prirebex.R;
import dk.prirebex.api.BaseRequest;
import dk.prirebex.api.TokenHolder;
import dk.prirebex.ui.fragments.BaseFragment;
import dk.prirebex.ui.utils.CookieUtils;

/**
 * The API's student verification page. Its file field picks an image through the activity
 * (request code 26, handed back by ProfileParentFragment); the auth_token cookie the page sets
 * logs the user in and brings the ID card back.
 */
public class ProfileVerificationFragment extends BaseFragment {
    /**
     * Must be the same 26 that MainFragmentActivity forwards, or the picked file never reaches the
     * page.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 26;

    private WebView mWebView;
    /**
     * The page's pending file request on newer WebViews; only one is kept at a time.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private ValueCallback<Uri> mUploadMessage;

    public static ProfileVerificationFragment newInstane() {
        return new ProfileVerificationFragment();
    }

    public static void clearCookies() {
        // Removes every cookie the WebView holds, not only this page's, auth_token included.
        CookieManager.getInstance().removeAllCookie();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_verification, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initComponents(View view) {
        mWebView = (WebView) view.findViewById(R.id.profile_verification_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Takes the cookie string the WebView holds for the finished page's url and picks
                // out the auth_token value.
                String token = CookieUtils.getCookie(CookieManager.getInstance().getCookie(url), "auth_token");
                // getActivity is null once the fragment is detached, and then the cookie is left
                // alone.
                if (!TextUtils.isEmpty(token) && getActivity() != null) {
                    TokenHolder.saveToken(token);
                    getMainActivity().setProfile(null);
                    ProfileParentFragment parent = (ProfileParentFragment) getParentFragment();
                    // Pops the verification screen first, then has ProfileParentFragment show
                    // ProfileFragment through changeFragmetn.
                    parent.popBackStack();
                    parent.changeFragmetn(ProfileFragment.newInstance(), false);
                }
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A request left open earlier is answered with null, so the page's earlier file
                // input is closed before the new callback is kept.
                if (mFilePathCallback != null) mFilePathCallback.onReceiveValue(null);
                mFilePathCallback = filePathCallback;
                chooseImage();
                // Returning true means this fragment has taken the request and must call
                // filePathCallback once.
                return true;
            }

            // Called instead by the WebView of Android 4.1 to 4.4
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                chooseImage();
            }
        });
    }

    @Override
    protected void initComponentsWithData() {
        String token = TokenHolder.getToken();
        // With a token the url ends in verification?auth_token= followed by the token; without one
        // the bare verification page is loaded.
        mWebView.loadUrl(BaseRequest.BASE_URL + "verification" + (TextUtils.isEmpty(token) ? "" : "?auth_token=" + token));
    }

    private void chooseImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        // Started on the activity, so the result lands in MainFragmentActivity and reaches this
        // fragment only by way of ProfileParentFragment.
        getActivity().startActivityForResult(Intent.createChooser(intent, getString(R.string.crop_image_pick)), FILE_CHOOSER_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, a failed pick and an intent without data all become null.
        Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
        // Only a real pick marks the document as uploaded in TokenHolder.
        if (result != null) TokenHolder.saveIsDocumentUploaded(true);
        // The page waits for an answer, null when nothing was picked
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(result == null ? null : new Uri[]{result});
            // Cleared so a later result cannot answer the same callback a second time.
            mFilePathCallback = null;
        }
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }
}
