package app.bottle.store;

import java.util.Date;

/**
 * One row of the Bottle table as read by BottleDao.readBottle (new_labelling, date_created and
 * date_updated are not kept).
 */
public class BottleRecord {
    public int idProfile;
    public String uid;
    public int status;
    public float volume;
    public String attributes;
    public Date exitAt;
    public Date preparedAt;
}
