/*
 * Keeps the recipe screens' state in a lazily created singleton and bridges them to
 * WSManagerRecipeApi and the local shopping list database. Each load method sends a request whose
 * completion goes to a handle*Response method, which caches the result in a field and then calls
 * the delegate, so screens should read the cached getters only after the success callback. Screens
 * set navigation state such as the parent, sub, search and pending categories and the search
 * query, then read it back later; loadRecipeListPage sends the stored query, so it must be set
 * first. Adding ingredients merges them into shopping list rows by name and moves the app-rating
 * action counter, which several error paths clear.
 */
package com.altario.p2g.business;

import com.altario.CircularData.p2g.data.CircularItem;
import com.altario.CircularData.p2g.data.Ingredient;
import com.altario.CircularData.p2g.data.Recipe;
import com.altario.CircularData.p2g.data.RecipeCategory;
import com.altario.CircularData.p2g.data.RecipeDetails;
import com.altario.CircularData.p2g.data.ShoppingListItem;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.access.persistence.ApplicationDatabaseAdapter;
import com.altario.access.webservice.WSCompletionHandler;
import com.altario.access.webservice.p2g.apis.WSManagerRecipeApi;
import com.altario.logging.Logger;
import com.altario.p2g.business.callbacks.EmailDelegate;
import com.altario.p2g.business.callbacks.RecipeCategoriesRetrieveDelegate;
import com.altario.p2g.business.callbacks.RecipeDetailsRetrieveDelegate;
import com.altario.p2g.business.callbacks.RecipeListRetrieveDelegate;
import com.altario.p2g.business.callbacks.RecipeSearchedCategoriesDelegate;
import com.altario.util.AppRatingUtils;
import com.altario.util.DataUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class RecipesManager {
    private static RecipesManager instance;
    private RecipeCategory subCategory;
    private RecipeCategory searchCategory;
    private RecipeCategory parentCategory;
    /**
     * This is a hand-off slot read by takePendingCategory, which can consume it once.
     */
    private RecipeCategory pendingCategory;

    private List<Recipe> recipeList;
    private List recipeCategories;
    private List searchedCategories;

    private String searchFilter;
    /**
     * Set by setSearchQuery or searchCategories and sent by loadRecipeListPage.
     */
    private String searchQuery;

    private RecipeDetails recipeDetails;

    private RecipesManager() {
    }

    public static RecipesManager getInstance() {
        if (instance == null) {
            instance = new RecipesManager();
        }

        return instance;
    }

    /**
     * The sku must parse as a long, or NumberFormatException is thrown before anything is written.
     * The rating counter moves only when addOrUpdateShoppingItem returns false, that is, when a
     * new row was inserted, and not when an existing row was bumped.
     */
    public void addIngredientToList(Ingredient ingredient) {
        long sku = Long.parseLong(ingredient.getSku());

        if (!addOrUpdateShoppingItem(ingredient.toString(), sku)) {
            AppRatingUtils.incrementRequiredActions(DataUtils.getContext(),"RateRecipeCounterEnabled");
        }
    }

    /**
     * The rating counter moves once for the whole batch, before the loop, even if no ingredient
     * ends up added.
     */
    public void addIngredients(List ingredients) {
        AppRatingUtils.incrementRequiredActions(DataUtils.getContext(),"RateRecipeCounterEnabled");

        for (Object object : ingredients) {
            Ingredient ingredient = (Ingredient) object;
            // Blank-named and optional ingredients are skipped. The row name comes from toString,
            // while this check reads getName.
            if (!DataUtils.isBlank(ingredient.getName()) && !ingredient.isOptional()) {
                long sku = Long.parseLong(ingredient.getSku());
                addOrUpdateShoppingItem(ingredient.toString(), sku);
            }
        }
    }

    /**
     * Success is judged by a non-null response alone. On failure the rating actions are cleared
     * before the delegate hears of the error.
     */
    public void emailRecipe(final EmailDelegate emailDelegate, final String emailAddress, String storeId, long recipeId) {
        WSManagerRecipeApi.getInstance().emailRecipe(emailAddress, storeId, recipeId, new WSCompletionHandler() {
            @Override
            public void onComplete(Object response, ErrorMessage errorMessage) {
                if (response != null)
                    emailDelegate.onSuccess();
                else{
                    AppRatingUtils.clearRequiredActions(DataUtils.getContext());
                    emailDelegate.onError();
                }
            }
        });
    }

    public List getRecipeCategories() {
        return recipeCategories;
    }

    public void loadCategories(final RecipeCategoriesRetrieveDelegate delegate) {
        WSManagerRecipeApi.getInstance().getCategories(new WSCompletionHandler() {
            @Override
            public void onComplete(Object response, ErrorMessage errorMessage) {
                handleCategoriesResponse(delegate, response, errorMessage);
            }
        });
    }

    /**
     * Never returns null, because a fresh empty list is created and kept on first use.
     */
    public List getSearchedCategories() {
        if (searchedCategories == null) {
            searchedCategories = new ArrayList();
        }
        return searchedCategories;
    }

    public void setSearchedCategories(List searchedCategories) {
        this.searchedCategories = searchedCategories;
    }

    public RecipeCategory getSubCategory() {
        return subCategory;
    }

    public void setSubCategory(RecipeCategory subCategory) {
        this.subCategory = subCategory;
    }

    public RecipeCategory getSearchCategory() {
        return searchCategory;
    }

    public void setSearchCategory(RecipeCategory searchCategory) {
        this.searchCategory = searchCategory;
    }

    public RecipeCategory getParentCategory() {
        return parentCategory;
    }

    public void setParentCategory(RecipeCategory parentCategory) {
        this.parentCategory = parentCategory;
    }

    public void setPendingCategory(RecipeCategory pendingCategory) {
        this.pendingCategory = pendingCategory;
    }

    /**
     * With true, the pending category is returned and cleared so it is handled only once; with
     * false, it is only peeked and stays set. Returns null when nothing is pending.
     */
    public RecipeCategory takePendingCategory(boolean retrieveAndClear) {
        if (retrieveAndClear) {
            RecipeCategory category = this.pendingCategory;
            this.pendingCategory = null;

            return category;
        } else {
            return this.pendingCategory;
        }
    }

    public List<Recipe> getRecipeList() {
        return recipeList;
    }

    public void loadRecipeList(final RecipeListRetrieveDelegate delegate, long categoryId) {
        WSManagerRecipeApi.getInstance().getRecipesByCategory(categoryId, new WSCompletionHandler() {
            @Override
            public void onComplete(Object response, ErrorMessage errorMessage) {
                handleListResponse(delegate, response, errorMessage);
            }
        });
    }

    /**
     * Unlike loadRecipeList, this searches by category and page and includes the stored
     * searchQuery, which is null if it was never set.
     */
    public void loadRecipeListPage(final RecipeListRetrieveDelegate delegate, long categoryId, int pageNumber) {
        WSManagerRecipeApi.getInstance().searchRecipes(categoryId, pageNumber, searchQuery, new WSCompletionHandler() {
            @Override
            public void onComplete(Object response, ErrorMessage errorMessage) {
                handleListResponse(delegate, response, errorMessage);
            }
        });
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(String query) {
        searchQuery = query;
    }

    public String getSearchFilter() {
        return searchFilter;
    }

    public void setSearchFilter(String searchFilter) {
        this.searchFilter = searchFilter;
    }

    public RecipeDetails getRecipeDetails() {
        return recipeDetails;
    }

    public void loadRecipeDetails(final RecipeDetailsRetrieveDelegate delegate, long id) {
        WSManagerRecipeApi.getInstance().getRecipeDetails(id, new WSCompletionHandler() {
            @Override
            public void onComplete(Object response, ErrorMessage errorMessage) {
                handleDetailsResponse(delegate, response, errorMessage);
            }
        });
    }

    public void searchCategories(final RecipeSearchedCategoriesDelegate delegate, String searchQuery) {
        // The query is stored first so that later loadRecipeListPage calls page through results
        // for the same query.
        this.searchQuery = searchQuery;
        WSManagerRecipeApi.getInstance().searchCategories(this.searchQuery, new WSCompletionHandler() {
            @Override
            public void onComplete(Object response, ErrorMessage errorMessage) {
                handleSearchedCategoriesResponse(delegate, response, errorMessage);
            }
        });
    }

    /**
     * A null response is taken as failure, so errorMessage must be non-null in that case. Code -1
     * logs a no-connection message and keeps the rating actions, while 404 and any other code
     * clear them. For example, code 500 logs "500 Unexpected response code".
     */
    private void handleDetailsResponse(RecipeDetailsRetrieveDelegate delegate, Object response, ErrorMessage errorMessage) {
        if (response != null) {
            recipeDetails = (RecipeDetails) response;
            delegate.onRecipeDetailsLoaded();
        } else {
            String message;
            switch (errorMessage.getCode()) {
                case -1:
                    message = "No Internet connection";
                    break;
                case 404:
                    message = String.format(Locale.getDefault(), "%d Bad request", errorMessage.getCode());
                    AppRatingUtils.clearRequiredActions(DataUtils.getContext());
                    break;
                default:
                    message = String.format(Locale.getDefault(), "%d Unexpected response code", errorMessage.getCode());
                    AppRatingUtils.clearRequiredActions(DataUtils.getContext());
            }
            Logger.getInstance().logError(message);
            delegate.onRecipeDetailsError();
        }
    }

    /**
     * Uses the same error mapping as the details handler but without a 404 case, so 404 gets the
     * default message.
     */
    private void handleCategoriesResponse(RecipeCategoriesRetrieveDelegate delegate, Object response, ErrorMessage errorMessage) {
        if (response != null) {
            recipeCategories = (List) response;
            delegate.onSuccess();
        } else {
            String message;
            switch (errorMessage.getCode()) {
                case -1:
                    message = "No Internet connection";
                    break;
                default:
                    message = String.format(Locale.getDefault(), "%d Unexpected response code", errorMessage.getCode());
                    AppRatingUtils.clearRequiredActions(DataUtils.getContext());
            }
            Logger.getInstance().logError(message);
            delegate.onRecipeCategoriesError();
        }
    }

    /**
     * Both an empty list and a failure report through onCountLoaded with the error code, so the
     * API must supply an ErrorMessage alongside an empty list. On failure, recipeList keeps the
     * previous result.
     */
    private void handleListResponse(RecipeListRetrieveDelegate delegate, Object response, ErrorMessage errorMessage) {
        if (response != null) {
            recipeList = (List) response;
            if (recipeList.isEmpty()) {
                delegate.onCountLoaded(errorMessage.getCode());
            } else {
                delegate.onRecipeListLoaded();
            }
        } else {
            String message;
            switch (errorMessage.getCode()) {
                case -1:
                    message = "No Internet connection";
                    break;
                default:
                    message = String.format(Locale.getDefault(), "%d Unexpected response code", errorMessage.getCode());
                    AppRatingUtils.clearRequiredActions(DataUtils.getContext());
            }
            Logger.getInstance().logError(message);
            delegate.onCountLoaded(errorMessage.getCode());
        }
    }

    private void handleSearchedCategoriesResponse(RecipeSearchedCategoriesDelegate delegate, Object response, ErrorMessage errorMessage) {
        if (response != null) {
            // An empty result is still stored, so getSearchedCategories then returns that empty
            // list while the delegate gets onError.
            setSearchedCategories((List) response);
            if (searchedCategories.isEmpty()) {
                delegate.onError();
            } else {
                delegate.onSearchedCategoriesLoaded();
            }
        } else {
            // On failure the existing list is emptied in place, so anyone holding it from
            // getSearchedCategories sees it cleared. Unlike the other handlers, this one leaves
            // the rating actions alone.
            if (searchedCategories != null)
                searchedCategories.clear();

            String message;
            switch (errorMessage.getCode()) {
                case -1:
                    message = "No Internet connection";
                    break;
                default:
                    message = String.format(Locale.getDefault(), "%d Unexpected response code", errorMessage.getCode());
            }
            Logger.getInstance().logError(message);
            delegate.onError();
        }
    }

    /**
     * Matches an existing row by trimmed name only, ignoring the sku. Returns true when an
     * existing row was updated and false when a new row was inserted.
     */
    private boolean addOrUpdateShoppingItem(String name, long sku) {
        boolean newItemAdded = true;

        CircularItem item = ApplicationDatabaseAdapter.getInstance().findRecipeItem(name.trim());
        if (item != null) {
            // Status 1 restarts the count at 1, and any other status adds one. The cap then holds
            // it at most 999; for example, 999 becomes 1000 and is set back to 999.
            if (item.getStatus() == 1) {
                item.setItemCount(1);
            } else {
                item.setItemCount(item.getItemCount() + 1);
            }

            if (item.getItemCount() > 999) {
                item.setItemCount(999);
            }

            // A row still in status 3 keeps that status, and any other row is set to 2. Unlike
            // addReceiptItem, this decides by status, not by the external id.
            if(item.getStatus() != 3)
                item.setStatus(2);
            ApplicationDatabaseAdapter.getInstance().updateItemRecord(item);
        } else {
            CircularItem shoppingListItem = new CircularItem();

            shoppingListItem.setName(name.trim());
            // New rows start with id 0, count 1, source Recipe and status 3. The ingredient's sku
            // goes into productSku, while the sku field is set from insertItem's return value.
            shoppingListItem.setId(0L);
            shoppingListItem.setItemCount(1);
            shoppingListItem.setSource("Recipe");
            shoppingListItem.setStatus(3);
            shoppingListItem.setProductSku(sku);
            shoppingListItem.setQuantity(2);

            shoppingListItem.setSku(String.valueOf(ApplicationDatabaseAdapter.getInstance().insertItem((ShoppingListItem) shoppingListItem)));
            newItemAdded = false;
        }

        return newItemAdded;
    }
}
