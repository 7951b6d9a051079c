/*
 * Exercises the tool classes under Robolectric, each test on its own and using the harness's
 * context(). The tests cover TextUtil's date check and ListAttendanceSheet's tomorrow string, a
 * Person filled from encrypted QR text, the signature pad driven by synthetic touch events, and
 * FileUtil.getPath for both file and content URIs.
 */
package garsavo.scpinas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import garsavo.scpinas.fragment.ListAttendanceSheet;
import garsavo.scpinas.model.Person;
import garsavo.scpinas.tools.FileUtil;
import garsavo.scpinas.tools.SignatureCanvasView;
import garsavo.scpinas.tools.TextUtil;

/** The rules the tool classes carry: dates, profile QR codes, the signature pad, picked files. */
public class ToolsTest extends AppHarness {

    @Test
    public void dateMustBeARealYearMonthDay() {
        // 2024 is a leap year, so 29 February passes, while 2023 has no 30 February: the check
        // must reject days that cannot exist, not just match a digit pattern.
        assertTrue(TextUtil.isDateValid("2024-02-29"));
        assertFalse(TextUtil.isDateValid("2023-02-30"));
        assertFalse(TextUtil.isDateValid("2023-13-01"));
        assertFalse(TextUtil.isDateValid("2023/02/03"));
        // Unpadded month and day, slashes and day-first order are all expected to fail, so callers
        // must send zero-padded year-month-day joined by hyphens.
        assertFalse(TextUtil.isDateValid("2023-2-3"));
        assertFalse(TextUtil.isDateValid("03-02-2023"));
        // Blank and null input must give false rather than throw.
        assertFalse(TextUtil.isDateValid("  "));
        assertFalse(TextUtil.isDateValid(null));
        // dateTomorrow is expected to equal now plus 86,400,000 ms (24 × 60 × 60 × 1000) formatted
        // as yyyy-MM-dd; for example, 2024-02-28 gives 2024-02-29.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L)),
                new ListAttendanceSheet().dateTomorrow());
    }

    @Test
    public void qrCodeFillsTheProfileAndGarbageIsRefused() throws Exception {
        Person person = new Person();
        // The third argument starts with a comma, so it reads as further members of the profile's
        // JSON object. They add province, town and barangay ids and names, plus two person
        // characteristics, one of them with a null id.
        assertTrue(person.initFromEncryptedQrCode(QrText.profile(77, "Jose", "Rizal",
                ",\"middlename\":\"Protacio\",\"province_id\":1,\"province_name\":\"Laguna\","
                + "\"muncity_id\":11,\"muncity_name\":\"Calamba\",\"brgy_id\":111,\"brgy_name\":\"Poblacion\","
                + "\"personchars\":[{\"id\":3,\"name\":\"Solo parent\"},{\"id\":null,\"name\":\"skipped\"}]")));
        assertEquals(77, person.getProfileID());
        // getName is expected in "last, first" order.
        assertEquals("Rizal, Jose", person.getName());
        assertEquals("Protacio", person.getMiddlename());
        assertEquals("Laguna", person.getProvince().getName());
        // The town must carry its province id (1) and the barangay its town id (11), so the parsed
        // address is linked rather than three loose names.
        assertEquals(1, person.getMuncity().provinceID);
        assertEquals("Calamba", person.getMuncity().getName());
        assertEquals(11, person.getBrgy().muncityID);
        assertEquals(111, person.getBrgy().getID());
        // Only one characteristic survives because the entry whose id is null is dropped.
        assertEquals(1, person.getPersonChars().size());
        assertEquals("Solo parent", person.getPersonChars().get(0).getName());

        // Each kind of bad input must return false rather than throw: plain text, a Base64-shaped
        // string, and JSON encrypted with QrText.encrypt that carries only a first name.
        assertFalse(new Person().initFromEncryptedQrCode("not a code at all"));
        assertFalse(new Person().initFromEncryptedQrCode("bm90IGVuY3J5cHRlZCB0ZXh0IQ=="));
        assertFalse(new Person().initFromEncryptedQrCode(QrText.encrypt("{\"firstname\":\"Jose\"}")));
    }

    @Test
    public void signaturePadIsEmptyUntilDrawnAndAfterClearing() {
        // The pad comes from the inflated dialog_signature layout, without a parent, so it has the
        // attributes that layout gives it.
        SignatureCanvasView pad = LayoutInflater.from(context()).inflate(R.layout.dialog_signature, null)
                .findViewById(R.id.canvas);
        assertTrue(pad.isEmpty());
        // One stroke is faked: down at (10,10), a move to (50,30) and up at (80,40), 10 ms apart,
        // all sharing the down time t.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 30, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 80, 40, 0));
        assertFalse(pad.isEmpty());
        // Once drawn, the pad must give a bitmap, and clearCanvas must then make isEmpty true
        // again.
        assertNotNull(pad.getBitmap());
        pad.clearCanvas();
        assertTrue(pad.isEmpty());
    }

    @Test
    public void pickedFileGivesAReadablePath() throws Exception {
        // The seven bytes include zeros, so the copy can be compared byte for byte and not as
        // text.
        byte[] bytes = {'S', 'Q', 'L', 0, 1, 2, 3};
        File local = new File(context().getFilesDir(), "picked.db");
        FileOutputStream out = new FileOutputStream(local);
        out.write(bytes);
        out.close();
        // A file URI is expected to map straight to the file's absolute path.
        assertEquals(local.getAbsolutePath(), FileUtil.getPath(context(), Uri.fromFile(local)));

        // For a content URI, the bytes are registered as the stream the shadow content resolver
        // returns. Whatever path getPath gives must then be readable and hold exactly these bytes.
        Uri document = Uri.parse("content://com.example.documents/document/primary%3ADownload%2Fbackup.db");
        shadowOf(context().getContentResolver()).registerInputStream(document, new ByteArrayInputStream(bytes));
        String path = FileUtil.getPath(context(), document);
        assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));
    }
}
