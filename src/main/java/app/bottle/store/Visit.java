/*
 * Plain holder for a visit's date, coordinates, place and tag.
 */
package app.bottle.store;

import java.util.Calendar;

public class Visit {

	public Calendar date;
	public double latitude;
	public double longitude;
	public String country;
	public String city;
	public String tag;
	
	
	
}
