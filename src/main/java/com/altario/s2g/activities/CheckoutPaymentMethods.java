/*
 * Lets the shopper either pick one primary card or enter one or more entries for a secondary
 * payment method, reading and writing all payment state through the PaymentManager singleton.
 * onCreate reads the "Method" extra: "PrimaryMethod" builds one row per card from getCards, and
 * any other value is parsed as an index into getBankAccounts, whose matching store credits become
 * rows. onClick handles row taps, adding rows and the done button. The done button runs
 * validatePaymentInputs and then validateCardNumberLength before saving to PaymentManager and
 * going back. updateRowVisibility and populatePaymentRow shape each row from the Payment's
 * approved, expired and saved flags.
 */
package com.altario.s2g.activities;

import android.app.AlertDialog;
import android.os.Bundle;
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
import com.altario.CircularData.s2g.data.Payment;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.s2g.business.PaymentManager;
import com.altario.util.DataUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class CheckoutPaymentMethods extends S2GSlideMainActivity {

    /**
     * Recreated on each done press; the secondary-mode loop checks its isShowing state before each
     * alert.
     */
    private AlertDialog alertDialog3;
    private LinearLayout paymentDetailsList;
    private Button addCardButton;
    private Button doneButton;
    private Payment secondaryPayment;
    /**
     * Store credits whose amountCents differ from secondaryPayment's; on done they replace the
     * store-credit list before this method's rows are appended again.
     */
    private ArrayList remainingPayments;
    /**
     * Value of the "Method" extra: "PrimaryMethod", or a bank-account index as text.
     */
    private String methodType;
    /**
     * Last row tapped in primary mode; while null, done goes back without changing the chosen
     * payment.
     */
    private View selectedRow;

    /**
     * Base layout; onCreate swaps this screen's content into its checkout_inflated_content area.
     */
    @Override
    protected int setupAdView() {
        return R.layout.s2g_checkout;
    }

    @Override
    protected void onSuccess() {

    }

    @Override
    protected void unregisterReceivers() {
    }

    @Override
    public void onClick(final View v) {
        super.onClick(v);

        // A tap approves the card at the tapped row's tag index and clears approval on every other
        // row in the list, so each child is expected to carry the integer tag set by
        // createPaymentRow.
        if (v.getId() == R.id.checkout_payment_row) {
            for (int i = 0; i < paymentDetailsList.getChildCount(); i++) {
                if (paymentDetailsList.getChildAt(i) == v) {
                    // The tag is a boxed Integer index into getCards; toString and parseInt turn
                    // it back into an int.
                    PaymentManager.getInstance().getCards().get(Integer.parseInt(v.getTag().toString())).setApproved(true);
                    updateRowVisibility(v, PaymentManager.getInstance().getCards().get(Integer.parseInt(v.getTag().toString())));
                    selectedRow = v;
                } else {
                    PaymentManager.getInstance().getCards().get(Integer.parseInt(paymentDetailsList.getChildAt(i).getTag().toString())).setApproved(false);
                    updateRowVisibility(paymentDetailsList.getChildAt(i), PaymentManager.getInstance().getCards().get(Integer.parseInt(paymentDetailsList.getChildAt(i).getTag().toString())));
                }
            }
        } else if (v == addCardButton) {
            // An added row copies secondaryPayment's flags and starts with empty fields; it gets
            // tag 0 only if secondaryPayment is selectable.
            int index = 0;
            View inflated = createPaymentRow(secondaryPayment, index, false);
            updateRowVisibility(inflated, secondaryPayment);
            paymentDetailsList.addView(inflated);
        } else if (v == doneButton) {
            Boolean toClose = true;
            alertDialog3 = new AlertDialog.Builder(this).create();
            // Resetting to the other methods' credits lets each valid row below append a fresh
            // entry. For example, two credits for this method plus one for another become a list
            // of one, and the two rows are then re-added. A second press after a failure therefore
            // does not double them.
            PaymentManager.getInstance().setStoreCredits(remainingPayments);

            if (methodType.equals("PrimaryMethod")) {
                if (selectedRow != null) {
                    EditText cardNumberEditText = (EditText) selectedRow.findViewById(R.id.checkout_payment_row_card_number_et);
                    EditText amountEditText = (EditText) selectedRow.findViewById(R.id.checkout_payment_row_amount_et);
                    // Required-field check first; the inputs are written into the card before the
                    // length check, so they stay on the card even if that check then fails.
                    String alertMessage = validatePaymentInputs(PaymentManager.getInstance().getCards().get(Integer.parseInt(selectedRow.getTag().toString())), cardNumberEditText, amountEditText);
                    if (alertMessage == null) {
                        // The card-number field's text is saved through setCardholderName and the
                        // amount field's text through setBillingZip.
                        PaymentManager.getInstance().getCards().get(Integer.parseInt(selectedRow.getTag().toString())).setCardholderName(cardNumberEditText.getText().toString());
                        PaymentManager.getInstance().getCards().get(Integer.parseInt(selectedRow.getTag().toString())).setBillingZip(amountEditText.getText().toString());
                        alertMessage = validateCardNumberLength(PaymentManager.getInstance().getCards().get(Integer.parseInt(selectedRow.getTag().toString())));
                        if (alertMessage == null) {
                            // Only a card that passes both checks becomes the chosen payment.
                            PaymentManager.getInstance().setPayment(PaymentManager.getInstance().getCards().get(Integer.parseInt(selectedRow.getTag().toString())));
                            onBackPressed();
                        } else {
                            showAlert(alertMessage);
                        }
                    } else {
                        showAlert(alertMessage);
                    }
                } else {
                    onBackPressed();
                }
            } else {
                // Rows with both fields blank are skipped without a message; every other row is
                // validated on its own.
                for (int i = 0; i < paymentDetailsList.getChildCount(); i++) {
                    EditText cardNumberEditText = (EditText) paymentDetailsList.getChildAt(i).findViewById(R.id.checkout_payment_row_card_number_et);
                    EditText amountEditText = (EditText) paymentDetailsList.getChildAt(i).findViewById(R.id.checkout_payment_row_amount_et);
                    String alertMessage = null;
                    if (!DataUtils.isBlank(cardNumberEditText.getText().toString()) || !DataUtils.isBlank(amountEditText.getText().toString())) {
                        alertMessage = validatePaymentInputs(secondaryPayment, cardNumberEditText, amountEditText);
                        if (alertMessage == null) {
                            // Each valid row becomes its own Payment that copies the method's
                            // type, amountCents and flags. The shared amountCents is what onCreate
                            // later uses to match these credits back to this method.
                            Payment payment = new Payment();
                            payment.setCardType(secondaryPayment.getCardType());
                            payment.setAmountCents(secondaryPayment.getAmountCents());
                            payment.setBillingZip(amountEditText.getText().toString());
                            payment.setCardholderName(cardNumberEditText.getText().toString());
                            payment.setSaved(secondaryPayment.getSaved());
                            payment.setExpired(secondaryPayment.getExpired());
                            payment.setExpYear(secondaryPayment.getExpYear());
                            payment.setExpMonth(secondaryPayment.getExpMonth());
                            payment.setVerified(secondaryPayment.getVerified());
                            alertMessage = validateCardNumberLength(payment);
                            if (alertMessage == null) {
                                PaymentManager.getInstance().getStoreCredits().add(payment);
                            } else {
                                // A failing row keeps the screen open, but valid rows before and
                                // after it are still appended.
                                toClose = false;
                                if (!alertDialog3.isShowing()) {
                                    showAlert(alertMessage);
                                }
                            }
                        } else {
                            toClose = false;
                            if (!alertDialog3.isShowing()) {
                                showAlert(alertMessage);
                            }
                        }
                    }
                }
                // Goes back only when every filled row passed.
                if (toClose) onBackPressed();
            }
        }
    }

    /**
     * Inflates one row and syncs its toggle with the payment's approval; only selectable payments
     * get this click listener and the index tag. An expired, unsaved payment widens the
     * card-number field to full width, and a saved, unexpired one widens the amount field. In
     * other cases the layout widths are kept. A true setYellowBorder hides the row's divider.
     */
    private View createPaymentRow(Payment payment, int index, boolean setYellowBorder) {
        View inflated = getLayoutInflater().inflate(R.layout.s2g_primary_payment_row, null);
        EditText cardNumberEditText = (EditText) inflated.findViewById(R.id.checkout_payment_row_card_number_et);
        EditText amountEditText = (EditText) inflated.findViewById(R.id.checkout_payment_row_amount_et);
        ToggleButton toggle = (ToggleButton) inflated.findViewById(R.id.checkout_payment_row_toggle_button);
        setToggleChecked(payment, toggle);
        if (payment.isSelectable()) {
            inflated.setOnClickListener(this);
            inflated.setTag(index);
        }

        if (payment.getExpired() && !payment.getSaved()) {
            ViewGroup.LayoutParams layoutParams = cardNumberEditText.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            cardNumberEditText.setLayoutParams(layoutParams);
        } else if (payment.getSaved() && !payment.getExpired()) {
            ViewGroup.LayoutParams layoutParams = amountEditText.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            amountEditText.setLayoutParams(layoutParams);
        }

        if (setYellowBorder) {
            inflated.findViewById(R.id.payment_divider).setVisibility(View.GONE);
        }

        return inflated;
    }

    /**
     * Returns null when the length is acceptable, else a message. A nonzero getExpYear acts as the
     * maximum card-number length and a nonzero getExpMonth as the minimum, and zero turns that
     * check off. Example: expYear 16 with a 19-character number gives the maximum message. With
     * expYear 0, expMonth 15 and a 12-character number, it gives the minimum message.
     */
    private String validateCardNumberLength(Payment payment) {
        StringBuilder alertMessage;
        if (payment.getExpYear() != 0 && payment.getCardNumber().length() > payment.getExpYear()) {
            alertMessage = new StringBuilder();
            alertMessage.append(getString(R.string.mcCheckoutPayment_maximumCardNumberMessage_format)).append(" " + payment.getCardType() + " ").append(" " + payment.getExpYear());
            return alertMessage.toString();
        } else if (payment.getExpMonth() != 0) {
            alertMessage = new StringBuilder();
            if (payment.getCardNumber().length() < payment.getExpMonth()) {
                alertMessage.append(getString(R.string.mcCheckoutPayment_minimumCardNumberMessage_format)).append(" " + payment.getExpMonth() + " ").append(" " + payment.getCardType());
                return alertMessage.toString();
            }
        }
        return null;
    }

    /**
     * Which fields are required depends on the flags: expired and saved needs both, expired alone
     * needs the card number, and saved alone needs the amount. With neither flag it returns null.
     * The message is formatted with the card type.
     */
    private String validatePaymentInputs(Payment payment, EditText cardNumberEditText, EditText amountEditText) {
        String alertMessage = null;

        if (payment.getExpired() && payment.getSaved()) {
            if (DataUtils.isBlank(cardNumberEditText.getText().toString()) || DataUtils.isBlank(amountEditText.getText().toString())) {
                // Both fields blank yields one combined message rather than the card-number one.
                if (DataUtils.isBlank(cardNumberEditText.getText().toString()) && DataUtils.isBlank(amountEditText.getText().toString())) {
                    alertMessage = String.format(getString(R.string.mcChoosePayment_bothInputMissingMessage_format), payment.getCardType());
                } else if (DataUtils.isBlank(cardNumberEditText.getText().toString())) {
                    alertMessage = String.format(getString(R.string.mcChoosePayment_cardNumberMissing_format), payment.getCardType());
                } else if (DataUtils.isBlank(amountEditText.getText().toString())) {
                    alertMessage = String.format(getString(R.string.mcChoosePayment_amountMissing_format), payment.getCardType());
                }
            }
        } else if (payment.getExpired()) {
            if (DataUtils.isBlank(cardNumberEditText.getText().toString())) {
                alertMessage = String.format(getString(R.string.mcChoosePayment_cardNumberMissing_format), payment.getCardType());
            }
        } else if (payment.getSaved()) {
            if (DataUtils.isBlank(amountEditText.getText().toString())) {
                alertMessage = String.format(getString(R.string.mcChoosePayment_amountMissing_format), payment.getCardType());
            }
        }

        return alertMessage;
    }

    /**
     * Selectable rows show their fields only when approved and hide them all otherwise.
     * Non-selectable rows lose their content area and divider and always show the fields their
     * flags call for.
     */
    private void updateRowVisibility(View v, Payment payment) {
        RelativeLayout contentLayout = (RelativeLayout) v.findViewById(R.id.checkout_payment_row_content_layout);
        RelativeLayout editableLayout = (RelativeLayout) v.findViewById(R.id.checkout_payment_row_editable_layout);
        EditText cardNumberEditText = (EditText) v.findViewById(R.id.checkout_payment_row_card_number_et);
        EditText amountEditText = (EditText) v.findViewById(R.id.checkout_payment_row_amount_et);
        TextView message = (TextView) v.findViewById(R.id.checkout_payment_row_message);
        ToggleButton toggle = (ToggleButton) v.findViewById(R.id.checkout_payment_row_toggle_button);
        View divider = v.findViewById(R.id.payment_divider);
        // Re-synced here because onClick changes approval just before calling this.
        setToggleChecked(payment, toggle);

        if (payment.isSelectable()) {
            if (payment.getApproved()) {
                // For an approved row, nothing is hidden, so visibilities set before stay as they
                // were.
                if (!DataUtils.isBlank(payment.getExpiration())) {
                    message.setVisibility(View.VISIBLE);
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
                message.setVisibility(View.GONE);
            }
        } else {
            contentLayout.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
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
        }
    }

    private void setToggleChecked(Payment payment, ToggleButton toggle) {
        if (payment.getApproved()) {
            toggle.setChecked(true);
        } else {
            toggle.setChecked(false);
        }
    }

    /**
     * Fills the row's label, expiration text and stored inputs. The two EditTexts are looked up as
     * TextView, which EditText extends.
     */
    private void populatePaymentRow(View v, Payment payment) {
        TextView cardType = (TextView) v.findViewById(R.id.checkout_payment_row_name);
        TextView approvedAmount = (TextView) v.findViewById(R.id.checkout_payment_row_card_number_et);
        TextView amountTextView = (TextView) v.findViewById(R.id.checkout_payment_row_amount_et);
        ImageView cardTypeImage = (ImageView) v.findViewById(R.id.checkout_payment_row_image);

        // A non-null nickname is loaded as an image through Picasso in place of the card-type
        // text.
        if (payment.getNickname() == null) {
            cardType.setText(payment.getCardType());
        } else {
            cardTypeImage.setVisibility(View.VISIBLE);
            Picasso.with(this).load(payment.getNickname()).into(cardTypeImage);
        }

        if (!DataUtils.isBlank(payment.getExpiration())) {
            TextView expirationDate = (TextView) v.findViewById(R.id.checkout_payment_row_message);
            expirationDate.setText(payment.getExpiration());
        }

        // Both inputs are filled only when both values exist. Otherwise a later branch may fill
        // one: an expired, saved card with a number but no amount gets only its number.
        if (payment.getExpired() && payment.getSaved() && !DataUtils.isBlank(payment.getCardNumber()) && !DataUtils.isBlank(payment.getAmount())) {
            approvedAmount.setText(payment.getCardNumber());
            amountTextView.setText(payment.getAmount());
        } else if (payment.getExpired() && !DataUtils.isBlank(payment.getCardNumber())) {
            approvedAmount.setText(payment.getCardNumber());
        } else if (payment.getSaved() && !DataUtils.isBlank(payment.getAmount())) {
            amountTextView.setText(payment.getAmount());
        }

    }

    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);

        // Hides the search, shopping-list and cart controls inherited from the base screen.
        searchButton.setVisibility(View.GONE);
        shoppingListButton.setVisibility(View.GONE);
        cartButtonLayout.setVisibility(View.GONE);

        RelativeLayout inflatedContentLayout = (RelativeLayout) findViewById(R.id.checkout_inflated_content);
        // Clears the base content area so only this screen's layout is shown in it.
        inflatedContentLayout.removeAllViews();
        getLayoutInflater().inflate(R.layout.s2g_checkout_payment_methods, inflatedContentLayout);

        TextView titleTextView = (TextView) findViewById(R.id.title_bar_title_text);
        TextView titleStepTextView = (TextView) findViewById(R.id.title_bar_step);

        titleTextView.setText(getResources().getString(R.string.mcCheckoutPayment_title));
        // Shows checkout progress as step 3 of 4.
        titleStepTextView.setText(String.format(getResources().getString(R.string.mcNavigation_checkoutProgressLabel_text), 3, 4));

        RelativeLayout orderTotalsLayout = (RelativeLayout) findViewById(R.id.checkout_bottom_layout);
        orderTotalsLayout.setVisibility(View.GONE);

        doneButton = (Button) findViewById(R.id.checkout_payment_details_done_btn);
        doneButton.setOnClickListener(this);

        // The "Method" extra must be present; it is dereferenced without a check.
        methodType = getIntent().getExtras().getString("Method");
        paymentDetailsList = (LinearLayout) findViewById(R.id.checkout_payment_details_list);

        if (methodType.equals("PrimaryMethod") && PaymentManager.getInstance().getCards() != null) {

            int i = 0;

            for (Payment payment : PaymentManager.getInstance().getCards()) {

                // this payment chosen for primary method
                View inflated;

                // The card whose amountCents equals the chosen payment's is drawn from the chosen
                // payment object, so its saved inputs and approval show. It keeps the card's index
                // i as its tag.
                if (PaymentManager.getInstance().getPayment() != null && payment.getAmountCents() == PaymentManager.getInstance().getPayment().getAmountCents()) {
                    // The last card passes true so its divider is hidden.
                    if (i == PaymentManager.getInstance().getCards().size() - 1) {
                        inflated = createPaymentRow(PaymentManager.getInstance().getPayment(), i, true);
                        updateRowVisibility(inflated, PaymentManager.getInstance().getPayment());
                        populatePaymentRow(inflated, PaymentManager.getInstance().getPayment());
                    } else {
                        inflated = createPaymentRow(PaymentManager.getInstance().getPayment(), i, false);
                        updateRowVisibility(inflated, PaymentManager.getInstance().getPayment());
                        populatePaymentRow(inflated, PaymentManager.getInstance().getPayment());
                    }

                } else if (i == PaymentManager.getInstance().getCards().size() - 1)
                    inflated = createPaymentRow(payment, i, true);
                else
                    inflated = createPaymentRow(payment, i, false);

                // Runs for every card, including after the call just above, so any field the list
                // card also fills overwrites what the chosen payment set. Cards that don't match
                // get no updateRowVisibility call, so their fields keep the layout's default
                // visibility.
                populatePaymentRow(inflated, payment);
                paymentDetailsList.addView(inflated);

                i++;
            }
        } else {
            if (PaymentManager.getInstance().getBankAccounts() != null) {
                // methodType must be numeric here; it is parsed as an index into getBankAccounts.
                secondaryPayment = PaymentManager.getInstance().getBankAccounts().get(Integer.parseInt(methodType));

                TextView detailsLabel = (TextView) findViewById(R.id.checkout_payment_method_details_title);
                TextView detailsTitleTextView = (TextView) findViewById(R.id.checkout_payment_details_title);
                TextView detailsMessageTextView = (TextView) findViewById(R.id.checkout_payment_details_message);
                addCardButton = (Button) findViewById(R.id.checkout_payment_details_add_card_btn);
                detailsLabel.setText(secondaryPayment.getCardType());
                detailsTitleTextView.setText(String.format(getResources().getString(R.string.mcCheckoutPayment_multipleSecondaryMethod_format), secondaryPayment.getCardType()));

                detailsTitleTextView.setVisibility(View.VISIBLE);
                addCardButton.setVisibility(View.VISIBLE);
                addCardButton.setOnClickListener(this);

                if (!DataUtils.isBlank(secondaryPayment.getExpiration())) {
                    detailsMessageTextView.setVisibility(View.VISIBLE);
                    detailsMessageTextView.setText(secondaryPayment.getExpiration());
                }

                // Ensures a list exists so onClick can append to it.
                if (PaymentManager.getInstance().getStoreCredits() == null)
                    PaymentManager.getInstance().setStoreCredits(new ArrayList());

                remainingPayments = new ArrayList();
            }

            // Splits the credits: those with this method's amountCents become rows, and the rest
            // are kept in remainingPayments for the done button.
            if (PaymentManager.getInstance().getStoreCredits() != null && !PaymentManager.getInstance().getStoreCredits().isEmpty()) {
                int i = 0;
                for (Payment payment : PaymentManager.getInstance().getStoreCredits()) {
                    if (payment.getAmountCents() == secondaryPayment.getAmountCents()) {
                        View inflated = createPaymentRow(payment, i, false);
                        updateRowVisibility(inflated, payment);
                        populatePaymentRow(inflated, payment);
                        paymentDetailsList.addView(inflated);
                    } else remainingPayments.add(payment);
                }
            }

            // With no saved entries, one empty row is added so the user has a place to type.
            if (paymentDetailsList.getChildCount() == 0 && secondaryPayment != null) {
                int i = 0;
                View inflated = createPaymentRow(secondaryPayment, i, false);
                updateRowVisibility(inflated, secondaryPayment);
                paymentDetailsList.addView(inflated);
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Logs the page view and an event map each time the screen comes to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        Logger.getInstance().logPageView("/mcom/checkout/PaymentMethod/");
        // Double-brace initialisation builds an anonymous HashMap subclass holding the event id,
        // screen name and the retailer's ChainID setting.
        Logger.getInstance().logData(new HashMap() {{
            put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
            put("KeyLotameScreenName", "/mcom/checkout/PaymentMethod/");
            put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
        }});

    }

}
