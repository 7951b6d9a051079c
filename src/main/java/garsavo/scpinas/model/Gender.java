package garsavo.scpinas.model;

/**
 * The no-argument gender is the blank entry of the picker.
 */
public class Gender {

    public int id;
    public String name;

    public Gender() {
        this(0, "");
    }

    public Gender(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
