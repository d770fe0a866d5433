package com.altario.CircularData.p2g.data;

import com.altario.CircularData.p2g.data.enums.MenuEnum;

import lombok.Getter;
import lombok.Setter;

/** A menu entry built from its configuration and the retailer's "id;count;selected;enabled" setting. */
@Getter
@Setter
public class GenericMenuItem {
    private int id;
    private int count;
    private boolean selected;
    private boolean enabled;
    private String label;
    private int price;
    private int priority;
    private int position;
    private MenuEnum category;
}
