package app.bottle.store;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WineProfile {
	public int idProfile;
	public String uid;
	public String producer;
	public String name;
	public double volume;
	public String appellation;
	public String cru;
	public String region;
	public String robe;
	public String vintage;
	public double degree;
	public String parcel;
	public boolean newLabelling;
	public int lot;
	public String notes = "";
	public String nose = "";
	public String palate = "";
	public String finish = "";
	public String conclusion = "";
	public String tasting = "";
	public Date dateCreated = null;
	public Date dateUpdated = null;
	public String remarks = "";
	
	public List<Event> noseNotes = new ArrayList<Event>();
	public List<Event> palateNotes = new ArrayList<Event>();
	public List<Event> finishNotes = new ArrayList<Event>();
	public List<Event> attributeNotes = new ArrayList<Event>();
	public List<Event> extraNotes = new ArrayList<Event>();

	@Override
	public String toString() {
    	String text = "";
    	
    	if (!producer.equalsIgnoreCase("") && !producer.equalsIgnoreCase("null")) text += producer + " ";
    	if (!appellation.equalsIgnoreCase("") && !appellation.equalsIgnoreCase("Aucune")) text += appellation + " ";
    	if (!region.equalsIgnoreCase("") && !region.equalsIgnoreCase("null")) text += region + " ";
    	text += name + " " + vintage;
		
		return text;
	}
}
