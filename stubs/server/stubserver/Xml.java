package stubserver;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** XML helpers: parse request bodies, write answers with no whitespace between tags. */
public final class Xml {
    private Xml() {}

    /** Parses a document; null when the text is not XML. */
    public static Document parse(String text) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setExpandEntityReferences(false);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(text.trim().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    /** Text of the first descendant named tag (trimmed), null if none. */
    public static String text(Element parent, String tag) {
        Element e = child(parent, tag);
        return e == null ? null : e.getTextContent().trim();
    }

    /** First direct child element named tag, else first descendant, else null. */
    public static Element child(Element parent, String tag) {
        if (parent == null) return null;
        for (Element e : children(parent)) if (e.getTagName().equals(tag)) return e;
        NodeList l = parent.getElementsByTagName(tag);
        return l.getLength() == 0 ? null : (Element) l.item(0);
    }

    public static List<Element> children(Element parent) {
        List<Element> r = new ArrayList<Element>();
        if (parent == null) return r;
        NodeList l = parent.getChildNodes();
        for (int k = 0; k < l.getLength(); k++) if (l.item(k).getNodeType() == Node.ELEMENT_NODE) r.add((Element) l.item(k));
        return r;
    }

    public static String esc(Object v) {
        if (v == null) return "";
        String t = v.toString();
        StringBuilder b = new StringBuilder(t.length());
        for (int k = 0; k < t.length(); k++) {
            char c = t.charAt(k);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /** &lt;tag&gt;inner parts (already XML)&lt;/tag&gt; */
    public static String el(String tag, String... inner) {
        StringBuilder b = new StringBuilder("<").append(tag).append('>');
        for (String p : inner) if (p != null) b.append(p);
        return b.append("</").append(tag.split(" ")[0]).append('>').toString();
    }

    /** &lt;tag&gt;escaped value&lt;/tag&gt; */
    public static String t(String tag, Object value) {
        return "<" + tag + ">" + esc(value) + "</" + tag + ">";
    }
}
