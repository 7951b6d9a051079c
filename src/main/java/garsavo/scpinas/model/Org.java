/*
 * An id and name pair whose toString gives the name for list display.
 */
package garsavo.scpinas.model;

public class Org {

    public int id;
    public String name;

    public Org(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
