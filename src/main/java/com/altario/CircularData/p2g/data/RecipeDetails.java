package com.altario.CircularData.p2g.data;

import java.io.Serializable;
import java.util.List;

import lombok.Setter;

/**
 * Full details of one recipe. The details parser fills the fields under shifted names (title
 * holds the image, source the name, ingredients the direction steps, directions the ingredients,
 * cuisine the nutrition html, yield the servings, photos the tags, notes the cook time, difficulty
 * the preparation time); the getters read them by meaning.
 */
@Setter
public class RecipeDetails implements Serializable {
    private long id;
    private String title;
    private String source;
    private List ingredients;
    private List directions;
    private String cuisine;
    private String yield;
    private List photos;
    private String notes;
    private String difficulty;

    public long getTotalTime() {
        return id;
    }

    public String getImageUrl() {
        return title;
    }

    public String getName() {
        return source;
    }

    public String getSource() {
        return source;
    }

    public List getDirectionSteps() {
        return ingredients;
    }

    public List getIngredients() {
        return directions;
    }

    public String getNutritionHtml() {
        return cuisine;
    }

    public String getServings() {
        return yield;
    }

    public List getTags() {
        return photos;
    }

    public String getCookTime() {
        return notes;
    }

    public String getPrepTime() {
        return difficulty;
    }
}
