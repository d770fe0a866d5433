/*
 * Turns the XML reply to an add-address request into one UserDelegate.onAddressResponse callback,
 * filling in the Address the caller supplied. handleResponse records the HTTP status and, on 200,
 * hands the entity to the inherited parse2. Success is reported from endElement when an Id element
 * closes, which stores the Id text through setNickname. A non-200 status or a parse exception
 * reports a null address with the status. startElement and endElement share the inherited
 * collecting and text fields: the Id start tag clears text and the Id end tag reads it.
 */
package com.altario.access.webservice.s2g.handlers;

import com.altario.CircularData.s2g.data.Address;
import com.altario.access.webservice.XMLParser;
import com.altario.access.webservice.s2g.callback.UserDelegate;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The AddAddressParser class extends the XMLParser class, and uses the
 * SAX parser to process the HTTP response.
 *
 */
public class AddAddressParser extends XMLParser {

	private UserDelegate delegate;
	private Address address;
	private final String idTag = "Id";
	/**
	 * Stays -1 until handleResponse reads the status line, so any failure reported before that
	 * carries -1.
	 */
	private int statusCode = -1;

	/**
	 * Constructor
	 * @param delegate UserDelegate
	 * @param address Address
	 */
	public AddAddressParser(UserDelegate delegate, Address address)
	{
		this.delegate = delegate;
		this.address = address;
	}

	@Override
	public void notifyFailure()
	{
		delegate.onAddressResponse(null, statusCode);
	}

	@Override
	public void handleResponse(HttpResponse response)
	{
		statusCode = response.getStatusLine().getStatusCode();

		if (statusCode == 200)
		{
			HttpEntity responseEntity = response.getEntity();

			// A 200 response with no entity makes no callback at all.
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

			delegate.onAddressResponse(null, statusCode);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		if (localName.equals(idTag))
		{
			collecting = false;
			address.setNickname(text);
			// This runs for each closing Id element, so a body with two Id elements reports twice
			// and a body with none reports nothing on success.
			delegate.onAddressResponse(address, statusCode);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		if (localName.equals(idTag))
		{
			collecting = true;
			text = "";
		}
	}

}
