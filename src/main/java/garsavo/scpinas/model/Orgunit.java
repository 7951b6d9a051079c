/*
 * An id and name pair with getters that can be stored with Java serialization; it does not
 * override toString.
 */
package garsavo.scpinas.model;

import java.io.Serializable;

public class Orgunit implements Serializable {

    public int id;
    public String name;

    public Orgunit(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getID() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }
}
