/*
 * Backs the event screens with a selected event, a searchable event list and the current search
 * text, all as LiveData read from the local database through LocalRepository. setSearch fills the
 * list through queryEvent and always leaves the selected event out of it. countInvitee runs a raw
 * SQL count against the invitee and person tables for the selected event.
 */
package garsavo.scpinas.viewmodel;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.List;

import garsavo.scpinas.model.Event;
import garsavo.scpinas.repository.LocalRepository;

public class EventViewModel extends BaseViewModel {
    public static final String EVENTS_URI = "api/events";

    private String errorMessage = "";
    private boolean isError = false;

    private MutableLiveData<Boolean> isDownloading = new MutableLiveData<>();
    private MutableLiveData<Event> selected = new MutableLiveData<>();
    private MutableLiveData<List<Event>> list = new MutableLiveData<>();
    private MutableLiveData<String> searchQuery = new MutableLiveData<>();

    public EventViewModel(LocalRepository localRepository) {
        super(localRepository);
    }

    public void insertEvent(Event event) {
        // Writes through the repository's update call, then makes the event the selection that
        // countInvitee and setSearch read.
        localRepository().updateEvent(event);
        setSelected(event);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isError() {
        return isError;
    }

    public LiveData<Boolean> isDownloading() {
        return isDownloading;
    }


    public void setSelected(Event event) {
        selected.setValue(event);

    }

    public MutableLiveData<Event> getSelected() {
        return selected;
    }

    public MutableLiveData<List<Event>> getList() {
        return list;
    }


    public MutableLiveData<String> getSearchQuery() {
        return searchQuery;
    }

    public int countInviteeMale() {
        return countInvitee("M");
    }

    public int countInviteeFemale() {
        return countInvitee("F");
    }

    /**
     * A selected event must be set before calling. A null sex counts every invitee; "M" appends
     * "and sex = ?" with parameters {event_id, "M"}. Because of the left join, an invitee with no
     * matching person row has a null sex, so it is counted only in the unfiltered total.
     */
    public int countInvitee(String sex) {
        int count = 0;
        int event_id = getSelected().getValue().getID();
        String[] param = {Integer.toString(event_id)};
        String sql = " select count(distinct person_id) as icount from invitee "
                + " left join person on invitee.person_id = person.id "
                + " where event_id =  ? ";
        if(sex != null) {
            sql += " and sex = ?";
            param = new String[] {Integer.toString(event_id), sex};
        }
        Cursor result = localRepository().query(sql, param);
        // A count query returns one row, so this guard only matters for an empty cursor, which
        // leaves the result at 0.
        if(result.getCount() > 0) {
            result.moveToFirst();
            count = result.getInt(result.getColumnIndex("icount"));
        }
        result.close();
        return count;
    }

    public List<Event> setSearch(String search) {
        Event event = getSelected().getValue();
        // With no selection the id is 0, so the "!=" filter keeps every event with a nonzero id.
        int event_id = event != null ? event.getID() : 0;
        String where = " where event.id != " + event_id;
        String[] args = null;

        if(search != null && !search.isEmpty()) {
            where += " and (title LIKE ? or event.descrip LIKE ?) ";
            // The two patterns differ: for "fair" the title matches "%fair%" anywhere, while the
            // description must start with "fair".
            args = new String[] {"%" + search + "%", search + "%"};
        }
        list.setValue(queryEvent(where, args));
        searchQuery.setValue(search);
        return list.getValue();
    }
}
