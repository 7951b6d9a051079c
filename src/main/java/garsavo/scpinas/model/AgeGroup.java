/*
 * An age group with an id, a name and a minimum and maximum age. toString returns the name, so a
 * list of groups shows their names.
 */
package garsavo.scpinas.model;

import java.io.Serializable;

/**
 * The no-argument group has id 0 and stands for "no age group".
 */
public class AgeGroup implements Serializable {

    public int id;
    public String name;
    public int minAge;
    public int maxAge;

    public AgeGroup() {
        this(0, "", 0, 0);
    }

    public AgeGroup(int id, String name, int minAge, int maxAge) {
        this.id = id;
        this.name = name;
        this.minAge = minAge;
        this.maxAge = maxAge;
    }

    public int getID() {
        return this.id;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
