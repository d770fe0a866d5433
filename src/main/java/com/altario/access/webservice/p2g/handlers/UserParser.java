/*
 * Reads user-related XML replies: a full profile, a short summary with an optional error, lists of
 * error entries and a single message description. Each public method taking raw XML runs it
 * through parseXml and works from the root element. parseUserErrors and parseUserError serve the
 * summary path, which keeps only the first error found.
 */
package com.altario.access.webservice.p2g.handlers;

import com.altario.CircularData.p2g.data.User;
import com.altario.CircularData.p2g.data.UserError;
import com.altario.access.webservice.GenericParser;
import com.altario.util.DataUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UserParser extends GenericParser
{
   /**
    * Makes one UserError per child element. Other child nodes, such as whitespace text, are skipped.
    */
   public static List<UserError> parseUserErrors(Element elem)
   {
      List<UserError> results = new ArrayList<UserError>();

      NodeList nodes = elem.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++)
      {
         if (!(nodes.item(i) instanceof Element))
            continue;
         Element n = (Element) nodes.item(i);

         results.add(parseUserError(n));
      }

      return results;
   }

   public static User parseUser(String returnXml)
   {
      User user;

      Document doc = parseXml(returnXml);
      Element root = doc.getDocumentElement();
      if (root == null)
         user = null;
      else
      {
         user = new User();
         user.setGivenName(getNodeText(getChildElement(root, "FirstName")));
         user.setLastName(getChildValue(root, "LastName"));
         user.setFsn(getChildValue(root, "FSN"));
         user.setCustomerAdGuid(getChildValue(root, "CustomerAdGuid"));
         // Boolean.valueOf is true only for the text true in any letter case, so a missing or
         // other AcceptTerms value gives false.
         user.setSubscribed(Boolean.valueOf(getChildValue(root, "AcceptTerms")));

         Element phoneHolder = getChildElement(root, "PhoneNumbers");
         user.setHomePhone(getChildValue(phoneHolder, "Home"));
         user.setWorkPhone(getChildValue(phoneHolder, "Work"));
         user.setMobilePhone(getChildValue(phoneHolder, "Mobile"));

         Element addressHolder = getChildElement(root, "Addresses");
         Element shipping = getChildElement(addressHolder, "Shipping");

         String shipToZip = getChildValue(shipping, "ZipCode");
         String shipToState = getChildValue(shipping, "State");
         String shipToCity = getChildValue(shipping, "City");
         String shipToAddress = getChildValue(shipping, "Address1");
         String shipToAddress2 = getChildValue(shipping, "Address2");

         Element billing = getChildElement(addressHolder, "Billing");

         // Fall back to the billing address for any blank shipping field.
         String zip = DataUtils.isBlank(shipToZip) ? getChildValue(billing, "ZipCode") : shipToZip;
         // Each field falls back on its own: a blank shipping State takes the billing State while
         // a non-blank shipping City is kept, so the result can mix the two addresses.
         String state = DataUtils.isBlank(shipToState) ? getChildValue(billing, "State") : shipToState;
         String address = DataUtils.isBlank(shipToAddress) ? getChildValue(billing, "Address1") : shipToAddress;
         String address2 = DataUtils.isBlank(shipToAddress2) ? getChildValue(billing, "Address2") : shipToAddress2;
         String city = DataUtils.isBlank(shipToCity) ? getChildValue(billing, "City") : shipToCity;

         user.setZipCode(zip);
         user.setCity(city);
         user.setState(state);
         user.setAddress1(address);
         user.setAddress2(address2);

         Element preferredStore = getChildElement(root, "PreferredStore");
         user.setPreferredStoreId(getChildValue(preferredStore, "Id"));
      }

      return user;
   }

   /**
    * Reads the Code and Description children of one error element.
    */
   public static UserError parseUserError(Element elem)
   {
      UserError ue = new UserError();
      ue.setCode(getChildValue(elem, "Code"));
      ue.setDescription(getChildValue(elem, "Description"));
      return ue;
   }

   /**
    * Returns null when there is no document or no root element.
    */
   public static User parseUserSummary(String returnXml)
   {
      User user;

      Document doc = parseXml(returnXml);
      if (doc == null)
         user = null;
      else
      {
         Element root = doc.getDocumentElement();
         if (root == null)
            user = null;
         else
         {
            user = new User();

            Element fsn = getChildElement(root, "Id");
            Element email = getChildElement(root, "Email");
            // Id goes to setUserId, FirstName to setGivenName and Email to setFirstName, each only
            // when the element is present.
            Element customerAdId = getChildElement(root, "FirstName");

            Element message = getChildElement(root, "Messages");

            if (fsn != null)
               user.setUserId(getNodeText(fsn));
            if (customerAdId != null)
               user.setGivenName(getNodeText(customerAdId));
            if (email != null)
               user.setFirstName(getNodeText(email));

            // Errors come from the Messages child when there is one; otherwise every element child
            // of the root, such as Id or Email, is read as a UserError, and the first becomes the
            // user's error whenever the root has any element child.
            Element msgRoot = (message != null ? message : root);

            List<UserError> msgs = parseUserErrors(msgRoot);
            if (!msgs.isEmpty())
               user.setError(msgs.get(0));
         }
      }

      return user;
   }

   /**
    * Returns the Description inside the root's Message child, or null when the input is blank, the
    * document has no root, or there is no Message child.
    */
   public static String parseMessageDescription(String returnMsg)
   {
      String errorMessage = null;

      if (!DataUtils.isBlank(returnMsg))
      {
         Document doc = parseXml(returnMsg);
         Element root = doc.getDocumentElement();
         if (root != null)
         {
            Element msg = getChildElement(root, "Message");
            if (msg != null)
               errorMessage = getChildValue(msg, "Description");
         }

      }

      return errorMessage;
   }
}
