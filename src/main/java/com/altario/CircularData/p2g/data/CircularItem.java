/*
 * Circular item built on ProductItem that adds start and end dates, coordinates, a second
 * description and image, a title, a date with derived short text, and a note. It serializes itself
 * through readObject and writeObject. These write the superclass values, via getters and inherited
 * fields, and then its own values, in one fixed order.
 */
package com.altario.CircularData.p2g.data;

import com.altario.util.DateFormatUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

public class CircularItem extends ProductItem implements Serializable, Cloneable {
    private Date startDate;
    private Date endDate;
    /**
     * Not written by writeObject, so it is null after deserialization.
     */
    private AreaCoordinates coordinates;
    private String description2;
    private String imageUrl2;
    private String title;
    private Date date;
    /**
     * Derived only in setDate. It is not serialized and readObject assigns date directly, so it is
     * null after deserialization until setDate runs again.
     */
    private String shortDate;
    private String note;

    /**
     * Reads values in exactly the order writeObject writes them: two ints, a long, eight
     * superclass objects, quantity, id, four strings, then this class's seven values. Any field
     * added, removed or moved must change both methods alike, or reads shift onto the wrong values
     * and casts fail.
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException{

        setUnitCount(in.readInt());
        setPackageCount(in.readInt());
        setUpdatedTime(in.readLong());
        setBrand((String)in.readObject());
        setImageUrl((String)in.readObject());
        setCategory((String)in.readObject());
        setUpc((String)in.readObject());
        setExpirationDate((Date)in.readObject());
        setPromotion((String)in.readObject());
        setSourceUrl((String)in.readObject());
        setNotes((String)in.readObject());
        quantity = in.readInt();
        id = in.readLong();
        sku = (String)in.readObject();
        name = (String)in.readObject();
        code = (String)in.readObject();
        source = (String)in.readObject();

        title = (String) in.readObject();
        startDate = (Date)in.readObject();
        endDate = (Date)in.readObject();
        description2 = (String)in.readObject();
        imageUrl2 = (String)in.readObject();
        date = (Date)in.readObject();
        note = (String)in.readObject();

    }

    /**
     * Does not call defaultWriteObject, so only the values listed here are saved; coordinates and
     * shortDate are left out.
     */
    private void writeObject(ObjectOutputStream out)
            throws IOException{

        out.writeInt(this.getUnitCount());
        out.writeInt(this.getPackageCount());
        out.writeLong(this.getUpdatedTime());
        out.writeObject(this.getBrand());
        out.writeObject(this.getImageUrl());
        out.writeObject(this.getCategory());
        out.writeObject(this.getUpc());
        out.writeObject(this.getExpirationDate());
        out.writeObject(this.getPromotion());
        out.writeObject(this.getSourceUrl());
        out.writeObject(this.getNotes());
        out.writeInt(quantity);
        out.writeLong(id);
        out.writeObject(sku);
        out.writeObject(name);
        out.writeObject(code);
        out.writeObject(source);

        out.writeObject(title);
        out.writeObject(startDate);
        out.writeObject(endDate);
        out.writeObject(description2);
        out.writeObject(imageUrl2);
        out.writeObject(date);
        out.writeObject(note);

    }



    public String getTitle() {
        return title;
    }

    public void setCoordinates(AreaCoordinates coordinates) {
        this.coordinates = coordinates;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDate(Date date) {
        this.date = date;
        // Keeps shortDate in step with date as month/day/two-digit-year text.
        shortDate = DateFormatUtils.formatDate(date, "MM/dd/yy");
    }

    public String getDescription2() {
        return description2;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setDescription2(String description2) {
        this.description2 = description2;
    }

    public String getImageUrl2() {
        return imageUrl2;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setImageUrl2(String imageUrl2) {
        this.imageUrl2 = imageUrl2;
    }

    /** The offer's InternationalEndDate ("yyyy-MM-dd HH:mm:ss Z"), which the parsers keep in imageUrl2. */
    public String getEndDateString() {
        return imageUrl2;
    }

    public Date getDate() {
        return date;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return note;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public AreaCoordinates getCoordinates() {
        return coordinates;
    }

    public String getShortDate() {
        return shortDate;
    }
}
