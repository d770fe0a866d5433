/*
 * Lets the user enter or pick an e-mail address and send a recipe, a receipt or the shopping list
 * to it. onCreate picks the source from whichever intent extra is present and keeps it in
 * sourceType. The send button checks the address, shows a progress dialog and hands off to the
 * matching manager, with this activity as the EmailDelegate. onSuccess or onError then replaces
 * the progress dialog with a result alert. The contact icon starts the system contact picker, and
 * onActivityResult reads that contact's e-mail rows and fills the field, asking the user to choose
 * when there are several.
 */
package com.altario.p2g.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Receipt;
import com.altario.CircularData.p2g.data.RecipeDetails;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.business.ReceiptsManager;
import com.altario.p2g.business.RecipesManager;
import com.altario.p2g.business.ShoppingListManager;
import com.altario.p2g.business.callbacks.EmailDelegate;
import com.altario.util.ActivityUtil;
import com.altario.util.DisplayUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EmailListActivity extends P2GSlideMainActivity implements EmailDelegate {

    /**
     * emailField and sendButton are bound in onCreate; onError's Retry relies on sendButton to
     * resend.
     */
    EditText emailField;
    Button sendButton;
    /**
     * 0 (default) is the shopping list, 1 a recipe and 2 a receipt; set only in onCreate and read
     * by onClick and onResume.
     */
    private int sourceType;
    private Long recipeId;
    private String recipeName;
    /**
     * Passed to startActivityForResult when the contact picker is opened and matched again in
     * onActivityResult to recognise that result.
     */
    private int contactPickRequestCode = 100;

    /**
     * Dismisses any open dialog through ActivityUtil first, so the progress dialog from a send is
     * replaced by this alert. A negativeButtonId of 0 means no negative button, and
     * setCancelable(false) makes the user press a button to close it.
     */
    private void showAlertDialog(int alertMessageId, int positiveButtonId, DialogInterface.OnClickListener positiveClickListener, int negativeButtonId, DialogInterface.OnClickListener negativeClickListener) {
        ActivityUtil.dismissDialog(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(alertMessageId).setPositiveButton(positiveButtonId, positiveClickListener);

        if (negativeButtonId != 0) {
            builder.setNegativeButton(negativeButtonId, negativeClickListener);
        }

        builder.setCancelable(false);
        builder.create().hide();
        builder.create().show();
    }

    @Override
    protected int setupAdView() {
        return R.layout.p2g_email_list_screen;
    }

/*------Delegate methods--callback of service call(Email List/Recipe)-------*/

    @Override
    public void onSuccess() {
        // The success alert has only an OK button; pressing it finishes this screen with a
        // slide-right transition.
        showAlertDialog(R.string.message_emailSent, R.string.alert_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        }, 0, null);
        ActivityUtil.dismissDialog(this);
    }

    @Override
    public void onError() {
        // Retry calls sendButton.performClick(), which runs onClick again, so the address is
        // checked again and the same source is resent. Cancel has a null listener and only closes
        // the alert, leaving the user on this screen.
        showAlertDialog(R.string.message_emailFailed, R.string.retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                sendButton.performClick();
            }
        }, R.string.alert_cancel, null);
        ActivityUtil.dismissDialog(this);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick from the contact picker is handled; a cancelled pick leaves the
        // field unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == contactPickRequestCode) {
                String uriString;
                final List<CharSequence> contactList = new ArrayList<CharSequence>();
                Cursor emailCur = null;
                // Ends up holding the last address read, or stays empty if the contact has none or
                // the query fails; resolveEmailSelected uses that emptiness to detect a contact
                // without addresses.
                String address = "";
                try {
                    // The last path segment of the returned contact URI is used as the contact id
                    // in the Email query. A null intent or URI throws here and is caught, leaving
                    // the list empty.
                    uriString = data.getData().getLastPathSegment();

                    // Selects the Email data rows whose CONTACT_ID matches, one row per stored
                    // address, and the loop below copies each DATA value into contactList.
                    emailCur = getContentResolver().query(Email.CONTENT_URI, null, Email.CONTACT_ID + "=?", new String[]{uriString}, null);
                    int emailIdx = emailCur.getColumnIndex(Email.DATA);
                    if (emailCur.moveToFirst()) {
                        while (!emailCur.isAfterLast()) {
                            address = emailCur.getString(emailIdx);
                            contactList.add(address);
                            emailCur.moveToNext();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (emailCur != null) {
                        emailCur.close();
                    }
                    // Runs in finally, so the user still gets feedback after an exception; an
                    // empty list then ends in the no-addresses alert.
                    resolveEmailSelected(contactList, address);
                }

            }
        }
    }

    /**
     * With more than one address this shows a list dialog and fills the field with the tapped
     * entry. With exactly one it fills the field directly, and with none it sets the field to
     * empty and shows an alert. For example, a contact with two addresses gets a two-item chooser,
     * while a contact with one address has it filled in at once.
     */
    private void resolveEmailSelected(List<CharSequence> contactList, String address) {
        final CharSequence[] items = contactList.toArray(new String[contactList.size()]);
        final String finalAddress = address;
        AlertDialog.Builder contactsDialog = new AlertDialog.Builder(this);
        contactsDialog.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                String emailAddress = items[item].toString();
                emailField.setText(emailAddress);
            }
        });
        AlertDialog dialog = contactsDialog.create();
        if (contactList.size() > 1) {
            dialog.show();
        } else {
            emailField.setText(finalAddress);
        }
        /*
         * If no email address associated to Selected Contact
         */
        if (address.length() == 0) {
            // The OK listener is empty, so pressing it only dismisses the alert.
            new AlertDialog.Builder(this).setMessage("There are no e-mail addresses associated to this contact.").setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).setCancelable(false).create().show();
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The shopping-list analytics event is logged on every press of send, before the address
        // is checked.
        if (view.getId() == R.id.email_list_send_button) {
            Logger.getInstance().logAnalytics(new HashMap<String, Serializable>() {{
                put("KeyEventCategory", "Shopping List");
                put("KeyEventAction", "Manage List");
                put("KeyEventLabel", "Email Shopping List");
                put("KeyEventValue", -1);
            }});

            // An invalid address shows an alert and sends nothing; no progress dialog is started
            // in that case.
            if (!DisplayUtils.isValidEmail(emailField.getText().toString())) {
                new AlertDialog.Builder(this).setMessage(R.string.message_emailInvalid).setPositiveButton(R.string.alert_ok, null).create().show();
            } else {
                // The progress dialog stays up until onSuccess or onError replaces it through
                // showAlertDialog.
                ActivityUtil.showProgressDialog(this);
                // Source 1 sends the recipe name and id stored in onCreate. Source 2 reads the
                // Receipt from the intent again on each send. Any other value sends the shopping
                // list.
                if (sourceType == 1) {
                    RecipesManager.getInstance().emailRecipe(this, emailField.getText().toString(), recipeName, recipeId);
                } else if (sourceType == 2) {
                    Receipt emailReceipt = (Receipt) getIntent().getSerializableExtra("EmailReceipt");
                    ReceiptsManager.getInstance().emailReceipt(emailReceipt, emailField.getText().toString(), this);
                    Logger.getInstance().logAnalytics(new HashMap<String, Serializable>() {{
                        put("KeyEventCategory", "Receipt");
                        put("KeyEventAction", "Email Receipt");
                        put("KeyEventLabel", "");
                        put("KeyEventValue", -1);
                    }});
                } else {
                    ShoppingListManager.getInstance().sendEmail(emailField.getText().toString(), this);
                }
            }
        } else if (view.getId() == R.id.email_list_choose_contact) {
            // Opens the system contact picker; its result comes back in onActivityResult under
            // contactPickRequestCode.
            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK);
            contactPickerIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            startActivityForResult(contactPickerIntent, contactPickRequestCode);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }

    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // EmailRecipe is checked before EmailReceipt, so an intent carrying both is treated as a
        // recipe. The ad placement number chosen in each branch is passed to loadAd at the end of
        // onCreate.
        if (getIntent().hasExtra("EmailRecipe")) {
            sourceType = 1; // from Recipe
            adPlacement = 5;
            TextView emailRecipeNameText = (TextView) findViewById(R.id.email_recipe_name);
            TextView emailRecipeLabel = (TextView) findViewById(R.id.email_recipe_label);
            emailRecipeNameText.setVisibility(View.VISIBLE);

            Bundle extras = getIntent().getExtras();
            // recipeName and recipeId are taken here from the RecipeDetails extra and later passed
            // unchanged to emailRecipe.
            RecipeDetails emailRecipeDetails = (RecipeDetails) extras.get("EmailRecipe");
            recipeName = emailRecipeDetails.getSource();
            recipeId = emailRecipeDetails.getTotalTime();

            emailRecipeNameText.setText(recipeName);
            emailRecipeLabel.setVisibility(View.VISIBLE);
            setTitleBar(getString(R.string.emailRecipeScreen_title));
        } else if (getIntent().hasExtra("EmailReceipt")) {
            sourceType = 2; // from receipt
            adPlacement = 14;
            setTitleBar(getString(R.string.emailReceiptScreen_title));
        } else {
            setTitleBar(getString(R.string.emailShoppingListScreen_title));
            adPlacement = 3;
        }
        // The field and both clickable views are bound for all three sources, and both clicks are
        // routed to this activity's onClick.
        emailField = (EditText) findViewById(R.id.email_list_to);
        sendButton = (Button) findViewById(R.id.email_list_send_button);
        ImageView chooseContact = (ImageView) findViewById(R.id.email_list_choose_contact);
        sendButton.setOnClickListener(this);
        chooseContact.setOnClickListener(this);
        loadAd(adPlacement, R.id.email_list_ad_linear_layout);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The shopping-list page view and Lotame data are logged for every source except recipes,
        // so receipts are logged under the shopping-list path as well.
        if (sourceType != 1) {
            Logger.getInstance().logPageView("/planning/shoppinglist/manage/email/");
            Logger.getInstance().logData(new HashMap<String, Serializable>() {
                {
                    put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
                    put("KeyLotameScreenName", "/planning/shoppinglist/manage/email/");
                    put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
                }
            });
        }

        // The PAGE_LOAD event is skipped when the activity is already finishing.
        if (!isFinishing()) {
            Logger.getInstance().logEvent(LoggerEventId.PAGE_LOAD, "<Name>" + EmailListActivity.class.getSimpleName() + "</Name>");
        }
    }
}
