/*
 * Shows a sign-in dialog offering username-and-password login or Microsoft sign-in through MSAL,
 * and both lead to a login call on an AuthViewModel shared with the host activity. The observer on
 * that view model's isAuthInProgress LiveData toggles the progress views. Once a request started
 * from this dialog finishes, it either passes the user to OnLoginSuccess and dismisses, or it
 * shows the error. The MSAL single-account client is created asynchronously, so Microsoft sign-in
 * does nothing until it exists.
 */
package garsavo.scpinas.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalServiceException;

import garsavo.scpinas.R;
import garsavo.scpinas.repository.LocalRepository;
import garsavo.scpinas.viewmodel.AuthViewModel;
import garsavo.scpinas.viewmodel.ViewModelFactory;
import garsavo.scpinas.viewmodel.WebDataViewModel;
import garsavo.scpinas.web.WebService;

public class LoginDialog extends DialogFragment {

    private AuthViewModel viewModel;
    private WebDataViewModel vmWebData;
    /**
     * Static, so every LoginDialog instance shares one success callback. The last one set applies
     * to all of them, and it stays set after the dialog is gone.
     */
    private static OnLoginSuccess onLoginSuccess = null;

    private EditText txtUsername;
    private EditText txtPwd;
    private Button btnLogin;
    private Button btnMsLogin;
    private Button btnCancel;
    private View progressBar;
    private TextView txtInfo;
    /**
     * Set true just before a login request is sent. Until then the observer only signs out of MSAL
     * and ignores the progress value, so a value the activity-scoped LiveData already holds,
     * delivered on observe, cannot dismiss a fresh dialog.
     */
    private boolean isStarted = false;
    private OnCancel onCancel = null;

    public void setOnLoginSuccess(OnLoginSuccess callback) {
        onLoginSuccess = callback;
    }

    public void setOnCancel(OnCancel callback) {
        onCancel = callback;
    }

    public LoginDialog() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        View view = inflater.inflate(R.layout.dialog_login, container);
        getDialog().setTitle("Sign In");

        // Scoped to the activity, so both view models outlive this dialog and keep their state,
        // including an earlier login result, across dialog instances.
        viewModel = ViewModelProviders.of(getActivity(),
                new ViewModelFactory(LocalRepository.getInstance(getActivity())))
                .get(AuthViewModel.class);

        vmWebData = ViewModelProviders.of(getActivity(),
                new ViewModelFactory(LocalRepository.getInstance(getActivity())))
                .get(WebDataViewModel.class);

        progressBar = view.findViewById(R.id.progressBar1);

        txtInfo = view.findViewById(R.id.txtInfo);

        txtUsername = view.findViewById(R.id.txtUsername);
        txtPwd = view.findViewById(R.id.txtPwd);
        btnLogin = view.findViewById(R.id.btnSave);
        btnMsLogin = view.findViewById(R.id.btnMsLogin);
        btnCancel = view.findViewById(R.id.btnCancel);

        txtPwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL covers the Enter key from a hardware keyboard, so either path submits
                // the form.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    login();
                    return true;
                }
                return false;
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });

        btnMsLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                msSignIn();
            }
        });

        // Only this button reaches the cancel callback, and it runs before dismiss. A back press
        // or a touch outside the dialog does not call it.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onCancel != null ) {
                    onCancel.callback();
                }
                dismiss();
            }
        });

        // Reset on every view creation so a recreated view starts without a pending request.
        isStarted = false;

        viewModel.isAuthInProgress().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(final Boolean inProgress) {

                // Runs on every change, before the isStarted check, so any MSAL account is signed
                // out whenever the auth state changes, whether or not this dialog started the
                // request.
                msSignOut();

                if (!isStarted) {
                    return;
                }

                toggleProgress(inProgress);
                if (!inProgress) {
                    // Read from the separate loginStatus LiveData once progress ends. A null value
                    // counts as failure and shows the error message.
                    Boolean loginStatus = viewModel.loginStatus().getValue();
                    if (loginStatus != null && loginStatus.booleanValue()) {
                        if ( onLoginSuccess != null ) {
                            onLoginSuccess.callback(viewModel.user().getValue());
                        }
                        dismiss();
                    } else {
                        showError(viewModel.getErrorMessage());
                        txtPwd.requestFocus();
                    }
                }
            }
        });

        /**
         * Configure this app instance to use the single account model where the app can only hold
         * one account at a time.
         */
        PublicClientApplication.createSingleAccountPublicClientApplication(getContext(),
            R.raw.auth_config_single_account, new IPublicClientApplication.ISingleAccountApplicationCreatedListener() {
            @Override
            public void onCreated(ISingleAccountPublicClientApplication application) {
                // The client is stored only here, so msSignIn and msSignOut return early until
                // this runs. Signing out right away clears any account left from a previous
                // session.
                mSingleAccountApp = application;
                msSignOut();
            }

            @Override
            public void onError(MsalException exception) {
                showError(exception.toString());
            }
        });

        txtUsername.requestFocus();

        return view;
    }

    /**
     * Signs out the account asynchronously and clears the current account.
     */
    public void msSignOut() {
        if (mSingleAccountApp == null){
            return;
        }

        // Asynchronous. mAccount is cleared on both success and error, so it does not keep the old
        // account after a sign-out attempt.
        mSingleAccountApp.signOut(new ISingleAccountPublicClientApplication.SignOutCallback() {
            @Override
            public void onSignOut() {
                mAccount = null;
            }

            @Override
            public void onError(MsalException exception) {
                mAccount = null;
                Log.e("exception", exception.toString());

            }
        });
    }

    /* Callback for the interactive Microsoft sign-in */
    private AuthenticationCallback getAuthInteractiveCallback() {
        return new AuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {

                // The account's username is passed to login_ms_email as the email for the app's
                // own login.
                mAccount = authenticationResult.getAccount();

                Log.e("malogin", "Successfully authenticated");
                Log.e("malogin", "Username: " + mAccount.getUsername());

                login_ms_email(mAccount.getUsername());

            }
            @Override
            public void onError(MsalException exception) {

                Log.e("malogin", "Authentication failed: " + exception.toString());
                showError(exception.getMessage());

                // Re-enables both buttons that msSignIn disabled, so the user can retry.
                btnLogin.setEnabled(true);
                btnMsLogin.setEnabled(true);

                // No specific handling for client or service errors
                if (exception instanceof MsalClientException) {
                }
                else if (exception instanceof MsalServiceException) {

                }
            }
            @Override
            public void onCancel() {
                Log.e("mslogin", "User cancelled login.");

                btnLogin.setEnabled(true);
                btnMsLogin.setEnabled(true);

            }
        };
    }

    private ISingleAccountPublicClientApplication mSingleAccountApp;
    private IAccount mAccount;
    private final String defaultGraphResourceUrl = "https://graph.microsoft.com/v1.0/me";

    public void login_ms_email( String email ) {
        txtInfo.setVisibility(View.GONE);

        // With no network, both buttons are re-enabled here, since msSignIn disabled them and no
        // request is sent that could trigger toggleProgress.
        if (WebService.checkNetworkConnection(getActivity()) == false) {
            showError("No Internet Connection.");
            btnLogin.setEnabled(true);
            btnMsLogin.setEnabled(true);
            return;
        }

        // Must be set before the view model call so the observer handles the progress change this
        // request causes.
        isStarted = true;

        viewModel.login_ms_email(getActivity(), email);

    }

    public void msSignIn( ) {
        if (mSingleAccountApp == null){
            return;
        }
        txtInfo.setVisibility(View.GONE);

        // These stay disabled until the interactive callback reports an error or a cancel, or
        // until toggleProgress re-enables them after the follow-up login.
        btnLogin.setEnabled(false);
        btnMsLogin.setEnabled(false);

        isStarted = true;

        String[] scopes = {"user.read"};
        // No login hint is passed, and user.read is the only scope requested.
        mSingleAccountApp.signIn(getActivity(), null, scopes, getAuthInteractiveCallback());

    }

    public void login() {
        txtInfo.setVisibility(View.GONE);

        final String username = txtUsername.getText().toString();
        final String password = txtPwd.getText().toString();

        // Checks run in order (username, password, network) and stop at the first failure.
        // TextUtils.isEmpty treats only null or a zero-length string as empty, so whitespace-only
        // input passes.
        if (TextUtils.isEmpty(username)) {
            showError("Enter Username.");
            txtUsername.setError("Required");
            txtUsername.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(password)) {
            showError("Enter Password.");
            txtPwd.setError("Required");
            txtPwd.requestFocus();
            return;
        }

        if (WebService.checkNetworkConnection(getActivity()) == false) {
            showError("No Internet Connection.");
            return;
        }

        // This method does not disable the inputs itself. toggleProgress in the observer does that
        // when progress is reported.
        isStarted = true;

        viewModel.login(getActivity(), username, password);
    }

    private void showError(String msg) {
        txtInfo.setText(msg);
        txtInfo.setVisibility(View.VISIBLE);
    }

    private void toggleProgress(boolean show) {
        // Skips the update once the fragment has no activity, as when a result arrives after the
        // dialog is gone.
        if (getActivity() == null) return;
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        txtUsername.setEnabled(show ? false : true);
        txtPwd.setEnabled(show ? false : true);
        btnLogin.setEnabled(show ? false : true);
        btnMsLogin.setEnabled(show ? false : true);
        // The cancel button is disabled too, so a request in progress cannot be abandoned with it.
        btnCancel.setEnabled(show ? false : true);
    }

    /**
     * Receives whatever viewModel.user() holds when login succeeds, typed as Object.
     */
    public interface OnLoginSuccess {
        void callback(Object response);
    }

    public interface OnCancel {
        void callback();
    }

}
