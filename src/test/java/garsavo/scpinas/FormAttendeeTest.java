/*
 * Covers registering a person and adding them as an attendee to a sheet limited to surnames B to
 * K, then editing and deleting an attendee. Setup writes SQL rows directly. The helpers drive the
 * signature pad with touch events, and fake a camera that returns a JPEG written into the file the
 * form prepared. Each save is pressed once per failing check to read that check's message. The
 * result is then confirmed through the privacy dialog and the stored rows are read back.
 */
package garsavo.scpinas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import garsavo.scpinas.fragment.AttendanceDetails;
import garsavo.scpinas.fragment.FormAttendee;
import garsavo.scpinas.fragment.FormRegistration;

/** Register a person, then fill the attendee form through its checks; edit, edit profile, delete. */
public class FormAttendeeTest extends ScreenSteps {

    /**
     * Launches the app, then adds a sheet with surname letters B to K. It returns the new row id;
     * eventID 0 leaves it unlinked.
     */
    private long openSheet(int eventID) {
        launch();
        return insert("insert into attendance (event_id, code, date, descrip, letter_start, letter_end) values (?, 'C-7', '2024-05-06', 'Camp day', 'B', 'K')", eventID);
    }

    private View dialogView(String tag) {
        return ((DialogFragment) dialog(tag)).getView();
    }

    /** Opens the signature pad, draws a stroke when asked, and presses Ok. */
    private void signature(boolean draw) {
        click(R.id.imgViewSignature);
        View canvas = dialogView("dialog_signature").findViewById(R.id.canvas);
        // Without drawing, the action array is empty, so Ok is pressed on a blank pad.
        for (int action : draw ? new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP} : new int[0]) {
            // ACTION_DOWN, UP and MOVE are 0, 1 and 2. The points are (10,10) for down, (70,50)
            // for move and (40,30) for up, which gives the pad a visible stroke.
            canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10 + 30 * action, 10 + 20 * action, 0));
        }
        dialogView("dialog_signature").findViewById(R.id.btnOk).performClick();
        idle();
    }

    /**
     * Registers a camera activity for the capture intent so tapping the photo starts it, and keeps
     * the started intent to answer later.
     */
    private void takePhoto() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        click(R.id.imgViewPhoto);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The form has already created the capture's target file in the app's pictures folder. A
        // 440x560 JPEG is written into it before RESULT_OK is delivered.
        File[] files = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        FileOutputStream out = new FileOutputStream(files[0]);
        Bitmap.createBitmap(440, 560, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent());
        idle();
    }

    @Test
    public void registerThenAddAttendeeThroughEveryCheck() throws Exception {
        // The sheet points at event 7 before that event exists; the event, its required field 7
        // and one person characteristic are added before the sheet is opened.
        openSheet(7);
        insert("insert into event (id, title, date_start, date_end) values (7, 'Youth camp', '2024-05-06', '2024-05-06')");
        insert("insert into event_requiredfield (id, event_id, requiredfield_id, descrip) values (1, 7, 7, 'Disability questions')");
        insert("insert into personchar (id, name) values (1, 'Solo parent')");
        insert("insert into event_personchar (event_id, personchar_id) values (7, 1)");
        openFirstSheet();

        click(R.id.btnRegister);
        type(R.id.txtFirstName, "Maria");
        click(R.id.btnSave);
        // Last name is required.
        assertEquals("Required", error(R.id.txtLastName));
        type(R.id.txtLastName, "Santos");
        type(R.id.txtEmail, "maria@");
        click(R.id.btnSave);
        assertEquals("Invalid email address", error(R.id.txtEmail));
        type(R.id.txtEmail, "maria@example.org");
        click(R.id.radioBtnFemale);
        ((Spinner) view(R.id.spnGender)).setSelection(2);
        type(R.id.txtGroup, "Youth");
        pick(R.id.txtProvince, "Ben");
        pick(R.id.txtMuncity, "Bag");
        type(R.id.txtMuncity, "Baguio"); // a municipality no longer matching its pick is dropped, not saved
        view(R.id.txtEmail).requestFocus();
        click(R.id.btnSave);
        // Province 1 is kept, but the municipality typed over its pick is stored as 0.
        assertEquals("1 0", text("select province_id || ' ' || muncity_id from person"));

        assertTrue(shown() instanceof FormAttendee);
        click(R.id.btnSave);
        // Santos starts with S, outside the sheet's B to K range, so the attendee save is refused
        // until the surname changes.
        assertEquals("Only surname starts w/ letter B to K will be accepted.", ((TextView) view(R.id.txtViewError)).getText().toString());
        click(R.id.btnEditProfile);
        assertTrue(shown() instanceof FormRegistration);
        view(R.id.txtProvince).requestFocus();
        type(R.id.txtProvince, "Benguet X"); // the same for the province
        view(R.id.txtLastName).requestFocus();
        type(R.id.txtLastName, "Bautista");
        click(R.id.btnSave);
        // Bautista starts with B, so the renamed profile now passes the letter rule.
        assertEquals("Bautista, Maria", ((TextView) view(R.id.txtName)).getText().toString());

        click(R.id.btnSave);
        // Participation type must be chosen first.
        assertEquals("Select Type.", error(R.id.txtParticipType));
        ((Spinner) view(R.id.spnParticipType)).setSelection(2);
        click(R.id.btnSave);
        // Spinner position 2 is a type that asks for the age attended.
        assertEquals("Age is required for 17 and below", error(R.id.txtAgeAttended));
        view(R.id.txtAgeAttended).requestFocus();
        type(R.id.txtAgeAttended, "30");
        view(R.id.txtRemarks).requestFocus();
        // An age of 30 sets the age group to "18 to 59" once focus leaves the field.
        assertEquals("18 to 59", ((Spinner) view(R.id.spnAgeGroup)).getSelectedItem().toString());

        click(R.id.btnSave);
        // At least one person characteristic must be checked.
        assertEquals("Required", error(R.id.lblPersonchars));
        ViewGroup chars = view(R.id.containerPersonChars);
        CheckBox solo = (CheckBox) ((ViewGroup) chars.getChildAt(0)).getChildAt(0);
        CheckBox none = (CheckBox) ((ViewGroup) chars.getChildAt(1)).getChildAt(0);
        none.setChecked(true);
        solo.setChecked(true);
        // Checking a real characteristic clears the "none" box, so both cannot be checked.
        assertTrue(!none.isChecked());

        click(R.id.btnSave);
        // Required field 7 on event 7 adds the Washington question, which must be answered.
        assertEquals("Answer washington question", error(R.id.txtViewWashington));
        ((Spinner) ((ViewGroup) view(R.id.layoutWashington)).getChildAt(1)).setSelection(2);

        ((CheckBox) view(R.id.checkNoSignature)).setChecked(true);
        click(R.id.btnSave);
        // With no signature and no photo, the save stops before the privacy dialog.
        assertNull(dialog("dialog_privacy_policy"));
        takePhoto();
        assertEquals(View.VISIBLE, view(R.id.btnRemovePhoto).getVisibility());
        click(R.id.btnSave);
        dialogView("dialog_privacy_policy").findViewById(R.id.btnCancel).performClick();
        // Cancelling the privacy dialog saves nothing.
        assertEquals(0, number("select count(*) from attendee"));

        signature(false); // an empty pad leaves the photo's remove button alone
        assertEquals(View.VISIBLE, view(R.id.btnRemovePhoto).getVisibility());
        signature(true);
        ((CheckBox) view(R.id.checkNoSignature)).setChecked(false);
        // The signature is present and the no-signature box cleared, so the save reaches the
        // privacy dialog again.
        click(R.id.btnSave);
        dialogView("dialog_privacy_policy").findViewById(R.id.btnOk).performClick();
        idle();

        assertTrue(shown() instanceof AttendanceDetails);
        assertEquals("1", ((TextView) view(R.id.txtFemaleCount)).getText().toString());
        // Expected values: participation type 3 comes from spinner position 2, then age group 2
        // and age 30. Signature and photo are both stored, there is one characteristic, and the
        // Washington response is 2. Province_id is 0 because "Benguet X" no longer matched its
        // pick.
        assertEquals("Bautista Female Youth 3 2 30 1 1 1 2 0", text("select lastname || ' ' || gender || ' ' || p.`group`"
                + " || ' ' || participtype_id || ' ' || a.agegroup_id || ' ' || age_attended || ' ' || (signature is not null)"
                + " || ' ' || (a.photo is not null) || ' ' || (select count(*) from attendee_personchar)"
                + " || ' ' || (select response_id from attendee_questionstat) || ' ' || province_id from attendee a join person p on p.id = a.person_id"));
    }

    @Test
    public void editKeepsProfileGenderAndGroupThenDelete() throws Exception {
        long sheet = openSheet(0);
        // The person already has gender and group set, which the profile edit must keep.
        long person = insert("insert into person (firstname, lastname, sex, gender, `group`, agegroup_id) values ('Carla', 'Bello', 'F', 'Female', 'Youth', 2)");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The saved attendee carries a small PNG as its signature, so it can be saved without
        // drawing one.
        insert("insert into attendee (attendance_id, person_id, participtype_id, agegroup_id, age_attended, signature) values (?, ?, 2, 2, 30, ?)",
                sheet, person, png.toByteArray());
        openFirstSheet();

        click(R.id.btnAttendees);
        tapRow(0);
        click(R.id.btnEditProfile); // the saved attendee's profile keeps its gender and group
        assertEquals("Female", ((Spinner) view(R.id.spnGender)).getSelectedItem().toString());
        assertEquals("Youth", ((TextView) view(R.id.txtGroup)).getText().toString());
        click(R.id.btnSave);
        assertTrue(shown() instanceof FormAttendee);
        assertEquals("Female Youth", text("select gender || ' ' || `group` from person"));

        // With location enabled and permitted but no fix simulated, the save below must still
        // leave no location listeners registered.
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(R.id.btnLatLng);
        type(R.id.txtRemarks, "Came late");
        click(R.id.btnSave);
        dialogView("dialog_privacy_policy").findViewById(R.id.btnOk).performClick();
        assertEquals("Came late", text("select remarks from attendee"));
        assertTrue(shown() instanceof AttendanceDetails);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        click(R.id.btnAttendees);
        tapRow(0);
        click(R.id.btnDelete);
        // Deleting asks for confirmation, then returns to the sheet with a total of 0.
        confirm();
        assertTrue(shown() instanceof AttendanceDetails);
        assertEquals("0", ((TextView) view(R.id.txtTotal)).getText().toString());
        assertEquals(0, number("select count(*) from attendee"));
    }
}
