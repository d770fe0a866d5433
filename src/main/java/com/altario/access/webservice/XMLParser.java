package com.altario.access.webservice;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base class for all XML parsers
 * 
 */
public abstract class XMLParser extends DefaultHandler implements WSParser
{
	/**
	 * Subclasses must set text to a non-null value, usually "", before setting collecting to true,
	 * because characters() calls text.equals.
	 */
	protected boolean collecting;
	protected String text;
	
	private static SAXParserFactory saxParserFactory;
	/**
	 * A single parser shared by every subclass and created on first use.
	 */
	private static SAXParser saxParser;

	/**
	 * Get the SAX parser instance
	 * 
	 * @return The SAX parser instance
	 * 
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public static SAXParser getSaxParser() throws ParserConfigurationException, SAXException
	{
		if (saxParserFactory == null)
		{
			saxParserFactory = SAXParserFactory.newInstance();
			saxParserFactory.setNamespaceAware(true);
		}
		
		if (saxParser == null)
		{
			saxParser = saxParserFactory.newSAXParser();
		}
		
		return saxParser;
	}
	

	/**
	 * Parse an HTTP entity; any failure is rethrown unchecked
	 * 
	 * @param entity	The HTTP entity to be parsed	 
	 */
	protected void parseEntity(HttpEntity entity)
	{
		try 
		{
			getSaxParser().parse(entity.getContent(), this);
		}
		catch (Throwable t) 
		{
			// Checked exceptions such as IOException and SAXException reach the caller unwrapped,
			// even though the method declares none.
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * Parse an HTTP entity; a read failure is reported as a SAXException
	 */
	protected void parse2(HttpEntity entity) throws ParserConfigurationException, SAXException
	{
		try
		{
			getSaxParser().parse(entity.getContent(), this);
		}
		catch (IOException e)
		{
			throw new SAXException(e);
		}
	}

	@Override
	public void onResponse(HttpResponse response)
	{
		handleResponse(response);
	}

	@Override
	public void onNoConnection()
	{
		onFailure();
		notifyFailure();
	}

	public void handleResponse(HttpResponse response)
	{
	}

	public void onFailure()
	{
	}

	public void notifyFailure()
	{
	}

	/**
	 * Never load external entities
	 */
	@Override
	public InputSource resolveEntity(String publicId, String systemId)
	{
		// External entity references resolve to empty content instead of being read from anywhere.
		return new InputSource(new StringReader(""));
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
	{
		if (collecting)
		{
			if (text.equals(""))
			{
				text = new String(ch, start, length);
			}
			else
			{
				// SAX may deliver one text node in several chunks, so the chunks are joined.
				text = text.concat(new String(ch, start, length));
			}
		}
	}
	
	/**
	 * Rethrow any throwable without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is erased, so the original throwable propagates unchanged. The return type
		// lets callers write "throw sneakyThrow(t)".
		throw (T) thrown;
	}
}
