/*
 * A serializable tree node in which each category lists its subcategories as the same type, so
 * categories can nest to any depth.
 */
package com.altario.CircularData.p2g.data;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** A recipe category with its subcategories. */
@Getter
@Setter
public class RecipeCategory implements Serializable {
    private long id;
    private String name;
    private int recipeCount;
    private List<RecipeCategory> recipes;
}
