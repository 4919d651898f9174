/*
 * Reads and writes Bottle_Profile rows through a SQLiteDatabase taken from WineDatabaseHelper. A
 * caller builds the dao, calls open, runs findBottle, updateBottle or insertBottle, then calls
 * close. All three paths turn a row into a BottleProfile through readBottle, which depends on the
 * table's column order. Dates are stored as text in one pattern: formatDate writes them and
 * parseDate reads them back.
 */
package app.bottle.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds no state besides the helper and the database handle, so each caller owns its own instance
 * and its open/close cycle.
 */
public class BottleProfileDao {
	/**
	 * Public, so callers can run raw queries on it, but only after open has assigned it.
	 */
	public SQLiteDatabase database;
	public WineDatabaseHelper helper;

	public BottleProfileDao(Context context) {
		// Building the helper opens nothing; the database is only fetched in open.
		helper = new WineDatabaseHelper(context);
	}

	public void close() {
		// The database field keeps its reference after this, so call open again before reusing the
		// dao.
		helper.close();
	}

	/**
	 * A null date throws, and the catch passes it on unchanged. Example: 2015-06-30 14:05:00 in
	 * the default time zone.
	 */
	public static String formatDate(Date date) {
        // A fresh formatter per call, because SimpleDateFormat is not safe to share between
        // threads.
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
		// The format is lenient by default, so 2015-13-01 00:00:00 rolls over to January 2016
		// instead of failing.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Preset to now, so a failed parse returns the time of the call; for example, 2015-06-30
		// without a time part fails at the hour field and yields now.
		date = new Date();
		
		try{
			date = sdf.parse(dateString);
			
		} catch (ParseException e) {
			
			// The failure is only logged and never rethrown, so callers cannot tell a fallback
			// date from a stored one.
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Columns are read by position, so the Bottle_Profile column order must match these indexes
	 * exactly. Adding or moving a column shifts every field after it. The cursor must already be
	 * on a row.
	 */
	public final BottleProfile readBottle(Cursor cursor){
		
		BottleProfile bottle = new BottleProfile();
			
			// The value at position 0 is read and dropped; mapped fields start at position 1.
			cursor.getInt(0);
			// The profile id comes from position 1, which is the value findBottle and updateBottle
			// match on.
			bottle.id = cursor.getInt(1);
			bottle.producerId = cursor.getInt(2);
			bottle.appellation = cursor.getString(3);
			bottle.region = cursor.getString(4);
			bottle.cru = cursor.getString(5);
			bottle.robe = cursor.getString(6);
			bottle.vintage = cursor.getInt(7);
			bottle.name = cursor.getString(8);
			bottle.parcel = cursor.getString(9);
			bottle.alcohol = cursor.getFloat(10);
			// Position 11 is read and dropped, so alcohol at 10 and labelImage at 12 sit on either
			// side of it.
			cursor.getString(11);
			bottle.labelImage = cursor.getString(12);
			bottle.secondLabelImage = cursor.getString(13);
			bottle.type = cursor.getString(14);
			bottle.websiteUrl = cursor.getString(15);
			bottle.wineSheetFile = cursor.getString(16);
			bottle.officialDocsFile = cursor.getString(17);
			bottle.pairingHtml = cursor.getString(18);
			bottle.moreInfoHtml = cursor.getString(19);
			// Position 20 is read and dropped between moreInfoHtml and trackingStatus.
			cursor.getInt(20);
			bottle.trackingStatus = cursor.getInt(21);
			// Both date columns go through parseDate, so a null or malformed value becomes the
			// current time rather than an error.
			parseDate(cursor.getString(22));
			bottle.dateUpdated = parseDate(cursor.getString(23));
			bottle.mapImage1 = cursor.getString(24);
			bottle.mapImage2 = cursor.getString(25);
			bottle.mapImage3 = cursor.getString(26);
			bottle.mapImage4 = cursor.getString(27);
			bottle.mapImage5 = cursor.getString(28);
			bottle.vineyardUrl = cursor.getString(29);
			bottle.historyHtml = cursor.getString(30);
			bottle.vineHtml = cursor.getString(31);
			bottle.winemakingHtml = cursor.getString(32);
			
			// The cursor is left on the same row; moving it is the caller's job.
			return bottle;

	}
	
	/**
	 * Must run before any query or write; database stays null until then.
	 */
	public void open() {
		database = helper.getWritableDatabase();
	}

	/**
	 * If several rows share the id, the last one wins; returns null when none match.
	 */
	public BottleProfile findBottle(int idProfile) {
		// Null columns selects every column, which readBottle's positional reads depend on.
		Cursor cursor = database.query("Bottle_Profile", null, "id = ?", new String[] { String.valueOf(idProfile)}, null, null, null);
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and null is returned.
		cursor.moveToFirst();
		BottleProfile bottle = null;
		while (!cursor.isAfterLast()) {

			bottle = readBottle(cursor);

			cursor.moveToNext();
		}
		cursor.close();
		return bottle;
	}
	
	/**
	 * Rows are matched on id, and id is not in values, so the row keeps its id. Both dates must be
	 * non-null because formatDate is applied to them.
	 */
	public BottleProfile updateBottle(int idProfile, int idProducer, String appellation, String region, String cru, String robe, int vintage, String name, String parcel, float degree,
			String lot, String imageLabel, String imageBottle, String authType, String url, String pdf, String carto1, String carto2, String carto3, String carto4,
			String carto5, String officialDocs, String foodPairing, String moreInfo, String website, String history, String vine, String winemaking,
			int commentable, int traceability, Date dateCreated, Date dateUpdated){

		// Starts as an empty profile, so when no row has this id the caller gets a blank
		// BottleProfile with id 0 rather than the null findBottle returns.
		BottleProfile bottle = new BottleProfile();
		ContentValues values = new ContentValues();
		
		values.put("id_producer", idProducer);
		values.put("appellation", appellation);
		values.put("region", region);
		values.put("cru", cru);
		values.put("robe" , robe);
		values.put("vintage", vintage);
		values.put("name", name);
		values.put("parcel",parcel);
		values.put("degree", degree);
		values.put("lot", (String) null);
		values.put("image_label", imageLabel);
		values.put("image_bottle", imageBottle);
		values.put("auth_type", authType);
		values.put("url", url);
		values.put("pdf", pdf);
		values.put("carto_1", carto1);
		values.put("carto_2", carto2);
		values.put("carto_3", carto3);
		values.put("carto_4", carto4);
		values.put("carto_5", carto5);
		values.put("official_docs", officialDocs);
		values.put("food_pairing",foodPairing);
		values.put("more_info", moreInfo);
		values.put("website", website);
		values.put("history", history);
		values.put("vine", vine);
		values.put("winemaking", winemaking);
		values.put("commentable", commentable);
		values.put("traceability", traceability);
		values.put("date_created", formatDate(dateCreated));
		values.put("date_updated", formatDate(dateUpdated));

		// idProfile is an int, so the concatenated clause is always a plain number such as id =
		// 42. The returned row count is ignored, and only the reread below shows whether a row
		// matched.
		database.update("Bottle_Profile", values , "id = "+idProfile, null);

		// Rereads after the write, so the result reflects what was stored, including any column
		// the update left alone.
		Cursor cursor = database.query("Bottle_Profile", null, "id = ?", new String[] { String.valueOf(idProfile) }, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()){

			bottle = readBottle(cursor);

			cursor.moveToNext();
		}
		cursor.close();
		return bottle;
	}

	/**
	 * insert returns -1 on failure. That matches no id_primary, so readBottle then throws on the
	 * empty cursor, after the cursor is closed.
	 */
	public BottleProfile insertBottle(int id, int idProducer, String appellation, String region, String cru, String robe, int vintage, String name, String parcel, float degree,
			String lot, String imageLabel, String imageBottle, String authType, String url, String pdf, String carto1, String carto2, String carto3, String carto4,
			String carto5, String officialDocs, String foodPairing, String moreInfo, String website, String history, String vine, String winemaking,
			int commentable, int traceability, Date dateCreated, Date dateUpdated) {

		ContentValues values = new ContentValues();

		// The caller's id is stored as an ordinary value; the reread below locates the new row
		// through insert's return value instead.
		values.put("id", id);
		values.put("id_producer", idProducer);
		values.put("appellation", appellation);
		values.put("region", region);
		values.put("cru", cru);
		values.put("robe" , robe);
		values.put("vintage", vintage);
		values.put("name", name);
		values.put("parcel",parcel);
		values.put("degree", degree);
		values.put("lot", (String) null);
		values.put("image_label", imageLabel);
		values.put("image_bottle", imageBottle);
		values.put("auth_type", authType);
		values.put("url", url);
		values.put("pdf", pdf);
		values.put("carto_1", carto1);
		values.put("carto_2", carto2);
		values.put("carto_3", carto3);
		values.put("carto_4", carto4);
		values.put("carto_5", carto5);
		values.put("official_docs", officialDocs);
		values.put("food_pairing",foodPairing);
		values.put("more_info", moreInfo);
		values.put("website", website);
		values.put("history", history);
		values.put("vine", vine);
		values.put("winemaking", winemaking);
		values.put("commentable", commentable);
		values.put("traceability", traceability);
		values.put("date_created", formatDate(dateCreated));
		values.put("date_updated", formatDate(dateUpdated));

		// Returns the new row's rowid, or -1 when the insert fails.
		long idPrimary = database.insert("Bottle_Profile", null, values);

		// The reread relies on id_primary equalling the rowid that insert returned.
		Cursor cursor = database.query("Bottle_Profile", null, "id_primary = " + idPrimary, null, null, null, null);
		cursor.moveToFirst();
		// The finally block closes the cursor even when readBottle throws on an empty result.
		try {
			return readBottle(cursor);
		} finally {
			cursor.close();
		}
	}

}
