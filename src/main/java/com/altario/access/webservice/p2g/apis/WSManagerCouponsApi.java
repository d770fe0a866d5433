/*
 * Calls the coupons service with Volley string requests to list coupons, read the total value of
 * coupons on the user's card, and put a coupon onto the card. The card number comes from app
 * preferences under "UserFSN" and is read each time a URL needs it. The chain id is appended
 * straight after the configured base URL with no separator added. Each method sends one request
 * through the shared manager and gives the completion handler either a result with a null error or
 * null with an error message.
 */
package com.altario.access.webservice.p2g.apis;

import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Coupon;
import com.altario.CircularData.p2g.data.enums.MenuEnum;
import com.altario.access.webservice.VolleyStringRequest;
import com.altario.access.webservice.VolleyWebServiceManager;
import com.altario.access.webservice.WSCompletionHandler;
import com.altario.access.webservice.WebServiceRequestEnum;
import com.altario.access.webservice.p2g.handlers.CouponsListParser;
import com.altario.util.DataUtils;

import java.util.ArrayList;

public class WSManagerCouponsApi {
	/**
	 * Fetched once in the private constructor, but the card number is read from it on every call,
	 * so a changed value is picked up.
	 */
	private final SharedPreferences prefs;
	private static WSManagerCouponsApi instance;

	private WSManagerCouponsApi() {
		prefs = DataUtils.getAppPreferences();
	}

	public static WSManagerCouponsApi getInstance() {
		if (instance == null) {
			instance = new WSManagerCouponsApi();
		}

		return instance;
	}

	/**
	 * Lists coupons, optionally for the current card. With includeFsn false and menu COUPONS_ITEM,
	 * the URL is base + chain id + "?filterBy=all&target=all". Any other menu value uses
	 * filterBy=available, and the same menu test picks the request-type tag below.
	 */
	public void fetchCoupons(final WSCompletionHandler handler, boolean includeFsn, MenuEnum menu) {
		StringBuilder urlBuilder = new StringBuilder(ConfigurationManager.getInstance().getAppSetting("CouponsServiceURL")).append(ConfigurationManager.getInstance().getRetailerSetting("ChainID"));

		if (includeFsn) {
			urlBuilder.append("/fsn/");
			// A missing card number leaves an empty segment, giving ".../fsn/?filterBy=...".
			urlBuilder.append(prefs.getString("UserFSN", ""));
		}

		if (menu == MenuEnum.COUPONS_ITEM) {
			urlBuilder.append("?filterBy=all").append("&target=all");
		} else {
			urlBuilder.append("?filterBy=available").append("&target=all");
		}

		Response.Listener<String> responseListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// An empty or blank body is reported as an empty coupon list instead of being
				// passed to the parser.
				if (DataUtils.isBlank(response)) {
					handler.onComplete(new ArrayList<Coupon>(), null);
				} else {
					handler.onComplete(CouponsListParser.parseCoupons(response), null);
				}
			}
		};

		VolleyStringRequest request = new VolleyStringRequest(Request.Method.GET, urlBuilder.toString(), null, VolleyWebServiceManager.buildHeaders(ConfigurationManager.getInstance().getWsSetting("CouponsApiKey"), null, null), responseListener, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				handler.onComplete(null, VolleyWebServiceManager.toErrorMessage(error));
			}
		});
		if (menu == MenuEnum.COUPONS_ITEM) {
			request.setRequestType(WebServiceRequestEnum.GET_COUPONS_LIST);
		} else {
			request.setRequestType(WebServiceRequestEnum.GET_MY_MIXX_COUPONS_LIST);
		}

		VolleyWebServiceManager.getInstance().sendRequest(request);
	}

	/**
	 * Requests the total value of coupons on the card (filterBy=oncard). The raw body goes
	 * straight to parseValueFormatted, with no blank check.
	 */
	public void fetchCouponsTotal(final WSCompletionHandler handler) {
		StringBuilder urlBuilder = new StringBuilder(ConfigurationManager.getInstance().getAppSetting("CouponsServiceURL")).append(ConfigurationManager.getInstance().getRetailerSetting("ChainID")).append("/fsn/").append(prefs.getString("UserFSN", "")).append("/value?filterBy=oncard").append("&target=all");

		Response.Listener<String> responseListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				handler.onComplete(CouponsListParser.parseValueFormatted(response), null);
			}
		};

		VolleyStringRequest request = new VolleyStringRequest(Request.Method.GET, urlBuilder.toString(), null, VolleyWebServiceManager.buildHeaders(ConfigurationManager.getInstance().getWsSetting("CouponsApiKey"), null, null), responseListener, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				handler.onComplete(null, VolleyWebServiceManager.toErrorMessage(error));
			}
		});
		request.setRequestType(WebServiceRequestEnum.GET_COUPONS_LIST_TOTAL);

		VolleyWebServiceManager.getInstance().sendRequest(request);
	}

	public void putCouponToCard(final WSCompletionHandler handler, Coupon coupon) {
		// Adds a coupon to the user's card with a PUT to base + chain id + "/" + card number,
		// without the "/fsn/" segment that the other methods use.
		StringBuilder urlBuilder = new StringBuilder(ConfigurationManager.getInstance().getAppSetting("CouponsServiceURL")).append(ConfigurationManager.getInstance().getRetailerSetting("ChainID")).append("/").append(prefs.getString("UserFSN", ""));

		String couponId = coupon.getSku();
		// The body is a one-coupon XML document whose CouponId element holds the coupon's SKU.
		StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
				.append("<Coupons>")
				.append("<Coupon>")
				.append("<CouponId>").append(couponId).append("</CouponId>")
				.append("</Coupon>")
				.append("</Coupons>");

		Response.Listener<String> responseListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// The raw response string is passed to the handler unparsed.
				handler.onComplete(response, null);
			}
		};

		VolleyStringRequest request = new VolleyStringRequest(Request.Method.PUT, urlBuilder.toString(), body.toString(), VolleyWebServiceManager.buildHeaders(ConfigurationManager.getInstance().getWsSetting("CouponsApiKey"), null, "text/xml"), responseListener, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				handler.onComplete(null, VolleyWebServiceManager.toErrorMessage(error));
			}
		});
		// The XML content type is passed both to buildHeaders and to the request itself.
		request.setContentType("text/xml");
		request.setRequestType(WebServiceRequestEnum.PUT_COUPON_TO_LOYALTY_CARD);

		VolleyWebServiceManager.getInstance().sendRequest(request);
	}
}
