package com.altario.p2g.business.callbacks;

/**
 * Success reports only a count, not the items; failure carries no details.
 */
public interface RecipeListRetrieveDelegate {

    void onCountLoaded(int count);

    void onError3();
}
