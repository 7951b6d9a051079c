/*
 * Builds authenticated GET requests. Each call clears earlier errors, stores the url and token on
 * the WebService base, and returns a request that sends "Bearer <token>" in the Authorization
 * header, with this object receiving both the result and any error.
 */
package garsavo.scpinas.web;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * GET requests to the data API, signed with the token from the sign-in.
 */
public class DataWebService extends WebService {

    public DataWebService() {
    }

    public Request<?> getRequest(String url, String token) {
        resetErrors();
        setServerUrl(url);
        setToken(token);
        // The header value is fixed at build time, so a later token change does not affect a
        // request that is already queued.
        final String bearer = "Bearer " + token;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, this, this) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", bearer);
                return headers;
            }
        };
        request.setShouldCache(false);
        // Unlike the sign-in POST, these reads use Volley's default retry count.
        request.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return request;
    }
}
