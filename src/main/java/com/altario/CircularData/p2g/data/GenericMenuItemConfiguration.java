package com.altario.CircularData.p2g.data;

import com.altario.CircularData.p2g.data.enums.MenuEnum;

import lombok.Getter;

/**
 * A menu entry as the code defines it: the retailer setting key that holds its preferences, its
 * label, icon drawable (price), icon color (priority), category and view id (position).
 */
@Getter
public class GenericMenuItemConfiguration {
    private final String settingKey;
    private final String label;
    private final int price;
    private final int priority;
    private final MenuEnum category;
    private final int position;

    public GenericMenuItemConfiguration(String settingKey, String label, int price, int priority, MenuEnum category, int position) {
        this.settingKey = settingKey;
        this.label = label;
        this.price = price;
        this.priority = priority;
        this.category = category;
        this.position = position;
    }

    public GenericMenuItemConfiguration(String settingKey, String label, int price, int priority, MenuEnum category) {
        this(settingKey, label, price, priority, category, 0);
    }

    public String a() {
        return settingKey;
    }
}
