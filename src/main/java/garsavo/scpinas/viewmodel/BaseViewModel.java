/*
 * Turns rows from a local SQLite-backed repository into model objects such as people, attendees,
 * attendance records, events, location lists and user accounts, and adds small helpers for dates,
 * codes, logging and device info. Almost every query method follows the same path: ask the
 * repository for a Cursor, walk it row by row, read columns by name into a new model, close the
 * cursor, and return a list that is empty rather than null when no rows match. Login state is kept
 * in two LiveData values that move together, and isLoggedIn reloads them from the database before
 * answering. Settings such as server, key and token are re-read from the settings table on every
 * call.
 */
package garsavo.scpinas.viewmodel;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import garsavo.scpinas.model.AgeGroup;
import garsavo.scpinas.model.Attendance;
import garsavo.scpinas.model.Attendee;
import garsavo.scpinas.model.Brgy;
import garsavo.scpinas.model.Event;
import garsavo.scpinas.model.EventRequiredField;
import garsavo.scpinas.model.Gender;
import garsavo.scpinas.model.Group;
import garsavo.scpinas.model.Muncity;
import garsavo.scpinas.model.Occupation;
import garsavo.scpinas.model.Org;
import garsavo.scpinas.model.ParticipType;
import garsavo.scpinas.model.Person;
import garsavo.scpinas.model.Personchar;
import garsavo.scpinas.model.Province;
import garsavo.scpinas.model.Useraccount;
import garsavo.scpinas.repository.LocalRepository;

/**
 * Shared ViewModel base that holds the repository handed in at construction and exposes both raw
 * repository access and mapped model lists built from it.
 */
public class BaseViewModel extends ViewModel {

    /**
     * Single data source for every query below; it is set once in the constructor and never
     * replaced.
     */
    private LocalRepository localRepository;

    // user login
    private MutableLiveData<Boolean> loginStatus = new MutableLiveData<>();
    /**
     * Paired with loginStatus: setUser, resetLoginStatus and initUser each write both, so
     * loginStatus is true exactly when this holds a non-null account.
     */
    private MutableLiveData<Useraccount> userLivedata= new MutableLiveData<>();

    public BaseViewModel(LocalRepository repository) {
        this.localRepository = repository;
        // Login starts as false so observers see a defined value; the user LiveData is left with
        // no value until initUser or setUser runs.
        loginStatus.setValue(false);
    }

    // getters
    public String getServer() {
        // Each of these three getters runs a fresh settings query through getSettings, so a value
        // changed in the table is picked up on the next call, and a missing or NULL column comes
        // back as an empty string.
        return getSettings("server");
    }
    public String getApiKey() {
        return getSettings("api_key");
    }
    public String getToken() {
        return getSettings("token");
    }
    public String baseUrl(String uri) {
        // The scheme is fixed and the host comes from the stored server setting; with a server
        // value of host and a uri of login the result is the scheme, then host, then a slash, then
        // login, while a null uri leaves no trailing slash.
        String base_url = "https://" + this.getServer();
        if(uri != null) base_url += "/" + uri;

        return base_url;
    }

    // useraccount
    public void setUser(Useraccount user) {
        // Status is derived from the account passed in, so passing null here behaves like
        // resetLoginStatus.
        userLivedata.setValue(user);
        loginStatus.setValue(user != null ? true : false);
    }
    public LiveData<Boolean> loginStatus() {
        return loginStatus;
    }
    public void resetLoginStatus() {
        userLivedata.setValue(null);
        loginStatus.setValue(false);
    }
    public boolean isLoggedIn() {
        // Reloads the account from the database first, so whatever setUser stored earlier is
        // replaced by the first active account row before the checks run.
        this.initUser();

        if(loginStatus == null || loginStatus.getValue() == false) return false;
        if(userLivedata == null || userLivedata.getValue() == null) return false;

        return true;
    }
    public void initUser() {
        // Takes the first row whose isactive flag is 1; with several active rows only the first
        // returned is used, and with none both LiveData values are cleared to logged-out.
        List<Useraccount> list = this.queryUserAccount(" where isactive = 1 ", null);
        Useraccount user = null;
        if(list.size() > 0) user = list.get(0);

        userLivedata.setValue(user);
        loginStatus.setValue(user != null ? true : false);
    }
    public LiveData<Useraccount> user() {
        return userLivedata;
    }

    // settings
    public String getSettings(String param) {
        String param_val = "";
        // Reads the whole settings table and uses only its last row, so any older rows are
        // ignored; the column named by param must exist in that row.
        Cursor cursor = localRepository().querySettings(null, null);
        if(cursor.getCount() > 0) {
            cursor.moveToLast();
            // A NULL column leaves the empty-string default, and an empty table also returns the
            // empty string.
            if(!cursor.isNull(cursor.getColumnIndex(param)))
                param_val = cursor.getString(cursor.getColumnIndex(param));
        }
        cursor.close();

        return param_val;
    }

    // database queries
    public LocalRepository repository() { return localRepository; }
    public LocalRepository localRepository() {
        return localRepository;
    }

    // ageGroups
    public int getAgeByDate(String birthdate, String refdate) {
        return localRepository.getAgeByDate(birthdate, refdate);
    }
    public int getAgeByDate(String birthdate) {
        return localRepository.getAgeByDate(birthdate);
    }
    /**
     * Looks up the group whose range matches the given age and reads only the first returned row;
     * returns null when no group matches, which callers pass on as a null age group.
     */
    public AgeGroup getAgeGroup(int age) {
        AgeGroup ageGroup = null;
        Cursor cursor = localRepository.queryAgeGroup(age);
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();

            int id = cursor.getInt(cursor.getColumnIndex("id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            int min_age = cursor.getInt(cursor.getColumnIndex("min_age"));
            int max_age = cursor.getInt(cursor.getColumnIndex("max_age"));

            ageGroup = new AgeGroup(id, name, min_age, max_age);
        }
        cursor.close();

        return ageGroup;
    }
    public List<AgeGroup> getAgeGroups() {
        List<AgeGroup> list = new ArrayList<AgeGroup>();

        // Null where and order arguments ask the repository for every age group in its default
        // order.
        Cursor cursor = localRepository.queryAgeGroup(null, null);
        if(cursor.getCount() > 0) {
            // moveToNext from the initial position before the first row visits each row once; the
            // count check only skips the loop for an empty result.
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                int min_age = cursor.getInt(cursor.getColumnIndex("min_age"));
                int max_age = cursor.getInt(cursor.getColumnIndex("max_age"));

                AgeGroup ageGroup = new AgeGroup(id, name, min_age, max_age);
                list.add(ageGroup);
            }
        }
        cursor.close();

        return list;
    }

    // event requiredfields
    public List<EventRequiredField> getEventRequiredFields(int event_id) {
        List<EventRequiredField> list = new ArrayList<EventRequiredField>();

        // The event id is bound as a parameter rather than joined into the text, and the query
        // goes straight to the readable database instead of a repository helper.
        String sql = " where event_id = ?  ";
        String[] args = {Integer.toString(event_id)};

        String query = "select * from event_requiredfield " + sql;
        Cursor cursor = localRepository.getReadableDatabase().rawQuery(query, args);

        if(cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                int eventID = cursor.getInt(cursor.getColumnIndex("event_id"));
                int requiredfieldID = cursor.getInt(cursor.getColumnIndex("requiredfield_id"));
                String descrip= cursor.getString(cursor.getColumnIndex("descrip"));

                EventRequiredField requiredField = new EventRequiredField(id, eventID, requiredfieldID, descrip);
                list.add(requiredField);
            }
        }
        cursor.close();

        return list;
    }

    // genders
    public List<Gender> getGenders() {
        List<Gender> list = new ArrayList<Gender>();
        // A blank Gender is placed first, so index 0 is an empty entry and database rows start at
        // index 1.
        list.add(new Gender()); // empty value

        Cursor cursor = localRepository.queryGender(null, null);
        if(cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                // The row with id 7 gets a suffix asking for details in remarks; other names are
                // used unchanged.
                if(id == 7) name += " (Specify in the remarks section)";

                Gender gender = new Gender(id, name);
                list.add(gender);
            }
        }
        cursor.close();

        return list;
    }

    // orgs
    public List<Org> getOrgs(String keyword) {
        String sql = null;
        // Blank or null keywords leave the filter null so every row is returned; otherwise single
        // quotes are doubled before the keyword is embedded in a LIKE pattern with wildcards on
        // both sides, so a keyword of o'b becomes a search for o''b.
        if(keyword != null && !keyword.trim().isEmpty()) sql = " where (name LIKE '%" + keyword.replace("'", "''") + "%')";

        List<Org> list = new ArrayList<Org>();
        Cursor cursor = localRepository.queryOrg(sql, " order by name ");

        if(cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));

                Org org = new Org(id, name);
                list.add(org);
            }
        }
        cursor.close();

        return list;
    }

    // occupations
    public List<Object> getOccupations(String keyword) {
        String sql = null;
        // Same keyword handling as getOrgs: null or blank means no filter, and quotes are doubled
        // before embedding.
        if(keyword != null && !keyword.trim().isEmpty()) sql = " where (name LIKE '%" + keyword.replace("'", "''") + "%')";

        List<Object> list = new ArrayList<Object>();
        Cursor cursor = localRepository.queryOccupation(sql, " order by name ");

        if(cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));

                Occupation occupation = new Occupation(id, name);
                list.add(occupation);
            }
        }
        cursor.close();

        return list;
    }

    // groups
    public List<Group> getGroups(String keyword) {
        String sql = null;
        // Same keyword filter and name ordering as getOrgs, applied to the group table.
        if(keyword != null && !keyword.trim().isEmpty()) sql = " where (name LIKE '%" + keyword.replace("'", "''") + "%')";

        List<Group> list = new ArrayList<Group>();
        Cursor cursor = localRepository.queryGroup(sql, " order by name ");

        if(cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));

                Group group = new Group(id, name);
                list.add(group);
            }
        }
        cursor.close();

        return list;
    }

    // provinces
    public List<Province> getProvinces(String keyword) {
        String sql = null;
        // Same keyword filter and name ordering as getOrgs, applied to the province table.
        if(keyword != null && !keyword.trim().isEmpty()) sql = " where (name LIKE '%" + keyword.replace("'", "''") + "%')";

        List<Province> list = new ArrayList<Province>();
        Cursor cursor = localRepository.queryProvince(sql, " order by name ");

        if(cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));

                Province province = new Province(id, name);
                list.add(province);
            }
        }
        cursor.close();

        return list;
    }
    public List<Muncity> getMuncities(int provinceID, String keyword) {
        List<Muncity> list = new ArrayList<Muncity>();
        // Filtering by province and keyword is left to the repository; each Muncity carries its
        // province id from the row so it can be tied back to its parent.
        Cursor cursor = localRepository.queryMuncity(provinceID, keyword);

        if(cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                Muncity muncity = new Muncity(
                        cursor.getInt(cursor.getColumnIndex("province_id")),
                        cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("name")));

                list.add(muncity);
            }
        }
        cursor.close();

        return list;
    }
    public List<Brgy> getBrgys(int muncityID, String keyword) {
        List<Brgy> list = new ArrayList<Brgy>();
        // Same pattern as getMuncities one level down: the repository filters by municipality and
        // keyword, and each Brgy keeps its muncity_id.
        Cursor cursor = localRepository.queryBrgy(muncityID, keyword);

        if(cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                Brgy brgy = new Brgy(
                        cursor.getInt(cursor.getColumnIndex("muncity_id")),
                        cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("name")));

                list.add(brgy);
            }
        }
        cursor.close();

        return list;
    }

    // participant type
    public List<ParticipType> getParticipTypes(String keyword) {
        String sql = null;
        // Unlike the other keyword lookups, no order clause is passed, so row order is whatever
        // the repository uses.
        if(keyword != null && !keyword.trim().isEmpty()) sql = " where (name LIKE '%" + keyword.replace("'", "''") + "%')";

        List<ParticipType> list = new ArrayList<ParticipType>();
        // An id 0, blank-name entry sits at index 0 ahead of the database rows, mirroring
        // getGenders.
        list.add(new ParticipType(0, "")); // empty value
        Cursor cursor = localRepository.queryParticipType(sql);

        if(cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));

                ParticipType participType = new ParticipType(id, name);
                list.add(participType);
            }
        }
        cursor.close();

        return list;
    }

    // events
    public List<Event> queryEvent(String where, String[] whereArgs) {
        List<Event> list = new ArrayList<Event>();

        // The where text and its arguments go to the repository unchanged, so callers own the
        // placeholder count matching whereArgs.
        Cursor cursor = localRepository.queryEvent(where, whereArgs);
        if(cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String descrip = cursor.getString(cursor.getColumnIndex("descrip"));
                String date_start = cursor.getString(cursor.getColumnIndex("date_start"));
                String date_end = cursor.getString(cursor.getColumnIndex("date_end"));

                int org_id = cursor.getInt(cursor.getColumnIndex("orgunit_id"));
                // The cursor must carry orgunit_id and orgunit_name, so the repository query is
                // expected to join the org table.
                String org_name = cursor.getString(cursor.getColumnIndex("orgunit_name"));

                Event event = new Event(id, title, descrip, date_start, date_end, org_id, org_name);
                // timestamp and remarks_lbl are set as fields after construction because the
                // constructor does not take them.
                event.timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
                event.remarks_lbl = cursor.getString(cursor.getColumnIndex("remarks_lbl"));

                list.add(event);
            }
        }
        cursor.close();

        return list;
    }

    // attendance
    public List<Attendance> queryAttendance(String where, String[] whereArgs) {
        List<Attendance> list = new ArrayList<Attendance>();

        // Each row carries attendance columns plus joined location, coordinate and event columns,
        // all read by name below.
        Cursor cursor = localRepository.queryAttendance(where, whereArgs);
        if(cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                int provinceID = cursor.getInt(cursor.getColumnIndex("province_id"));
                int muncityID = cursor.getInt(cursor.getColumnIndex("muncity_id"));
                int brgyID = cursor.getInt(cursor.getColumnIndex("brgy_id"));

                String date = cursor.getString(cursor.getColumnIndex("date"));

                String descrip = cursor.getString(cursor.getColumnIndex("descrip"));
                String facilitator = cursor.getString(cursor.getColumnIndex("facilitator"));
                String remarks = cursor.getString(cursor.getColumnIndex("remarks"));

                String venue = cursor.getString(cursor.getColumnIndex("venue"));
                String code = cursor.getString(cursor.getColumnIndex("code"));

                String letterStart = cursor.getString(cursor.getColumnIndex("letter_start"));
                String letterEnd = cursor.getString(cursor.getColumnIndex("letter_end"));

                String timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
                String uploadedOn = cursor.getString(cursor.getColumnIndex("uploaded_on"));
                String uploadedBy = cursor.getString(cursor.getColumnIndex("uploaded_by"));

                Attendance attendance = new Attendance(id, date, descrip, timestamp);
                attendance.setCode(code);
                attendance.setVenue(venue);
                attendance.setLetterStart(letterStart);
                attendance.setLetterEnd(letterEnd);
                attendance.setFacilitator(facilitator);
                attendance.setRemarks(remarks);
                // Upload info is recorded only when both uploader and upload time are present; a
                // row with just one of them leaves the attendance marked as not uploaded.
                if(uploadedBy != null && uploadedOn != null) attendance.setUploaded(uploadedBy, uploadedOn);

                // province
                if(provinceID > 0) {
                    String provinceName = cursor.getString(cursor.getColumnIndex("province_name"));
                    attendance.setProvince(new Province(provinceID, provinceName));
                }
                // muncity
                if(muncityID > 0) {
                    String muncityName = cursor.getString(cursor.getColumnIndex("muncity_name"));
                    attendance.setMuncity(new Muncity(provinceID, muncityID, muncityName));
                }
                // brgy
                if(brgyID > 0) {
                    String brgyName = cursor.getString(cursor.getColumnIndex("brgy_name"));
                    attendance.setBrgy(new Brgy(muncityID, brgyID, brgyName));
                }

                // Coordinates are set only when both are non-null; one NULL column leaves them
                // unset rather than storing a half pair.
                if(!cursor.isNull(cursor.getColumnIndex("lat")) && !cursor.isNull(cursor.getColumnIndex("lng"))) {
                    Double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
                    Double lng = cursor.getDouble(cursor.getColumnIndex("lng"));
                    attendance.setLatLng(lat, lng);
                }

                // event
                String eventTitle = cursor.getString(cursor.getColumnIndex("event_title"));
                // A NULL event_title is taken to mean no joined event, and the event stays unset;
                // its id, dates and org come from the same row.
                if(eventTitle != null) {
                    int eventID = cursor.getInt(cursor.getColumnIndex("event_id"));
                    String eventDescrip = cursor.getString(cursor.getColumnIndex("event_descrip"));
                    String dateStart = cursor.getString(cursor.getColumnIndex("date_start"));
                    String dateEnd = cursor.getString(cursor.getColumnIndex("date_end"));

                    int orgID = cursor.getInt(cursor.getColumnIndex("orgunit_id"));
                    String orgName = cursor.getString(cursor.getColumnIndex("orgunit_name"));

                    Event event = new Event(eventID, eventTitle, eventDescrip, dateStart, dateEnd, orgID, orgName);
                    event.remarks_lbl = cursor.getString(cursor.getColumnIndex("remarks_lbl"));
                    attendance.setEvent(event);
                }

                list.add(attendance);
            }
        }
        cursor.close();

        return list;
    }

    public List<Attendee> queryAttendee(String where, String limit, String[] whereArgs) {
        // Overload with limit before whereArgs; it only reorders arguments into the main version.
        return queryAttendee(where, whereArgs, limit);
    }
    public List<Attendee> queryAttendee(String where, String[] whereArgs) {
        return queryAttendee(where, whereArgs, null);
    }
    public List<Attendee> queryAttendee(String where, String[] whereArgs, String limit) {
        List<Attendee> list = new ArrayList<Attendee>();

        // limit is passed as text, so for example 10 caps the result at ten rows while null means
        // no cap; each row is mapped by cursorToAttendee.
        Cursor cursor = localRepository.queryAttendee(where, whereArgs, limit);
        if(cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                list.add(this.cursorToAttendee(cursor));
            }
        }
        cursor.close();

        return list;
    }


    /*  tools */
    public String datetime() { return this.datetime("yyyy-MM-dd HH:mm:ss"); }
    public String date() { return this.datetime("yyyy-MM-dd"); }
    public String datetime(String format) {
        // A new formatter is built for each call, using the device default locale and time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(new Date());
    }
    public String generateCode(){
        String data = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        // Twelve characters drawn from the 36-symbol alphabet give 36 to the power 12 possible
        // prefixes before the time suffix is added.
        int size = 12;

        SecureRandom rnd = new SecureRandom();
        StringBuilder sb = new StringBuilder(size);

        for(int i = 0; i < size; i++) {
            sb.append(data.charAt(rnd.nextInt(data.length())));
        }

        // The suffix is a hyphen plus 17 digits of year, month, day, hour, minute, second and
        // millisecond, so each code is 30 characters long, for example twelve random symbols then
        // a hyphen then the current date and time to the millisecond.
        return sb.toString() + datetime("-yyyyMMddHHmmssSSS");
    }

    public String getVersion(Context context) {
        try {
            // Looks up this app's own package with flags 0, which is enough to read versionName.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Returned only when the package lookup throws, so callers get an empty string rather than
        // null on that path.
        return "";
    }

    // person
    public List<Person> queryPerson(String where, String[] whereArgs) {
        List<Person> list = new ArrayList<Person>();

        // Same cursor loop as queryAttendee, but each row goes through cursorToPerson instead.
        Cursor cursor = this.localRepository().queryPerson(where, whereArgs);
        if(cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                list.add(cursorToPerson(cursor));
            }
        }
        cursor.close();

        return list;
    }
    /**
     * The cursor must already sit on a row and contain every column read here, including photo,
     * age and the joined location and age-group columns; a missing column name makes
     * getColumnIndex return -1.
     */
    public Person cursorToPerson(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex("id"));
        int profileID = cursor.getInt(cursor.getColumnIndex("profile_id"));
        String firstname = cursor.getString(cursor.getColumnIndex("firstname"));
        String middlename = cursor.getString(cursor.getColumnIndex("middlename"));
        String lastname = cursor.getString(cursor.getColumnIndex("lastname"));

        String address = cursor.getString(cursor.getColumnIndex("address"));
        String pcn = cursor.getString(cursor.getColumnIndex("pcn"));

        String childIDNo = cursor.getString(cursor.getColumnIndex("child_idno"));
        String familyIDNo = cursor.getString(cursor.getColumnIndex("family_idno"));
        String birthdate = cursor.getString(cursor.getColumnIndex("birthdate"));
        String sex = cursor.getString(cursor.getColumnIndex("sex"));
        String gender = cursor.getString(cursor.getColumnIndex("gender"));
        String registerdate = cursor.getString(cursor.getColumnIndex("registerdate"));

        String phoneNo = cursor.getString(cursor.getColumnIndex("phoneno"));
        String email = cursor.getString(cursor.getColumnIndex("email"));

        String org = cursor.getString(cursor.getColumnIndex("org"));
        String occupation = cursor.getString(cursor.getColumnIndex("occupation"));
        String group = cursor.getString(cursor.getColumnIndex("group"));

        String timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));

        // Only names, sex and register date go through the constructor; the remaining fields are
        // applied with setters afterwards.
        Person person = new Person(firstname, lastname, sex, registerdate);
        person.setID(id);
        person.setProfileID(profileID);
        person.setTimestamp(timestamp);

        person.setMiddlename(middlename);
        person.setChildIDNo(childIDNo);
        person.setFamilyIDNo(familyIDNo);
        person.setPhoneNo(phoneNo);

        person.setAddress(address);
        person.setEmail(email);
        person.setBirthDate(birthdate);
        person.setOrg(org);
        person.setOccupation(occupation);
        person.setGroup(group);

        person.setGender(gender);
        // pcn is written straight to a field because no setter is used for it here.
        person.pcn = pcn;

        // photo
        if(!cursor.isNull(cursor.getColumnIndex("photo"))) {
            byte[] photo = cursor.getBlob(cursor.getColumnIndex("photo"));
            person.setPhoto(photo);
        }

        // ageGroup
        if(!cursor.isNull(cursor.getColumnIndex("age"))) {
            int age = cursor.getInt(cursor.getColumnIndex("age"));
            person.setAge(age);
            person.setAgeGroup(this.getAgeGroup(age));
        } else if(!cursor.isNull(cursor.getColumnIndex("agegroup_name"))) {
            String agegroupName = cursor.getString(cursor.getColumnIndex("agegroup_name"));
            int agegroupID = cursor.getInt(cursor.getColumnIndex("agegroup_id"));
            int minAge = cursor.getInt(cursor.getColumnIndex("min_age"));
            int maxAge = cursor.getInt(cursor.getColumnIndex("max_age"));

            person.setAgeGroup(new AgeGroup(agegroupID, agegroupName, minAge, maxAge));
        }

        // province
        if(!cursor.isNull(cursor.getColumnIndex("province_name"))) {
            int provinceID = cursor.getInt(cursor.getColumnIndex("province_id"));
            String provinceName = cursor.getString(cursor.getColumnIndex("province_name"));
            person.setProvince(new Province(provinceID, provinceName));

            // muncity
            if(!cursor.isNull(cursor.getColumnIndex("muncity_name"))) {
                int muncityID = cursor.getInt(cursor.getColumnIndex("muncity_id"));
                String muncityName = cursor.getString(cursor.getColumnIndex("muncity_name"));
                person.setMuncity(new Muncity(provinceID, muncityID, muncityName));

                // brgy
                if(!cursor.isNull(cursor.getColumnIndex("brgy_name"))) {
                    int brgyID = cursor.getInt(cursor.getColumnIndex("brgy_id"));
                    String brgyName = cursor.getString(cursor.getColumnIndex("brgy_name"));
                    person.setBrgy(new Brgy(muncityID, brgyID, brgyName));
                }
            }
        }

        return person;
    }

    public List<String> getLetters(String fromLetter) {
        // A null or empty input starts at A; otherwise only the first character counts, so a value
        // of Xylo still starts at X.
        char fromChar = fromLetter == null || fromLetter.isEmpty() ? 'A' : fromLetter.charAt(0);

        List<String> list = new ArrayList<String>();
        // The result runs from the start letter through Z, so X gives X, Y, Z; a start above Z,
        // such as a lowercase letter, gives an empty list because the loop never runs.
        for (char i = fromChar; i <= 'Z'; i++) {
            list.add(Character.toString(i));
        }

        return list;
    }

    public void log(String tag, String msg) {
        // A null tag becomes an empty string before logging.
        if(tag == null) tag = "";
        // Blank lines are logged first with an empty tag so the message stands apart in the log;
        // both lines use error level regardless of content.
        Log.e("", "\n\n\n");
        Log.e(tag, msg);
    }
    public void log(String msg) {
        this.log(null, msg);
    }

    /**
     * Maps one joined attendee row into an Attendee with a nested Person; the cursor must be
     * positioned and carry attendee, person, location, age-group and participant-type columns by
     * these names.
     */
    public Attendee cursorToAttendee(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex("id"));
        int attendanceID = cursor.getInt(cursor.getColumnIndex("attendance_id"));

        int personID = cursor.getInt(cursor.getColumnIndex("person_id"));
        int profileID = cursor.getInt(cursor.getColumnIndex("profile_id"));

        String code = cursor.getString(cursor.getColumnIndex("code"));

        String firstname = cursor.getString(cursor.getColumnIndex("firstname"));
        String middlename = cursor.getString(cursor.getColumnIndex("middlename"));
        String lastname = cursor.getString(cursor.getColumnIndex("lastname"));

        String address = cursor.getString(cursor.getColumnIndex("address"));

        String childIDNo = cursor.getString(cursor.getColumnIndex("child_idno"));
        String familyIDNo = cursor.getString(cursor.getColumnIndex("family_idno"));
        String birthdate = cursor.getString(cursor.getColumnIndex("birthdate"));
        String sex = cursor.getString(cursor.getColumnIndex("sex"));
        String registerdate = cursor.getString(cursor.getColumnIndex("registerdate"));

        String phoneNo = cursor.getString(cursor.getColumnIndex("phoneno"));
        String email = cursor.getString(cursor.getColumnIndex("email"));

        String timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
        String datetime = cursor.getString(cursor.getColumnIndex("datetime"));

        String org = cursor.getString(cursor.getColumnIndex("org"));
        String occupation = cursor.getString(cursor.getColumnIndex("occupation"));
        String remarks = cursor.getString(cursor.getColumnIndex("remarks"));

        // Defaults used when their columns are NULL: age 0, null blobs, null coordinates and null
        // lookups.
        int age = 0;
        byte[] photo = null;
        byte[] profile_photo = null;
        byte[] signature = null;

        Double lat = null;
        Double lng = null;

        AgeGroup ageGroup = null;
        Province province = null;
        Muncity muncity = null;
        Brgy brgy = null;

        ParticipType participType;

        // photo
        if(!cursor.isNull(cursor.getColumnIndex("photo"))) {
            photo = cursor.getBlob(cursor.getColumnIndex("photo"));
        }
        // signature
        if(!cursor.isNull(cursor.getColumnIndex("signature"))) {
            signature = cursor.getBlob(cursor.getColumnIndex("signature"));
        }
        // profile photo
        if(!cursor.isNull(cursor.getColumnIndex("profile_photo"))) {
            profile_photo = cursor.getBlob(cursor.getColumnIndex("profile_photo"));
        }

        // participType
        if(!cursor.isNull(cursor.getColumnIndex("participtype_name"))) {
            int participTypeID = cursor.getInt(cursor.getColumnIndex("participtype_id"));
            String participTypeName = cursor.getString(cursor.getColumnIndex("participtype_name"));
            participType = new ParticipType(participTypeID, participTypeName);
        } else {
            participType = null;
        }

        // province
        if(!cursor.isNull(cursor.getColumnIndex("province_name"))) {
            int provinceID = cursor.getInt(cursor.getColumnIndex("province_id"));
            String provinceName = cursor.getString(cursor.getColumnIndex("province_name"));
            province = new Province(provinceID, provinceName);

            // muncity
            if(!cursor.isNull(cursor.getColumnIndex("muncity_name"))) {
                int muncityID = cursor.getInt(cursor.getColumnIndex("muncity_id"));
                String muncityName = cursor.getString(cursor.getColumnIndex("muncity_name"));
                muncity = new Muncity(provinceID, muncityID, muncityName);

                // brgy
                if(!cursor.isNull(cursor.getColumnIndex("brgy_name"))) {
                    int brgyID = cursor.getInt(cursor.getColumnIndex("brgy_id"));
                    String brgyName = cursor.getString(cursor.getColumnIndex("brgy_name"));
                    brgy = new Brgy(muncityID, brgyID, brgyName);
                }
            }
        }

        // ageGroup
        if(!cursor.isNull(cursor.getColumnIndex("agegroup_name"))) {
            String agegroupName = cursor.getString(cursor.getColumnIndex("agegroup_name"));
            int agegroupID = cursor.getInt(cursor.getColumnIndex("agegroup_id"));
            int minAge = cursor.getInt(cursor.getColumnIndex("min_age"));
            int maxAge = cursor.getInt(cursor.getColumnIndex("max_age"));

            ageGroup = new AgeGroup(agegroupID, agegroupName, minAge, maxAge);
        }

        // age attended
        if(!cursor.isNull(cursor.getColumnIndex("age_attended"))) {
            age = cursor.getInt(cursor.getColumnIndex("age_attended"));

            // A positive attended age replaces the joined group with the one computed for that
            // age, and that may be null when no range covers it; an attended age of 0 keeps the
            // joined group.
            if(age > 0) ageGroup = this.getAgeGroup(age);
        }

        // lat lng
        if(!cursor.isNull(cursor.getColumnIndex("lat")) && !cursor.isNull(cursor.getColumnIndex("lng"))) {
            lat = cursor.getDouble(cursor.getColumnIndex("lat"));
            lng = cursor.getDouble(cursor.getColumnIndex("lng"));
        }

        // attendee
        Attendee attendee = new Attendee(id, attendanceID);
        attendee.setCode(code);
        attendee.setRemarks(remarks);
        attendee.setParticipType(participType);
        attendee.setDatetime(datetime);
        attendee.setTimestamp(timestamp);
        attendee.setPhoto(photo);
        attendee.setSignature(signature);
        // Coordinates are passed even when null, so setLatLng receives both nulls when either
        // column was NULL.
        attendee.setLatLng(lat, lng);
        attendee.setAgeAttended(age);
        attendee.setAgeGroup(ageGroup);

        // person
        Person person = new Person(firstname, lastname, sex, registerdate);
        person.setMiddlename(middlename);
        // The person's age is set to the age at attendance, not an age computed from the birth
        // date.
        person.setAge(age);
        person.setID(personID);
        person.setProfileID(profileID);

        person.setMiddlename(middlename);
        person.setChildIDNo(childIDNo);
        person.setFamilyIDNo(familyIDNo);
        person.setPhoneNo(phoneNo);

        person.setAddress(address);
        person.setEmail(email);
        person.setBirthDate(birthdate);
        // The person gets the profile photo, while the attendee keeps the photo and signature
        // taken for this attendance.
        person.setPhoto(profile_photo);
        person.setOrg(org);
        person.setOccupation(occupation);
        person.setGender(cursor.getString(cursor.getColumnIndex("gender")));
        person.setGroup(cursor.getString(cursor.getColumnIndex("group")));

        person.setProvince(province);
        person.setMuncity(muncity);
        person.setBrgy(brgy);
        // Attendee and person share the same AgeGroup instance.
        person.setAgeGroup(ageGroup);

        // attach person
        attendee.setPerson(person);

        return attendee;
    }

    public List<Personchar> getAttendeePersonChars(int id) {
        List<Personchar> list = new ArrayList<>();
        String[] whereArgs = {Integer.toString(id)};

        // Joins the link table to personchar so only characteristics tied to this attendee id come
        // back, each with its id and name.
        String query = "select p.id, p.name from attendee_personchar as ap " +
                " inner join personchar as p on ap.personchar_id = p.id " +
                " where attendee_id = ?  ";

        Cursor cursor = this.localRepository().query(query, whereArgs);
        if(cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int personcharID = cursor.getInt(cursor.getColumnIndex("id"));
                String personcharName = cursor.getString(cursor.getColumnIndex("name"));

                Personchar personchar = new Personchar(personcharID, personcharName);
                list.add(personchar);
            }
        }
        cursor.close();

        return list;
    }

    // useraccount
    public List<Useraccount> queryUserAccount(String where, String[] whereArgs) {
        List<Useraccount> list = new ArrayList<Useraccount>();

        Cursor cursor = this.localRepository.queryUserAccount(where, whereArgs);
        // An empty result closes the cursor and returns the empty list at once.
        if(cursor.getCount() < 1) {
            cursor.close();
            return list;
        }

        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            String firstname = cursor.getString(cursor.getColumnIndex("firstname"));
            String lastname = cursor.getString(cursor.getColumnIndex("lastname"));
            String username = cursor.getString(cursor.getColumnIndex("username"));
            String sex = cursor.getString(cursor.getColumnIndex("sex"));
            // logtime is read as stored text; no parsing is done here.
            String logtime = cursor.getString(cursor.getColumnIndex("logtime"));

            Useraccount user = new Useraccount(id, firstname, lastname, username, sex, logtime);
            list.add(user);
        }
        cursor.close();

        return list;
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER.toUpperCase();
        String model = Build.MODEL.toUpperCase();
        // Avoids repeating the maker when the model name already starts with it, so maker ACME
        // with model ACME X1 gives ACME X1, and maker ACME with model X1 gives ACME X1 by joining
        // them with a space; both parts are upper-cased first so the comparison ignores case.
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }
}
