/*
 * Shows the details of the selected receipt: onCreate shows a progress dialog and asks
 * ReceiptsManager to load the details, which arrive in onReceiptLoaded. That callback fills the
 * header and footer text, builds a fully expanded list of discount groups that cannot be
 * collapsed, wires an add-all button and dismisses the progress dialog. The retry dialog repeats
 * the same load. The title-bar manage button opens the email screen with the selected receipt.
 */
package com.altario.p2g.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.Receipt;
import com.altario.CircularData.p2g.data.ReceiptItem;
import com.altario.logging.Logger;
import com.altario.p2g.business.ReceiptsManager;
import com.altario.p2g.business.ShoppingListManager;
import com.altario.p2g.business.callbacks.ReceiptsDetailsDelegate;
import com.altario.p2g.business.callbacks.ShoppingListUpdateDelegate;
import com.altario.p2g.gui.adapters.ReceiptDetailsAdapter;
import com.altario.util.ActivityUtil;
import com.altario.util.DateFormatUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("Registered")
public class ReceiptDetailsActivity extends P2GSlideMainActivity implements ReceiptsDetailsDelegate, ShoppingListUpdateDelegate {
  /**
   * Kept as a field so the add-all handler can refresh the list after adding items.
   */
  ReceiptDetailsAdapter receiptAdapter;
  private ImageButton manageListButton;

  @Override
  protected int setupAdView() {
    return R.layout.p2g_receipt_details;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Stays up until onReceiptLoaded dismisses it.
    ActivityUtil.showProgressDialog(this);

    initTitleBar();

    ReceiptsManager.getInstance().loadReceiptDetails(this);

    loadAd(14, R.id.receipt_details_screen_ad_linear_layout);
  }

  private void initTitleBar() {
    TextView titleText = (TextView) findViewById(R.id.title_bar_title_text);
    titleText.setText(getString(R.string.receiptDetails_title));
    // Reuses the title bar's manage-list button with an expand icon; its clicks reach onClick,
    // which opens the email screen.
    manageListButton = (ImageButton) findViewById(R.id.sl_manage_list_button);
    manageListButton.setVisibility(View.VISIBLE);
    manageListButton.setOnClickListener(this);
    manageListButton.setImageResource(R.drawable.brandable_navigation_expand_icon_selector);
  }

  /**
   * Retry repeats the details load with this activity as delegate, and Cancel only closes the
   * dialog. Because the dialog is not cancelable, back presses and outside taps do not dismiss it.
   */
  private void showRetryDialog(String message) {
    new AlertDialog.Builder(this)
        .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            ReceiptsManager.getInstance().loadReceiptDetails(ReceiptDetailsActivity.this);
          }
        })
        .setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
          }
        })
        .setMessage(message)
        .setCancelable(false)
        .create().show();
  }


  @Override
  public void onReceiptLoaded(final Receipt receipt) {
    TextView dateText = (TextView) findViewById(R.id.receipt_details_date);
    TextView itemsPurchasedText = (TextView) findViewById(R.id.receiptsDetails_numberOfItemsPurchased_textView);
    TextView totalText = (TextView) findViewById(R.id.receiptsDetails_total_textView);
    TextView savingsText = (TextView) findViewById(R.id.receiptsDetails_savings_textView);
    TextView totalBottomText = (TextView) findViewById(R.id.receiptsDetails_totalBottom_textView);
    TextView savingsBottomText = (TextView) findViewById(R.id.receiptsDetails_savingsBottom_textView);
    TextView subtotalBottomText = (TextView) findViewById(R.id.receiptsDetails_subtotalBottom_textView);
    TextView taxTotalBottomText = (TextView) findViewById(R.id.receiptsDetails_taxTotalBottom_textView);
    TextView tenderDetailsText = (TextView) findViewById(R.id.receiptsDetails_tenderDetails_textView);

    final ExpandableListView receiptListView = (ExpandableListView) findViewById(R.id.receipt_details_expandableListView);
    // Removes the group arrow, since groups are always expanded and cannot be collapsed.
    receiptListView.setGroupIndicator(null);
    receiptAdapter = new ReceiptDetailsAdapter(this, receipt.getDiscounts());
    receiptListView.setAdapter(receiptAdapter);

    // Expand all groups
    for (int i = 0; i < receipt.getDiscounts().size(); i++) {
      receiptListView.expandGroup(i);
    }

    // Returning true consumes every group click, so the list never collapses the groups expanded
    // above.
    receiptListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
      @Override
      public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
        return true;
      }
    });

    dateText.setText(DateFormatUtils.formatDateWithPattern(receipt.getPurchaseDate(), "MMM dd, yyyy, hh:mm a", null));
    itemsPurchasedText.setText(getString(R.string.receiptDetails_itemsPurchased, Integer.parseInt(receipt.getStoreName())));
    totalText.setText(receipt.getTransactionId());
    savingsText.setText(receipt.getBarcode());
    totalBottomText.setText(receipt.getTransactionId());
    savingsBottomText.setText(receipt.getBarcode());
    taxTotalBottomText.setText(receipt.getPaymentType());
    subtotalBottomText.setText(receipt.getCashier());
    StringBuilder receiptTaxes = new StringBuilder();
    // Joins taxes as "key value" pairs separated by ", ", with a line break before the third,
    // fifth and later odd entries, so two appear per line. For example, taxes A, B and C give "A
    // a, B b, \nC c", in the map's iteration order.
    int i = 0;
    for (Map.Entry<String, String> taxEntry : receipt.getTaxes().entrySet()) {
      if (i != 0 && i % 2 == 0) {
        // Insert a new line every second element
        receiptTaxes.append("\n");
      }
      i++;
      receiptTaxes.append(taxEntry.getKey()).append(" ").append(taxEntry.getValue());
      if (i != receipt.getTaxes().size()) {
        receiptTaxes.append(", ");
      }
    }
    tenderDetailsText.setText(receiptTaxes.toString());

    Button addAllButton = (Button) findViewById(R.id.receipt_details_add_all_button);
    // Adds every item from every discount category, then syncs the list once, shows a toast and
    // refreshes the adapter.
    addAllButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Logger.getInstance().logAnalytics(new HashMap() {{
          put("KeyEventCategory", "Receipt Detail");
          put("KeyEventAction", "add all to list");
          put("KeyEventLabel", "");
          put("KeyEventValue", -1);
        }});
        Map<String, List<ReceiptItem>> discounts = receipt.getDiscounts();
        for (String category : discounts.keySet()) {
          List<ReceiptItem> receiptItems = discounts.get(category);
          for (ReceiptItem item : receiptItems) {
            ReceiptsManager.getInstance().addReceiptItem(item);
          }
        }
        ShoppingListManager.getInstance().syncWhenSignedIn(new Object[]{ReceiptDetailsActivity.this});
        Toast.makeText(getApplicationContext(), getString(R.string.receiptDetails_item_addToList_all_success), Toast.LENGTH_SHORT).show();
        receiptAdapter.notifyDataSetChanged();
      }
    });

    // Closes the progress dialog opened in onCreate once all views are filled.
    ActivityUtil.dismissDialog(this);
  }

  @Override
  public void onSuccess() {
    showRetryDialog(getString(R.string.message_connectionError));
  }

  @Override
  public void onListUpdated() {
  }

  @Override
  public void onError() {
  }

  @Override
  public void onClick(View view) {
    super.onClick(view);
    // Matched by ID against the title-bar button; the selected receipt is passed under the
    // EmailReceipt key.
    if (view.getId() == manageListButton.getId()) {
      Bundle emailBundle = new Bundle();
      emailBundle.putSerializable("EmailReceipt", ReceiptsManager.getInstance().getSelectedReceipt());
      ActivityUtil.launchActivityWithBundleAnimation(this, EmailListActivity.class, false, emailBundle, R.anim.slide_in_right, R.anim.slide_out_left);
    }
  }

}
