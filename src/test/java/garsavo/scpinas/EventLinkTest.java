/*
 * Links a local attendance sheet to an event fetched from a stub HTTPS server, and downloads a
 * linked event again after the server's data changes. sheet() writes the rows straight into the
 * app's SQLite database, selects sheet 1 and shows its details screen. The tests then drive the
 * screen: sign in, search and pick an event, confirm it, or press update. They wait for the
 * asynchronous results and compare on-screen text against the stub's seed data.
 */
package garsavo.scpinas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import garsavo.scpinas.fragment.AttendanceDetails;
import garsavo.scpinas.fragment.ConfirmSelectedEvent;
import garsavo.scpinas.fragment.ListEvent;
import garsavo.scpinas.repository.LocalRepository;
import scpstub.StubServer;

/** Link a sheet to a server event; download the event's details again. */
public class EventLinkTest extends AppHarness {

    /**
     * Inserts an event row only for a positive id, so eventId 0 leaves the sheet unlinked. The
     * sheet's surname letters are A to M, and the invitee counts later depend on them.
     */
    private void sheet(int eventId) {
        SQLiteDatabase db = LocalRepository.getInstance(context()).getDb().getWritableDatabase();
        if (eventId > 0) {
            db.execSQL("insert into event (id, title, descrip, date_start, date_end, orgunit_id) values (?, ?, ?, ?, ?, ?)",
                    new Object[] {eventId, "Youth Leadership Summit", "old", "2024-07-01", "2024-07-03", 1});
        }
        db.execSQL("insert into attendance (event_id, code, descrip, date, letter_start, letter_end) values (?, ?, ?, date('now'), ?, ?)",
                new Object[] {eventId, "S-1", "Morning session", "A", "M"});
        // Selecting ID 1 relies on this being the first attendance row in a fresh database.
        activity.vmAttendance().loadSelectedByID(1);
        activity.showFragment(new AttendanceDetails());
        idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void linkEventCountsInviteesInTheSheetLetters() throws Exception {
        start();
        startServer();
        sheet(0);

        // The link menu item first asks for a login, and submitting it leads to the event list.
        shadowOf(activity).clickMenuItem(R.id.assoc);
        View login = dialog("dialog_login").getView();
        ((EditText) login.findViewById(R.id.txtUsername)).setText("jdelacruz");
        ((EditText) login.findViewById(R.id.txtPwd)).setText("secret123");
        login.findViewById(R.id.btnSave).performClick();
        // One condition serves both waits: the event list is shown and its container is visible,
        // meaning the search finished.
        Callable<Boolean> listed = new Callable<Boolean>() {
            public Boolean call() {
                return shown() instanceof ListEvent && view(R.id.listContainer).getVisibility() == View.VISIBLE;
            }
        };
        waitFor(listed);
        // Turning the phone rebuilds the screen, which searches again.
        activity = controller.recreate().get();
        waitFor(listed);
        final RecyclerView list = view(R.id.recyclerView);
        // The stub's seed supplies two events before any filter is applied.
        assertEquals(2, list.getAdapter().getItemCount());

        search("community leaders");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == 1 && view(R.id.listContainer).getVisibility() == View.VISIBLE;
            }
        });
        // A measure and layout pass is needed before getChildAt returns row views; without one the
        // RecyclerView has no children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals("Youth Leadership Summit", ((TextView) list.getChildAt(0).findViewById(R.id.txtHeading)).getText().toString());
        list.getChildAt(0).performClick();

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shown() instanceof ConfirmSelectedEvent;
            }
        });
        // Only invitees whose surnames fall in the sheet's A to M range are counted, here 2 male
        // and 2 female for a total of 4.
        assertEquals("Invitees (A-M) : ", text(R.id.lblInvitee));
        assertEquals("2", text(R.id.txtMaleInvitee));
        assertEquals("2", text(R.id.txtFemaleInvitee));
        assertEquals("4", text(R.id.txtTotalInvitee));

        click(R.id.btnConfirm);
        assertTrue(shown() instanceof AttendanceDetails);
        assertEquals("Youth Leadership Summit", text(R.id.txtEventTitle));
        assertEquals("2024-07-01 to 2024-07-03", text(R.id.txtEventDate));
        assertEquals("1. Person with disability\n2. Indigenous people\n3. Out-of-school youth\n", text(R.id.txtPersonChars));
        assertEquals("1. Address\n2. Washington\n", text(R.id.txtRequiredFields));
        // Confirming stores the chosen event (server id 1) on the selected sheet.
        assertEquals(1, activity.vmAttendance().getSelected().getValue().getEvent().getID());
        // No observers remain on the web status or the event list once their screens are left.
        assertFalse(activity.vmWebData().getStatusText().hasObservers());
        assertFalse(activity.vmEvent().getList().hasObservers());
    }

    @Test
    public void downloadUpdatedEventDetailsBringsServerChanges() throws Exception {
        start();
        // The seed is copied to a temp file so this test can edit it without changing the shared
        // seed.
        File seed = File.createTempFile("seed", ".json");
        Files.copy(new File(System.getProperty("stub.seed")).toPath(), seed.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Port 0 is passed, and the actual port is read back with getPort for the app's settings.
        server = StubServer.start(0, new File(System.getProperty("stub.keystore")), "changeit", seed,
                new File(System.getProperty("java.io.tmpdir"), "up-" + System.nanoTime()));
        // Points the app at the stub server, then signs in before the sheet linked to event 1 is
        // created.
        LocalRepository.getInstance(context()).updateAllSettings("localhost:" + server.getPort(), "test-api-key");
        signIn();
        sheet(1);

        click(R.id.btnUpdateEvent);
        // The test treats the update button's return to visible as the end of the download.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view(R.id.btnUpdateEvent).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("2", text(R.id.txtFemaleInvitee));
        assertEquals("1. Address\n2. Washington\n", text(R.id.txtRequiredFields));

        // Renames the event, changes one surname from Santos to Lopez, and swaps the Washington
        // required field for Phone. With the sheet's A to M letters, Lopez falls in range where
        // Santos did not, so female invitees go from 2 to 3.
        String json = new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)
                .replace("\"Youth Leadership Summit\"", "\"Youth Leadership Summit II\"")
                .replace("\"lastname\": \"Santos\"", "\"lastname\": \"Lopez\"")
                .replace("{\"id\": 12, \"requiredfield_id\": 7, \"descrip\": \"Washington\"}", "{\"id\": 13, \"requiredfield_id\": 3, \"descrip\": \"Phone\"}");
        // The stub reads the rewritten seed, so the second update downloads the changed data.
        Files.write(seed.toPath(), json.getBytes(StandardCharsets.UTF_8));

        click(R.id.btnUpdateEvent);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view(R.id.btnUpdateEvent).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("Youth Leadership Summit II", text(R.id.txtEventTitle));
        assertEquals("3", text(R.id.txtFemaleInvitee));
        assertEquals("1. Address\n2. Phone\n", text(R.id.txtRequiredFields));
        // Removes the temp seed so later runs start from the shared copy.
        seed.delete();
    }
}
