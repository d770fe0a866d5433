/*
 * Converts a coupons XML document into Coupon objects and separately reads its ValueFormatted
 * text. parseCoupons walks the element children of the root's Coupons element. It maps each
 * child's sub-elements onto a Coupon tagged DigitalCoupons with item type 0, and drops any coupon
 * whose mapping throws.
 */
package com.altario.access.webservice.p2g.handlers;

import android.text.Html;

import com.altario.CircularData.p2g.data.Coupon;
import com.altario.access.webservice.GenericParser;
import com.altario.util.DateFormatUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CouponsListParser extends GenericParser {

    public static List parseCoupons(String couponsList) {
        Document doc = parseDocument(couponsList);
        // When no Coupons node list is found, this list is returned as it is, so callers get an
        // empty list rather than null.
        List list = new ArrayList();

        Element node = doc != null ? doc.getDocumentElement() : null;
        Element coupons = getChildElement(node, "Coupons");
        NodeList nodes = coupons != null ? coupons.getChildNodes() : null;

        if (nodes != null) {
            for (int i = 0; i < nodes.getLength(); i++) {
                if (!(nodes.item(i) instanceof Element)) {
                    continue;
                }
                Element couponElem = (Element) nodes.item(i);

                try {
                    Coupon coupon = new Coupon();

                    coupon.setSku(getChildText(couponElem, "Id"));
                    coupon.setItemType(0);
                    coupon.setSource("DigitalCoupons");
                    // The mapping follows the code, e.g. Brand goes to offer text, Description to
                    // code, Summary to brand and Vendor to category.
                    coupon.setOfferText(getChildText(couponElem, "Brand"));
                    coupon.setCode(getChildText(couponElem, "Description"));
                    coupon.setCode2(getChildText(couponElem, "Disclaimer"));
                    coupon.setImageUrl(getChildText(couponElem, "Image"));
                    coupon.setTerms(getChildText(couponElem, "IsRemovable"));
                    // The Name is rendered from HTML to plain text.
                    coupon.setName(Html.fromHtml(getChildText(couponElem, "Name")).toString());
                    coupon.setDetails(getChildText(couponElem, "State"));
                    coupon.setBrand(getChildText(couponElem, "Summary"));
                    coupon.setDescription(getChildText(couponElem, "Target"));
                    coupon.setId(getChildText(couponElem, "Value"));
                    coupon.setCategory(getChildText(couponElem, "Vendor"));
                    coupon.setExpirationDate(DateFormatUtils.parseDate(getChildText(couponElem, "ExpirationDate"), "yyyy-MM-dd'T'kk:mm:ss"));

                    Element category = getChildElement(couponElem, "Category");
                    // The category Id must be numeric; otherwise NumberFormatException is caught
                    // below and this coupon is left out.
                    coupon.setId(Long.parseLong(getChildText(category, "Id")));
                    coupon.setProductId(getChildText(category, "Name"));

                    list.add(coupon);

                } catch (Exception e) {
                    // A failure drops only the current coupon, and the loop moves on to the next
                    // element.
                    e.printStackTrace();
                }
            }
        }

        return list;
    }

    public static String parseValueFormatted(String couponsList) {
        Document doc = parseDocument(couponsList);
        Element node = doc != null ? doc.getDocumentElement() : null;

        // ValueFormatted is read as a direct child of the root element, not of Coupons.
        return getChildText(node, "ValueFormatted");
    }
}
