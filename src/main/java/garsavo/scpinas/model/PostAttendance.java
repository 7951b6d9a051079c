/*
 * Pairs a code with a list of attendees for Gson, which uses the SerializedName keys "code" and
 * "attendees". The attendees are held as Province objects.
 */
package garsavo.scpinas.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PostAttendance {

    @SerializedName("code")
    private String code;

    @SerializedName("attendees")
    private List<Province> attendees;

    public PostAttendance(String code, List<Province> attendees) {
        this.code = code;
        this.attendees = attendees;
    }

    public List<Province> getAttendees() {
        return attendees;
    }

    public void setAttendees(List<Province> provinces) {
        this.attendees = provinces;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Returns the code alone, and null when the code is null.
     */
    @Override
    public String toString() {
        return code;
    }
}
