/*
 * Manages the attendee being recorded for one attendance, holding the parent attendance, the
 * selected attendee and a searched attendee list as LiveData. The attendance set through
 * setAttendance scopes createNew, getCount and setSearch, which fall back to ID 0 when none is
 * set; searchNewAttendee needs it to be set. setSelected fills the attendee's person
 * characteristics and question answers from the database. save writes the attendee and can copy
 * its age group back to the person row, and the profile queries read a person's stored answers
 * from profile_washington.
 */
package garsavo.scpinas.viewmodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

import garsavo.scpinas.model.AgeGroup;
import garsavo.scpinas.model.Attendance;
import garsavo.scpinas.model.Attendee;
import garsavo.scpinas.model.Person;
import garsavo.scpinas.model.Personchar;
import garsavo.scpinas.model.Questionstat;
import garsavo.scpinas.model.Response;
import garsavo.scpinas.repository.LocalRepository;
import garsavo.scpinas.tools.TextUtil;

public class AttendeeViewModel extends BaseViewModel {

    /**
     * Parent attendance; its ID, read through getAttendanceID, scopes the attendee queries here.
     */
    private MutableLiveData<Attendance> attendance = new MutableLiveData<>();
    private MutableLiveData<Attendee> selected = new MutableLiveData<>();
    private MutableLiveData<List<Attendee>> list = new MutableLiveData<>();
    private MutableLiveData<String> searchLiveData = new MutableLiveData<>();

    public AttendeeViewModel(LocalRepository localRepository) {
        super(localRepository);
        // Goes through setSelected, which also loads the personchar and questionstat lists stored
        // for this attendee's ID.
        this.setSelected ( new Attendee(0) );
    }

    public MutableLiveData<Attendance> getAttendance() {
        return attendance;
    }

    /**
     * The attendance must be non-null. An existing selection is moved to the new attendance ID in
     * place, without setValue, so observers of selected are not notified; with no selection, a new
     * attendee for that attendance is published.
     */
    public void setAttendance(Attendance attendance) {
        this.attendance.setValue(attendance);
        Attendee attendee = this.getSelected().getValue();
        if(attendee == null) {
            attendee = new Attendee( attendance.getID() );
            this.selected.setValue(attendee);
        } else {
            attendee.setAttendanceID( attendance.getID() );
        }
    }

    /**
     * 0 when no attendance is set; that 0 is then used as attendance_id in queries.
     */
    public int getAttendanceID() {
        return (this.getAttendance().getValue() == null) ? 0 : this.getAttendance().getValue().getID();
    }

    /**
     * Updates when the attendee has a positive ID, otherwise inserts. The attendee and its person
     * must be non-null, and so must its age group when the birth date fails TextUtil.isDateValid.
     */
    public void save() {
        Attendee attendee = this.getSelected().getValue();
        if( attendee.getID() > 0 ) {
            this.localRepository().updateAttendee(attendee);
        } else {
            this.localRepository().insertAttendee(attendee);
        }

        // without a valid birth date the person keeps the age group chosen at attendance
        if ( !TextUtil.isDateValid( attendee.getPerson().birthDate ) ) {
            attendee.getPerson().setAgeGroup( attendee.getAgeGroup() );
            ContentValues contentValues = new ContentValues();
            contentValues.put("agegroup_id", attendee.getPerson().getAgeGroup().getID());
            // The person ID is an int, so the clause reads like "id=42"; only agegroup_id is
            // written.
            String where =  "id=" + attendee.person().id ;
            this.localRepository().update("person", contentValues, where, null);
        }
    }


    /**
     * Counts attendee rows whose attendance_id is the current attendance ID.
     */
    public int getCount() {
        int count = 0;
        String sql = " select count(id) as icount from attendee where attendance_id = ?";
        String[] args = { Integer.toString(this.getAttendanceID()) };
        SQLiteDatabase db = this.localRepository().getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, args);
        if(cursor.getCount()>0){
            cursor.moveToFirst();
            if( !cursor.isNull(cursor.getColumnIndex("icount")))
                count = cursor.getInt(cursor.getColumnIndex("icount"));
        }
        cursor.close();
        return count;
    }

    /**
     * Builds an unsaved attendee for the current attendance from a person. A positive age picks
     * the group through getAgeGroup and is recorded as the age attended, e.g. age 34 gives
     * getAgeGroup(34) and ageAttended 34. An age of 0 or less keeps the person's stored age group
     * and sets no age attended.
     */
    public void createNew(Person person) {
        Attendee item = new Attendee( this.getAttendanceID() );

        item.setPerson(person);
        item.setPersonchars( person.getPersonChars() );

        int age = person.getAge();
        AgeGroup ageGroup = (age > 0)
                ? this.getAgeGroup( age )
                : person.getAgeGroup();

        if(age > 0) item.setAgeAttended(age);

        item.setAgeGroup(ageGroup);
        item.setPhoto( person.getPhoto() );
        // Published before the profile answers are added, because the no-argument
        // getProfileQuestionstats reads the selection; the answers then go onto the same object
        // after observers were notified.
        this.selected.setValue( item );

        // Only persons with a positive profile ID get answers copied from their profile.
        if ( person.getProfileID() > 0 ) {
            List<Questionstat> washingtonList = this.getProfileQuestionstats();
            item.setQuestionstats(washingtonList);
        }
    }

    public List<Questionstat> getProfileQuestionstats() {
        return this.getProfileQuestionstats(this.getSelected().getValue());
    }

    /**
     * Returns the profile's stored question and response pairs ordered by question ID; inner joins
     * drop rows whose question or response no longer exists. A null attendee gives an empty list,
     * and a non-null one must have a person.
     */
    public List<Questionstat> getProfileQuestionstats(Attendee attendee) {
        List<Questionstat> washington = new ArrayList<>();
        if(attendee == null) return washington;

        int profile_id = attendee.getPerson().getProfileID();
        String sql =
                " select questionstat_id, q.descrip, response_id, r.descrip as response_descrip " +
                        "  from profile_washington as washington " +
                        " inner join questionstat " +
                        " as q on washington.questionstat_id = q.id " +
                        " inner join response " +
                        " as r on washington.response_id = r.id " +
                        "  where profile_id = ? order by washington.questionstat_id  ";

        String[] args = { Integer.toString(profile_id) };
        SQLiteDatabase db = this.localRepository().getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, args);
        if(cursor.getCount()>0){
            while ( cursor.moveToNext() ) {
                int questionstat_id = cursor.getInt(cursor.getColumnIndex("questionstat_id"));
                String qdescrip = cursor.getString(cursor.getColumnIndex( "descrip" ));

                int response_id = cursor.getInt(cursor.getColumnIndex( "response_id" ));
                String rdescrip = cursor.getString(cursor.getColumnIndex( "response_descrip" ));
                Response response = new Response(response_id, rdescrip);

                Questionstat washingtonItem = new Questionstat( questionstat_id, qdescrip, response );
                washington.add( washingtonItem );
            }
        }
        cursor.close();

        return washington;
    }

    public boolean profileWashingtonExists() {
        Attendee attendee = this.getSelected().getValue();
        if(attendee == null) return false;
        int profileID = attendee.getPerson().getProfileID();
        return this.profileWashingtonExists( profileID );
    }

    public boolean profileWashingtonExists(Attendee attendee) {
        if(attendee == null) return false;
        int profileID = attendee.getPerson().getProfileID();
        return this.profileWashingtonExists( profileID );
    }

    /**
     * Profile IDs below 1 return false without querying.
     */
    public boolean profileWashingtonExists(int profileID) {
        if(profileID < 1) return false;
        int count = 0;
        String sql = " select count(id) as icount from profile_washington where profile_id = ?";
        SQLiteDatabase db = this.localRepository().getReadableDatabase();
        String[] selectionArgs = { Integer.toString(profileID) };
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        if(cursor.getCount()>0) {
            cursor.moveToFirst();
            if( !cursor.isNull(cursor.getColumnIndex("icount")))
                count = cursor.getInt(cursor.getColumnIndex("icount"));
        }
        cursor.close();
        return (count > 0 );
    }

    /**
     * Null becomes a new attendee for the current attendance. After publishing, its personchar and
     * questionstat lists are replaced with what getPersonChars and getQuestionStats read for the
     * attendee's ID, so lists already set on the passed object are overwritten.
     */
    public void setSelected(Attendee item) {
        item = (item == null) ? new Attendee( this.getAttendanceID() ) : item;
        this.selected.setValue( item );
        this.getSelected().getValue().setPersonchars(this.getPersonChars());
        this.getSelected().getValue().setQuestionstats(this.getQuestionStats());
    }

    /**
     * Empty when nothing is selected; otherwise reads by the selected attendee's ID.
     */
    public List<Personchar> getPersonChars() {
        List<Personchar> list = new ArrayList<>();
        if(this.getSelected().getValue() == null) return list;
        return this.getAttendeePersonChars( this.selected.getValue().getID() );
    }

    public List<Questionstat> getQuestionStats() {
        List<Questionstat> list = new ArrayList<>();
        if(this.getSelected().getValue() == null) return list;
        return this.getAttendeeQuestionstats( this.selected.getValue().getID() );
    }

    /**
     * Needs a non-null selection.
     */
    public void setLatLng(Double lat, Double lng) {
        this.getSelected().getValue().setLatLng(lat,lng);
    }

    /**
     * Each stored answer of the attendee with its question and response text, in unsorted query
     * order; inner joins drop answers whose question or response row is missing.
     */
    public List<Questionstat> getAttendeeQuestionstats(int attendee_id) {
        List<Questionstat> list = new ArrayList<>();
        String[] args = { Integer.toString(attendee_id) };
        String sql =
                "select q.id, " +
                        "q.descrip, " +
                        "response_id, " +
                        "r.descrip as response_descrip " +
                        "  from attendee_questionstat as aq " +
                        " inner join questionstat " +
                        " as q on aq.questionstat_id = q.id " +
                        " inner join response " +
                        " as r on aq.response_id = r.id " +
                        " where attendee_id = ? ";

        Cursor cursor = this.localRepository().query(sql, args);
        if(cursor.getCount()>0){
            while ( cursor.moveToNext() ) {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                int response_id = cursor.getInt(cursor.getColumnIndex( "response_id" ));
                String descrip = cursor.getString(cursor.getColumnIndex( "descrip" ));
                String response_descrip = cursor.getString(cursor.getColumnIndex( "response_descrip" ));
                Response response = new Response( response_id, response_descrip );
                list.add ( new Questionstat ( id,  descrip,  response) );
            }
        }
        cursor.close();
        return list;
    }

    public MutableLiveData<Attendee> getSelected(){
        return this.selected;
    }

    public MutableLiveData<List<Attendee>> getList(){
        return this.list;
    }

    /**
     * True when some attendee of the given attendance belongs to a person with that profile ID;
     * the profile_id > 0 condition means a profile ID of 0 or less never matches.
     */
    public boolean profileIDExists(int profileID, int attendanceID) {
        String sql = " select a.id from attendee as a " +
                " inner join person on a.person_id = person.id " +
                " where person.profile_id > 0 and profile_id = ? and a.attendance_id = ? ";
        String[] selectionArgs = { Integer.toString(profileID), Integer.toString(attendanceID) };
        Cursor cursor = localRepository().getReadableDatabase().rawQuery(sql, selectionArgs);
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    /**
     * Lists persons not yet attending the current attendance, which must be non-null since it is
     * dereferenced here. A non-blank search matches first names anywhere and last names by prefix;
     * the patterns use the untrimmed text, e.g. "ann" gives "%ann%" and "ann%".
     */
    public List<Person> searchNewAttendee(String search) {
        Attendance attendance = this.getAttendance().getValue();
        attendance.getLetterStart();
        attendance.getLetterEnd();
        int attendance_id = this.getAttendanceID();

        List<Person> list = new ArrayList<>();
        String where =
                " where  person.id not in  ( select distinct person_id from attendee where attendance_id = ? )  ";
        String[] args = { Integer.toString(attendance_id) };

        if(search != null && !search.trim().isEmpty()) {
            where+=" and (firstname LIKE ? or lastname LIKE ?) ";
            // Arguments follow placeholder order: the attendance ID for the subquery first, then
            // the two name patterns.
            args = new String[] { Integer.toString(attendance_id), "%" + search + "%", search + "%" };
        }

        // age is computed in whole years from birthdate
        String sql =  "select firstname, " +
                "middlename, " +
                "lastname, " +
                "birthdate, " +
                "sex, " +
                "address, " +
                "email, " +
                "phoneno, " +
                "family_idno, " +
                "child_idno, " +
                "registerdate, " +
                " photo, " +
                "person.timestamp, " +
                " (strftime('%Y', 'now') - strftime('%Y', birthdate)) - (strftime('%m-%d', 'now') < strftime('%m-%d', birthdate)) as age, " +
                " pcn, " +
                "org, " +
                "occupation, " +
                "person.`group`, " +
                 " agegroup.name as agegroup_name, " +
                 "person.gender, " +
                " agegroup.min_age, " +
                 " agegroup.max_age, " +
                " muncity.name as muncity_name, " +
                " brgy.name as brgy_name, " +
                " province.name as province_name, " +
                " person.id, " +
                "org_id, " +
                "occupation_id, " +
                "profile_id, " +
                "person.province_id, " +
                "person.muncity_id, " +
                "person.brgy_id, " +
                 "agegroup_id from person " +
            " left join agegroup " +
            " on person.agegroup_id = agegroup.id " +
             " left join province on person.province_id = province.id " +
             " left join muncity on person.muncity_id = muncity.id " +
             " left join brgy on person.brgy_id = brgy.id " +
                where;
        // Rows are sorted by last then first name and capped at 200. In the age column, a year
        // difference of 30 with today's month-day "03-01" sorting before a birth month-day "08-15"
        // subtracts 1, giving 29.
        sql += " order by lastname, firstname limit 200 ";

        SQLiteDatabase db = this.localRepository().getReadableDatabase();

        Cursor cursor = db.rawQuery(sql, args);
        if(cursor.getCount()>0) {
            while ( cursor.moveToNext() ) {
                list.add( this.cursorToPerson(cursor) );
            }
        }
        cursor.close();
        return list;
    }

    /**
     * Lists the current attendance's attendees, optionally filtered by first name anywhere or last
     * name by prefix. The int attendance ID is concatenated into the clause while the name
     * patterns go in as arguments; the raw search, possibly null, is stored for observers.
     */
    public List<Attendee> setSearch(String search) {
        String where =  " where attendance_id = " + Integer.toString(this.getAttendanceID());
        String[] args = null;
        if(search != null && !search.isEmpty()) {
            where +=  " and  (firstname LIKE ? or lastname LIKE ?) ";
            args = new String[] { "%" + search + "%", search + "%" };
        }
        list.setValue( this.queryAttendee( where, args) );
        this.searchLiveData.setValue( search );
        return list.getValue();
    }

    public MutableLiveData<String> getSearch() {
        return this.searchLiveData;
    }

    /**
     * Attendees with an ID of 0 or less are not deleted; the selection and list are left as they
     * are.
     */
    public void delete() {
        Attendee attendee = this.getSelected().getValue();
        if(attendee.getID() > 0)
            this.localRepository().deleteAttendee( attendee.getID() );
    }

}
