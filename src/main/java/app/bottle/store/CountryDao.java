/*
 * Looks up country names in per-language SQLite country tables; open must run first because every
 * query uses the database field it sets.
 */
package app.bottle.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class CountryDao {

	public SQLiteDatabase database;
	public WineDatabaseHelper helper;

	public CountryDao(Context context) {

		helper = new WineDatabaseHelper(context);
	}

	public void open() {
		database = helper.getWritableDatabase();
	}

	/**
	 * Each row becomes the name plus the upper-cased iso in brackets, so France with fr gives
	 * France [FR]; an empty table gives an empty list.
	 */
	public ArrayList<String> listCountries(String countryTable) {

		StringBuilder sQuery = new StringBuilder();

		sQuery.append("SELECT");
		sQuery.append(" name, iso");
		sQuery.append(" FROM ");
		sQuery.append(countryTable);

		Cursor cursor = database.rawQuery(sQuery.toString(), null);


		ArrayList<String> countries = new ArrayList<String>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {

			countries.add(cursor.getString(0) + " [" + cursor.getString(1).toUpperCase() + "]");

			cursor.moveToNext();
		}
		cursor.close();

		return countries;
	}

	/**
	 * iso is matched with LIKE, which ignores ASCII case in SQLite; with several matches the last
	 * row wins, and with none it returns an empty string.
	 */
	public String findCountryName(String countryTable, String iso) {

		StringBuilder sQuery = new StringBuilder();

		sQuery.append("SELECT");
		sQuery.append(" name");
		sQuery.append(" FROM ");
		sQuery.append(countryTable);
		sQuery.append(" WHERE iso LIKE ?");

		Cursor cursor = database.rawQuery(sQuery.toString(), new String[] { iso });


		String country = "";
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {

			country = cursor.getString(0);

			cursor.moveToNext();
		}
		cursor.close();

		return country;
	}

	/**
	 * Languages other than fr, in any case, use the English table; it returns null when nothing
	 * matches, else the last match with its name taken from column 1.
	 */
	public Country findCountry(String language, String iso){

		String table = null;

		if (language.equalsIgnoreCase("fr")) {

			table = "country_fr";

		} else {

			table = "country_en";
		}

		Cursor cursor = database.query(table, null, "iso LIKE ?", new String[] { iso }, null, null, null);
		cursor.moveToFirst();
		Country country = null;
		while (!cursor.isAfterLast()) {

			country = new Country();

			cursor.getInt(0);
			country.name = cursor.getString(1);
			cursor.getString(2);
			cursor.getString(3);

			cursor.moveToNext();
		}
		cursor.close();
		return country;
	}
}
