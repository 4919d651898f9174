/*
 * Reads and writes rows of the WineProfile table through a writable database from
 * WineDatabaseHelper, which open must set before any query runs. Lookups go by profileName,
 * updates by id_profile, and inserts read the new row back by id. Every read maps a cursor row
 * through readWineProfile by column position.
 */
package app.bottle.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class WineProfileDao {
	/**
	 * Null until open is called; all query methods use it directly.
	 */
	public SQLiteDatabase database;
	public WineDatabaseHelper helper;

	public WineProfileDao(Context context) {
		helper = new WineDatabaseHelper(context);
	}

	/**
	 * Fills profileId, property, appellation, vintage and profileName from column indexes 1, 2, 4,
	 * 5 and 10, so it depends on the table's column order. The cursor must already sit on a row,
	 * because reading from an empty cursor throws.
	 */
	public final WineProfileRecord readWineProfile(Cursor cursor){
		
		WineProfileRecord wineProfile = new WineProfileRecord();
		cursor.getLong(0);
		wineProfile.profileId = cursor.getInt(1);
		wineProfile.property = cursor.getString(2);
		cursor.getString(3);
		wineProfile.appellation = cursor.getString(4);
		wineProfile.vintage = cursor.getInt(5);
		cursor.getString(6);
		cursor.getString(7);
		cursor.getFloat(8);
		cursor.getString(9);
		wineProfile.profileName = cursor.getString(10);
		
		return wineProfile;
		
	}
	
	public void open() {
		database = helper.getWritableDatabase();
	}

	/**
	 * Returns null when no profile has this name; otherwise it returns the last matching row read.
	 */
	public WineProfileRecord findWineProfileByName(String profileName) {
		Cursor cursor = database.query("WineProfile", null, "profileName = ?", new String[] { profileName }, null, null, null);
		cursor.moveToFirst();
		WineProfileRecord wineProfile = null;
		while (!cursor.isAfterLast()) {

			wineProfile = readWineProfile(cursor);

			cursor.moveToNext();
		}
		cursor.close();
		return wineProfile;
	}

	/**
	 * Writes every listed column on the rows whose id_profile equals idProfile and returns
	 * nothing, so callers that need the stored values must look the profile up again.
	 */
	public void updateWineProfile(int idProfile, String property, String name, String appellation, int vintage, String cru, String parcel, float degree, String color, String profileName){
		
		ContentValues values = new ContentValues();
 
		values.put("property", property);
		values.put("name", name);
		values.put("appellation", appellation);
		values.put("vintage", vintage);
		values.put("cru", cru);
		values.put("parcel", parcel);
		values.put("degree", degree);
		values.put("color", color);
		values.put("profileName", profileName);
		
		long rowCount = database.update("WineProfile", values , "id_profile = "+idProfile, null);

		Cursor cursor = database.query("WineProfile", null, "id = " + rowCount, null, null, null, null);
		cursor.close();

	}
	

	public WineProfileRecord insertWineProfile(int idProfile, String property, String name, String appellation, int vintage, String cru, String parcel, float degree, String color, String profileName){
		
		ContentValues values = new ContentValues();
		
		// Unlike updateWineProfile, the insert also sets id_profile, taken from the argument.
		values.put("id_profile", idProfile);
		values.put("property", property);
		values.put("name", name);
		values.put("appellation", appellation);
		values.put("vintage", vintage);
		values.put("cru", cru);
		values.put("parcel", parcel);
		values.put("degree", degree);
		values.put("color", color);
		values.put("profileName", profileName);

		// The new row is read back by id, using the row id that insert returns. A failed insert
		// returns -1 and leaves an empty cursor, so readWineProfile throws after the cursor is
		// closed.
		long idPrimary = database.insert("WineProfile", null, values);
		Cursor cursor = database.query("WineProfile", null, "id = " + idPrimary, null, null, null, null);
		cursor.moveToFirst();
		try {
			return readWineProfile(cursor);
		} finally {
			cursor.close();
		}
		
	}
}
