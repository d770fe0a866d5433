/*
 * Runs a barcode and QR scanning screen: onCreate adds a BarCodeScannerFragment to the camera area
 * and registers this activity for its scan-result and authorization-token callbacks. A scanned
 * string that URLUtil accepts as a URL opens the in-app browser. A product lookup result is
 * converted to a FeaturedProduct and shown in an inflated product row; for users with an email on
 * file, the product is added to the shopping list or its quantity is increased. Lookup errors
 * raise an OK dialog or show an error footer that offers a manual add. The scanned product, row
 * holder and footer view are fields shared by onProductResult, onClick and onResume, so the row
 * buttons act on the product from the latest successful result.
 */
package com.altario.p2g.activities;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.content.Intent;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.FeaturedProduct;
import com.altario.CircularData.p2g.data.enums.BrowserEnum;
import com.altario.CircularData.p2g.data.enums.ProductDetailsEnum;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.access.webservice.s2g.apis.WSManagerAuthorizationApi;
import com.altario.access.webservice.s2g.callback.AnonymousSessionTokenDelegate;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.business.SignInManager;
import com.altario.p2g.business.StoreManager;
import com.altario.p2g.gui.misc.ProductListViewHolder;
import com.altario.p2g.gui.misc.QuantityHandlerView;
import com.altario.scan.BarCodeScannerFragment;
import com.altario.scan.access.WebServiceError;
import com.altario.scan.callback.AuthorizationSessionTokenDelegate;
import com.altario.scan.callback.ScanDelegate;
import com.altario.scan.model.ImageLink;
import com.altario.scan.model.Product;
import com.altario.scan.util.ScanTypeEnum;
import com.altario.util.ActivityUtil;
import com.altario.util.AdParams;
import com.altario.util.AdViewHelper;
import com.altario.util.AppRatingUtils;
import com.altario.util.DataUtils;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

public class ProductScanActivity extends P2GSlideMainActivity implements AnonymousSessionTokenDelegate, AuthorizationSessionTokenDelegate, ScanDelegate {
  private ProgressBar progressBar;
  private FrameLayout contentLayout;
  private LinearLayout adLayout;
  private View footerView;
    private QuantityHandlerView quantityHandlerView;
  private ProductListViewHolder productRowHolder;
  private AdViewHelper adViewHelper2;

  private BarCodeScannerFragment scannerFragment;

  /**
   * Latest successfully looked-up product, null until onProductResult succeeds; onResume only
   * re-syncs quantities once it is set.
   */
  FeaturedProduct scannedProduct;

  // Uses the first "Large" image link as the product image
  private FeaturedProduct toFeaturedProduct(Product product) {
    FeaturedProduct featuredProduct = new FeaturedProduct();
    // Long.parseLong throws NumberFormatException if the scanned product ID is not a plain decimal
    // number.
    featuredProduct.setProductId(Long.parseLong(product.getProductId()));
    featuredProduct.setBrand(product.getBrand());
    featuredProduct.setSize(product.getSize());
    featuredProduct.setPrice(product.getPrice());
    featuredProduct.setSku(product.getSku());
    featuredProduct.setDescription(product.getDescription());
    featuredProduct.setSource("ShoppingApp");
    featuredProduct.setItemType(5);
    featuredProduct.setName(product.getProductName());
    // Without a Large link both image URLs stay unset, and loadProductImage then skips loading.
    if (product.getImageLinks() != null && !product.getImageLinks().isEmpty()) {
      for (ImageLink imageLink : product.getImageLinks()) {
        // The type match ignores case, so "large" or "LARGE" also count.
        if (imageLink.getType().equalsIgnoreCase("Large")) {
          featuredProduct.setImageUrl(imageLink.getUrl());
          featuredProduct.setLargeImageUrl(imageLink.getUrl());
          break;
        }
      }
    }
    return featuredProduct;
  }

  /**
   * Inflates the error footer into footerView without attaching it, so callers add it to
   * contentLayout themselves: onBarcodeScanned does so directly and onProductResult through its
   * final re-add step. addVisibility shows or hides the manual-add button, whose clicks go to
   * onClick.
   */
  private void showScanErrorFooter(int addVisibility, String errorText) {
    footerView = LayoutInflater.from(this).inflate(R.layout.p2g_scan_activity_screen_scan_error_footer, contentLayout, false);
    TextView errorTextView = (TextView) footerView.findViewById(R.id.error_user_message);
    errorTextView.setText(errorText);

    Button addToList = (Button) footerView.findViewById(R.id.add_to_shopping_list_button);
    addToList.setVisibility(addVisibility);
    addToList.setOnClickListener(this);
  }

  /**
   * Binds a fresh holder to the product row, which must already be inflated into footerView, and
   * reads the quantity handler view from that same row. The preview label and label shadow are
   * hidden, and the add, plus and minus buttons all route to this activity's onClick.
   */
  private void bindProductRow(FeaturedProduct currentProduct) {
    productRowHolder = new ProductListViewHolder();
      quantityHandlerView = (QuantityHandlerView)footerView.findViewById(R.id.productRow_buttons);
    productRowHolder.productImage = (ImageView) footerView.findViewById(R.id.productRow_productImage);
    productRowHolder.productPrice = (TextView) footerView.findViewById(R.id.productRow_productPrice);
    productRowHolder.addToListButton = (Button) footerView.findViewById(R.id.productRow_add_to_list_button);
    productRowHolder.plusButton = (ImageButton) footerView.findViewById(R.id.productRow_plus_button);
    productRowHolder.minusButton = (ImageButton) footerView.findViewById(R.id.productRow_minus_button);
    productRowHolder.productName = (TextView) footerView.findViewById(R.id.productRow_productName);
    productRowHolder.quantityButton = (Button) footerView.findViewById(R.id.productRow_qty_button);
    productRowHolder.previewLabel = (TextView) footerView.findViewById(R.id.productRow_preview_label);
    productRowHolder.previewLabel.setVisibility(View.INVISIBLE);
    productRowHolder.labelShadow = (ImageView) footerView.findViewById(R.id.productRow_label_shadow);
    productRowHolder.labelShadow.setVisibility(View.GONE);

    productRowHolder.productName.setText(currentProduct.getBrand() + " " + currentProduct.getName());
    productRowHolder.productPrice.setText(currentProduct.getPrice());
    productRowHolder.productPrice.setTextColor(getResources().getColor(R.color.black));

    productRowHolder.addToListButton.setOnClickListener(this);
    productRowHolder.plusButton.setOnClickListener(this);
    productRowHolder.minusButton.setOnClickListener(this);
    loadProductImage(currentProduct, productRowHolder.productImage);
  }

  /**
   * A blank image URL loads nothing, so the ImageView keeps its layout default; otherwise Picasso
   * shows the placeholder while loading and again on failure.
   */
  private void loadProductImage(FeaturedProduct currentProduct, ImageView productImage) {
    if (!DataUtils.isBlank(currentProduct.getImageUrl())) {
      Picasso.with(this)
          .load(currentProduct.getImageUrl())
          .placeholder(R.drawable.branded_image_coming_soon)
          .error(R.drawable.branded_image_coming_soon)
          .into(productImage);
    }
  }

  private void logScanUrl(String contentUrl) {
    StringBuilder sbObjectNodes = new StringBuilder();
    // Builds a tag fragment such as <URL>u</URL><ScanType></ScanType>; the ScanType element is
    // always written empty.
    sbObjectNodes.append("<URL>").append(contentUrl).append("</URL>").append("<ScanType>").append("</ScanType>");
    Logger.getInstance().logEvent(LoggerEventId.SCAN_COMPLETE, sbObjectNodes.toString());
  }

  private void logScanSku(String sku) {
    StringBuilder sbObjectNodes = new StringBuilder();
    sbObjectNodes.append("<SKU>").append(sku).append("</SKU>").append("<ScanType>").append("</ScanType>");
      Logger.getInstance().logEvent(LoggerEventId.SCAN_COMPLETE, sbObjectNodes.toString());
  }

  /**
   * The bar is created centered but not attached here; onSuccess attaches and shows it, and the
   * result callbacks hide it.
   */
  private void initProgressBar() {
    progressBar = new ProgressBar(this);
    FrameLayout.LayoutParams prgBarParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    progressBar.setLayoutParams(prgBarParams);
    progressBar.setIndeterminate(true);
    contentLayout.setForegroundGravity(Gravity.CENTER);
  }

  @Override
  protected int setupAdView() {
    return R.layout.p2g_scan_screen;
  }

  @Override
  protected void onCreate(Bundle savedState) {
    super.onCreate(savedState);

    this.contentLayout = (FrameLayout) this.findViewById(R.id.contentLayout);
    adViewHelper2 = new AdViewHelper();
    initProgressBar();
    // The entry footer stays in contentLayout until a scan result clears the layout.
    final View todoFooterView = LayoutInflater.from(this).inflate(R.layout.p2g_scan_activity_enter_screen_footer, contentLayout, false);
    contentLayout.addView(todoFooterView);

    loadAd(14, R.id.scan_screen_adlayout);
    adLayout = (LinearLayout) findViewById(R.id.scan_screen_adlayout);
    // The scanner is keyed to the current store's ID, or to the retailer's configured default
    // pseudo store ID when no store is selected.
    scannerFragment = BarCodeScannerFragment.newInstance(
    	                                        StoreManager.getInstance().getCurrentStore() != null 
    	                                                ? StoreManager.getInstance().getCurrentStore().getStoreId()
    	                                                : ConfigurationManager.getInstance().getRetailerSetting("DefaultPseudoStoreID") ,
    	                                        ScanTypeEnum.PRODUCT_SCAN
                                            );
    // The listener is never removed, so the capture rectangle is recomputed on every layout pass,
    // after view sizes are known.
    contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override public void onGlobalLayout() {
        updateScanRect();
      }
    });
    // Both delegates are registered before the fragment is committed, so its first callbacks
    // already reach this activity.
    scannerFragment.setScanDelegate((ScanDelegate) this);
    scannerFragment.setAuthorizationSessionTokenDelegate((AuthorizationSessionTokenDelegate) this);

    getSupportFragmentManager().beginTransaction()
      .add(R.id.cameraLayout, scannerFragment)
      .commit();

    scanButton.setEnabled(false);
  }
  
  /**
   * Centers a rectangle covering 90% of each side of the area left after subtracting the content
   * and ad heights from the camera layout. For example, camera 1000 px, content 200 and ad 100
   * give a 700 px area, a height of 630, top 35 and bottom 665; a width of 1080 gives left 54 and
   * right 1026.
   */
  final void updateScanRect() {
    int activityWidth = contentLayout.getWidth();
    int activitiHeight = findViewById(R.id.cameraLayout).getHeight();
    int adLayoutHeight = findViewById(R.id.scan_screen_adlayout).getHeight();

    // Make rect 90% of the camera layout
    int cameraFrameLayoutWidth = contentLayout.getWidth();
    int cameraFrameLayoutHeight = activitiHeight - contentLayout.getHeight() - adLayoutHeight;
    int rectHeight = (int) (cameraFrameLayoutHeight * .90);
    int rectWidth = (int) (cameraFrameLayoutWidth * .90);
    Rect captureRect = new Rect((cameraFrameLayoutWidth - rectWidth) / 2, (cameraFrameLayoutHeight - rectHeight) / 2, (cameraFrameLayoutWidth - rectWidth) / 2 + rectWidth,
        (cameraFrameLayoutHeight - rectHeight) / 2 + rectHeight);
    String rectValues = "left: " + captureRect.left + " " + "top: " +captureRect.top + " " +
        "right: " + captureRect.right + " " + "bottom: " + captureRect.bottom + " " + "activityHeight: " + activitiHeight + " " + "activitiWidth: " + activityWidth;
    Log.v("RECT", rectValues);
    scannerFragment.setScanRect(captureRect);
  }

  /**
   * Scanning is paused while the navigation drawer is open and resumes when it closes.
   */
  @Override
  public void onDrawerClosed(View drawerView) {
    scannerFragment.setPaused(false);
  }

  @Override
  public void onDrawerOpened(View drawerView) {
    scannerFragment.setPaused(true);
  }

  @Override
  protected void onResume() {
    super.onResume();
    Logger.getInstance().logPageView("/planning/Scan/");
    // When SignInManager reports a login and a product row exists, the flag is cleared first so
    // the replay runs once, and the row's add button is clicked programmatically through onClick.
    // Otherwise, once a product has been scanned, the row is re-synced with the shopping list.
    if (SignInManager.getInstance().isLoggedIn() && productRowHolder != null) {
      SignInManager.getInstance().setLoggedIn(false);
      if (productRowHolder.addToListButton != null) {
        productRowHolder.addToListButton.performClick();
      }
    } else if (scannedProduct != null) {
        quantityHandlerView.getQuantityHandler().syncWithShoppingList(scannedProduct, productRowHolder);
    }
  }

  /**
   * Detaches the ad view, reloads it with page ID 14 (the same page ID as onCreate's loadAd) and
   * the inherited placement, then re-attaches it.
   */
  private void reloadAd() {
    adLayout.removeView(adView);
    AdParams mAdParams = new AdParams.Builder().setPlacement(adPlacement).setPageId(14).build();
    adViewHelper2.loadAd(this, adView, mAdParams);
    adLayout.addView(adView);
  }

  @Override
  public void onProductResult(Product product, WebServiceError webServiceError) {
      progressBar.setVisibility(View.GONE);
    if (webServiceError == null && product != null) {
      logScanSku(product.getSku());
      // Clears the entry or error footer before the product row replaces it.
      contentLayout.removeAllViews();

      scannedProduct= toFeaturedProduct(product);

      // The row must be inflated into footerView before bindProductRow, which reads its child
      // views from it.
      footerView = LayoutInflater.from(this).inflate(R.layout.p2g_product_row, contentLayout, false);
      bindProductRow(scannedProduct);

      // Tapping the row opens product details for the scanned product with request code 1.
      footerView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Intent productDetails = new Intent(getApplicationContext(), ProductDetailsActivity.class);
          productDetails.putExtra(FeaturedProduct.class.getCanonicalName(), scannedProduct);
          productDetails.putExtra("fromScreen", ProductDetailsEnum.SCAN);
          startActivityForResult(productDetails, 1);
          overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
      });

      // With an email on file, a product already on the list (sync returns true) has its quantity
      // increased; otherwise it is added with its own quantity. Without an email, a sign-in alert
      // is shown instead.
      if (SignInManager.getInstance().hasUserEmail()) {
        if (quantityHandlerView.getQuantityHandler().syncWithShoppingList(scannedProduct, productRowHolder)) {
            quantityHandlerView.getQuantityHandler().increaseQuantity(scannedProduct, productRowHolder, false, "");
            Toast.makeText(this, R.string.scanned_product_updated_signedIn_toast, Toast.LENGTH_SHORT).show();
        } else {

          Logger.getInstance().logAnalytics(new HashMap(){{
            put("KeyEventCategory", "Scan");
            put("KeyEventAction", "Add to List");
            put("KeyEventLabel", scannedProduct.getSku());
            put("KeyEventValue", -1);
          }});
            quantityHandlerView.getQuantityHandler().addToShoppingList(scannedProduct, scannedProduct.getQuantity(), productRowHolder);
          Toast.makeText(this, R.string.scanned_product_signedIn_toast, Toast.LENGTH_SHORT).show();
        }
      } else {
        showSignInMessageAlert(true, getString(R.string.scanned_product_not_signIn_alert_message),false);
      }
      reloadAd();
    } else if (webServiceError != null && product == null) {
      // Codes 500, 400 and -1 show the generic connection dialog. A 204 (no content) replaces the
      // screen with an error footer whose manual-add button is visible, and other codes show
      // neither.
      if (webServiceError.getCode() == 500 || webServiceError.getCode() == 400 || webServiceError.getCode() == -1) {
        showErrorDialog(getString(R.string.message_genericConnectionError));
      } else if (webServiceError.getCode() == 204) {
          contentLayout.removeAllViews();
          showScanErrorFooter(View.VISIBLE, getString(R.string.error_message_scanned_product));
      }

      // Every error code except -1 counts toward the app-rating action counter.
      if (webServiceError.getCode() != -1) {
        AppRatingUtils.incrementRequiredActions(DataUtils.getContext(), "RateShoppingAppCounterEnabled");
      }
    }
    // Removing before adding keeps the footer from gaining two parents, because addView throws for
    // a view that already has one; the 204 branch relies on this step to attach its footer.
    if (footerView != null) {
      contentLayout.removeView(footerView);
      contentLayout.addView(footerView);
    }
  }

  // Passes the authorization token and secret on to the scanner
  @Override
  public void onSessionToken(Map hashMap, ErrorMessage errorMessage) {
    // A null map counts as a token failure: the progress bar hides, a connection dialog shows and
    // scanning resumes. A map that lacks either value is ignored without feedback.
    if (hashMap != null) {
      String authorizationToken = (String) hashMap.get("authorization_token");
      String authorizationSecret = (String) hashMap.get("authorization_secret");
      if (authorizationToken != null && authorizationSecret != null) {
        scannerFragment.setAuthorization(authorizationToken, authorizationSecret );
      }
    } else {
        progressBar.setVisibility(View.GONE);
      showErrorDialog(getString(R.string.message_genericConnectionError));
      scannerFragment.setPaused(false);
    }
  }

  @Override
  public void onBarcodeScanned(String contentUrl) {
    // Only valid URLs open the browser as a QR-code page; anything else replaces the content with
    // an error footer with the manual-add button hidden.
    if (URLUtil.isValidUrl(contentUrl)) {
      logScanUrl(contentUrl);
      progressBar.setVisibility(View.GONE);
      Bundle page = new Bundle();
      page.putString("browser.URL", contentUrl);
      page.putSerializable("browser.Page", BrowserEnum.QR_CODE);
      ActivityUtil.launchActivityWithBundleAnimationAndFlags(this, BrowserActivity.class, false, page, R.anim.slide_in_right, R.anim.slide_out_left, true);
    } else {
      contentLayout.removeAllViews();
      showScanErrorFooter(View.GONE, getString(R.string.error_message_scan_qr_code));
      contentLayout.addView(footerView);
    }
  }

  @Override
  public void onTokenReceived(String authorizationToken, String authorizationSecret) {

  }
  
  public void showErrorDialog(String message) {
    new AlertDialog.Builder(this)
        .setPositiveButton(R.string.alert_ok,null)
        .setMessage(message)
        .setCancelable(true)
        .create().show();
  }
  
  @Override
  public void onSuccess() {
    // The bar is detached from any earlier parent first, since adding a view that already has a
    // parent throws.
    if (progressBar.getParent() != null) {
      ((ViewGroup)progressBar.getParent()).removeView(progressBar);
    }
    contentLayout.addView(progressBar);
    progressBar.setVisibility(View.VISIBLE);
  }
  @Override 
  public void onTokenExpired() {
    // The new anonymous token arrives in onSessionToken, which passes it on to the scanner.
    WSManagerAuthorizationApi.getInstance().requestAnonymousSessionToken(this);
  }
  
  @Override
  public String getMessage() { return getString(R.string.signInAlert_shoppingListItem); }
  
  /**
   * Flipped on each flashlight click and pushed to the scanner, so it mirrors the last state sent.
   */
  private boolean flashlightOn;
  @Override
  public void onClick(View view) {

    // super.onClick runs first so inherited title-bar buttons keep working; the branches below
    // handle the row buttons, the manual-add button and the flashlight.
    super.onClick(view);
    if (view.getId() == R.id.productRow_add_to_list_button) {
      Logger.getInstance().logAnalytics(new HashMap(){{
        put("KeyEventCategory", "Scan");
        put("KeyEventAction", "Add to List");
        put("KeyEventLabel", scannedProduct.getSku());
        put("KeyEventValue", -1);
      }});
      // Stores the tapped view as the holder's add button, so the quantity handler updates the
      // view actually clicked, including onResume's programmatic click.
      productRowHolder.addToListButton = (Button) view;
        quantityHandlerView.getQuantityHandler().addToShoppingList(scannedProduct, scannedProduct.getQuantity(), productRowHolder);
    } else if (view.getId() == R.id.productRow_plus_button) {
        quantityHandlerView.getQuantityHandler().increaseQuantity(scannedProduct, productRowHolder, false, "");
    } else if (view.getId() == R.id.productRow_minus_button) {
        quantityHandlerView.getQuantityHandler().decreaseQuantity(scannedProduct, scannedProduct.getListItemId(), false, null, productRowHolder, "");
    } else if (view.getId() == R.id.add_to_shopping_list_button) {
      Logger.getInstance().logAnalytics(new HashMap(){{
        put("KeyEventCategory", "Scan");
        put("KeyEventAction", "manual add to list button");
        put("KeyEventLabel", "");
        put("KeyEventValue", -1);
      }});
      // Manual add goes through the inherited list-availability check, passing AddTextItemActivity
      // as the target class.
      checkShoppingListAvailability(AddTextItemActivity.class);
    } else if(view.getId() == R.id.title_bar_btn_flashlight) {
        flashlightOn = !flashlightOn;
        scannerFragment.setFlashlightEnabled(flashlightOn);
    }
  }

  @Override
  public void setTitleBar(String title) {
    super.setTitleBar(title);
    // Each time a title is set, the flashlight toggle is shown again and wired to onClick.
    ToggleButton flashligthButton = (ToggleButton)findViewById(R.id.title_bar_btn_flashlight);
    flashligthButton.setVisibility(View.VISIBLE);
    flashligthButton.setOnClickListener(this);
  }

  @Override
  protected void startLogging() {
    super.startLogging();
    // Runs after the inherited logging setup, then hides the search and cart buttons on this
    // screen.
    searchButton.setVisibility(View.GONE);
    cartButtonLayout.setVisibility(View.GONE);
  }
}
