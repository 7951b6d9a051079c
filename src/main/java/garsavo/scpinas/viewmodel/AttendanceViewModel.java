/*
 * Holds the attendance record being edited, a searched list of attendances and the required fields
 * of the event linked to that record, and exposes each as LiveData. Most changes go through
 * loadSelectedByID, which reads the row, attaches its photos and its event's required fields, and
 * publishes them. setSelected, reloadSelected, save, setAssocEvent, newAttendance and the photo
 * methods all end by calling it. In those paths the published record is what the database holds
 * for an ID, or a fresh Attendance when no row matches. Count and lookup methods run SQL through
 * the repository against the selected record or its event, so they need a selection first, and the
 * event queries also need an event.
 */
package garsavo.scpinas.viewmodel;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.lifecycle.MutableLiveData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import garsavo.scpinas.model.Attendance;
import garsavo.scpinas.model.AttendancePhoto;
import garsavo.scpinas.model.Event;
import garsavo.scpinas.model.EventRequiredField;
import garsavo.scpinas.model.Personchar;
import garsavo.scpinas.model.Questionstat;
import garsavo.scpinas.model.Response;
import garsavo.scpinas.repository.LocalRepository;

public class AttendanceViewModel extends BaseViewModel {

    /**
     * The current attendance; loadSelectedByID publishes a fresh Attendance rather than null when
     * no row matches, so after construction getValue() is non-null.
     */
    private MutableLiveData<Attendance> selected = new MutableLiveData<>();
    /**
     * Search results set by setSearch; save appends newly inserted records to the held list in
     * place, which changes its contents without a new setValue, so observers are not notified of
     * that addition.
     */
    private MutableLiveData<List<Attendance>> list = new MutableLiveData<>();
    private MutableLiveData<String> searchQuery = new MutableLiveData<>();
    private MutableLiveData<Boolean> isReminded = new MutableLiveData<>();
    /**
     * Required fields of the selected record's event; isRequired iterates this value directly, so
     * it must always hold a list, never null.
     */
    private MutableLiveData<List<EventRequiredField>> requiredFields = new MutableLiveData<>();

    public AttendanceViewModel(LocalRepository localRepository) {
        super(localRepository);
        // setSelected already queries the database here, and setSearch loads the attendance list
        // that save later appends to, so both must run before those methods are used.
        setSelected(new Attendance());
        setIsReminded(false);
        setSearch("");
        // Runs after setSelected, so any required fields that loading found are replaced by an
        // empty list and the model starts with none.
        this.requiredFields.setValue(new ArrayList<>());
    }

    public MutableLiveData<Boolean> getIsReminded() {
        return isReminded;
    }

    /**
     * Replaces the LiveData object itself; observers attached to the instance previously returned
     * by getIsReminded receive no later values.
     */
    public void setIsReminded(MutableLiveData<Boolean> isReminded) {
        this.isReminded = isReminded;
    }
    public void setIsReminded(boolean isReminded) {
        this.isReminded.setValue(isReminded);
    }

    public int getElapsedHours() {
        int attendanceID = this.getSelectedID();
        return this.localRepository().getAttendanceElapsedHours(attendanceID);
    }

    public int countMaleInvitee() {
        return this.countInvitee("M");
    }
    public int countFemaleInvitee() {
        return this.countInvitee("F");
    }
    public int countInterSexInvitee() {
        return this.countInvitee("I");
    }

    /**
     * Counts distinct invited persons with the given sex code for the selected record's event,
     * e.g. "F" from countFemaleInvitee; the selection and its event must be non-null, and a person
     * invited more than once is counted once.
     */
    public int countInvitee(String sex) {
        int count = 0;
        int event_id = this.getSelected().getValue().getEvent().getID();
        String[] param = { Integer.toString(event_id), sex };
        String sql =
                " select count(distinct person_id) as icount from invitee " +
                " inner join person on invitee.person_id = person.id " +
                " where event_id =  ? and sex = ? ";

        Cursor cursor =  this.localRepository().query(sql, param);
        // A count query yields a single row; an empty cursor leaves the result at 0, and the
        // cursor is closed before returning.
        if(cursor.getCount()>0) {
            cursor.moveToFirst();
            count = cursor.getInt( cursor.getColumnIndex("icount") );
        }
        cursor.close();

        return count;
    }

    /**
     * Swaps the selection for the model's own duplicate without writing to the database; this
     * method itself sets no ID and no new code.
     */
    public Attendance duplicate() {
        Attendance clone = this.selected.getValue().duplicate();
        this.selected.setValue(clone);
        return clone;
    }

    /**
     * Returns null when nothing is selected; the copy is returned but not made the selection.
     */
    public Attendance duplicate(String duplicateDescription) {
        Attendance attendance = this.selected.getValue();
        if(attendance != null)
            return this.duplicate(duplicateDescription, attendance);
        return null;
    }

    /**
     * Builds an unsaved copy: the JSON round trip yields a separate object, ID 0 makes save() take
     * its insert branch (getID() < 1), and a new code is generated. A null description appends "
     * (copy)", so "Youth Camp" becomes "Youth Camp (copy)"; a null attendance falls back to the
     * selection, which must then be non-null.
     */
    public Attendance duplicate(String duplicateDescription, Attendance attendance) {
        attendance = ( attendance==null )
                ? this.selected.getValue()
                : attendance;

        String descrip = (duplicateDescription == null)
                ? attendance.getDescrip() + " (copy)"
                : duplicateDescription;

        String json = attendance.toJson();
        Attendance clone = Attendance.fromJson(json);
        clone.setID(0);
        clone.setCode( this.generateCode() );
        clone.setDescrip(descrip);

        return clone;
    }

    public int countMaleAttendee() {
        return this.countAttendee("M");
    }
    public int countFemaleAttendee() {
        return this.countAttendee("F");
    }
    public int countInterSexAttendee() {
        return this.countAttendee("I");
    }
    /**
     * Counts distinct attending persons of the given sex in the selected record, e.g. "M" from
     * countMaleAttendee; needs a non-null selection.
     */
    public int countAttendee(String sex) {
        int count = 0;
        int attendanceID = this.getSelected().getValue().getID();
        String[] param = { Integer.toString(attendanceID), sex };
        String sql =
                " select count(distinct person_id) as icount from attendee " +
                " inner join person on attendee.person_id = person.id " +
                " where attendance_id =  ? and sex = ? ";

        Cursor cursor =  this.localRepository().query(sql, param);
        if(cursor.getCount()>0) {
            cursor.moveToFirst();
            count = cursor.getInt( cursor.getColumnIndex("icount") );
        }
        cursor.close();
        return count;
    }

    /**
     * True only when the selection is linked to an event with a positive ID and at least one
     * required field is loaded for it.
     */
    public boolean hasRequiredFields() {
        if(this.isAssoc()) {
            if (this.requiredFields != null && this.requiredFields.getValue().size() >= 1)
                return true;
        }
        return false;
    }

    public void setRequiredFields(List<EventRequiredField> eventRequiredFields) {
        this.requiredFields.setValue(eventRequiredFields);
    }

    public MutableLiveData<List<EventRequiredField>> getRequiredFields() {
        return this.requiredFields;
    }

    public boolean isRequiredBirthDate() {
        return this.isRequired(EventRequiredField.BIRTHDATE);
    }

    public boolean isRequiredAddress() {
        return this.isRequired(EventRequiredField.ADDRESS);
    }

    public boolean isRequiredWashington() {
        return this.isRequired(EventRequiredField.WASHINGTON);
    }

    public boolean isRequiredPhone() {
        return this.isRequired(EventRequiredField.PHONE);
    }

    public boolean isRequiredEmail() {
        return this.isRequired(EventRequiredField.EMAIL);
    }

    public boolean isRequiredGender() {
        return this.isRequired(EventRequiredField.GENDER);
    }

    public boolean isRequiredOrg() {
        return this.isRequired(EventRequiredField.ORG);
    }

    public boolean isRequiredOccupation() {
        return this.isRequired(EventRequiredField.OCCUPATION);
    }

    /**
     * Linear scan for a matching requiredfield_id; with an empty list, as for a record without an
     * event, every field reports not required.
     */
    public boolean isRequired(int requiredFieldID) {
        List<EventRequiredField> list = this.requiredFields.getValue();
        for (EventRequiredField req : list) {
            if(req.requiredfield_id == requiredFieldID) return true;
        }

        return false;
    }

    /**
     * 0 stands for no record; save treats any ID below 1 as new and inserts it.
     */
    public int getSelectedID() {
        return  (this.selected.getValue() == null) ? 0: this.selected.getValue().getID();
    }

    public String getSelectedDescrip() {
        return  (this.selected.getValue() == null) ? "": this.selected.getValue().getDescrip();
    }


    /**
     * An Event object whose ID is 0 or less counts as unlinked.
     */
    public boolean isAssoc() {
        if( this.getSelected() != null && this.getSelected().getValue() != null) {
            Event event = this.getSelected().getValue().getEvent();
            return ( event != null && event.getID() >= 1 );
        }
        return false;
    }

    /**
     * Counts every attendance row in the table, independent of the current search filter or
     * selection.
     */
    public int getCount() {
        int count = 0;
        String sql = " select count(id) as icount from attendance ";
        SQLiteDatabase db = this.localRepository().getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        if(cursor.getCount()>0) {
            cursor.moveToFirst();
            if( !cursor.isNull(cursor.getColumnIndex("icount")))
                count = cursor.getInt(cursor.getColumnIndex("icount"));
        }
        cursor.close();
        return count;
    }

    /**
     * Counts attendees of the selected record with is_posted = 1; with no selection the ID used is
     * 0.
     */
    public int countPostedAttendees() {
        int count = 0;
        String[] args = { Integer.toString(this.getSelectedID()) };
        String sql = " select count(id) as icount from attendee where attendance_id = ? and is_posted = 1 ";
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
     * Reads the person characteristics configured for the selected record's event; requires a
     * selection with a non-null event.
     */
    public List<Personchar> getEventPersonChars() {
        List<Personchar> list = new ArrayList<>();
        String eventID =  Integer.toString(this.selected.getValue().getEvent().getID()) ;
        String[] args = { eventID };
        String sql =
                "select event_id, " +
                "p.id, " +
                "p.name " +
                "from event_personchar as ep " +
                "inner join personchar as p on ep.personchar_id = p.id " +
                "where event_id = ? ";

        Cursor cursor = this.localRepository().query(sql, args);
        if(cursor.getCount()>0) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                list.add(new Personchar(id, name));
            }
        }
        cursor.close();
        return list;
    }

    public List<Questionstat> getQuestionstats() {
        List<Questionstat> list = new ArrayList<>();
        String sql = "select * from questionstat ";
        Cursor cursor = this.localRepository().query(sql, null);
        if(cursor.getCount()>0) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String descrip = cursor.getString(cursor.getColumnIndex("descrip"));
                list.add(new Questionstat(id, descrip));
            }
        }
        cursor.close();
        return list;
    }

    public List<Response> getResponses() {
        List<Response> list = new ArrayList<>();
        // A blank Response is placed first, so database rows start at index 1 of the returned
        // list.
        list.add(new Response() );
        String sql = "select * from response ";
        Cursor cursor = this.localRepository().query(sql, null);
        if(cursor.getCount()>0) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String descrip = cursor.getString(cursor.getColumnIndex("descrip"));
                list.add(new Response(id, descrip));
            }
        }
        cursor.close();
        return list;
    }


    /**
     * After deleting every row, the selection is reset through setSelected, which reloads by the
     * new object's ID and leaves required fields empty when nothing matches.
     */
    public void deleteAll() {
        this.localRepository().deleteAllAttendance();
        this.setSelected(new Attendance());
    }

    public void createNew() {
        Attendance attendance = new Attendance();
        attendance.setCode(this.generateCode());
        this.setSelected(attendance);
    }

    /**
     * Stores the photo under the selected record's ID, then reloads so the selection's photo list
     * includes it.
     */
    public void saveNewPhoto(AttendancePhoto img) {
        this.localRepository().insertAttendancePhoto(img, this.getSelectedID());
        this.reloadSelected();
    }

    public List<AttendancePhoto> getPhotos(int attendance_id) {
        List<AttendancePhoto> photos = new ArrayList<>();
        String[] args = { Integer.toString(attendance_id) };
        Cursor cursor = this.localRepository().queryAttendancePhoto(" where attendance_id = ? ", args);
        if(cursor.getCount()>0) {
            while (cursor.moveToNext()) {
                // Rows with a null photo blob are skipped, so the result can hold fewer items than
                // the table has for this attendance.
                if (!cursor.isNull(cursor.getColumnIndex("photo"))) {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    String timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
                    byte[] imgByte = cursor.getBlob(cursor.getColumnIndex("photo"));
                    AttendancePhoto img = new AttendancePhoto(id, title, imgByte, timestamp);
                    img.setTimestamp(timestamp);
                    photos.add(img);
                }
            }
        }
        cursor.close();
        return photos;
    }

    /**
     * Removes the photo row and reloads so the selection's photo list no longer holds it.
     */
    public void deletePhoto(int attendancePhotoID) {
        this.localRepository().deleteAttendancePhoto(attendancePhotoID);
        this.reloadSelected();
    }


    /**
     * Links the selection to an event: it gets a new code and timestamp, is written with
     * updateAttendance, then reloaded so requiredFields reflect the new event. The selection must
     * be non-null, and this path only updates, never inserts.
     */
    public void setAssocEvent(Event event) {
        Attendance attendance = this.getSelected().getValue();
        attendance.setCode( Attendance.generateCode() );
        attendance.setEvent(event);
        attendance.updateTimestamp();
        this.localRepository().updateAttendance(attendance);
        this.loadSelectedByID(attendance.getID());
    }

    /**
     * Loads ID 0; when no row has that ID the selection becomes a fresh Attendance with no
     * required fields.
     */
    public void newAttendance() {
        this.loadSelectedByID(0);
    }

    public void reloadSelected() {
        this.loadSelectedByID(this.getSelectedID());
    }

    /**
     * Takes the first row queryAttendance returns for this ID; with no match it publishes a new
     * Attendance and an empty required-field list. requiredFields is set before selected, and
     * setValue notifies synchronously, so observers of the selection already see the matching
     * required fields.
     */
    public Attendance loadSelectedByID(int attendanceID) {
        Attendance attendance = new Attendance();
        List<EventRequiredField> reqFields = new ArrayList<>();
        String where = " where attendance.id = ? ";
        String[] args = { Integer.toString(attendanceID) };
        List<Attendance> data = this.queryAttendance(where, args);
        if(data.size() > 0) {
            attendance = data.get(0);
            attendance.setPhotos( this.getPhotos( attendance.getID()) );
            Event event = attendance.getEvent();
            // Any non-null event is enough here; its ID is not checked as it is in isAssoc.
            if(event != null ) reqFields = this.getEventRequiredFields(event.id);
        }
        this.requiredFields.setValue( reqFields );
        this.selected.setValue( attendance );
        return attendance;
    }


    /**
     * Only the item's ID is used: the selection becomes what loadSelectedByID reads for that ID,
     * so other values set on the passed object are not kept. Null is treated as a new Attendance.
     */
    public void setSelected(Attendance item) {
        item = (item == null) ? new Attendance() : item;
        int attendanceID = item.getID();
        this.loadSelectedByID(attendanceID);
    }

    /**
     * Null unless the selection is linked to an event with a positive ID.
     */
    public Event getEvent() {
        Event event = null;
        if(this.isAssoc()) {
            Attendance attendance = this.getSelected().getValue();
            if(attendance != null && attendance.getEvent() != null && attendance.getEvent().getID() > 0) {
                event = attendance.getEvent();
            }
        }
        return event;
    }

    public void setDescrip(String descrip){
        // Changes the held record in place; nothing is saved and no observer is notified until a
        // later setValue.
        this.selected.getValue().setDescrip(descrip);
    }

    /**
     * Records with an ID below 1 are inserted and appended to the current list, which must be
     * non-null. Existing ones get a fresh timestamp in yyyy-MM-dd HH:mm:ss, device local time, and
     * are updated. Both paths reload by the record's ID, replacing the selection with the database
     * copy.
     */
    public void save() {
        Attendance attendance = selected.getValue();
        if(attendance.getID() < 1) {
            this.localRepository().insertAttendance(attendance);
            this.list.getValue().add(attendance);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            attendance.setTimestamp(sdf.format(new Date()));
            this.localRepository().updateAttendance(attendance);
        }
        this.loadSelectedByID(attendance.getID());
    }

    /**
     * Deletes the selected row and re-runs an empty search to refresh the list; the selection
     * itself still holds the deleted record.
     */
    public void delete() {
        this.localRepository().deleteAttendance( selected.getValue().getID() );
        this.setSearch("");
    }

    public MutableLiveData<Attendance> getSelected(){
        return this.selected;
    }

    public MutableLiveData<List<Attendance>> getList(){
        return this.list;
    }

    /**
     * Trims the text, and empty text means no filter and all rows. Otherwise the description
     * matches anywhere and the event title only as a prefix, e.g. "camp" gives "%camp%" and
     * "camp%". The clause names event.title, so queryAttendance's query must include the event
     * table.
     */
    public List<Attendance> setSearch(String search) {
        String searchText = (search == null) ? "" : search.trim();
        String where = "";
        String[] args = null;
        if(!searchText.isEmpty()) {
            where = " where (attendance.descrip LIKE ? or event.title LIKE ?) ";
            args = new String[] { "%" + searchText + "%", searchText + "%" };
        }
        this.list.setValue ( this.queryAttendance(where, args) ) ;
        this.searchQuery.setValue(searchText);
        return this.list.getValue();
    }

    public MutableLiveData<String> getSearch() {
        return this.searchQuery;
    }

}
