/*
 * Keeps a single Volley request queue for the whole process and feeds it BaseRequest objects. The
 * first getInstance call builds the queue from the application context, so the Activity passed in
 * is never held. getObject parses the answer into one class and getCollection into a generic Type
 * such as a list. Both turn caching off before queueing, and Volley calls the listener or error
 * listener with the outcome.
 */
package dk.prirebex.api;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;

import dk.prirebex.api.entities.request.RequestParams;

import java.lang.reflect.Type;

/**
 * The app's one Volley queue, on the application context. Method numbers are Volley's.
 * Requests skip Volley's cache: all of them share one cache key (method and base URL), and Volley
 * holds each request back until the one before it with that key is answered.
 */
public class Api {
    private static Api sInstance;

    private final RequestQueue mQueue;

    private Api(Context context) {
        mQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * synchronized so two threads arriving first at once cannot build two queues; later calls
     * ignore the context they pass.
     */
    public static synchronized Api getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Api(context);
        }
        return sInstance;
    }

    public <T> void getObject(int method, String path, RequestParams params, Response.Listener<T> listener,
                              Response.ErrorListener errorListener, Class<?> cls) {
        mQueue.add(new BaseRequest<T>(method, path, params, listener, errorListener, cls).setShouldCache(false));
    }

    public <T> void getCollection(int method, String path, RequestParams params, Response.Listener<T> listener,
                                  Response.ErrorListener errorListener, Type type) {
        mQueue.add(new BaseRequest<T>(method, path, params, listener, errorListener, type).setShouldCache(false));
    }
}
