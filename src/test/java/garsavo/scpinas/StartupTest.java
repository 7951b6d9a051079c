/*
 * Checks that MainActivity is the launcher, then seeds three sheets dated relative to today and a
 * person referenced by a benreg row. A wrong passcode shows an error and no fragment; the correct
 * one closes the dialog and shows the sheet list. Passing the passcode removes the sheet uploaded
 * 15 days ago, while the one uploaded yesterday and the never-sent one from 30 days ago remain,
 * and the person is kept.
 */
package garsavo.scpinas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;

import garsavo.scpinas.fragment.ListAttendanceSheet;
import garsavo.scpinas.repository.LocalRepository;

/** The passcode gates the app; passing it sweeps old uploaded sheets and shows the sheet list. */
public class StartupTest extends AppHarness {

    @Test
    public void passcodeGatesTheAppAndSweepsOldUploadedSheets() {
        ComponentName launcher = context().getPackageManager()
                .getLaunchIntentForPackage(context().getPackageName()).getComponent();
        assertEquals(MainActivity.class.getName(), launcher.getClassName());

        launch();
        SQLiteDatabase db = LocalRepository.getInstance(context()).getDb().getWritableDatabase();
        // date('now', ?) with a modifier such as '-15 day' makes each sheet's date relative to the
        // day the test runs.
        String insert = "insert into attendance (code, descrip, date, uploaded_on) values (?, ?, date('now', ?), ?)";
        db.execSQL(insert, new Object[] {"OLD-UP", "uploaded long ago", "-15 day", "2026-01-01 10:00:00"});
        db.execSQL(insert, new Object[] {"NEW-UP", "uploaded yesterday", "-1 day", "2026-01-01 10:00:00"});
        // A null uploaded_on marks a sheet that was never sent, which the sweep keeps however old
        // it is.
        db.execSQL(insert, new Object[] {"OLD-UNSENT", "never sent", "-30 day", null});
        db.execSQL("insert into person (id, firstname, lastname) values (7, 'Rosa', 'Bautista')");
        // The benreg row references person 7, who must survive the sweep.
        db.execSQL("insert into benreg (bendistrib_id, person_id) values (1, 7)");

        DialogFragment passcode = (DialogFragment) dialog("dialog_passcode");
        assertTrue(passcode.getDialog().isShowing());

        enterPasscode("9999");
        TextView info = passcode.getView().findViewById(R.id.txtInfo);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertTrue(info.getText().toString().startsWith("Incorrect Passcode"));
        // No fragment is shown until the passcode is accepted.
        assertNull(activity.getActiveFragment());

        enterPasscode(new java.text.SimpleDateFormat("MMdd").format(new java.util.Date()));
        assertNull(dialog("dialog_passcode"));
        assertTrue(shown() instanceof ListAttendanceSheet);

        // Ordering by code puts NEW-UP before OLD-UNSENT, matching the checks below.
        Cursor cursor = db.rawQuery("select code from attendance order by code", null);
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("NEW-UP", cursor.getString(0));
        cursor.moveToNext();
        assertEquals("OLD-UNSENT", cursor.getString(0));
        cursor.close();
        cursor = db.rawQuery("select id from person where id = 7", null);
        assertEquals(1, cursor.getCount());
        cursor.close();
        // The support action bar is set once the app is past the passcode.
        assertNotNull(activity.getSupportActionBar());
    }
}
