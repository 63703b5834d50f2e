package com.fenvaza.mallcomm.tasks;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * This class manages all request queueing.
 * Use a single instance of this queue to queue up and handle all requests throughout the
 * application.
 */
public class RequestManager {

    // The singleton instance of the RequestManager
    private static RequestManager instance;

    // The application context that was passed
    private static Context appContext;

    // The core command queue for the manager
    private RequestQueue requestQueue;

    private RequestManager(Context context) {

        // appContext is static and set only through getInstance, which passes the application
        // context, so no activity is kept alive.
        appContext = context;
        requestQueue = getRequestQueue();
    }

    // Ensure that only one instance is ever created for the lifespan of the app
    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            // use the application context, PERIOD.
            instance = new RequestManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Add a generic request to the queue.
     * @param request Request object to be added.
     * @param <T> Type param for request
     */
    public <T> Request<T> addToRequestQueue(Request<T> request) {
        // The same request is returned so the caller can keep it, for example to cancel it.
        getRequestQueue().add(request);
        return request;
    }

    /** Return the queue we want to use everywhere else in the application
     * @return RequestQueue configured for this app
     */
    public RequestQueue getRequestQueue() {
        // The queue is normally created in the constructor already; this lazy path is not
        // synchronized.
        if (requestQueue == null) {
            // uses application context to ensure reference exists for the life of the app
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return requestQueue;
    }
}
