/*
 * Plain holder pairing an event title with a calendar date.
 */
package app.bottle.store;

import java.util.Calendar;

public class Event {

	public Calendar date;
	public String title;
}
