/*
 * Bare success and error signals; neither method carries any data.
 */
package com.altario.p2g.business.callbacks;

public interface RecipeCategoriesRetrieveDelegate {

    void onSuccess();

    void onRecipeCategoriesError();
}
