package com.altario.access.webservice;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Base of the DOM parsers: builds documents from response text and reads child elements by name.
 */
public class GenericParser {

    /**
     * Text that is not an XML document gives an empty document (no root element).
     */
    protected static Document parseDocument(String xml) {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            try {
                return builder.parse(new InputSource(new StringReader(xml)));
            } catch (Exception e) {
                return builder.newDocument();
            }
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static Document parseXml(String xml) {
        return parseDocument(xml);
    }

    /**
     * The first child element of parent with that name, or null.
     */
    protected static Element getChildElement(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
                return (Element) child;
            }
        }
        return null;
    }

    protected static String getNodeText(Element element) {
        return element == null ? null : element.getTextContent();
    }

    protected static String getChildValue(Element parent, String name) {
        return getNodeText(getChildElement(parent, name));
    }

    protected static String getChildText(Element parent, String name) {
        return getChildValue(parent, name);
    }
}
