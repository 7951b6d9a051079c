/*
 * Holds one attendee's record within an attendance session, linked by attendanceID. It keeps photo
 * and signature bytes, the Person, participant type, age group, and lists of person
 * characteristics and question responses, each list kept to one entry per id. Image bytes can be
 * read back as Bitmaps or Base64 text, and toJson builds the upload payload from all of this. Some
 * accessors create the Person on demand through person(), while others read the field directly and
 * need it set first.
 */
package garsavo.scpinas.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Attendee {
	private int id=0;
	private int attendanceID=0;
	/**
	 * 0 means no age was recorded; toJson omits age_attended unless it is positive.
	 */
	private int ageAttended=0;
	private String code="";
	private String datetime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	private String timestamp=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	private String remarks="";
	private Double lat=null;
	private Double lng=null;
	private byte[] photo=null;
	private byte[] signature=null;
	private Person person=null;
	private ParticipType participType=null;
	private AgeGroup ageGroup=null;
	private List<Personchar> personchars=new ArrayList<Personchar>();
	private List<Questionstat> questionstats=new ArrayList<Questionstat>();
	
	public Attendee(int attendanceID) {
		setAttendanceID(attendanceID);
	}
	
	public Attendee(int id, int attendanceID) {
		setID(id);
		setAttendanceID(attendanceID);
	}
	
	public List<Questionstat> getQuestionstats() {return this.questionstats;}
    public void setQuestionstats(List<Questionstat> questionstats) { this.questionstats=questionstats; }
	
	public String getCode() {return this.code;}
	public void setCode(String code) {this.code=code;}
	public String getRemarks() {return this.remarks;}
	public void setRemarks(String remarks) {this.remarks=remarks;}
    /**
     * Skips null entries, ids below 1 and null responses. An existing entry with the same id is
     * removed first, so the new one replaces it and moves to the end of the list.
     */
    public void addQuestionstat(Questionstat questionstat) {
        if (questionstat==null || questionstat.getID()<1 || questionstat.getResponse()==null) return;
        this.removeQuestionstat(questionstat.getID());
        this.questionstats.add(questionstat);
    }
	public boolean personCharExists(int personCharID) {
	    boolean isExist=false;
        for (Personchar p: personchars) {
            if (p.getID()==personCharID) {
                isExist=true;
                break;
            }
        }
        return isExist;
	}
	    
    public boolean questionstatExists(int objID) {
        boolean isExist=false;
        for (Questionstat q: questionstats) {
            if (q.getID()==objID) {
                isExist=true;
                break;
            }
        }
        return isExist;
    }
    
    public Questionstat getQuestionstatByID(int objID) {
        for (Questionstat q: questionstats) {
            if (q.getID()==objID) return q;
        }
        return null;
    }
    
    
    /**
     * The break comes right after remove; continuing the for-each over the changed list would
     * throw ConcurrentModificationException. Only the first match is removed.
     */
    public void removeQuestionstat(int objID) {
        for (Questionstat q: questionstats) {
            if (q.getID()==objID) {
                questionstats.remove(q);
            	break;
            }
        }
    }
	
	/**
	 * Deduplicates by id: if a characteristic with the same id exists, the new one is dropped and
	 * the old one kept.
	 */
	public void addPersonChar(Personchar personChar) {
	    if (!personCharExists(personChar.getID()))
	        this.personchars.add(personChar);
	}
	
	public void setPersonchars(List<Personchar> pers) { this.personchars=pers; }
	public List<Personchar> getPersonChars() {return this.personchars;}
	/**
	 * The entry is removed from this attendee's list and also from the Person. getPerson() does
	 * not create a Person, so one must be set before calling this.
	 */
	public void removePersonChar(int personCharID) {
	    for (Personchar p: personchars) {
	        if (p.getID()==personCharID) {
	            personchars.remove(p);
	            break;
	        }
	    }
	    this.getPerson().removePersonChar(personCharID);
	}
	
	/**
	 * Creates an empty Person on first use, so getName, getSex and getProvince never see null.
	 * getPersonID, getMuncity and toJson read the field directly instead.
	 */
	public Person person() {
	    if (person==null) person=new Person();
	    return this.person;
	}
	public void setPerson(Person person) {
	    this.person=person;
	}
	public Person getPerson() {
	    return this.person;
	}
	public int getPersonID() {
	    return this.person.getID();
	}
	
	public int getAttendanceID() {
		return this.attendanceID;
	}
	
	public Province getProvince() {
	    return person().getProvince();
	}
	
	public Muncity getMuncity() {
	    return person.getMuncity();
	}
	
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String t) {
		this.timestamp=t;
	}
	
	public void setAttendanceID(int attendanceID) {
		this.attendanceID=attendanceID;
	}
	
	public AgeGroup getAgeGroup() {return this.ageGroup;}
    
    public int getID() {
        return this.id;
    }
    
    public ParticipType getParticipType() {
        return this.participType;
    }
    
    public Double getLat() {
        return this.lat;
    }
    
    public Double getLng() {
        return this.lng;
    }
    
    public String getDatetime() {
        return this.datetime;
    }
    
    public byte[] getPhoto() {
        return this.photo;
    }
    public byte[] getSignature() {
        return this.signature;
    }
    /**
     * Returns null for a null or empty array; BitmapFactory.decodeByteArray also returns null for
     * bytes it cannot decode.
     */
    public Bitmap getSignatureBitmap() {
    	Bitmap bitmap=null;
    	if (this.signature != null && this.signature.length > 0) {
    		bitmap=BitmapFactory.decodeByteArray(this.signature, 0, signature.length);
    	}
    	return bitmap;
    }
    
    public String getName() {
        return person().getName();
    }
    
    public Bitmap getPhotoBitmap() {
    	Bitmap bitmap=null;
    	if (this.photo != null && this.photo.length > 0) {
    		bitmap=BitmapFactory.decodeByteArray(this.photo, 0, photo.length);
    	}
    	return bitmap;
    }
    
    /**
     * NO_WRAP gives one line with no line breaks. Null photo gives null, while an empty array
     * encodes to an empty string.
     */
    public String getPhotoEncoded() {
        String encodedStr=null;
        if (photo != null) {
            encodedStr=Base64.encodeToString(this.photo, Base64.NO_WRAP);
        }
        return encodedStr;		
    }
    
    public String getSignatureEncoded() {
        String encodedStr=null;
        if (signature != null) {
            encodedStr=Base64.encodeToString(this.signature, Base64.NO_WRAP);
        }
        return encodedStr;		
    }
    
    public String getSex() {
        return person().getSex();
    }
    
    public void setAgeGroup(AgeGroup ageGroup) {
        this.ageGroup=(ageGroup==null) ? new AgeGroup() : ageGroup;
    }
    public int getAgeAttended() {return this.ageAttended;}
    public void setAgeAttended(int ageAttended) {this.ageAttended=ageAttended;}
    public void setID(int id) {
        this.id=id;
    }
    public void setPhoto(byte[] photo) {
        this.photo=photo;
    }
    public void setLatLng(Double lat, Double lng) {
        this.lat=lat;
        this.lng=lng;
    }
    public void setParticipType(ParticipType ptype) {
        // A null type is replaced with a default ParticipType(1, "BenReg"), so getParticipType()
        // is non-null after this setter runs.
        this.participType=(ptype==null) ? new ParticipType(1,"BenReg") : ptype;
    }
    public void setDatetime(String dt) {
        this.datetime=dt;
    }
    
    public void setSignature(byte[] img) {
        this.signature=img;
    }
    
    @Override
    public String toString() {
        return this.getName();
    }
    
    /**
     * org.json's put with a null value removes the key, so participtype_id, agegroup_id, lat, lng,
     * age_attended, photo and signature are left out when unset. person must be non-null here,
     * because person.toJson() is called directly.
     */
    public JSONObject toJson() throws JSONException {
    	JSONObject obj=new JSONObject();
    	obj.put("profile", person.toJson());
        obj.put("participtype_id", (participType != null) ? participType.getID() : null);
        obj.put("agegroup_id", (ageGroup != null) ? ageGroup.getID() : null);
        obj.put("datetime_attended", datetime);
        obj.put("lat", lat);
        obj.put("lng", lng);
        obj.put("age_attended", (ageAttended>0) ? ageAttended : null);
		obj.put("photo", getPhotoEncoded());
		obj.put("signature", getSignatureEncoded());
        
		JSONArray jsonPersonChars=new JSONArray();
        for (Personchar pc: personchars) {
        	jsonPersonChars.put(pc.toJson());
        }
        obj.put("personchars", jsonPersonChars);
        obj.put("remarks", remarks);
    	return (obj);
    }

}
