package app.bottle.store;

import java.util.Date;

/**
 * One row of the Bottle table as read by BottleDao.readBottle. Status and exit and prepared dates
 * are not kept.
 */
public class BottleRecord {
    public int idProfile;
    public String uid;
    public int newLabelling;
    public float volume;
    public String attributes;
    public Date dateCreated;
    public Date dateUpdated;
}
