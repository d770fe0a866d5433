/*
 * One element of a club group, with an id, key, label, placeholder, hint, default value, format,
 * size, visibility, and a type name with a numeric type id derived from it.
 */
package com.altario.CircularData.p2g.data;

public class ClubGroupElement {
    private int id;
    private int sortOrder;
    private int typeId;
    private int width;
    private int height;
    private boolean visible;
    private String key;
    private String type;
    private String placeholder;
    private String label;
    private String defaultValue;
    private String hint;
    private String format;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Sets typeId from the type name: "Boolean" gives 4, "Text" 2 and "Date" 3. Matching is
     * case-sensitive, and any other name leaves typeId as it was (0 on a new element) while the
     * name is still stored. A null name throws NullPointerException.
     */
    public void setType(String type) {
        if(type.equals("Boolean") )
            setTypeId(4);
        else if(type.equals("Text") )
            setTypeId(2);
        else if(type.equals("Date") )
            setTypeId(3);
        this.type = type;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getTypeId() {
        return typeId;
    }

    /**
     * Also public, so typeId can be set directly and then disagree with the stored type name.
     */
    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getLabel() {
        return label;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getHint() {
        return hint;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getFormat() {
        return format;
    }

    public String getKey() {
        return key;
    }


}
