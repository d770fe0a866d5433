package com.altario.CircularData.p2g.data;

import com.altario.CircularData.p2g.data.enums.SortingTypeBySourceEnum;

import java.io.Serializable;

/**
 * Common base of every shopping list entry. quantity holds the item type code (0 coupon, 1 reward,
 * 2 circular/user item, 5 featured product), which the database adapter stores as item_type.
 */
public class ShoppingListItem implements Serializable {
    protected Integer quantity;
    protected long id;
    protected String sku;
    protected String name;
    protected String code;
    protected String source;
    /** true while the item is still to get (checked_on 1); false once checked off. */
    private boolean checked = true;

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setItemType(int itemType) {
        this.quantity = itemType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /** Row type of the shopping list adapter: 0 coupon, 1 circular, 2 user item, 3 product, 4 ingredient, 5 reward. */
    public int getSourceIndex() {
        if ("DigitalCoupons".equals(source)) return 0;
        if ("Circular".equals(source)) return 1;
        if ("ShoppingApp".equals(source)) return 3;
        if ("Recipe".equalsIgnoreCase(source)) return 4;
        if ("Rewards".equals(source)) return 5;
        return 2;
    }

    public SortingTypeBySourceEnum getSortingType() {
        switch (getSourceIndex()) {
            case 0: return SortingTypeBySourceEnum.COUPONS;
            case 2: return SortingTypeBySourceEnum.PRODUCT_USER;
            case 5: case 6: return SortingTypeBySourceEnum.REWARDS;
            default: return SortingTypeBySourceEnum.PRODUCT_ITEMS;
        }
    }
}
