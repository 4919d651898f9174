/*
 * Reads and writes rows of the Producer table through a writable SQLite database obtained from
 * WineDatabaseHelper. Callers construct the DAO, call open before any query and close when done,
 * since the database field stays null until open. Every read path turns a cursor row into a
 * Producer with readProducer, which maps columns by position. Dates go in as text through
 * formatDate and come back through parseDate with the same pattern. Insert and update both write
 * the full column set and then query the row back, so the returned object reflects what the table
 * holds.
 */
package app.bottle.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ProducerDao {
	/**
	 * Null until open is called; every query method uses it directly.
	 */
	public SQLiteDatabase database;
	/**
	 * Owns the connection, so close releases it through the helper.
	 */
	public WineDatabaseHelper helper;

	public ProducerDao(Context context) {
		helper = new WineDatabaseHelper(context);
	}

	public void close() {
		helper.close();
	}
	
	/**
	 * Uses year-month-day hour:minute:second in the default time zone, the same pattern parseDate
	 * reads, so stored values round-trip between the two.
	 */
	public static String formatDate(Date date) {
        SimpleDateFormat df  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        String result = null;
        
		try {
	        result = df.format(date);
	        
		} catch (Exception e) {
			
			throw e;
		}
		return result;
    }
	
	// Falls back to the current date when the string cannot be parsed
	public static Date parseDate(String dateString) {
		Date date = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		date = new Date();
		
		try{
			date = sdf.parse(dateString);
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
	
	/**
	 * Maps one cursor row to a Producer by column index, so it relies on the Producer table's
	 * column order: index 1 is id, 2 is name, 10 and 11 are the coordinates and 18 is the update
	 * date. The caller must first place the cursor on a row, because reading from an empty cursor
	 * throws.
	 */
	public final Producer readProducer(Cursor cursor){
			
			Producer producer = new Producer();
			cursor.getInt(0);
			producer.id = cursor.getInt(1);
			producer.name = cursor.getString(2);
			producer.image1 = cursor.getString(3);
			producer.image2 = cursor.getString(4);
			producer.image3 = cursor.getString(5);
			producer.address = cursor.getString(6);
			producer.postcode = cursor.getString(7);
			producer.city = cursor.getString(8);
			producer.country = cursor.getString(9);
			producer.latitude = cursor.getFloat(10);
			producer.longitude = cursor.getFloat(11);
			producer.presentation = cursor.getString(12);
			producer.website = cursor.getString(13);
			producer.phone = cursor.getString(14);
			cursor.getInt(15);
			producer.mail = cursor.getString(16);
			parseDate(cursor.getString(17));
			// Goes through parseDate, so text that does not fit the stored pattern yields the
			// current time instead of an error.
			producer.dateUpdated = parseDate(cursor.getString(18));
			producer.image4 = cursor.getString(19);
			producer.image5 = cursor.getString(20);
			
			return producer;

	}
	
	public void open() {
		database = helper.getWritableDatabase();
	}

	/**
	 * Returns null when no row has this id; if several rows match, the last one read wins.
	 */
	public Producer findProducer(int id) {
		Cursor cursor = database.query("Producer", null, "id = ?", new String[] { String.valueOf(id)}, null, null, null);
		cursor.moveToFirst();
		Producer producer = null;
		while (!cursor.isAfterLast()) {

			producer = readProducer(cursor);

			cursor.moveToNext();
		}
		cursor.close();
		return producer;
	}

	/**
	 * Overwrites every column of the rows whose id equals the given id, writing id itself back
	 * with the same value, and then reads the row back. If no row matches, the result is the blank
	 * Producer created at the start rather than null.
	 */
	public Producer updateProducer(int id, String name, String imageProducer1, String imageProducer2, String imageProducer3, String imageProducer4, String imageProducer5, String address, String postcode, String city,
			String country, float latitude, float longitude, String presentation, String url, String phone, int phoneCode, String email, Date dateCreated, Date dateUpdated){
		
		Producer producer = new Producer();
		ContentValues values = new ContentValues();
	
		values.put("id", id);
		values.put("name", name);
		values.put("image_producer_1", imageProducer1);
		values.put("image_producer_2", imageProducer2);
		values.put("image_producer_3", imageProducer3);
		values.put("image_producer_4", imageProducer4);
		values.put("image_producer_5", imageProducer5);
		values.put("address", address);
		values.put("postcode", postcode);
		values.put("city", city);
		values.put("country", country);
		values.put("latitude", latitude);
		values.put("longitude", longitude);
		values.put("presentation", presentation);
		values.put("url", url);
		values.put("phone", phone);
		values.put("phone_code", phoneCode);
		values.put("email", email);
		// Dates are stored as text in formatDate's pattern so that readProducer can parse them
		// back.
		values.put("date_created", formatDate(dateCreated));
		values.put("date_updated", formatDate(dateUpdated));
		
		database.update("Producer", values , "id = "+id, null);

		Cursor cursor = database.query("Producer", null, "id = ?", new String[] { String.valueOf(id) }, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()){

			producer = readProducer(cursor);

			cursor.moveToNext();
		}
		cursor.close();
		return producer;

	}
	
	/**
	 * Sets date_updated for the given id to a fixed epoch-start timestamp written in the same
	 * pattern formatDate produces; the loop passes any rows the statement returns through
	 * readProducer.
	 */
	public void resetUpdateDate(int id){

		Cursor cursor = database.rawQuery("UPDATE Producer SET date_updated = '1970-01-01 00:00:00' WHERE id = "+id, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()){

			readProducer(cursor);

			cursor.moveToNext();
		}
		cursor.close();
	}



	/**
	 * insert returns -1 on failure. That matches no id_primary, so readProducer throws on the
	 * empty cursor, after the cursor is closed.
	 */
	public Producer insertProducer(int id, String name, String imageProducer1, String imageProducer2, String imageProducer3, String imageProducer4, String imageProducer5, String address, String postcode, String city,
			String country, float latitude, float longitude, String presentation, String url, String phone, int phoneCode, String email, Date dateCreated, Date dateUpdated){
		
		ContentValues values = new ContentValues();

		// Writes the same keys as updateProducer, with phoneCode stored as phone_code and url and
		// email under their own column names.
		values.put("id", id);
		values.put("name", name);
		values.put("image_producer_1", imageProducer1);
		values.put("image_producer_2", imageProducer2);
		values.put("image_producer_3", imageProducer3);
		values.put("image_producer_4", imageProducer4);
		values.put("image_producer_5", imageProducer5);
		values.put("address", address);
		values.put("postcode", postcode);
		values.put("city", city);
		values.put("country", country);
		values.put("latitude", latitude);
		values.put("longitude", longitude);
		values.put("presentation", presentation);
		values.put("url", url);
		values.put("phone", phone);
		values.put("phone_code", phoneCode);
		values.put("email", email);
		values.put("date_created", formatDate(dateCreated));
		values.put("date_updated", formatDate(dateUpdated));

		// The follow-up query matches id_primary against the row id returned here, so it finds the
		// new row only if id_primary holds that row id.
		long idPrimary = database.insert("Producer", null, values);

		Cursor cursor = database.query("Producer", null, "id_primary = " + idPrimary, null, null, null, null);
		cursor.moveToFirst();
		try {
			return readProducer(cursor);
		} finally {
			cursor.close();
		}
	}

}
