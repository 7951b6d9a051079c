// Stand-in for the MSAL sign-in library for this build: only what LoginDialog uses.
package com.microsoft.identity.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

/**
 * The app is handed back at once. Signing in asks for the Microsoft account's e-mail in a plain
 * dialog; signing out always succeeds.
 */
public class PublicClientApplication implements ISingleAccountPublicClientApplication {

    private PublicClientApplication() {}

    /**
     * configFileResourceId is ignored here, whereas MSAL builds the application from that JSON
     * configuration resource.
     */
    public static void createSingleAccountPublicClientApplication(Context context, int configFileResourceId,
            IPublicClientApplication.ISingleAccountApplicationCreatedListener listener) {
        listener.onCreated(new PublicClientApplication());
    }

    @Override
    public void signIn(Activity activity, String loginHint, String[] scopes, final AuthenticationCallback callback) {
        final EditText txtEmail = new EditText(activity);
        txtEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        txtEmail.setHint("name@example.com");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Microsoft Sign In");
        builder.setMessage("Enter your Microsoft account e-mail.");
        builder.setView(txtEmail);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String email = txtEmail.getText().toString().trim();
                callback.onSuccess(new IAuthenticationResult() {
                    @Override
                    public IAccount getAccount() {
                        return new IAccount() {
                            @Override
                            public String getUsername() {
                                return email;
                            }
                        };
                    }
                });
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onCancel();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onCancel();
            }
        });
        builder.show();
    }

    @Override
    public void signOut(SignOutCallback callback) {
        callback.onSignOut();
    }
}
