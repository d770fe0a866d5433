/*
 * Builds an AddressBook from an XML address-book reply and hands it to
 * UserDelegate.onAddressBookResponse. handleResponse records the status and, on 200, passes the
 * entity to the inherited parse2. Other statuses and parse exceptions report a null book. As tags
 * open, startElement creates the book, the address list and each Address, and clears the inherited
 * text buffer for leaf tags. endElement stores each leaf's text, appends finished addresses,
 * attaches the list, and reports the book when AddressBook closes. Because these objects live in
 * fields, the tags must nest as AddressBook, then Addresses, then Address.
 */
package com.altario.access.webservice.s2g.handlers;

import com.altario.CircularData.s2g.data.Address;
import com.altario.CircularData.s2g.data.AddressBook;
import com.altario.access.webservice.XMLParser;
import com.altario.access.webservice.s2g.callback.UserDelegate;

import java.util.ArrayList;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The AddressBookParser class extends the XMLParser class, and uses the
 * SAX parser to process the HTTP response.
 *
 */
public class AddressBookParser extends XMLParser {

	private UserDelegate delegate;
	private AddressBook currentAddressBook;
	/**
	 * Recreated at each Addresses start tag and attached at its end tag, so a book with two
	 * Addresses elements ends up holding only the second list.
	 */
	private ArrayList addresses;
	private Address currentAddress;
	private final String addressBookTag = "AddressBook";
	private final String addressesTag = "Addresses";
	private final String addressTag = "Address";
	private final String idTag = "Id";
	private final String street1Tag = "Street1";
	private final String street2Tag = "Street2";
	private final String street3Tag = "Street3";
	private final String cityTag = "City";
	private final String regionTag = "Region";
	private final String countryCodeTag = "CountryCode";
	private final String postalCodeTag = "PostalCode";
	private final String phone1Tag = "Phone1";
	private final String phone2Tag = "Phone2";
	private final String phone1IsMobileTag = "Phone1IsMobile";
	private final String phone2IsMobileTag = "Phone2IsMobile";
	private final String firstNameTag = "FirstName";
	private final String lastNameTag = "LastName";
	private final String defaultBillingIdTag = "DefaultBillingId";
	private final String defaultShippingIdTag = "DefaultShippingId";
	/**
	 * Stays -1 until handleResponse reads the status line.
	 */
	private int statusCode = -1;

	/**
	 * Constructor
	 * @param delegate UserDelegate
	 */
	public AddressBookParser(UserDelegate delegate)
	{
		this.delegate = delegate;
	}

	@Override
	public void notifyFailure()
	{
		delegate.onAddressBookResponse(null, statusCode);
	}

	@Override
	public void handleResponse(HttpResponse response)
	{
		statusCode = response.getStatusLine().getStatusCode();

		if (statusCode == 200)
		{
			HttpEntity responseEntity = response.getEntity();

			// A 200 response with no entity makes no callback.
			if (responseEntity != null)
			{
				try
				{
					super.parse2(responseEntity);
				}
				catch (IllegalStateException e)
				{
					notifyFailure();
					e.printStackTrace();
				}
				catch (ParserConfigurationException e)
				{
					notifyFailure();
					e.printStackTrace();
				}
				catch (SAXException e)
				{
					notifyFailure();
					e.printStackTrace();
				}
				catch (FactoryConfigurationError e)
				{
					notifyFailure();
					e.printStackTrace();
				}
			}
		}

		else {

			delegate.onAddressBookResponse(null, statusCode);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		if (localName.equals(addressBookTag))
		{
			// This is the only success callback, and it fires at the closing AddressBook tag,
			// after the children have been stored.
			delegate.onAddressBookResponse(currentAddressBook, statusCode);
		}
		else if(localName.equals(addressesTag))
		{
			currentAddressBook.setAddresses(addresses);
		
		}
		else if(localName.equals(addressTag))
		{
			// The next Address start tag replaces the field, not the object already in the list,
			// so each closing Address tag appends a distinct address.
			addresses.add(currentAddress);
		}
		else if(localName.equals(idTag))
		{
			collecting = false;
			// Each leaf's text goes to the setter shown, for example Street1 through setCity and
			// PostalCode through setCompany. A leaf seen after an Address has closed writes into
			// that last address.
			currentAddress.setNickname(text);
		}
		else if(localName.equals(street1Tag))
		{
			collecting = false;
			currentAddress.setCity(text);
		}
		else if(localName.equals(street2Tag))
		{
			collecting = false;
			currentAddress.setState(text);
		}
		else if(localName.equals(street3Tag))
		{
			collecting = false;
			currentAddress.setZip(text);
		}
		else if(localName.equals(cityTag))
		{
			collecting = false;
			currentAddress.setCountry(text);
		}
		else if(localName.equals(regionTag))
		{
			collecting = false;
			currentAddress.setPhone(text);
		}
		else if(localName.equals(countryCodeTag))
		{
			collecting = false;
			currentAddress.setFax(text);
		}
		else if(localName.equals(postalCodeTag))
		{
			collecting = false;
			currentAddress.setCompany(text);
		}
		else if(localName.equals(phone1Tag))
		{
			collecting = false;
			currentAddress.setContactName(text);
		}
		else if(localName.equals(phone2Tag))
		{
			collecting = false;
			currentAddress.setNotes(text);
		}
		else if(localName.equals(phone1IsMobileTag))
		{
			collecting = false;
			// parseBoolean gives true only for "true" in any letter case, so "1" or "yes" stores
			// false.
			boolean phone1IsMobile = Boolean.parseBoolean(text);
			currentAddress.setPrimary(phone1IsMobile);
		}
		else if(localName.equals(phone2IsMobileTag))
		{
			collecting = false;
			boolean phone2IsMobile = Boolean.parseBoolean(text);
			currentAddress.setBilling(phone2IsMobile);
		}
		else if(localName.equals(firstNameTag))
		{
			collecting = false;
			currentAddress.setLine1(text);
		}
		else if(localName.equals(lastNameTag))
		{
			collecting = false;
			currentAddress.setLine2(text);
		}
		else if(localName.equals(defaultBillingIdTag))
		{
			collecting = false;
			// The two default ids belong to the book, not to an address: DefaultBillingId goes to
			// setName and DefaultShippingId to setType.
			currentAddressBook.setName(text);
		}
		else if(localName.equals(defaultShippingIdTag))
		{
			collecting = false;
			currentAddressBook.setType(text);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		if (localName.equals(addressBookTag))
		{
			currentAddressBook = new AddressBook();
		}
		else if(localName.equals(addressesTag))
		{
			addresses = new ArrayList<Address>();
		}
		else if(localName.equals(addressTag))
		{
			currentAddress = new Address();
		}
		else if(localName.equals(idTag) || localName.equals(street1Tag) || localName.equals(street2Tag) ||
				localName.equals(street3Tag) || localName.equals(cityTag) ||
				localName.equals(regionTag) || localName.equals(countryCodeTag) ||
				localName.equals(postalCodeTag) || localName.equals(regionTag) ||
				localName.equals(phone1Tag) || localName.equals(phone2Tag) ||
				localName.equals(phone1IsMobileTag) || localName.equals(phone2IsMobileTag) ||
				localName.equals(firstNameTag) || localName.equals(lastNameTag) ||
				localName.equals(defaultBillingIdTag) || localName.equals(defaultShippingIdTag))
		{
			// Every listed leaf resets text to "", so an empty element stores an empty string
			// rather than the previous leaf's value.
			collecting = true;
			text = "";
		}
	}

}
