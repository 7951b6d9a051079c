/*
 * Builds a sheet with two attendees in SQLite, gets past the passcode and opens the sheet's
 * attendee list. The test checks the list's size before and after a search, then opens the
 * matching attendee in the attendee form.
 */
package garsavo.scpinas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

import garsavo.scpinas.fragment.AttendanceDetails;
import garsavo.scpinas.fragment.FormAttendee;
import garsavo.scpinas.fragment.ListAttendee;
import garsavo.scpinas.repository.LocalRepository;

/** The attendee list of a sheet lists, searches, and opens an attendee in edit mode. */
public class ListAttendeeTest extends ScreenSteps {

    @Test
    public void listsSearchesAndOpensAnAttendeeForEditing() {
        launch();
        SQLiteDatabase db = LocalRepository.getInstance(context()).getDb().getWritableDatabase();
        // The sheet is dated today; the list row opened by tapRow(0) is this sheet.
        db.execSQL("insert into attendance (id, code, descrip, date) values (1, 'S1', 'Barangay meeting', date('now'))");
        db.execSQL("insert into person (id, firstname, lastname, sex, agegroup_id) values (1, 'Ana', 'Cruz', 'F', 2), (2, 'Ben', 'Reyes', 'M', 2)");
        db.execSQL("insert into attendee (attendance_id, person_id, participtype_id, agegroup_id) values (1, 1, 2, 2), (1, 2, 2, 2)");
        // The passcode entered is today's month and day as MMdd, for example 0315 on 15 March.
        enterPasscode(new SimpleDateFormat("MMdd").format(new Date()));

        tapRow(0);
        assertTrue(shown() instanceof AttendanceDetails);
        click(R.id.btnAttendees);
        assertTrue(shown() instanceof ListAttendee);
        assertEquals(2, rows());

        // "Rey" leaves only Ben Reyes.
        search("Rey");
        assertEquals(1, rows());
        tapRow(0);
        assertTrue(shown() instanceof FormAttendee);
        assertEquals("Reyes, Ben", ((TextView) view(R.id.txtName)).getText().toString());
        // An attendee opened from this list is in edit mode, so the delete button is shown.
        assertEquals(View.VISIBLE, view(R.id.btnDelete).getVisibility());
        // Leaving the list removes its observers.
        assertFalse(activity.vmAttendee().getList().hasObservers());
    }

    /**
     * Counts the rows currently in the visible RecyclerView's adapter.
     */
    private int rows() {
        return ((RecyclerView) view(R.id.recyclerView)).getAdapter().getItemCount();
    }

}
