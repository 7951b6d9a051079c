/*
 * Runs an end-to-end upload against StubServer over HTTPS. It seeds the app's SQLite database with
 * an event, one sheet and two attendees, signs in through the login dialog and uploads, then
 * checks the stored file and the sheet's uploaded state. The same test then tries a refused token
 * and an unreadable export, reusing the server, settings and sheet set up in the first phase. The
 * helpers showSheet, post and send drive the posting dialog, and send treats btnCancel becoming
 * enabled again as the end of a post.
 */
package garsavo.scpinas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import garsavo.scpinas.fragment.AttendanceDetails;
import garsavo.scpinas.fragment.ListAttendanceSheet;
import garsavo.scpinas.repository.LocalRepository;
import scpstub.StubServer;

/** Signed in from the upload's login dialog, a sheet with two attendees uploads; a refused token shows the server's message, a failed export its error. */
public class UploadTest extends AppHarness {

    /**
     * Selects sheet 1 in the attendance view model before the details fragment is shown, then
     * idles so the fragment is on screen before any menu click.
     */
    private void showSheet() {
        activity.vmAttendance().loadSelectedByID(1);
        activity.showFragment(new AttendanceDetails());
        idle();
    }

    /**
     * Used once a token is saved; the first upload goes through the login dialog instead, then
     * calls send directly.
     */
    private View post() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.upload);
        return send();
    }

    /**
     * btnCancel is taken to be disabled while a post runs, so waitFor polls until it is enabled;
     * the returned view then holds the outcome in txtInfo.
     */
    private View send() throws Exception {
        View view = dialog("dialog_posting").getView();
        view.findViewById(R.id.btnSave).performClick();
        final View cancel = view.findViewById(R.id.btnCancel);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return cancel.isEnabled();
            }
        });
        return view;
    }

    @Test
    public void sheetUploadsAndARefusedTokenShowsTheServerMessage() throws Exception {
        start();
        // A fresh folder per run (nanoTime suffix) lets the later count of stored files start from
        // zero.
        File uploads = new File(System.getProperty("java.io.tmpdir"), "up-" + System.nanoTime());
        // Port 0 lets the system pick a free port, read back with getPort; the keystore and seed
        // paths come from the stub.keystore and stub.seed system properties.
        server = StubServer.start(0, new File(System.getProperty("stub.keystore")), "changeit",
                new File(System.getProperty("stub.seed")), uploads);
        LocalRepository repository = LocalRepository.getInstance(context());
        // StubServer answers sign-in with 403 unless the X-API-KEY sent equals the seed's api_key,
        // so this key must match the seed.
        repository.updateAllSettings("localhost:" + server.getPort(), "test-api-key");

        SQLiteDatabase db = repository.getDb().getWritableDatabase();
        db.execSQL("insert into event (id, title, descrip, date_start, date_end, orgunit_id) values (1, 'Youth Leadership Summit', '', '2024-07-01', '2024-07-03', 1)");
        // The sheet is dated today with a timestamp 13 hours back; opening it is then expected to
        // show the submit reminder.
        db.execSQL("insert into attendance (event_id, code, descrip, date, timestamp) values (1, ?, ?, date('now'), datetime('now', '-13 hours'))",
                new Object[] {"UP-1", "Afternoon session"});
        // The attendee insert below assumes these two persons get ids 1 and 2 and the sheet gets
        // id 1.
        String person = "insert into person (profile_id, firstname, lastname, sex) values (0, ?, ?, ?)";
        db.execSQL(person, new Object[] {"Ana", "Cruz", "F"});
        db.execSQL(person, new Object[] {"Jose", "Bautista", "M"});
        db.execSQL("insert into attendee (attendance_id, person_id, code) values (1, 1, 'A1'), (1, 2, 'A2')");

        showSheet();
        // The reminder is answered with its negative button, so the upload is started from the
        // toolbar menu instead.
        Dialog reminder = ShadowDialog.getLatestDialog();
        assertEquals("Would you like to submit this attendance?",
                ((TextView) reminder.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) reminder).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        shadowOf(activity).clickMenuItem(R.id.upload);
        // The upload item first opens dialog_login here. The test waits until that fragment is
        // removed, meaning sign-in finished, before pressing save on the posting dialog.
        final Fragment login = dialog("dialog_login");
        View form = login.getView();
        ((EditText) form.findViewById(R.id.txtUsername)).setText("jdelacruz");
        ((EditText) form.findViewById(R.id.txtPwd)).setText("secret123");
        form.findViewById(R.id.btnSave).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !login.isAdded();
            }
        });
        View view = send();
        assertEquals("Upload completed successfully.", ((TextView) view.findViewById(R.id.txtInfo)).getText().toString());
        assertEquals("Close", ((TextView) view.findViewById(R.id.btnCancel)).getText().toString());
        // The stub opens the uploaded SQLite file itself, so attendee_count 2 and the matching
        // code show the exported database held the seeded rows.
        JSONObject data = activity.vmUploadAttendance().getResponse().getJSONObject("data");
        assertEquals(2, data.getInt("attendee_count"));
        assertEquals(activity.vmAttendance().getSelected().getValue().getCode(), data.getString("code"));
        // stored_as names the copy kept in the upload folder.
        assertTrue(new File(uploads, data.getString("stored_as")).isFile());
        view.findViewById(R.id.btnCancel).performClick();
        // Closing must remove the posting dialog, return to the sheet list and leave no observers
        // behind on the upload and sign-in progress values.
        assertNull(dialog("dialog_posting"));
        assertTrue(shown() instanceof ListAttendanceSheet);
        assertFalse(activity.vmUploadAttendance().inProgress().hasObservers());
        assertFalse(activity.vmAuth().isAuthInProgress().hasObservers());

        showSheet();
        // Reopened, the sheet must be marked uploaded with the signed-in user's name, and the menu
        // item then reads Re-upload Data.
        assertTrue(activity.vmAttendance().getSelected().getValue().isUploaded());
        assertEquals("Juan Dela Cruz", activity.vmAttendance().getSelected().getValue().getUploadedBy());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Re-upload Data", toolbar.getMenu().findItem(R.id.upload).getTitle().toString());

        // An overwritten token fails StubServer's checkToken with 401. Its message is shown
        // unchanged and nothing new is stored, so the folder still holds one file.
        repository.updateSettings("token", "garbage");
        view = post();
        assertEquals("Invalid or expired token. Please sign in again.", ((TextView) view.findViewById(R.id.txtInfo)).getText().toString());
        assertEquals(1, uploads.list().length);
        view.findViewById(R.id.btnCancel).performClick();
        assertNull(dialog("dialog_posting"));
        assertTrue(shown() instanceof ListAttendanceSheet);

        // Replacing the export database file with a directory makes reading it fail. That must
        // show the read error and leave inProgress false.
        File export = context().getDatabasePath("PostedAttendance.db");
        assertTrue(export.delete() && export.mkdir());
        showSheet();
        view = post();
        assertEquals("Error reading database file.", ((TextView) view.findViewById(R.id.txtInfo)).getText().toString());
        assertEquals(false, activity.vmUploadAttendance().inProgress().getValue());
    }
}
