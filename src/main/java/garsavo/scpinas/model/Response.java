package garsavo.scpinas.model;

/**
 * The no-argument response has id 0 and stands for "not answered".
 */
public class Response {

    public int id;
    public String descrip;

    public Response() {
        this(0, "");
    }

    public Response(int id, String descrip) {
        this.id = id;
        this.descrip = descrip;
    }

    public int getID() {
        return this.id;
    }

    @Override
    public String toString() {
        return this.descrip;
    }
}
