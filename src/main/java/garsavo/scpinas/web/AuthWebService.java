/*
 * Builds a Volley POST for sign-in. The JSON body holds either username and password or, when the
 * password is null, only an email field, and the API key goes in the X-API-KEY header. The service
 * passes itself as both the response and the error listener, so the answer is handled by the
 * WebService base, which getRequest resets first. The caller must queue the returned request
 * itself.
 */
package garsavo.scpinas.web;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the device sign-in: user name and password, or only the Microsoft e-mail when the password
 * is null. The API key travels in the X-API-KEY header.
 */
public class AuthWebService extends WebService {

    public AuthWebService(String url, String apiKey) {
        setServerUrl(url);
        setApiKey(apiKey);
    }

    public Request<?> getRequest(String username, String password) {
        resetErrors();
        JSONObject body = new JSONObject();
        try {
            if (password == null) {
                body.put("email", username);
            } else {
                body.put("username", username);
                body.put("password", password);
            }
        } catch (JSONException e) {
            // A failed put is only logged, and the request is still built with whatever fields
            // were added.
            Log.e("AuthWebService", "getRequest: " + e.getMessage());
        }

        // Copied into a final local so the anonymous getHeaders can use it; the key is fixed when
        // the request is built.
        final String apiKey = getApiKey();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, getServerUrl(), body, this, this) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-API-KEY", apiKey);
                return headers;
            }
        };
        request.setShouldCache(false);
        // A retry count of zero sends the sign-in POST once, so it fails after the timeout instead
        // of being repeated.
        request.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return request;
    }
}
