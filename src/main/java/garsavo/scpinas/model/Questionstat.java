/*
 * A question with an id and a description, plus the response chosen for it. The two-argument
 * constructor leaves response null, and setResponse records or replaces the answer later.
 */
package garsavo.scpinas.model;

public class Questionstat {

    public int id;
    public String descrip;
    public Response response;

    public Questionstat(int id, String descrip) {
        this(id, descrip, null);
    }

    public Questionstat(int id, String descrip, Response response) {
        this.id = id;
        this.descrip = descrip;
        this.response = response;
    }

    public int getID() {
        return this.id;
    }

    public String getDescrip() {
        return this.descrip;
    }

    public Response getResponse() {
        return this.response;
    }

    public void setResponse(Response response) {
        this.response = response;
    }
}
