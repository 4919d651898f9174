/*
 * Reads and writes rows of the SQLite Bottle table through a WineDatabaseHelper. open must run
 * before any query method, since database stays null until then, and close shuts the helper's
 * connection. Dates are stored as "yyyy-MM-dd HH:mm:ss" text through formatDate and read back
 * through parseDate, and every read goes through readBottle's positional column mapping.
 */
package app.bottle.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BottleDao {

	public SQLiteDatabase database;
	public WineDatabaseHelper dbHelper;

	public BottleDao(Context context) {
		dbHelper = new WineDatabaseHelper(context);
	}

	public void open() {
		// getWritableDatabase opens the database file, creating or upgrading it through the helper
		// when needed.
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Null dates are written as SQL NULL because formatDate returns null for them.
	 */
	public BottleRecord insertBottle(String uid, int idProfile, float volume, int newLabelling, int status, Date exitAt, Date preparedAt, String attributes, Date dateCreated, Date dateUpdated) {
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("id_profile", idProfile);
		values.put("volume", volume);
		values.put("new_labelling", newLabelling);
		values.put("status", status);
		values.put("exit_at", formatDate(exitAt));
		values.put("prepared_at", formatDate(preparedAt));
		values.put("attributes", attributes);
		values.put("date_created", formatDate(dateCreated));
		values.put("date_updated", formatDate(dateUpdated));

		long insertId = database.insert("Bottle", null, values);
		// Re-reads the row by id_primary so the returned record holds what was stored. insert
		// returns -1 on failure, and then no row matches and readBottle throws after the cursor is
		// closed.
		Cursor cursor = database.query("Bottle", null, "id_primary = " + insertId, null, null, null, null);
		cursor.moveToFirst();

		try {
			return readBottle(cursor);
		} finally {
			cursor.close();
		}
	}

	public BottleRecord updateBottle(String uid, int idProfile, float volume, int newLabelling, int status, Date exitAt, Date preparedAt, String attributes, Date dateUpdated) {
		ContentValues values = new ContentValues();
		values.put("id_profile", idProfile);
		values.put("volume", volume);
		values.put("new_labelling", newLabelling);
		values.put("status", status);
		values.put("exit_at", formatDate(exitAt));
		values.put("prepared_at", formatDate(preparedAt));
		values.put("attributes", attributes);
		values.put("date_updated", formatDate(dateUpdated));

		// uid serves only as the WHERE key and is not in values, so it never changes; every row
		// with that uid receives the same new values.
		database.update("Bottle", values, "uid = ?", new String[] { String.valueOf(uid) });
		Cursor cursor = database.query("Bottle", null, "uid = ?", new String[] { String.valueOf(uid) }, null, null, null);
		cursor.moveToFirst();

		BottleRecord bottle = null;
		// When several rows match, the last one read wins; when none match, the loop is skipped
		// and null is returned.
		while (!cursor.isAfterLast()) {
			bottle = readBottle(cursor);
			cursor.moveToNext();
		}
		cursor.close();
		return bottle;
	}

	public BottleRecord findBottle(String uid) {
		Cursor cursor = database.query("Bottle", null, "uid = ?", new String[] { uid }, null, null, null);
		cursor.moveToFirst();

		BottleRecord bottle = null;
		// Same rule as in updateBottle: null when no row has this uid, and the last row when
		// several do.
		while (!cursor.isAfterLast()) {
			bottle = readBottle(cursor);
			cursor.moveToNext();
		}
		cursor.close();
		return bottle;
	}

	public int countBottles() {
		// COUNT(*) always yields exactly one row, so moveToFirst and getInt(0) need no empty
		// check.
		Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM Bottle", null);
		cursor.moveToFirst();

		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	/**
	 * Reads columns by position. The Bottle table's order is id_primary, uid, volume, id_profile,
	 * new_labelling, status, date_created, date_updated, then the added exit_at, prepared_at and
	 * attributes, so status, exitAt and preparedAt come from columns 5, 8 and 9, as BottleFragment
	 * reads them; columns 4, 6 and 7 are not kept.
	 */
	public final BottleRecord readBottle(Cursor cursor) {
		BottleRecord bottle = new BottleRecord();
		
		int id = cursor.getInt(0);
		
		bottle.uid = cursor.getString(1);
		bottle.volume = cursor.getFloat(2);
		bottle.idProfile = cursor.getInt(3);
		int newLabelling = cursor.getInt(4);
		bottle.status = cursor.getInt(5);
		Date dateCreated = parseDate(cursor.getString(6));
		Date dateUpdated = parseDate(cursor.getString(7));
		bottle.exitAt = parseDate(cursor.getString(8));
		bottle.preparedAt = parseDate(cursor.getString(9));
		bottle.attributes = cursor.getString(10);

		return bottle;
	}

	public static String formatDate(Date date) {
		String theDate = null;

		if (date != null) {
			// Formats in the device's default time zone, and parseDate reads back in that same
			// zone, so a round trip keeps the same instant only while the zone is unchanged.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				theDate = sdf.format(date);
			} catch (Exception ex) {
				throw ex;
			}
		}

		return theDate;
	}

	public static Date parseDate(String strDate) {
		Date theDate;

		if (strDate != null) {
			// Pre-set to the current time: when parsing fails, the stack trace is printed and this
			// value is returned, so an unreadable date such as "abc" comes back as now instead of
			// null.
			theDate = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				theDate = sdf.parse(strDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {
			// A stored NULL column reads back as a null Date, which matches formatDate's null
			// output.
			theDate = null;
		}

		return theDate;
	}

}
