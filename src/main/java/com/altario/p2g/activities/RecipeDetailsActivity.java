/*
 * Shows one recipe's details and lets the user add its ingredients to the shopping list or email
 * the recipe. onCreate reads recipeId and fromScreen from the intent, shows a progress dialog and
 * asks RecipesManager to load the recipe. The result comes back through onRecipeDetailsLoaded,
 * which builds the views from RecipesManager's stored details, or through onRecipeDetailsError,
 * which reacts according to the source screen. Add and email clicks record a pendingAction; when
 * no user email is known the action is not run at once, and onResume completes it once the sign-in
 * flag is set and an email exists. Shopping list results return through onListUpdated and onError.
 */
package com.altario.p2g.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Ingredient;
import com.altario.CircularData.p2g.data.RecipeDirectionsStep;
import com.altario.CircularData.p2g.data.enums.RecipeDetailsEnum;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.business.RecipesManager;
import com.altario.p2g.business.ShoppingListManager;
import com.altario.p2g.business.SignInManager;
import com.altario.p2g.business.callbacks.RecipeDetailsRetrieveDelegate;
import com.altario.p2g.business.callbacks.ShoppingListUpdateDelegate;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class RecipeDetailsActivity extends P2GSlideMainActivity implements RecipeDetailsRetrieveDelegate, ShoppingListUpdateDelegate {

    TextView titleView;
    private ImageButton emailButton;
    private LinearLayout mainLayout;
    /**
     * Holds one of the ACTION_ constants for the most recent add or email click; it stays 0 until
     * the first click, and onResume and getMessage read it to resume or describe the interrupted
     * action.
     */
    private int pendingAction;
    /**
     * Decides in handleFromScreen how a failed load is handled; it is null when the intent carries
     * no fromScreen extra.
     */
    private RecipeDetailsEnum fromScreen;
    private final int ACTION_ADD_SINGLE = 1;
    private final int ACTION_ADD_ALL = 2;
    private final int ACTION_EMAIL = 3;
    /**
     * Index into the recipe's full ingredient list, not into the visible rows, taken from the
     * tapped button's tag.
     */
    private int selectedIngredientIndex;
    /**
     * Falls back to 0 when the intent has no recipeId extra; the retry dialog reloads this same
     * id.
     */
    long recipeId;

    /**
     * Clears back to the recipe categories screen with SCREEN_ID 1 and slide animations; used when
     * the recipe cannot be shown.
     */
    final void navigateToRecipeCategories() {
        Bundle bundle = new Bundle();
        bundle.putInt("SCREEN_ID", 1);
        ActivityUtil.launchActivityWithBundleAnimationAndFlags(this, RecipesCategoriesActivity.class, true, bundle,
                R.anim.slide_in_right, R.anim.slide_out_left, true);
    }

    /**
     * Not cancelable, so the user must pick a button; Retry shows the progress dialog again and
     * reloads the same recipeId, so another failure returns to onRecipeDetailsError. Cancel only
     * closes the dialog and leaves the details layout hidden.
     */
    protected void showRetryDialog(String message) {
        new AlertDialog.Builder(this).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ActivityUtil.showProgressDialog(RecipeDetailsActivity.this);
                RecipesManager.getInstance().loadRecipeDetails(RecipeDetailsActivity.this, RecipeDetailsActivity.this.recipeId);
            }
        }).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        }).setMessage(message).setCancelable(false).create().show();
    }

    @Override
    public String getMessage() {
        // Chooses the sign-in alert text from pendingAction: the email action gets the email
        // wording, and any other value, including 0 before any click, gets the ingredients
        // wording.
        return this.pendingAction == this.ACTION_EMAIL ? getString(R.string.signInAlert_emailRecipe)
                : getString(R.string.signInAlert_recipeIngredients);
    }

    @Override
    protected int setupAdView() {
        return R.layout.p2g_recipe_details;
    }

    @Override
    public void onListUpdated() {
        // Closes the progress dialog opened by an add click in onClick or by onResume; the toast
        // wording follows pendingAction, so add-all gets its own message and a single add gets the
        // other.
        ActivityUtil.dismissProgressDialog(this);
        if (!SignInManager.getInstance().isLoggedIn()) {
            if (this.pendingAction == this.ACTION_ADD_ALL) {
                Toast.makeText(this, getString(R.string.recipe_details_add_all_success_label), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.recipe_details_add_success_label), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onError() {
        // Closes the same progress dialog as onListUpdated and chooses a toast the same way.
        ActivityUtil.dismissProgressDialog(this);
        if (!SignInManager.getInstance().isLoggedIn()) {
            if (this.pendingAction == this.ACTION_ADD_ALL) {
                Toast.makeText(this, getString(R.string.recipe_details_add_all_success_label), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.recipe_details_add_success_label), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onRecipeDetailsError() {
        // The progress dialog shown in onCreate or by Retry is closed before any dialog or
        // navigation that handleFromScreen starts.
        ActivityUtil.dismissProgressDialog(this);
        handleFromScreen(this.fromScreen);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The progress dialog shown here stays up until onListUpdated or onError dismisses it.
        if (v.getId() == R.id.recipes_addAllIngredients_button) {
            Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
                put("KeyEventCategory", "Recipe Detail");
                put("KeyEventAction", "Add All Ingredients to List");
                put("KeyEventLabel", "");
                put("KeyEventValue", -1);
            }});
            ActivityUtil.showProgressDialog(this);
            this.pendingAction = this.ACTION_ADD_ALL;
            // Without a user email the add is not run here; onResume runs it later from
            // pendingAction once sign-in completes.
            if (SignInManager.getInstance().hasUserEmail()) {
                addAllIngredientsToList();
            }
            ShoppingListManager.getInstance().syncWhenSignedIn(new Object[]{this});

        } else if (v.getId() == R.id.recipes_addToList_button) {
            ActivityUtil.showProgressDialog(this);
            this.pendingAction = this.ACTION_ADD_SINGLE;
            // The tag is the ingredient's index set in addIngredientRows; for example tapping the
            // row for list entry 2 stores 2 here.
            this.selectedIngredientIndex = (Integer) v.getTag();
            if (SignInManager.getInstance().hasUserEmail()) {
                addSelectedIngredientToList();
            }
            ShoppingListManager.getInstance().syncWhenSignedIn(new Object[]{this});
        } else if (v.getId() == this.emailButton.getId()) {

            Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
                put("KeyEventCategory", "Recipe Detail");
                put("KeyEventAction", "Email Recipe");
                put("KeyEventLabel", titleView.getText());
                put("KeyEventValue", -1);
            }});

            this.pendingAction = this.ACTION_EMAIL;
            // With an email the recipe details object goes straight to EmailListActivity;
            // otherwise the sign-in alert is shown and onResume clicks this button again after
            // sign-in.
            if (SignInManager.getInstance().hasUserEmail()) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("EmailRecipe", RecipesManager.getInstance().getRecipeDetails());
                ActivityUtil.launchActivityWithBundleAnimation(this, EmailListActivity.class, false, bundle, R.anim.slide_in_right, R.anim.slide_out_left);
            } else {
                showSignInMessageAlert(true, null, false);
            }
        }
    }

    /**
     * Adds one row per ingredient with a non-blank name, followed by a margin view. The loop
     * index, not a row count, goes into each button's tag, so skipped blank entries do not shift
     * indices: for the list [header, blank, flour] rows are built for 0 and 2, and flour's button
     * carries tag 2.
     */
    private void addIngredientRows(LinearLayout linearLayoutParent) {
        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < RecipesManager.getInstance().getRecipeDetails().getIngredients().size(); i++) {
            Ingredient ingredient = (Ingredient) RecipesManager.getInstance().getRecipeDetails().getIngredients().get(i);
            if (!DataUtils.isBlank(ingredient.getName())) {

                View recipeDirectionsRowView = inflater.inflate(R.layout.p2g_recipe_directions_row, null);
                linearLayoutParent.addView(recipeDirectionsRowView, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                // Inflating with the parent as root attaches the margin view directly after the
                // row just added.
                inflater.inflate(R.layout.p2g_row_margin, linearLayoutParent);

                Button addToListButton = (Button) recipeDirectionsRowView.findViewById(R.id.recipes_addToList_button);
                addToListButton.setText(R.string.productButton_addButton_text);

                TextView ingredientText = (TextView) recipeDirectionsRowView.findViewById(R.id.directions_text);

                // Joins quantity, unit and name with spaces, e.g. "2", "cups", "flour" gives "2
                // cups flour"; when the quantity is blank the text begins with a space.
                StringBuilder builder = new StringBuilder();
                if (!DataUtils.isBlank(ingredient.getQuantity())) {
                    builder.append(ingredient.getQuantity());
                }
                if (!DataUtils.isBlank(ingredient.getUnit())) {
                    builder.append(" ").append(ingredient.getUnit());
                }
                if (!DataUtils.isBlank(ingredient.getName())) {
                    builder.append(" ").append(ingredient.getName());
                }
                ingredientText.setText(builder.toString());

                // Header rows get larger text and no add button
                if (ingredient.isHeader()) {
                    // getDimension already returns pixels, so the size is set in pixel units to
                    // avoid scaling it a second time.
                    ingredientText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.navigation_bar_textSize));
                    // INVISIBLE rather than GONE keeps the row's space; header buttons get no tag
                    // and no listener, so they cannot trigger an add.
                    addToListButton.setVisibility(View.INVISIBLE);
                } else {
                    addToListButton.setVisibility(View.VISIBLE);
                    addToListButton.setTag(i);
                    addToListButton.setOnClickListener(this);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.titleView = (TextView) findViewById(R.id.directions_title);
        this.mainLayout = (LinearLayout) findViewById(R.id.recipe_details_main_layout);
        // Hidden until populateDetails makes it visible after a successful load, so empty views
        // are never shown while loading.
        this.mainLayout.setVisibility(View.GONE);
        this.fromScreen = (RecipeDetailsEnum) getIntent().getSerializableExtra("fromScreen");
        this.recipeId = getIntent().getLongExtra("recipeId", 0);
        this.setTitleBar(getString(R.string.recipeDetails_title_text));
        // The title bar's manage-list button is reused as the email button
        this.emailButton = (ImageButton) findViewById(R.id.sl_manage_list_button);

        // After this setId, lookups by sl_manage_list_button no longer find this button; onClick
        // identifies it by the new id.
        this.emailButton.setId(R.id.recipes_emailRecipe_button);
        this.emailButton.setVisibility(View.VISIBLE);
        this.emailButton.setOnClickListener(this);
        this.emailButton.setImageResource(R.drawable.brandable_navigation_expand_icon_selector);
        // Stays up until onRecipeDetailsLoaded or onRecipeDetailsError dismisses it.
        ActivityUtil.showProgressDialog(this);
        RecipesManager.getInstance().loadRecipeDetails(this, recipeId);

        loadAd(5, R.id.recipes_ad_linear_layout);
    }

    /**
     * A carousel source gets the unavailable dialog, a deep link with the fromDeeplink extra goes
     * straight to recipe categories, and every other case offers a retry with the connection error
     * message.
     */
    private void handleFromScreen(RecipeDetailsEnum screen) {

        if (screen == RecipeDetailsEnum.CAROUSEL) {
            showRecipeUnavailableDialog();
        } else if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("fromDeeplink")) {
            Bundle bundle = new Bundle();
            bundle.putInt("SCREEN_ID", 1);
            ActivityUtil.launchActivityWithBundle(this, RecipesCategoriesActivity.class, true, bundle);
        } else {
            showRetryDialog(getString(R.string.message_connectionError));
        }
    }

    public void showRecipeUnavailableDialog() {
        new AlertDialog.Builder(this).setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                RecipeDetailsActivity.this.navigateToRecipeCategories();
            }
        }).setMessage(getString(R.string.message_adRecipeUnavailable)).setCancelable(false).create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isFinishing()) {
            // The page-load event is skipped when the activity is already finishing.
            Logger.getInstance().logEvent(LoggerEventId.PAGE_LOAD, "<Name>" + RecipeDetailsActivity.class.getSimpleName() + "</Name>");
        }
        // Finish the action that was interrupted by the sign-in screen
        if (SignInManager.getInstance().isLoggedIn()) {
            // The logged-in flag is cleared first so that this resume block runs only once per
            // sign-in.
            SignInManager.getInstance().setLoggedIn(false);
            if (SignInManager.getInstance().hasUserEmail()) {
                if (this.pendingAction == this.ACTION_EMAIL) {
                    // Re-entering onClick sets pendingAction to email again and, since an email
                    // now exists, opens EmailListActivity.
                    emailButton.performClick();
                } else {
                    ActivityUtil.showProgressDialog(this);
                    if (this.pendingAction == this.ACTION_ADD_SINGLE) {
                        addSelectedIngredientToList();
                    } else if (this.pendingAction == this.ACTION_ADD_ALL) {
                        addAllIngredientsToList();
                    }
                    // Runs after the pending add has been started here.
                    SignInManager.getInstance().runNextMethod();
                }
            }
        }
    }

    @Override
    public void onRecipeDetailsLoaded() {
        // populateDetails runs before the null check because it shows the main layout even when no
        // details were stored.
        populateDetails();
        ActivityUtil.dismissProgressDialog(this);

        if (RecipesManager.getInstance().getRecipeDetails() != null) {

            // The recipe name is put into the path, e.g. "Apple Pie" gives
            // "/planning/recipes/detail/Apple Pie/".
            final String path = "/planning/recipes/detail/{Recipe Name}/".replace("{Recipe Name}", RecipesManager.getInstance().getRecipeDetails().getName());

            Logger.getInstance().logPageView(path);
            Logger.getInstance().logData(new HashMap<String, Object>() {{
                put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
                put("KeyLotameScreenName", path);
                put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
            }});
        }
    }

    /**
     * Appends rather than sets, so any text the view already holds from its layout stays in front;
     * trimmed text "  20 min " is appended as "20 min", and blank text hides the view instead.
     */
    private void appendTextOrHide(String text, int viewId) {
        TextView tv = (TextView) findViewById(viewId);
        if (!DataUtils.isBlank(text)) {
            tv.append(text.trim());
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    /**
     * Steps whose text is empty after trimming are skipped; the rest are rendered as HTML so
     * markup in the step text shows as formatting.
     */
    private void addDirectionSteps(LinearLayout linearLayoutParent) {
        for (RecipeDirectionsStep currentStep : (List<RecipeDirectionsStep>) RecipesManager.getInstance().getRecipeDetails().getDirectionSteps()) {
            if (!currentStep.getText().trim().equals("")) {
                View recipeStepView = getLayoutInflater().inflate(R.layout.p2g_recipe_directions_steps_text, null);
                TextView stepText = (TextView) recipeStepView.findViewById(R.id.direction_step);
                stepText.setText(Html.fromHtml(currentStep.getText()));
                linearLayoutParent.addView(recipeStepView);
            }
        }
    }

    /**
     * Builds every section from RecipesManager's stored details; the order matters only in that
     * the steps are sorted before they are added.
     */
    private void populateDetails() {
        this.mainLayout.setVisibility(View.VISIBLE);
        if (RecipesManager.getInstance().getRecipeDetails() != null) {
            this.titleView.setText(RecipesManager.getInstance().getRecipeDetails().getName());

            loadOverviewImage();

            appendTextOrHide(RecipesManager.getInstance().getRecipeDetails().getPrepTime(), R.id.prep_time);
            appendTextOrHide(RecipesManager.getInstance().getRecipeDetails().getCookTime(), R.id.cook_time_textView);
            appendTextOrHide(RecipesManager.getInstance().getRecipeDetails().getServings(), R.id.servings);

            Button addAllButton = (Button) findViewById(R.id.recipes_addAllIngredients_button);
            addAllButton.setOnClickListener(this);
            LinearLayout ingredientsLayout = (LinearLayout) findViewById(R.id.recipe_details_ingredients_layout);
            LinearLayout directionsLayout = (LinearLayout) findViewById(R.id.recipe_details_directions_layout);
            addIngredientRows(ingredientsLayout);
            loadNutritionalInfo();
            sortDirectionSteps();
            addDirectionSteps(directionsLayout);
            addDietaryTags();
        }
    }

    /**
     * Sorts the manager's own list in place, using the ordering RecipeDirectionsStep defines.
     */
    private void sortDirectionSteps() {
        if (!RecipesManager.getInstance().getRecipeDetails().getDirectionSteps().isEmpty()) {
            Collections.sort(RecipesManager.getInstance().getRecipeDetails().getDirectionSteps());
        }
    }

    /**
     * Each tag becomes its own TextView prefixed with an asterisk, e.g. "Vegan" shows as "*Vegan";
     * the single-argument setTextSize treats the integer resource as scaled pixels.
     */
    private void addDietaryTags() {
        if (!RecipesManager.getInstance().getRecipeDetails().getTags().isEmpty()) {
            for (int i = 0; i < RecipesManager.getInstance().getRecipeDetails().getTags().size(); i++) {
                TextView tv = new TextView(this);
                tv.setTextSize(getResources().getInteger(R.integer.recipe_nutritional_tags_text_size));
                LinearLayout tagLayout = (LinearLayout) findViewById(R.id.tags_layout);
                tv.setText("*" + RecipesManager.getInstance().getRecipeDetails().getTags().get(i));
                tagLayout.addView(tv);
            }
        }
    }

    /**
     * Nutrition HTML is loaded as a data string with no base URL; when it is blank the web view is
     * hidden instead.
     */
    private void loadNutritionalInfo() {
        WebView nutritionalInfoWebView = (WebView) findViewById(R.id.nutritional_web_view);
        nutritionalInfoWebView.getSettings().setDefaultFontSize(getResources().getInteger(
                R.integer.recipe_nutritional_webView_font_size));
        String baseUrl = "";
        String mimeType = "text/html";
        String encoding = "UTF-8";
        String failUrl = "";
        String data = RecipesManager.getInstance().getRecipeDetails().getNutritionHtml();
        if (!DataUtils.isBlank(RecipesManager.getInstance().getRecipeDetails().getNutritionHtml())) {
            nutritionalInfoWebView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, failUrl);
        } else {
            nutritionalInfoWebView.setVisibility(View.GONE);
        }

    }

    /**
     * The same fallback drawable serves as the placeholder while loading, as the image on a failed
     * load and for a blank URL.
     */
    private void loadOverviewImage() {
        ImageView overviewImage = (ImageView) findViewById(R.id.recipe_overview_image);
        if (!DataUtils.isBlank(RecipesManager.getInstance().getRecipeDetails().getImageUrl())) {
            Picasso.with(this)
                    .load(RecipesManager.getInstance().getRecipeDetails().getImageUrl())
                    .placeholder(R.drawable.generic_recipe_comming_soon)
                    .error(R.drawable.generic_recipe_comming_soon)
                    .into(overviewImage);
        } else {
            overviewImage.setImageDrawable(getResources().getDrawable(R.drawable.generic_recipe_comming_soon));
        }
    }

    /**
     * Looks the ingredient up by selectedIngredientIndex in the full list, adds it through
     * RecipesManager, then logs three events for the add.
     */
    private void addSelectedIngredientToList() {
        Ingredient ingredient = (Ingredient) RecipesManager.getInstance().getRecipeDetails().getIngredients().get(this.selectedIngredientIndex);

        final String logairlinename = ingredient.getName() !=null ? ingredient.getName() : ingredient.getName();

        Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
            put("KeyEventCategory", "Recipe Detail");
            put("KeyEventAction", "Add ingredient to List");
            put("KeyEventValue", -1);
        }});

        RecipesManager.getInstance().addIngredientToList(ingredient);
        StringBuffer xmlStringBuffer = new StringBuffer();
        // htmlEncode stops characters in the name from breaking the tag markup, e.g. "Salt &
        // pepper" becomes "Salt &amp; pepper".
        xmlStringBuffer.append("<Name>").append(TextUtils.htmlEncode(ingredient.getName())).append("</Name>");
        xmlStringBuffer.append("<Source>").append("Recipe").append("</Source>");
        xmlStringBuffer.append("<CategoryId>").append(0).append("</CategoryId>");
        xmlStringBuffer.append("<ItemId>").append(ingredient.getSku()).append("</ItemId>");
        // The list id is read from the stored ShoppingListId preference.
        xmlStringBuffer.append("<ListId>").append(
                DataUtils.getAppPreferences().getString("ShoppingListId", "")).append("</ListId>");
        Logger.getInstance().logEvent(LoggerEventId.ADD_TO_LIST, xmlStringBuffer.toString());

        // The category is the fixed value 0, the same value written into the CategoryId tag above.
        final String categoryId = Long.toString(0);

        Logger.getInstance().logData(new HashMap<String, Object>() {{
            put("KeyEventId", LoggerEventId.LOTAME_ADD_TO_LIST);
            put("KeyLotameCategoryId", categoryId);
        }});
    }

    /**
     * Passes the whole ingredient list, header and blank-name entries included, without the
     * filtering that addIngredientRows applies, and logs no events.
     */
    private void addAllIngredientsToList() {
        RecipesManager.getInstance().addIngredients(RecipesManager.getInstance().getRecipeDetails().getIngredients());
    }
}
