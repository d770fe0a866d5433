package com.altario.CircularData.p2g.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A reward on the shopping list (item type 1). kind tells its list: 0 balances, 1 points, 2 the
 * points placeholder, 3 benefits.
 */
@Getter
@Setter
public class Reward extends ShoppingListItem implements Serializable {
    private int kind;
    private long categoryId;
    private String title;
    private String subtitle;
    private String description;
    private String status;
    private String statusText;
    private String offerType;
    private String value;
    private String redemptionUrl;
    private String category;
    private String imageUrl;
    private String terms;
    private String details;
    private Date startDate;
    private Date endDate;
    private List<PointValue> linkedProducts = new ArrayList<>();
    private List linkedRecipes = new ArrayList();

    /** Points rewards show as points rows (6); the others, and the zero-points placeholder (kind 2), as reward rows (5). */
    @Override
    public int getSourceIndex() {
        return kind == 1 ? 6 : 5;
    }
}
