package com.altario.CircularData.p2g.data;

import java.io.Serializable;

import lombok.Setter;

/** One numbered step of a recipe's directions; steps sort by their number (RecipeDetailsActivity sorts them). */
@Setter
public class RecipeDirectionsStep implements Serializable, Comparable<RecipeDirectionsStep> {
    private int number;
    private String directions;

    public String getText() {
        return directions;
    }

    @Override
    public int compareTo(RecipeDirectionsStep other) {
        return number < other.number ? -1 : (number == other.number ? 0 : 1);
    }
}
