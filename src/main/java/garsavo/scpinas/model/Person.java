/*
 * Holds a person's profile: names, sex, identity numbers, contacts, birth date, a Province,
 * Muncity and Brgy, an age group, a photo and a list of characteristics. initFromEncryptedQrCode
 * fills it from a decrypted JSON payload, toJson writes it for sending, and getContentValues
 * writes it as a local table row. These three paths use different key sets and treat a missing
 * place differently: toJson leaves the key out, while the row stores 0. addPersonChar keeps the
 * characteristics unique by id, and clone makes a shallow copy.
 */
package garsavo.scpinas.model;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import garsavo.scpinas.tools.Aes;

public class Person implements Serializable, Cloneable {

    public int id;
    public int profile_id;
    public String firstname;
    public String middlename;
    public String lastname;
    public String sex;
    public String child_idno;
    public String family_idno;
    public String registerDate;

    public String address;
    public String phoneno;
    public String email;
    public String birthDate;
    public String pcn;
    public AgeGroup ageGroup;
    public Province province;
    public Muncity muncity;
    public Brgy brgy;


    public String occupation;
    public String org;
    public String group;
    public String gender;
    public String timestamp;
    public byte[] photo;

    /**
     * Set from outside, for example by BenReg.setAgeRegistered; it is written neither to JSON nor
     * to the row.
     */
    public int age;

    /**
     * Kept free of duplicate ids only when entries go through addPersonChar; setPersonchars
     * installs a list exactly as given.
     */
    private List<Personchar> personchars;

    public Person() {
        this.id = 0;
        this.profile_id = 0;
        this.firstname = "";
        this.middlename = "";
        this.lastname = "";
        this.sex = "";
        this.child_idno = "";
        this.family_idno = "";
        this.registerDate = "";
        this.address = "";
        this.phoneno = "";
        this.email = "";
        this.birthDate = "";
        this.pcn = "";
        this.ageGroup = null;
        this.province = null;
        this.muncity = null;
        this.brgy = null;
        this.org = "";
        this.occupation = "";
        this.group = "";
        this.gender = "";
        // Defaults to the creation time, in the same pattern updateTimestamp uses; the QR path
        // overwrites it with the payload's updated_on.
        this.timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        this.age = 0;
        this.photo = null;
        personchars = new ArrayList<Personchar>();
    }

    public Person(int id, String firstname, String lastname, String sex, String registerDate) {
        this();
        this.setID(id);
        this.setFirstname(firstname);
        this.setLastname(lastname);
        this.setSex(sex);
        this.setRegisterDate(registerDate);
    }

    public Person(String firstname, String lastname, String sex, String registerDate) {
        this();
        this.setFirstname(firstname);
        this.setLastname(lastname);
        this.setSex(sex);
        this.setRegisterDate(registerDate);
    }

    /**
     * Returns false and logs when decryption gives null, or when the JSON is malformed or lacks a
     * required key. Fields set before a JSONException stay set, so a false result can leave this
     * Person partly filled. Other keys are applied only when present and not JSON null, so absent
     * ones keep their current values.
     */
    public boolean initFromEncryptedQrCode(String qrStr) {
        String decrypted = Aes.decryptText(qrStr);
        if (decrypted == null) {
            Log.e("encrypt_fail", qrStr);
            return false;
        }

        try {
            JSONObject jsonPerson = new JSONObject(decrypted);
            // getInt and getString throw JSONException for a missing key, which ends the parse at
            // the catch below; profile_id, registerdate, firstname, lastname, sex and updated_on
            // are therefore required.
            this.setProfileID(jsonPerson.getInt("profile_id"));
            this.setRegisterDate(jsonPerson.getString("registerdate"));
            this.setFirstname(jsonPerson.getString("firstname"));
            this.setLastname(jsonPerson.getString("lastname"));
            this.setSex(jsonPerson.getString("sex"));
            this.setTimestamp(jsonPerson.getString("updated_on"));
            if (jsonPerson.has("middlename") && !jsonPerson.isNull("middlename")) {
                this.setMiddlename(jsonPerson.getString("middlename"));
            }

            if (jsonPerson.has("birthdate") && !jsonPerson.isNull("birthdate")) {
                this.setBirthDate(jsonPerson.getString("birthdate"));
            }
            if (jsonPerson.has("child_idno") && !jsonPerson.isNull("child_idno")) {
                this.setChildIDNo(jsonPerson.getString("child_idno"));
            }
            if (jsonPerson.has("family_idno") && !jsonPerson.isNull("family_idno")) {
                this.setFamilyIDNo(jsonPerson.getString("family_idno"));
            }
            if (jsonPerson.has("phoneno") && !jsonPerson.isNull("phoneno")) {
                this.setPhoneNo(jsonPerson.getString("phoneno"));
            }
            if (jsonPerson.has("email") && !jsonPerson.isNull("email")) {
                this.setEmail(jsonPerson.getString("email"));
            }
            if (jsonPerson.has("org") && !jsonPerson.isNull("org")) {
                this.setOrg(jsonPerson.getString("org"));
            }
            if (jsonPerson.has("occupation") && !jsonPerson.isNull("occupation")) {
                this.setOccupation(jsonPerson.getString("occupation"));
            }
            if (jsonPerson.has("address") && !jsonPerson.isNull("address")) {
                this.setAddress(jsonPerson.getString("address"));
            }

            // The place is read as a chain: the municipality only when a province was found, the
            // Brgy only when a municipality was, and each child takes its parent's id. Example:
            // province and brgy keys present but muncity keys absent sets only the province.
            if (jsonPerson.has("province_id") && jsonPerson.has("province_name") && !jsonPerson.isNull("province_id") && !jsonPerson.isNull("province_name")) {
                Province province = new Province(jsonPerson.getInt("province_id"), jsonPerson.getString("province_name"));
                this.setProvince(province);
                if (jsonPerson.has("muncity_id") && jsonPerson.has("muncity_name") && !jsonPerson.isNull("muncity_id") && !jsonPerson.isNull("muncity_name")) {
                    Muncity muncity = new Muncity(province.getID(), jsonPerson.getInt("muncity_id"), jsonPerson.getString("muncity_name"));
                    this.setMuncity(muncity);
                    if (jsonPerson.has("brgy_id") && jsonPerson.has("brgy_name") && !jsonPerson.isNull("brgy_id") && !jsonPerson.isNull("brgy_name")) {
                        this.setBrgy(new Brgy(muncity.getID(), jsonPerson.getInt("brgy_id"), jsonPerson.getString("brgy_name")));
                    }
                }
            }

            if (jsonPerson.has("personchars") && !jsonPerson.isNull("personchars")) {
                JSONArray jsonPersonchars = jsonPerson.getJSONArray("personchars");
                for (int i = 0; i < jsonPersonchars.length(); i++) {
                    JSONObject jsonPersonchar = jsonPersonchars.getJSONObject(i);
                    // Entries lacking id or name, or with a null id, are skipped; addPersonChar
                    // ignores ids already present, so for a repeated id the first entry wins.
                    if (jsonPersonchar.has("id") && jsonPersonchar.has("name") && !jsonPersonchar.isNull("id")) {
                        Personchar personchar = new Personchar(jsonPersonchar.getInt("id"), jsonPersonchar.getString("name"));
                        this.addPersonChar(personchar);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("JSONException", "Person.initEncryptedQrCode:" + e.getMessage());
            return false;
        }
        return true;
    }

    public void updateTimestamp() {
        this.timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * Linear scan by id that returns false for an empty list.
     */
    public boolean personCharExists(int id) {
        boolean r = false;
        for (Personchar p : this.personchars) {
            if (p.getID() == id) {
                r = true;
                break;
            }
        }
        return r;
    }

    public String getOccupation() {
        return occupation;
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getGroup() {
        return this.group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void addPersonChar(Personchar personchar) {
        if (!personCharExists(personchar.getID())) {
            this.personchars.add(personchar);
        }
    }

    public void setPersonchars(List<Personchar> personchars) {
        this.personchars = personchars;
    }

    public List<Personchar> getPersonChars() {
        return this.personchars;
    }

    /**
     * Removes only the first match; breaking right after remove means the loop's iterator never
     * advances over the changed list, which could throw ConcurrentModificationException.
     */
    public void removePersonChar(int id) {
        for (Personchar p : this.personchars) {
            if (p.getID() == id) {
                this.personchars.remove(p);
                break;
            }
        }
    }

    public String getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getProfileID() {
        return this.profile_id;
    }

    public void setProfileID(int profile_id) {
        this.profile_id = profile_id;
    }

    public int getID() {
        return this.id;
    }

    public byte[] getPhoto() {
        return this.photo;
    }

    /**
     * Returns null for no photo or an empty array, and also when BitmapFactory cannot decode the
     * bytes.
     */
    public Bitmap getPhotoBitmap() {

        Bitmap b = null;
        if (this.photo != null && this.photo.length > 0) {
            b = BitmapFactory.decodeByteArray(this.photo, 0, this.photo.length);
        }
        return b;
    }

    /**
     * NO_WRAP keeps the Base64 on one line, unlike the DEFAULT encoding BenReg uses for its
     * signature.
     */
    public String getPhotoEncoded() {
        String str = null;
        if (this.photo != null) {
            str = Base64.encodeToString(this.photo, Base64.NO_WRAP);
        }
        return str;
    }

    public String getPhoneNo() {
        return this.phoneno;
    }

    public String getEmail() {
        return this.email;
    }

    public String getAddress() {
        return this.address;
    }

    public Province getProvince() {
        return this.province;
    }

    public Muncity getMuncity() {
        return this.muncity;
    }

    public Brgy getBrgy() {
        return this.brgy;
    }

    public String getFamilyIDNo() {
        return family_idno;
    }

    public String getChildIDNo() {
        return this.child_idno;
    }

    /**
     * Last name, comma, space, first name, with the middle name left out: lastname X and firstname
     * Y give "X, Y".
     */
    public String getName() {
        return this.lastname + ", " + this.firstname;
    }

    public String getFirstname() {
        return this.firstname;
    }

    public String getMiddlename() {
        return this.middlename;
    }

    public String getLastname() {
        return this.lastname;
    }

    public String getRegisterDate() {
        return this.registerDate;
    }

    public String getSex() {
        return this.sex;
    }

    public AgeGroup getAgeGroup() {
        return this.ageGroup;
    }

    public String getBirthDate() {
        return this.birthDate;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setRegisterDate(String registerDate) {
        this.registerDate = registerDate;
    }

    public void setID(int id) {
        this.id = id;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public void setMiddlename(String middlename) {
        this.middlename = middlename;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    /**
     * Case-sensitive exact match, so "m", " M" or the default empty string give false; after
     * setSex(null), both this and isFemale throw NullPointerException.
     */
    public boolean isMale() {
        return this.sex.equals("M");
    }

    public boolean isFemale() {
        return this.sex.equals("F");
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneno = phoneNo;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAddress(String p) {
        this.address = p;
    }

    public void setChildIDNo(String id) {
        this.child_idno = id;
    }

    public void setFamilyIDNo(String id) {
        this.family_idno = id;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public void setAgeGroup(AgeGroup ag) {
        this.ageGroup = ag;
    }

    public void setProvince(Province v) {
        this.province = v;
    }

    public void setMuncity(Muncity v) {
        this.muncity = v;
    }

    public void setBrgy(Brgy v) {
        this.brgy = v;
    }


    public void setPhoto(byte[] photo) {
        this.photo = photo;
    }

    public int getAge() {
        return this.age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    @Override
    public String toString() {
        return this.getName();
    }

    /**
     * Zero or absent ids become null, and org.json drops a key put with null, so profile_id,
     * province_id, muncity_id, brgy_id and photo appear only when set. An empty middle name or
     * other empty string is still sent. Gender, group, age group, age and characteristics are not
     * written.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonPerson = new JSONObject();

        // Example: a profile_id of 0 gives null and no key, while 12 gives "profile_id": 12.
        Integer profile_id = null;
        if (this.profile_id > 0) {
            profile_id = this.profile_id;
        }
        jsonPerson.put("profile_id", profile_id);

        Integer province_id = null;
        if (this.province != null && this.province.getID() > 0) {
            province_id = this.province.getID();
        }
        jsonPerson.put("province_id", province_id);

        Integer muncity_id = null;
        if (this.muncity != null && this.muncity.getID() > 0) {
            muncity_id = this.muncity.getID();
        }
        jsonPerson.put("muncity_id", muncity_id);

        Integer brgy_id = null;
        if (this.brgy != null && this.brgy.getID() > 0) {
            brgy_id = this.brgy.getID();
        }
        jsonPerson.put("brgy_id", brgy_id);

        jsonPerson.put("firstname", this.firstname);
        jsonPerson.put("middlename", this.middlename);
        jsonPerson.put("lastname", this.lastname);
        jsonPerson.put("registerdate", this.registerDate);
        jsonPerson.put("sex", this.sex);

        jsonPerson.put("birthdate", this.birthDate);

        jsonPerson.put("pcn", this.pcn);
        jsonPerson.put("family_idno", this.family_idno);
        jsonPerson.put("child_idno", this.child_idno);
        jsonPerson.put("address", this.address);
        jsonPerson.put("photo", getPhotoEncoded());
        jsonPerson.put("phoneno", this.phoneno);
        jsonPerson.put("email", this.email);
        jsonPerson.put("occupation", this.occupation);
        jsonPerson.put("org", this.org);
        jsonPerson.put("timestamp", this.timestamp);
        return jsonPerson;
    }

    /**
     * Object.clone copies fields only, so the clone shares the personchars list, the photo array
     * and the place objects; a characteristic added to one shows in both.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Passes this Person to the one-argument form.
     */
    public ContentValues getContentValues() {
        return this.getContentValues(this);
    }

    /**
     * Reads from p, not this. Unlike toJson, a missing place or age group becomes 0 rather than
     * being left out. Gender, group and agegroup_id are written here, while age and
     * characteristics are not.
     */
    public ContentValues getContentValues(Person p) {

        ContentValues cv = new ContentValues();
        cv.put("registerdate", p.getRegisterDate());
        cv.put("firstname", p.getFirstname());
        cv.put("middlename", p.getMiddlename());
        cv.put("lastname", p.getLastname());
        cv.put("sex", p.getSex());
        cv.put("gender", p.getGender());
        cv.put("birthdate", p.getBirthDate());
        cv.put("pcn", p.pcn);
        cv.put("child_idno", p.getChildIDNo());
        cv.put("family_idno", p.getFamilyIDNo());
        cv.put("address", p.getAddress());
        cv.put("phoneno", p.getPhoneNo());
        cv.put("org", p.getOrg());
        cv.put("occupation", p.getOccupation());
        cv.put("email", p.getEmail());
        // Backticks quote the column name because GROUP is an SQL keyword.
        cv.put("`group`", p.getGroup());
        // Written as it is, 0 included, unlike toJson.
        cv.put("profile_id", p.getProfileID());
        cv.put("timestamp", p.getTimestamp());

        if (p.getProvince() != null) {
            cv.put("province_id", p.getProvince().getID());
        } else {
            cv.put("province_id", 0);
        }

        if (p.getMuncity() != null) {
            cv.put("muncity_id", p.getMuncity().getID());
        } else {
            cv.put("muncity_id", 0);
        }

        if (p.getBrgy() != null) {
            cv.put("brgy_id", p.getBrgy().getID());
        } else {
            cv.put("brgy_id", 0);
        }

        cv.put("photo", p.getPhoto());

        if (p.getAgeGroup() != null) {
            cv.put("agegroup_id", p.getAgeGroup().getID());
        } else {
            cv.put("agegroup_id", 0);
        }

        return cv;
    }

}
