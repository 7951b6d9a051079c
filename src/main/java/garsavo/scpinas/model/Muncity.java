/*
 * A named place with an id that belongs to a Province through provinceID. isSameProvinceID lets a
 * list be filtered to one province, and toString gives the name for display.
 */
package garsavo.scpinas.model;

import java.io.Serializable;

public class Muncity implements Serializable {

    public int provinceID;
    public int id;
    public String name;

    public Muncity(int provinceID, int id, String name) {
        this.provinceID = provinceID;
        this.id = id;
        this.name = name;
    }

    public int getID() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public boolean isSameProvinceID(int provinceID) {
        return this.provinceID == provinceID;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
