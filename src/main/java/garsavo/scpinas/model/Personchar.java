/*
 * An id and name pair that can be stored with Java serialization or written by toJson as a JSON
 * object with keys id and name. With org.json, a null name leaves the name key out.
 */
package garsavo.scpinas.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Personchar implements Serializable {

    public int id;
    public String name;

    public Personchar(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getID() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", id);
        obj.put("name", name);
        return obj;
    }
}
