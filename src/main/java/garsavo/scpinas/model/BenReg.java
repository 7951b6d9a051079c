/*
 * Holds one registration of a person against a distribution id. It records a capture time,
 * remarks, a code, a location, a signature image and household counts by age band and sex. The
 * attached Person supplies the name, sex and place. person() creates a Person on first use, but
 * getPerson returns the field as it is, and getPersonID, getMuncity, toJson and getContentValues
 * read it directly, so they need a Person set first. toJson nests the person's JSON under
 * "profile", while getContentValues builds a flat row that refers to the person only by id.
 */
package garsavo.scpinas.model;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BenReg {

    public int id;
    public int benDistribID;
    /**
     * Age at registration, where 0 means unknown: toJson leaves the key out, but getContentValues
     * stores 0.
     */
    private int age_registered;
    public String timestamp;
    public String remarks;

    private String code;
    public Double lat;
    public Double lng;

    private int children_0to5_m;
    private int children_6to17_m;
    private int adults_m;
    private int children_0to5_f;
    private int children_6to17_f;
    private int adults_f;
    private int plws;
    private int pwds;

    private Person person;

    /**
     * Posting flag kept as an int and read through isPosted(); neither toJson nor getContentValues
     * writes it.
     */
    public int is_posted;

    /**
     * Image bytes that getSignatureBitmap decodes and toJson sends as Base64.
     */
    public byte[] signature;

    public BenReg(int benDistribID) {
        this.id = 0;
        this.benDistribID = 0;
        this.age_registered = 0;
        // Capture time in the device's default time zone, as year-month-day hour:minute:second; it
        // stays in memory only, since neither toJson nor getContentValues includes it.
        this.timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

        this.remarks = "";
        this.code = "";
        // A null lat and lng mean no location is known.
        this.lat = null;
        this.lng = null;
        this.signature = null;

        this.children_0to5_m = 0;
        this.children_6to17_m = 0;
        this.adults_m = 0;
        this.children_0to5_f = 0;
        this.children_6to17_f = 0;
        this.adults_f = 0;
        this.plws = 0;
        this.pwds = 0;

        this.person = null;
        this.is_posted = 0;

        // benDistribID was zeroed with the other defaults above and is assigned from the argument
        // last, so the argument always wins.
        this.benDistribID = benDistribID;
    }

    public BenReg(int benRegID, int benDistribID) {
        // Takes all defaults from the one-argument constructor, then sets the row id, which
        // getContentValues does not write.
        this(benDistribID);
        this.id = benRegID;
    }

    public int isPosted() {
        return this.is_posted;
    }

    public void setIsPosted(int isposted) {
        this.is_posted = isposted;
    }

    public void setBenDistribID(int benDistribID) {
        this.benDistribID = benDistribID;
    }

    public int getAgeRegistered() {
        return this.age_registered;
    }

    public void setAgeRegistered(int age_registered) {
        this.age_registered = age_registered;
        // The age is also copied into an attached Person; a Person attached later with setPerson
        // does not receive it.
        if (this.person != null) {
            this.person.setAge(age_registered);
        }
    }

    /**
     * Only forwards to the Person and keeps no copy, so with no Person attached the group is
     * dropped.
     */
    public void setAgeGroup(AgeGroup ageGroup) {
        if (this.person != null) {
            this.person.setAgeGroup(ageGroup);
        }
    }

    public String getRemarks() {
        return this.remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getCode() {
        return this.code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getChildren_0to5_m() {
        return this.children_0to5_m;
    }

    public void setChildren_0to5_m(int children_0to5_m) {
        this.children_0to5_m = children_0to5_m;
    }

    public int getChildren_6to17_m() {
        return this.children_6to17_m;
    }

    public void setChildren_6to17_m(int children_6to17_m) {
        this.children_6to17_m = children_6to17_m;
    }

    public int getChildren_0to5_f() {
        return this.children_0to5_f;
    }

    public void setChildren_0to5_f(int children_0to5_f) {
        this.children_0to5_f = children_0to5_f;
    }

    public int getChildren_6to17_f() {
        return this.children_6to17_f;
    }

    public void setChildren_6to17_f(int children_6to17_f) {
        this.children_6to17_f = children_6to17_f;
    }

    public int getAdults_f() {
        return this.adults_f;
    }

    public void setAdults_f(int adults_f) {
        this.adults_f = adults_f;
    }

    public int getAdults_m() {
        return this.adults_m;
    }

    public void setAdults_m(int adults_m) {
        this.adults_m = adults_m;
    }

    public int getPlws() {
        return this.plws;
    }

    public void setPlws(int plws) {
        this.plws = plws;
    }

    public int getPwds() {
        return this.pwds;
    }

    public void setPwds(int pwds) {
        this.pwds = pwds;
    }

    /**
     * Lazily creates and keeps an empty Person, so getName, getSex and getProvince never see null.
     */
    public Person person() {
        if (this.person == null) {
            this.person = new Person();
        }
        return this.person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    public Person getPerson() {
        return this.person;
    }

    /**
     * Reads the field directly and throws NullPointerException unless a Person was attached first
     * through setPerson or person().
     */
    public int getPersonID() {
        return this.person.getID();
    }

    public int getBenDistribID() {
        return this.benDistribID;
    }

    public Province getProvince() {
        return this.person().getProvince();
    }


    /**
     * Unlike getProvince, this reads the field directly, so a Person must already be attached.
     */
    public Muncity getMuncity() {
        return this.person.getMuncity();
    }


    public String getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getID() {
        return this.id;
    }

    public Double getLat() {
        return this.lat;
    }

    public Double getLng() {
        return this.lng;
    }

    public byte[] getSignature() {
        return this.signature;
    }

    /**
     * Returns null when there is no signature or it is empty; BitmapFactory also returns null for
     * bytes it cannot decode.
     */
    public Bitmap getSignatureBitmap() {
        Bitmap b = null;
        if (this.signature != null && this.signature.length > 0) {
            b = BitmapFactory.decodeByteArray(this.signature, 0, this.signature.length);
        }
        return b;
    }

    public String getName() {
        return person().getName();
    }

    /**
     * Base64.DEFAULT breaks long output into lines; an empty array gives an empty string and null
     * gives null.
     */
    public String getSignatureEncoded() {
        String str = null;
        if (this.signature != null) {
            str = Base64.encodeToString(this.signature, Base64.DEFAULT);
        }
        return str;
    }

    public String getSex() {
        return person().getSex();
    }

    public void setID(int id) {
        this.id = id;
    }

    public void setLatLng(Double lat, Double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    @Override
    public String toString() {
        return this.getName();
    }

    /**
     * Requires an attached Person, whose own JSON goes under "profile". In org.json, putting a
     * null value removes the key, so a null lat, lng or signature and an age of 0 each leave their
     * key out.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject benReg = new JSONObject();
        benReg.put("profile", this.person.toJson());
        benReg.put("lat", this.lat);
        benReg.put("lng", this.lng);

        // Example: an age_registered of 0 stays null and is omitted, while 34 is sent as 34.
        Integer age_registered = null;
        if (this.age_registered > 0) {
            age_registered = this.age_registered;
        }
        benReg.put("age_registered", age_registered);

        benReg.put("signature", getSignatureEncoded());
        benReg.put("remarks", this.remarks);
        return benReg;
    }

    /**
     * Builds a row keyed by column names. The person is stored by id only, so it must be attached
     * and saved separately. The code and the household counts appear here but not in toJson.
     */
    public ContentValues getContentValues() {

        ContentValues cv = new ContentValues();
        cv.put("bendistrib_id", this.getBenDistribID());
        // Throws NullPointerException when no Person is attached.
        cv.put("person_id", this.getPerson().getID());
        cv.put("code", this.getCode());

        cv.put("children_0to5_m", this.getChildren_0to5_m());
        cv.put("children_6to17_m", this.getChildren_6to17_m());
        cv.put("adults_m", this.getAdults_m());
        cv.put("children_0to5_f", this.getChildren_0to5_f());
        cv.put("children_6to17_f", this.getChildren_6to17_f());
        cv.put("adults_f", this.getAdults_f());
        cv.put("plws", this.getPlws());
        cv.put("pwds", this.getPwds());

        cv.put("age_registered", this.getAgeRegistered());
        cv.put("remarks", this.getRemarks());

        cv.put("signature", this.getSignature());
        cv.put("lat", this.getLat());
        cv.put("lng", this.getLng());

        return cv;
    }

}
