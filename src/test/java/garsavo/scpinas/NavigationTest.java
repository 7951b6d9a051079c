/*
 * Seeds one person on one sheet dated today, passes the passcode, and then walks the drawer items,
 * checking which screen is shown and which drawer item is checked. Settings, import, export and
 * check-update are actions that leave the sheet list as the current screen. Back from nested
 * screens steps up, and Back on the sheet list stays there. The steps share the activity and the
 * drawer menu field, so their order matters.
 */
package garsavo.scpinas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.Menu;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import garsavo.scpinas.fragment.AttendanceDetails;
import garsavo.scpinas.fragment.FormAttendee;
import garsavo.scpinas.fragment.ListAttendanceSheet;
import garsavo.scpinas.fragment.ListAttendee;
import garsavo.scpinas.fragment.ListRegistration;
import garsavo.scpinas.repository.LocalRepository;

/** Every drawer item opens its screen or action and checks its item; Back follows MainActivity.onBackPressed. */
public class NavigationTest extends AppHarness {
    /**
     * The drawer's menu, kept so that each step can check which item is marked checked.
     */
    private Menu menu;

    @Test
    public void drawerItemsAndBackRules() {
        launch();
        // One person on one sheet gives both the sheet list and the attendee list a first row for
        // tapRow(0).
        LocalRepository.getInstance(context()).getDb().getWritableDatabase().execSQL(
                "insert into person (id, firstname, lastname, sex, agegroup_id) values (1, 'Ana', 'Cruz', 'F', 2)");
        LocalRepository.getInstance(context()).getDb().getWritableDatabase().execSQL(
                "insert into attendance (id, code, descrip, date) values (1, 'S1', 'Meeting', date('now'))");
        LocalRepository.getInstance(context()).getDb().getWritableDatabase().execSQL(
                "insert into attendee (attendance_id, person_id, participtype_id, agegroup_id) values (1, 1, 2, 2)");
        enterPasscode(new SimpleDateFormat("MMdd").format(new Date()));
        menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertTrue(menu.findItem(R.id.nav_attendance_sheets).isChecked());

        drawer(R.id.nav_registrations);
        assertTrue(shown() instanceof ListRegistration);
        assertTrue(menu.findItem(R.id.nav_registrations).isChecked());
        // Back from registrations returns to the sheet list and checks its drawer item again.
        activity.onBackPressed();
        assertTrue(shown() instanceof ListAttendanceSheet);
        assertTrue(menu.findItem(R.id.nav_attendance_sheets).isChecked());

        drawer(R.id.nav_registrations);
        drawer(R.id.nav_attendance_sheets);
        assertTrue(shown() instanceof ListAttendanceSheet);
        assertTrue(menu.findItem(R.id.nav_attendance_sheets).isChecked());

        drawer(R.id.nav_settings);
        ((DialogFragment) dialog("dialog_settings")).dismiss();
        drawer(R.id.nav_import_db);
        // Import starts a chooser for a result under DB_FILE_REQUEST_CODE.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        assertEquals(MainActivity.DB_FILE_REQUEST_CODE, picker.requestCode);
        drawer(R.id.nav_export_db);
        // Export asks for storage read and write permissions, in that order.
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        drawer(R.id.nav_check_update);
        // None of the action items replaced the sheet list.
        assertTrue(shown() instanceof ListAttendanceSheet);

        // Path goes sheet, its details, its attendees, then one attendee's form.
        tapRow(0);
        click(R.id.btnAttendees);
        assertTrue(shown() instanceof ListAttendee);
        tapRow(0);
        assertTrue(shown() instanceof FormAttendee);
        // Back from the attendee form lands on the sheet details, not on the attendee list.
        activity.onBackPressed();
        assertTrue(shown() instanceof AttendanceDetails);
        activity.onBackPressed();
        assertTrue(shown() instanceof ListAttendanceSheet);

        // Back on the root sheet list keeps it shown.
        activity.onBackPressed();
        assertTrue(shown() instanceof ListAttendanceSheet);
    }


}
