/*
 * Checks the list of people not yet on a sheet. The sheet's event requires a phone number, and
 * three invitees are inserted, one of them already an attendee. The test searches the remaining
 * two and opens one who has a phone straight into the attendee form. The one without a phone goes
 * first to the registration form, which must save the phone before the attendee form opens.
 */
package garsavo.scpinas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import garsavo.scpinas.fragment.FormAttendee;
import garsavo.scpinas.fragment.FormRegistration;
import garsavo.scpinas.fragment.ListAddNewAttendee;

/** People not yet on the sheet are listed and searched; a profile lacking a required field is completed first. */
public class ListAddNewAttendeeTest extends ScreenSteps {

    /** A person downloaded as an invitee of event 5 (the start-up sweep keeps only attendees and invitees). */
    private long person(String first, String last, String phone) {
        // Agegroup 2 and sex F are fixed; the phone may be null to leave the required field empty.
        long id = insert("insert into person (firstname, lastname, sex, phoneno, agegroup_id) values (?, ?, 'F', ?, 2)",
                first, last, phone);
        insert("insert into invitee (event_id, person_id) values (5, ?)", id);
        return id;
    }

    /**
     * Runs a search and returns how many rows the list then holds.
     */
    private int found(String query) {
        search(query);
        return ((RecyclerView) view(R.id.recyclerView)).getAdapter().getItemCount();
    }

    @Test
    public void listsSearchesAndAsksForMissingRequiredInfo() throws Exception {
        launch();
        insert("insert into event (id, title, date_start, date_end) values (5, ?, ?, ?)", "Parenting", "2024-05-06", "2024-05-06");
        // Required field 3 is the phone number on event 5, so a person without one must be
        // completed before being added.
        insert("insert into event_requiredfield (id, event_id, requiredfield_id, descrip) values (1, 5, 3, ?)", "Phone number");
        long sheet = insert("insert into attendance (event_id, code, date, descrip) values (5, ?, ?, ?)",
                "C-5", "2024-05-06", "Parenting session");
        // Ana is already on the sheet, so only Joana and Pedro are offered.
        insert("insert into attendee (attendance_id, person_id, participtype_id, agegroup_id) values (?, ?, 2, 2)",
                sheet, person("Ana", "Bautista", "09170000000"));
        person("Joana", "Cruz", "09171234567");
        person("Pedro", "Dizon", null);
        openFirstSheet();

        click(R.id.btnAddAttendee);
        assertTrue(shown() instanceof ListAddNewAttendee);
        assertEquals(2, ((RecyclerView) view(R.id.recyclerView)).getAdapter().getItemCount());
        // The expected counts: "iz" matches nobody even though it occurs inside Dizon, while "Di"
        // finds Dizon and "oan" finds Joana.
        assertEquals(0, found("iz"));
        assertEquals(1, found("Di"));
        assertEquals(1, found("oan"));
        tapRow(0);
        assertTrue(shown() instanceof FormAttendee);
        // Joana has a phone, so she goes straight to the attendee form.
        assertEquals("Cruz, Joana", ((TextView) view(R.id.txtName)).getText().toString());

        click(R.id.btnBack);
        click(R.id.btnAddAttendee);
        search("Di");
        tapRow(0);
        // Pedro lacks the required phone, so the registration form opens titled "Update Required
        // Info" and requires it on save.
        assertTrue(shown() instanceof FormRegistration);
        assertEquals("Update Required Info", activity.getTitle().toString());
        click(R.id.btnSave);
        assertEquals("Required", error(R.id.txtPhone));

        type(R.id.txtPhone, "09175551234");
        click(R.id.btnSave);
        assertTrue(shown() instanceof FormAttendee);
        assertEquals("Dizon, Pedro", ((TextView) view(R.id.txtName)).getText().toString());
        // The phone entered in the form is written to the person's row.
        assertEquals("09175551234", text("select phoneno from person where lastname = ?", "Dizon"));
    }
}
