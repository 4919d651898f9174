/*
 * Lists bottles with their profile and producer details by joining Bottle, Bottle_Profile and
 * Producer in one raw query and mapping each result row into a Bottle. Only the fields assigned on
 * each Bottle reach the caller.
 */
package app.bottle.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BottleListDao {

	public SQLiteDatabase database;
	public WineDatabaseHelper dbHelper;

	public BottleListDao(Context context) {
		dbHelper = new WineDatabaseHelper(context);
	}

	public List<Bottle> listBottles(String sort) {
		List<Bottle> bottles = new ArrayList<Bottle>();

	    String column = "Bottle.uid, Bottle.id_profile, Bottle_Profile.id_producer, Producer.name, Bottle_Profile.appellation, Bottle_Profile.region, Bottle_Profile.cru, Bottle_Profile.robe, Bottle_Profile.vintage, Bottle_Profile.name, Bottle_Profile.parcel, Bottle_Profile.degree, Bottle_Profile.lot, Bottle.volume, Bottle_Profile.image_label, Bottle_Profile.image_bottle, Bottle.date_created, Bottle.date_updated";
	    // sort is appended unchanged after ORDER BY, so callers must pass a valid ordering clause,
	    // such as a column name with optional ASC or DESC. The inner joins leave out any bottle
	    // whose profile or producer row is missing.
	    String sql = "SELECT " + column + " FROM Bottle INNER JOIN Bottle_Profile ON (Bottle.id_profile = Bottle_Profile.id) INNER JOIN Producer ON (Bottle_Profile.id_producer = Producer.id) ORDER BY " + sort;
	    Cursor cursor = database.rawQuery(sql, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Bottle bottle = new Bottle();
			
			// The indexes follow the order of the column string above, so adding or moving a
			// column there means shifting every index here.
			bottle.uid = cursor.getString(0);
			int idProfile = cursor.getInt(1);
			bottle.producerId = cursor.getInt(2);
			bottle.producerName = cursor.getString(3);
			bottle.appellation = cursor.getString(4);
			bottle.region = cursor.getString(5);
			bottle.cru = cursor.getString(6);
			bottle.robe = cursor.getString(7);
			bottle.vintage = cursor.getInt(8);
			bottle.name = cursor.getString(9);
			bottle.parcel = cursor.getString(10);
			float degree = cursor.getFloat(11);
			String lot = cursor.getString(12);
			bottle.volume = cursor.getFloat(13);
			bottle.imageName = cursor.getString(14);
			String imageBottle = cursor.getString(15);
			parseDate(cursor.getString(16));
			// The Bottle's date comes from the row's date_updated; date_created is parsed but not
			// kept.
			bottle.date = parseDate(cursor.getString(17));

			bottles.add(bottle);
			cursor.moveToNext();
		}
		cursor.close();
		return bottles;
	}

	public static Date parseDate(String strDate) {
		// This value is returned unchanged when parsing fails, so an unreadable date yields the
		// current time.
		Date theDate = new Date();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			theDate = sdf.parse(strDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return theDate;
	}

}
