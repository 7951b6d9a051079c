/*
 * Serializable description of an event: title, description, start and end strings, venue,
 * organising unit, optional province and municipality, and a list of invited people. Both
 * constructors start from the no-argument defaults, so the string fields begin non-null. The
 * second constructor also builds the Orgunit from an id and a name.
 */
package garsavo.scpinas.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Event implements Serializable {

    public int id;
    public String title;
    public String descrip;
    /**
     * Caption for a remarks entry; it defaults to "Remarks" and has no setter, so only the public
     * field changes it.
     */
    public String remarks_lbl;
    /**
     * Dates are plain strings and are never parsed here; an empty string means unset.
     */
    public String dateStart;
    public String dateEnd;
    public Orgunit orgunit;
    public List<Person> invitees;

    public String venue;
    public String timestamp;

    public Province province;
    public Muncity muncity;

    public Event() {
        this.id = 0;
        this.title = "";
        this.descrip = "";
        this.remarks_lbl = "Remarks";
        this.venue = "";
        this.dateStart = "";
        this.dateEnd = "";
        this.timestamp = "";
        this.orgunit = null;
        this.province = null;
        this.muncity = null;
        // Starts as an empty mutable list so callers can add without a null check; setInvitees
        // replaces the reference and does not copy.
        this.invitees = new ArrayList<Person>();
    }

    public Event(int id, String title, String descrip, String dateStart, String dateEnd, int orgunitID, String orgunitName) {
        this();
        this.id = id;
        this.title = title;
        this.descrip = descrip;
        this.dateStart = dateStart;
        this.dateEnd = dateEnd;
        this.orgunit = new Orgunit(orgunitID, orgunitName);
        // Replaces the list already made by this() with another empty one, so the result is the
        // same.
        this.invitees = new ArrayList<Person>();
    }

    public void setID(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Person> getInvitees(){
        return this.invitees;
    }

    public void setInvitees(List<Person> invitees){
        this.invitees = invitees;
    }

    public void setDescrip(String descrip) {
        this.descrip = descrip;
    }

    public void setDateStart(String dateStart) {
        this.dateStart = dateStart;
    }

    public void setDateEnd(String dateEnd) {
        this.dateEnd = dateEnd;
    }

    public void setOrgunit(Orgunit orgunit) {
        this.orgunit = orgunit;
    }

    public String getVenue() {
        return this.venue;
    }

    public void setVenue(String venue) {
        this.venue = venue;
    }

    public int getID() {
        return this.id;
    }

    public Province getProvince() {
        return this.province;
    }

    public Muncity getMuncity() {
        return this.muncity;
    }

    public void setProvince(Province province) {
        this.province = province;
    }

    public void setMuncity(Muncity muncity) {
        this.muncity = muncity;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDescrip() {
        return this.descrip;
    }

    public String getDateStart() {
        return this.dateStart;
    }

    public String getDateEnd() {
        return this.dateEnd;
    }

    /**
     * Returns the title alone; the id and dates are not part of it.
     */
    @Override
    public String toString() {
        return this.getTitle();
    }

    public Orgunit getOrgunit() {
        return this.orgunit;
    }

}
