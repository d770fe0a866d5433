package com.altario.CircularData.p2g.data;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A recipe in a listing. The list parser fills the thumbnail, the parent category name into
 * description, the category name into imageUrl and the category id into servings.
 */
@Setter
public class Recipe implements Serializable {
    @Getter
    private long id;
    @Getter
    private String name;
    private String thumbnailImage;
    private String description;
    private String imageUrl;
    private long servings;

    public String getUrl() {
        return thumbnailImage;
    }

    public String getMainCategoryName() {
        return description;
    }

    public String getCategoryName() {
        return imageUrl;
    }

    public long getCategoryId() {
        return servings;
    }
}
