/*
 * A screen fragment where the user types or speaks a free-text item name and adds it to the
 * shopping list under a chosen category or the retailer's default category. onCreateView fills the
 * parent's content stub, binds the views, restores saved fields, and reloads voice results and
 * categories from a retained fragment. The category button opens a single-choice dialog that sets
 * selectedCategoryIndex. The add button trims the name and calls addItem, which writes through
 * ShoppingListManager, logs the add and shows a toast. Voice input leaves through
 * startActivityForResult with code 1234 and comes back in onActivityResult, which offers the
 * candidates in a dialog that fills the name field.
 */
package com.altario.p2g.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.Optional;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Category;
import com.altario.common.MWGApp;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.business.ShoppingListManager;
import com.altario.util.DataUtils;
import com.altario.util.DisplayUtils;

import icepick.Icepick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddTextItemFragment extends AdvertisedFragment {
    /**
     * The button text doubles as selection state: addItem treats any text other than the default
     * prompt as meaning a category was chosen.
     */
    @InjectView(R.id.add_free_text_item_spinner) @Optional public Button mSpinnerButton;
    @InjectView(R.id.add_free_text_item_name_field) public EditText mItemNameEditText;
    @InjectView(R.id.add_free_text_item_speak) public Button mSpeakItemNameButton;

    ArrayAdapter categoryAdapter;
    ArrayAdapter speechResultsAdapter;

    /**
     * These two lists outlive a configuration change through the retained fragment written in
     * onSaveInstanceState, not through the Bundle.
     */
    private List voiceResults;
    private List categories;
    /**
     * Index into categoryAdapter; -1 means no category is chosen. The category dialog sets it, and
     * resetCategorySelection clears it.
     */
    public int selectedCategoryIndex;

    /**
     * Resets the prompt text and the index together, because addItem decides from the text while
     * getSelectedCategory reads the index.
     */
    private void resetCategorySelection(){
        mSpinnerButton.setText(getString(R.string.enterAdditionalItemsScreen_categoryPickerDefault_text));
        selectedCategoryIndex = -1;
    }

    public static AddTextItemFragment newInstance() {
	    AddTextItemFragment fragment = new AddTextItemFragment();

        return fragment;
    }

    /**
     * Sends an analytics event whose label is the item name and whose value is -1, and marks the
     * list manager as syncing. If the button no longer shows the default prompt, the item goes to
     * the selected category and the selection is reset; otherwise it goes to the retailer's
     * default category.
     */
    @SuppressLint("CommitPrefEdits") private void addItem(final String itemName) {
        Logger.getInstance().logAnalytics(new HashMap() {{
            put("KeyEventCategory", "Add UDF Item");
            put("KeyEventAction", "Add to List");
            put("KeyEventLabel", itemName);
            put("KeyEventValue", -1);
        }});
        ShoppingListManager.getInstance().setSyncing(true);
        if (!mSpinnerButton.getText().equals(getString(R.string.enterAdditionalItemsScreen_categoryPickerDefault_text))) {
            addItemToCategory(itemName, getSelectedCategory().getId());
            resetCategorySelection();
        } else {
            addItemToDefaultCategory(itemName);
        }
    }

    /**
     * Adds and logs the item, then, while attached, shows a toast with the item count read after
     * the add, e.g. "Milk added to list (5)". It also sets the activity result to RESULT_CANCELED.
     */
    private void addItemToCategory(String itemName, long categoryId) {
        ShoppingListManager.getInstance().addCategoryItem(itemName, categoryId);
        logAddToList(itemName, categoryId);
        if (getActivity() != null) {
            Toast.makeText(getActivity(),new StringBuffer(itemName).append(" added to list (").append(ShoppingListManager.getInstance().getItemCount()).append(")"),Toast.LENGTH_SHORT).show();
            getActivity().setResult(Activity.RESULT_CANCELED);
        }
    }

    private void addItemToDefaultCategory(String itemName) {
        // The retailer setting is parsed as an int, so a missing or non-numeric value makes
        // parseInt throw NumberFormatException.
        int categoryId = Integer.parseInt(ConfigurationManager.getInstance().getRetailerSetting("AddItemDefaultCategoryID"));
        addItemToCategory(itemName, categoryId);
    }

    /**
     * Builds four sibling XML elements with no root: the HTML-encoded name, the category id, the
     * fixed source CustomerDefined, and the stored list API key. For example, "Milk" in category
     * 12 gives <Name>Milk</Name><CategoryId>12</CategoryId> followed by the Source and ListId
     * elements.
     */
    private void logAddToList(String itemName, long categoryId) {
        String apiKey = DataUtils.getAppPreferences().getString("ShoppingListApiKey", "");
        String xml = new StringBuilder().append("<")
                .append("Name").append(">")
                .append(TextUtils.htmlEncode(itemName))
                .append("</")
                .append("Name")
                .append(">")
                .append("<")
                .append("CategoryId").append(">")
                .append(categoryId)
                .append("</")
                .append("CategoryId")
                .append(">")
                .append("<")
                .append("Source").append(">")
                .append("CustomerDefined")
                .append("</")
                .append("Source")
                .append(">")
                .append("<")
                .append("ListId").append(">")
                .append(apiKey)
                .append("</")
                .append("ListId")
                .append(">")
                .toString();
        Logger.getInstance().logEvent(LoggerEventId.ADD_TO_LIST,xml);
    }

    /**
     * Returns null for a negative index, i.e. when no category has been chosen.
     */
    private Category getSelectedCategory() {
        return selectedCategoryIndex >= 0 ? (Category) categoryAdapter.getItem(selectedCategoryIndex) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the ad layout. Only after this fragment's layout replaces the
        // stub can ButterKnife find the item views under root.
        View root = super.onCreateView(inflater, container, savedInstanceState);
        MWGApp.getComponent().inject(this);
        mainContainerStub.setLayoutResource(R.layout.p2g_add_free_text_items);
        mainContainerStub.inflate();
        ButterKnife.inject(this, root);
        // Saved fields are restored before the adapters are built, so selectedCategoryIndex can
        // relabel the button below.
        Icepick.restoreInstanceState(this, savedInstanceState);

        // When a previous instance left data behind, the spoken candidates and the category list
        // that the saved index refers to are reused. Anything missing falls back to an empty list
        // or to the manager's categories.
        if(RetainedFragment.hasRetainedFragment(getFragmentManager(), "addtextitemfragment_retained_fragment")) {
            final RetainedFragment fragment = RetainedFragment.findRetainedFragment(getFragmentManager(), "addtextitemfragment_retained_fragment");
            voiceResults = (List) fragment.getObject("addtextitemfragment_retained_fragment_voice_results");
            categories = (List) fragment.getObject("addtextitemfragment_retained_fragment_categories");
        }

        if(voiceResults == null){
            voiceResults = new ArrayList();
        }

        if(categories == null){
            categories = ShoppingListManager.getInstance().getCategories();
        }

        speechResultsAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, voiceResults);

        categoryAdapter = new ArrayAdapter(getActivity(), android.R.layout.select_dialog_singlechoice, categories);
        categoryAdapter.setDropDownViewResource(R.layout.p2g_spinner_dropdown_item);

        // A restored index above 0 relabels the button with that category's name.
        if(selectedCategoryIndex > 0){
            mSpinnerButton.setText(((Category) categoryAdapter.getItem(selectedCategoryIndex)).getName());
        }

        // If no installed activity can handle speech recognition, the speak button is disabled and
        // its listener removed.
        Intent voice = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        PackageManager pm = getActivity().getPackageManager();
        List activities = pm.queryIntentActivities(voice, 0);
        if (activities.isEmpty()) {
            mSpeakItemNameButton.setEnabled(false);
            mSpeakItemNameButton.setOnClickListener(null);
        }
        // Each view creation sets the manager's syncing flag back to false; addItem sets it to
        // true.
        ShoppingListManager.getInstance().setSyncing(false);
        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1234 is the request code that onClickSpeakFreeTextItemName uses.
        if (requestCode == 1234 && resultCode == Activity.RESULT_OK) {
            voiceResults = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // The adapter keeps its own list, so the new results are copied into it
            speechResultsAdapter.clear();
            if (voiceResults != null) {
                speechResultsAdapter.addAll(voiceResults);
            }
            speechResultsAdapter.notifyDataSetChanged();

            // The candidates are shown with the first one preselected. Picking one only copies it
            // into the name field; nothing is added until the add button is pressed.
            new AlertDialog.Builder(getActivity()).setTitle(R.string.add_free_text_item_speech_results_dialog_title).setSingleChoiceItems(speechResultsAdapter, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String selection = (String) speechResultsAdapter.getItem(which);
                    mItemNameEditText.setText(selection);
                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.alert_cancel, null).create().show();
            // The result code is changed before calling super, so the superclass sees a handled
            // speech result as RESULT_CANCELED.
            resultCode = Activity.RESULT_CANCELED;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected int getAdType() {
        // Any nonzero value makes AdvertisedFragment load an ad into its banner.
        return 3;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);

        // onCreateView reads the lists back from the fragment with this tag, using the same two
        // keys.
        final RetainedFragment fragment = RetainedFragment.getOrCreateRetainedFragment(getFragmentManager(), "addtextitemfragment_retained_fragment");
        fragment.putObject("addtextitemfragment_retained_fragment_voice_results", voiceResults);
        fragment.putObject("addtextitemfragment_retained_fragment_categories", categories);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after the base class has removed and destroyed the ad view, and clears the bound
        // view fields.
        ButterKnife.reset(this);
    }

    @OnClick(R.id.add_free_text_item_spinner)
    public void onClickAddFreeItemFromSpinner() {
        if(getActivity() != null) {
            // The dialog preselects selectedCategoryIndex, so -1 shows no item checked; choosing
            // one stores its position and shows its name on the button.
            new AlertDialog.Builder(getActivity()).setSingleChoiceItems(categoryAdapter, selectedCategoryIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String selection = ((Category) categoryAdapter.getItem(which)).getName();
                    selectedCategoryIndex = which;
                    mSpinnerButton.setText(selection);
                    dialog.dismiss();
                }
            }).create().show();
        }
    }

    @OnClick(R.id.add_free_text_item_addButton)
    public void onClickAddToList(View view) {
        // The name is trimmed, so whitespace-only input counts as empty and triggers the
        // missing-name alert.
        String itemName = mItemNameEditText.getText().toString().trim();
        if (!itemName.isEmpty()) {
            addItem(itemName);
        } else {
            if(getActivity() != null) {
                new AlertDialog.Builder(getActivity()).setMessage(R.string.message_itemNameMissing).setPositiveButton(R.string.alert_ok, null).create().show();
            }
        }
        // The field is cleared and the keyboard hidden whether or not an item was added.
        mItemNameEditText.setText("");
	    if(getActivity() != null) {
		    DisplayUtils.hideKeyboard(view, getActivity());
	    }
    }

    @OnClick(R.id.add_free_text_item_speak)
    public void onClickSpeakFreeTextItemName() {
        // Free-form recognition with a prompt; the result comes back to onActivityResult under
        // request code 1234.
        Intent voice = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        voice.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        voice.putExtra(RecognizerIntent.EXTRA_PROMPT, getResources().getString(R.string.add_free_text_item_speech_extra_prompt));
        startActivityForResult(voice, 1234);
    }

    @OnEditorAction(R.id.add_free_text_item_name_field)
    public boolean onEditorActionAddItem(TextView textView, int i, KeyEvent keyEvent) {
	    if(getActivity() != null) {
		    DisplayUtils.hideKeyboard(textView, getActivity());
	    }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume logs a page view and screen data. The page-load event is skipped while the
        // fragment is being removed.
        Logger.getInstance().logPageView("/planning/shoppinglist/additem/");
        Logger.getInstance().logData(new HashMap() {{
            put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
            put("KeyLotameScreenName", "/planning/shoppinglist/additem/");
            put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting
                    ("ChainID"));
        }});
        if(!isRemoving()) {
            Logger.getInstance().logEvent(LoggerEventId.PAGE_LOAD, "<" +
                    "Name>" + AddTextItemFragment.class.getSimpleName() + "</Name>");
        }
    }
}
