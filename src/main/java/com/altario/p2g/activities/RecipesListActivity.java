/*
 * Shows a list of recipes, either for one category or as search results, and lets the user start a
 * new search from a bar that opens and closes. onCreate reads the screen id, category id and
 * origin flags from the intent extras. It then either asks RecipesManager for the category's
 * recipes or, on screen 3, renders the results the manager already holds. RecipesManager reports
 * back through the delegate methods: a loaded list goes to onSuccess, which builds the header,
 * title and adapter, while failures show a retry dialog or move on to RecipesCategoriesActivity. A
 * typed search is stored URL-encoded in RecipesManager, and a finished search opens
 * RecipesCategoriesActivity on screen 3.
 */
package com.altario.p2g.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.Recipe;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.business.RecipesManager;
import com.altario.p2g.business.callbacks.RecipeListRetrieveDelegate;
import com.altario.p2g.business.callbacks.RecipeSearchedCategoriesDelegate;
import com.altario.p2g.gui.adapters.RecipeAdapter;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;
import com.altario.util.DisplayUtils;

public class RecipesListActivity extends P2GSlideMainActivity implements OnItemClickListener, OnEditorActionListener,
		RecipeListRetrieveDelegate, RecipeSearchedCategoriesDelegate {
	private ListView recipesListView;
	/**
	 * Screen id from the SCREEN_ID extra; onSuccess handles only 3 (search results) and 5
	 * (category list), and any other value gets an empty header and no new adapter.
	 */
	private int screenId;
	private EditText searchEditText;
	private LinearLayout searchLayout;
	private RecipeAdapter recipeAdapter;
	/**
	 * Category whose recipes are loaded; 0 means none was passed, and onCreate then skips the
	 * load. The retry dialog reloads this same id.
	 */
	private long recipeCategoryId;
	/**
	 * Origin flags that choose where the screen-5 title comes from; fromDeeplink is checked before
	 * fromScreen.
	 */
	private boolean fromScreen;
	private boolean fromDeeplink;
	private TextView noContentLabel;

	private void loadRecipesByCategory(long recipeCategoryId) {
		// This activity is passed as the delegate, so the outcome comes back through its callback
		// methods such as onRecipeListLoaded.
		RecipesManager.getInstance().loadRecipeList(this, recipeCategoryId);
	}

	private void searchRecipes(String term) {
		// The term is expected already URL-encoded; a successful search arrives in
		// onSearchedCategoriesLoaded.
		RecipesManager.getInstance().searchCategories(this, term);
	}

	private void toggleSearchBar(boolean isOpen) {
		// isOpen is the current state: false inserts the search bar at index 0 of searchLayout,
		// raising its child count from 1 to 2, and true removes that child again. onClick relies
		// on this count to decide which way to toggle.
		if (!isOpen) {
			// Open Custom Action Bar
			View searchBar = getLayoutInflater().inflate(R.layout.p2g_recipe_search_layout, null);
			searchLayout.addView(searchBar, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			searchEditText = (EditText) findViewById(R.id.recipes_searchRecipe_editText);
			searchEditText.setOnEditorActionListener(this);
			// The stored query is URL-encoded, so it is decoded and trimmed before being put back
			// into the field.
			if (RecipesManager.getInstance().getSearchQuery() != null) {
				searchEditText.setText(DataUtils.urlDecode(RecipesManager.getInstance().getSearchQuery()).trim());
			}
			// Focus the search field
			searchEditText.requestFocus();
		} else {
			// Close Custom Action Bar
			searchLayout.removeViewAt(0);
		}
	}

	/**
	 * Renders the list for the current screenId from RecipesManager state. Runs from onCreate on
	 * screen 3 and from onRecipeListLoaded.
	 */
	private void onSuccess() {
		ImageButton searchButton = (ImageButton) findViewById(R.id.recipes_search_imageButton);
		// Search is hidden on the search-results screen and shown on every other screen.
		searchButton.setVisibility(screenId == 3 ? View.GONE : View.VISIBLE);
		searchButton.setOnClickListener(this);
		// Placeholder header for screens other than 3; onSuccess adds a header in every case,
		// which is why onItemClick subtracts one from each position.
		View header = new View(this);
		recipesListView = (ListView) findViewById(R.id.recipes_list_view);
		switch (screenId) {
		case 3:
			header = (View) ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.p2g_recipe_browse_list_header, null);
			header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
			((RelativeLayout) header.findViewById(R.id.recipe_screen_pager_layout)).setVisibility(View.GONE);
			TextView topText = (TextView) header.findViewById(R.id.top_information_text);
			// The count line needs both a stored query and searched categories; for example, the
			// query pasta with 12 recipes reads as the search message followed by "pasta" : 12.
			if (RecipesManager.getInstance().getSearchQuery() != null
					&& RecipesManager.getInstance().getSearchedCategories() != null) {
				topText.setText(getString(R.string.recipes_SearchMessage_text) + " " + "\""
						+ DataUtils.urlDecode(RecipesManager.getInstance().getSearchQuery()) + "\" : "
						+ RecipesManager.getInstance().getRecipeList().size());
			}
			// A missing or empty list hides the list view and shows the not-found message instead
			// of building an adapter.
			if (RecipesManager.getInstance().getRecipeList() != null
					&& !RecipesManager.getInstance().getRecipeList().isEmpty()) {
				recipeAdapter = new RecipeAdapter(this, R.layout.p2g_recipe_row,
						RecipesManager.getInstance().getRecipeList());
			} else {
				recipesListView.setVisibility(View.GONE);
				noContentLabel.setVisibility(View.VISIBLE);
				noContentLabel.setText(getString(R.string.recipesSearch2_recipesNotFound_message));
			}
			setTitleBar(getString(R.string.recipesSearchList_title_text));
			break;
		case 5:
			// Screen 5 builds the adapter for any non-null list, even an empty one, but sets a
			// title only when there is at least one recipe.
			if (RecipesManager.getInstance().getRecipeList() != null) {
				recipeAdapter = new RecipeAdapter(this, R.layout.p2g_recipe_row,
						RecipesManager.getInstance().getRecipeList());
			}
			if (RecipesManager.getInstance().getRecipeList() != null
					&& !RecipesManager.getInstance().getRecipeList().isEmpty()) {
				// The title falls back in order. For a deep link it is the main category name of
				// the first recipe whose category id matches recipeCategoryId, which also logs a
				// page view. Otherwise it is the first recipe's category name when opened from
				// another screen, and otherwise the manager's current sub-category name. The
				// literal stays only when a deep link finds no match.
				String title = "Recipes";
				if (fromDeeplink) {
					for (Recipe recipe : RecipesManager.getInstance().getRecipeList()) {
						if ((recipeCategoryId == recipe.getCategoryId()) && (recipe.getMainCategoryName() != null)) {
							title = recipe.getMainCategoryName();
							// With a main category named Desserts this logs
							// /planning/recipes/Desserts/.
							String mainindexedCategoryPageName = "/planning/recipes/{Main Category}/".replace(
									"{Main Category}", title);
							Logger.getInstance().logPageView(mainindexedCategoryPageName);
							break;
						}
					}
				} else if (fromScreen && RecipesManager.getInstance().getRecipeList().get(0).getCategoryName() != null) {
					title = RecipesManager.getInstance().getRecipeList().get(0).getCategoryName();
				} else {
					title = RecipesManager.getInstance().getSubCategory().getName();
				}
				setTitleBar(title);
			}
			break;
		}
		// A 1-pixel gray footer; like the header it is added as non-selectable.
		View footer = new View(this);
		footer.setMinimumHeight(1);
		footer.setBackgroundColor(getResources().getColor(R.color.gray));
		recipesListView.addHeaderView(header, null, false);
		recipesListView.addFooterView(footer, null, false);
		recipesListView.setOnItemClickListener(this);
		// When no adapter was built, the list keeps the adapter it already had, or none.
		if (recipeAdapter != null) {
			recipesListView.setAdapter(recipeAdapter);
		}
	}

	@Override
	public void onCountLoaded(int errorCode) {
		ActivityUtil.dismissProgressDialog(this);
		// A 404 gets the not-found text and any other code the connection-error text; both dialogs
		// offer a retry of the same category.
		if (errorCode == 404) {
			showRetryDialog(getString(R.string.message_recipesNotFoundError), recipeCategoryId);
		} else {
			showRetryDialog(getString(R.string.message_connectionError), recipeCategoryId);
		}
	}

	protected void showRetryDialog(String message, long recipeCategoryId) {
		// Retry shows the progress dialog again and reloads the category, while cancel only
		// dismisses the progress dialog. setCancelable(false) means back or outside taps cannot
		// close the dialog, so one of the two buttons must be pressed.
		new AlertDialog.Builder(this).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				ActivityUtil.showProgressDialog(RecipesListActivity.this);
				loadRecipesByCategory(recipeCategoryId);
			}
		}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				ActivityUtil.dismissProgressDialog(RecipesListActivity.this);
			}
		}).setMessage(message).setCancelable(false).create().show();
	}

	@Override
	protected int setupAdView() {
		return R.layout.p2g_recipes_list;
	}

	@Override
	public void onSearchedCategoriesLoaded() {
		// Search results are shown by RecipesCategoriesActivity on screen 3, not by this list; the
		// progress dialog shown by onEditorAction is dismissed after the launch.
		Bundle savedBundle = new Bundle();
		savedBundle.putInt("SCREEN_ID", 3);
		ActivityUtil.launchActivityWithBundleAnimation(this, RecipesCategoriesActivity.class, false, savedBundle, R.anim.slide_in_right,
				R.anim.slide_out_left);
		ActivityUtil.dismissProgressDialog(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.recipes_search_imageButton) {
			// One child means the bar is closed, so it is opened and the keyboard shown; otherwise
			// the keyboard is hidden before the bar and its EditText are removed.
			if (searchLayout.getChildCount() == 1) {
				toggleSearchBar(false);
				DisplayUtils.showKeyboard(searchEditText, this);

			} else {
				DisplayUtils.hideKeyboard(searchEditText, this);
				toggleSearchBar(true);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getExtras() must not be null here, so the launching intent has to carry extras; keys
		// that are absent read as 0 or false.
		screenId = this.getIntent().getExtras().getInt("SCREEN_ID");
		recipeCategoryId = this.getIntent().getExtras().getLong("recipeCategoryId");
		fromScreen = this.getIntent().getExtras().getBoolean("fromScreen");
		fromDeeplink = this.getIntent().getExtras().getBoolean("fromDeeplink");
		noContentLabel = (TextView) findViewById(R.id.recipes_no_content_label);
		searchLayout = (LinearLayout) findViewById(R.id.recipes_search_fixedImage_layout);
		// With no category id nothing is loaded; screen 3 renders straight from the results
		// RecipesManager already holds.
		if (recipeCategoryId != 0) {
			ActivityUtil.showProgressDialog(this);
			loadRecipesByCategory(recipeCategoryId);
		}

		if (screenId == 3) {
			onSuccess();
		}
		loadAd(5, R.id.recipes_list_adlayout);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Runs on a key-down Enter, on the IME Go action, or when no key event is given, as with
		// soft-keyboard actions. Returning true consumes every editor action, whether matched or
		// not.
		if (((event == null) || (event.getAction() == KeyEvent.ACTION_DOWN))
				&& ((actionId == EditorInfo.IME_ACTION_GO) || event == null || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
			// A blank term hides the list and shows the missing-term message without sending a
			// request.
			if (searchEditText.getText().toString().trim().equals("")) {
				noContentLabel.setVisibility(View.VISIBLE);
				noContentLabel.setText(getString(R.string.message_recipesSearchTermMissing));
				recipesListView.setVisibility(View.GONE);
				DisplayUtils.hideKeyboard(searchEditText, this);
			} else {
				// The trimmed, encoded text is stored for redisplay in the search bar, where it is
				// decoded, and the request gets the same trimmed, encoded text.
				RecipesManager.getInstance().setSearchQuery(DataUtils.urlEncode(searchEditText.getText().toString().trim()));
				searchRecipes(DataUtils.urlEncode(searchEditText.getText().toString().trim()));
				ActivityUtil.showProgressDialog(this);
			}
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list has a header view at position 0
		position = position - 1;
		view.setEnabled(false);
		Bundle bundle = new Bundle();
		// The adjusted position indexes RecipesManager's current list directly, so the first
		// recipe row, at list position 1, reads index 0; that list must match what the adapter
		// shows.
		bundle.putLong("recipeId", RecipesManager.getInstance().getRecipeList().get(position).getId());
		ActivityUtil.launchActivityWithBundleAnimation(this, RecipeDetailsActivity.class, false, bundle, R.anim.slide_in_right,
				R.anim.slide_out_left);
		Log.d("Category", String.valueOf(RecipesManager.getInstance().getRecipeList().get(position).getId()));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page-load event is skipped when the activity is already finishing.
		if (!isFinishing()) {
			Logger.getInstance().logEvent(LoggerEventId.PAGE_LOAD,
					"<Name>" + RecipesListActivity.class.getSimpleName() + "</Name>");
		}
	}

	@Override
	public void onRecipeListLoaded() {
		// Renders first, then dismisses the progress dialog shown by onCreate or by a retry.
		onSuccess();
		ActivityUtil.dismissProgressDialog(this);
	}

	@Override
	public void onError() {
		// A failed load leads to RecipesCategoriesActivity on screen 3 rather than to an error
		// dialog.
		Bundle savedBundle = new Bundle();
		savedBundle.putInt("SCREEN_ID", 3);
		ActivityUtil.launchActivityWithBundleAnimation(this, RecipesCategoriesActivity.class, false, savedBundle, R.anim.slide_in_right,
				R.anim.slide_out_left);
		ActivityUtil.dismissProgressDialog(this);

	}

}
