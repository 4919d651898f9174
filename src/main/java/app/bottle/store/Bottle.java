package app.bottle.store;

import java.util.Date;

/**
 * One row of the cellar list: Bottle joined with Bottle_Profile and Producer, as read by
 * BottleListDao.listBottles and shown by BottleAdapter.
 */
public class Bottle {
    public String uid;
    public int producerId;
    public String name;           // Producer.name
    public String subtitle;       // Bottle_Profile.name
    public String designation;    // appellation
    public String description;    // region
    public String classification; // cru
    public String format;         // robe
    public int degree;            // vintage
    public String extraInfo;      // parcel
    public float volume;
    public String imageName;      // image_label
    public Date date;             // Bottle.date_updated
}
