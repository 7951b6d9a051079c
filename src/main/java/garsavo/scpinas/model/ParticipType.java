/*
 * An id and name pair with getters; toString returns the name, so lists and pickers show it
 * directly.
 */
package garsavo.scpinas.model;

public class ParticipType {

    public int id;
    public String name;

    public ParticipType(int id, String name) {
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
