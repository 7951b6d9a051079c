/*
 * Signs the device in against the server and keeps the result locally. login builds a Volley
 * request through AuthWebService: a null password sends it to the "/ms_auth" sub-path, otherwise
 * to the plain device_auth URI. On success the response's user is written to the local repository
 * and made the current user, and the token is saved to settings. authInProgress is set true before
 * the request is queued and set false by both the success and the error listener, and errorMessage
 * is cleared at the start of each attempt, so observers can read it once progress turns false.
 */
package garsavo.scpinas.viewmodel;

import android.app.Activity;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import garsavo.scpinas.model.Useraccount;
import garsavo.scpinas.repository.LocalRepository;
import garsavo.scpinas.web.AuthWebService;
import garsavo.scpinas.web.VolleySingleton;

public class AuthViewModel extends BaseViewModel {
    private static final String URI = "api3/device_auth";
    private String errorMessage = "";

    private MutableLiveData<Boolean> authInProgress = new MutableLiveData<>();

    public AuthViewModel(LocalRepository localRepository) {
        super(localRepository);
    }

    /**
     * Passes a null password, which is what makes login use the "/ms_auth" endpoint.
     */
    public void login_ms_email(Activity activity, String username) {
        login(activity, username, null);
    }

    public void login(Activity activity, String username, String password) {
        resetLoginStatus();
        errorMessage = "";
        authInProgress.setValue(true);
        String url = baseUrl(URI);
        // Only a null password changes the route; an empty string still goes to the password
        // endpoint.
        if (password == null) {
            url += "/ms_auth";
        }
        final AuthWebService webService = new AuthWebService(url, getApiKey());
        webService.setResponseListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // the response carries the auth token, so it is not logged as a whole
                log("Authentication response received.");
                try {
                    // Retrieve JSONObject Elements
                    JSONObject jsonData = ((JSONObject) response.get("data"));
                    String token = jsonData.getString("token");

                    JSONObject uObj = ((JSONObject) jsonData.get("user"));
                    int id = uObj.getInt("id");
                    String firstname = uObj.getString("firstname");
                    String lastname = uObj.getString("lastname");
                    String sex = uObj.getString("sex");
                    String username = uObj.getString("username");
                    String logtime = uObj.getString("logtime");
                    // Two separate Useraccount objects are built from the same values: one is
                    // persisted, the other becomes the in-memory current user.
                    localRepository().insertUseraccount(new Useraccount(id, firstname, lastname, username, sex, logtime));
                    setUser(new Useraccount(id, firstname, lastname, username, sex, logtime));
                    updateToken(token);
                } catch (JSONException ex) {
                    errorMessage = "JSON Exception Error." + ex.getMessage();
                    log(errorMessage);
                }
                // Runs after both the success path and the JSON failure path, so progress always
                // ends once a response arrives.
                authInProgress.setValue(false);
            }
        });

        webService.setResponseErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error text comes from the web service rather than from the VolleyError
                // argument.
                errorMessage = webService.getErrorMessage();
                authInProgress.setValue(false);
            }
        });
        // Add the request to the RequestQueue, which will execute and return a callback
        VolleySingleton.getInstance(activity)
                .addToRequestQueue(webService.getRequest(username, password));
    }

    public void updateToken(String value) {
        // The token is stored in the settings column named "token".
        localRepository().updateSettings("token", value);
    }

    public void signOut() {
        // The local account row is deleted only when a user is set, but resetLoginStatus runs
        // either way.
        Useraccount useraccount = user().getValue();
        if(useraccount != null) {
            localRepository().deleteUseraccount(useraccount.getID());
        }
        resetLoginStatus();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public LiveData<Boolean> isAuthInProgress() {
        return authInProgress;
    }
}
