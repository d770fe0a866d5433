package com.altario.p2g.business.callbacks;

/**
 * Success carries no data; a failure or an empty list reports its error code as the count.
 */
public interface RecipeListRetrieveDelegate {

    void onCountLoaded(int count);

    void onRecipeListLoaded();
}
