/*
 * Links an event to one required field by id and carries a description, which toString returns.
 */
package garsavo.scpinas.model;

import java.io.Serializable;

public class EventRequiredField implements Serializable {

    /**
     * Named required-field ids 1 to 9; nothing in this class compares requiredfield_id against
     * them.
     */
    public static final int ADDRESS = 1;
    public static final int EMAIL = 2;
    public static final int PHONE = 3;
    public static final int OCCUPATION = 4;
    public static final int ORG = 5;
    public static final int GENDER = 6;
    public static final int WASHINGTON = 7;
    public static final int REMARKS = 8;
    public static final int BIRTHDATE = 9;


    public int id;

    public int event_id;
    public int requiredfield_id;
    public String descrip;

    public EventRequiredField(int id, int event_id, int requiredfield_id, String descrip) {
        this.id = id;
        this.event_id = event_id;
        this.requiredfield_id = requiredfield_id;
        this.descrip = descrip;
    }

    @Override
    public String toString() {
        return this.descrip;
    }
}
