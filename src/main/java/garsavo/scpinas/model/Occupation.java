/*
 * An id and name pair whose toString returns the name for display in lists.
 */
package garsavo.scpinas.model;

public class Occupation {

    public int id;
    public String name;

    public Occupation(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
