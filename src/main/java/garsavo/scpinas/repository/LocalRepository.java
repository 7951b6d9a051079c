/*
 * Keeps one shared SQLiteHelper behind a process-wide singleton and exposes the app's local SQLite
 * store through raw-SQL reads that return open Cursors, which the caller must close, and through
 * writes built from ContentValues. Most reads start from a fixed select. They append an optional
 * caller-written where clause that includes its own "where" keyword, then fixed or caller-written
 * ordering and limit text, and pass any bind arguments to rawQuery. Parent rows for attendance,
 * attendees and registrations are inserted first, their generated ids are written back into the
 * model objects, and child rows are then written with those ids. Many "update" and "insert"
 * methods delete the matching row and insert it again. The delete methods remove dependent rows by
 * hand, running NOT IN subqueries in a fixed order so each step sees the rows the earlier steps
 * removed.
 */
package garsavo.scpinas.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import garsavo.scpinas.model.Attendance;
import garsavo.scpinas.model.AttendancePhoto;
import garsavo.scpinas.model.Attendee;
import garsavo.scpinas.model.BenReg;
import garsavo.scpinas.model.Event;
import garsavo.scpinas.model.EventRequiredField;
import garsavo.scpinas.model.ParticipType;
import garsavo.scpinas.model.Person;
import garsavo.scpinas.model.Personchar;
import garsavo.scpinas.model.Questionstat;
import garsavo.scpinas.model.Response;
import garsavo.scpinas.model.Useraccount;

/**
 * Holds no per-call state of its own. Every method goes through the static db field, so one of the
 * getInstance overloads must run before any other call.
 */
public class LocalRepository {
	/**
	 * Shared by every caller. Whichever getInstance overload runs first sets it, and reloadHelper
	 * replaces it. Each method reads it at call time.
	 */
	private static SQLiteHelper db = null;
	/**
	 * Created once. After that, both getInstance overloads return it and ignore their arguments.
	 */
	private static LocalRepository instance = null;
	/**
	 * Used only by reloadHelper to build a new helper. It stays null when the instance was created
	 * through the SQLiteHelper overload.
	 */
	private Context context = null;
	
	private LocalRepository() {}
	
    /**
     * Only the first call uses the Context. Later calls return the existing instance, whichever
     * overload created it.
     */
    public static LocalRepository getInstance(Context context) {
		if (instance == null) {
			db = new SQLiteHelper(context);
			instance = new LocalRepository();
			instance.context = context;
		}
		return instance;
	}
    
    /**
     * Calls made after this one use the new helper, because every method reads db when it runs. It
     * needs the instance to have been made through the Context overload, since that is the only
     * place context is set.
     */
    public void reloadHelper() {
    	db = new SQLiteHelper(context);
    }
    
    /**
     * Lets a ready-made helper be supplied. If an instance already exists, the argument is ignored
     * and the existing helper stays in use.
     */
    public static LocalRepository getInstance(SQLiteHelper sqLiteHelper) {
		if (instance == null) {
			db = sqLiteHelper;
			instance = new LocalRepository();
		}
		return instance;
	}
    
    public SQLiteHelper getDb() {
    	return db;
    }
	
	/**
	 * Returns every org row ordered by name.
	 */
	public Cursor queryOrg() {
		return queryOrg(null, null);
	}
	
	/**
	 * The where text is appended as written and no bind arguments are passed, so any values must
	 * already be in the text. A non-null orderby replaces the default ordering and must carry its
	 * own "order by".
	 */
	public Cursor queryOrg(String where, String orderby) {
		String sql = "select * from org ";
		if (where != null) sql += where;
		sql += (orderby == null ? " order by name  " : orderby);
		return db.getReadableDatabase().rawQuery(sql, null);
	}
	
	public Cursor queryGroup() {
		return queryGroup(null, null);
	}
	
	public Cursor queryGroup(String where, String orderby) {
		// The name group is an SQL keyword, so the table name is quoted with backticks here and
		// wherever the table is named.
		String sql = "select * from `group` ";
		if (where != null) sql += where;
		sql += (orderby == null ? " order by name  " : orderby);
		return db.getReadableDatabase().rawQuery(sql, null);
	}
	
	public Cursor queryGender() {
		return queryGender(null, null);
	}
	
	public Cursor queryGender(String where, String orderby) {
		String sql = "select * from gender ";
		if (where != null) sql += where;
		// Genders default to id order rather than name order, unlike the other lookup tables.
		sql += (orderby == null ? " order by id  " : orderby);
		return db.getReadableDatabase().rawQuery(sql, null);
	}
	
	public Cursor queryOccupation() {
		return queryOccupation(null, null);
	}
	
	public Cursor queryOccupation(String where, String orderby) {
		String sql = "select * from occupation ";
		if (where != null) sql += where;
		sql += (orderby == null ? " order by name  " : orderby);
		return db.getReadableDatabase().rawQuery(sql, null);
	}
	
	public Cursor queryProvince() {
		return queryProvince(null, null);
	}
	
	public Cursor queryProvince(String where, String orderby) {
		String sql = "select * from province ";
		if (where != null) sql += where;
		sql += (orderby == null ? " order by name  " : orderby);
		return db.getReadableDatabase().rawQuery(sql, null);
	}
	
	public Cursor querySettings() {
		return querySettings(null, null);
	}
	
	/**
	 * Here the second parameter is bind arguments, not an order clause, and no ordering is added.
	 */
	public Cursor querySettings(String where, String[] args) {
		String sql = " select * from settings ";
		if (where != null) sql += where;
		return db.getReadableDatabase().rawQuery(sql, args);
	}

	public Cursor queryMuncity(int provinceID) {
		return queryMuncity(provinceID, null);
	}
	
	/**
	 * With province 3 and search "san", the clause becomes "where province_id = ? and (name LIKE
	 * ?)" with args {"3", "%san%"}. A null or blank search leaves only the province filter.
	 */
	public Cursor queryMuncity(int provinceID, String search) {
		String where = " where province_id = ? ";
		String[] args = { Integer.toString(provinceID) };
		if (search != null && !search.trim().isEmpty()) {
			where += " and (name LIKE ?)";
			// The whole array is replaced so its order matches the two placeholders. The LIKE
			// pattern uses the untrimmed search text.
			args = new String[] { Integer.toString(provinceID), "%" + search + "%" };
		}
		return queryMuncity(where, args);
	}
	
	public Cursor queryMuncity(String where, String[] args) {
		String sql = "select * from muncity ";
		if (where != null) sql += where;
		// Ordering is always by name here, after whatever where text was given.
		sql += " order by name  ";
		return db.getReadableDatabase().rawQuery(sql, args);
	}
	
	/**
	 * Filters barangays the same way queryMuncity filters by province. No order by is appended, so
	 * rows come back in whatever order SQLite returns them.
	 */
	public Cursor queryBrgy(int muncityID, String search) {
		String where = " where muncity_id = ? ";
		String[] args = { Integer.toString(muncityID) };
		if (search != null && !search.trim().isEmpty()) {
			where += " and (name LIKE ?)";
			args = new String[] { Integer.toString(muncityID), "%" + search + "%" };
		}
		String sql = "select * from brgy " +  where;
		return db.getReadableDatabase().rawQuery(sql, args);
	}
	
	/**
	 * The where text is inserted before the fixed name ordering, so it must not contain its own
	 * order by.
	 */
	public Cursor queryParticipType(String where) {
		String sql = "select * from participtype ";
		if (where != null) sql += where;
		sql += " order by name  ";
		return db.getReadableDatabase().rawQuery(sql, null);
	}
	
	/**
	 * Follows the same pattern as queryParticipType: optional raw where text, then a fixed name
	 * ordering.
	 */
	public Cursor queryBenDistribType(String where) {
		String sql = "select * from bendistribtype ";
		if (where != null) sql += where;
		sql += " order by name  ";
		return db.getReadableDatabase().rawQuery(sql, null);
	}
	
	/**
	 * Both bounds are inclusive. For age 12, a row with min_age 6 and max_age 17 matches, and so
	 * would one with min_age 12. If ranges overlap, several rows come back, lowest min_age first.
	 */
	public Cursor queryAgeGroup(int age) {
		String where = " where min_age <= ? and max_age >= ? ";
		String[] args = { Integer.toString(age), Integer.toString(age) };
		return queryAgeGroup(where, args);
	}
	
	public Cursor queryAgeGroup(String where, String[] args) {
		String sql = "select * from agegroup ";
		if (where != null) sql += where;
		sql += " order by min_age ";
		return db.getReadableDatabase().rawQuery(sql, args);
	}
	
	/**
	 * The where text goes before the fixed id ordering, and its placeholders are filled from args.
	 */
	public Cursor queryQuestionstat(String where, String[] args) {
		String sql = "select * from questionstat ";
		if (where != null) sql += where;
		sql += " order by id ";
		return db.getReadableDatabase().rawQuery(sql, args);
	}
	
	public Cursor queryResponse(String where, String[] args) {
		String sql = "select * from response ";
		if (where != null) sql += where;
		sql += " order by id ";
		return db.getReadableDatabase().rawQuery(sql, args);
	}
	
	/**
	 * Clears attendance, attendees, their characteristic links, events and invitees. It then
	 * removes every person that no benreg row refers to, so beneficiary registrations and their
	 * people survive.
	 */
	public void deleteAllAttendance() {
		getWritableDatabase().execSQL(" delete from attendance ");
		getWritableDatabase().execSQL(" delete from attendee ");
		getWritableDatabase().execSQL(" delete from attendee_personchar");
		getWritableDatabase().execSQL(" delete from event ");
		getWritableDatabase().execSQL(" delete from invitee ");
		// Only benreg is checked because attendee and invitee were emptied by the statements
		// above.
		getWritableDatabase().execSQL(" delete from person where id not in (select distinct person_id from benreg ) ");
	}
	
	/**
	 * Deletes the distribution and its registrations, then purges people no longer referenced
	 * anywhere. The purge must come after the benreg delete, or the removed registrations would
	 * still protect their people.
	 */
	public void deleteBenDistrib(int benDistribID) {
		String[] param = {Integer.toString(benDistribID)};
		db.getWritableDatabase().delete("bendistrib", "id=?", param);
		db.getWritableDatabase().delete("benreg", "bendistrib_id=?", param);
		// NOT IN follows SQL null rules. If any of the three subqueries yields a null person_id,
		// the test is null for every row and no person is deleted.
		String sql = " delete from person where  id not in (select distinct person_id from attendee ) and  id not in (select distinct person_id from benreg ) and  id not in (select distinct person_id from invitee )  ";
		getWritableDatabase().execSQL(sql);
	}
	
	// Removes uploaded attendance at least 14 days old, then every row left without a parent.
	public void deleteExpiredUploadedAttendance(OnSuccess onSuccess) {
		// DATE() with no argument is today's UTC date, and the JULIANDAY difference is in whole
		// and fractional days. An attendance dated 14 days back gives 14.0 and is removed, while
		// 13 days gives 13.0 and is kept. Rows whose uploaded_on is null are kept whatever their
		// age.
		String sql = "delete from attendance where uploaded_on is not null and JULIANDAY(DATE()) - JULIANDAY(attendance.date) >= 14";
		getWritableDatabase().execSQL(sql);
		// Each delete relies on the ones before it. Attendees go after their attendance; photos,
		// characteristic links and answers go after that. Invitees and required fields go after
		// events, people go after attendee and invitee have shrunk, and person links go last.
		sql = " delete from attendee where attendance_id not in (select id from attendance ) ";
		getWritableDatabase().execSQL(sql);
		sql = " delete from attendance_photo where attendance_id not in (select id from attendance ) ";
		getWritableDatabase().execSQL(sql);
		sql = " delete from attendee_personchar where attendee_id not in (select id from attendee ) ";
		getWritableDatabase().execSQL(sql);
		sql = " delete from attendee_questionstat where attendee_id not in (select id from attendee ) ";
		getWritableDatabase().execSQL(sql);
		// Any event with no remaining attendance is dropped here, including one that never had an
		// attendance row.
		sql = " delete from event where id not in (select event_id from attendance)  ";
		getWritableDatabase().execSQL(sql);
		sql = " delete from invitee where event_id not in  ( select distinct id from event ) ";
		getWritableDatabase().execSQL(sql);
		sql = " delete from event_requiredfield where event_id not in  ( select distinct id from event ) ";
		getWritableDatabase().execSQL(sql);
		// The same three-table NOT IN test as deleteBenDistrib decides which people are removed.
		sql = " delete from person where  id not in (select distinct person_id from attendee ) and  id not in (select distinct person_id from benreg ) and  id not in (select distinct person_id from invitee )  ";
		getWritableDatabase().execSQL(sql);
		sql = " delete from person_personchar where person_id not in (select id from person ) ";
		getWritableDatabase().execSQL(sql);
		// The callback runs synchronously on the calling thread, only after every statement above
		// has finished. An SQLException from execSQL stops the method before it is reached.
		if (onSuccess != null) onSuccess.callback();
	}
	
	/**
	 * Runs the same cascade as the expiry purge, but for one attendance id. The attendee delete by
	 * attendance_id has to come before the link-row purges, which find orphans by the attendees'
	 * absence.
	 */
	public void deleteAttendance(int attendanceID) {
		String[] param = {Integer.toString(attendanceID)};
		db.getWritableDatabase().delete("attendance", "id=?", param);
		db.getWritableDatabase().delete("attendee", "attendance_id=?", param);
		String sql = " delete from attendance_photo where attendance_id not in (select id from attendance ) ";
		getWritableDatabase().execSQL(sql);
		sql = " delete from attendee_personchar where attendee_id not in (select id from attendee ) ";
		getWritableDatabase().execSQL(sql);
		sql = " delete from attendee_questionstat where attendee_id not in (select id from attendee ) ";
		getWritableDatabase().execSQL(sql);
		sql = " delete from event where id not in (select event_id from attendance)  ";
		getWritableDatabase().execSQL(sql);
		sql = " delete from invitee where event_id not in  ( select distinct id from event ) ";
		getWritableDatabase().execSQL(sql);
		sql = " delete from event_requiredfield where event_id not in  ( select distinct id from event ) ";
		getWritableDatabase().execSQL(sql);
		sql = " delete from person where  id not in (select distinct person_id from attendee ) and  id not in (select distinct person_id from benreg ) and  id not in (select distinct person_id from invitee )  ";
		getWritableDatabase().execSQL(sql);
		sql = " delete from person_personchar where person_id not in (select id from person ) ";
		getWritableDatabase().execSQL(sql);
		// Closes the shared helper. The next database call through db opens the database again.
		db.close();
	}
	
	/**
	 * Newest attendance date first, and within one date the newest timestamp first.
	 */
	public Cursor queryAttendance(String where, String[] args) {
		return queryAttendance(where, args, " order by attendance.date desc, attendance.timestamp desc ");
	}
	
	/**
	 * Left joins keep attendance rows whose event or place ids have no match, and those joined
	 * columns come back null. The where text should qualify shared column names such as
	 * attendance.id, since several joined tables have id and name. A non-null orderby must include
	 * its own "order by".
	 */
	public Cursor queryAttendance(String where, String[] args, String orderby) {
		String sql = "select attendance.date, attendance.code, attendance.descrip, event.title as event_title, " +
				" event.descrip as event_descrip, event.date_start, event.date_end, attendance.venue,  " +
				" attendance.lat, attendance.lng, facilitator, remarks,event.remarks_lbl,  " +
				" province.name as province_name, muncity.name as muncity_name, brgy.name as brgy_name, " +
				" letter_start, letter_end, orgunit.name as orgunit_name, uploaded_on, uploaded_by, " +
				" attendance.province_id, attendance.muncity_id, attendance.brgy_id,  " +
				" attendance.id, attendance.event_id, event.orgunit_id, attendance.timestamp " +
				" from attendance " +
				" left join event on attendance.event_id = event.id " +
				" left join province on attendance.province_id = province.id  " +
				" left join muncity on attendance.muncity_id = muncity.id " +
				" left join brgy on attendance.brgy_id = brgy.id " +
				" left join orgunit on event.orgunit_id = orgunit.id ";
		if (where != null) sql += where;
		if (orderby != null) sql += " " + orderby;
		return db.getReadableDatabase().rawQuery(sql, args);
	}
	
	/**
	 * Same as the three-argument form with no limit text.
	 */
	public Cursor queryAttendee(String where, String[] args) {
		return queryAttendee(where, args, null);
	}
	
	/**
	 * The inner join drops any distribution whose bendistribtype_id has no matching type row. The
	 * limit text is appended after the fixed newest-first ordering, so it must start with its own
	 * keyword, for example " limit 20".
	 */
	public Cursor queryBenDistrib(String where, String[] args, String limit) {
		String sql = " select type.name as bendistribtype, b.code, b.date, b.descrip, b.venue, b.timestamp, " +
					 " province.name as province_name, muncity.name as muncity_name, brgy.name as brgy_name, " +
					 " letter_start, letter_end, uploaded_on, uploaded_by, lat, lng, " +
					 "  b.id, b.bendistribtype_id, b.province_id, b.muncity_id, b.brgy_id " +
					 "from bendistrib as b " +
					 " inner join bendistribtype as type on b.bendistribtype_id = type.id " +
					 "  left join province on b.province_id = province.id " +
					 "  left join muncity on b.muncity_id = muncity.id " +
					 " left join brgy on b.brgy_id = brgy.id ";
		if (where != null) sql += where;
		sql += " order by b.timestamp desc  ";
		if (limit != null) sql += limit;
		return db.getReadableDatabase().rawQuery(sql, args);
	}
	
	/**
	 * The inner join on person returns only registrations whose person row exists. Place and
	 * age-group columns come from the person, not the registration. The where and limit text
	 * follow the same placement as in queryBenDistrib.
	 */
	public Cursor queryBenReg(String where, String[] args, String limit) {
		String sql = " select b.code, p.registerdate,  p.firstname, p.middlename, p.lastname,sex, b.age_registered, " +
					 " p.address, province.name as province_name, muncity.name as muncity_name, brgy.name as brgy_name, " +
					 " children_0to5_m, children_0to5_f, children_6to17_m, children_6to17_f, adults_m, adults_f, " +
					 " plws,pwds,p.photo, b.signature, b.lat,b.lng,b.remarks,b.timestamp, " +
					 "  child_idno, family_idno, phoneno, email, birthdate, org, occupation, " +
					 "  agegroup.name as agegroup_name, p.province_id, p.muncity_id, p.brgy_id, " +
					 "  b.bendistrib_id, b.person_id, p.profile_id, b.id " +
					 "from benreg as b " +
					 "  inner join person as p on b.person_id = p.id " +
					 "  left join province on p.province_id = province.id " +
					 "  left join muncity on p.muncity_id = muncity.id " +
					 " left join brgy on p.brgy_id = brgy.id " +
					 " left join agegroup  on p.agegroup_id = agegroup.id ";
					 
		if (where != null) sql += where;
		sql += " order by b.timestamp desc  ";
		if (limit != null) sql += limit;
		return db.getReadableDatabase().rawQuery(sql, args);
	}
	
	/**
	 * Photos come back newest id first, after any caller filter such as one on attendance_id.
	 */
	public Cursor queryAttendancePhoto(String where, String[] args) {
		String sql = " select * from attendance_photo ";
		if (where != null) sql += where;
		sql += " order by id desc  ";
		return db.getReadableDatabase().rawQuery(sql, args);
	}
	
	/**
	 * Builds the same attendee listing as queryAttendee, but returns null for profile_photo and
	 * leaves out the person's group and gender columns.
	 */
	public Cursor queryAttendee2(String where, String[] args, String limit) {
		String sql= "select attendee.code, firstname, middlename, lastname, birthdate, sex, address, email, phoneno, family_idno, child_idno, registerdate, " +
					" province.name as province_name, muncity.name as muncity_name, brgy.name as brgy_name, " +
					" lat, lng, null as profile_photo, attendee.photo, attendee.signature, attendee.timestamp, age_attended, " +
					" attendee.datetime, org, occupation, agegroup.name as agegroup_name, agegroup.min_age, agegroup.max_age, " +
					" person_id, profile_id, attendance_id, attendee.remarks, " +
					" participtype.name as participtype_name,  " +
					" person.province_id, person.muncity_id,person.brgy_id, attendee.agegroup_id, " +
					" participtype_id, attendee.id " +
					" from attendee  " +
					" left join person on attendee.person_id = person.id  " +
					" left join participtype on attendee.participtype_id = participtype.id  " +
					" left join agegroup  on attendee.agegroup_id = agegroup.id  " +
					" left join province on person.province_id = province.id " +
					" left join muncity on person.muncity_id = muncity.id " +
					" left join brgy on person.brgy_id = brgy.id ";
		if (where != null) sql += where;
		sql += " order by lastname, firstname  ";
		if (limit != null) sql += limit;
		return db.getReadableDatabase().rawQuery(sql, args);
	}
	
	/**
	 * With the left join on person, an attendee whose person row is missing still appears with
	 * null name fields. SQLite sorts nulls first in ascending order, so such rows lead the list.
	 */
	public Cursor queryAttendee(String where, String[] args, String limit) {
		String sql= "select attendee.code, firstname, middlename, lastname, birthdate, sex, address, email, phoneno, family_idno, child_idno, registerdate, " +
				" province.name as province_name, muncity.name as muncity_name, brgy.name as brgy_name, " +
				" lat, lng, person.photo as profile_photo, attendee.photo, attendee.signature, attendee.timestamp, age_attended, " +
				" attendee.datetime, org, occupation, person.`group`, person.gender, agegroup.name as agegroup_name, agegroup.min_age, agegroup.max_age, " +
				" person_id, profile_id, attendance_id, attendee.remarks, " +
				" participtype.name as participtype_name,  " +
				" person.province_id, person.muncity_id,person.brgy_id, attendee.agegroup_id, " +
				" participtype_id, attendee.id " +
				" from attendee  " +
				" left join person on attendee.person_id = person.id  " +
				" left join participtype on attendee.participtype_id = participtype.id  " +
				" left join agegroup  on attendee.agegroup_id = agegroup.id  " +
				" left join province on person.province_id = province.id " +
				" left join muncity on person.muncity_id = muncity.id " +
				" left join brgy on person.brgy_id = brgy.id ";
		if (where != null) sql += where;
		sql += " order by lastname, firstname  ";
		if (limit != null) sql += limit;
		return db.getReadableDatabase().rawQuery(sql, args);
	}
	
	/**
	 * Removes only the person row. Links and references in other tables are left as they are.
	 */
	public void deletePerson(int personID) {
		String[] param = {Integer.toString(personID)};
		db.getWritableDatabase().delete("person", "id=?", param);
	}
	
	/**
	 * An aggregate without group by yields one row even on an empty table, so this normally reads
	 * 0 rather than skipping. count(id) does not count rows whose id is null.
	 */
	public int countAllPerson() {
		int count = 0;
		String sql = "select count(id) as icount from person ";
		Cursor cursor = db.getReadableDatabase().rawQuery(sql, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			count = cursor.getInt(cursor.getColumnIndex("icount"));
		}
		cursor.close();
		return count;
	}
	
	/**
	 * Age, group and gender are computed or read per row. A null birthdate gives a null age, which
	 * getInt reads as 0.
	 */
	public Cursor queryPerson(String where, String[] args) {
		String sql = "select firstname, middlename, lastname, birthdate, sex, address, email, phoneno, family_idno, child_idno, registerdate, " +
				" photo, person.timestamp, " +
				" (strftime('%Y', 'now') - strftime('%Y', birthdate)) " +
		        "- (strftime('%m-%d', 'now') < strftime('%m-%d', birthdate)) as age, " +
		        " pcn, org, occupation, gender, person.`group`, agegroup.name as agegroup_name, agegroup.min_age, agegroup.max_age, muncity.name as muncity_name, brgy.name as brgy_name, " +
		        " province.name as province_name, person.id, org_id, occupation_id, profile_id, person.province_id, person.muncity_id, person.brgy_id, agegroup_id " +
		        " from person " +
		        " left join agegroup  on person.agegroup_id = agegroup.id " +
		        " left join province on person.province_id = province.id " +
		        " left join muncity on person.muncity_id = muncity.id " +
		        " left join brgy on person.brgy_id = brgy.id ";
		if (where != null) sql += where;
		sql += " order by lastname, firstname ";
		return db.getReadableDatabase().rawQuery(sql, args);
	}
    
    /**
     * Measures against today's date in the device's local time zone, formatted yyyy-MM-dd so
     * SQLite's strftime can parse it.
     */
    public int getAgeByDate(String date) {
    	String dateNow = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    	return getAgeByDate(date, dateNow);
    }
	
	/**
	 * The parameter order toDate, date, toDate, date matches the four placeholders. With dates 15
	 * years apart in year and toDate's month-day before the birthday's, the result is 15 - 1 = 14.
	 * Unparseable dates give null, which reads as 0.
	 */
	public int getAgeByDate(String date, String toDate) {
		int age = 0;
		String[] param = {toDate, date, toDate, date};
		String sql = "select (strftime('%Y', ?) - strftime('%Y', ?)) " +
                "-  (strftime('%m-%d', ?) < strftime('%m-%d', ?)) as age ";
		Cursor cursor = db.getReadableDatabase().rawQuery(sql, param);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			age = cursor.getInt(cursor.getColumnIndex("age"));
		}
		cursor.close();
		return age;
	}
	
    /**
     * Uses SQLite's 'now' for the current date, which is UTC. The same birth date is bound to both
     * placeholders.
     */
    public int getAgeByDate1(String date, String toDate){
    	int age = 0;
    	String[] param = {date, date};
        String sql = "select (strftime('%Y', 'now') - strftime('%Y', ?)) " +
                "-  (strftime('%m-%d', 'now') < strftime('%m-%d', ?)) as age ";
		Cursor cursor = db.getReadableDatabase().rawQuery(sql, param);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			age = cursor.getInt(cursor.getColumnIndex("age"));
		}
		cursor.close();
        return age;
    }
	
	/**
	 * Returns raw event rows with no ordering.
	 */
	public Cursor queryEvent(String where, String[] args) {
		String sql = "select * from event ";
		if (where != null) sql += where;
		return db.getReadableDatabase().rawQuery(sql, args);
	}
	
	/**
	 * Adds province and municipality names through left joins, so events with unknown place ids
	 * still appear. The where text should qualify shared columns such as event.id.
	 */
	public Cursor queryEvent1(String where, String[] args) {
		String sql = "select title, date_start, date_end, event.descrip, venue, orgunit_name, " +  
				" province.name as province_name, muncity.name as muncity_name, timestamp, " + 
				" event.province_id, event.muncity_id, event.orgunit_id, event.id from event " + 
				" left join province on event.province_id = province.id " + 
				" left join muncity on event.muncity_id = muncity.id ";
		if (where != null) sql += where;
		return db.getReadableDatabase().rawQuery(sql, args);
	}
	
	/**
	 * Returns raw useraccount rows filtered by the optional where text.
	 */
	public Cursor queryUserAccount(String where, String[] args) {
		String sql = " select * from useraccount ";
		if (where != null) sql += where;
		return db.getReadableDatabase().rawQuery(sql, args);
	}
	
	/**
	 * Removes the event and its characteristic links. Required fields are cleared separately
	 * through deleteEventRequiredField.
	 */
	public void deleteEvent(int eventID) {
		String[] param = {Integer.toString(eventID)};
		db.getWritableDatabase().delete("event", "id=?", param);
		db.getWritableDatabase().delete("event_personchar", "event_id=?", param);
	}
	
	/**
	 * The event delete must run first so the two link purges see the events it removed.
	 */
	public void deleteUnusedEvents() {
		String sql = " delete from event where  id not in (select event_id from attendance)  ";
		db.getWritableDatabase().execSQL(sql);
		sql = " delete from event_personchar where  event_id not in (select id from event)  ";
		db.getWritableDatabase().execSQL(sql);
		sql = " delete from event_requiredfield where event_id not in (select id from event)  ";
		db.getWritableDatabase().execSQL(sql);
	}
	
	public void deleteEventRequiredField(int event_id) {
		String[] param = {Integer.toString(event_id)};
		db.getWritableDatabase().delete("event_requiredfield", "event_id=?", param);
	}
	
	/**
	 * Removes one required field from one event.
	 */
	public void deleteEventRequiredField(int event_id, int requiredfield_id) {
		String[] param = {Integer.toString(event_id), Integer.toString(requiredfield_id)};
		db.getWritableDatabase().delete("event_requiredfield", "event_id=? and requiredfield_id=?", param);
	}
	
	/**
	 * Deleting the matching pair first keeps at most one row per event and required field. The
	 * row's own id is written explicitly rather than generated.
	 */
	public void insertEventRequiredField(EventRequiredField obj) {
		if (obj == null) return;
		deleteEventRequiredField(obj.event_id, obj.requiredfield_id);
		ContentValues contentValues = new ContentValues();
		contentValues.put("id", obj.id);
		contentValues.put("event_id", obj.event_id);
		contentValues.put("requiredfield_id", obj.requiredfield_id);
		contentValues.put("descrip", obj.descrip);
		db.getWritableDatabase().insert("event_requiredfield", null, contentValues);
	}
	
	/**
	 * Replaces the event instead of updating it. deleteEvent also drops its event_personchar
	 * links, so those must be added again with insertEventPersonchar afterwards. The orgunit must
	 * be non-null; province_id and muncity_id are left unset when the province or municipality is
	 * null.
	 */
	public void updateEvent(Event event) {
		if (event == null) return;
		deleteEvent(event.getID());
		ContentValues contentValues = new ContentValues();
		contentValues.put("id", event.getID());
		contentValues.put("title", event.getTitle());
		contentValues.put("descrip", event.getDescrip());
		contentValues.put("date_start", event.getDateStart());
		contentValues.put("date_end", event.getDateEnd());
		contentValues.put("orgunit_name", event.getOrgunit().getName());
		contentValues.put("orgunit_id", event.getOrgunit().getID());
		contentValues.put("remarks_lbl", event.remarks_lbl);
		if (event.getProvince() != null) {
			contentValues.put("province_id", event.getProvince().getID());
		}
		if (event.getMuncity() != null) {
			contentValues.put("muncity_id", event.getMuncity().getID());
		}
		db.getWritableDatabase().insert("event", null, contentValues);
	}
	
	/**
	 * Removes the attendee together with its characteristic links and questionnaire answers.
	 */
	public void deleteAttendee(int id) {
		String[] param = {Integer.toString(id)};
		db.getWritableDatabase().delete("attendee", "id=?", param);
		db.getWritableDatabase().delete("attendee_personchar", "attendee_id=?", param);
		db.getWritableDatabase().delete("attendee_questionstat", "attendee_id=?", param);
	}
	
	/**
	 * SQLite insert returns -1 on failure, so the id > 0 check skips the child writes. The
	 * generated id is stored on obj before the links are written. getPersonChars and
	 * getQuestionstats are iterated directly and must not be null.
	 */
	public void insertAttendee(Attendee obj) {
		if (obj == null) return;
		ContentValues contentValues = getAttendeeContentValues(obj);
		int id = (int)db.getWritableDatabase().insert("attendee", null, contentValues);
		if (id > 0) {
			obj.setID(id);
			List<Personchar> list = obj.getPersonChars();
			for (Personchar p : list) {
				insertAttendeePersonChar(id, p);
			}
			List<Questionstat> questionstats = obj.getQuestionstats();
			for (Questionstat q : questionstats) {
				insertAttendeeQuestionstat(id, q);
			}
		}
	}
	
	/**
	 * A profileID below 1 is ignored. Otherwise all of the profile's answers are replaced by those
	 * questions in the list that carry a response with id 1 or more.
	 */
	public void updateProfileWashington(int profileID, List<Questionstat> questionstats) {
		if (profileID < 1) return;
		clearProfileWashington(profileID);
		insertProfileWashington(profileID, questionstats);
	}
	
	/**
	 * Replaces one answer. If the new response is null or has an id below 1, the old answer is
	 * still removed and nothing is inserted.
	 */
	public void updateProfileWashington(int profileID, Questionstat questionstat) {
		if (questionstat == null) return;
		deleteProfileWashington(profileID, questionstat.getID());
		insertProfileWashington(profileID, questionstat);
	}
	
	/**
	 * Replaces one answer with the given ids, without the profile or response checks the other
	 * overloads make.
	 */
	public void updateProfileWashington(int profileID, int questionstatID, int responseID) {
		deleteProfileWashington(profileID, questionstatID);
		insertProfileWashington(profileID, questionstatID, responseID);
	}
	
	/**
	 * Deletes every stored answer for the profile.
	 */
	public void clearProfileWashington(int profileID) {
		String[] param = {Integer.toString(profileID)};
		db.getWritableDatabase().delete("profile_washington", "profile_id = ?", param);
	}
	
	/**
	 * Deletes the profile's answer to one question.
	 */
	public void deleteProfileWashington(int profileID, int questionstatID) {
		String[] param = {Integer.toString(profileID), Integer.toString(questionstatID)};
		db.getWritableDatabase().delete("profile_washington", "profile_id = ? and questionstat_id = ?", param);
	}
	
	/**
	 * Silently skips profiles below 1, a null question, and questions without a response id of 1
	 * or more.
	 */
	public void insertProfileWashington(int profileID, Questionstat questionstat) {
		if (profileID < 1 || questionstat == null) return;
		Response response = questionstat.getResponse();
		if (response != null && response.getID() >= 1) {
			insertProfileWashington(profileID, questionstat.getID(), response.getID());
		}
	}
	
	/**
	 * Writes one answer row as given. Duplicates are prevented only by the deletes in the update
	 * overloads.
	 */
	public void insertProfileWashington(int profileID, int questionstatID, int responseID) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("profile_id", profileID);
		contentValues.put("questionstat_id", questionstatID);
		contentValues.put("response_id", responseID);
		db.getWritableDatabase().insert("profile_washington", null, contentValues);
	}
	
	/**
	 * The list must be non-null. Each entry goes through the single-question checks.
	 */
	public void insertProfileWashington(int profileID, List<Questionstat> questionstats) {
		for (Questionstat q : questionstats) {
			insertProfileWashington(profileID, q);
		}
	}
	
	/**
	 * The person is inserted first so that its generated id exists before the registration row is
	 * written. The person must be non-null. insertPerson sets the id only on success, so the check
	 * below stops the method when no usable id is present.
	 */
	public void insertBenReg(BenReg obj) {
		if (obj == null) return;
		Person person = obj.getPerson();
		insertPerson(person);
		if (person.getID() < 1) {
			Log.e("Oops", "\n\n\n\nNo Person ID\n\n\n\n");
			return;
		}
		Log.e("Person ID", "\n\n\n\n" + Integer.toString(person.getID()) + "\n\n\n\n");
		ContentValues contentValues = obj.getContentValues();
		// The value returned by insert is stored as is, so a failed insert leaves -1 on obj.
		int id = (int)db.getWritableDatabase().insert("benreg", null, contentValues);
		obj.setID(id);
	}
	
	/**
	 * Updates the person row first, then the registration row matched by obj's id.
	 */
	public void updateBenReg(BenReg obj) {
		if (obj == null) return;
		Person person = obj.getPerson();
		updatePerson(person);
		ContentValues contentValues = obj.getContentValues();
		String[] args = {Integer.toString(obj.getID())};
		db.getWritableDatabase().update("benreg", contentValues, "id=?", args);
	}
	
	/**
	 * Updates the attendee row in place. It then replaces all of its characteristic links and
	 * answers by deleting them and inserting them again from the object.
	 */
	public void updateAttendee(Attendee obj) {
		if (obj == null) return;
		String[] args = {Integer.toString(obj.getID())};
		ContentValues contentValues = getAttendeeContentValues(obj);
		db.getWritableDatabase().update("attendee", contentValues, "id=?", args);
		db.getWritableDatabase().delete("attendee_personchar", "attendee_id=?", args);
		db.getWritableDatabase().delete("attendee_questionstat", "attendee_id=?", args);
		List<Personchar> list = obj.getPersonChars();
		for (Personchar p : list) {
			insertAttendeePersonChar(obj.getID(), p);
		}
		List<Questionstat> questionstats = obj.getQuestionstats();
		for (Questionstat q : questionstats) {
			insertAttendeeQuestionstat(obj.getID(), q);
		}
	}
	
	/**
	 * No id is put, so inserts let SQLite assign one and updates leave it unchanged.
	 * getParticipType and getAgeGroup must return non-null objects.
	 */
	public ContentValues getAttendeeContentValues(Attendee obj) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("attendance_id", obj.getAttendanceID());
		contentValues.put("person_id", obj.getPersonID());
		contentValues.put("participtype_id", obj.getParticipType().getID());
		contentValues.put("code", obj.getCode());
		contentValues.put("agegroup_id", obj.getAgeGroup().getID());
		contentValues.put("age_attended", obj.getAgeAttended());
		contentValues.put("photo", obj.getPhoto());
		contentValues.put("remarks", obj.getRemarks());
		contentValues.put("signature", obj.getSignature());
		contentValues.put("lat", obj.getLat());
		contentValues.put("lng", obj.getLng());
		return contentValues;
	}
	
	/**
	 * Returns without writing when the pair already exists. A list that names the same
	 * characteristic twice therefore produces one row.
	 */
	public void insertAttendeePersonChar(int attendeeID, Personchar obj) {
		String[] args = {Integer.toString(attendeeID), Integer.toString(obj.getID())};
		String sql = " select id from attendee_personchar where attendee_id = ? and personchar_id = ? ";
		Cursor cursor = db.getReadableDatabase().rawQuery(sql, args);
		if (cursor.getCount() > 0) {
			cursor.close();
			return;
		}
		cursor.close();
		ContentValues contentValues = new ContentValues();
		contentValues.put("attendee_id", attendeeID);
		contentValues.put("personchar_id", obj.getID());
		db.getWritableDatabase().insert("attendee_personchar", null, contentValues);
	}
	
	/**
	 * Questions without a response are skipped. Otherwise any earlier answer to the same question
	 * is deleted first, keeping one answer per attendee and question.
	 */
	public void insertAttendeeQuestionstat(int attendeeID, Questionstat obj) {
		if (obj.getResponse() == null) return;
		String[] args = {Integer.toString(attendeeID), Integer.toString(obj.getID())};
		db.getWritableDatabase().delete("attendee_questionstat", "attendee_id= ? and questionstat_id = ?", args);
		ContentValues contentValues = new ContentValues();
		contentValues.put("attendee_id", attendeeID);
		contentValues.put("questionstat_id", obj.getID());
		contentValues.put("response_id", obj.getResponse().getID());
		db.getWritableDatabase().insert("attendee_questionstat", null, contentValues);
	}
	
	public void deleteUseraccount(int id) {
		String[] args = {Integer.toString(id)};
		db.getWritableDatabase().delete("useraccount", "id=?", args);
	}
	
	/**
	 * True when at least one row has this id.
	 */
	public boolean userAccountIDExists(int id) {
		String sql = " select id from useraccount where id = ? ";
		boolean exists = true;
		Cursor cursor = db.getReadableDatabase().rawQuery(sql, new String[]{ Integer.toString(id) });
		if (cursor.getCount() <= 0) exists = false;
		cursor.close();
		return exists;
	}
	
	/**
	 * Keeps the id supplied by the account and replaces any existing row with that id by deleting
	 * it and inserting a new one.
	 */
	public void insertUseraccount(Useraccount useraccount) {
		if (useraccount == null) return;
		int id = useraccount.getID();
		if (userAccountIDExists(id)) deleteUseraccount(id);
		ContentValues contentValues = new ContentValues();
		contentValues.put("id", id);
		contentValues.put("username", useraccount.getUsername());
		contentValues.put("firstname", useraccount.getFirstname());
		contentValues.put("lastname", useraccount.getLastname());
		contentValues.put("sex", useraccount.getSex());
		contentValues.put("logtime", useraccount.getLogtime());
		db.getWritableDatabase().insert("useraccount", null, contentValues);
	}
    
	/**
	 * The participType must be non-null.
	 */
	public void updateParticipType(ParticipType participType) {
		updateParticipType(participType.getID(), participType.getName());
	}

	
	/**
	 * Updates the name when the id exists; otherwise it inserts a row with the given id, so local
	 * ids match the supplied ones.
	 */
	public void updateParticipType(int id, String name) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("name", name);
		if (participTypeIDExists(id)) {
			db.getWritableDatabase().update("participtype", contentValues, "id=?", new String[] { Integer.toString(id) });
		} else {
			contentValues.put("id", id);
			db.getWritableDatabase().insert("participtype", null, contentValues);
		}
	}
	
	/**
	 * Same update-or-insert as updateParticipType, with the backtick-quoted table name passed
	 * straight to update and insert.
	 */
	public void updateGroup(int id, String name) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("name", name);
		if (groupIDExists(id)) {
			db.getWritableDatabase().update("`group`", contentValues, "id=?", new String[] { Integer.toString(id) });
		} else {
			contentValues.put("id", id);
			db.getWritableDatabase().insert("`group`", null, contentValues);
		}
	}
	

    /**
     * True when at least one group row has this id.
     */
    public boolean groupIDExists(int id) {
		String sql = " select id from `group` where id = ? ";
		boolean exists = true;
		Cursor cursor = db.getReadableDatabase().rawQuery(sql, new String[]{ Integer.toString(id) });
		if (cursor.getCount() <= 0) exists = false;
		cursor.close();
		return exists;
	}

    public boolean participTypeIDExists(int id) {
		String sql = " select id from participtype where id = ? ";
		boolean exists = true;
		Cursor cursor = db.getReadableDatabase().rawQuery(sql, new String[]{ Integer.toString(id) });
		if (cursor.getCount() <= 0) exists = false;
		cursor.close();
		return exists;
	}
    
    /**
     * Update-or-insert by the supplied id, as for participation types.
     */
    public void updateOrg(int id, String name) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("name", name);
		if (orgIDExists(id)) {
			db.getWritableDatabase().update("org", contentValues, "id=?", new String[] { Integer.toString(id) });
		} else {
			contentValues.put("id", id);
			db.getWritableDatabase().insert("org", null, contentValues);
		}
	}
	
	
    public boolean orgIDExists(int id) {
		String sql = " select id from org where id = ? ";
		boolean exists = true;
		Cursor cursor = db.getReadableDatabase().rawQuery(sql, new String[]{ Integer.toString(id) });
		if (cursor.getCount() <= 0) exists = false;
		cursor.close();
		return exists;
	}

    /**
     * Update-or-insert by the supplied id, as for participation types.
     */
    public void updateOccupation(int id, String name) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("name", name);
		if (occupationIDExists(id)) {
			db.getWritableDatabase().update("occupation", contentValues, "id=?", new String[] { Integer.toString(id) });
		} else {
			contentValues.put("id", id);
			db.getWritableDatabase().insert("occupation", null, contentValues);
		}
	}
	
	
    public boolean occupationIDExists(int id) {
		String sql = " select id from occupation where id = ? ";
		boolean exists = true;
		Cursor cursor = db.getReadableDatabase().rawQuery(sql, new String[]{ Integer.toString(id) });
		if (cursor.getCount() <= 0) exists = false;
		cursor.close();
		return exists;
	}

	/**
	 * The null where clause updates every settings row. column is used directly as a column name.
	 * The timestamp is in the device's local time.
	 */
	public void updateSettings(String column, String value) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(column, value);
		contentValues.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		db.getWritableDatabase().update("settings", contentValues, null, null);
	}
	
	/**
	 * Same whole-table update as updateSettings, setting server and api_key together with one
	 * timestamp.
	 */
	public void updateAllSettings(String server, String apiKey) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("server", server);
		contentValues.put("api_key", apiKey);
		contentValues.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		db.getWritableDatabase().update("settings", contentValues, null, null);
	}
	
	/**
	 * Follows the same pattern as insertAttendee: the photos are written only when the attendance
	 * insert returns a positive id, and each photo gets that id.
	 */
	public void insertAttendance(Attendance obj) {
		if (obj == null) return;
		ContentValues contentValues = obj.getContentValues();
		int id = (int)db.getWritableDatabase().insert("attendance", null, contentValues);
		if (id > 0) {
			obj.setID(id);
			List<AttendancePhoto> photos = obj.getPhotos();
			for (AttendancePhoto photo : photos) {
				insertAttendancePhoto(photo, id);
			}
		}
	}
	
	/**
	 * A photo whose getContentValues returns null is skipped. The attendance_id put here replaces
	 * any value the photo's own values carried.
	 */
	public void insertAttendancePhoto(AttendancePhoto obj, int attendanceID) {
		if (obj == null) return;
		ContentValues contentValues = obj.getContentValues();
		if (contentValues != null) {
			contentValues.put("attendance_id", attendanceID);
			int id = (int)db.getWritableDatabase().insert("attendance_photo", null, contentValues);
			if (id > 0) {
				obj.setID(id);
			}
		}
	}
	
	/**
	 * Deletes one photo by its own id.
	 */
	public void deleteAttendancePhoto(int id) {
		String[] args = {Integer.toString(id)};
		db.getWritableDatabase().delete("attendance_photo", "id=? ", args);
	}
	
	/**
	 * Updates the attendance row in place, then deletes all of its photo rows and inserts the
	 * current list again. Re-inserted photos receive new generated ids through setID.
	 */
	public void updateAttendance(Attendance obj) {
		if (obj == null) return;
		ContentValues contentValues = obj.getContentValues();
		String[] args = {Integer.toString(obj.getID())};
		db.getWritableDatabase().update("attendance", contentValues, "id=?", args);
		
		db.getWritableDatabase().delete("attendance_photo", "attendance_id=? ", args);
		List<AttendancePhoto> photos = obj.getPhotos();
		for (AttendancePhoto photo : photos) {
			insertAttendancePhoto(photo, obj.getID());
		}
	}
	
	/**
	 * Returns the number of rows changed.
	 */
	public int update(String table, ContentValues contentValues, String whereClause, String[] whereArgs) {
		return db.getWritableDatabase().update(table, contentValues, whereClause, whereArgs);
	}
	
	public SQLiteDatabase getWritableDatabase() {
		return db.getWritableDatabase();
	}
	
	public SQLiteDatabase getReadableDatabase() {
		return db.getReadableDatabase();
	}
	
	/**
	 * Runs arbitrary SQL; the caller owns and closes the returned Cursor.
	 */
	public Cursor query(String sql, String[] args) {
		return db.getReadableDatabase().rawQuery(sql, args);
	}
	
	public Cursor query(String sql) {
		return db.getReadableDatabase().rawQuery(sql, null);
	}
	
	/**
	 * Deleting the pair first keeps at most one invitee row per event and person.
	 */
	public void insertInvitee(int event_id, int person_id) {
		String[] param = { Integer.toString(event_id), Integer.toString(person_id) };
		db.getWritableDatabase().delete("invitee", "event_id=? and person_id=?", param);
		ContentValues contentValues = new ContentValues();
		contentValues.put("event_id", event_id);
		contentValues.put("person_id", person_id);
		db.getWritableDatabase().insert("invitee", null, contentValues);
		
	}
	
	/**
	 * Replaces the characteristic by deleting and re-inserting it with the same id.
	 */
	public void updatePersonchar(int id, String name) {
		String[] args = {Integer.toString(id)};
		db.getWritableDatabase().delete("personchar", "id=? ", args);
		ContentValues contentValues = new ContentValues();
		contentValues.put("name", name);
		contentValues.put("id", id);
		db.getWritableDatabase().insert("personchar", null, contentValues);
	}
	
	/**
	 * Deleting the pair first keeps at most one row per event and characteristic.
	 */
	public void insertEventPersonchar(int event_id, int personchar_id) {
		String[] param = { Integer.toString(event_id), Integer.toString(personchar_id) };
		db.getWritableDatabase().delete("event_personchar", "event_id=? and personchar_id=?", param);
		ContentValues contentValues = new ContentValues();
		contentValues.put("event_id", event_id);
		contentValues.put("personchar_id", personchar_id);
		db.getWritableDatabase().insert("event_personchar", null, contentValues);
	}
	
	/**
	 * person must be non-null. Its id changes only when the insert returns a positive row id, so
	 * on failure it keeps its previous value.
	 */
	public void insertPerson(Person person) {
		ContentValues contentValues = person.getContentValues();
		int id = (int)db.getWritableDatabase().insert("person", null, contentValues);
		if (id > 0) {
			person.setID(id);
		}
	}
	
	/**
	 * The timestamp is refreshed before the values are read so the new time is saved. The id is
	 * placed in the where clause as integer text, with no bind arguments.
	 */
	public void updatePerson(Person person) {
		person.updateTimestamp();
		ContentValues contentValues = person.getContentValues();
		db.getWritableDatabase().update("person", contentValues, "id=" + Integer.toString(person.getID()), null);
	}
	
	/**
	 * Returns without writing when the pair already exists.
	 */
	public void insertPersonPersonchar(int person_id, int personchar_id) {
		String[] args = {Integer.toString(person_id), Integer.toString(personchar_id)};
		String sql = " select * from person_personchar where person_id = ? and personchar_id = ? ";
		Cursor cursor = db.getReadableDatabase().rawQuery(sql, args);
		if (cursor.getCount() > 0) {
			cursor.close();
			return;
		}
		cursor.close();
		ContentValues contentValues = new ContentValues();
		contentValues.put("person_id", person_id);
		contentValues.put("personchar_id", personchar_id);
		db.getWritableDatabase().insert("person_personchar", null, contentValues);
	}
	
	/**
	 * The profile_id > 0 test makes any id of 0 or below return 0. If several persons share the
	 * profile, the first row returned wins.
	 */
	public int getPersonIDByProfileID(int profile_id) {
		int personID = 0;
		String[] param = {Integer.toString(profile_id)};
		String sql = " select * from person where profile_id > 0 and profile_id = ? ";
		Cursor cursor = db.getReadableDatabase().rawQuery(sql, param);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			personID = cursor.getInt(cursor.getColumnIndex("id"));
		}
		cursor.close();
		return personID;
	}
	
	public int getAttendanceElapsedHours(int attendance_id) {
		int hrs = 0;
		String[] param = {Integer.toString(attendance_id)};
		// JulianDay('now') is UTC, so the stored timestamp is read as a UTC time. A 90-minute gap
		// gives 0.0625 days × 24 = 1.5, which the cast truncates to 1.
		String sql = " Select Cast ((JulianDay('now') - JulianDay(timestamp)) * 24 As Integer) as hrs FROM attendance where id = ? ";
		Cursor cursor = db.getReadableDatabase().rawQuery(sql, param);
		// An unknown attendance id returns no rows and leaves hrs at 0.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			hrs = cursor.getInt(cursor.getColumnIndex("hrs"));
		}
		cursor.close();
		return hrs;
	}
	
	/**
	 * Returns SQLite's new row id as a double, or -1 when the insert fails.
	 */
	public double insert(String tableName, ContentValues contentValues) {
		return db.getWritableDatabase().insert(tableName, null, contentValues);
	}
	
	/**
	 * Called by deleteExpiredUploadedAttendance after all of its deletes have run.
	 */
	public static interface OnSuccess {
		void callback();
	}
}
