/*
 * Keeps the app's SQLite database in one file under the app's databases directory, seeded from a
 * bundled asset and served through SQLiteOpenHelper. The constructor records that directory and
 * copies the asset database on first run, and onUpgrade patches the gender table of older files.
 * Import checks a chosen file for six required tables and then overwrites the main file, while the
 * backups vacuum it and then copy or encrypt it. Attach and export copy a blank asset database,
 * attach it to the helper's connection and fill it by SQL. Before a database file is replaced, the
 * helper opens and closes its own connection, so no handle of its own stays open on the main file
 * during the copy.
 */
package garsavo.scpinas.repository;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import garsavo.scpinas.tools.Aes;
import garsavo.scpinas.tools.FileUtil;

public class SQLiteHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares this with the version stored in the file, so a file stamped lower
     * goes through onUpgrade with its old version when it is opened.
     */
    private static final int DB_VERSION = 13;
    private static String DB_NAME = "SCPMainData";
    private static String ASSET_DB_FILENAME = "SCPMainData.db";
    private static String ASSET_BLANKDB_FILENAME = "BlankData.db";
    /**
     * Static and rewritten by every constructor call, so attachDb, importDb and
     * populatePostedAttendanceDB build their paths from the most recently constructed helper's
     * context.
     */
    private static String DB_DIR = "";
    private final Context context;
    /**
     * Holds the reason for the last importDb failure; it is reset to "" at the start of each
     * import and read through getErrorMessage.
     */
    private String errorMessage = "";

    public SQLiteHelper(Context mContext) {
        super(mContext, DB_NAME, null, DB_VERSION);
        this.context = mContext;

        // API 17 and up read the data directory from ApplicationInfo; older levels build it from
        // the package name, so package "a.b" gives "/data/data/a.b/databases/".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            DB_DIR = context.getApplicationInfo().dataDir + "/databases/";
        else
            DB_DIR = "/data/data/" + context.getPackageName() + "/databases/";

        // Seed the main database from the bundled asset on first run
        File db = mContext.getDatabasePath(DB_NAME);
        // getDatabasePath resolves DB_NAME with no extension, the same name the helper opens, so
        // the seed lands on the file SQLiteOpenHelper uses.
        if (db == null || !db.exists())
            copyNewDbFileFromAsset();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * The schema comes from the asset, so the empty database SQLiteOpenHelper creates here on
     * first open is written over by the asset copy in the constructor.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
    }

    /**
     * SQLiteOpenHelper calls this once with the file's stored version, so only an exact match runs
     * a block. A file at 11 gets ids 3 and 4 renamed plus ids 5 to 7 inserted, a file at 12 gets
     * only ids 6 and 7, and any other older version is left as is yet still stamped 13.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        if (oldVersion == 11) {
            sqLiteDatabase.execSQL("UPDATE  gender set name = 'Genderqueer' where id = 3");
            sqLiteDatabase.execSQL("UPDATE  gender set name = 'Genderfluid' where id = 4");
            sqLiteDatabase.execSQL("insert  into `gender`(`id`,`name`) values (5,'Nonbinary'); ");
            sqLiteDatabase.execSQL("insert  into `gender`(`id`,`name`) values (6,'Transgender'); ");
            sqLiteDatabase.execSQL("insert  into `gender`(`id`,`name`) values (7,'Other'); ");
        }
        if (oldVersion == 12) {
            sqLiteDatabase.execSQL("insert  into `gender`(`id`,`name`) values (6,'Transgender'); ");
            sqLiteDatabase.execSQL("insert  into `gender`(`id`,`name`) values (7,'Other'); ");
        }
    }

    /**
     * Copies the bundled main database over the path the helper opens; the constructor does not
     * use the returned boolean.
     */
    private boolean copyNewDbFileFromAsset() {
        String destinationPath = context.getDatabasePath(DB_NAME).toString();
        return copyDbFileFromAsset(ASSET_DB_FILENAME, destinationPath);
    }

    private boolean copyDbFileFromAsset(String filename, String destinationPath) {
        // Opening creates the databases directory and main file if they are absent, and closing
        // releases the helper's connection before any bytes are written.
        getReadableDatabase();
        close();
        try {
            InputStream myInput = context.getAssets().open(filename);
            // The false argument truncates, so the destination is replaced rather than appended
            // to.
            OutputStream myOutput = new FileOutputStream(destinationPath, false);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop, and each pass writes only the
            // bytes read, so a 2500-byte asset is written as 1024, 1024 and 452.
            while ((length = myInput.read(buffer)) > 0)
                myOutput.write(buffer, 0, length);
            myOutput.flush();
            myOutput.close();
            myInput.close();
            return true;
        } catch (IOException e) {
            // On failure the error is only logged and false is returned to the caller.
            Log.e("IOException", "copyDbFileFromAsset: \n" + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Gives a fresh blank database named after dbname and attaches it to the writable connection
     * under that name, so "Sync" becomes DB_DIR + "Sync.db" attached AS Sync and its tables are
     * addressed as Sync.table. The attachment lasts until it is detached or the connection is
     * closed.
     */
    public boolean attachDb(String dbname) {
        String filename = dbname + ".db";
        String destinationPath = DB_DIR + filename;
        // The copy overwrites any earlier file of that name, so rows left from a previous attach
        // are lost.
        if (!copyDbFileFromAsset(ASSET_BLANKDB_FILENAME, destinationPath))
            return false;
        // getWritableDatabase reopens the connection that copyDbFileFromAsset closed, and the
        // attach applies to that new connection.
        getWritableDatabase().execSQL(" ATTACH DATABASE '" + destinationPath + "' AS "+dbname);
        return true;
    }

    public boolean validate(String dbpath) {
        File checkDbFile = new File(dbpath);
        // Existence is checked first because openDataBase uses CREATE_IF_NECESSARY and would
        // otherwise create an empty file at a missing path.
        if (!checkDbFile.exists())
            return false;

        SQLiteDatabase checkDB = openDataBase(dbpath);
        if (checkDB == null)
            return false;

        String sql = "select DISTINCT tbl_name from sqlite_master " +
                " where tbl_name = 'attendance' or " +
                " tbl_name = 'attendee' or " +
                " tbl_name = 'attendee_questionstat'   " +
                " or " +
                " tbl_name = 'questionstat'  " +
                " or " +
                " tbl_name = 'response'  " +
                " or " +
                " tbl_name = 'group' ";
        Cursor cursor = checkDB.rawQuery(sql, null);
        // DISTINCT leaves at most one row per name, so six rows means every listed table is
        // present; a file lacking only group yields 5 rows and is rejected.
        if (cursor == null || cursor.getCount() < 6) {
            if (cursor != null) cursor.close();
            checkDB.close();
            return false;
        }

        cursor.close();
        checkDB.close();
        return true;
    }

    /**
     * Resolves the content Uri to a file path through FileUtil and imports the file at that path.
     */
    public boolean importDb(Uri uri) {
        String path = FileUtil.getPath(context, uri);
       return importDb(path);
    }

    /**
     * Replaces the main database with the file at filePath once it passes validate; it returns
     * false with errorMessage set for an invalid file or a failed copy.
     */
    public boolean importDb(String filePath) {
        String errorTag = "importDb";
        errorMessage = "";
        File file = new File(filePath);
        // Check db file validity
        if (!validate(filePath)) {
            errorMessage = "Invalid Database File:\n" + filePath;
            Log.e("validateDb", errorMessage);
            // A file that fails validation is deleted from its own location, not just refused.
            file.delete();
            return false;
        }

        // Opening and closing the helper means no connection of its own holds the main file during
        // the overwrite, and the next open reads the imported content, running onUpgrade if its
        // stored version is below 13.
        getReadableDatabase();
        close();
        try {
            InputStream myInput = new FileInputStream(file);
            // DB_DIR + DB_NAME has no ".db" suffix, matching the file name the helper opens.
            String destinationPath = DB_DIR + DB_NAME;
            Log.e("import","destinationPat: "+destinationPath);
            OutputStream myOutput = new FileOutputStream(destinationPath, false);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0)
                myOutput.write(buffer, 0, length);
            myOutput.flush();
            myOutput.close();
            myInput.close();
            return true;
        } catch (FileNotFoundException e) {
            errorMessage = "FileNotFoundException:\n" + e.getMessage();
            Log.e(errorTag, errorMessage);
            return false;
        } catch (IOException e) {
            errorMessage = "IOException:\n" + e.getMessage();
            Log.e(errorTag, errorMessage);
            return false;
        }
    }

    public void vacuumDb(){
        // VACUUM rebuilds the main file without its free pages, so a copy made right after is
        // compact; the writable connection stays open afterwards.
        getWritableDatabase().execSQL("vacuum");
    }

    public File getDbFile(String fileName) {
        return context.getDatabasePath(fileName);
    }

    /**
     * Vacuums, then copies the whole main file into file through file channels; it returns file on
     * success and null after any exception, which is only logged.
     */
    public File backUpDbFile(File file) {
        vacuumDb();
        File currentDB = context.getDatabasePath(DB_NAME);
        try {
            FileChannel src = new FileInputStream(currentDB).getChannel();
            FileChannel dst = new FileOutputStream(file).getChannel();
            // transferFrom copies src.size() bytes into dst starting at position 0.
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();
            return file;
        } catch (Exception e) {
            Log.e("backUpDbFile", e.getMessage());
        }
        return null;
    }

    /**
     * Writes an encrypted copy through Aes.encryptFile to the given path with ".db" appended, so
     * "/x/backup" becomes "/x/backup.db". It returns that File only if it exists afterwards; a
     * missing main file or an exception gives null.
     */
    public File backUpEncryptedDbFile(File file) {
        vacuumDb();
        try {
            File currentDB = context.getDatabasePath(DB_NAME);
            if (currentDB.exists()) {
                file = new File(file.getAbsolutePath()+".db");
                Aes.encryptFile(currentDB.getAbsolutePath(), file.getAbsolutePath());
                return file.exists() ? file : null;
            }
        } catch (Exception e) {
            Log.e("backUpDbFile", e.getMessage());
        }
        return null;
    }

    public SQLiteDatabase openDataBase(String path) {
        // Opens the path directly, outside the helper's own connection, creating the file if it
        // does not exist; the caller closes it.
        return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.CREATE_IF_NECESSARY);
    }

    /**
     * Builds a standalone PostedAttendance.db holding one attendance and its related rows. A blank
     * asset copy is attached as PostedAttendance, five tables are created in it from queries
     * filtered by attendanceID, and it is detached; the File is returned, or null when the blank
     * copy fails.
     */
    public File populatePostedAttendanceDB(int attendanceID) {

        String dbName = "PostedAttendance";
        String filename = dbName + ".db";

        String destinationPath = DB_DIR + filename;
        if (!copyDbFileFromAsset(ASSET_BLANKDB_FILENAME, destinationPath))
            return null;

        getWritableDatabase().execSQL(" ATTACH DATABASE '" + destinationPath + "' AS "+dbName);

        // The id is bound as a string to the single ? placeholder in each of the statements below.
        String[] params = new String[]{Integer.toString(attendanceID)};

        // Dropping first keeps CREATE TABLE ... AS from failing when the blank template already
        // has a table of that name.
        getWritableDatabase().execSQL("DROP TABLE IF EXISTS "+dbName+".attendance");
        // The left join keeps an attendance whose event_id matches no event, giving it a null
        // event_title.
        String sql = " CREATE TABLE "+dbName+".attendance as " +
                "  select attendance.date, attendance.code, " +
                "  attendance.descrip, event.title as event_title, attendance.venue, attendance.lat, attendance.lng, " +
                "  letter_start, letter_end, facilitator, remarks, attendance.province_id, attendance.muncity_id, attendance.brgy_id, " +
                " attendance.event_id, attendance.timestamp, attendance.id from attendance " +
                " left join event on attendance.event_id = event.id " +
                " where attendance.id = ? " +
                " ";
        getWritableDatabase().execSQL(sql, params);

        getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + dbName + ".attendance_photo");
        sql = " CREATE TABLE PostedAttendance.attendance_photo as " +
                " select * from attendance_photo where attendance_id = ? ";
        getWritableDatabase().execSQL(sql, params);

        getWritableDatabase().execSQL("DROP TABLE IF EXISTS "+dbName+".attendee");
        // The inner join keeps only attendees with a matching person, and person columns are
        // aliased profile_photo and profile_timestamp so they stay apart from attendee.photo and
        // the other attendee columns.
        sql = " CREATE TABLE "+dbName+".attendee as " +
                "select attendee.code, " +
                " age_attended, firstname, middlename, lastname, birthdate, pcn, sex, gender, `group`, " +
                " address, email, phoneno, family_idno, child_idno, registerdate, lat, lng, " +
                " person.photo as profile_photo, attendee.photo, attendee.signature, " +
                " person.timestamp as profile_timestamp, attendee.datetime, org, occupation, attendance_id, profile_id, " +
                " attendee.remarks, person.province_id, person.muncity_id,person.brgy_id, attendee.agegroup_id, participtype_id, attendee.id from attendee " +
                " inner join person on attendee.person_id = person.id " +
                " where attendance_id = ? " +
                " ";
        getWritableDatabase().execSQL(sql, params);

        getWritableDatabase().execSQL("DROP TABLE IF EXISTS "+dbName+".attendee_personchar");
        // Link rows are chosen by the joined attendee's attendance_id, so only attendees of this
        // attendance are covered; attendee_questionstat below works the same way.
        sql = " CREATE TABLE "+dbName+".attendee_personchar as " +
                " select attendee_id, personchar_id from attendee_personchar " +
                " inner join attendee on attendee_personchar.attendee_id = attendee.id " +
                " where attendee.attendance_id = ? ";
        getWritableDatabase().execSQL(sql, params);

        getWritableDatabase().execSQL("DROP TABLE IF EXISTS "+dbName+".attendee_questionstat");
        sql = " CREATE TABLE "+dbName+".attendee_questionstat as " +
                " select attendee_id, questionstat_id, response_id from attendee_questionstat " +
                " inner join attendee on attendee_questionstat.attendee_id = attendee.id " +
                " where attendee.attendance_id = ? ";
        getWritableDatabase().execSQL(sql, params);

        File file = getDbFile(filename);
        // Detaching releases the file from the connection, leaving it as a separate database at
        // the returned path.
        getWritableDatabase().execSQL("DETACH "+dbName);
        return file;
    }
}
