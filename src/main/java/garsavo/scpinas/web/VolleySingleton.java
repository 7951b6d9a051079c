/*
 * Lazily creates one Volley RequestQueue on the first getInstance call and returns the same holder
 * after that. The synchronized getter stops two threads from building two queues. Only the
 * application context is kept, so later context arguments are ignored.
 */
package garsavo.scpinas.web;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One request queue for the application.
 */
public class VolleySingleton {

    private static VolleySingleton instance = null;
    private final RequestQueue requestQueue;

    private VolleySingleton(Context context) {
        requestQueue = Volley.newRequestQueue(context);
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new VolleySingleton(context.getApplicationContext());
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
