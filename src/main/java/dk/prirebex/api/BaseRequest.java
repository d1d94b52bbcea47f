/*
 * Runs every API call as a Volley request against one base URL. The constructor fixes the HTTP
 * method, the endpoint path and optional RequestParams. Volley then asks this class for the URL,
 * headers, body and content type, and later hands the raw reply back for parsing. The stored token
 * travels differently per method: POST and DELETE append it as a query parameter, PUT sends it in
 * a header, and GET carries whatever the params write into the query string. A 200 reply is parsed
 * as JSON, mapped with Gson to either a Class or a generic Type, and passed to the listener.
 */
package dk.prirebex.api;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import dk.prirebex.api.entities.request.RequestParams;
import dk.prirebex.api.exception.JsonPrirebexRemoteException;
import dk.prirebex.application.PrirebexApplication;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class BaseRequest<T> extends Request<T> {
	private static final String TAG = BaseRequest.class.getSimpleName();
	
	private static final String PROTOCOL_CHARSET = "utf-8";
	
	/**
	 * Resolved once at class load from the prirebex.api.url system property, falling back to the
	 * built-in host; every endpoint path is appended to it.
	 */
	public static final String BASE_URL = System.getProperty("prirebex.api.url", "https://www.api-host.example/api/v2/");
	
	/**
	 * The status code that parseNetworkResponse turns into a dedicated authorization error.
	 */
	private static final class Error {
		public static final int ERROR_NOT_AUTHORIZE = 401;
	}
	
	/**
	 * Only Danish is passed through to the server; any other device language is reported as the
	 * default code.
	 */
	private static final class Language {
	    public static final String LOCALE_CODE_DEFAULT = "en";
	    public static final String LOCALE_CODE_DA = "da";
	    
	    public static final class Header {
	    	public static final String LANGUAGE_HEADER = "Language";
	    }
	}
	
    /**
     * Exactly one of mClass and mType drives Gson mapping: the Class-based constructors leave
     * mType null, while the Type-based ones pass a null class and then set mType.
     */
    private final Class<?> mClass;
    protected Gson mGson = new Gson();
    private Response.Listener<T> mListener;
    private String mMethod;
    private RequestParams mParams;
    /**
     * Kept here as well as in the superclass so that getUrl, getHeaders, getBody and
     * getBodyContentType can switch on the Volley Method constant.
     */
    private int mRequestMethod;
    private Type mType;

    /**
     * The superclass receives only BASE_URL; getUrl rebuilds the real address on every call from
     * mMethod and mParams.
     */
    public BaseRequest(int requestMethod, String method, RequestParams params, Response.Listener<T> listener, Response.ErrorListener errorListener, Class<?> cls) {
        super(requestMethod, BASE_URL, errorListener);
        mListener = listener;
        mMethod = method;
        mParams = params;
        mClass = cls;
        mRequestMethod = requestMethod;
    }
    
    public BaseRequest(int requestMethod, String method, Response.Listener<T> listener, Response.ErrorListener errorListener, Class<?> cls) {
    	this(requestMethod, method, null, listener, errorListener, cls);
    }
    
    /**
     * Used for generic results such as lists, where a Class cannot carry the element type; params
     * stay null, so a GET built this way has no query string.
     */
    public BaseRequest(int requestMethod, String method, Response.Listener<T> listener, Response.ErrorListener errorListener, Type type) {
    	this(requestMethod, method, null, listener, errorListener, null);
    	mType = type;
    }
    
    public BaseRequest(int requestMethod, String method, RequestParams params, Response.Listener<T> listener, Response.ErrorListener errorListener, Type type) {    	
    	this(requestMethod, method, params, listener, errorListener, null);
    	mType = type;
    }
    
    @SuppressWarnings("unchecked")
	@Override
    public Response<T> parseNetworkResponse(NetworkResponse response) {
    	String responseData = null;
		try {
			// The raw bytes are always decoded as UTF-8, whatever charset the response headers
			// name.
			responseData = new String(response.data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	
    	JsonParser parser = new JsonParser();
        // Parses into a generic tree first so the reply can be logged before it is mapped to the
        // target type.
        JsonElement resp = parser.parse(new StringReader(responseData));
        Log.v(TAG, "Response = " + resp);
        
        Response result = null;
        if (response.statusCode == 200) {
        	if (resp == null) {
        		VolleyError volleyError = new JsonPrirebexRemoteException("Unknown error. Server not response");
        		result = Response.error(volleyError);
            } else {
                // A non-null mClass takes precedence; otherwise the Type given to the Type-based
                // constructors is used, and the current cache entry is attached to the success
                // response.
                if (mClass != null) {
                    result = Response.success((T) mGson.fromJson(resp.toString(), mClass), getCacheEntry());
                } else {
                    result = Response.success((T) mGson.fromJson(resp.toString(), mType), getCacheEntry());
                }
            }
        } else {
        	VolleyError volleyError = null; 
        	
            // Only 401 gets a specific JsonPrirebexRemoteException, which carries the code and a
            // user-facing message.
            switch (response.statusCode) {
                case Error.ERROR_NOT_AUTHORIZE:
                    volleyError = new JsonPrirebexRemoteException(Error.ERROR_NOT_AUTHORIZE, "User not authorized", "Conbination login / password is not valid. Please try again.");
                    break;
            }
            
            result = Response.error(volleyError);
        }
        
        return result;
    }

    @Override
    protected void deliverResponse(T response) {
        // Receives the value produced by parseNetworkResponse and forwards it unchanged to the
        // listener given at construction.
        mListener.onResponse(response);
    }
    
    @Override
    public void deliverError(VolleyError error) {
    	super.deliverError(error);
    }
    
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
    	// The language comes from the application's current configuration, not from anything
    	// passed to the request.
    	Resources res = PrirebexApplication.get().getResources();
        res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        String localeCode = conf.locale.getLanguage();
        
        // Any code not containing "da" becomes "en": for example "de" is sent as "en", "da" stays
        // "da", and a null code is sent unchanged.
        if (localeCode != null && !localeCode.contains(Language.LOCALE_CODE_DA)) {
        	localeCode = Language.LOCALE_CODE_DEFAULT;
        }
    	
    	Map<String, String> headers = new HashMap<String, String>();
    	headers.put(Language.Header.LANGUAGE_HEADER, localeCode);
    	
    	// PUT is the only method that carries the stored token in the X-AUTH-TOKEN header rather
    	// than in the URL.
    	if (mRequestMethod == Method.PUT) {
    		headers.put("X-AUTH-TOKEN", TokenHolder.getToken());
    	}
    	return headers;
    }
    
    @Override
    public String getUrl() {
    	String url = null;
    	switch (mRequestMethod) {
	    	case Method.GET:
	    		// For GET the params serialize themselves into a query string starting with ? or
	    		// &, so the path "deals" with lat 55.0 and lng 12.5 gives BASE_URL +
	    		// "deals?lat=55.0&lng=12.5", plus any other public fields.
	    		if (mParams != null) {
	    			url = BASE_URL + mMethod;
	    			url += mParams.toStringParams();
	    		} else {
	    			url = BASE_URL + mMethod;
	    		}
	    		break;
	    	case Method.POST:
	    	case Method.DELETE:
	    		// TokenHolder returns an empty string when no token is stored, and then no
	    		// auth_token is added; otherwise it is appended after ?, so the path is expected
	    		// to hold no query of its own.
	    		String token = TokenHolder.getToken().isEmpty() ? "": "?auth_token=" + TokenHolder.getToken();
	    		url = BASE_URL + mMethod + token;
	    		break;
	    	default:
	    		// PUT and every other method use the bare path; PUT sends its token in a header
	    		// instead.
	    		url = BASE_URL + mMethod;
	    		break;
    	}
    	
    	return url;
    }
    
    @Override
    public byte[] getBody() throws AuthFailureError {
    	byte[] body = null;
    	
    	switch (mRequestMethod) {
    		case Method.GET:
    			// GET falls back to Volley's default body.
    			body = super.getBody();
    			break;
    		case Method.POST:
    		case Method.PUT: {
    	        try {
    	            // POST and PUT send the params as the JSON object from toParams, encoded in
    	            // UTF-8; without params the body is null.
    	            body = mParams == null ? null : mParams.toParams().getBytes(PROTOCOL_CHARSET);
    	        } catch (UnsupportedEncodingException uee) {
    	            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
    	                    mParams.toParams(), PROTOCOL_CHARSET);
    	            body = super.getBody();
    	        }
    		}
			break;
			default:
				body = super.getBody();
				break;
    	}
    	
        return body;
    }
    
    @Override
    public String getBodyContentType() {
    	String contentType = null;
    	switch (mRequestMethod) {
    	case Method.GET:
    		contentType = "application/x-www-form-urlencoded" + "; charset=" + getParamsEncoding();
    		break;
    	// Matches getBody: JSON for POST and PUT, form encoding for everything else.
    	case Method.POST:
    	case Method.PUT:
    		contentType = "application/json" + "; charset=" + getParamsEncoding();
			break;
		default:
			contentType = "application/x-www-form-urlencoded" + "; charset=" + getParamsEncoding();
			break;
    	}
    	
        return contentType;
    }
}
