package com.altario.access.webservice.s2g.apis;

import com.altario.CircularData.s2g.data.Address;
import com.altario.access.webservice.WSHandler;
import com.altario.access.webservice.WebServiceManager;
import com.altario.access.webservice.s2g.callback.UserDelegate;
import com.altario.access.webservice.s2g.handlers.AddAddressParser;
import com.altario.access.webservice.s2g.handlers.AddressBookParser;
import com.altario.access.webservice.s2g.handlers.ResetPasswordParser;
import com.altario.util.DataUtils;

/**
 * Singleton for the user service: the address book, saving an address and the password reset.
 * Bodies are XML with the element names that AddressBookParser reads.
 */
public class WSManagerUserServiceApi {

	private static final String XML = "application/xml";

	private static WSManagerUserServiceApi instance = null;

	public static WSManagerUserServiceApi getInstance() {
		if (instance == null) {
			instance = new WSManagerUserServiceApi();
		}
		return instance;
	}

	public void requestAddressBook(UserDelegate delegate, String url, String apiKey) {
		WSHandler handler = new WSHandler(new AddressBookParser(delegate));
		WebServiceManager.getInstance().sendGet(url, apiKey, XML, handler);
	}

	/**
	 * addressType is "delivery" or "billing". Each element is written from the getter that
	 * AddressBookParser's setter for it pairs with, so an address reads back as it was sent.
	 */
	public void sendAddress(UserDelegate delegate, String url, String apiKey, Address address, String addressType) {
		StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><Address>");
		element(body, "Type", addressType);
		element(body, "Id", address.getNickname());
		element(body, "Street1", address.getCity());
		element(body, "Street2", address.getState());
		element(body, "Street3", address.getZip());
		element(body, "City", address.getCountry());
		element(body, "Region", address.getPhone());
		element(body, "CountryCode", address.getFax());
		element(body, "PostalCode", address.getCompany());
		element(body, "Phone1", address.getContactName());
		element(body, "Phone2", address.getNotes());
		element(body, "Phone1IsMobile", String.valueOf(address.isPrimary()));
		element(body, "Phone2IsMobile", String.valueOf(address.isBilling()));
		element(body, "FirstName", address.getLine1());
		element(body, "LastName", address.getLine2());
		body.append("</Address>");

		WSHandler handler = new WSHandler(new AddAddressParser(delegate, address));
		WebServiceManager.getInstance().sendPost(url, apiKey, XML, XML, body.toString(), handler, false);
	}

	/**
	 * Asks the user service to reset the password of email within the store group. Only the
	 * status is read.
	 */
	public void updateStoreGroup(UserDelegate delegate, String url, String storeGroupId, String email, String apiKey) {
		WSHandler handler = new WSHandler(new ResetPasswordParser(delegate));
		WebServiceManager.getInstance().sendPut(url + "storegroup/" + storeGroupId + "/password/reset?email=" + DataUtils.urlEncode(email),
				apiKey, XML, null, "", handler);
	}

	private static void element(StringBuilder body, String name, String value) {
		body.append('<').append(name).append('>');
		if (value != null) {
			body.append("<![CDATA[").append(value).append("]]>");
		}
		body.append("</").append(name).append('>');
	}
}
