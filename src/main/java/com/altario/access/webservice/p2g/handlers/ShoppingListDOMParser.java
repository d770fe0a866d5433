/*
 * Turns a shopping-list XML reply into one ShoppingList whose item list mixes coupons, rewards and
 * list entries. parseShoppingList reads the root's Coupons, Rewards and ShoppingListItems sections
 * in that order and appends what parseCoupons, parseRewards and parseShoppingListItems return, so
 * coupons come before rewards, which come before list entries. Rewards are split again into
 * Balances, Benefits and Points, each passed to parseReward with its own kind. Each builder stamps
 * a fixed item type: coupon 0, reward 1, circular item 2, featured product 5.
 */
package com.altario.access.webservice.p2g.handlers;

import android.text.Html;

import com.altario.CircularData.p2g.data.CircularItem;
import com.altario.CircularData.p2g.data.Coupon;
import com.altario.CircularData.p2g.data.FeaturedProduct;
import com.altario.CircularData.p2g.data.PointValue;
import com.altario.CircularData.p2g.data.Reward;
import com.altario.CircularData.p2g.data.ShoppingList;
import com.altario.access.webservice.GenericParser;
import com.altario.util.DataUtils;
import com.altario.util.DateFormatUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ShoppingListDOMParser extends GenericParser
{
   /**
    * Builds one Reward from a reward element. The kind comes from the caller, which in this class
    * is 0 for balances, 3 for benefits and 1 for points, while the item type is always 1. Text
    * fields go through Html.fromHtml so entities and tags in the XML reach the Reward as plain
    * text.
    */
   public static Reward parseReward(Element elem, int kind)
   {
      Reward r = new Reward();
      r.setItemType(1);
      r.setKind(kind);
      r.setSource("Rewards");
      // Child elements map to setters exactly as written here, for example Image to setStatusText
      // and TextString to setImageUrl; code that reads Reward depends on this mapping.
      r.setName(Html.fromHtml(getChildValue(elem, "Name")).toString());
      r.setStatusText(getChildValue(elem, "Image"));
      r.setDescription(Html.fromHtml(getChildValue(elem, "Description")).toString());
      r.setTitle(Html.fromHtml(getChildValue(elem, "Message")).toString());
      r.setImageUrl(Html.fromHtml(getChildValue(elem, "TextString")).toString());
      r.setTerms(getChildValue(elem, "ProgramLink"));
      r.setDetails(Html.fromHtml(getChildValue(elem, "ProgramLinkLabel")).toString());
      // CategoryID must hold an int, or parseInt throws NumberFormatException out of the whole
      // shopping-list parse; the value is widened to long for setCategoryId.
      r.setCategoryId((long) Integer.parseInt(getChildValue(elem, "CategoryID")));

      // Dates are parsed only when non-blank, so a reward without StartDate or EndDate keeps
      // whatever a new Reward holds.
      if (!DataUtils.isBlank(getChildValue(elem, "StartDate")))
         r.setStartDate(DateFormatUtils.parseDate(getChildValue(elem, "StartDate"), "yyyy-MM-dd'T'kk:mm:ss"));
      if (!DataUtils.isBlank(getChildValue(elem, "EndDate")))
         r.setEndDate(DateFormatUtils.parseDate(getChildValue(elem, "EndDate"), "yyyy-MM-dd'T'kk:mm:ss"));
      // Point values are attached only when a PointsValues child exists; each of its element
      // children becomes one PointValue.
      if (getChildElement(elem, "PointsValues") != null)
         r.setLinkedProducts(parsePointValues(getChildElement(elem, "PointsValues")));

      return r;
   }

   /**
    * Child nodes that are not elements, such as whitespace text between items, are skipped.
    */
   public static List parseShoppingListItems(Element elem)
   {
      List results = new ArrayList();

      NodeList nodes = elem.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++)
      {
         if (!(nodes.item(i) instanceof Element))
            continue;
         Element e = (Element) nodes.item(i);

         // Items added from the shopping app are featured products, the rest come from the circular.
         if (getChildValue(e, "Source").equals("ShoppingApp"))
            results.add(parseFeaturedProduct(e));
         else
            results.add(parseCircularItem(e));
      }

      return results;
   }

   /**
    * Builds a list entry with item type 2. With a nested Circular element, product data comes from
    * it; without one, only name, description and category id are read from the entry itself.
    * Quantity, and the category id in either branch, must be numeric or parsing throws
    * NumberFormatException.
    */
   public static CircularItem parseCircularItem(Element elem)
   {
      CircularItem c = new CircularItem();
      c.setSource(getChildValue(elem, "Source"));
      c.setItemType(2);
      c.setListItemId(getChildValue(elem, "Id"));
      c.setUnitCount(Integer.parseInt(getChildValue(elem, "Quantity")));
      c.setTitle(getChildValue(elem, "Comments"));

      Element cr = getChildElement(elem, "Circular");
      if (cr != null)
      {
         c.setProductId(Long.parseLong(getChildValue(cr, "Id")));
         // Title and Description from the circular have CDATA markers stripped before HTML
         // decoding, unlike the other HTML fields in this class.
         c.setName(Html.fromHtml(DataUtils.stripCdata(getChildValue(cr, "Title"))).toString());
         c.setCode(Html.fromHtml(DataUtils.stripCdata(getChildValue(cr, "Description"))).toString());
         c.setId(Long.parseLong(getChildValue(cr, "CategoryId")));
         c.setCategory(getChildValue(cr, "ThumbnailFile"));
         c.setImageUrl(getChildValue(cr, "ImageFile"));
         c.setBrand(Html.fromHtml(getChildValue(cr, "Brand")).toString());
         c.setNote(getChildValue(cr, "PriceString"));
         c.setDescription2(getChildValue(cr, "DisplayEndDateShort"));
         c.setImageUrl2(getChildValue(cr, "InternationalEndDate"));
         // InternationalStartDate uses a pattern with a space separator and a zone offset and is
         // parsed without a blank check, while StartDate below uses the T-separated pattern and is
         // skipped when blank.
         c.setDate(DateFormatUtils.parseDate(getChildValue(cr, "InternationalStartDate"), "yyyy-MM-dd HH:mm:ss Z"));

         if (!DataUtils.isBlank(getChildValue(cr, "StartDate")))
            c.setStartDate(DateFormatUtils.parseDate(getChildValue(cr, "StartDate"), "yyyy-MM-dd'T'kk:mm:ss"));
      }
      else
      {
         c.setName(Html.fromHtml(getChildValue(elem, "Name")).toString());
         c.setCode(Html.fromHtml(getChildValue(elem, "Description")).toString());
         c.setId(Long.parseLong(getChildValue(elem, "CategoryId")));
      }

      return c;
   }


   /**
    * Returns null only when the parsed document has no root element; otherwise returns a
    * ShoppingList whose items are empty if none of the three sections exists.
    */
   public static ShoppingList parseShoppingList(String returnXml)
   {
      ShoppingList shoppingList;

      Document doc = parseXml(returnXml);
      Element root = doc.getDocumentElement();
      if (root == null)
         shoppingList = null;
      else
      {
         List items = new ArrayList();

         Element c = getChildElement(root, "Coupons");
         if (c != null && c.getChildNodes() != null)
            items.addAll(parseCoupons(c));

         Element rw = getChildElement(root, "Rewards");
         if (rw != null && rw.getChildNodes() != null)
            items.addAll(parseRewards(rw));

         Element sl = getChildElement(root, "ShoppingListItems");
         if (sl != null && sl.getChildNodes() != null)
            items.addAll(parseShoppingListItems(sl));

         shoppingList = new ShoppingList();
         shoppingList.setItems(items);
      }

      return shoppingList;
   }

   /**
    * Builds a list entry with item type 5. Quantity and CategoryId are read from the entry before
    * branching, so both must be numeric even when a Product child supplies the rest. Without
    * Product, only name, size text and description come from the entry.
    */
   public static FeaturedProduct parseFeaturedProduct(Element elem)
   {
      FeaturedProduct f = new FeaturedProduct();
      f.setSource(getChildValue(elem, "Source"));
      f.setItemType(5);
      f.setListItemId(getChildValue(elem, "Id"));
      f.setUnitCount(Integer.parseInt(getChildValue(elem, "Quantity")));
      f.setId(Long.parseLong(getChildValue(elem, "CategoryId")));

      Element p = getChildElement(elem, "Product");
      if (p != null)
      {
         // Product Id must parse as a long; SmallImageUri is stored through setCategory and
         // LargeImageUri through setImageUrl.
         f.setProductId(Long.parseLong(getChildValue(p, "Id")));
         f.setSku(getChildValue(p, "SKU"));
         f.setBrand(Html.fromHtml(getChildValue(p, "Brand")).toString());
         f.setName(Html.fromHtml(getChildValue(p, "Name")).toString());
         f.setCode(Html.fromHtml(getChildValue(p, "Description")).toString());
         f.setSize(getChildValue(p, "Size"));
         f.setPrice(getChildValue(p, "Price"));
         f.setUnitPrice(getChildValue(p, "UnitPrice"));
         f.setRegularPrice(getChildValue(p, "RegularPrice"));
         f.setCategory(getChildValue(p, "SmallImageUri"));
         f.setImageUrl(getChildValue(p, "LargeImageUri"));
      }
      else
      {
         f.setName(Html.fromHtml(getChildValue(elem, "Name")).toString());
         f.setSize(getChildValue(elem, "SizeText"));
         f.setCode(Html.fromHtml(getChildValue(elem, "Description")).toString());
      }

      return f;
   }

   /**
    * Makes one Coupon per child element. Other child nodes, such as whitespace text, are skipped.
    */
   public static List parseCoupons(Element elem)
   {
      List results = new ArrayList();

      NodeList nodes = elem.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++)
      {
         if (!(nodes.item(i) instanceof Element))
            continue;
         Element n = (Element) nodes.item(i);
         results.add(parseCoupon(n));
      }

      return results;
   }

   /**
    * Collects rewards from the Balances, Benefits and Points children in that fixed order, tagged
    * with kinds 0, 3 and 1; a missing section adds nothing.
    */
   public static List parseRewards(Element elem)
   {
      List results = new ArrayList();

      Element b = getChildElement(elem, "Balances");
      Element be = getChildElement(elem, "Benefits");
      Element p = getChildElement(elem, "Points");

      if (b != null && b.getChildNodes() != null)
         results.addAll(parseBalances(getChildElement(elem, "Balances")));
      if (be != null && be.getChildNodes() != null)
         results.addAll(parseBenefits(getChildElement(elem, "Benefits")));
      if (p != null && p.getChildNodes() != null)
         results.addAll(parsePoints(getChildElement(elem, "Points")));

      return results;
   }

   /**
    * Each element child becomes a Reward of kind 0.
    */
   public static List parseBalances(Element elem)
   {
      List results = new ArrayList();

      NodeList nodes = elem.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++)
      {
         if (!(nodes.item(i) instanceof Element))
            continue;
         Element n = (Element) nodes.item(i);
         results.add(parseReward(n, 0));
      }

      return results;
   }

   /**
    * Each element child becomes a Reward of kind 3.
    */
   public static List parseBenefits(Element elem)
   {
      List results = new ArrayList();

      NodeList nodes = elem.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++)
      {
         if (!(nodes.item(i) instanceof Element))
            continue;
         Element n = (Element) nodes.item(i);
         results.add(parseReward(n, 3));
      }

      return results;
   }

   /**
    * Each element child becomes a Reward of kind 1.
    */
   public static List parsePoints(Element elem)
   {
      List results = new ArrayList();

      NodeList nodes = elem.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++)
      {
         if (!(nodes.item(i) instanceof Element))
            continue;
         Element n = (Element) nodes.item(i);
         results.add(parseReward(n, 1));
      }

      return results;
   }


   /**
    * Builds a coupon with item type 0 and source DigitalCoupons. setId is called first with the
    * Value text and then, if a CouponCategory child exists, again with that category's Id parsed
    * as a long, which must be numeric.
    */
   private static Coupon parseCoupon(Element e)
   {
      Coupon c = new Coupon();
      c.setItemType(0);
      c.setSource("DigitalCoupons");
      c.setSku(getChildValue(e, "Id"));
      c.setOfferText(Html.fromHtml(getChildValue(e, "Brand")).toString());
      c.setDetails(getChildValue(e, "State"));
      c.setName(Html.fromHtml(getChildValue(e, "Name")).toString());
      c.setId(getChildValue(e, "Value"));
      c.setBrand(Html.fromHtml(getChildValue(e, "Summary")).toString());
      c.setImageUrl(getChildValue(e, "Image"));
      c.setTerms(getChildValue(e, "IsRemovable"));
      c.setCode(Html.fromHtml(getChildValue(e, "Description")).toString());

      // ExpirationDate is optional; a blank value leaves it unset here.
      if (!DataUtils.isBlank(getChildValue(e, "ExpirationDate")))
         c.setExpirationDate(DateFormatUtils.parseDate(getChildValue(e, "ExpirationDate"), "yyyy-MM-dd'T'kk:mm:ss"));

      Element cc = getChildElement(e, "CouponCategory");
      if (cc != null)
         c.setId(Long.parseLong(getChildValue(cc, "Id")));

      return c;
   }

   private static List<PointValue> parsePointValues(Element elem)
   {
      List<PointValue> results = new ArrayList<PointValue>();

      NodeList nodes = elem.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++)
      {
         if (!(nodes.item(i) instanceof Element))
            continue;
         Element n = (Element) nodes.item(i);
         results.add(parsePointValue(n));
      }

      return results;
   }


   /**
    * Both fields are optional: a blank Amount or Expires leaves that part unset, while a non-blank
    * Amount that is not a number makes parseDouble throw NumberFormatException.
    */
   private static PointValue parsePointValue(Element e)
   {
      PointValue v = new PointValue();

      if (!DataUtils.isBlank(getChildValue(e, "Amount")))
         v.setAmount(Double.parseDouble(getChildValue(e, "Amount")));
      if (!DataUtils.isBlank(getChildValue(e, "Expires")))
         v.setDate(DateFormatUtils.parseDate(getChildValue(e, "Expires"), "yyyy-MM-dd'T'kk:mm:ss"));

      return v;
   }
}
