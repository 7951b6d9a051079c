/*
 * Checks the app's update path against App Center Distribute in two ways. One test starts the app,
 * lets Distribute finish the check it runs at start-up, then taps the drawer's check-update item
 * and waits for Distribute's own log to show a check was handled. The other test calls
 * AppDistributeListener directly with releases built from JSON. It reads the dialog offered for an
 * optional release and for a mandatory one, then the toast shown when no release exists.
 */
package garsavo.scpinas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.distribute.Distribute;
import com.microsoft.appcenter.distribute.ReleaseDetails;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import garsavo.scpinas.web.AppDistributeListener;

/** "Check for update" reaches App Center Distribute; the listener's prompts as App Center calls them. */
public class CheckUpdateTest extends AppHarness {

    /**
     * Builds a ReleaseDetails from JSON through its private static parse method, called
     * reflectively with a null receiver. The mandatory flag is the only part that changes between
     * calls.
     */
    private static ReleaseDetails release(boolean mandatory) throws Exception {
        Method parse = ReleaseDetails.class.getDeclaredMethod("parse", String.class);
        parse.setAccessible(true);
        return (ReleaseDetails) parse.invoke(null, "{\"id\":7,\"version\":20,\"short_version\":\"2.0\",\"size\":1024,"
                + "\"release_notes\":\"Faster uploads.\",\"android_min_api_level\":19,"
                + "\"download_url\":\"https://localhost/app.apk\",\"mandatory_update\":" + mandatory
                + ",\"package_hashes\":[\"abc\"]}");
    }

    @Test
    public void drawerItemAsksDistribute() throws Exception {
        // INFO level lets Distribute's info messages reach ShadowLog, which the wait below scans.
        AppCenter.setLogLevel(Log.INFO);
        start();
        Distribute.isEnabled().get(); // App Center's queue has run the start's own check
        idle();
        // Clearing the log here means only messages caused by the drawer tap can end the wait.
        ShadowLog.clear();
        drawer(R.id.nav_check_update);
        // The check runs on App Center's thread: it starts a workflow or says one is still going on.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppCenterDistribute")) {
                    // Either message counts, because a check can start a new workflow or find one
                    // already running.
                    if (item.msg.contains("ongoing") || item.msg.contains("workflow")) return true;
                }
                return false;
            }
        });
    }

    @Test
    public void listenerPromptsForAReleaseAndForNone() throws Exception {
        start();
        AppDistributeListener listener = new AppDistributeListener();

        // A true return tells App Center the listener shows its own prompt.
        assertTrue(listener.onReleaseAvailable(activity, release(false)));
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message is built from short_version "2.0", a blank line, then the release notes.
        assertEquals("Version 2.0 is available.\n\nFaster uploads.", message);
        assertEquals("Update", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Pressing the negative button postpones the update, so the dialog must close.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());

        // a mandatory release cannot be postponed
        assertTrue(listener.onReleaseAvailable(activity, release(true)));
        idle();
        Dialog mandatory = ShadowDialog.getLatestDialog();
        // For a mandatory release no negative button is shown, so the update cannot be postponed.
        assertFalse(((AlertDialog) mandatory).getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        // Dismissed by hand so the next prompt starts from a closed dialog.
        mandatory.dismiss();

        // With no release available, the listener shows a toast rather than a dialog.
        listener.onNoReleaseAvailable(activity);
        idle();
        assertEquals("The app is up to date.", ShadowToast.getTextOfLatestToast());
    }
}
