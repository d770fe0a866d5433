/*
 * Runs the third of four checkout steps as a chain of broadcasts: onCreate fetches the checkout,
 * and each later fetch starts only after the earlier one's success broadcast reaches a receiver
 * set up in onSuccess (checkout, then payment methods, then addresses). Loaded payments are sorted
 * into the PaymentManager singleton's cards, bank accounts and payment options lists, and rows are
 * built for them. paymentRows keeps the same order as the options list, and row clicks, onPause
 * and the continue check all depend on that. Pressing continue checks the approved rows, collects
 * the payments and submits the billing address, then the payment, and on success moves to the
 * vendor or review screen. Failure broadcasts open dialogs that retry the failed call, cancel, or
 * restart this activity.
 */
package com.altario.s2g.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.s2g.data.Address;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.CircularData.s2g.data.Invoice;
import com.altario.CircularData.s2g.data.Payment;
import com.altario.CircularData.s2g.data.PaymentMethods;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.s2g.business.BusinessConstants;
import com.altario.s2g.business.CheckoutManager;
import com.altario.s2g.business.PaymentManager;
import com.altario.s2g.business.ServicesApiEntryManager;
import com.altario.s2g.business.UserManager;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Checkout step where the user picks payment methods, a promo code and the billing contact.
 */
public class CheckoutPayment extends S2GSlideMainActivity {

  /**
   * Shows either the formatted billing address or a hint text; updateCartButton and
   * onAddressLoadFailed set it.
   */
  private TextView contactText;
  /**
   * Raw list of Payment objects from the loaded payment methods, copied in
   * unregisterSlideReceivers just before buildPaymentRows sorts it.
   */
  private ArrayList payments;
  /**
   * Rows built for the payment options, in the same order as PaymentManager's options list, so
   * index i here pairs with option i in onClick, onPause and the continue check.
   */
  private ArrayList paymentRows;
  private LinearLayout paymentLayout;
  private Button continueButton;
  private EditText promoCodeEditText;
  private Button promoCodeButton;
  /**
   * True after the promo button has stored the typed code; the next press clears it and flips this
   * back.
   */
  private boolean promoApplied;
  private AlertDialog errorDialog;
  /**
   * Chooses what tapping the contact area opens: 1 the address book, 2 the new-address screen, and
   * 0 (the value before addresses arrive) nothing.
   */
  private int addressState;
  /**
   * Editable row for a single default card; stays null with zero or several default cards, and
   * then continue adds the chosen payment without checking any fields.
   */
  private View primaryPaymentRow;
  /**
   * Picker row used when several default cards exist; onResume rebinds it so it shows the current
   * payment.
   */
  private View paymentTypesRow;

  /**
   * Intent filters.
   */
  private IntentFilter billingSubmittedFilter;
  private IntentFilter billingSubmitFailedFilter;
  private IntentFilter checkoutLoadedFilter;
  private IntentFilter checkoutLoadFailedFilter;
  private IntentFilter paymentMethodsLoadedFilter;
  private IntentFilter paymentMethodsLoadFailedFilter;
  private IntentFilter paymentOptionsSavedFilter;
  private IntentFilter paymentOptionsSaveFailedFilter;
  private IntentFilter addressesLoadedFilter;
  private IntentFilter addressesLoadFailedFilter;

  /** True while the receivers registered in onCreate have not yet been seen by onResume. */
  private boolean receiversRegisteredInCreate;


  /**
   * Reads the billing nickname from the private "user.preferences" file and scans the address book
   * for an address with the same nickname, returning true on the first match and false when none
   * matches or the book is empty.
   */
  private boolean isBillingAddressSaved() {
    boolean found = false;
    final SharedPreferences settings = getApplicationContext().getSharedPreferences("user.preferences", MODE_PRIVATE);
    String addressNickname = settings.getString("AddressBillingID", null);
    for (int i = 0; i < UserManager.getInstance().getAddressBook().getAddresses().size(); i++) {
      if (addressNickname.equals(UserManager.getInstance().getAddressBook().getAddresses().get(i).getNickname())) {
        found = true;
        break;
      }
    }
    return found;
  }



  /**
   * Inflates an editable payment row and sets its toggle, its field widths and its divider from
   * the payment's flags and its place in the list.
   */
  private View createPaymentRow(Payment payment, int position, boolean last) {
    View paymentRow = getLayoutInflater().inflate(R.layout.s2g_primary_payment_row, null);
    RelativeLayout editableRow = (RelativeLayout) paymentRow.findViewById(R.id.checkout_payment_row_content_layout);
    EditText cardNumberEditText = (EditText) paymentRow.findViewById(R.id.checkout_payment_row_card_number_et);
    EditText amountEditText = (EditText) paymentRow.findViewById(R.id.checkout_payment_row_amount_et);

    ToggleButton toggleButton = (ToggleButton) paymentRow.findViewById(R.id.checkout_payment_row_toggle_button);
    setToggleState(payment, toggleButton);

    // Only non-default payments get a click listener, and they get their list position as tag;
    // onClick uses that tag to index the payment options list.
    if (!payment.getDefaultCard()) {
      paymentRow.setOnClickListener(this);
      paymentRow.setTag(position);
    }

    // Expired-only widens the card-number field to full width, and saved-only widens the amount
    // field; when both flags or neither hold, the widths stay as inflated.
    if (payment.getExpired() && !payment.getSaved()) {
      ViewGroup.LayoutParams layoutParams = cardNumberEditText.getLayoutParams();
      layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
      cardNumberEditText.setLayoutParams(layoutParams);

    } else if (payment.getSaved() && !payment.getExpired()) {
      ViewGroup.LayoutParams layoutParams = amountEditText.getLayoutParams();
      layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
      amountEditText.setLayoutParams(layoutParams);
    }

    // The last row hides its divider so no line trails the list.
    if (last) {
      paymentRow.findViewById(R.id.payment_divider).setVisibility(View.GONE);

      if (payment.getDefaultCard()) {
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) editableRow.getLayoutParams();
        // Quarters the vertical margins of a last default-card row by integer division, e.g. a top
        // margin of 16 px becomes 4 and a bottom margin of 10 becomes 2.
        marginParams.setMargins(marginParams.leftMargin, marginParams.topMargin / 4, marginParams.rightMargin, marginParams.bottomMargin / 4);
      }
    }
    return paymentRow;
  }

  /**
   * Linear search by nickname that returns the first matching address, or null when none matches;
   * the callers then store that null as the secondary address.
   */
  private Address findAddressById(String addressNickname) {
    for (int i = 0; i < UserManager.getInstance().getAddressBook().getAddresses().size(); i++) {
      if (UserManager.getInstance().getAddressBook().getAddresses().get(i).getNickname().equals(addressNickname)) {
        return UserManager.getInstance().getAddressBook().getAddresses().get(i);
      }
    }
    return null;
  }

  /**
   * Checks the card-number text stored in getCardholderName against two bounds. getExpYear is the
   * longest allowed length and getExpMonth the shortest, and a zero turns that check off. The
   * maximum check runs first, so an over-long entry never reaches the minimum check. Returns null
   * when neither bound is broken.
   */
  private String getCardLengthError(Payment payment) {
    StringBuilder alertMessageBuilder = new StringBuilder();

    // For example, with getExpYear 16 and a 19-character entry, 19 > 16 gives the maximum message
    // followed by the last-four value and the bound 16.
    if (payment.getExpYear() != 0 && payment.getCardholderName().length() > payment.getExpYear()) {
      alertMessageBuilder.append(getString(R.string.mcCheckoutPayment_maximumCardNumberMessage_format))
          .append(" ").append(payment.getLastFour()).append(" ").append(" ").append(payment.getExpYear());

      return alertMessageBuilder.toString();
    }

    if (payment.getExpMonth() != 0) {
      alertMessageBuilder = new StringBuilder();

      // With getExpMonth 13 and a 10-character entry, 10 < 13 gives the minimum message followed
      // by the bound and the last-four value.
      if (payment.getCardholderName().length() < payment.getExpMonth()) {
        alertMessageBuilder.append(getString(R.string.mcCheckoutPayment_minimumCardNumberMessage_format))
            .append(" ").append(payment.getExpMonth()).append(" ").append(" ").append(payment.getLastFour());

        return alertMessageBuilder.toString();
      }
    }

    return null;
  }

  /**
   * Returns the error text for a missing input, or null. An expired and saved payment needs both
   * fields, an expired one only the card-number field and a saved one only the amount field; a
   * payment with neither flag passes. Each message is formatted with the payment's last-four
   * value.
   */
  private String validatePaymentInputs(Payment payment, EditText cardNumberEditText, EditText amountEditText) {

    String message = null;
    if (payment.getExpired() && payment.getSaved()) {
      if (DataUtils.isBlank(cardNumberEditText.getText().toString()) || DataUtils.isBlank(amountEditText.getText().toString())) {
				// When both fields are blank, one combined message is shown instead of two
				// separate ones.
				if (DataUtils.isBlank(cardNumberEditText.getText().toString()) && DataUtils.isBlank(amountEditText.getText().toString())) {
					message = String.format(getString(R.string.mcChoosePayment_bothInputMissingMessage_format), payment.getLastFour());
        } else if (DataUtils.isBlank(cardNumberEditText.getText().toString())) {
          message = String.format(getString(R.string.mcChoosePayment_cardNumberMissing_format), payment.getLastFour());
        } else if (DataUtils.isBlank(amountEditText.getText().toString())) {
          message = String.format(getString(R.string.mcChoosePayment_amountMissing_format), payment.getLastFour());
        }
      }
    } else if (payment.getExpired()) {
      if (DataUtils.isBlank(cardNumberEditText.getText().toString())) {
        message = String.format(getString(R.string.mcChoosePayment_cardNumberMissing_format), payment.getLastFour());
      }
    } else if (payment.getSaved()) {
      if (DataUtils.isBlank(amountEditText.getText().toString())) {
        message = String.format(getString(R.string.mcChoosePayment_amountMissing_format), payment.getLastFour());
      }
    }
    return message;
  }

  /**
   * Handles a failed checkout load and falls back to the generic connection text when the
   * broadcast carries no error. The dialog can't be cancelled: retry shows progress and fetches
   * the checkout again, and cancel finishes this activity.
   */
  private void showLoadPaymentError(Intent intent) {
    ActivityUtil.dismissDialog(this);
    ErrorMessage errorMessage = (ErrorMessage) intent.getSerializableExtra("Error Message");
    if (errorMessage == null) {
      errorMessage = new ErrorMessage();
      errorMessage.setMessage(getString(R.string.message_genericConnectionError));
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(errorMessage.getMessage())
        .setCancelable(false)
        .setPositiveButton(getResources().getString(R.string.alert_retry), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            ActivityUtil.showProgressDialog(CheckoutPayment.this);
            CheckoutManager.getInstance().fetchCheckout();
          }
        })
        .setNegativeButton(getResources().getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            finish();
          }
        });
    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }



  /**
   * Syncs a row's toggle and fields with the payment's approved flag. When approved, the message
   * shows only if there is expiration text, and the editable area opens with the fields that
   * validatePaymentInputs will check for that expired/saved combination. When not approved, the
   * editable area, both fields and the message are hidden.
   */
  private void updatePaymentRowVisibility(View view, Payment payment) {
    RelativeLayout editableLayout = (RelativeLayout) view.findViewById(R.id.checkout_payment_row_editable_layout);
    EditText cardNumberEditText = (EditText) view.findViewById(R.id.checkout_payment_row_card_number_et);
    EditText amountEditText = (EditText) view.findViewById(R.id.checkout_payment_row_amount_et);
    TextView messageLayout = (TextView) view.findViewById(R.id.checkout_payment_row_message);
    ToggleButton toggleButton = (ToggleButton) view.findViewById(R.id.checkout_payment_row_toggle_button);
    setToggleState(payment, toggleButton);

    if (payment.getApproved()) {
      if (!DataUtils.isBlank(payment.getExpiration())) {
        messageLayout.setVisibility(View.VISIBLE);
      }

      if (payment.getExpired() && payment.getSaved()) {
        editableLayout.setVisibility(View.VISIBLE);
        cardNumberEditText.setVisibility(View.VISIBLE);
        amountEditText.setVisibility(View.VISIBLE);
      } else if (payment.getExpired()) {
        editableLayout.setVisibility(View.VISIBLE);
        cardNumberEditText.setVisibility(View.VISIBLE);
      } else if (payment.getSaved()) {
        editableLayout.setVisibility(View.VISIBLE);
        amountEditText.setVisibility(View.VISIBLE);
      }
    } else {
      editableLayout.setVisibility(View.GONE);
      amountEditText.setVisibility(View.GONE);
      cardNumberEditText.setVisibility(View.GONE);
      messageLayout.setVisibility(View.GONE);
    }
  }


  /**
   * Fills a row that opens CheckoutPaymentMethods. With a null payment it stands for the primary
   * choice and is tagged "PrimaryMethod": it shows the current PaymentManager payment's image when
   * getNickname is set, otherwise its last-four text, or a select prompt with a red asterisk when
   * no payment is chosen. With a payment it shows that payment in the secondary format and is
   * tagged with its position.
   */
  private void bindPrimaryOption(View view, Payment payment, int position, boolean last) {
    TextView primaryPaymentText = (TextView) view.findViewById(R.id.checkout_payment_primary_option_text);
    ImageView primaryPaymentImage = (ImageView) view.findViewById(R.id.checkout_payment_types_row_image);
    RelativeLayout text = (RelativeLayout) view.findViewById(R.id.checkout_payment_disclosure_layout);
    text.setOnClickListener(this);

    if (payment == null) {
      if (PaymentManager.getInstance().getPayment() != null) {
        if(PaymentManager.getInstance().getPayment().getNickname() != null)
        {
          primaryPaymentImage.setVisibility(View.VISIBLE);
          Picasso.with(this)
                  .load(PaymentManager.getInstance().getPayment().getNickname())
                  .into(primaryPaymentImage);
          // Clears the text so only the loaded image shows.
          primaryPaymentText.setText("");
        }
        else {
          // Clears any image left from an earlier bind, since onResume rebinds this same row.
          primaryPaymentImage.setImageDrawable(null);
          primaryPaymentImage.setVisibility(View.GONE);
          primaryPaymentText.setText(PaymentManager.getInstance().getPayment().getLastFour());
        }
      } else {
        primaryPaymentText.setText(Html.fromHtml(new StringBuilder().append(getResources().getString(R.string.mcCheckoutPayment_selectMethod_text)).append("<font color=\"red\"> *</font>").toString()));
      }
      text.setTag("PrimaryMethod");
    } else {
      primaryPaymentText.setText(String.format(getResources().getString(R.string.mcCheckoutPayment_multipleSecondaryMethod_format), payment.getLastFour()));
      text.setTag(position);
    }

    if (last) {
      view.findViewById(R.id.payment_divider).setVisibility(View.GONE);
    }
  }

  /**
   * Default cards show checked whatever their approved flag is; other payments mirror their
   * approved flag.
   */
  private void setToggleState(Payment payment, ToggleButton toggleButton) {
    if (payment.getDefaultCard()) {
      toggleButton.setChecked(true);
    } else {
      toggleButton.setChecked(payment.getApproved());
    }
  }


  /**
   * Handles a failed payment-methods load; retry shows progress and fetches the payment methods
   * again, and cancel only closes the dialog.
   */
  private void showSubmitPaymentError(Intent intent) {
    ActivityUtil.dismissDialog(this);
    ErrorMessage errorMessage = (ErrorMessage) intent.getSerializableExtra("Error Message");
    if (errorMessage == null) {
      errorMessage = new ErrorMessage();
      errorMessage.setMessage(getString(R.string.message_genericConnectionError));
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(errorMessage.getMessage())
        .setCancelable(false)
        .setPositiveButton(getResources().getString(R.string.alert_retry), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            ActivityUtil.showProgressDialog(CheckoutPayment.this);
            PaymentManager.getInstance().fetchPayments();
          }
        })
        .setNegativeButton(getResources().getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });
    AlertDialog alertDialog = builder.create();
    alertDialog.show();

  }



  /**
   * Puts a payment's display data into an editable row. It shows the image from getNickname
   * through Picasso, or the last-four text when that is null, and the expiration text when
   * present. The card-number field is filled from getCardholderName and the amount field from
   * getBillingZip, the same fields continue and onPause write to, so values restored from the gift
   * card list appear again.
   */
  private void bindPaymentRow(View view, Payment payment) {
    TextView paymentName = (TextView) view.findViewById(R.id.checkout_payment_row_name);
    TextView paymentAmount = (TextView) view.findViewById(R.id.checkout_payment_row_card_number_et);
    TextView paymentText = (TextView) view.findViewById(R.id.checkout_payment_row_amount_et);
    ImageView paymentImage = (ImageView) view.findViewById(R.id.checkout_payment_row_image);

    if (payment.getNickname() == null) {
      paymentName.setText(payment.getLastFour());
    } else {
      paymentImage.setVisibility(View.VISIBLE);
      Picasso.with(this)
              .load(payment.getNickname())
              .fit()
              .into(paymentImage);
    }

    if (!DataUtils.isBlank(payment.getExpiration())) {
      TextView messageText = (TextView) view.findViewById(R.id.checkout_payment_row_message);
      messageText.setText(payment.getExpiration());
    }

    // Only non-blank stored values are written back, and only into the fields that this
    // expired/saved combination uses.
    if (payment.getExpired() && payment.getSaved()
        && !DataUtils.isBlank(payment.getCardholderName()) && !DataUtils.isBlank(payment.getBillingZip())) {
      paymentAmount.setText(payment.getCardholderName());
      paymentText.setText(payment.getBillingZip());
    } else if (payment.getExpired() && !DataUtils.isBlank(payment.getCardholderName())) {
      paymentAmount.setText(payment.getCardholderName());
    } else if (payment.getSaved() && !DataUtils.isBlank(payment.getBillingZip())) {
      paymentText.setText(payment.getBillingZip());
    }
  }

  /**
   * Handles a failed payment submit. For HTTP status 400, 404 or 500 the only button starts this
   * activity again with FLAG_ACTIVITY_CLEAR_TOP, which closes the activities stacked above it. Any
   * other code, including the -1 used when the extra is missing, offers a retry of submitPayment
   * or cancel. The fallback text here is the payment-options failure message, not the generic one.
   */
  final void showPutPaymentOptionsError(Intent intent) {

    int errorCode = intent.getIntExtra("Error code", -1);
    ErrorMessage errorMessage = (ErrorMessage) intent.getSerializableExtra("Error Message");
    if (errorMessage == null) {
      errorMessage = new ErrorMessage();
      errorMessage.setMessage(getString(R.string.message_putPaymentOptionsFailed));
    }

    AlertDialog alertDialog;
    if (errorCode == 404 || errorCode == 400 || errorCode == 500) {
      ActivityUtil.dismissDialog(this);
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(errorMessage.getMessage())
          .setCancelable(false)
          .setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              Intent actIntent = new Intent(CheckoutPayment.this, CheckoutPayment.class);
              actIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              startActivity(actIntent);
            }
          });
      alertDialog = builder.create();
      alertDialog.show();
    } else {

      ActivityUtil.dismissDialog(this);
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(errorMessage.getMessage())
          .setCancelable(false)
          .setPositiveButton(getResources().getString(R.string.alert_retry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              ActivityUtil.showProgressDialog(CheckoutPayment.this);
              PaymentManager.getInstance().submitPayment();
            }
          })
          .setNegativeButton(getResources().getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
            }
          });
      alertDialog = builder.create();
      alertDialog.show();
    }
  }

  /**
   * Same pattern for a failed billing address submit: 400, 404 or 500 starts this screen again,
   * and other codes offer a retry of submitBillingAddress, whose success again leads through
   * onPaymentDataRefreshed to the payment submit.
   */
  final void showPaymentSubmitError(Intent intent) {

    int errorCode = intent.getIntExtra("Error code", -1);
    ErrorMessage errorMessage = (ErrorMessage) intent.getSerializableExtra("Error Message");
    if (errorMessage == null) {
      errorMessage = new ErrorMessage();
      errorMessage.setMessage(getString(R.string.message_genericConnectionError));
    }

    AlertDialog alertDialog;
    if (errorCode == 400 || errorCode == 404 || errorCode == 500) {
      ActivityUtil.dismissDialog(this);
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(errorMessage.getMessage())
          .setCancelable(false)
          .setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              Intent actIntent = new Intent(CheckoutPayment.this, CheckoutPayment.class);
              actIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              startActivity(actIntent);
            }
          });
      alertDialog = builder.create();
      alertDialog.show();
    } else {
      ActivityUtil.dismissDialog(this);
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(errorMessage.getMessage())
          .setCancelable(false)
          .setPositiveButton(getResources().getString(R.string.alert_retry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              ActivityUtil.showProgressDialog(CheckoutPayment.this);
              CheckoutManager.getInstance().submitBillingAddress();
            }
          })
          .setNegativeButton(getResources().getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
            }
          });
      alertDialog = builder.create();
      alertDialog.show();
    }
  }

  /**
   * Method that builds the order summary section of the layout.
   */
  private void buildOrderSummary() {
    // Appends one row per checkout item to the review layout, then an estimated total row whose
    // value is the checkout's getPaymentToken text.
    LinearLayout orderReviewLayout = (LinearLayout) findViewById(R.id.checkout_payment_order_review_layout);
    for (Invoice invoice : (ArrayList<Invoice>) CheckoutManager.getInstance().getCheckout().getItems()) {
      View invoiceRow = getLayoutInflater().inflate(R.layout.s2g_invoice_row, orderReviewLayout, false);
      ((TextView) invoiceRow.findViewById(R.id.invoice_row_text)).setText(invoice.getLabel());
      float density = getResources().getDisplayMetrics().density;
      // Converts the padding resource from dp to pixels, rounding to nearest by adding 0.5 before
      // the int cast: a value of 5 at density 1.5 gives 7.5 + 0.5 = 8.0, which gives 8, while the
      // bare cast of 7.5 would give 7.
      invoiceRow.setPadding(0, 0, 0, (int) (getResources().getInteger(R.integer.order_summary_invoice_padding) * density + 0.5F));
      orderReviewLayout.addView(invoiceRow);

      // Invoices with sub items list each sub item as its own bulleted row.
      if (invoice.getSubItems() != null) {
        for (Invoice subItem : (ArrayList<Invoice>) invoice.getSubItems()) {
          // Each sub item line is four spaces, a bullet made from the HTML entity, a space and the
          // label.
          StringBuilder subItemText = new StringBuilder("    ");
          subItemText.append(Html.fromHtml("<font>&#x2022</font>").toString());
          subItemText.append(" ").append(subItem.getLabel());
          View subItemRow = getLayoutInflater().inflate(R.layout.s2g_invoice_row, orderReviewLayout, false);
          ((TextView) subItemRow.findViewById(R.id.invoice_row_text)).setText(subItemText.toString());
          ((TextView) subItemRow.findViewById(R.id.invoice_row_value)).setText(subItem.getValue());
          subItemRow.setPadding(0, 0, 0, (int) (getResources().getInteger(R.integer.order_summary_invoice_padding) * density + 0.5F));
          orderReviewLayout.addView(subItemRow);
        }
        // Skips the setText below, so a parent with sub items never gets its own value and the
        // amounts appear only on the sub item rows.
        continue;
      }
      ((TextView) invoiceRow.findViewById(R.id.invoice_row_value)).setText(invoice.getValue());
    }

    // Inflated with a null parent, unlike the item rows, so the layout attributes on the row's
    // root are not applied when the row is added.
    View totalRow = getLayoutInflater().inflate(R.layout.s2g_invoice_row, null);
    ((TextView) totalRow.findViewById(R.id.invoice_row_text)).setText(getResources().getString(R.string.mcCheckoutPayment_orderReviewSection_estimatedTotal));
    ((TextView) totalRow.findViewById(R.id.invoice_row_value)).setText(CheckoutManager.getInstance().getCheckout().getPaymentToken());
    orderReviewLayout.addView(totalRow);
  }

  /**
   * Called once the checkout has been loaded.
   */
  final void onOrdersComplete() {
    // First success step: build the summary from the loaded checkout, then show progress and
    // request payment methods, whose success broadcast leads to unregisterSlideReceivers.
    buildOrderSummary();
    ActivityUtil.showProgressDialog(this);
    PaymentManager.getInstance().fetchPayments();
  }

  final void unregisterSlideReceivers() {
    // Second success step: keep the raw payment list, build the rows, then fetch addresses so that
    // updateCartButton can fill the contact area.
    payments = PaymentManager.getInstance().getPaymentMethods().getPayments();

    buildPaymentRows();
    ActivityUtil.showProgressDialog(CheckoutPayment.this);
    UserManager.getInstance().fetchAddresses();
  }

  final void updateCartButton() {
    // Third success step: closes the progress dialog and picks the billing address. With no
    // addresses it sets state 2 and clears the secondary address. Otherwise the state is 1, and
    // the address comes from the saved billing nickname when that preference exists and matches an
    // address. Failing that it comes from the primary address id, and failing that it is null and
    // the no-default hint is shown.
    ActivityUtil.dismissDialog(this);
    if (UserManager.getInstance().getAddressBook().getAddresses().size() == 0) {
      addressState = 2;
      UserManager.getInstance().setSecondaryAddress(null);
      String noAddress = getResources().getString(R.string.mcCheckoutLocation_delivery_noAddressInstructions_text);
      contactText.setText(noAddress);
    } else {
      // A missing preference key and a saved nickname with no matching address both end in the
      // same primary-address fallback.
      if (DataUtils.getUserPreference("AddressBillingID") == null) { // if key is null use primary address id
        if (!DataUtils.isBlank(UserManager.getInstance().getAddressBook().getPrimaryAddressId())) {
          addressState = 1;
          UserManager.getInstance().setSecondaryAddress(findAddressById(UserManager.getInstance().getAddressBook().getPrimaryAddressId()));
          String formatted = UserManager.formatAddress(UserManager.getInstance().getSecondaryAddress());
          contactText.setText(formatted);
        } else {
          addressState = 1;
          UserManager.getInstance().setSecondaryAddress(null);
          String noPrimaryAddress = getResources().getString(R.string.mcCheckoutLocation_delivery_noDefaultAddress_text);
          contactText.setText(noPrimaryAddress);

        }
      } else if (isBillingAddressSaved()) { // key used to save billing address exists

        addressState = 1;
        UserManager.getInstance().setSecondaryAddress(findAddressById(DataUtils.getUserPreference("AddressBillingID")));
        String formatted = UserManager.formatAddress(UserManager.getInstance().getSecondaryAddress());
        contactText.setText(formatted);
      } else { // key used to save billing address does not exist use primary address id if it exist
        if (!DataUtils.isBlank(UserManager.getInstance().getAddressBook().getPrimaryAddressId())) {
          addressState = 1;
          UserManager.getInstance().setSecondaryAddress(findAddressById(UserManager.getInstance().getAddressBook().getPrimaryAddressId()));
          String formatted = UserManager.formatAddress(UserManager.getInstance().getSecondaryAddress());
          contactText.setText(formatted);
        } else {
          addressState = 1;
          UserManager.getInstance().setSecondaryAddress(null);
          String noPrimaryAddress = getResources().getString(R.string.mcCheckoutLocation_delivery_noDefaultAddress_text);
          contactText.setText(noPrimaryAddress);
        }
      }
    }
  }

  final void onAddressLoadFailed() {
    // Falls back to no address and state 2, so tapping the contact area opens the new-address
    // screen; retry fetches the addresses again without a progress dialog, and its success runs
    // updateCartButton.
    ActivityUtil.dismissDialog(this);
    UserManager.getInstance().setSecondaryAddress(null);
    String noDefaultAddress = getResources().getString(R.string.mcCheckoutLocation_delivery_noDefaultAddress_text);
    contactText.setText(noDefaultAddress);
    addressState = 2;
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(getString(R.string.message_genericConnectionError))
        .setCancelable(false)
        .setPositiveButton(getResources().getString(R.string.alert_retry), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            UserManager.getInstance().fetchAddresses();
          }
        })
        .setNegativeButton(getResources().getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });
    AlertDialog alertDialog = builder.create();
    alertDialog.show();

  }

  final void proceedToNextStep() {
    // Last success step, run after the payment submit: goes to PaymentVendor when PaymentManager
    // has payment links, otherwise to the order review. It then passes the typed promo code and
    // the "promoCodes" key to the async preference write; buildPaymentRows reads that key to
    // prefill the field.
    ActivityUtil.dismissDialog(this);
    if (PaymentManager.getInstance().getPaymentLinks() != null) {
      ActivityUtil.launchActivityWithAnimation(this, PaymentVendor.class, false, R.anim.slide_in_right, R.anim.slide_out_left);
    } else {
      ActivityUtil.launchActivityWithAnimation(this, CheckoutOrderReview.class, false, R.anim.slide_in_right, R.anim.slide_out_left);
    }

    DataUtils.putUserPreferenceAsync(promoCodeEditText.getText().toString(), "promoCodes");
  }

  final void onPaymentDataRefreshed() {
    // Runs after the billing address submit succeeds; the payment submit comes second, and its
    // success broadcast triggers proceedToNextStep.
    ActivityUtil.showProgressDialog(CheckoutPayment.this);
    PaymentManager.getInstance().submitPayment();
  }


  /**
   * Shows the promo section when the payment methods carry a promo code, resets the three
   * PaymentManager lists and sorts every payment into them. Rows are then appended in this order:
   * the primary area, the option rows, then one picker row per bank account.
   */
  private void buildPaymentRows() {

    if (PaymentManager.getInstance().getPaymentMethods().getPromoCode() != null) {
      TextView promoCodeTitle = (TextView) findViewById(R.id.checkout_payment_promo_codes_title);
      TextView promoCodeDescription = (TextView) findViewById(R.id.checkout_payment_promo_codes_description);
      RelativeLayout promoCodeLayout = (RelativeLayout) findViewById(R.id.checkout_payment_promo_codes_layout);
      EditText promoCodeEditText = (EditText) findViewById(R.id.checkout_payment_promo_codes_et);
      // Prefills the promo field from the saved preference; this local finds the view by the same
      // id as the promoCodeEditText field, so both point to one view.
      if (!DataUtils.isBlank(DataUtils.getUserPreferenceText("promoCodes"))) {
        promoCodeEditText.setText(DataUtils.getUserPreferenceText("promoCodes"));
      }
      promoCodeTitle.setVisibility(View.VISIBLE);
      promoCodeLayout.setVisibility(View.VISIBLE);
      promoCodeTitle.setText(PaymentManager.getInstance().getPaymentMethods().getPromoCode().getLabel());
      promoCodeDescription.setText(PaymentManager.getInstance().getPaymentMethods().getPromoCode().getDescription());
    }

    // Fresh lists on each build, so payments from an earlier load don't carry over.
    PaymentManager.getInstance().setCards(new ArrayList());
    PaymentManager.getInstance().setBankAccounts(new ArrayList());
    PaymentManager.getInstance().setPaymentOptions(new ArrayList());
    paymentLayout = (LinearLayout) findViewById(R.id.checkout_payment_layout);

    for (Payment payment : (ArrayList<Payment>) payments) {
      // The order of the checks matters: a default card that is also verified counts only as a
      // card.
      if (payment.getDefaultCard()) {
        PaymentManager.getInstance().getCards().add(payment);
      } else if (payment.getVerified()) {
        PaymentManager.getInstance().getBankAccounts().add(payment);
      } else {
        PaymentManager.getInstance().getPaymentOptions().add(payment);
      }
    }

    // Several default cards share one picker row (null payment, tag "PrimaryMethod"), whose
    // divider hides when no options or bank accounts follow.
    if (PaymentManager.getInstance().getCards().size() > 1) {
      View paymentTypeRow;
      if (PaymentManager.getInstance().getBankAccounts().size() == 0 && PaymentManager.getInstance().getPaymentOptions().size() == 0) {
        paymentTypeRow = createPaymentTypesRow();
        bindPrimaryOption(paymentTypeRow, null, 0, true);
      } else {
        paymentTypeRow = createPaymentTypesRow();
        bindPrimaryOption(paymentTypeRow, null, 0, false);
      }
      paymentTypesRow = paymentTypeRow;
      paymentLayout.addView(paymentTypeRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    } else if (PaymentManager.getInstance().getCards().size() == 1) {
      View primaryRow;
      if (PaymentManager.getInstance().getBankAccounts().size() == 0 && PaymentManager.getInstance().getPaymentOptions().size() == 0) {
        primaryRow = createPaymentRow(PaymentManager.getInstance().getCards().get(0), 0, true);
      } else {
        primaryRow = createPaymentRow(PaymentManager.getInstance().getCards().get(0), 0, false);
      }
      // A single default card becomes the chosen payment directly: it is approved, kept as
      // primaryPaymentRow so continue checks its fields, and set as PaymentManager's payment. With
      // no default card, setPayment is not called here.
      PaymentManager.getInstance().getCards().get(0).setApproved(true);
      primaryPaymentRow = primaryRow;

      paymentLayout.addView(primaryRow);
      // Runs after the card is approved, so the approved branch opens the editable fields this
      // card needs.
      updatePaymentRowVisibility(primaryRow, PaymentManager.getInstance().getCards().get(0));
      bindPaymentRow(primaryRow, PaymentManager.getInstance().getCards().get(0));
      PaymentManager.getInstance().setPayment(PaymentManager.getInstance().getCards().get(0));
    }

    int index = 0;
    for (Payment payment : (ArrayList<Payment>) PaymentManager.getInstance().getPaymentOptions()) {
      // Options start unapproved, and only a match in the gift card list saved by onPause turns
      // one back on.
      payment.setApproved(false);

      View paymentRow;
      // Example: with three options, index 2 is the last one and hides its divider.
      if (index == PaymentManager.getInstance().getPaymentOptions().size() - 1) {
        paymentRow = createPaymentRow(payment, index, true);
      } else {
        paymentRow = createPaymentRow(payment, index, false);
      }

      boolean isBound = false;
      if (PaymentManager.getInstance().getGiftCards() != null) {
        for (Payment savedPayment : (ArrayList<Payment>) PaymentManager.getInstance().getGiftCards()) {
          // Stored payments are matched by equal getAmountCents, and the stored copy is bound, so
          // the text typed before onPause comes back; the loop keeps scanning after a match.
          if (payment.getAmountCents() == savedPayment.getAmountCents()) {
            updatePaymentRowVisibility(paymentRow, savedPayment);
            bindPaymentRow(paymentRow, savedPayment);
            payment.setApproved(true);
            isBound = true;
          }
        }
      }

      // Unmatched rows show the freshly loaded payment.
      if (!isBound) {
        bindPaymentRow(paymentRow, payment);
      }
      index++;

      // Added in option order, which keeps paymentRows aligned with getPaymentOptions by index.
      paymentRows.add(paymentRow);
      paymentLayout.addView(paymentRow);
    }

    index = 0;
    // Each verified payment gets its own picker row, tagged with its index in the bank account
    // list; these rows are not added to paymentRows.
    for (Payment payment : (ArrayList<Payment>) PaymentManager.getInstance().getBankAccounts()) {
      View paymentTypeRow;
      if (index == PaymentManager.getInstance().getBankAccounts().size() - 1) {
        paymentTypeRow = createPaymentTypesRow();
        bindPrimaryOption(paymentTypeRow, payment, index, true);
      } else {
        paymentTypeRow = createPaymentTypesRow();
        bindPrimaryOption(paymentTypeRow, payment, index, false);
      }

      index++;

      paymentLayout.addView(paymentTypeRow);
    }
  }

  private View createPaymentTypesRow() {
    View paymentRow = getLayoutInflater().inflate(R.layout.s2g_payment_types_row, null);
    return paymentRow;
  }

  @Override
  protected int setupAdView() {
    return R.layout.s2g_checkout;
  }


  @Override
  protected void onSuccess() {
    // Creates the two inherited receivers and the ten filters once each, then registers them:
    // success actions go to productReceiver and failure actions to cartReceiver. The null checks
    // make repeat calls from onResume reuse the same objects.
    if (productReceiver == null) {
      productReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // Success chain: checkout loaded, then payment methods loaded, then addresses loaded;
          // after continue, billing submitted leads to the payment submit, and payment options
          // saved leads to the next screen.
          if (intent.getAction().equals(BusinessConstants.CHECKOUT_LOADED)) {
            onOrdersComplete();
          } else if (intent.getAction().equals(BusinessConstants.PAYMENT_METHODS_LOADED)) {
            unregisterSlideReceivers();
          } else if (intent.getAction().equals(BusinessConstants.ADDRESSES_LOADED)) {
            updateCartButton();
          } else if (intent.getAction().equals(BusinessConstants.PAYMENT_OPTIONS_SAVED)) {
            proceedToNextStep();
          } else if (intent.getAction().equals(BusinessConstants.BILLING_ADDRESS_SUBMITTED)) {
            onPaymentDataRefreshed();
          }
        }
      };
    }

    if (cartReceiver == null) {
      cartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          if (intent.getAction().equals(BusinessConstants.CHECKOUT_LOAD_FAILED)) {
            showLoadPaymentError(intent);
          } else if (intent.getAction().equals(BusinessConstants.PAYMENT_METHODS_LOAD_FAILED)) {
            showSubmitPaymentError(intent);
          } else if (intent.getAction().equals(BusinessConstants.ADDRESSES_LOAD_FAILED)) {
            onAddressLoadFailed();
          } else if (intent.getAction().equals(BusinessConstants.PAYMENT_OPTIONS_SAVE_FAILED)) {
            showPutPaymentOptionsError(intent);
          } else if (intent.getAction().equals(BusinessConstants.BILLING_ADDRESS_SUBMIT_FAILED)) {
            showPaymentSubmitError(intent);
          }
        }
      };
    }

    if (checkoutLoadedFilter == null) {
      checkoutLoadedFilter = new IntentFilter(BusinessConstants.CHECKOUT_LOADED);
    }

    if (checkoutLoadFailedFilter == null) {
      checkoutLoadFailedFilter = new IntentFilter(BusinessConstants.CHECKOUT_LOAD_FAILED);
    }
    if (paymentMethodsLoadedFilter == null) {
      paymentMethodsLoadedFilter = new IntentFilter(BusinessConstants.PAYMENT_METHODS_LOADED);
    }
    if (paymentMethodsLoadFailedFilter == null) {
      paymentMethodsLoadFailedFilter = new IntentFilter(BusinessConstants.PAYMENT_METHODS_LOAD_FAILED);
    }
    if (addressesLoadedFilter == null) {
      addressesLoadedFilter = new IntentFilter(BusinessConstants.ADDRESSES_LOADED);
    }
    if (addressesLoadFailedFilter == null) {
      addressesLoadFailedFilter = new IntentFilter(BusinessConstants.ADDRESSES_LOAD_FAILED);
    }
    if (paymentOptionsSavedFilter == null) {
      paymentOptionsSavedFilter = new IntentFilter(BusinessConstants.PAYMENT_OPTIONS_SAVED);
    }
    if (paymentOptionsSaveFailedFilter == null) {
      paymentOptionsSaveFailedFilter = new IntentFilter(BusinessConstants.PAYMENT_OPTIONS_SAVE_FAILED);
    }

    if (billingSubmittedFilter == null) {
      billingSubmittedFilter = new IntentFilter(BusinessConstants.BILLING_ADDRESS_SUBMITTED);
    }
    if (billingSubmitFailedFilter == null) {
      billingSubmitFailedFilter = new IntentFilter(BusinessConstants.BILLING_ADDRESS_SUBMIT_FAILED);
    }

    registerAppReceiver(productReceiver, checkoutLoadedFilter);
    registerAppReceiver(productReceiver, paymentMethodsLoadedFilter);
    registerAppReceiver(productReceiver, addressesLoadedFilter);
    registerAppReceiver(productReceiver, paymentOptionsSavedFilter);
    registerAppReceiver(productReceiver, billingSubmittedFilter);
    registerAppReceiver(cartReceiver, checkoutLoadFailedFilter);
    registerAppReceiver(cartReceiver, paymentMethodsLoadFailedFilter);
    registerAppReceiver(cartReceiver, addressesLoadFailedFilter);
    registerAppReceiver(cartReceiver, paymentOptionsSaveFailedFilter);
    registerAppReceiver(cartReceiver, billingSubmitFailedFilter);

  }

  private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED so other apps cannot send
    // to it; earlier releases use the two-argument form.
    if (Build.VERSION.SDK_INT >= 33) {
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, filter);
    }
  }

  @Override
  public void onClick(View view) {
    // Dispatches by view. Picker rows open the method list, option rows toggle approval, continue
    // checks and submits, the promo button toggles the code, and the contact area opens an address
    // screen chosen by addressState.
    super.onClick(view);
    if (view.getId() == R.id.checkout_payment_disclosure_layout) {
      Bundle extras = new Bundle();
      // The tag is "PrimaryMethod" for the primary picker or a bank account index, and either one
      // is passed on as a string.
      extras.putString("Method", view.getTag().toString());
      ActivityUtil.launchActivityWithBundleAnimation(this, CheckoutPaymentMethods.class, false, extras, R.anim.slide_in_right, R.anim.slide_out_left);
    } else if (view.getId() == R.id.checkout_payment_row) {
      // The row's tag is its position in the options list, set in createPaymentRow; a click flips
      // approval and reopens or hides the fields.
      if (!PaymentManager.getInstance().getPaymentOptions().get((Integer) view.getTag()).getApproved()) {
        PaymentManager.getInstance().getPaymentOptions().get((Integer) view.getTag()).setApproved(true);
      } else {
        PaymentManager.getInstance().getPaymentOptions().get((Integer) view.getTag()).setApproved(false);
      }
      updatePaymentRowVisibility(view, PaymentManager.getInstance().getPaymentOptions().get((Integer) view.getTag()));
    } else if (view == continueButton) {
      boolean validated = true;
      ArrayList paymentsToSubmit = new ArrayList();
      errorDialog = new AlertDialog.Builder(this).create();
      if (PaymentManager.getInstance().getPayment() != null) {
        // Sets fixed token and brand strings on the chosen payment before anything is collected.
        PaymentManager.getInstance().getPayment().setToken("http://localhost/success/");
        PaymentManager.getInstance().getPayment().setBrand("http://localhost/cancel/");

        // With a single default card, its fields are checked and copied into the payment;
        // otherwise the chosen payment is added without field checks.
        if (primaryPaymentRow != null) {
          EditText cardNumberEditText = (EditText) primaryPaymentRow.findViewById(R.id.checkout_payment_row_card_number_et);
          EditText amountEditText = (EditText) primaryPaymentRow.findViewById(R.id.checkout_payment_row_amount_et);

          String message = validatePaymentInputs(PaymentManager.getInstance().getPayment(), cardNumberEditText, amountEditText);
          if (message == null) {
            PaymentManager.getInstance().getPayment().setCardholderName(cardNumberEditText.getText().toString());
            PaymentManager.getInstance().getPayment().setBillingZip(amountEditText.getText().toString());
            // The length bounds run only after the fields are copied, because getCardLengthError
            // reads the copied card-number text.
            String cardLengthCheck = getCardLengthError(PaymentManager.getInstance().getPayment());
            if (cardLengthCheck == null) {
              paymentsToSubmit.add(PaymentManager.getInstance().getPayment());
            } else {
              showAlert(cardLengthCheck);
              validated = false;
            }
          } else {
            showAlert(message);
            validated = false;
          }
        } else {
          paymentsToSubmit.add(PaymentManager.getInstance().getPayment());
        }

        // Update selected payment methods.
        for (int i = 0; i < PaymentManager.getInstance().getPaymentOptions().size(); i++) {
          EditText cardNumberEditText = (EditText) ((View) paymentRows.get(i)).findViewById(R.id.checkout_payment_row_card_number_et);
          EditText amountEditText = (EditText) ((View) paymentRows.get(i)).findViewById(R.id.checkout_payment_row_amount_et);

          if (PaymentManager.getInstance().getPaymentOptions().get(i).getApproved()) {
            String message = validatePaymentInputs(PaymentManager.getInstance().getPaymentOptions().get(i), cardNumberEditText, amountEditText);

            if (message == null) {
              PaymentManager.getInstance().getPaymentOptions().get(i).setCardholderName(cardNumberEditText.getText().toString());
              PaymentManager.getInstance().getPaymentOptions().get(i).setBillingZip(amountEditText.getText().toString());

              String cardLengthCheck = getCardLengthError(PaymentManager.getInstance().getPaymentOptions().get(i));
              if (cardLengthCheck == null) {
                paymentsToSubmit.add(PaymentManager.getInstance().getPaymentOptions().get(i));
              } else {
                // Only the first failure shows an alert; later ones just keep validated false, and
                // a failure on the primary payment counts as the first.
                if (validated) {
                  showAlert(cardLengthCheck);
                }
                validated = false;
              }
            } else {
              if (validated) {
                showAlert(message);
              }
              validated = false;
            }
          }
        }

        // Add store credits.
        if (PaymentManager.getInstance().getStoreCredits() != null) {
					// Store credits are appended as they are, without field checks, and are also
					// collected when validation failed.
					for (int index = 0; index < PaymentManager.getInstance().getStoreCredits().size(); index++) {
						paymentsToSubmit.add(PaymentManager.getInstance().getStoreCredits().get(index));
					}
				}

        if (validated) {
          // A fresh PaymentMethods holds the promo code and the collected payments for this
          // submit.
          PaymentManager.getInstance().setAlternatePaymentMethods(new PaymentMethods());
          if (PaymentManager.getInstance().getPaymentMethods().getPromoCode() != null) {
            // Double quotes in the typed code go through DataUtils.escapeChar before the code is
            // attached.
            PaymentManager.getInstance().getPaymentMethods().getPromoCode().setCode(DataUtils.escapeChar(promoCodeEditText.getText().toString(), '"'));
            PaymentManager.getInstance().getAlternatePaymentMethods().setPromoCode(PaymentManager.getInstance().getPaymentMethods().getPromoCode());
          }
          PaymentManager.getInstance().getAlternatePaymentMethods().setPayments(paymentsToSubmit);

          // The analytics label is the chosen payment's card type.
          final String label = PaymentManager.getInstance().getPayment().getCardType();
          Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
            put("KeyEventCategory", "Step 3 of 4");
            put("KeyEventAction", "Payment Method");
            put("KeyEventLabel", label);
            put("KeyEventValue", -1);
          }});

          // Without a billing address nothing is submitted and the user is asked for contact info;
          // otherwise the billing address submit starts the chain through onPaymentDataRefreshed
          // to proceedToNextStep.
          if (UserManager.getInstance().getSecondaryAddress() == null) {
            new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.message_enterContactInfo)).setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                  }
                }).create().show();
          } else {
            ActivityUtil.showProgressDialog(this);
            CheckoutManager.getInstance().submitBillingAddress();
          }
        }

      } else {
        // Nothing is checked or submitted until a payment has been chosen.
        showAlert(getResources().getString(R.string.mcChoosePayment_noMethodSelectedMessage_text));
      }
    } else if (view == promoCodeButton) {
      // Removing clears the selected payment id and the field, and applying stores the field text
      // as the selected payment id; either press flips the button title and promoApplied.
      if (promoApplied) {
        PaymentManager.getInstance().setSelectedPaymentId((String) null);
        promoCodeEditText.setText("");
        promoCodeButton.setText(getResources().getString(R.string.mcCheckoutPayment_submitPromoCodeButton_title));
        promoApplied = false;

      } else {
        PaymentManager.getInstance().setSelectedPaymentId(promoCodeEditText.getText().toString());
        promoCodeButton.setText(getResources().getString(R.string.mcCheckoutPayment_cancelPromoCodeButton_title));
        promoApplied = true;
      }
    } else if (view.getId() == R.id.checkout_payment_contact_layout) {
      Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
        put("KeyEventCategory", "Step 3 of 4");
        put("KeyEventAction", "Contact Information");
        put("KeyEventLabel", "");
        put("KeyEventValue", -1);
      }});

      // State 0 means addresses haven't loaded yet, so the tap does nothing.
      switch (addressState) {
        case 1:
          Bundle extras = new Bundle();
          extras.putString("AddressType", "billing");

          ActivityUtil.launchActivityWithBundleAnimation(this, AddressBook.class, false, extras, R.anim.slide_in_right, R.anim.slide_out_left);
          break;

        case 2:
          Bundle extrasTwo = new Bundle();
          extrasTwo.putString("AddressType", "billing");
          ActivityUtil.launchActivityWithBundleAnimation(this, AddressActivity.class, false, extrasTwo, R.anim.slide_in_right, R.anim.slide_out_left);
          break;

        default:
          break;
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Hides the search, list and cart buttons, swaps in the payment content, sets the title and
    // step label, and wires the listeners before onSuccess registers the receivers and the
    // checkout fetch starts the chain.
    super.onCreate(savedInstanceState);
    searchButton.setVisibility(View.GONE);
    shoppingListButton.setVisibility(View.GONE);
    cartButtonLayout.setVisibility(View.GONE);
    RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.checkout_inflated_content);
    relativeLayout.removeAllViews();
    getLayoutInflater().inflate(R.layout.s2g_checkout_payment, relativeLayout);
    TextView titleText = (TextView) findViewById(R.id.title_bar_title_text);
    TextView stepText = (TextView) findViewById(R.id.title_bar_step);
    titleText.setText(getResources().getString(R.string.mcCheckoutPayment_title));
    // The progress format gets step 3 of a total of 4.
    stepText.setText(String.format(getResources().getString(R.string.mcNavigation_checkoutProgressLabel_text), 3, 4));

    continueButton = (Button) findViewById(R.id.checkout_continue_btn);
    continueButton.setOnClickListener(this);
    promoCodeEditText = (EditText) findViewById(R.id.checkout_payment_promo_codes_et);
    promoCodeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // Logs only when the promo field loses focus.
        if (hasFocus == false) {
          Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
            put("KeyEventCategory", "Step 3 of 4");
            put("KeyEventAction", "Promo Code");
            put("KeyEventLabel", "");
            put("KeyEventValue", -1);
          }});
        }
      }
    });

    promoCodeButton = (Button) findViewById(R.id.checkout_payment_promo_codes_btn);
    promoCodeButton.setOnClickListener(this);
    promoApplied = false;

    RelativeLayout contactLayout = (RelativeLayout) findViewById(R.id.checkout_payment_contact_layout);
    contactText = (TextView) findViewById(R.id.checkout_payment_contact_tv);
    contactLayout.setOnClickListener(this);

    // Must exist before buildPaymentRows and onPause use it.
    paymentRows = new ArrayList();


    onSuccess();
    // Tells the first onResume that registration already happened, so that it doesn't repeat it.
    receiversRegisteredInCreate = true;


    ActivityUtil.showProgressDialog(CheckoutPayment.this);
    // Starts the chain; the result arrives as CHECKOUT_LOADED or CHECKOUT_LOAD_FAILED.
    CheckoutManager.getInstance().fetchCheckout();
  }

  @Override
  public void onDrawerOpened(View drawerView) {
    Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
      put("KeyEventCategory", "Step 3 of 4");
      put("KeyEventAction", "Navigation");
      put("KeyEventLabel", "");
      put("KeyEventValue", -1);
    }});
  }

  @Override
  protected void onPause() {
    // Saves every approved option, with its field texts copied into getCardholderName and
    // getBillingZip, into a new gift card list that buildPaymentRows reads to restore rows. Rows
    // and options are walked together by a single index.
    super.onPause();

    // Replaced on every pause, so only options approved at this pause are kept.
    PaymentManager.getInstance().setGiftCards(new ArrayList());

    int index = 0;
    for (View paymentRow : (ArrayList<View>) paymentRows) {
      EditText cardNumberEditText = (EditText) paymentRow.findViewById(R.id.checkout_payment_row_card_number_et);
      EditText amountEditText = (EditText) paymentRow.findViewById(R.id.checkout_payment_row_amount_et);

      if (PaymentManager.getInstance().getPaymentOptions().get(index).getApproved()) {
        PaymentManager.getInstance().getPaymentOptions().get(index).setCardholderName(cardNumberEditText.getText().toString());
        PaymentManager.getInstance().getPaymentOptions().get(index).setBillingZip(amountEditText.getText().toString());
        PaymentManager.getInstance().getGiftCards().add(PaymentManager.getInstance().getPaymentOptions().get(index));
      }
      index++;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Skipped on the first resume after onCreate; later resumes call onSuccess again.
    if (!receiversRegisteredInCreate) {
      onSuccess();
    }
    receiversRegisteredInCreate = false;
    Logger.getInstance().logPageView("/mcom/checkout/PaymentMethod/");
    Logger.getInstance().logData(new HashMap<String, Object>() {{
      put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
      put("KeyLotameScreenName", "/mcom/checkout/PaymentMethod/");
      put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
    }});

    // A pending authentication shows the progress dialog and clears the pending flag.
    if (ServicesApiEntryManager.getInstance().getAuthenticationPending()) {
      ActivityUtil.showProgressDialog(this);
      ServicesApiEntryManager.getInstance().setAuthenticationPending(false);

    }

    // Rebinds the picker row with the current payment on each resume; last is false here, so a
    // divider hidden earlier stays hidden.
    if(PaymentManager.getInstance().getPayment() != null && paymentTypesRow != null)
    {
      bindPrimaryOption(paymentTypesRow, null, 0, false);
    }

  }
}
