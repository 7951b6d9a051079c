/*
 * Exercises public calls that no screen makes, in three tests. The first runs beneficiary
 * registration insert, update and delete through LocalRepository and an encrypted backup round
 * trip. It then runs ImageViewModel's bytes, Base64 and EXIF rotation, an NsdViewModel value
 * posted from a background thread, and a LocationListener fix and teardown. The second seeds
 * lookup tables and checks the keyword filters. The third checks isAttendee for a selected person
 * on a sheet.
 */
package garsavo.scpinas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.util.Base64;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import garsavo.scpinas.model.BenReg;
import garsavo.scpinas.model.Person;
import garsavo.scpinas.repository.LocalRepository;
import garsavo.scpinas.tools.Aes;
import garsavo.scpinas.tools.LocationListener;
import garsavo.scpinas.viewmodel.ImageViewModel;
import garsavo.scpinas.viewmodel.NsdViewModel;
import garsavo.scpinas.viewmodel.RegistrationViewModel;

/** Public calls no screen makes (beneficiary registration, images, NSD, location, isAttendee); keyword filters. */
public class PublicCallsTest extends AppHarness {

    @Test
    public void callsWithoutScreensWork() throws Exception {
        launch();
        LocalRepository repository = LocalRepository.getInstance(context());
        SQLiteDatabase db = repository.getDb().getWritableDatabase();
        // A distribution type and distribution 1 must exist before the registration is queried by
        // bendistrib_id 1.
        db.execSQL("insert into bendistribtype (id, name) values (1, 'Food pack')");
        db.execSQL("insert into bendistrib (id, bendistribtype_id, code, date) values (1, 1, 'BD1', date('now'))");
        Person person = new Person();
        person.setFirstname("Rosa");
        person.setLastname("Bautista");
        BenReg benReg = new BenReg(1);
        benReg.setPerson(person);
        // Inserting stores the attached person too and assigns the generated id, which the next
        // line requires to be positive.
        repository.insertBenReg(benReg);
        assertTrue(benReg.getID() > 0);
        assertEquals("Food pack", firstValue(repository.queryBenDistrib(" where b.id = ? ", new String[] {"1"}, null), "bendistribtype"));
        String[] distrib = {"1"};
        assertEquals("Rosa", firstValue(repository.queryBenReg(" where b.bendistrib_id = ? ", distrib, null), "firstname"));
        benReg.setRemarks("second visit");
        person.setFirstname("Rosario");
        // One update writes both the registration's remark and the person's changed first name.
        repository.updateBenReg(benReg);
        assertEquals("Rosario", firstValue(repository.queryBenReg(" where b.bendistrib_id = ? ", distrib, null), "firstname"));
        assertEquals("second visit", firstValue(repository.queryBenReg(" where b.bendistrib_id = ? ", distrib, null), "remarks"));
        // Deleting distribution 1 removes its registrations and also the person, as the empty
        // person table below shows.
        repository.deleteBenDistrib(1);
        assertEquals(null, firstValue(repository.queryBenReg(" where b.bendistrib_id = ? ", distrib, null), "firstname"));
        assertEquals(null, firstValue(db.rawQuery("select firstname from person", null), "firstname"));
        // The backup is encrypted; decrypting it with Aes.decryptFile must reproduce the database
        // file byte for byte.
        File encrypted = repository.getDb().backUpEncryptedDbFile(new File(context().getCacheDir(), "backup"));
        File plain = Aes.decryptFile(encrypted.getPath(), new File(context().getCacheDir(), "plain.db").getPath());
        assertArrayEquals(Files.readAllBytes(context().getDatabasePath("SCPMainData").toPath()), Files.readAllBytes(plain.toPath()));

        ImageViewModel image = new ImageViewModel();
        // A small 8 by 8 bitmap is enough to get a non-empty compressed byte array.
        image.setBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        byte[] bytes = image.getByte().getValue();
        assertTrue(bytes.length > 0);
        assertNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        // getEncoded must be the Base64 DEFAULT encoding of exactly the bytes from getByte.
        assertEquals(Base64.encodeToString(bytes, Base64.DEFAULT), image.getEncoded().getValue());
        File jpeg = new File(context().getCacheDir(), "rotated.jpg");
        Files.write(jpeg.toPath(), jpegWithOrientation6());
        // The orientation tag in the test JPEG must come back as a 90 degree rotation.
        assertEquals(90, ImageViewModel.getExifRotation(jpeg.getPath()));

        final NsdViewModel nsd = new NsdViewModel();
        final NsdServiceInfo service = new NsdServiceInfo();
        // The value is posted from a non-main thread; join and then idle let the post reach the
        // LiveData on the main looper.
        Thread discovery = new Thread(new Runnable() {
            public void run() {
                nsd.postSelectedServiceInfo(service);
            }
        });
        discovery.start();
        discovery.join();
        idle();
        assertSame(service, nsd.getSelectedServiceInfo().getValue());

        // The fine location permission and an enabled GPS provider are set before LocationListener
        // is built so that it can register for updates.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationListener listener = new LocationListener(activity);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(16.41);
        fix.setLongitude(120.59);
        // The simulated fix is delivered, and idling runs the callbacks that store latitude and
        // longitude.
        shadowOf(manager).simulateLocation(fix);
        idle();
        assertEquals(16.41, listener.getLat(), 1e-9);
        assertEquals(120.59, listener.getLng(), 1e-9);
        // GPS off with location on (network only) does not re-register without end.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Running ten tasks and then finding the looper idle shows the listener is not reposting
        // itself forever.
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        // Destroying the activity must leave no registered location listeners.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void keywordFiltersRun() {
        launch();
        SQLiteDatabase db = LocalRepository.getInstance(context()).getDb().getWritableDatabase();
        // The doubled quote is SQL escaping, so the stored name holds one apostrophe.
        db.execSQL("insert into org (id, name) values (1, 'O''Neil Foundation'), (2, 'Red Cross')");
        db.execSQL("insert into occupation (id, name) values (1, 'Farmer'), (2, 'Teacher')");
        db.execSQL("insert into `group` (id, name) values (1, 'Youth'), (2, 'Elders')");
        RegistrationViewModel vm = activity.vmRegistration();
        // A keyword with a bare apostrophe must still find the name.
        assertEquals("O'Neil Foundation", vm.getOrgs("O'Neil").get(0).toString());
        // "arm" matches only inside "Farmer", so the filter matches substrings, not prefixes.
        assertEquals(1, vm.getOccupations("arm").size());
        assertEquals(1, vm.getGroups("out").size());
        // Provinces and participation types are not seeded here, so these counts come from rows
        // the database already holds.
        assertEquals(1, vm.getProvinces("Ceb").size());
        assertEquals(2, vm.getParticipTypes("Facil").size());
    }

    @Test
    public void selectedPersonOnASheetIsAnAttendee() {
        launch();
        SQLiteDatabase db = LocalRepository.getInstance(context()).getDb().getWritableDatabase();
        // Person 1 is looked up by id 1, even though its profile_id is 2.
        db.execSQL("insert into person (id, profile_id, firstname, lastname, sex) values (1, 2, 'Ana', 'Cruz', 'F'), (2, 0, 'Jose', 'Reyes', 'M')");
        db.execSQL("insert into attendance (id, code, descrip, date) values (1, 'S-1', 'Session', date('now'))");
        db.execSQL("insert into attendee (attendance_id, person_id, code) values (1, 1, 'A1')");
        RegistrationViewModel vm = activity.vmRegistration();
        vm.setSelectedByID(1);
        // The attendee row for person 1 on sheet 1 makes isAttendee true.
        assertTrue(vm.isAttendee());
    }

    private static String firstValue(Cursor cursor, String column) {
        // Returns null when the cursor has no row, and always closes the cursor.
        String value = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(column)) : null;
        cursor.close();
        return value;
    }

    /** A bare JPEG whose EXIF orientation tag is 6 (rotate 90). */
    private static byte[] jpegWithOrientation6() {
        // Values above 0x7F are written as ints and narrowed to bytes below.
        int[] b = {0xFF, 0xD8, 0xFF, 0xE1, 0x00, 0x22, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0x00, 0x2A, 0, 0, 0, 8,
                0x00, 0x01, 0x01, 0x12, 0x00, 0x03, 0, 0, 0, 1, 0x00, 0x06, 0, 0, 0, 0, 0, 0, 0xFF, 0xD9};
        byte[] bytes = new byte[b.length];
        // The cast keeps the low 8 bits, so 0xFF becomes the byte -1.
        for (int i = 0; i < b.length; i++) bytes[i] = (byte) b[i];
        return bytes;
    }
}
