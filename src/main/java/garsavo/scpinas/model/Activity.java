/*
 * Holds one activity's data: date, description, venue, code, a start and end letter, coordinates,
 * posting status, an event and a province/municipality/barangay location. Nearly every member is a
 * plain getter or setter over public fields, so callers can also write the fields directly. Date
 * and timestamp default to the device clock at construction. toJson turns a subset of the fields
 * into a JSONObject, and isPosted reads the two posting fields that setPosted and setUnPosted
 * write together.
 */
package garsavo.scpinas.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity implements Serializable {
	public int id=0;
	public String descrip="";
	public String venue="";
	public String code="";
	/**
	 * Both defaults come from the device clock when the object is built, as "yyyy-MM-dd" and
	 * "yyyy-MM-dd HH:mm:ss"; the four-argument constructor then overwrites date and timestamp with
	 * the values passed in.
	 */
	public String date=new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	public String timestamp=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	/**
	 * The default range "A" to "Z" covers the whole alphabet; the setters below store any string
	 * as given, with no trimming or case change.
	 */
	public String letterStart="A";
	public String letterEnd="Z";
	public Double lat=null;
	public Double lng=null;
	public String postedOn=null;
	public String postedBy=null;
	public Event event=new Event();
	private Province province=null;
	public Muncity muncity=null;
	public Brgy brgy=null;
	
    public Activity() {}
    public Activity(int id, String date, String descrip, String timestamp) {
        this.id=id;
        this.date=date;
        this.descrip=descrip;
        this.timestamp=timestamp;
    }
    
    public void updateTimestamp() {
        timestamp=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
    
    public void setPosted(String postedBy, String postedOn) {
    	this.postedBy=postedBy;
    	this.postedOn=postedOn;
    }
    
    public String getVenue() {
    	return this.venue;
    }
    
    public void setVenue(String venue) {
    	this.venue=venue;
    }
    
    public Province getProvince() {
        return this.province;
    }
    public void setProvince(Province province) {
        this.province=province;
    }
    public Muncity getMuncity() {
        return this.muncity;
    }
    public void setMuncity(Muncity m) {
        this.muncity=m;
    }
    public Brgy getBrgy() {
        return this.brgy;
    }
    public void setBrgy(Brgy b) {
        this.brgy=b;
    }
    
    public Double getLat() {
    	return this.lat;
    }
    
    public Double getLng() {
    	return this.lng;
    }
    
    public void setLatLng(Double lat, Double lng) {
    	this.lat=lat;
    	this.lng=lng;
    }
    
    public String getCode() {
    	return this.code;
    }
    
    public void setCode(String code) {
    	this.code=code;
    }
    
    public void setUnPosted() {
    	setPosted(null, null);
    }
    
    public String getLetterStart() {
        return letterStart;
    }
    
    public void setLetterStart(String letterStart) {
        this.letterStart=letterStart;
    }
    
    public String getLetterEnd() {
        return letterEnd;
    }
    
    public void setLetterEnd(String letterEnd) {
        this.letterEnd=letterEnd;
    }
	
    public String getPostedOn() {
        return postedOn;
    }
    public String getPostedBy() {
        return postedBy;
    }
	public int getID() {
		return id;
	}
	
	
	/**
	 * Both posting fields must be non-null and non-empty; setting only one of them, or an empty
	 * string, still counts as not posted, and setUnPosted nulls both so this returns false.
	 */
	public boolean isPosted() {
		return (postedBy != null && !postedBy.isEmpty() && postedOn != null && !postedOn.isEmpty());
	}
	
	public String getDate() {
		return this.date;
	}
	public String getDescrip() {
		return this.descrip;
	}
	
	public Event getEvent() {
	    return this.event;
	}
	
    public String getTimestamp() {
        return timestamp;
    }
    public void setID(int id) {
        this.id=id;
    }
    
    public void setDate(String date) {
    	this.date=date;
    }
	
    public void setDescrip(String descrip) {
        this.descrip=descrip;
    }
    
    public void setTimestamp(String timestamp) {
    	this.timestamp=timestamp;
    }
    
    public void setEvent(Event event) {
        // A null argument is swapped for an empty Event, so getEvent() stays non-null after this
        // call and toJson can call getEvent().getID() without a null check.
        this.event=(event==null) ? new Event() : event;
    }
    
    @Override
    public String toString() {
        return descrip;
    }
    
    /**
     * Only date, event id, code, descrip and the two letters are written; id, venue, coordinates,
     * location and posting fields are left out. If any put throws JSONException the method returns
     * null rather than a partial object, so callers must check for null.
     */
    public JSONObject toJson() {
    	JSONObject obj=new JSONObject();
    	try {
    		obj.put("date", this.date);
    		obj.put("event_id", this.getEvent().getID());
    		obj.put("code", code);
    		obj.put("descrip", descrip);
    		obj.put("letter_start", letterStart);
    		obj.put("letter_end", letterEnd);
    		return (obj);
    	} catch(JSONException e) {
    		return null;
    	}
    }
}
