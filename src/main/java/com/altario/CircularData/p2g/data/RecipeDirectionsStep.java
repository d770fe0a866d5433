package com.altario.CircularData.p2g.data;

import java.io.Serializable;

import lombok.Setter;

/** One numbered step of a recipe's directions. */
@Setter
public class RecipeDirectionsStep implements Serializable {
    private int number;
    private String directions;

    public String getText() {
        return directions;
    }
}
