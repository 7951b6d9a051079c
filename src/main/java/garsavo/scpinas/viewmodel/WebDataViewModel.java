/*
 * Downloads attendance data from a web API and mirrors it into the local repository, while
 * exposing progress to observers. Each public download method builds a URL under the
 * api4/attendance/data base, creates a fresh DataWebService, attaches success and error listeners,
 * and queues the request through the shared Volley queue. On success, downloadEventDetails writes
 * the event, lookup lists, required fields and invitees through localRepository, while searchEvent
 * only parses events into a list. Both hand their result to an OnDownloadSuccess callback.
 * isDownloading, statusText and progress are LiveData for observers, while isError and
 * errorMessage are plain fields read after isDownloading turns false.
 */
package garsavo.scpinas.viewmodel;

import android.app.Activity;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import garsavo.scpinas.model.AgeGroup;
import garsavo.scpinas.model.Brgy;
import garsavo.scpinas.model.Event;
import garsavo.scpinas.model.EventRequiredField;
import garsavo.scpinas.model.Muncity;
import garsavo.scpinas.model.Person;
import garsavo.scpinas.model.Province;
import garsavo.scpinas.repository.LocalRepository;
import garsavo.scpinas.web.DataWebService;
import garsavo.scpinas.web.VolleySingleton;

/**
 * Keeps one current DataWebService at a time; each new download replaces webService, so only the
 * copies captured by the listeners still refer to earlier requests.
 */
public class WebDataViewModel extends BaseViewModel {

    /**
     * Path segment passed to baseUrl; the event-detail and search endpoints are appended to the
     * resulting base.
     */
    public static final String URI = "api4/attendance/data";
    /**
     * These two are not LiveData: the listeners set them and a new download resets only the flag,
     * so callers should read them once isDownloading reports false.
     */
    private String errorMessage = "";
    private boolean isError = false;
    /**
     * Has no value until the first download starts, so an early observer reads null.
     */
    private MutableLiveData<Boolean> isDownloading = new MutableLiveData<>();
    private MutableLiveData<String> statusText = new MutableLiveData<>();
    /**
     * Stays null until a detail download succeeds, and then jumps straight to 100.0; no
     * intermediate values are posted here.
     */
    private MutableLiveData<Double> progress = new MutableLiveData<>();
    private DataWebService webService = null;

    /**
     * Starts the status text as an empty string so observers never read null for it; the other
     * LiveData fields start without a value.
     */
    public WebDataViewModel(LocalRepository localRepository) {
        super(localRepository);
        statusText.setValue("");
    }

    public MutableLiveData<String> getStatusText() { return statusText; }

    public MutableLiveData<Double> getProgress() { return progress; }

    /**
     * Uses setValue, which LiveData allows only on the main thread.
     */
    public void setProgress(Double p) { getProgress().setValue(p); }

    /**
     * Fetches one event's full detail for invitees in the letterStart to letterEnd range and
     * writes it to the local repository. Both letters are appended to the query string as given.
     * On success the callback receives the whole data object.
     */
    public void downloadEventDetails(int eventID, String letterStart, String letterEnd, Activity activity, final OnDownloadSuccess onDownloadSuccess) {
        String baseURL = baseUrl(URI);
        String url = baseURL + "/eventdetails?event_id=" + Integer.toString(eventID) +
                "&letter_start=" + letterStart +
                "&letter_end=" + letterEnd;

        statusText.setValue("Downloading...");
        log(url);
        // Cleared before each download so a flag left by an earlier failure does not carry into
        // this one.
        isError = false;
        isDownloading.setValue(true);
        webService = new DataWebService();
        // The error listener reads the message from this local copy, so a later download that
        // replaces webService cannot make this request report another request's message.
        final DataWebService service = webService;
        webService.setResponseListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Every top-level array is read before any write, so a response missing one of
                    // them throws JSONException here and nothing is written to the repository.
                    JSONObject jdata = (JSONObject) response.get("data");
                    JSONObject jevent = (JSONObject) jdata.get("event");
                    JSONArray jinvitees = jdata.getJSONArray("invitees");
                    JSONArray jrequiredfields = jdata.getJSONArray("requiredfields");
                    JSONArray jpersonchars = jdata.getJSONArray("personchars");
                    JSONArray jparticiptypes = jdata.getJSONArray("participtypes");
                    JSONArray jorgs = jdata.getJSONArray("orgs");
                    JSONArray joccupations = jdata.getJSONArray("occupations");
                    JSONArray jgroups = jdata.getJSONArray("groups");

                    statusText.setValue("Updating local database");
                    //Update event
                    Event event = parseEvent(jevent);
                    // parseEvent returns null when any event key is missing; the event update is
                    // then skipped, but the rest of the sync still runs.
                    if (event != null)
                        localRepository().updateEvent(event);

                    //Update personchars
                    for (int i = 0; i < jpersonchars.length(); i++) {
                        JSONObject jpc = (JSONObject) jpersonchars.get(i);
                        int personchar_id = jpc.getInt("id");
                        String personchar_name = jpc.getString("name");
                        // The personchar is upserted first and then linked to this event.
                        localRepository().updatePersonchar(personchar_id, personchar_name);
                        localRepository().insertEventPersonchar(eventID, personchar_id);
                    }

                    //Update ParticipTypes
                    for (int i = 0; i < jparticiptypes.length(); i++) {
                        JSONObject jparticiptype = (JSONObject) jparticiptypes.get(i);
                        int ptID = jparticiptype.getInt("id");
                        String ptText = jparticiptype.getString("name");
                        localRepository().updateParticipType(ptID, ptText);
                    }

                    //Update Groups
                    for (int i = 0; i < jgroups.length(); i++) {
                        JSONObject jgroup = (JSONObject) jgroups.get(i);
                        int groupID = jgroup.getInt("id");
                        String gText = jgroup.getString("name");
                        localRepository().updateGroup(groupID, gText);
                    }

                    //Update Orgs
                    for (int i = 0; i < jorgs.length(); i++) {
                        JSONObject jorg = (JSONObject) jorgs.get(i);
                        int orgID = jorg.getInt("id");
                        String orgText = jorg.getString("name");
                        localRepository().updateOrg(orgID, orgText);
                    }

                    //Update Occupations
                    for (int i = 0; i < joccupations.length(); i++) {
                        JSONObject joccupation = (JSONObject) joccupations.get(i);
                        int id = joccupation.getInt("id");
                        String text = joccupation.getString("name");
                        localRepository().updateOccupation(id, text);
                    }

                    //Update Required Fields
                    localRepository().deleteEventRequiredField(eventID);
                    for (int i = 0; i < jrequiredfields.length(); i++) {
                        JSONObject jvalue = (JSONObject) jrequiredfields.get(i);
                        int id = jvalue.getInt("id");
                        int rf_id = jvalue.getInt("requiredfield_id");
                        String rf_desc = jvalue.getString("descrip");
                        localRepository().insertEventRequiredField(new EventRequiredField(id, eventID, rf_id, rf_desc));
                    }

                    int inviteesCount = jinvitees.length();
                    //Update Invitees
                    for (int z = 0; z < jinvitees.length(); z++) {
                        // For example, with 10 invitees the third pass shows "Updating invitees 3
                        // of 10".
                        statusText.setValue("Updating invitees " + (z + 1) + " of " + inviteesCount);
                        JSONObject jinvitee = (JSONObject) jinvitees.get(z);
                        Person person = parsePerson(jinvitee);
                        // updatePerson may copy the ID of an existing stored record onto person,
                        // so person.getID() below refers to the stored row only after this call.
                        updatePerson(person);
                        int profile_id = person.getProfileID();

                        // A missing personchars or washingtons array on one invitee throws after
                        // earlier invitees were already written; the loop then stops and the catch
                        // flags the error.
                        JSONArray jinviteepersonchars = jinvitee.getJSONArray("personchars");
                        for (int i = 0; i < jinviteepersonchars.length(); i++) {
                            JSONObject jpc = (JSONObject) jinviteepersonchars.get(i);
                            int personchar_id = jpc.getInt("id");
                            String personchar_name = jpc.getString("name");
                            localRepository().updatePersonchar(personchar_id, personchar_name);
                            localRepository().insertPersonPersonchar(person.getID(), personchar_id);
                        }
                        localRepository().insertInvitee(eventID, person.getID());

                        //save washingtons
                        JSONArray jwashingtons = jinvitee.getJSONArray("washingtons");
                        // Answers are cleared per profile before being reinserted, so the local
                        // set matches the server's list exactly, including when that list is
                        // empty.
                        localRepository().clearProfileWashington(profile_id);
                        for (int i = 0; i < jwashingtons.length(); i++) {
                            JSONObject jwash = (JSONObject) jwashingtons.get(i);
                            int questionstat_id = jwash.getInt("questionstat_id");
                            int response_id = jwash.getInt("response_id");
                            localRepository().insertProfileWashington(profile_id, questionstat_id, response_id);
                        }
                    }
                    // Reached only when every invitee was processed without a JSONException.
                    setProgress(100.0);
                    if (onDownloadSuccess != null)
                        onDownloadSuccess.callback(jdata);
                } catch (JSONException e) {
                    isError = true;
                    errorMessage = e.getMessage();
                    statusText.setValue(errorMessage);
                }
                // Runs after both the success path and the JSONException path, so observers always
                // see the download end.
                isDownloading.setValue(false);
            }
        });
        webService.setResponseErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                isError = true;
                // Takes the message from the service rather than from the VolleyError; statusText
                // is left unchanged on this path.
                errorMessage = service.getErrorMessage();
                isDownloading.setValue(false);
            }
        });
        // Both listeners are attached before the request is built and queued, and the token from
        // getToken is passed along with the URL.
        VolleySingleton.getInstance(activity).addToRequestQueue(webService.getRequest(url, getToken()));
    }

    /**
     * Matches the incoming person to a stored one by profile_id. The profile_id > 0 guard means a
     * profile_id of 0 or below never matches, so such a person is always inserted as new. On a
     * match, the stored ID and photo are copied onto p before the update, so server data does not
     * replace the local photo or create a second row.
     */
    private void updatePerson(Person p) {
        String profile_id = Integer.toString(p.getProfileID());
        String where = " where profile_id > 0 and profile_id = ?  ";
        String[] selectionArgs = {profile_id};
        List<Person> listPerson = queryPerson(where, selectionArgs);
        if (listPerson.size() > 0) {
            Person exP = listPerson.get(0);
            p.setID(exP.getID());
            p.setPhoto(exP.getPhoto());
            localRepository().updatePerson(p);
        } else {
            localRepository().insertPerson(p);
        }
    }

    /**
     * Builds a Person from one invitee object. The six basic keys are required and throw
     * JSONException if absent. Optional keys are checked with isNull first, because org.json's
     * getString returns the text "null" for a JSON null.
     */
    public Person parsePerson(JSONObject jinvitee) throws JSONException {
        int profile_id = jinvitee.getInt("profile_id");
        String firstname = jinvitee.getString("firstname");
        String middlename = jinvitee.getString("middlename");
        String lastname = jinvitee.getString("lastname");
        String sex = jinvitee.getString("sex");
        String registerdate = jinvitee.getString("registerdate");

        Person person = new Person(firstname,lastname,sex,registerdate);
        person.setProfileID(profile_id);
        person.setRegisterDate(registerdate);
        person.setMiddlename(middlename);
        if (!jinvitee.isNull("org")) person.setOrg(jinvitee.getString("org"));
        if (!jinvitee.isNull("pcn")) person.pcn = jinvitee.getString("pcn");
        if (!jinvitee.isNull("gender")) person.setGender(jinvitee.getString("gender"));
        if (!jinvitee.isNull("occupation")) person.setOccupation(jinvitee.getString("occupation"));
        if (!jinvitee.isNull("group")) person.setGroup(jinvitee.getString("group"));
        if (!jinvitee.isNull("child_idno")) person.setChildIDNo(jinvitee.getString("child_idno"));
        if (!jinvitee.isNull("family_idno")) person.setFamilyIDNo(jinvitee.getString("family_idno"));
        if (!jinvitee.isNull("birthdate")) person.setBirthDate(jinvitee.getString("birthdate"));
        if (!jinvitee.isNull("address")) person.setAddress(jinvitee.getString("address"));
        if (!jinvitee.isNull("phoneno")) person.setPhoneNo(jinvitee.getString("phoneno"));
        if (!jinvitee.isNull("email")) person.setEmail(jinvitee.getString("email"));
        if (!jinvitee.isNull("updated_on"))
            person.setTimestamp(jinvitee.getString("updated_on"));
        // Location is nested: a muncity is set only when a province is, and a barangay only when a
        // muncity is. For example, a record with barangay fields but a null province_id gets no
        // province, muncity or barangay.
        if (!jinvitee.isNull("province_name") && !jinvitee.isNull("province_id")) {
            int province_id = jinvitee.getInt("province_id");
            String province_name = jinvitee.getString("province_name");
            person.setProvince(new Province(province_id, province_name));

            if (!jinvitee.isNull("muncity_name") && !jinvitee.isNull("muncity_id")) {
                int muncity_id = jinvitee.getInt("muncity_id");
                String muncity_name = jinvitee.getString("muncity_name");
                person.setMuncity(new Muncity(province_id, muncity_id, muncity_name));

                if (!jinvitee.isNull("brgy_name") && !jinvitee.isNull("brgy_id")) {
                    int brgy_id = jinvitee.getInt("brgy_id");
                    String brgy_name = jinvitee.getString("brgy_name");
                    person.setBrgy(new Brgy(muncity_id, brgy_id, brgy_name));
                }
            }
        }
        // Only agegroup_name and agegroup_id are checked here; min_age and max_age are then read
        // with getInt, which throws JSONException if either is absent or not a number.
        if (!jinvitee.isNull("agegroup_name") && !jinvitee.isNull("agegroup_id")) {
            int agegroup_id = jinvitee.getInt("agegroup_id");
            int min_age = jinvitee.getInt("min_age");
            int max_age = jinvitee.getInt("max_age");
            String agegroup_name = jinvitee.getString("agegroup_name");
            person.setAgeGroup(new AgeGroup(agegroup_id, agegroup_name, min_age, max_age));
        }
        return person;
    }

    /**
     * Searches events by text and passes the parsed List<Event> to the callback. Nothing is
     * written locally, and statusText is not set while the request runs.
     */
    public void searchEvent(Activity activity, String search, final OnDownloadSuccess onDownloadSuccess) {
        String baseURL = baseUrl(URI);
        // The single-argument URLEncoder.encode uses the platform default charset and turns a
        // space into '+', so "youth camp" is sent as search=youth+camp.
        String url = baseURL + "/events?search=" + URLEncoder.encode(search);
        isError = false;
        isDownloading.setValue(true);
        webService = new DataWebService();
        final DataWebService service = webService;
        webService.setResponseListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject jdata = (JSONObject) response.get("data");
                    JSONArray jevents = (JSONArray) jdata.get("events");
                    List<Event> eventList = new ArrayList<>();
                    for (int i = 0; i < jevents.length(); i++) {
                        JSONObject jevent = (JSONObject) jevents.get(i);
                        // parseEvent returns null for an event with a missing key, and that null
                        // is still added to the list.
                        Event event = parseEvent(jevent);
                        eventList.add(event);
                    }
                    if (onDownloadSuccess != null)
                        onDownloadSuccess.callback(eventList);
                } catch (JSONException e) {
                    // The callback is not called; the error is flagged as downloadEventDetails does.
                    isError = true;
                    errorMessage = e.getMessage();
                    statusText.setValue(errorMessage);
                    Log.e("JSONException", "downloadEvents: " + e.getMessage());
                }
                isDownloading.setValue(false);
            }
        });
        webService.setResponseErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                isError = true;
                errorMessage = service.getErrorMessage();
                isDownloading.setValue(false);
            }
        });
        VolleySingleton.getInstance(activity).addToRequestQueue(webService.getRequest(url, getToken()));
    }

    /**
     * Returns null instead of throwing when any of the eight keys, including remarks_customlbl, is
     * missing or cannot be read as the expected type, so callers must check for null.
     */
    public Event parseEvent(JSONObject jevent) {
        Event event = null;
        try {
            int event_id = jevent.getInt("id");
            int orgunit_id = jevent.getInt("orgunit_id");
            String title = jevent.getString("title");
            String descrip = jevent.getString("descrip");
            String date_start = jevent.getString("date_start");
            String date_end = jevent.getString("date_end");
            String orgunit_name = jevent.getString("orgunit_name");
            event = new Event(event_id, title, descrip, date_start, date_end, orgunit_id, orgunit_name);
            event.remarks_lbl = jevent.getString("remarks_customlbl");
        } catch (JSONException e) {
            event = null;
            e.printStackTrace();
        }
        return event;
    }

    /**
     * Holds the message of the last failure; a new download does not clear it, and only the next
     * failure overwrites it.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isError() {
        return isError;
    }

    public LiveData<Boolean> isDownloading() {
        return isDownloading;
    }

    /**
     * The callback argument is untyped: downloadEventDetails passes the response's data
     * JSONObject, and searchEvent passes a List<Event>.
     */
    public interface OnDownloadSuccess {
        void callback(Object data);
    }
}
