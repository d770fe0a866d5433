/*
 * Reads club definitions from XML into a tree of Club, ClubGroup and ClubGroupElement objects.
 * Later, it merges a second XML response carrying enrollment state and field values into that
 * tree. parseClubs builds the tree. updateClubs walks its response in step with that list, pairing
 * nodes with objects by position and applying a node only when its Id matches. An Errors response
 * is raised as an unchecked throwable through sneakyThrow.
 */
package com.altario.access.webservice.p2g.handlers;

import com.altario.CircularData.p2g.data.Club;
import com.altario.CircularData.p2g.data.ClubGroup;
import com.altario.CircularData.p2g.data.ClubGroupElement;
import com.altario.access.webservice.GenericParser;
import com.altario.util.DataUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ClubsDOMParser extends GenericParser {

    /**
     * Expects root, club, group and element levels. Child nodes that are not elements, such as
     * whitespace text or comments between tags, are skipped.
     */
    public static List parseClubs(String result) {
        List clubs = null;
        Element root = parseDocument(result).getDocumentElement();

        if (root != null) {
            final NodeList nodes = root.getChildNodes();
            clubs = new ArrayList();

            for (int i = 0; i < nodes.getLength(); i++) {
                if (!(nodes.item(i) instanceof Element)) {
                    continue;
                }
                final Element node = (Element) nodes.item(i);
                Club club = new Club();

                // getAttribute returns an empty string for a missing attribute, so a missing
                // numeric attribute makes Integer.parseInt throw NumberFormatException, and no
                // list is returned.
                club.setClubId(Integer.parseInt(node.getAttribute("Id")));
                club.setName(node.getAttribute("Name"));
                club.setDescription(node.getAttribute("ClubInfo"));
                club.setEnrollment(node.getAttribute("DefaultEnrolledOnRegistration"));
                // The club's SortOrder attribute is what becomes its group id.
                club.setGroupId(Integer.parseInt(node.getAttribute("SortOrder")));

                final NodeList groupNodes = node.getChildNodes();
                List groups = new ArrayList();

                for (int j = 0; j < groupNodes.getLength(); j++) {
                    if (!(groupNodes.item(j) instanceof Element)) {
                        continue;
                    }
                    final Element groupNode = (Element) groupNodes.item(j);
                    ClubGroup group = new ClubGroup();

                    group.setId(Integer.parseInt(groupNode.getAttribute("Id")));
                    // The mapping follows the code: Orientation goes to name, MinOccurs to sort
                    // order, MaxOccurs to club id, SortOrder to count and Name to code.
                    group.setName(groupNode.getAttribute("Orientation"));
                    group.setSortOrder(Integer.parseInt(groupNode.getAttribute("MinOccurs")));
                    group.setClubId(Integer.parseInt(groupNode.getAttribute("MaxOccurs")));
                    group.setCount(Integer.parseInt(groupNode.getAttribute("SortOrder")));
                    group.setCode(groupNode.getAttribute("Name"));

                    final NodeList elementNodes = groupNode.getChildNodes();
                    List elements = new ArrayList();

                    for (int k = 0; k < elementNodes.getLength(); k++) {
                        if (!(elementNodes.item(k) instanceof Element)) {
                            continue;
                        }
                        final Element elementNode = (Element) elementNodes.item(k);
                        ClubGroupElement clubGroupElem = new ClubGroupElement();

                        clubGroupElem.setId(Integer.parseInt(elementNode.getAttribute("Id")));
                        clubGroupElem.setType(elementNode.getAttribute("Type"));
                        // Boolean.parseBoolean gives true only for the text true in any case, so a
                        // missing Required attribute gives false.
                        clubGroupElem.setVisible(Boolean.parseBoolean(elementNode.getAttribute("Required")));
                        clubGroupElem.setLabel(elementNode.getAttribute("Name"));
                        clubGroupElem.setSortOrder(Integer.parseInt(elementNode.getAttribute("SortOrder")));
                        // RegEx, RegExFailMessage, DefaultValue and Placeholder go to placeholder,
                        // default value, hint and key respectively.
                        clubGroupElem.setPlaceholder(elementNode.getAttribute("RegEx"));
                        clubGroupElem.setDefaultValue(elementNode.getAttribute("RegExFailMessage"));
                        clubGroupElem.setHint(elementNode.getAttribute("DefaultValue"));
                        clubGroupElem.setKey(elementNode.getAttribute("Placeholder"));

                        if (!DataUtils.isBlank(elementNode.getAttribute("FloorLimit"))) {
                            // Only the part before the first dot is kept, so FloorLimit 12.75
                            // gives width 12. Blank limits are skipped so parseInt never sees an
                            // empty string.
                            clubGroupElem.setWidth(Integer.parseInt(elementNode.getAttribute("FloorLimit").split("\\.")[0]));
                        }
                        if (!DataUtils.isBlank(elementNode.getAttribute("CeilingLimit"))) {
                            clubGroupElem.setHeight(Integer.parseInt(elementNode.getAttribute("CeilingLimit").split("\\.")[0]));
                        }

                        elements.add(clubGroupElem);
                    }

                    group.setElements(elements);
                    groups.add(group);
                }

                club.setElements(groups);
                clubs.add(club);
            }
        }

        return clubs;
    }

    public static List updateClubs(List list, String result) {
        Element root = parseDocument(result).getDocumentElement();

        if (root != null) {
            final NodeList clubNodes = root.getChildNodes();

            // When the first child is Errors, the Description attribute of that child's first
            // child becomes the message of a Throwable that is thrown unchecked, so the caller
            // gets no list.
            if (clubNodes.item(0).getNodeName().equals("Errors")) {
                Element elem = (Element) clubNodes.item(0).getFirstChild();
                throw sneakyThrow(new Throwable(elem.getAttribute("Description")));

            } else {
                // The i-th child node is cast to Element and paired with the i-th club. The
                // response must therefore list clubs in the list's order, with no non-element
                // nodes between them, and must not have more clubs than the list.
                for (int i = 0; i < clubNodes.getLength(); i++) {
                    final Element clubNode = (Element) clubNodes.item(i);
                    Club club = (Club) list.get(i);

                    // A club whose Id differs from its paired node is left unchanged.
                    if (club.getClubId() == Integer.parseInt(clubNode.getAttribute("Id"))) {
                        // Enrollment is not rewritten when the status is 2. Otherwise, only the
                        // exact text true counts as enrolled, and DateEnrolled is stored as the
                        // club's code.
                        if (club.getEnrollmentStatus() != 2) {
                            if (clubNode.getAttribute("IsEnrolled").equals("true")) {
                                club.setEnrollment("Enrolled");
                                club.setCode(clubNode.getAttribute("DateEnrolled"));
                            } else {
                                club.setEnrollment("NotEnrolled");
                            }
                        }

                        // The status is read again here, after the enrollment may have been
                        // rewritten above. Groups are merged only when it is not 0, using the same
                        // positional pairing as clubs.
                        if (club.getEnrollmentStatus() != 0) {
                            NodeList groupNodes = clubNode.getChildNodes();
                            List groups = club.getElements();

                            for (int j = 0; j < groupNodes.getLength(); j++) {
                                final Element groupNode = (Element) groupNodes.item(j);
                                ClubGroup group = (ClubGroup) groups.get(j);

                                if (group.getId() == Integer.parseInt(groupNode.getAttribute("Id"))) {
                                    // Field nodes sit one level down, under the group node's first
                                    // child.
                                    NodeList fieldNodes = groupNode.getChildNodes().item(0).getChildNodes();
                                    List fields = group.getElements();

                                    for (int k = 0; k < fieldNodes.getLength(); k++) {
                                        final Element fieldNode = (Element) fieldNodes.item(k);
                                        ClubGroupElement element = (ClubGroupElement) fields.get(k);

                                        if (element.getId() == Integer.parseInt(fieldNode.getAttribute("Id"))) {
                                            // When the field's first child is an element, the
                                            // Description of that child's first child goes to
                                            // format. Otherwise, the field's text becomes its
                                            // hint, replacing the DefaultValue set by parseClubs.
                                            if (fieldNode.getChildNodes().item(0) instanceof Element) {
                                                element.setFormat(((Element) fieldNode.getFirstChild().getFirstChild()).getAttribute("Description"));

                                            } else {
                                                element.setHint(fieldNode.getTextContent());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
        } else {
            // When there is no root element, the method returns null instead of the passed list.
            list = null;
        }

        return list;
    }

    // Throws the given throwable unchecked, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so even a
        // checked throwable escapes without a throws clause. The return type only lets callers
        // write throw sneakyThrow(...); the method never returns.
        throw (T) thrown;
    }
}
