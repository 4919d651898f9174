package app.bottle.store;

import java.util.Date;

/**
 * One row of the Bottle table as read by BottleDao.readBottle: newLabelling holds the status,
 * dateCreated the exit date and dateUpdated the prepared date.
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
