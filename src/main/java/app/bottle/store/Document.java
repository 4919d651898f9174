/*
 * Plain holder pairing a document title with its path.
 */
package app.bottle.store;

public class Document {

	public String title;
	public String path;
}
