/*
 * Checks the sheet details screen against rows written straight into the database. It covers the
 * male, female, intersex and total counts, and duplicating a sheet into a dated copy that keeps
 * the letter range but not the code or attendees. It also covers deleting sheets, which leaves the
 * user signed in until the last sheet is gone. Each test signs in to the stub server and seeds one
 * sheet with four attendees and a photo before opening it.
 */
package garsavo.scpinas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import garsavo.scpinas.fragment.AttendanceDetails;
import garsavo.scpinas.fragment.FormAttendance;
import garsavo.scpinas.fragment.ListAttendanceSheet;

/** The details screen counts attendees by sex, duplicates a sheet and deletes sheets. */
public class AttendanceDetailsTest extends ScreenSteps {

    /**
     * launch must come first, because signIn calls the activity's view model.
     */
    private void openSheetWithAttendees() throws Exception {
        launch();
        signIn();
        long sheet = insert("insert into attendance (code, date, descrip, letter_start, letter_end) values (?, ?, ?, ?, ?)",
                "C-1", "2024-05-06", "Orientation", "B", "K");
        String[] sexes = {"F", "F", "M", "I"};
        for (String sex : sexes) {
            long person = insert("insert into person (firstname, lastname, sex) values (?, ?, ?)", "Ana", "Bello", sex);
            insert("insert into attendee (attendance_id, person_id, participtype_id, agegroup_id) values (?, ?, 2, 2)",
                    sheet, person);
        }
        // A photo row, so that deleting the sheet also has dependent photo rows to remove.
        insert("insert into attendance_photo (attendance_id, title, photo) values (?, ?, ?)", sheet, "hall", new byte[] {1, 2});
        openFirstSheet();
    }

    @Test
    public void countsBySexAndDuplicatesWithDateAndNewCode() throws Exception {
        openSheetWithAttendees();
        assertTrue(shown() instanceof AttendanceDetails);
        assertEquals("1 2 1 4", ((TextView) view(R.id.txtMaleCount)).getText() + " " + ((TextView) view(R.id.txtFemaleCount)).getText()
                + " " + ((TextView) view(R.id.txtIntersexCount)).getText() + " " + ((TextView) view(R.id.txtTotal)).getText());

        menu(R.id.duplicate);
        assertTrue(shown() instanceof FormAttendance);
        // The copy's description is the original followed by today's yyyy-MM-dd date in brackets.
        String copy = "Orientation (" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ")";
        assertEquals(copy, ((EditText) view(R.id.txtDescrip)).getText().toString());
        click(R.id.btnSave);

        assertTrue(shown() instanceof AttendanceDetails);
        assertEquals(copy, ((TextView) view(R.id.txtDescrip)).getText().toString());
        // The copy starts with no attendees and gets a new code, but it keeps the B-K letter
        // range.
        assertEquals("0", ((TextView) view(R.id.txtTotal)).getText().toString());
        assertEquals(2, number("select count(*) from attendance"));
        assertNotEquals("C-1", text("select code from attendance where descrip = ?", copy));
        assertEquals("B-K", text("select letter_start || '-' || letter_end from attendance where descrip = ?", copy));
    }

    @Test
    public void deleteAsksRemovesEverythingAndSignsOutAfterTheLast() throws Exception {
        openSheetWithAttendees();
        // This person is linked only to a benreg row and to no attendee, and the second test
        // expects them to survive deletion.
        insert("insert into benreg (bendistrib_id, person_id) values (1, ?)",
                insert("insert into person (firstname, lastname) values (?, ?)", "Rosa", "Bautista"));
        // Duplicating first means the first delete leaves one sheet, so the session must still be
        // signed in afterwards.
        menu(R.id.duplicate);
        click(R.id.btnSave);

        menu(R.id.delete);
        assertEquals("Are you sure you want to delete?", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        confirm();
        assertTrue(shown() instanceof ListAttendanceSheet);
        assertEquals(1, number("select count(*) from attendance"));
        assertTrue(activity.vmAuth().isLoggedIn());

        // After the first delete, the remaining sheet is the only row, at position 0.
        tapRow(0);
        menu(R.id.delete);
        confirm();
        assertTrue(shown() instanceof ListAttendanceSheet);
        // The sum covers sheets, attendees, photos and persons without a benreg link; zero means
        // all of these were removed, while Rosa's benreg link kept her row.
        assertEquals(0, number("select (select count(*) from attendance) + (select count(*) from attendee)"
                + " + (select count(*) from attendance_photo) + (select count(*) from person where id not in (select person_id from benreg))"));
        assertEquals("Rosa", text("select firstname from person inner join benreg on person.id = benreg.person_id"));
        // Deleting the last sheet signs the user out.
        assertFalse(activity.vmAuth().isLoggedIn());
    }
}
