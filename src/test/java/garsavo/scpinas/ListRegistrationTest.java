/*
 * Seeds three people and drives the registration list through the activity harness: one person has
 * a nonzero profile_id, one is already on an attendance sheet, and one is free. Opening a row
 * shows a read-only form, the edit menu item unlocks it, and saving writes back to the person
 * table. The private helpers search and tap a row, confirm deletes, and read the person table
 * directly, so the assertions check both screen state and stored rows. The steps depend on their
 * order, because later steps rely on the earlier rename and on the list being the current screen.
 */
package garsavo.scpinas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;


import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import garsavo.scpinas.fragment.FormRegistration;
import garsavo.scpinas.fragment.ListRegistration;
import garsavo.scpinas.repository.LocalRepository;

/** Registered profiles: list, search, open read-only, edit and save; delete only without profile id and attendance. */
public class ListRegistrationTest extends AppHarness {
    /**
     * Set after start() has created the local database; firstName reads rows back through it.
     */
    private SQLiteDatabase db;

    @Test
    public void profilesAreListedSearchedEditedAndDeletedOnlyWhenFree() {
        start();
        db = LocalRepository.getInstance(context()).getDb().getWritableDatabase();
        // Sheet 1 exists so that the attendee row added below has a sheet to point at.
        db.execSQL("insert into attendance (id, code, descrip, date) values (1, 'S1', 'Meeting', date('now'))");
        db.execSQL("insert into person (id, profile_id, firstname, lastname, sex, agegroup_id, registerdate) values "
                + "(1, 0, 'Juan', 'Dela Cruz', 'M', 2, '2026-01-05'), (2, 77, 'Maria', 'Santos', 'F', 2, '2026-01-05'), "
                + "(3, 0, 'Pedro', 'Lopez', 'M', 2, '2026-01-05')");
        // Person 3 is now on sheet 1, and that attendance is what later keeps its delete from
        // removing the row.
        db.execSQL("insert into attendee (attendance_id, person_id, agegroup_id) values (1, 3, 2)");
        // This stored birth date is what the form must show again after Back discards a newly
        // picked date.
        db.execSQL("update person set birthdate = '1990-04-12' where id = 1");

        drawer(R.id.nav_registrations);
        assertTrue(shown() instanceof ListRegistration);
        // All three seeded people are listed before any search narrows the list.
        assertEquals(3, rows());

        open("Dela");
        assertEquals(View.GONE, view(R.id.btnSave).getVisibility());
        assertFalse(view(R.id.txtFirstName).isEnabled());
        // While the form is read-only, the delete item stays hidden even for a person who could be
        // deleted.
        assertFalse(menu().findItem(R.id.delete).isVisible());
        shadowOf(activity).clickMenuItem(R.id.edit);
        assertTrue(view(R.id.txtFirstName).isEnabled());
        type(R.id.txtFirstName, "Juanito");
        click(R.id.btnSave);
        assertTrue(shown() instanceof ListRegistration);
        // The rename is checked in the database, not only on screen.
        assertEquals("Juanito", firstName(1));

        // Back from editing drops a picked birth date.
        open("Dela");
        shadowOf(activity).clickMenuItem(R.id.edit);
        click(R.id.btnSetBirthDate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so (2001, 1, 3) shows as 2001-02-03 in the
        // field.
        picker.updateDate(2001, 1, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("2001-02-03", ((TextView) view(R.id.txtBirthDate)).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.back);
        assertEquals("1990-04-12", ((TextView) view(R.id.txtBirthDate)).getText().toString());
        activity.onBackPressed();
        idle();
        // Leaving the form must drop every observer of the municipality list, so no form observer
        // outlives the screen.
        assertFalse(activity.vmRegistration().getMuncityList().hasObservers());

        open("Santos");
        shadowOf(activity).clickMenuItem(R.id.edit);
        // Person 2 has profile_id 77, so delete stays hidden even in edit mode.
        assertFalse(menu().findItem(R.id.delete).isVisible());

        open("Lopez");
        shadowOf(activity).clickMenuItem(R.id.edit);
        deleteAndConfirm();
        // Person 3 has attendance, so a confirmed delete still leaves the row and its first name
        // in place.
        assertEquals("Pedro", firstName(3));

        open("Dela");
        shadowOf(activity).clickMenuItem(R.id.edit);
        assertTrue(menu().findItem(R.id.delete).isVisible());
        deleteAndConfirm();
        assertTrue(shown() instanceof ListRegistration);
        assertEquals(null, firstName(1));
        // Only person 1 was removed, so two rows remain in the list.
        assertEquals(2, rows());
        drawer(R.id.nav_attendance_sheets);
        // Switching to the sheet list must detach the registration list's observer.
        assertFalse(activity.vmRegistration().getList().hasObservers());
    }

    /**
     * Returns to the list if a form is showing, searches, and requires exactly one match before
     * tapping it, so each search term must match a single person.
     */
    private void open(String search) {
        if (!(shown() instanceof ListRegistration)) activity.onBackPressed();
        search(search);
        assertEquals(1, rows());
        tapRow(0);
        assertTrue(shown() instanceof FormRegistration);
    }

    private void deleteAndConfirm() {
        shadowOf(activity).clickMenuItem(R.id.delete);
        // Idling lets the confirmation dialog appear before getLatestDialog looks for it.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private Menu menu() {
        // Idling first lets the toolbar menu reflect the latest menu invalidation before
        // visibility is read.
        idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private int rows() {
        return ((RecyclerView) view(R.id.recyclerView)).getAdapter().getItemCount();
    }

    private String firstName(int id) {
        Cursor c = db.rawQuery("select firstname from person where id = ?", new String[] {Integer.toString(id)});
        // Null when no row matches, which is how the deletion of person 1 is proven.
        String name = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return name;
    }
}
