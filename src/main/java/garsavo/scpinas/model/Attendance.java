/*
 * Models an attendance session: its description, venue, facilitator, date, letter range for
 * attendee surnames, coordinates, location, upload status and a list of JPEG photo bytes.
 * getContentValues flattens it into a ContentValues row, with location objects reduced to ids.
 * Gson drives toJson, fromJson and duplicate, which copies the whole object through JSON and then
 * resets identity fields. generateCode produces the random code that a new or duplicated session
 * gets.
 */
package garsavo.scpinas.model;

import android.content.ContentValues;
import android.graphics.Bitmap;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Attendance {
	private int id=0;
	private String descrip="";
	private String venue="";
	private String facilitator="";
	private String code="";
	private String date=new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	private String timestamp=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	private String letterStart="A";
	private String letterEnd="Z";
	private Double lat=null;
	private Double lng=null;
	private String remarks="";
	private String uploadedOn=null;
	private String uploadedBy=null;
	private Event event=new Event();
	private Province province=null;
	private Muncity muncity=null;
	private Brgy brgy=null;
	/**
	 * The list starts empty; setPhotos swaps in the caller's list by reference, so later addPhoto
	 * calls add to that same list.
	 */
	private List<AttendancePhoto> photos=new ArrayList<AttendancePhoto>();
	
	/**
	 * Only this constructor generates a code; the four-argument one below leaves code as the empty
	 * string.
	 */
	public Attendance() {
		this.code=generateCode();
		this.event=new Event();
	}

    public Attendance(int id, String date, String descrip, String timestamp) {
        this.id=id;
        this.date=date;
        this.descrip=descrip;
        this.timestamp=timestamp;
    }
    
    public List<AttendancePhoto> getPhotos() {
    	return this.photos;
    }
    
    public void setPhotos(List<AttendancePhoto> p) {this.photos=p;}
    
    public void addPhoto(AttendancePhoto photo) {
    	this.photos.add(photo);
    }
    
    public void addPhoto(byte[] photo) {
    	addPhoto(new AttendancePhoto(photo));
    }
    
    /**
     * Compressed as JPEG at quality 100 before storing; a null bitmap is ignored and adds nothing.
     */
    public void addPhoto(Bitmap bitmap) {
		// convert bitmap to bytearray
		if (bitmap==null) return;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		byte[] buffer=stream.toByteArray();

		// set photo byte array
		addPhoto(buffer);
    }
    
    public String getFacilitator() {
    	return this.facilitator;
    }
    public void setFacilitator(String facilitator) {
    	this.facilitator=facilitator;
    }
    public String getRemarks() {
    	return this.remarks;
    }
    public void setRemarks(String remarks) {
    	this.remarks=remarks;
    }
    
    public void updateTimestamp() {
        timestamp=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
    
    /**
     * Stamps the current device time as uploadedOn in "yyyy-MM-dd HH:mm:ss".
     */
    public void setUploaded(String uploadedBy) {
    	String uploadDate=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    	setUploaded(uploadedBy, uploadDate);
    }
    
    public void setUploaded(String uploadedBy, String uploadedOn) {
    	this.uploadedBy=uploadedBy;
    	this.uploadedOn=uploadedOn;
    }
    
    public String getVenue() {
    	return this.venue;
    }
    public void setVenue(String v) {this.venue=v;}
    public void setLat(Double v) {this.lat=v;}
    public void setLng(Double v) {this.lng=v;}
    public void setUploadedOn(String v) {
    	this.uploadedOn=v;
    }
    public void setUploadedBy(String v) {
    	this.uploadedBy=v;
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
    	setUploaded(null, null);
    }
    
    public String getLetterStart() {
        return letterStart;
    }
    
    /**
     * Compares the uppercased initial against the uppercased first letters of the range,
     * inclusive. Example with letterStart "A" and letterEnd "M": 'g' becomes 'G', which is within
     * A..M, so true; 's' becomes 'S', which is above 'M', so false.
     */
    public boolean validateAttendeeName(char initial) {
    	initial=Character.toUpperCase(initial);
    	char start=letterStart.toUpperCase().charAt(0);
    	char end=letterEnd.toUpperCase().charAt(0);
    	return (initial>=start && initial<=end);
    }
    
    /**
     * Only the first character counts; an empty name makes charAt(0) throw
     * StringIndexOutOfBoundsException.
     */
    public boolean validateAttendeeName(String last_name) {
    	return this.validateAttendeeName(last_name.toUpperCase().charAt(0));
    }
    
    /**
     * Null or blank input falls back to "A". Start is stored uppercased, but setLetterEnd stores
     * its value as given; validateAttendeeName uppercases both ends, so the comparison works
     * either way.
     */
    public void setLetterStart(String letterStart) {
    	if (letterStart==null || letterStart.trim().isEmpty()) letterStart="A";
        this.letterStart=letterStart.toUpperCase();
    }
    
    public String getLetterEnd() {
        return letterEnd;
    }
    
    public void setLetterEnd(String letterEnd) {
    	if (letterEnd==null || letterEnd.trim().isEmpty()) letterEnd="Z";
        this.letterEnd=letterEnd;
    }
	
    public String getUploadedOn() {
        return uploadedOn;
    }
    public String getUploadedBy() {
        return uploadedBy;
    }
	public int getID() {
		return id;
	}
	
	
	/**
	 * Unlike Activity.isPosted, only uploadedOn is checked, so a record with uploadedOn set and
	 * uploadedBy null still counts as uploaded.
	 */
	public boolean isUploaded() {
		return (uploadedOn != null);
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
        this.event=(event==null) ? new Event() : event;
    }
    
    @Override
    public String toString() {
        return descrip;
    }
    
    /**
     * Province, municipality and barangay are stored as their ids, or 0 when unset. id, timestamp,
     * upload fields and photos are not included. lat and lng may be null and are put as null.
     */
    public ContentValues getContentValues() {
        ContentValues valCV=new ContentValues();
        valCV.put("descrip", this.getDescrip());
        valCV.put("venue", venue);
        valCV.put("facilitator", facilitator);
        valCV.put("remarks", remarks);
        valCV.put("code", code);
        valCV.put("date", date);
        valCV.put("letter_start", letterStart);
        valCV.put("letter_end", letterEnd);
        valCV.put("lat", this.getLat());
        valCV.put("lng", this.getLng());
        valCV.put("province_id", (this.getProvince() != null) ? this.getProvince().getID() : 0);
        valCV.put("muncity_id", (this.getMuncity() != null) ? this.getMuncity().getID() : 0);
        valCV.put("brgy_id", (this.getBrgy() != null) ? this.getBrgy().getID() : 0);
	    // The event_id key is left out entirely unless the event has a positive id, so an unsaved
	    // event adds no column value.
	    if (event != null && event.getID()>0)
	        valCV.put("event_id", this.getEvent().getID());
        return valCV;
    }
    
	public String toJson() {
		return new Gson().toJson(this);
	}
	
	/**
	 * Gson serialises this object and reads it back, which copies photos, venue, facilitator,
	 * letters, coordinates and upload fields. Identity fields are then reset: id 0, a fresh code,
	 * today's date and timestamp, and descrip with " (yyyy-MM-dd)" appended, e.g. "Outreach"
	 * becomes "Outreach (<today>)". Remarks are cleared.
	 */
	public Attendance duplicate() {
		Gson gson=new Gson();
		String jsonString=gson.toJson(this);
    	String date=new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    	String datetime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    	
		Attendance duplicate=gson.fromJson(jsonString, Attendance.class);
		duplicate.setID(0);
		duplicate.setCode(generateCode());
		// Event and location fields are set back to this object's own instances, so the copy
		// shares them by reference instead of keeping Gson's deserialised copies.
		duplicate.setEvent(event);
		duplicate.setDate(date);
		duplicate.setTimestamp(datetime);
		duplicate.setDescrip(descrip.trim()+" ("+date+")");
		duplicate.setProvince(province);
		duplicate.setMuncity(muncity);
		duplicate.setBrgy(brgy);
        duplicate.setRemarks("");
		return duplicate;
	}
	
	public static Attendance fromJson(String jsonRep) {
		return new Gson().fromJson(jsonRep, Attendance.class);
	}
	
	/**
	 * Picks random characters from 0-9, A-Z plus the 17 digits of the current "yyyyMMddHHmmssSSS"
	 * time, which makes digits more likely. It then appends "-" and that same timestamp.
	 */
	public static String generateCode() {
		final String timestamp=new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
		final String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"+timestamp;
		int len=16;
		SecureRandom rnd = new SecureRandom();
		StringBuilder sb = new StringBuilder(len);
		// The loop runs from 0 through len inclusive, so 17 characters are drawn; the whole code
		// is 17 + 1 + 17 = 35 characters.
		for( int i = 0; i <= len; i++ )
		    sb.append( alphabet.charAt( rnd.nextInt(alphabet.length()) ) );
		return sb.toString()+"-"+timestamp;
	}
	
}
