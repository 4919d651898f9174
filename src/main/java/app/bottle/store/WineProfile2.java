package app.bottle.store;

public class WineProfile2 {

	public int profileId;						//ID
	public String property;
	public String appellation;					//AOC
	public int vintage;							//ヴィンテージ
	public String profileName;					//ワインのプロフィール名


	/**
	 * List adapters that call toString show profileName, which may be null.
	 */
	@Override
	public String toString(){

		return profileName;
	}
}
