/*
 * A named place with an id; Muncity refers to it through provinceID, and toString gives the name
 * for list display.
 */
package garsavo.scpinas.model;

import java.io.Serializable;

public class Province implements Serializable {

    public int id;
    public String name;

    public Province(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getID() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
