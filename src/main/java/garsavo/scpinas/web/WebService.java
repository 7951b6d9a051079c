/*
 * Receives the success and failure callbacks of Volley JSON requests, keeps the last response and
 * turns every failure into a JSON object with "status" and "message" keys. Each callback stores
 * its state first and then forwards to an optional listener, so a listener can read getResponse,
 * isError and getErrorMessage. The API key, token and server URL are only held here for callers.
 * Static helpers report whether a mobile or Wi-Fi network is active and build a device name.
 */
package garsavo.scpinas.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class WebService implements Response.Listener<JSONObject>, Response.ErrorListener {

    /**
     * 15000 ms is 15 seconds.
     */
    public static final int    SOCKET_TIMEOUT_MS = 15000;
    public static final String EVENTS_URI = "api3/events";
    public static final String POSTING_URI = "api3/attendance";

    /**
     * Raw types, and either may stay null, in which case callbacks are stored but not forwarded.
     */
    private Response.Listener responseListener    = null;
    private Response.ErrorListener responseErrorListener = null;
    private JSONObject response = null;
    private String apiKey       = "";
    private String errorMessage = "";
    private String token        = "";
    private String serverUrl    = "";

    /**
     * Set only by onErrorResponse and cleared only by resetErrors, so a later successful response
     * leaves it true.
     */
    private boolean isError = false;
    public  boolean isError() { return isError; }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }
    public String getApiKey() { return apiKey; }

    public void setToken(String token) { this.token = token; }
    public String getToken() { return token; }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }
    public String getServerUrl() {
        return this.serverUrl;
    }

    public void setResponseErrorListener(Response.ErrorListener r) { responseErrorListener = r; }
    public void setResponseListener(Response.Listener r) { responseListener = r; }

    protected void resetErrors() {
        isError = false;
        errorMessage = "";
    }

    public String getErrorMessage() { return errorMessage; }

    public void onErrorResponse(VolleyError error) {
        isError = true;
        response = new JSONObject();
        try {
            // Timeout and no-connection messages quote the server URL, because the error's own
            // message may be empty.
            if (error instanceof NetworkError) {
                response.put("message", "Network Error. (" + error.getMessage() + ")");
            } else if (error instanceof TimeoutError) {
                response.put("message", "Connection Time Out. (" + getServerUrl() + ")");
            } else if (error instanceof NoConnectionError) {
                response.put("message", "No Connection. (" + getServerUrl() + ")");
            } else {
                if (error.networkResponse!=null) {
                    String data = new String(error.networkResponse.data, "utf-8");
                    response = new JSONObject(data);
                    response.put("statusCode", error.networkResponse.statusCode);
                } else {
                    response.put("status", false);
                    response.put("message", error.getMessage());
                }
            }
            if (!response.has("status")) response.put("status",false);
            if (!response.has("message")) response.put("message","Unknown Error. (No Message)");
            errorMessage = response.getString("message");
        } catch (JSONException jsonException) {
            errorMessage = "JSON Exception Error: " + jsonException.getMessage();
        } catch (UnsupportedEncodingException encodingException) {
            errorMessage = "Unsupported Encoding Exception: " + encodingException.getMessage();
        }
        // Reached on every failure, including the JSON and encoding failures caught above.
        if (responseErrorListener!=null) responseErrorListener.onErrorResponse(error);
    }
    public JSONObject getResponse() { return response; }

    public void onResponse(JSONObject response) {
        this.response = response;
        if (responseListener!=null) responseListener.onResponse(response);
    }

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service is unavailable or no network is active.
        return (connectivityManager!=null) ? connectivityManager.getActiveNetworkInfo() : null;
    }

    public static int getConnectionType(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        // -1 marks "no active network" and matches neither type tested below.
        return (networkInfo!=null) ? networkInfo.getType() : -1;
    }

    public static boolean checkNetworkConnection(Context context) {
        int type = getConnectionType(context);
        // Only mobile and Wi-Fi count; any other active type gives false.
        return type== ConnectivityManager.TYPE_MOBILE || type==ConnectivityManager.TYPE_WIFI;
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test is case-sensitive: manufacturer "Acme" with model "Acme X1" gives "Acme
        // X1", with model "X1" gives "ACME X1".
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer.toUpperCase() + " " + model;
        }
    }

}
