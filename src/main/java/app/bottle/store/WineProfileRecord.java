/*
 * Holds the summary fields of one wine profile. toString returns only profileName, so that is the
 * text a list shows for it.
 */
package app.bottle.store;

public class WineProfileRecord {

	public int profileId;						//ID
	public String property;
	public String appellation;					//AOC
	public int vintage;							//vintage
	public String profileName;					//name of the wine profile


	/**
	 * List adapters that call toString show profileName, which may be null.
	 */
	@Override
	public String toString(){

		return profileName;
	}
}
