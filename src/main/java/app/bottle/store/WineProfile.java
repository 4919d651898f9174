/*
 * Plain holder for one wine's descriptive and tracking data and five lists of Event references;
 * toString builds its display label.
 */
package app.bottle.store;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WineProfile {
	public int vintage;
	public String uid;
	public String name;
	public String producerName;
	public double volume;
	public String cru;
	public String robe;
	public String parcel;
	public String packaging;
	public String appellation;
	public double degree;
	public String crd;
	public boolean newLabelling;
	public int status;
	public String numBottle = "";
	public String numLot = "";
	public String numBox = "";
	public String refInt = "";
	public String gencode = "";
	public String numCaisse = "";
	public Date exitAt = null;
	public Date preparedAt = null;
	public String country = "";
	
	public List<Event> clientRefs = new ArrayList<Event>();
	public List<Event> importerRefs = new ArrayList<Event>();
	public List<Event> orderRefs = new ArrayList<Event>();
	public List<Event> caseRefs = new ArrayList<Event>();
	public List<Event> paletteRefs = new ArrayList<Event>();

	@Override
	public String toString() {
    	String text = "";
    	
    	// name, cru and parcel must be non-null. Each part is added with a trailing space only
    	// when it is non-empty and not a placeholder ("null" for name and parcel, "Aucune" for
    	// cru), while producer and appellation are always added. For example, name "N", cru
    	// "Aucune", parcel "", producer "P" and appellation "A" give "N P A".
    	if (!name.equalsIgnoreCase("") && !name.equalsIgnoreCase("null")) text += name + " ";
    	if (!cru.equalsIgnoreCase("") && !cru.equalsIgnoreCase("Aucune")) text += cru + " ";
    	if (!parcel.equalsIgnoreCase("") && !parcel.equalsIgnoreCase("null")) text += parcel + " ";
    	text += producerName + " " + appellation;
		
		return text;
	}
}
