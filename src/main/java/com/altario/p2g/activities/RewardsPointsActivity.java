/*
 * Shows the user's reward points, or an informational zero-points screen, in a ViewStub that is
 * filled after the shopping list loads. When the rewards-in-shopping-list feature flag is on,
 * onResume asks ShoppingListManager for the list. onListLoaded then picks the screen by whether
 * the reward map holds the points category. On error, if a retrieval date is saved, the cached
 * reward map is shown together with a last-retrieval notice; otherwise a plain connection-error
 * alert appears. The points screen lists each linked product's amount and expiry and sums the
 * amounts into a total.
 */
package com.altario.p2g.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Reward;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.business.ShoppingListManager;
import com.altario.p2g.business.SignInManager;
import com.altario.p2g.business.callbacks.ShoppingListDelegate;
import com.altario.p2g.business.callbacks.ShoppingListUpdateDelegate;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;
import com.altario.util.DateFormatUtils;
import com.altario.util.DisplayUtils;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class RewardsPointsActivity extends P2GSlideMainActivity implements ShoppingListDelegate,
		ShoppingListUpdateDelegate {

	private ImageView pointsImage;
	private TextView pointsName;
	private TextView pointsDescription;
	private TextView pointsMessage;
	private TextView stringText;
	private Button pointsLinkButton;
	private TextView totalAmountText;
	private LinearLayout amountLayout;
	private LinearLayout expirationLayout;
	private Button zeroProgramLinkButton;
	private TextView zeroPointsInfoText;
	/**
	 * Running sum of linked-product amounts; populatePointsDetails adds to it without resetting
	 * it, starting from 0 on a new activity.
	 */
	private double totalAmount;
	/**
	 * Set only when a request is actually sent, so with the feature flag off every onResume checks
	 * the flag again.
	 */
	private boolean shoppingListRequested;
	/**
	 * First reward in the points category, set by showPointsScreen and read by
	 * populatePointsDetails and the link button.
	 */
	Reward reward;

	@Override
	protected int setupAdView() {
		return 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleText();
		// Placement 3 matches the placement both show methods pass to loadAd.
		adPlacement = 3;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For the menu key a long press is reported as handled even when the base class did not
		// consume it; other keys return the base result.
		boolean consumed = super.onKeyDown(keyCode, event);
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			return event.isLongPress() || consumed;
		}
		return consumed;
	}

	private void showPointsScreen() {
		// Both screens fill the same ViewStub with different layouts, and inflating replaces the
		// stub with that layout.
		ViewStub stub = (ViewStub) findViewById(R.id.stub);
		stub.setLayoutResource(R.layout.p2g_rewards_screen_points);
		stub.inflate();
		// Takes the first reward listed under the points category name; callers check that this
		// key exists before calling.
		reward = ShoppingListManager.getInstance().getRewardMap().get(getString(R.string.points_category_name))
				.get(0);
		if (reward != null) {
			// Kinds 1, 0 and 3 each log a page view plus a browse event carrying the page name and
			// chain id; any other kind logs nothing.
			switch (reward.getKind()) {
			case 1:
				Logger.getInstance().logPageView("/planning/yourpoints/");
				Logger.getInstance().logData(new HashMap() {
					{
						put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
						put("KeyLotameScreenName", "/planning/yourpoints/");
						put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
					}
				});

				break;
			case 0:
				Logger.getInstance().logPageView("/BalancesPage");
				Logger.getInstance().logData(new HashMap() {
					{
						put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
						put("KeyLotameScreenName", "/BalancesPage");
						put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
					}
				});

				break;
			case 3:
				Logger.getInstance().logPageView("/BenefitsPage");
				Logger.getInstance().logData(new HashMap() {
					{
						put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
						put("KeyLotameScreenName", "/BenefitsPage");
						put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
					}
				});

				break;

			}
		}
		// The views exist only after the stub is inflated, so binding must follow inflation and
		// populating must follow binding.
		bindPointsViews();
		populatePointsDetails();
		loadAd(3, R.id.rewards_screen_points_ad_linear_layout);
	}

	private void showZeroPointsScreen() {
		Logger.getInstance().logPageView("/planning/yourpoints/zero");
		ViewStub stub = (ViewStub) findViewById(R.id.stub);
		stub.setLayoutResource(R.layout.p2g_rewards_zero_points);
		stub.inflate();
		bindZeroPointsViews();
		populateZeroPointsDetails();
		loadAd(3, R.id.rewards_screen_points_ad_linear_layout);
	}

	private void setTitleText() {
		TextView title = (TextView) findViewById(R.id.title_bar_title_text);
		// The title string holds HTML, so it is rendered through Html.fromHtml.
		title.setText(Html.fromHtml(getResources().getText(R.string.shoppingList_yourPointsSection).toString()));
	}

	private void bindPointsViews() {
		pointsImage = (ImageView) findViewById(R.id.rewards_screen_points_image);
		pointsName = (TextView) findViewById(R.id.rewards_screen_points_name);
		pointsDescription = (TextView) findViewById(R.id.rewards_screen_points_description);
		pointsMessage = (TextView) findViewById(R.id.rewards_screen_points_message);
		stringText = (TextView) findViewById(R.id.rewards_screen_points_text_string);
		pointsLinkButton = (Button) findViewById(R.id.rewards_screen_points_link);
		totalAmountText = (TextView) findViewById(R.id.rewards_screen_points_total_amount);
		amountLayout = (LinearLayout) findViewById(R.id.rewards_screen_points_amount);
		expirationLayout = (LinearLayout) findViewById(R.id.rewards_screen_points_expiration);
	}

	private void bindZeroPointsViews() {
		zeroProgramLinkButton = (Button) findViewById(R.id.rewards_zero_points_program_link);
		zeroPointsInfoText = (TextView) findViewById(R.id.rewards_zero_points_informational_text);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isFinishing()) {
			Logger.getInstance().logEvent(LoggerEventId.PAGE_LOAD,
					"<Name>" + RewardsPointsActivity.class.getSimpleName() + "</Name>");
		}
		// The list is loaded once per activity instance, not on every resume.
		if (!shoppingListRequested) {
			requestShoppingList();
		}
		// Clears SignInManager's logged-in flag whenever this screen resumes with it set.
		if (SignInManager.getInstance().isLoggedIn()) {
			SignInManager.getInstance().setLoggedIn(false);
		}
	}

	private void requestShoppingList() {
		if (ConfigurationManager.getInstance().getFeatureFlag("FeatureRewardsAvailableInSL")) {
			ActivityUtil.showProgressDialog(this);
			shoppingListRequested = true;
			// This activity is the delegate, and results arrive in onListLoaded or onError.
			ShoppingListManager.getInstance().loadList(this);
		}

	}

	private void populatePointsDetails() {
		// statusText is used as the image URL for Picasso; when it is blank the image is hidden
		// and the name and description lose their padding.
		if (DataUtils.isBlank(reward.getStatusText())) {
			pointsImage.setVisibility(View.GONE);
			pointsName.setPadding(0, 0, 0, 0);
			pointsDescription.setPadding(0, 0, 0, 0);
		} else if (!DataUtils.isBlank(reward.getStatusText())) {
			Picasso.with(this).load(reward.getStatusText()).into(pointsImage);
		}
		if (DataUtils.isBlank(reward.getName())) {
			pointsName.setVisibility(View.GONE);
		} else {
			pointsName.setText(reward.getName());
		}
		if (DataUtils.isBlank(reward.getDescription())) {
			pointsDescription.setVisibility(View.GONE);
		} else {
			pointsDescription.setText(reward.getDescription());
		}

		if (DataUtils.isBlank(reward.getTitle())) {
			pointsMessage.setVisibility(View.GONE);
		} else {
			pointsMessage.setText(reward.getTitle());
		}
		// imageUrl is shown as text in stringText.
		if (DataUtils.isBlank(reward.getImageUrl())) {
			stringText.setVisibility(View.GONE);
		} else {
			stringText.setText(reward.getImageUrl());
		}

		// The link needs both terms and details; the button shows the details text and opens the
		// reward in a browser through ActivityUtil.
		if (DataUtils.isBlank(reward.getTerms()) || DataUtils.isBlank(reward.getDetails())) {
			pointsLinkButton.setVisibility(View.GONE);
		} else {
			pointsLinkButton.setText(reward.getDetails());
			pointsLinkButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ActivityUtil.openRewardBrowser(RewardsPointsActivity.this, reward);
				}
			});
		}

		// Each linked product adds one amount row, one expiry row and its amount to totalAmount;
		// for example, amounts 150 and 50 give a total of 200.
		for (int i = 0; i < reward.getLinkedProducts().size(); i++) {
			TextView amount = new TextView(this);
			amount.setText(DisplayUtils.formatPoints(reward.getLinkedProducts().get(i).getAmount().doubleValue()));
			amount.setTextSize(13);
			amount.setGravity(Gravity.RIGHT);
			amount.setTextColor(this.getResources().getColor(R.color.black));
			amountLayout.addView(amount);
			TextView expiration = new TextView(this);
			// The expiry date is formatted as MM/dd/yy and inserted into the localized expire
			// text.
			expiration.setText(String.format(
					getString(R.string.rewardsScreen_Points_expire_text),
					DateFormatUtils.formatDateWithPattern(reward.getLinkedProducts().get(i).getDate(), "MM/dd/yy", null)));
			expiration.setTextSize(13);
			expiration.setTextColor(this.getResources().getColor(R.color.black));
			expirationLayout.addView(expiration);
			totalAmount += reward.getLinkedProducts().get(i).getAmount();
		}
		totalAmountText.setText(DisplayUtils.formatPoints(totalAmount));

	}

	private void populateZeroPointsDetails() {
		zeroProgramLinkButton.setText(Html.fromHtml(getResources().getText(R.string.rewardsInfoScreen_link_text)
				.toString()));
		zeroProgramLinkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The program link opens ShopThePrintActivity with no extras.
				ActivityUtil.launchActivityWithBundleAnimation(RewardsPointsActivity.this, ShopThePrintActivity.class, false, null,
						R.anim.slide_in_right, R.anim.slide_out_left);

			}
		});
		zeroPointsInfoText.setText(Html
				.fromHtml(getResources().getText(R.string.rewardsInfoScreen_info_text).toString()));
	}

	@Override
	public void onListUpdated() {

	}

	@Override
	public void onListLoaded() {
		ActivityUtil.dismissProgressDialog(this);
		// The points screen is chosen only when the reward map has the points category name as a
		// key.
		if (ShoppingListManager.getInstance().getRewardMap()
				.containsKey(this.getString(R.string.points_category_name))) {
			showPointsScreen();
		} else {
			showZeroPointsScreen();
		}
	}

	@Override
	public void onError() {
		// Both error callbacks get the same handling.
		onShoppingListDone();
	}

	@Override
	public void onError(ErrorMessage message) {
		onShoppingListDone();
	}

	private void onShoppingListDone() {
		ActivityUtil.dismissProgressDialog(this);
		showCachedRetrievalInfo();
	}

	private void showCachedRetrievalInfo() {
		SharedPreferences sharedPreferences = DataUtils.getAppPreferences();
		// A saved retrieval date is parsed with yyyy-MM-dd'T'kk:mm:ss, where kk is the hour from 1
		// to 24, and split into an M/d/yy date and an h:mm a time for the notice.
		if (sharedPreferences.contains("LastSlRetrievalDate")) {
			if (ShoppingListManager.getInstance().getRewardMap()
					.containsKey(getString(R.string.points_category_name))) {
				// The cached reward map fills the screen before the notice appears, so content
				// still shows after the failed request.
				showPointsScreen();
			} else {
				showZeroPointsScreen();
			}
			String lastRetrievalDate = sharedPreferences.getString("LastSlRetrievalDate", "");
			String cachedRetrievalDate = DateFormatUtils.reformatDate(lastRetrievalDate, "yyyy-MM-dd'T'kk:mm:ss",
					"M/d/yy");
			String cachedRetrievalTime = DateFormatUtils.reformatDate(lastRetrievalDate, "yyyy-MM-dd'T'kk:mm:ss",
					"h:mm a");
			String errorMessage = String.format(getString(R.string.shoppingList_lastRetrievalDate_format),
					cachedRetrievalDate, cachedRetrievalTime);
			showNoConnectionAlert(null, errorMessage);
		} else {
			// With no saved retrieval date only the alert appears and the stub stays uninflated;
			// OK just closes the alert.
			String errorMessage = getString(R.string.message_connectionError);
			new AlertDialog.Builder(this).setMessage(errorMessage)
					.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
						}
					}).setCancelable(false).create().show();
		}
	}

	@Override
	public String getMessage() {
		// Supplies the rewards-specific sign-in alert text in place of the base message.
		return getString(R.string.signInAlert_rewards_withStore);
	}

}
