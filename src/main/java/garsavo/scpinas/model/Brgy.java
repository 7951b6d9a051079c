/*
 * A named place with an id, tied to a Muncity through muncityID. isSameMuncityID lets a list be
 * filtered to one muncity, and toString gives the name for display.
 */
package garsavo.scpinas.model;

import java.io.Serializable;

public class Brgy implements Serializable {

    public int muncityID;
    public int id;
    public String name;

    public Brgy(int muncityID, int id, String name) {
        this.muncityID = muncityID;
        this.id = id;
        this.name = name;
    }

    public int getID() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public boolean isSameMuncityID(int muncityID) {
        return this.muncityID == muncityID;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
