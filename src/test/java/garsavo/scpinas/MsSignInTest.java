/*
 * Opens the login dialog with the stub server running, then drives the prompt that the btnMsLogin
 * button brings up. msSignIn types an e-mail and presses OK, then waits until the auth view model
 * reports no sign-in in progress; with a null e-mail it presses Cancel instead. The tests then
 * check the login state, the active useraccount row, the info text and the shown screen. The
 * second test reuses one dialog across three prompts, so a refused or cancelled attempt must leave
 * the dialog usable.
 */
package garsavo.scpinas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import garsavo.scpinas.fragment.ListAttendanceSheet;
import garsavo.scpinas.repository.LocalRepository;

/** The login dialog's Microsoft button asks for the account's e-mail and signs in through ms_auth. */
public class MsSignInTest extends AppHarness {

    /**
     * The server is started before the dialog is shown so that a sign-in request has somewhere to
     * go.
     */
    private DialogFragment openLoginDialog() throws Exception {
        start();
        startServer();
        activity.showLoginDialog();
        return (DialogFragment) dialog("dialog_login");
    }

    /** Clicks the Microsoft button, types the e-mail into the sign-in dialog and presses OK, or Cancel when null. */
    private void msSignIn(DialogFragment login, String email) throws Exception {
        login.getView().findViewById(R.id.btnMsLogin).performClick();
        idle();
        // The prompt is a platform AlertDialog, which is why ShadowAlertDialog finds it rather
        // than ShadowDialog.
        AlertDialog msDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(msDialog.isShowing());
        if (email == null) {
            msDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
            return;
        }
        ((EditText) shadowOf(msDialog).getView()).setText(email);
        msDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Sign-in finishes off the main thread; comparing against Boolean.FALSE keeps waiting
        // while the flag is still null or true.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.FALSE.equals(activity.vmAuth().isAuthInProgress().getValue());
            }
        });
        idle();
    }

    @Test
    public void microsoftAccountOfASeededUserSignsIn() throws Exception {
        DialogFragment login = openLoginDialog();
        msSignIn(login, "jdelacruz@example.org");

        // A successful sign-in dismisses the login dialog.
        assertNull(dialog("dialog_login"));
        assertTrue(activity.vmAuth().isLoggedIn());
        assertEquals("jdelacruz", activity.vmAuth().user().getValue().getUsername());
        // Exactly one active useraccount row must exist for the signed-in username.
        Cursor cursor = LocalRepository.getInstance(context()).getDb().getReadableDatabase()
                .rawQuery("select count(*) from useraccount where username = ? and isactive = 1", new String[] {"jdelacruz"});
        cursor.moveToFirst();
        assertEquals(1, cursor.getInt(0));
        cursor.close();
        // After signing in, the sheet list becomes the shown screen.
        assertTrue(shown() instanceof ListAttendanceSheet);
    }

    @Test
    public void unknownEmailShowsTheServersMessageAndCancelKeepsTheDialog() throws Exception {
        DialogFragment login = openLoginDialog();
        TextView info = login.getView().findViewById(R.id.txtInfo);

        msSignIn(login, "nobody@example.org");
        assertEquals(View.VISIBLE, info.getVisibility());
        // The server's message must name the rejected e-mail; the text is also passed as the
        // failure message.
        assertTrue(info.getText().toString(), info.getText().toString().contains("nobody@example.org"));
        assertFalse(activity.vmAuth().isLoggedIn());

        // Cancelling must leave the dialog open with both sign-in buttons enabled again.
        msSignIn(login, null);
        assertTrue(login.getDialog().isShowing());
        assertTrue(login.getView().findViewById(R.id.btnMsLogin).isEnabled());
        assertTrue(login.getView().findViewById(R.id.btnSave).isEnabled());

        // The same dialog still signs in after a refusal and a cancel.
        msSignIn(login, "jdelacruz@example.org");
        assertNull(dialog("dialog_login"));
        assertTrue(activity.vmAuth().isLoggedIn());
    }
}
