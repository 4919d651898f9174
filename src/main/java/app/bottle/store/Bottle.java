/*
 * Plain data holder with public fields set directly by the reader. Nothing is checked or
 * defaulted, so a caller sees exactly what the query put into each field.
 */
package app.bottle.store;

import java.util.Date;

/**
 * One row of the cellar list: Bottle joined with Bottle_Profile and Producer, as read by
 * BottleListDao.listBottles and shown by BottleAdapter.
 */
public class Bottle {
    public String uid;
    public int producerId;
    public String producerName;   // Producer.name
    public String name;           // Bottle_Profile.name
    public String appellation;
    public String region;
    public String cru;
    public String robe;
    public int vintage;
    public String parcel;
    public float volume;
    public String imageName;      // image_label
    public Date date;             // Bottle.date_updated
}
