/*
 * Drives the person registration form. It keeps the edited Person, a searchable person list and
 * the municipality and barangay pick lists as LiveData over the local database. The location
 * setters cascade so a stale lower level is cleared: a new province can drop the municipality, and
 * a new municipality can drop the barangay. save and delete write through LocalRepository and then
 * rerun an empty search so the list reflects the change. Every setter that edits the person
 * expects a non-null selection, which the constructor guarantees by starting with an empty Person.
 */
package garsavo.scpinas.viewmodel;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import garsavo.scpinas.model.AgeGroup;
import garsavo.scpinas.model.Brgy;
import garsavo.scpinas.model.Muncity;
import garsavo.scpinas.model.Person;
import garsavo.scpinas.model.Personchar;
import garsavo.scpinas.model.Province;
import garsavo.scpinas.repository.LocalRepository;

public class RegistrationViewModel extends BaseViewModel {
    private MutableLiveData<Person> selected = new MutableLiveData<>();
    private MutableLiveData<List<Person>> list = new MutableLiveData<>();
    private MutableLiveData<String> searchQuery = new MutableLiveData<>();
    private MutableLiveData<List<Muncity>> muncityList = new MutableLiveData<>();
    private MutableLiveData<List<Brgy>> brgyList = new MutableLiveData<>();

    public RegistrationViewModel(LocalRepository localRepository) {
        super(localRepository);
        // initialize with empty Person object
        selected.setValue(new Person());
        list.setValue(new ArrayList<>());
        // Runs an unfiltered search so the list holds every person before any screen observes it.
        setSearch("");
    }

    public void setProvince(Province province) {
        // A null province is compared as ID 0.
        int provinceID = 0;
        if(province != null) {
            provinceID = province.getID();
        }
        Person person = getSelected().getValue();
        person.setProvince(province);
        if(person.getMuncity() != null) {
            if(!person.getMuncity().isSameProvinceID(provinceID)) {
                // This goes through setMuncity rather than setting the field directly, so the
                // barangay check below also runs.
                setMuncity(null);
            }
        }
    }

    public void setMuncity(Muncity muncity) {
        int muncityID = 0;
        if(muncity != null) {
            muncityID = muncity.getID();
        }
        Person person = getSelected().getValue();
        person.setMuncity(muncity);
        if(person.getBrgy() != null) {
            if(!person.getBrgy().isSameMuncityID(muncityID)) {
                // The barangay is cleared directly here, since nothing sits below it in the
                // cascade.
                person.setBrgy(null);
            }
        }
    }

    public void setBrgy(Brgy brgy) {
        Person person = getSelected().getValue();
        person.setBrgy(brgy);
    }

    public void filterMuncityList(int provinceID) {
        // A null search passes no text filter, so all municipalities of the province are listed.
        muncityList.setValue(getMuncities(provinceID, null));
    }

    public void filterMuncityList(int provinceID, String search) {
        muncityList.setValue(getMuncities(provinceID, search));
    }
    public void filterBrgyList(int muncityID) {
        brgyList.setValue(getBrgys(muncityID, null));
    }

    public void filterBrgyList(int muncityID, String search) {
        brgyList.setValue(getBrgys(muncityID, search));
    }

    public MutableLiveData<List<Muncity>> getMuncityList() {
        return muncityList;
    }

    public MutableLiveData<List<Brgy>> getBrgyList() {
        return brgyList;
    }

    public boolean isAttendee() {
        if(selected != null) {
            if (selected.getValue() != null) {
                // Looks up the attendee table by the selected person's ID.
                return isAttendee(selected.getValue().getID());
            }
        }
        return false;
    }

    public boolean isAttendee(int person_id) {
        String sql = "select id from attendee where person_id = ? ";
        String[] args = {Integer.toString(person_id)};
        Cursor c = localRepository().query(sql, args);
        int count = c.getCount();
        c.close();
        return count > 0;
    }

    public boolean setSelectedByID(int id) {
        String where = " where person.id = ? ";
        String[] args = {Integer.toString(id)};
        List<Person> data = queryPerson(where, args);
        // Only the first matching row is used; when nothing matches, the current selection is left
        // unchanged and false is returned.
        if(data.size() > 0) {
            setSelected(data.get(0));
            return true;
        }
        return false;
    }

    public boolean setSelectedByProfileID(int profile_id) {
        String where = " where person.profile_id = ? ";
        String[] args = {Integer.toString(profile_id)};
        List<Person> data = queryPerson(where, args);
        if(data.size() > 0) {
            setSelected(data.get(0));
            return true;
        }
        return false;
    }

    public void createNew() {
        selected.setValue(new Person());
    }

    public void createNew(Person person) {
        selected.setValue(person);
    }

    public void setSelected(Person person) {
        selected.setValue(person);
        // The person must not be null. The characteristics are loaded after the value is set,
        // because getPersonChars reads the ID of the current selection.
        selected.getValue().setPersonchars(getPersonChars());
    }

    public int countAll() {
        return localRepository().countAllPerson();
    }

    /**
     * Returns an empty list when nothing is selected. Otherwise it joins the person_personchar
     * link table to personchar to get each characteristic's id and name.
     */
    public List<Personchar> getPersonChars() {
        List<Personchar> list = new ArrayList<>();
        if(getSelected().getValue() == null) {
            return list;
        }
        String[] args = { Integer.toString(selected.getValue().getID()) };
        String sql = "select p.id, p.name from person_personchar as pp "
                + " inner join personchar as p on pp.personchar_id = p.id "
                + " where person_id = ?  ";

        // query the database using pre-defined SQL statement and arguments
        Cursor result = localRepository().query(sql,args);

        if(result.getCount() > 0 ) {
            while(result.moveToNext()) {
                int pc_id = result.getInt(result.getColumnIndex("id"));
                String pc_name = result.getString(result.getColumnIndex("name"));
                list.add(new Personchar(pc_id, pc_name));
            }
        }
        result.close();
        return list;
    }

    public boolean delete() {
        // Deletion is refused while any attendee row references this person. On success the list
        // is refreshed with an empty search.
        if(countAttendance() > 0) {
            return false;
        }
        localRepository().deletePerson(selected.getValue().getID());
        setSearch("");
        return true;
    }

    public void save() {
        Person person = selected.getValue();
        // An ID below 1 marks a person not yet stored, so it is inserted. Stored persons get a
        // "yyyy-MM-dd HH:mm:ss" timestamp only on update.
        if(person.getID() < 1) {
            localRepository().insertPerson(person);
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            person.setTimestamp(dateFormat.format(new Date()));
            localRepository().updatePerson(person);
            setSelectedByID(person.getID());
        }
        // The selection is reloaded from the database, and the search is reset to show all
        // persons.
        setSelectedByID(person.getID());
        setSearch("");
    }

    public MutableLiveData<Person> getSelected() {
        return selected;
    }

    public LiveData<List<Person>> getList() {
        return list;
    }

    public List<Person> setSearch(String search) {
        // Null becomes "" and the text is trimmed. For " Ann " the firstname matches "%Ann%"
        // anywhere, while the lastname must start with "Ann". An empty search uses no WHERE clause
        // and lists everyone.
        search = (search == null) ? "" : search.trim();
        String where = "";
        String[] args = null;
        if(!search.isEmpty()) {
            where = " where (firstname LIKE ? or lastname LIKE ?) ";
            args = new String[] {"%" + search + "%", search + "%"};
        }
        list.setValue(queryPerson(where, args));
        searchQuery.setValue(search);
        return list.getValue();
    }

    public LiveData<String> getSearchQuery() { return searchQuery; }

    public int countAttendance() {
        String sql = " select count(id) as icount from attendee where person_id = ? ";
        // This count for the selected person is what delete checks before removing a row.
        String[] args = { Integer.toString(selected.getValue().getID()) };
        int icount = 0;
        Cursor c  = localRepository().query(sql, args);
        if(c.getCount() > 0) {
            c.moveToFirst();
            icount = c.getInt(c.getColumnIndex("icount"));
        }
        c.close();
        return icount;
    }

    public void setAge(int age) {
        AgeGroup ageGroup = getAgeGroup(age);
        // When no age group matches, the previous group is kept, but the age itself is always
        // updated.
        if(ageGroup != null) {
            selected.getValue().setAgeGroup(ageGroup);
        }
        selected.getValue().setAge(age);


    }
}
