/*
 * Uploads one attendance record to the server as a multipart request and reports progress and
 * outcome through LiveData. submit exports the attendance's posted data to a file through the
 * local repository, builds form fields from the attendance, and queues the request on the shared
 * Volley queue. The inline success listener then stamps the local attendance row as uploaded and
 * flips the flags, while onErrorResponse fills errorMessage. The attendance field is shared
 * between submit and the callbacks, so it holds whichever attendance was last set. submit must run
 * on the main thread because it calls setValue on progress.
 */
package garsavo.scpinas.viewmodel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import garsavo.scpinas.model.Attendance;
import garsavo.scpinas.model.Attendee;
import garsavo.scpinas.model.Brgy;
import garsavo.scpinas.model.Muncity;
import garsavo.scpinas.model.Province;
import garsavo.scpinas.repository.LocalRepository;
import garsavo.scpinas.web.IMultipartProgressListener;
import garsavo.scpinas.web.MultipartRequest;
import garsavo.scpinas.web.PostingWebService;
import garsavo.scpinas.web.VolleySingleton;

public class UploadAttendanceViewModel extends BaseViewModel implements Response.Listener<JSONObject>,
        Response.ErrorListener {

    /**
     * Relative path handed to baseUrl when the upload request is built.
     */
    public static final String URI = "api4/attendance/upload";

    private PostingWebService webService;

    /**
     * Starts as an empty string; reset sets it to null, and onErrorResponse fills it with a
     * message for each failure.
     */
    private String errorMessage = "";
    /**
     * Holds the parsed server reply: the success listener stores it, and the error handler stores
     * a parsed error body; it stays the empty object from submit or reset when the reply is not
     * JSON.
     */
    private JSONObject response = null;
    private Attendance attendance = null;
    private MutableLiveData<Boolean> inProgress = new MutableLiveData<>();
    private MutableLiveData<Boolean> isUploaded = new MutableLiveData<>();
    private MutableLiveData<Integer> progress = new MutableLiveData<>();

    public UploadAttendanceViewModel(LocalRepository localRepository) {
        super(localRepository);
        // Only inProgress gets a starting value here; isUploaded and progress stay unset until
        // reset or submit runs.
        inProgress.setValue(false);
    }

    public MutableLiveData<Boolean> isUploaded() {
        return isUploaded;
    }

    public MutableLiveData<Integer> getProgress() {
        return progress;
    }

    /**
     * postValue lets this be called from any thread.
     */
    public void setProgress(int progress){
        this.progress.postValue(progress);
    }

    /**
     * Uses setValue, so it must run on the main thread; errorMessage becomes null here, not the
     * empty string it starts with.
     */
    public void reset(){
        this.response = new JSONObject();
        this.isUploaded.setValue(false);
        this.inProgress.setValue(false);
        this.progress.setValue(0);
        this.errorMessage = null;
    }

    public Attendance getAttendance() {
        return this.attendance;
    }

    public void setAttendance(Attendance attendance){
        this.attendance = attendance;

    }

    /**
     * Builds a SQLite "limit offset,count" clause, e.g. offset 100 and rowsPerBatch 50 give "
     * limit 100,50", which skips 100 attendees of the current attendance and returns the next 50.
     */
    private List<Attendee> getAttendees(int offset, int rowsPerBatch){
        String where = " where attendance_id = " + Integer.toString(this.attendance.getID());
        String limit = " limit " + Integer.toString(offset) + "," +  Integer.toString(rowsPerBatch);
        return this.queryAttendee(where, limit, null);
    }

    /**
     * Counts the attendee rows for the given attendance with a bound argument; returns 0 when the
     * cursor has no row or the count is null, and closes the cursor before returning.
     */
    public int getCount(int attendanceID){
        String sql = " select count(id) as icount from attendee where attendance_id = ?";
        int icount = 0;
        String[] selectionArgs = {(Integer.toString(attendanceID))};
        Cursor cursor = this.localRepository().getReadableDatabase()
                .rawQuery(sql, selectionArgs);

        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            if(!cursor.isNull(cursor.getColumnIndex("icount"))){
                icount = cursor.getInt(cursor.getColumnIndex("icount"));
            }
        }
        cursor.close();
        return icount;
    }

    private void setResponse(JSONObject response) {
        this.response = response;
    }

    /**
     * Sums the lengths held in a one-entry map with the file, so the result is that file's length
     * in bytes, or 0 for a null file; each length is cast to int before it is added.
     */
    private int getFileLength(File file){
        HashMap<String, File> files = new HashMap<>();
        files.put("file", file);

        int length = 0;

        for (Map.Entry<String, File> entry : files.entrySet()) {
            File entryFile = entry.getValue();
            if(entryFile != null){
                length += (int)entryFile.length();
            }
        }
        Log.e("file length:",Integer.toString(length));
        return length;
    }

    public void submit(Attendance attendanceForUpload, Context context){

        // The success listener later reads user() to stamp who uploaded the record.
        initUser();
        this.attendance = attendanceForUpload;
        isUploaded.postValue(false);
        inProgress.postValue(true);
        // This setValue, unlike the postValue calls around it, is why submit needs the main
        // thread.
        progress.setValue(0);
        this.response = new JSONObject();

        // This file becomes the multipart "file" part; a null return stops the upload below.
        File file = this.localRepository().getDb().populatePostedAttendanceDB(this.attendance.getID());

        // Returns before anything is queued; posted like the flags above so it lands after them.
        if(file == null){
            this.errorMessage = "Error reading database file.";
            inProgress.postValue(false);
            return;
        }

        HashMap<String, File> files = new HashMap<>();
        files.put("file", file);

        HashMap<String, String> body = new HashMap<>();
        body.put("event_id", Integer.toString(this.attendance.getEvent().getID()));
        body.put("code", this.attendance.getCode());
        body.put("descrip", this.attendance.getDescrip());
        body.put("venue", this.attendance.getVenue());
        body.put("facilitator", this.attendance.getFacilitator());
        body.put("date", this.attendance.getDate());
        // The count comes from the local attendee table, not from the attendance object.
        body.put("attendee_count", Integer.toString(this.getCount(attendance.getID())));
        body.put("remarks", this.attendance.getRemarks());
        body.put("letter_start", this.attendance.getLetterStart());
        body.put("letter_end", this.attendance.getLetterEnd());
        body.put("token", this.getToken());

        // Both coordinates are sent as null if either one is missing, so a lat is never sent
        // without its lng.
        if(this.attendance.getLat() == null || this.attendance.getLng() == null){
            body.put("lat", null);
            body.put("lng", null);
        }else{
            body.put("lat", Double.toString(this.attendance.getLat()));
            body.put("lng", Double.toString(this.attendance.getLng()));
        }

        Province province = this.attendance.getProvince();
        Muncity muncity = this.attendance.getMuncity();
        Brgy brgy = this.attendance.getBrgy();

        // Location ids are added only when positive, e.g. a province with id 0 leaves province_id
        // out of the body, while lat and lng are always present as keys.
        if(province != null){
            if(province.getID() > 0){
                body.put("province_id", Integer.toString(province.getID()));
            }

        }
        if(muncity != null){
            if(muncity.getID() > 0){
                body.put("muncity_id", Integer.toString(muncity.getID()));
            }

        }

        if(brgy != null){
            if(brgy.getID() > 0){
                body.put("brgy_id", Integer.toString(brgy.getID()));
            }

        }

        MultipartRequest request  = new MultipartRequest(
                this.baseUrl(URI),
                files,
                body,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Stamps the local row only when an attendance is set and the user
                        // LiveData holds a value; the upload still counts as done below either
                        // way. setUploaded takes the user's name, and the update writes back the
                        // uploaded_on and uploaded_by values it leaves on the attendance.
                        if(attendance != null){
                            if(user() != null){
                                if(user().getValue() != null) {

                                    attendance.setUploaded(user().getValue().getName());
                                    String whereClause = "id=?";
                                    String[] whereArgs = {Integer.toString(attendance.getID())};
                                    ContentValues values = new ContentValues();
                                    values.put("uploaded_on", attendance.getUploadedOn());
                                    values.put("uploaded_by", attendance.getUploadedBy());
                                    localRepository()
                                            .getWritableDatabase()
                                            .update("attendance", values, whereClause, whereArgs);
                                }
                            }
                        }

                        isUploaded.postValue(true);
                        inProgress.postValue(false);
                        // If the reply is not valid JSON the exception is only printed and
                        // response keeps the empty object set in submit.
                        try {
                            setResponse(new JSONObject(response));
                        }catch (JSONException e){
                            e.printStackTrace();
                        }

                    }
                },
                this,
                new IMultipartProgressListener() {
                    @Override
                    public void transferred(long transferred, int percent) {
                        // Only the percent reaches LiveData; the byte count is just logged.
                        progress.postValue(percent);
                        log("\n\n");
                        log("transferred: ",   Long.toString(transferred));
                        log("\n\n");

                    }
                }

        );

        // Each attempt gets a 50-second initial timeout, with Volley's default retry count and
        // backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // All results come back through the listeners above and through onErrorResponse.
        VolleySingleton.getInstance(context).addToRequestQueue(request);
    }

    public LiveData<Boolean> inProgress(){
        return inProgress;
    }

    private void setErrorMessage(String errorMessage){
        this.errorMessage = errorMessage;
    }

    public JSONObject getResponse(){
        return this.response;
    }

    public String getErrorMessage(){
        return this.errorMessage;
    }

    /**
     * Handles a JSON reply for the Response.Listener<JSONObject> interface with the same local
     * stamping as the inline listener, but it uses setValue, so it must be delivered on the main
     * thread, and it does not store the reply.
     */
    @Override
    public void onResponse(JSONObject response) {

        if(this.attendance != null){
            if(this.user() != null){
                if(user().getValue() != null) {

                    this.attendance.setUploaded(this.user().getValue().getName());
                    String whereClause = "id=?";
                    String[] whereArgs = {Integer.toString(this.attendance.getID())};
                    ContentValues values = new ContentValues();
                    values.put("uploaded_on", this.attendance.getUploadedOn());
                    values.put("uploaded_by", this.attendance.getUploadedBy());
                    this.localRepository()
                            .getWritableDatabase()
                            .update("attendance", values, whereClause, whereArgs);
                }
            }
        }
        this.isUploaded.setValue(true);
        this.inProgress.setValue(false);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A response body takes priority over the error type: JSON with a message field gives that
        // message, other JSON gives the raw body, and non-JSON gives JSONException text that
        // includes the body.
        if (error.networkResponse != null) {
            String responseBody;
            try {
                responseBody = new String(error.networkResponse.data, "utf-8");
                try{
                    response = new JSONObject(responseBody);
                    if(response.has("message")){
                        this.errorMessage = response.getString("message");
                    }else{
                        this.errorMessage = responseBody;
                    }
                }catch (JSONException e){
                    this.errorMessage = "JSONException: " + responseBody + " - " + e.getMessage();
                }
            } catch (UnsupportedEncodingException e) {
                this.errorMessage = "UnsupportedEncodingException: " +  e.getMessage();
            }
        }

        else if (error instanceof NetworkError && !(error instanceof NoConnectionError)) {
            this.errorMessage = "Network Error: " +  error.getMessage();
        } else if (error instanceof ServerError) {
            this.errorMessage = "Server Error: " +  error.getMessage();
        } else if (error instanceof TimeoutError) {
            this.errorMessage = "Connection Time Out: " +  error.getMessage();
        } else if (error instanceof NoConnectionError) {
            this.errorMessage =  "No Connection: " + error.getMessage();
        } else{
            this.errorMessage = error.getMessage();
        }
        // Both flags are cleared with setValue; Volley delivers errors on the main thread by
        // default.
        this.isUploaded.setValue(false);
        this.inProgress.setValue(false);
    }
}
