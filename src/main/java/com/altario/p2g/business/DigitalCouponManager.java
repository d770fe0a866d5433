/*
 * Keeps one shared copy of the digital-coupon state: the full coupon list, the "MyMixx" list, the
 * subset currently on screen, the category and sort facets, the coupon being added, and the total
 * value. Web service callbacks in retrieveCoupons and retrieveTotalValue replace this state and
 * then notify the caller's delegate. For the main list, initSortOptions runs before
 * refreshDisplayedCoupons, which filters by the selected category facets and then orders by the
 * selected sort facet. addToShoppingList sets currentCoupon, sends it to the card, and clears it
 * once the reply arrives. If the user has no email it instead queues the call for replay after
 * sign-in.
 */
package com.altario.p2g.business;

import android.content.Intent;
import android.text.TextUtils;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.MethodInfo;
import com.altario.CircularData.p2g.data.Coupon;
import com.altario.CircularData.p2g.data.Facet;
import com.altario.CircularData.p2g.data.ProductItem;
import com.altario.CircularData.p2g.data.WSConstants;
import com.altario.CircularData.p2g.data.enums.MenuEnum;
import com.altario.CircularData.p2g.data.enums.SortTypesEnum;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.access.persistence.ApplicationDatabaseAdapter;
import com.altario.access.webservice.VolleyWebServiceManager;
import com.altario.access.webservice.WSCompletionHandler;
import com.altario.access.webservice.WebServiceRequestEnum;
import com.altario.access.webservice.p2g.apis.WSManagerCouponsApi;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.business.callbacks.CouponsRetrieveDelegate;
import com.altario.p2g.business.callbacks.CouponsTotalValueDelegate;
import com.altario.p2g.business.callbacks.CouponsUpdateDelegate;
import com.altario.util.AppRatingUtils;
import com.altario.util.DataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * This class is singleton and manages digital coupons
 */
public class DigitalCouponManager {

	/**
	 * Created lazily on first getInstance call, without any locking.
	 */
	private static DigitalCouponManager instance;

	private ArrayList<Facet> categoryFacets = new ArrayList<Facet>();
	private ArrayList<Facet> sortFacets = new ArrayList<Facet>();
    /**
     * Holds the last "MyMixx" result, replaced in place by retrieveCoupons; only its first five
     * entries reach displayedCoupons.
     */
    List<Coupon> myMixxCoupons = new ArrayList<Coupon>();
    List<Coupon> coupons = new ArrayList<Coupon>();
    /**
     * Rebuilt in place by filterByCategory or fillDisplayedFromMyMixx, so callers holding it from
     * getDisplayedCoupons see each refresh.
     */
    private List<Coupon> displayedCoupons = new ArrayList<Coupon>();

	/**
	 * Set by addToShoppingList and reset to null after the card request answers;
	 * refreshCurrentCoupon may swap it for an equal instance.
	 */
	Coupon currentCoupon;
	String totalValue;

	private DigitalCouponManager() {
	}

	public static DigitalCouponManager getInstance() {
		if (instance == null)
			instance = new DigitalCouponManager();

		return instance;
	}

	/**
	 * Sorts the given list in place. The WEBSERVICE_SORT case ignores the argument and instead
	 * rebuilds displayedCoupons from coupons in their received order.
	 */
	private void sortCoupons(List<Coupon> coupons, SortTypesEnum sortingType) {
		switch (sortingType) {
			case EXPIRATION_DATE_DESC:
				sortByExpirationDesc(coupons);
				break;
			case EXPIRATION_DATE_ASC:
				sortByExpirationAsc(coupons);
				break;
			case BRAND_ASC:
				sortByBrandAsc(coupons);
				break;
			case BRAND_DESC:
				sortByBrandDesc(coupons);
				break;
			case AMOUNT_ASC:
				sortByAmountAsc(coupons);
				break;
			case AMOUNT_DESC:
				sortByAmountDesc(coupons);
				break;
			case WEBSERVICE_SORT:
				filterByCategory();
				break;
		}
	}

	private void sortByAmountDesc(List<Coupon> coupons) {
		Collections.sort(coupons, new Comparator<Coupon>() {
			@Override
			public int compare(Coupon c1, Coupon c2) {
				// Both amounts missing count as equal; otherwise id2 is parsed as a double, so
				// "2.5" sorts before "1" here.
				if (c1.getId2() == null && c2.getId2() == null) return 0;
				double amount1 = Double.parseDouble(c1.getId2());
				double amount2 = Double.parseDouble(c2.getId2());
				return amount1 > amount2 ? -1 : (amount1 == amount2 ? 0 : 1);
			}
		});
	}

	private void sortByAmountAsc(List<Coupon> coupons) {
		Collections.sort(coupons, new Comparator<Coupon>() {
			@Override
			public int compare(Coupon c1, Coupon c2) {
				if (c2.getId2() == null && c1.getId2() == null) return 0;
				double amount1 = Double.parseDouble(c1.getId2());
				double amount2 = Double.parseDouble(c2.getId2());
				return amount1 > amount2 ? 1 : (amount1 == amount2 ? 0 : -1);
			}
		});
	}

	private void sortByBrandDesc(List<Coupon> coupons) {
		Collections.sort(coupons, new Comparator<Coupon>() {
			@Override
			public int compare(Coupon c1, Coupon c2) {
				// Orders by offer text from Z to A, ignoring case.
				if (c1.getOfferText() == null && c2.getOfferText() == null) return 0;
				return c2.getOfferText().compareToIgnoreCase(c1.getOfferText());
			}
		});
	}

	private void sortByBrandAsc(List<Coupon> coupons) {
		Collections.sort(coupons, new Comparator<Coupon>() {
			@Override
			public int compare(Coupon c1, Coupon c2) {
				if (c2.getOfferText() == null && c1.getOfferText() == null) return 0;
				return c1.getOfferText().compareToIgnoreCase(c2.getOfferText());
			}
		});
	}

	private void sortByExpirationAsc(List<Coupon> coupons) {
		Collections.sort(coupons, new Comparator<Coupon>() {
			@Override
			public int compare(Coupon c1, Coupon c2) {
				if (c2.getExpirationDate() == null && c1.getExpirationDate() == null) return 0;
				// A missing expiration date sorts last, both here and in the descending order.
				if (c1.getExpirationDate() == null) return 1;
				if (c2.getExpirationDate() == null) return -1;
				return c1.getExpirationDate().compareTo(c2.getExpirationDate());
			}
		});

	}

	private void sortByExpirationDesc(List<Coupon> coupons) {
		Collections.sort(coupons, new Comparator<Coupon>() {
			@Override
			public int compare(Coupon c1, Coupon c2) {
				if (c1.getExpirationDate() == null && c2.getExpirationDate() == null) return 0;
				if (c1.getExpirationDate() == null) return 1;
				if (c2.getExpirationDate() == null) return -1;
				return c2.getExpirationDate().compareTo(c1.getExpirationDate());
			}
		});
	}

	/**
	 * Runs after a fresh coupon list is stored, before the displayed list is rebuilt.
	 */
	final void initSortOptions() {
		// Facets are only built here for a signed-out user.
		if (!SignInManager.getInstance().isLoggedIn()) {
			categoryFacets = (ArrayList<Facet>) buildFacets(coupons);
			String[] criterias = DataUtils.getContext().getResources().getStringArray(R.array.p2g_sort_criteria_array);
			// The loop starts at the current size, so a repeat call only appends missing criteria.
			// For example, with 6 strings and 6 facets already present, nothing is added.
			for (int i = sortFacets.size(); i < criterias.length; i++) {
				Facet f = new Facet();
				f.setId(i);
				f.setCount(1);
				f.setKey(criterias[i]);
				sortFacets.add(f);
			}
		}
		SortTypesEnum couponSortType = null;
		// The retailer setting is matched against enum names; if nothing matches, coupons keep
		// their server order.
		for (SortTypesEnum type : SortTypesEnum.values()) {
			if (type.name().equals(ConfigurationManager.getInstance().getRetailerSetting("CouponsSortingType"))) {
				couponSortType = type;
				sortCoupons(coupons, couponSortType);
			}
		}
	}

	final void refreshCurrentCoupon() {
		// contains and indexOf work by Coupon equality, so this swaps in the equal object from the
		// refreshed list.
		if (currentCoupon != null && displayedCoupons.contains(currentCoupon)) {
			currentCoupon = displayedCoupons.get(displayedCoupons.indexOf(currentCoupon));
		}
	}

	/**
	 * Marks the added coupon in both lists, since the same coupon can appear in each.
	 */
	final void updateCouponsAfterAdd() {
		if (displayedCoupons.contains(currentCoupon)) {
			displayedCoupons.get(displayedCoupons.indexOf(currentCoupon)).setDetails(WSConstants.COUPON_ADDED);
		}
		if (myMixxCoupons.contains(currentCoupon)) {
			myMixxCoupons.get(myMixxCoupons.indexOf(currentCoupon)).setDetails(WSConstants.COUPON_ADDED);
		}
	}

	/**
	 * Returns one facet per distinct coupon: value is the category, id is the coupon id and key is
	 * the product id. Duplicates are dropped by Facet equality, and the rest are sorted by key.
	 */
	public List<Facet> buildFacets(List<Coupon> coupons) {
		List<Facet> categories = new ArrayList<Facet>();

		for (Coupon coupon : coupons) {
			Facet category = new Facet();
			category.setValue(coupon.getCategory());
			category.setId(coupon.getId());
			category.setKey(coupon.getProductId());
			category.setCount(0);
			if (!categories.contains(category)) categories.add(category);
		}

		Collections.sort(categories, new Comparator<Facet>() {
			@Override
			public int compare(Facet f1, Facet f2) {
				return f1.getKey().compareTo(f2.getKey());
			}
		});

		return categories;
	}

	public void saveCoupon(final Coupon coupon) {
		ApplicationDatabaseAdapter.getInstance().insertItem(coupon);
	}

	/**
	 * The menu decides which list the response replaces. Any other menu value changes no list but
	 * still refreshes currentCoupon and calls onCouponsRetrieved.
	 */
	public void retrieveCoupons(final CouponsRetrieveDelegate delegate, final MenuEnum menu) {
		WSManagerCouponsApi.getInstance().fetchCoupons(new WSCompletionHandler() {
            @Override
            public void onComplete(final Object object, final ErrorMessage errorMessage) {
                if (errorMessage == null) {
                    switch (menu) {
                        case COUPONS_ITEM:
                            coupons.clear();
                            coupons.addAll((List) object);
                            // Sort options must exist before refreshDisplayedCoupons reads
                            // sortFacets and categoryFacets.
                            initSortOptions();
                            refreshDisplayedCoupons();
                            break;
                        case MY_MIXX:
                            myMixxCoupons.clear();
                            myMixxCoupons.addAll((List) object);
                            fillDisplayedFromMyMixx();
                            break;
                    }
                    refreshCurrentCoupon();
                    delegate.onCouponsRetrieved();
                } else {
                    int errorCode = errorMessage.getCode();
                    String logError;
                    // A 404 is the only error passed on with a message key, "coupons_not_found".
                    // Every other code gives an empty string, and -1 means no connection.
                    if (errorCode == 404) {
                        logError = String.format("%d No content", errorCode);
                        Logger.getInstance().logError(logError);
                        delegate.onCouponsRetrieveFailed("coupons_not_found");
                    } else {
                        if (errorCode == 400) {
                            logError = String.format(Locale.ENGLISH, "%d Bad request", errorCode);
                        } else if (errorCode == -1) {
                            logError = "No Internet connection";
                        } else {
                            logError = String.format(Locale.ENGLISH, "%d Unexpected response code", errorCode);
                        }

                        Logger.getInstance().logError(logError);
                        delegate.onCouponsRetrieveFailed("");
                    }
                }
            }
        }, SignInManager.getInstance().hasUserEmail(), menu);
	}

	/**
	 * Stores the server's total as a string; getTotalValue returns null until the first success.
	 */
	public void retrieveTotalValue(final CouponsTotalValueDelegate delegate) {
		WSManagerCouponsApi.getInstance().fetchCouponsTotal(new WSCompletionHandler() {
			@Override
			public void onComplete(final Object object, final ErrorMessage errorMessage) {
				if (errorMessage == null) {
					totalValue = (String)object;
					delegate.onSuccess();
				} else {
					delegate.onFailure();
				}
			}
		});
	}

	public void setCategoryFacets(ArrayList<Facet> categoryFacets) {
		this.categoryFacets = categoryFacets;
	}

	/**
	 * params[0] must be the delegate and params[1] the coupon. The same array is stored for replay
	 * after sign-in, so that order must hold.
	 */
	public void addToShoppingList(final Object[] params) {
		final CouponsUpdateDelegate delegate = (CouponsUpdateDelegate) params[0];
		currentCoupon = (Coupon) params[1];
		if (SignInManager.getInstance().hasUserEmail()) {
			StringBuilder logDataBuilder = new StringBuilder();
			// Only the name is HTML-encoded before it goes into the tag-style log payload.
			logDataBuilder.append("<Name>").append(TextUtils.htmlEncode(currentCoupon.getName())).append("</Name>");
			logDataBuilder.append("<ItemId>").append(currentCoupon.getCategory()).append("</ItemId>");
			logDataBuilder.append("<CategoryId>").append(currentCoupon.getId()).append("</CategoryId>");
			logDataBuilder.append("<Source>").append("DigitalCoupons").append("</Source>");
			logDataBuilder.append("<ListId>").append(DataUtils.getAppPreferences().getString("ShoppingListId", "")).append("</ListId>");
			Logger.getInstance().logEvent(LoggerEventId.ADD_TO_LIST, logDataBuilder.toString());

			WSManagerCouponsApi.getInstance().putCouponToCard(new WSCompletionHandler() {

				@Override
				public void onComplete(final Object object, final ErrorMessage errorMessage) {
					if (errorMessage == null) {
						// After a successful add, stored dirty items whose source is
						// "DigitalCoupons" get a package count of 0 and are written back.
						ArrayList<? extends ProductItem> pendingItems = ApplicationDatabaseAdapter.getInstance().loadDirtyItems();
						if (pendingItems != null && !pendingItems.isEmpty()) {
							for (ProductItem productItem : pendingItems) {
								if (productItem.getSource().equals("DigitalCoupons")) {
									productItem.setPackageCount(0);
									ApplicationDatabaseAdapter.getInstance().updateDirtyBit(productItem);
								}
							}
						}
						updateCouponsAfterAdd();
						saveCoupon(currentCoupon);
						AppRatingUtils.incrementRequiredActions(DataUtils.getContext(), "RateCouponCounterEnable");
						delegate.onCouponUpdated(currentCoupon);
					} else {
						String logError;
						// A lost connection (-1) leaves the rating counter alone; any other error
						// clears it.
						if (errorMessage.getCode() == -1) {
							logError = "No Internet connection";
						} else {
                            AppRatingUtils.clearRequiredActions(DataUtils.getContext());
							logError = String.format(Locale.ENGLISH, "%d Unexpected response code", errorMessage.getCode());
						}
						Logger.getInstance().logError(logError);
						delegate.onCouponUpdateFailed();
					}
                    // Runs after both outcomes, so currentCoupon is only set while a request is in
                    // flight.
                    currentCoupon = null;
				}}, currentCoupon);
		} else {
			// Remember the call so it can be repeated after sign-in
			SignInManager.getInstance().getPendingMethods().clear();
			// Records this class, the singleton, the caller name two frames up and the original
			// params, so SignInManager can call the method again.
			SignInManager.getInstance().getPendingMethods().add(new MethodInfo(getClass().getCanonicalName(), instance, DataUtils.getCallerMethodName(2), params));

			Intent intent = new Intent(BusinessConstants.ACTION_SIGN_IN_REQUIRED);
			DataUtils.getContext().sendBroadcast(intent);
		}
	}

	/**
	 * Only cancels queued GET_COUPONS_LIST requests; it starts no request.
	 */
	public void fetchCouponsList() {
		VolleyWebServiceManager.getInstance().cancelRequests(WebServiceRequestEnum.GET_COUPONS_LIST);
	}

	public void setSortFacets(ArrayList<Facet> sortFacets) {
		this.sortFacets = sortFacets;
	}

	/**
	 * The index of the first selected sort facet is used as a SortTypesEnum ordinal, so facet
	 * order must match the enum order. With nothing selected, WEBSERVICE_SORT's code is used as
	 * the index.
	 */
	public void sortByCriteria(List<Coupon> coupons) {
		int selectedCriteria = SortTypesEnum.WEBSERVICE_SORT.getCode();
		for (int i = 0; i < sortFacets.size(); i++) {
			if (sortFacets.get(i).isSelected()) {
				selectedCriteria = i;
				break;
			}
		}
		sortCoupons(coupons, SortTypesEnum.values()[selectedCriteria]);
	}

	/**
	 * Only cancels queued total-value and MyMixx list requests.
	 */
	public void fetchCouponLists() {
		VolleyWebServiceManager.getInstance().cancelRequests(WebServiceRequestEnum.GET_COUPONS_LIST_TOTAL);
		VolleyWebServiceManager.getInstance().cancelRequests(WebServiceRequestEnum.GET_MY_MIXX_COUPONS_LIST);
	}

    /**
     * Shows at most the first five MyMixx coupons: 7 gives 5, 3 gives 3, and 0 leaves the list
     * empty.
     */
    public void fillDisplayedFromMyMixx() {
        displayedCoupons.clear();
        if (myMixxCoupons.size() >= 5) {
            for (int i = 0; i < 5; i++) {
                displayedCoupons.add(myMixxCoupons.get(i));
            }
        } else {
            displayedCoupons.addAll(myMixxCoupons);
        }
    }

	public void refreshDisplayedCoupons() {
		filterByCategory();
		sortByCriteria(displayedCoupons);
	}

    /**
     * Keeps the coupons whose id equals the id of a selected category facet. A coupon matching two
     * selected facets is added twice. If nothing matches or none is selected, every coupon is
     * shown.
     */
    public void filterByCategory() {
        displayedCoupons.clear();
        for (Coupon coupon: coupons) {
            for (Facet facet : categoryFacets) {
                if (facet.isSelected() && coupon.getId() == facet.getId()) {
                    displayedCoupons.add(coupon);
                }
            }
        }
        if (displayedCoupons.isEmpty()) {
            displayedCoupons.addAll(coupons);
        }
    }

	/**
	 * Returns the held list itself, so changes to facet selection made through it are seen by
	 * sortByCriteria.
	 */
	public ArrayList<Facet> getSortFacets() {
		return sortFacets;
	}

	public ArrayList<Facet> getCategoryFacets() {
		return categoryFacets;
	}

	public List<Coupon> getMyMixxCoupons() {
		return myMixxCoupons;
	}

	public List<Coupon> getCoupons() {
		return coupons;
	}

	public Coupon getCurrentCoupon() {
		return currentCoupon;
	}

	public List<Coupon> getDisplayedCoupons() {
		return displayedCoupons;
	}

	public String getTotalValue() {
		return totalValue;
	}
}
