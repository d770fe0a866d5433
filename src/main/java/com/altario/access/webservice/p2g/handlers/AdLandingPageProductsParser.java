/*
 * Requests a product list over HTTP, SAX-parses it into FeaturedProduct objects and reports the
 * outcome to an AdsDelegate. onResponse passes a 200 body to the inherited parse2. The SAX
 * callbacks then do the work: startElement opens a product or starts text capture, endElement
 * copies the captured text into the current product and appends the product at its closing Product
 * tag, and endDocument delivers the collected list. Non-200 codes and failures deliver a null list
 * instead.
 */
package com.altario.access.webservice.p2g.handlers;

import com.altario.CircularData.p2g.data.FeaturedProduct;
import com.altario.access.webservice.XMLParser;
import com.altario.access.webservice.p2g.callback.AdsDelegate;

import java.util.ArrayList;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AdLandingPageProductsParser extends XMLParser {

    private FeaturedProduct product;
    /**
     * Stays -1 until a response arrives, so a no-connection report made before any response
     * carries -1.
     */
    private int statusCode = -1;
    private AdsDelegate delegate;

    private ArrayList products;

    public AdLandingPageProductsParser(AdsDelegate aDelegate){
        delegate = aDelegate;

        products = new ArrayList();
    }

    @Override
    public void onNoConnection(){
        // This is the only path that passes notifyUI as true, and the list it sends is null.
        delegate.onProductsLoaded(null, statusCode, true);
    }

    @Override
    public void onResponse(HttpResponse response)
    {
        this.statusCode = response.getStatusLine().getStatusCode();
        switch (statusCode)
        {
            case 200: {
                HttpEntity httpEntity = response.getEntity();
                // A 200 response with no entity returns without calling the delegate at all.
                if (httpEntity == null) {
                    return;
                }
                try {
                    super.parse2(httpEntity);
                } catch (IllegalStateException |
                        ParserConfigurationException |
                        SAXException |
                        FactoryConfigurationError e) {
                    // Parse failures are reported like a lost connection: null list and notifyUI
                    // true, but statusCode already holds 200.
                    onNoConnection();
                    e.printStackTrace();
                }
                break;
            }
            default: {
                // Any non-200 code, e.g. 404, reaches the delegate with a null list and notifyUI
                // false.
                delegate.onProductsLoaded(null, statusCode, false);
            }
        }
    }

    @Override
    public void endDocument() {
        // The list handed over is this instance's products field itself.
        delegate.onProductsLoaded(products, statusCode, false);

    }

    @Override
    public void endElement(String uri, String localName, String name) {
        // Child tags write to the product field set by the last opening Product tag, so they
        // assume a Product is open.
        if (localName.equals("Product")) {
            products.add(product);
        } else if (localName.equals("Id")) {
            collecting = false;
            // Long.parseLong throws NumberFormatException for empty or non-numeric Id text, and
            // the CategoryId branch behaves the same way.
            product.setId(Long.parseLong(text));
        } else if (localName.equals("Brand")) {
            collecting = false;
            product.setBrand(text);
        } else if (localName.equals("Name")) {
            collecting = false;
            product.setName(text);
        } else if (localName.equals("Description")) {
            collecting = false;
            product.setDescription(text);
        } else if (localName.equals("CategoryId")) {
            collecting = false;
            product.setCategoryId(Long.parseLong(text));
        } else if (localName.equals("SImage")) {
            collecting = false;
            product.setSmallImageUrl(text);
        } else if (localName.equals("LImage")) {
            collecting = false;
            product.setLargeImageUrl(text);
        }
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes atts) {
        if (localName.equals("Product")) {
            // Each product gets its source and item type preset before its child tags fill in the
            // rest.
            product = new FeaturedProduct();
            product.setSource("ShoppingApp");
            product.setItemType(5);
        } else if (localName.equals("Id")
                || localName.equals("Brand")
                || localName.equals("Name")
                || localName.equals("Description")
                || localName.equals("CategoryId")
                || localName.equals("SImage")
                || localName.equals("LImage")) {
            // Only the seven listed tags reset text and turn capture on; endElement turns capture
            // off after reading the value.
            collecting = true;
            text = "";
        }
    }

}
