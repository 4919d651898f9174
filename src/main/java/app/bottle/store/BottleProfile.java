/*
 * Plain holder for one profile row, filled field by field by readBottle. Values that readBottle
 * reads and drops by position have no field here, so adding one means changing both classes.
 */
package app.bottle.store;

import java.util.Date;

/**
 * One row of the Bottle_Profile table as read by BottleProfileDao.readBottle.
 */
public class BottleProfile {
    public int id;
    public int producerId;
    public String appellation;
    public String region;
    public String cru;
    public String robe;
    public int vintage;
    public String name;
    public String parcel;
    public float alcohol;           // degree
    public String labelImage;       // image_label
    public String secondLabelImage; // image_bottle
    public String type;             // auth_type
    public String websiteUrl;       // url
    public String wineSheetFile;    // pdf
    public String officialDocsFile; // official_docs
    public String pairingHtml;      // food_pairing
    public String moreInfoHtml;     // more_info
    public int trackingStatus;      // traceability
    public Date dateUpdated;
    public String mapImage1;        // carto_1..carto_5
    public String mapImage2;
    public String mapImage3;
    public String mapImage4;
    public String mapImage5;
    public String vineyardUrl;      // website
    public String historyHtml;      // history
    public String vineHtml;         // vine
    public String winemakingHtml;   // winemaking

    /**
     * Returns the stored Date object itself, so changing it changes this profile; it holds the
     * current time when the row's text could not be parsed.
     */
    public Date getUpdatedAt() {
        return dateUpdated;
    }
}
