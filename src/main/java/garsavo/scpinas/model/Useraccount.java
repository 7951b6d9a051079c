/*
 * Holds a user account's id, names, username, sex and log time as given, with getters and a joined
 * full name.
 */
package garsavo.scpinas.model;

public class Useraccount {

    public int id;
    public String firstname;
    public String lastname;
    public String username;
    public String sex;
    public String logtime;

    public Useraccount(int id, String firstname, String lastname, String username, String sex, String logtime) {
        this.id = id;
        this.firstname = firstname;
        this.lastname = lastname;
        this.username = username;
        this.sex = sex;
        this.logtime = logtime;
    }

    public int getID() {
        return this.id;
    }

    public String getFirstname() {
        return this.firstname;
    }

    public String getLastname() {
        return this.lastname;
    }

    public String getUsername() {
        return this.username;
    }

    public String getSex() {
        return this.sex;
    }

    public String getLogtime() {
        return this.logtime;
    }

    /**
     * "firstname lastname"; this is what an upload records as uploaded_by.
     */
    public String getName() {
        // Null parts count as empty and each part is trimmed. The final trim drops the joining
        // space when one part is empty, so a null firstname with lastname " Lee " gives "Lee".
        String first = (firstname == null) ? "" : firstname.trim();
        String last = (lastname == null) ? "" : lastname.trim();
        return (first + " " + last).trim();
    }
}
