/*
 * Holds one product's catalog, pricing, promotion and shopping-list state as mutable fields with
 * plain getters and setters. Custom writeObject and readObject stream the data fields in one fixed
 * order and leave out the two bitmaps, the icon and the aisle, so those are null after
 * deserialization. Identity rests on code: equals and hashCode use only it. compareProducts
 * returns 0 for equal codes before it orders by a normalized name, size and display-name key.
 * matchesAnyCode widens the match to any value in the labels map. The copy constructor assigns
 * references, so a copy shares its maps, list and images with the source.
 */
package com.altario.CircularData.s2g.data;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Deserialization runs no constructor or field initializer of this class, so the initial values of
 * unit (""), quantity (1) and available (true) apply only to objects built with new. A
 * deserialized object gets whatever the stream holds for those fields.
 */
public class Product implements Serializable, Comparable 
{
    private String name;
    private String brand;
    private String imageUrl;
    private String unitPrice;
    private boolean selected;
    private String code;
    private String description;
    private String packageSize;
    private String size;
    private String unit = "";
    private int quantity = 1;
    private int position;
    private String imageName;
    private String displayName;
    private String price;
    private String startDate;
    private String endDate;
    private HashMap attributes;
    private HashMap extras;
    /**
     * matchesAnyCode casts the values of this map to String, and getLabels hands the map out as
     * Map<String, String>. The raw type enforces neither, so only String values work.
     */
    private Map labels;
    private String sku;
    private String category;
    private String thumbnailUrl;
    private String regularPrice;
    private String salePriceText;
    private String priceLabel;
    private String unitLabel;
    private boolean checkedOff;
    private String promoText;
    private String validityText;
    private String disclaimer;
    /**
     * getTags returns this raw list as List<ProductLabel> without checking its elements, so a
     * wrong element type fails only when a caller reads it as a ProductLabel.
     */
    private List tags;
    private boolean onSale;
    private boolean taxable;
    private boolean featured;
    private boolean limited;
    private boolean available = true;
    /**
     * The bitmaps and the icon exist in memory only: writeObject never writes them, and readObject
     * leaves them null.
     */
    private Bitmap imageBitmap;
    private Bitmap thumbnailBitmap;
    private Drawable icon;
    private int sortOrder;
    private String aisle;

    public Product() 
    {
    }

    /**
     * Copies other's fields by plain assignment. The attribute, extra and label maps, the tag
     * list, the bitmaps and the icon end up shared with other, not duplicated, so changing the
     * contents of one object's map or list changes the other's too. other must be non-null.
     */
    public Product(final Product other) 
    {
        sku = other.sku;
        name = other.name;
        category = other.category;
        brand = other.brand;
        price = other.price;
        imageUrl = other.imageUrl;
        unitPrice = other.unitPrice;
        selected = other.selected;
        onSale = other.onSale;
        checkedOff = other.checkedOff;
        taxable = other.taxable;
        featured = other.featured;
        limited = other.limited;
        available = other.available;
        code = other.code;
        description = other.description;
        packageSize = other.packageSize;
        size = other.size;
        unit = other.unit;
        quantity = other.quantity;
        position = other.position;
        imageName = other.imageName;
        displayName = other.displayName;
        startDate = other.startDate;
        endDate = other.endDate;
        thumbnailUrl = other.thumbnailUrl;
        regularPrice = other.regularPrice;
        salePriceText = other.salePriceText;
        priceLabel = other.priceLabel;
        unitLabel = other.unitLabel;
        promoText = other.promoText;
        validityText = other.validityText;
        disclaimer = other.disclaimer;
        attributes = other.attributes;
        icon = other.icon;
        imageBitmap = other.imageBitmap;
        thumbnailBitmap = other.thumbnailBitmap;
        labels = other.labels;
        extras = other.extras;
        tags = other.tags;
        sortOrder = other.sortOrder;
    }

    /**
     * Reads fields in exactly the order and with exactly the types writeObject writes them. Adding
     * or moving a field means changing both methods at the same position. Otherwise every later
     * read shifts and fails, typically with a ClassCastException or an OptionalDataException.
     */
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        name = (String) in.readObject();
        brand = (String) in.readObject();
        imageUrl = (String) in.readObject();
        unitPrice = (String) in.readObject();
        selected = in.readBoolean();
        code = (String) in.readObject();
        description = (String) in.readObject();
        packageSize = (String) in.readObject();
        size = (String) in.readObject();
        unit = (String) in.readObject();
        quantity = in.readInt();
        position = in.readInt();
        imageName = (String) in.readObject();
        displayName = (String) in.readObject();
        price = (String) in.readObject();
        startDate = (String) in.readObject();
        endDate = (String) in.readObject();
        attributes = (HashMap) in.readObject();
        // labels is declared as a Map and read back with a Map cast, so any Map given to
        // setLabels reads back as the same kind of map.
        labels = (Map) in.readObject();
        extras = (HashMap) in.readObject();
        sortOrder = in.readInt();
        sku = (String) in.readObject();
        category = (String) in.readObject();
        thumbnailUrl = (String) in.readObject();
        regularPrice = (String) in.readObject();
        salePriceText = (String) in.readObject();
        priceLabel = (String) in.readObject();
        unitLabel = (String) in.readObject();
        // checkedOff and the five flags after it are written with writeObject, which autoboxes
        // them to Boolean, so they must be read back as objects and unboxed. selected instead uses
        // the primitive writeBoolean/readBoolean pair.
        checkedOff = (Boolean) in.readObject();
        promoText = (String) in.readObject();
        validityText = (String) in.readObject();
        disclaimer = (String) in.readObject();
        tags = (List) in.readObject();
        onSale = (Boolean) in.readObject();
        taxable = (Boolean) in.readObject();
        featured = (Boolean) in.readObject();
        limited = (Boolean) in.readObject();
        available = (Boolean) in.readObject();
    }

    /**
     * defaultWriteObject is not called, so only the values written here survive serialization, in
     * this exact order.
     */
    private void writeObject(final ObjectOutputStream out) throws IOException
    {
        out.writeObject(name);
        out.writeObject(brand);
        out.writeObject(imageUrl);
        out.writeObject(unitPrice);
        out.writeBoolean(selected);
        out.writeObject(code);
        out.writeObject(description);
        out.writeObject(packageSize);
        out.writeObject(size);
        out.writeObject(unit);
        out.writeInt(quantity);
        out.writeInt(position);
        out.writeObject(imageName);
        out.writeObject(displayName);
        out.writeObject(price);
        out.writeObject(startDate);
        out.writeObject(endDate);
        out.writeObject(attributes);
        out.writeObject(labels);
        out.writeObject(extras);
        out.writeInt(sortOrder);
        out.writeObject(sku);
        out.writeObject(category);
        out.writeObject(thumbnailUrl);
        out.writeObject(regularPrice);
        out.writeObject(salePriceText);
        out.writeObject(priceLabel);
        out.writeObject(unitLabel);
        out.writeObject(checkedOff);
        out.writeObject(promoText);
        out.writeObject(validityText);
        out.writeObject(disclaimer);
        out.writeObject(tags);
        out.writeObject(onSale);
        out.writeObject(taxable);
        out.writeObject(featured);
        out.writeObject(limited);
        out.writeObject(available);
    }

    public void setAisle(final String aisle) 
    {
        this.aisle = aisle;
    }

    public String getRegularPrice() 
    {
        return regularPrice;
    }

    public void setRegularPrice(final String regularPrice) 
    {
        this.regularPrice = regularPrice;
    }

    public String getSalePriceText() 
    {
        return salePriceText;
    }

    public void setSalePriceText(final String text) 
    {
        salePriceText = text;
    }

    public String getPriceLabel() 
    {
        return priceLabel;
    }

    public void setPriceLabel(final String label) 
    {
        priceLabel = label;
    }

    public String getUnitLabel() 
    {
        return unitLabel;
    }

    public void setUnitLabel(final String label) 
    {
        unitLabel = label;
    }

    public boolean isCheckedOff() 
    {
        return checkedOff;
    }

    public void setCheckedOff(final boolean checkedOff) 
    {
        this.checkedOff = checkedOff;
    }

    public String getPromoText() 
    {
        return promoText;
    }

    public void setPromoText(final String promoText) 
    {
        this.promoText = promoText;
    }

    public String getValidityText() 
    {
        return validityText;
    }

    public void setValidityText(final String validityText) 
    {
        this.validityText = validityText;
    }

    public String getDisclaimer() 
    {
        return disclaimer;
    }

    public void setDisclaimer(final String disclaimer) 
    {
        this.disclaimer = disclaimer;
    }

    /**
     * Unchecked view of the raw tags list: a null list returns null, and elements are not
     * converted.
     */
    public List<ProductLabel> getTags() 
    {
        return tags;
    }

    public void setTags(final List tags) 
    {
        this.tags = tags;
    }

    public boolean isOnSale() 
    {
        return onSale;
    }

    public void setOnSale(final boolean onSale) 
    {
        this.onSale = onSale;
    }

    public boolean isTaxable() 
    {
        return taxable;
    }

    public void setTaxable(final boolean taxable) 
    {
        this.taxable = taxable;
    }

    public boolean isFeatured() 
    {
        return featured;
    }

    public void setFeatured(final boolean featured) 
    {
        this.featured = featured;
    }

    public boolean isLimited() 
    {
        return limited;
    }

    public void setLimited(final boolean limited) 
    {
        this.limited = limited;
    }

    public boolean isAvailable() 
    {
        return available;
    }

    public void setAvailable(final boolean available) 
    {
        this.available = available;
    }

    /**
     * Returns 1 for a null otherItem and 0 when equals holds. Otherwise each side builds a key
     * from name, size and displayName, skipping nulls, lowercases it and strips every character
     * outside A-Z, a-z and 0-9, non-ASCII letters included. The keys then compare as strings.
     * Example: "Whole Milk" + "1 Gal" gives "wholemilk1gal", and "Whole-Milk" + "2%" gives
     * "wholemilk2". At index 9, '1' < '2', so the result is negative. Two products with different
     * codes but the same key compare as 0.
     */
    public int compareProducts(final Product otherItem) 
    {
        if (otherItem == null) {
            return 1;
        }
        // equals calls compareTo on both codes, so this step needs a non-null code on this product
        // and on otherItem unless they are the same object.
        if (equals(otherItem)) {
            return 0;
        }
        final StringBuilder firstStrBuild = new StringBuilder();
        final StringBuilder secondStrBuild = new StringBuilder();
        if (getName() != null) {
            firstStrBuild.append(getName());
        }
        if (otherItem.getName() != null) {
            secondStrBuild.append(otherItem.getName());
        }
        if (getSize() != null) {
            firstStrBuild.append(getSize());
        }
        if (otherItem.getSize() != null) {
            secondStrBuild.append(otherItem.getSize());
        }
        if (getDisplayName() != null) {
            firstStrBuild.append(getDisplayName());
        }
        if (otherItem.getDisplayName() != null) {
            secondStrBuild.append(otherItem.getDisplayName());
        }
        final String firstString = firstStrBuild.toString().toLowerCase(Locale.getDefault()).replaceAll("[^A-Za-z0-9]", "");
        final String secondString = secondStrBuild.toString().toLowerCase().replaceAll("[^A-Za-z0-9]", "");
        return firstString.compareTo(secondString);
    }

    public String getName() 
    {
        return name;
    }

    public void setPosition(final int position) 
    {
        this.position = position;
    }

    public void setImageBitmap(final Bitmap imageBitmap) 
    {
        this.imageBitmap = imageBitmap;
    }

    public void setIcon(final Drawable icon) 
    {
        this.icon = icon;
    }

    public void setName(final String name) 
    {
        this.name = name;
    }

    public void setAttributes(final HashMap attributes) 
    {
        this.attributes = attributes;
    }

    public void setLabels(final Map labels) 
    {
        this.labels = labels;
    }

    public void setSelected(final boolean isSelected) 
    {
        selected = isSelected;
    }

    /**
     * Equality depends only on code. Both this product's code and the other's must be non-null,
     * because String.compareTo throws NullPointerException when called on null or given null.
     */
    @Override
    public boolean equals(final Object otherItem) 
    {
        if (this == otherItem) 
        {
            return true;
        }
        if (otherItem == null) 
        {
            return false;
        }
        if (!(otherItem instanceof Product)) 
        {
            return false;
        }
        final Product other = (Product) otherItem;
        if (code.compareTo(other.getCode()) != 0) 
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() 
    {
        // Hashes code alone, so equal products hash alike. A null code hashes to 0.
        return code == null ? 0 : code.hashCode();
    }

    public String getBrand() 
    {
        return brand;
    }

    public void setQuantity(final int quantity) 
    {
        this.quantity = quantity;
    }

    public void setThumbnailBitmap(final Bitmap thumbnailBitmap) 
    {
        this.thumbnailBitmap = thumbnailBitmap;
    }

    public void setBrand(final String brand) 
    {
        this.brand = brand;
    }

    public void setExtras(final HashMap extras) 
    {
        this.extras = extras;
    }

    public String getImageUrl() 
    {
        return imageUrl;
    }

    public void setImageUrl(final String imageUrl) 
    {
        this.imageUrl = imageUrl;
    }

    /**
     * Comparable is raw, so any Object can arrive here. A non-Product throws ClassCastException. A
     * null casts fine and reaches compareProducts, which returns 1.
     */
    @Override
    public int compareTo(final Object other) 
    {
        return compareProducts((Product) other);
    }

    public String getUnitPrice() 
    {
        return unitPrice;
    }

    public void setUnitPrice(final String unitPrice) 
    {
        this.unitPrice = unitPrice;
    }

    public boolean isSelected() 
    {
        return selected;
    }

    public String getCode() 
    {
        return code;
    }

    public void setCode(final String code) 
    {
        this.code = code;
    }

    public String getDescription() 
    {
        return description;
    }

    public void setDescription(final String description) 
    {
        this.description = description;
    }

    public String getPackageSize() 
    {
        return packageSize;
    }

    public void setPackageSize(final String packageSize) 
    {
        this.packageSize = packageSize;
    }

    public String getSize() 
    {
        return size;
    }

    public void setSize(final String size) 
    {
        this.size = size;
    }

    public String getUnit() 
    {
        return unit;
    }

    public void setUnit(final String unit) 
    {
        this.unit = unit;
    }

    public int getQuantity() 
    {
        return quantity;
    }

    public int getPosition() 
    {
        return position;
    }

    public String getImageName() 
    {
        return imageName;
    }

    public void setImageName(final String imageName) 
    {
        this.imageName = imageName;
    }

    public String getDisplayName() 
    {
        return displayName;
    }

    public void setDisplayName(final String displayName) 
    {
        this.displayName = displayName;
    }

    public String getPrice() 
    {
        return price;
    }

    public void setPrice(final String price) 
    {
        this.price = price;
    }

    public String getStartDate() 
    {
        return startDate;
    }

    public void setStartDate(final String startDate) 
    {
        this.startDate = startDate;
    }

    public String getEndDate() 
    {
        return endDate;
    }

    public void setEndDate(final String endDate) 
    {
        this.endDate = endDate;
    }

    public HashMap getAttributes() 
    {
        return attributes;
    }

    public HashMap getExtras() 
    {
        return extras;
    }

    /**
     * Unchecked view of the raw labels map: its key and value types are not verified here.
     */
    public Map<String, String> getLabels() 
    {
        return labels;
    }

    public void setSku(final String sku) 
    {
        this.sku = sku;
    }

    public String getCategory() 
    {
        return category;
    }

    public void setCategory(final String category) 
    {
        this.category = category;
    }

    public int getSortOrder() 
    {
        return sortOrder;
    }

    public String getThumbnailUrl() 
    {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(final String thumbnailUrl) 
    {
        this.thumbnailUrl = thumbnailUrl;
    }

    public Drawable getIcon() 
    {
        return icon;
    }

    public Bitmap getImageBitmap() 
    {
        return imageBitmap;
    }

    public Bitmap getThumbnailBitmap() 
    {
        return thumbnailBitmap;
    }

    /**
     * Matches when other is a Product whose code equals any label value. This product's own code
     * is used only when labels is empty. labels must be non-null with String values, and other's
     * code must be non-null. Example: labels {a→"111", b→"222"} against code "222" gives true.
     * Empty labels with code "111" against "222" gives false. The result can differ when the two
     * products swap roles.
     */
    public boolean matchesAnyCode(final Object other) 
    {
        if (this == other) 
        {
            return true;
        }
        if (other == null) 
        {
            return false;
        }

        if (!(other instanceof Product)) 
        {
            return false;
        }

        final Product product = (Product) other;
        if (labels.size() != 0) 
        {
            for (final Object label : labels.values()) 
            {
                if (((String) label).compareTo(product.getCode()) == 0) 
                {
                    return true;
                }
            }
        }
        else
        {
            if (code.compareTo(product.getCode()) == 0) 
            {
                return true;
            }
        }
        return false;
    }
}
