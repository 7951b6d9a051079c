/*
 * Covers the drawer's backup and import actions. Backup is first made to fail by a plain file
 * where its folder belongs, then must write exactly one .scpbak file byte-identical to the
 * SCPMainData database. Import is fed through the chooser result. An unreadable uri and a database
 * with the wrong attendance table each show an error and keep the activity running. A copy of the
 * real database replaces the data, finishes the activity and starts MainActivity again.
 */
package garsavo.scpinas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import garsavo.scpinas.repository.LocalRepository;

/** Import of a database file (bad file: the helper's error; good file: data replaced, app restarted); backup. */
public class BackupImportTest extends AppHarness {

    @Test
    public void backupCopiesTheDatabaseToExternalStorage() throws Exception {
        start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A plain file with the folder's name stops the backup folder from being created, which
        // must produce "Backup Failed!".
        File blocker = new File(Environment.getExternalStorageDirectory(), "SCPAttendanceBackup");
        blocker.createNewFile();
        drawer(R.id.nav_export_db);
        assertEquals("Backup Failed!", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        blocker.delete();
        drawer(R.id.nav_export_db);

        File[] files = new File(Environment.getExternalStorageDirectory(), "SCPAttendanceBackup").listFiles();
        assertEquals(1, files.length);
        // Exactly one file must match the backup name pattern, and its bytes must equal the live
        // database file.
        assertTrue(files[0].getName().matches("ATT\\d{4}_\\d{2}_\\d{2}_\\d{4}_\\d{2}\\.scpbak"));
        assertArrayEquals(Files.readAllBytes(context().getDatabasePath("SCPMainData").toPath()),
                Files.readAllBytes(files[0].toPath()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Backup Complete",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void importRejectsABadFileAndRestartsWithAGoodOne() throws Exception {
        start();
        LocalRepository repository = LocalRepository.getInstance(context());
        // The KEEP row is copied into good.db and then deleted from the live database, so finding
        // it after import proves that the file replaced the data.
        repository.getDb().getWritableDatabase().execSQL("insert into attendance (code, date) values ('KEEP', date('now'))");
        // Closing first writes everything to the database file on disk before it is copied.
        repository.getDb().close();
        File good = new File(context().getCacheDir(), "good.db");
        Files.copy(context().getDatabasePath("SCPMainData").toPath(), good.toPath(), StandardCopyOption.REPLACE_EXISTING);
        repository.getDb().getWritableDatabase().execSQL("delete from attendance");
        File bad = new File(context().getCacheDir(), "bad.db");
        // A readable SQLite file whose attendance table has only an id column, so this exercises
        // the schema check rather than a read failure.
        SQLiteDatabase badDb = SQLiteDatabase.openOrCreateDatabase(bad, null);
        badDb.execSQL("create table attendance (id integer)");
        badDb.close();

        // No provider serves this authority, so opening the uri fails and gives the read error.
        pickFile(Uri.parse("content://garsavo.scpinas.nowhere/SCPMainData.db"));
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                .startsWith("Unable to read the selected file."));
        pickFile(Uri.fromFile(bad));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Invalid Database File"));
        // A rejected file must leave the activity running.
        assertFalse(activity.isFinishing());

        pickFile(Uri.fromFile(good));
        assertTrue(activity.isFinishing());
        // After a good import the activity finishes and starts MainActivity again.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Cursor cursor = LocalRepository.getInstance(context()).getDb().getReadableDatabase()
                .rawQuery("select code from attendance", null);
        assertTrue(cursor.moveToFirst());
        assertEquals("KEEP", cursor.getString(0));
        cursor.close();
    }

    /**
     * Each pick goes through the drawer's import item, takes the chooser intent the app started,
     * and answers it with RESULT_OK and the file uri as the data.
     */
    private void pickFile(Uri file) {
        drawer(R.id.nav_import_db);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        idle();
    }

}
