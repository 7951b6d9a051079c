/*
 * Holds one photo of a sheet as encoded image bytes, with an id, title and timestamp, and converts
 * it into a database row, a Bitmap or Base64 text.
 */
package garsavo.scpinas.model;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AttendancePhoto {

    public int id;
    public String title;
    public byte[] photo;
    public String timestamp;

    public AttendancePhoto(byte[] photo) {
        // A new photo gets id 0, an empty title, and the current time formatted as yyyy-MM-dd
        // HH:mm:ss in the device's default time zone.
        this(0, "", photo, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
    }

    public AttendancePhoto(int id, String title, byte[] photo, String timestamp) {
        this.id = id;
        this.title = title;
        this.photo = photo;
        this.timestamp = timestamp;
    }

    public int getID() {
        return this.id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public String getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Null when there is no photo, so nothing is stored. The id is left out: rows get new ids.
     */
    public ContentValues getContentValues() {
        if (photo == null || photo.length == 0) return null;
        ContentValues cv = new ContentValues();
        cv.put("photo", photo);
        cv.put("title", title);
        // A null timestamp leaves that column out of the row.
        if (timestamp != null) cv.put("timestamp", timestamp);
        return cv;
    }

    public Bitmap getBitmap() {
        if (photo == null || photo.length == 0) return null;
        // Also returns null when the bytes are not a decodable image, since decodeByteArray
        // returns null then.
        return BitmapFactory.decodeByteArray(photo, 0, photo.length);
    }

    /**
     * Base64 of the photo, or "" when there is none.
     */
    public String getEncoded() {
        if (photo == null) return "";
        // NO_WRAP keeps the text on one line; an empty array also gives "".
        return Base64.encodeToString(photo, Base64.NO_WRAP);
    }
}
