/*
 * Seeds three sheets with different dates before the passcode and checks several list behaviours.
 * The list must be sorted by date, newest first. The search "SEMIN" must match "seminar"
 * regardless of case and keep the same order. Tapping a filtered row must open that sheet, and the
 * add button must open an empty form with no sheet selected.
 */
package garsavo.scpinas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import garsavo.scpinas.fragment.AttendanceDetails;
import garsavo.scpinas.fragment.FormAttendance;
import garsavo.scpinas.fragment.ListAttendanceSheet;
import garsavo.scpinas.repository.LocalRepository;

/** The sheet list, newest first; search; tapping a sheet opens it; the button opens an empty form. */
public class AttendanceSheetListTest extends AppHarness {

    @Test
    public void listsNewestFirstSearchesAndOpensSheets() {
        launch();
        SQLiteDatabase db = LocalRepository.getInstance(context()).getDb().getWritableDatabase();
        String insert = "insert into attendance (code, descrip, date) values (?, ?, ?)";
        db.execSQL(insert, new Object[] {"C1", "Coastal cleanup", "2024-05-02"});
        db.execSQL(insert, new Object[] {"C2", "Nutrition seminar", "2024-06-10"});
        db.execSQL(insert, new Object[] {"C3", "Youth seminar", "2024-04-01"});
        enterPasscode(new java.text.SimpleDateFormat("MMdd").format(new java.util.Date()));
        assertTrue(shown() instanceof ListAttendanceSheet);

        // Expected order is by date descending, which differs from the insert order C1, C2, C3.
        assertRows("Nutrition seminar", "Coastal cleanup", "Youth seminar");

        search("SEMIN");
        assertRows("Nutrition seminar", "Youth seminar");

        // Position 1 of the filtered list is Youth seminar, which was position 2 before the
        // search, so this checks that taps map to the filtered rows.
        tapRow(1);
        assertTrue(shown() instanceof AttendanceDetails);
        assertEquals("Youth seminar", ((TextView) view(R.id.txtDescrip)).getText().toString());

        activity.onBackPressed();
        assertTrue(shown() instanceof ListAttendanceSheet);
        click(R.id.btnAdd);
        assertTrue(shown() instanceof FormAttendance);
        assertEquals("", ((TextView) view(R.id.txtDescrip)).getText().toString());
        // A selected ID of 0 means the form creates a new sheet rather than editing one.
        assertEquals(0, activity.vmAttendance().getSelectedID());
    }

    /**
     * Lays the list out so holders are bound, then compares the heading text at each adapter
     * position in order.
     */
    private void assertRows(String... descriptions) {
        RecyclerView list = view(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(descriptions.length, list.getAdapter().getItemCount());
        for (int i = 0; i < descriptions.length; i++) {
            TextView heading = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.txtHeading);
            assertEquals(descriptions[i], heading.getText().toString());
        }
    }
}
