/*
 * Plain holder for one producer row, with every field public and set directly by the reader.
 * getUpdatedAt hands back the stored Date object itself rather than a copy, so changing that
 * object changes the producer.
 */
package app.bottle.store;

import java.util.Date;

/**
 * One row of the Producer table as read by ProducerDao.readProducer.
 */
public class Producer {
    public int id;
    public String name;
    public String image1;       // image_producer_1..image_producer_5
    public String image2;
    public String image3;
    public String image4;
    public String image5;
    public String address;
    public String postcode;
    public String city;
    public String country;
    public float latitude;
    public float longitude;
    public String presentation;
    public String website;      // url
    public String phone;
    public String mail;         // email
    public Date dateUpdated;

    public Date getUpdatedAt() {
        return dateUpdated;
    }
}
