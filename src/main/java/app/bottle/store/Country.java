/*
 * Holds a country's display name, filled by CountryDao.findCountry.
 */
package app.bottle.store;

public class Country {
	public String name;
}
