/*
 * Turns an XML list of email campaign records into EmailCampaign objects, keeping only the records
 * flagged for front-end display. Each record's fields are a:-prefixed child elements.
 */
package com.altario.access.webservice.p2g.handlers;

import com.altario.CircularData.p2g.data.EmailCampaign;
import com.altario.access.webservice.GenericParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EmailCampaignsParser extends GenericParser {

    /**
     * Returns null when there is no root element. Root children that are not elements, such as
     * whitespace text, are skipped.
     */
    public static List parseCampaigns(String xml) {
        List campaigns = null;
        Element root = parseDocument(xml).getDocumentElement();

        if (root != null) {
            final NodeList nodes = root.getChildNodes();

            campaigns = new ArrayList();

            for (int i = 0; i < nodes.getLength(); i++) {
                if (!(nodes.item(i) instanceof Element)) {
                    continue;
                }
                final Element node = (Element) nodes.item(i);

                // Only the exact, case-sensitive text true includes a record, so True or false
                // skips it.
                if (getChildText(node, "a:FrontEndDisplay").equals("true")) {
                    EmailCampaign campaign = new EmailCampaign();

                    campaign.setHtmlBody(getChildText(node, "a:Name"));
                    // Flags use Boolean.parseBoolean, so any text other than true in any case
                    // gives false. The mapping follows the code, e.g. a:Name goes to the HTML body
                    // and a:DisplayName to the subject.
                    campaign.setSent(Boolean.parseBoolean(getChildText(node, "a:DefaultOptIn")));
                    campaign.setName(getChildText(node, "a:Description"));
                    campaign.setSubject(getChildText(node, "a:DisplayName"));
                    campaign.setEnabled(Boolean.parseBoolean(getChildText(node, "a:EditDisplay")));
                    campaign.setScheduled(Boolean.parseBoolean(getChildText(node, "a:RegistrationDisplay")));
                    // A non-integer a:Sort throws NumberFormatException, which ends the whole
                    // parse with no list returned.
                    campaign.setPriority(Integer.parseInt(getChildText(node, "a:Sort")));

                    campaigns.add(campaign);
                }
            }
        }

        return campaigns;
    }
}
