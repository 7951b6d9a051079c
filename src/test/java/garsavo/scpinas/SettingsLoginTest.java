/*
 * Starts the stub server on a free port, enters its address with surrounding spaces and an API key
 * in settings, then reopens settings to see the address trimmed. It then drives the login dialog
 * through each failure in turn: an empty username, an empty password, a wrong password rejected by
 * the server, and no active network. A final attempt succeeds, leaving one active useraccount row
 * and a non-empty token. The steps share one dialog, so each later attempt reuses the fields
 * filled earlier.
 */
package garsavo.scpinas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;


import org.junit.Test;

import java.io.File;
import java.util.concurrent.Callable;

import garsavo.scpinas.repository.LocalRepository;
import scpstub.StubServer;

/** Settings point the app at the server; signing in from the login dialog. */
public class SettingsLoginTest extends AppHarness {

    @Test
    public void settingsChooseTheServerThatSignInUses() throws Exception {
        start();
        // Port 0 lets the server pick a free port; the keystore and seed come from system
        // properties, and nanoTime makes the upload folder unique per run.
        server = StubServer.start(0, new File(System.getProperty("stub.keystore")), "changeit",
                new File(System.getProperty("stub.seed")), new File(System.getProperty("java.io.tmpdir"), "up-" + System.nanoTime()));

        drawer(R.id.nav_settings);
        View settings = dialog("dialog_settings").getView();
        ((EditText) settings.findViewById(R.id.txtServer)).setText(" localhost:" + server.getPort() + " ");
        ((EditText) settings.findViewById(R.id.txtApiKey)).setText("test-api-key");
        settings.findViewById(R.id.btnSave).performClick();
        // Saving closes the settings dialog.
        assertNull(dialog("dialog_settings"));

        drawer(R.id.nav_settings);
        settings = dialog("dialog_settings").getView();
        assertEquals("localhost:" + server.getPort(), ((EditText) settings.findViewById(R.id.txtServer)).getText().toString());
        settings.findViewById(R.id.btnCancel).performClick();

        activity.showLoginDialog();
        final Fragment login = dialog("dialog_login");
        View view = login.getView();
        final TextView info = view.findViewById(R.id.txtInfo);
        EditText user = view.findViewById(R.id.txtUsername);
        EditText pwd = view.findViewById(R.id.txtPwd);

        // Username and password checks happen before any request, so their messages appear without
        // waiting.
        view.findViewById(R.id.btnSave).performClick();
        assertEquals("Enter Username.", info.getText().toString());
        user.setText("jdelacruz");
        view.findViewById(R.id.btnSave).performClick();
        assertEquals("Enter Password.", info.getText().toString());

        pwd.setText("wrong");
        // Clearing the info text lets waitFor detect the server's reply as soon as any text
        // appears.
        info.setText("");
        view.findViewById(R.id.btnSave).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return info.getText().length() > 0;
            }
        });
        assertEquals("Invalid user name or password.", info.getText().toString());
        assertEquals(View.VISIBLE, info.getVisibility());

        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // The current network is kept for restoring; with no active network, login fails before
        // contacting the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        pwd.setText("secret123");
        view.findViewById(R.id.btnSave).performClick();
        assertEquals("No Internet Connection.", info.getText().toString());
        assertFalse(activity.vmAuth().isLoggedIn());

        // With the network restored, success is detected by the login fragment no longer being
        // added.
        shadowOf(cm).setActiveNetworkInfo(network);
        view.findViewById(R.id.btnSave).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !login.isAdded();
            }
        });
        assertTrue(activity.vmAuth().isLoggedIn());
        assertEquals("jdelacruz", activity.vmAuth().user().getValue().getUsername());
        Cursor c = LocalRepository.getInstance(context()).getDb().getReadableDatabase()
                .rawQuery("select username from useraccount where isactive = 1", null);
        // Exactly one active account row remains after signing in.
        assertEquals(1, c.getCount());
        c.close();
        assertFalse(activity.vmAuth().getToken().isEmpty());
    }
}
