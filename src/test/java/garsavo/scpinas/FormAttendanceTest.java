/*
 * Walks the new-sheet form opened from the list's add button through each validation, then saves
 * it. The test types bad values into the date, description and latitude fields and checks each
 * error. It then sets the surname-letter spinners, picks province, municipality and barangay, and
 * takes coordinates from a simulated GPS fix. After the save it checks the details screen and
 * reads the stored attendance row back.
 */
package garsavo.scpinas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import garsavo.scpinas.fragment.AttendanceDetails;
import garsavo.scpinas.fragment.FormAttendance;

/** A new sheet from the list's add button is checked, picks its places and location, and is saved. */
public class FormAttendanceTest extends ScreenSteps {

    @Test
    public void newSheetIsCheckedThenSavedWithLettersPlacesAndCoordinates() throws Exception {
        // The add button on the start screen opens an empty FormAttendance.
        start();
        click(R.id.btnAdd);
        assertTrue(shown() instanceof FormAttendance);

        // The date is in the right shape, but 30 February is not a real day, so the format error
        // still appears.
        type(R.id.txtDate, "2024-02-30");
        click(R.id.btnSave);
        assertEquals("Please enter valid date format (yyyy-mm-dd)",
                error(R.id.txtDate));

        type(R.id.txtDate, "2024-05-06");
        // A description of only spaces is treated as empty.
        type(R.id.txtDescrip, "  ");
        click(R.id.btnSave);
        assertEquals("Please fill-out description", error(R.id.txtDescrip));
        // A failed save keeps the form on screen.
        assertTrue(shown() instanceof FormAttendance);

        type(R.id.txtDescrip, "Parenting session");
        type(R.id.txtVenue, "Hall");
        ((Spinner) view(R.id.spnLetterStart)).setSelection(1);
        ((Spinner) view(R.id.spnLetterEnd)).setSelection(10);
        // Each pick resolves to id 1 in the saved row: province Benguet, city Baguio, barangay
        // Irisan.
        pick(R.id.txtProvince, "Ben");
        pick(R.id.txtMuncity, "Bag");
        pick(R.id.txtBrgy, "Iri");
        // Moves focus away from the barangay field before the location step.
        view(R.id.txtVenue).requestFocus();

        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Location must be enabled and the fine-location permission granted before the
        // latitude/longitude button can use the simulated fix.
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(16.41);
        here.setLongitude(120.59);
        shadowOf(locations).simulateLocation(here);
        click(R.id.btnLatLng);
        assertEquals("16.41", ((EditText) view(R.id.txtLat)).getText().toString());
        // A lone minus sign cannot be read as a coordinate.
        type(R.id.txtLat, "-");
        click(R.id.btnSave);
        assertEquals("Please enter valid coordinates", error(R.id.txtLat));
        type(R.id.txtLat, "16.41");

        click(R.id.btnSave);
        assertTrue(shown() instanceof AttendanceDetails);
        // After saving, no location listeners or municipality-list observers are left behind.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertFalse(activity.vmRegistration().getMuncityList().hasObservers());
        // The venue is shown joined with the barangay, city and province names.
        assertEquals("Hall Irisan Baguio City Benguet", ((TextView) view(R.id.txtVenue)).getText().toString());
        // Spinner positions 1 and 10 gave letters B and K.
        assertEquals("Surname initials: B - K", ((TextView) view(R.id.txtLetters)).getText().toString());
        // Reads back the stored row: date, description, letters, the three place ids and both
        // coordinates.
        assertEquals("2024-05-06 Parenting session B K 1 1 1 16.41 120.59",
                text("select date || ' ' || descrip || ' ' || letter_start || ' ' || letter_end || ' ' || province_id"
                        + " || ' ' || muncity_id || ' ' || brgy_id || ' ' || lat || ' ' || lng from attendance"));
    }
}
