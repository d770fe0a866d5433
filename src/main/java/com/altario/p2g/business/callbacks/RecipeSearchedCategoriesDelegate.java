/*
 * Argument-free signals for categories loaded, or for an error.
 */
package com.altario.p2g.business.callbacks;

public interface RecipeSearchedCategoriesDelegate {

    void onSearchedCategoriesLoaded();

    void onError();
}
