/*
 * Lists recipe categories by name and moves through them, with RecipesManager as the shared store:
 * the manager loads or searches categories and calls back here, and this screen reads the lists it
 * holds. Drilling into subcategories swaps the list in place and records the parent category in
 * the manager, which onBackPressed uses to return. Leaf categories open RecipesListActivity,
 * either directly with the category id or, for search results, after the manager loads the
 * matching recipe page. Every load shows a progress dialog, and every callback dismisses it.
 */
package com.altario.p2g.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.RecipeCategory;
import com.altario.p2g.business.RecipesManager;
import com.altario.p2g.business.callbacks.RecipeCategoriesRetrieveDelegate;
import com.altario.p2g.business.callbacks.RecipeListRetrieveDelegate;
import com.altario.p2g.business.callbacks.RecipeSearchedCategoriesDelegate;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Recipe categories: SCREEN_ID 1 loads all of them, 3 shows the categories found by the last
 * search. A category with subcategories opens them; any other opens its recipes (for a found
 * category, the recipes matching the search). The search box searches the categories.
 */
public class RecipesCategoriesActivity extends P2GSlideMainActivity implements RecipeCategoriesRetrieveDelegate,
        RecipeSearchedCategoriesDelegate, RecipeListRetrieveDelegate, AdapterView.OnItemClickListener, TextView.OnEditorActionListener {
    private ListView listView;
    private TextView noContentLabel;
    private EditText searchEditText;
    /**
     * Categories currently listed, in adapter order; onItemClick maps a tapped position back to
     * its category here, so it must always be replaced together with the adapter.
     */
    private List<RecipeCategory> shown = new ArrayList<RecipeCategory>();
    /**
     * Set once search results are shown and never cleared, so for the rest of this activity
     * onItemClick takes the search-recipe path and onBackPressed returns to the search list.
     */
    private boolean searchResults;

    @Override
    protected int setupAdView() {
        return R.layout.p2g_recipes_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = (ListView) findViewById(R.id.recipes_list_view);
        noContentLabel = (TextView) findViewById(R.id.recipes_no_content_label);
        noContentLabel.setVisibility(View.GONE);
        searchEditText = (EditText) findViewById(R.id.recipes_searchRecipe_editText);
        searchEditText.setOnEditorActionListener(this);
        listView.setOnItemClickListener(this);
        // SCREEN_ID defaults to 1; only 3 skips loading and shows the search results the manager
        // already holds.
        if (getIntent().getIntExtra("SCREEN_ID", 1) == 3) {
            onSearchedCategoriesLoaded();
        } else {
            setTitleBar(getString(R.string.homeScreen_recipes_text));
            loadCategories();
        }
        loadAd(5, R.id.recipes_list_adlayout);
    }

    private void loadCategories() {
        ActivityUtil.showProgressDialog(this);
        RecipesManager.getInstance().loadCategories(this);
    }

    /**
     * The list is unchecked, so every element must be a RecipeCategory or the loop throws
     * ClassCastException. It is copied into shown, which keeps the displayed positions apart from
     * the manager's list. An empty list hides the list view and shows the not-found label. The
     * label text is set again each time because onEditorAction may have replaced it with the
     * missing-term message.
     */
    private void showCategories(List categories) {
        shown = new ArrayList<RecipeCategory>(categories);
        List<String> names = new ArrayList<String>();
        for (RecipeCategory category : shown) {
            names.add(category.getName());
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        listView.setVisibility(shown.isEmpty() ? View.GONE : View.VISIBLE);
        noContentLabel.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
        noContentLabel.setText(R.string.recipesSearch2_recipesNotFound_message);
    }

    @Override
    public void onSuccess() {
        ActivityUtil.dismissDialog(this);
        // Clears the parent so that a back press on the freshly loaded top level leaves the screen
        // instead of redrawing it.
        RecipesManager.getInstance().setParentCategory(null);
        showCategories(RecipesManager.getInstance().getRecipeCategories());
    }

    @Override
    public void onRecipeCategoriesError() {
        ActivityUtil.dismissDialog(this);
        // Not cancelable: the user must pick retry, which reloads with a new progress dialog, or
        // cancel, which leaves the list as it was.
        new AlertDialog.Builder(this).setMessage(R.string.message_connectionError)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        loadCategories();
                    }
                }).setNegativeButton(R.string.alert_cancel, null).setCancelable(false).create().show();
    }

    @Override
    public void onSearchedCategoriesLoaded() {
        ActivityUtil.dismissDialog(this);
        searchResults = true;
        setTitleBar(getString(R.string.recipesSearchList_title_text));
        showCategories(RecipesManager.getInstance().getSearchedCategories());
    }

    @Override
    public void onError() {
        ActivityUtil.dismissDialog(this);
        // An empty list makes showCategories show the not-found label.
        showCategories(new ArrayList());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes shown, which showCategories keeps in step with the adapter.
        RecipeCategory category = shown.get(position);
        // A non-empty getRecipes list is treated as subcategories: they replace the list in place,
        // and the category becomes the parent that onBackPressed checks.
        if (category.getRecipes() != null && !category.getRecipes().isEmpty()) {
            RecipesManager.getInstance().setParentCategory(category);
            setTitleBar(category.getName());
            showCategories(category.getRecipes());
        } else if (searchResults) {
            RecipesManager.getInstance().setSearchCategory(category);
            ActivityUtil.showProgressDialog(this);
            RecipesManager.getInstance().loadRecipeListPage(this, category.getId(), category.getRecipeCount());
        } else {
            RecipesManager.getInstance().setSubCategory(category);
            Bundle bundle = new Bundle();
            bundle.putInt("SCREEN_ID", 5);
            bundle.putLong("recipeCategoryId", category.getId());
            ActivityUtil.launchActivityWithBundleAnimation(this, RecipesListActivity.class, false, bundle,
                    R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    public void onRecipeListLoaded() {
        ActivityUtil.dismissDialog(this);
        // Reached after the search path in onItemClick has loaded the page; SCREEN_ID 3 is passed
        // to RecipesListActivity.
        Bundle bundle = new Bundle();
        bundle.putInt("SCREEN_ID", 3);
        ActivityUtil.launchActivityWithBundleAnimation(this, RecipesListActivity.class, false, bundle,
                R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onCountLoaded(int errorCode) {
        ActivityUtil.dismissDialog(this);
        // 404 gets the recipes-not-found message, and any other code the connection error; OK only
        // closes the dialog.
        new AlertDialog.Builder(this).setMessage(errorCode == 404 ? R.string.message_recipesNotFoundError
                : R.string.message_connectionError).setPositiveButton(R.string.alert_ok, null).show();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any editor action triggers this, not only a search key. An empty or all-space term only
        // shows the missing-term message in the label, and the list stays as it was. Otherwise the
        // term is URL-encoded and searched, and onSearchedCategoriesLoaded answers.
        String term = searchEditText.getText().toString().trim();
        if (term.isEmpty()) {
            noContentLabel.setVisibility(View.VISIBLE);
            noContentLabel.setText(R.string.message_recipesSearchTermMissing);
        } else {
            ActivityUtil.showProgressDialog(this);
            RecipesManager.getInstance().searchCategories(this, DataUtils.urlEncode(term).trim());
        }
        // Returning true marks the action as consumed.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Only one level is tracked, so back from any subcategory depth returns straight to the
        // top list the screen began with (search results or all categories); at the top level the
        // activity finishes as usual.
        if (RecipesManager.getInstance().getParentCategory() != null) {
            RecipesManager.getInstance().setParentCategory(null);
            if (searchResults) {
                setTitleBar(getString(R.string.recipesSearchList_title_text));
                showCategories(RecipesManager.getInstance().getSearchedCategories());
            } else {
                setTitleBar(getString(R.string.homeScreen_recipes_text));
                showCategories(RecipesManager.getInstance().getRecipeCategories());
            }
        } else {
            super.onBackPressed();
        }
    }
}
