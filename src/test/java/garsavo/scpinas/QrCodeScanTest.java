/*
 * Seeds one sheet, passes the passcode and opens the sheet, then fakes the scanner by answering
 * the started scan intent with receiveResult. The first scan of a profile code opens the attendee
 * form with the decoded name. The form is filled, signed and saved through the privacy dialog,
 * which must create exactly one attendee row. Scanning the same code again, or text that is not a
 * profile code, shows an alert whose OK returns to the sheet details.
 */
package garsavo.scpinas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.zxing.client.android.Intents;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import garsavo.scpinas.fragment.AttendanceDetails;
import garsavo.scpinas.fragment.FormAttendee;
import garsavo.scpinas.repository.LocalRepository;

/** A scanned profile QR code opens the attendee form; a second scan or an unreadable code is refused. */
public class QrCodeScanTest extends AppHarness {

    @Test
    public void scannedProfileBecomesAttendeeOnce() throws Exception {
        launch();
        LocalRepository.getInstance(context()).getDb().getWritableDatabase().execSQL(
                "insert into attendance (code, descrip, date) values ('Q1', 'Barangay assembly', '2024-05-02')");
        enterPasscode(new java.text.SimpleDateFormat("MMdd").format(new java.util.Date()));
        tapRow(0);
        assertTrue(shown() instanceof AttendanceDetails);

        // An empty extra adds no JSON members beyond the required profile keys.
        String code = QrText.profile(9001, "Maria", "Santos", "");
        scan(code);
        assertTrue(shown() instanceof FormAttendee);
        assertEquals("Santos, Maria", ((TextView) view(R.id.txtName)).getText().toString());
        // No log line may contain the scanned last name.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains("Santos"));

        ((Spinner) view(R.id.spnParticipType)).setSelection(2);
        ((Spinner) view(R.id.spnAgeGroup)).setSelection(1);
        type(R.id.txtAgeAttended, "30");
        // Tapping the signature image opens the signature dialog; one stroke on its canvas is
        // drawn before OK.
        click(R.id.imgViewSignature);
        View pad = ((DialogFragment) dialog("dialog_signature")).getView();
        stroke(pad.findViewById(R.id.canvas));
        pad.findViewById(R.id.btnOk).performClick();
        click(R.id.btnSave);
        ((DialogFragment) dialog("dialog_privacy_policy")).getView().findViewById(R.id.btnOk).performClick();
        assertTrue(shown() instanceof AttendanceDetails);
        Cursor attendees = LocalRepository.getInstance(context()).getDb().getReadableDatabase().rawQuery(
                "select lastname from attendee inner join person on attendee.person_id = person.id where profile_id = 9001", null);
        assertEquals(1, attendees.getCount());
        attendees.close();

        // The same code a second time is refused with an already-attendee message.
        scan(code);
        assertEquals("Santos, Maria is already an attendee", message());
        scan("this is not a profile code");
        assertEquals("Unable to read QR code", message());
        assertTrue(shown() instanceof AttendanceDetails);
    }

    private void scan(String text) {
        click(R.id.btnScanQrCode);
        // The scan button starts the scanner for a result, and the test intercepts it here instead
        // of running it.
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
        // RESULT_OK with the Intents.Scan.RESULT extra mimics what the scanner returns.
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, text));
        idle();
    }

    /** The scan screen's message; OK returns to the sheet's details. */
    private String message() {
        // Reads the latest alert's message and then presses OK.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return text;
    }

    private static void stroke(View pad) {
        long t = SystemClock.uptimeMillis();
        // Down, move and up with rising event times form one continuous stroke on the pad.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 50, 0));
    }
}
