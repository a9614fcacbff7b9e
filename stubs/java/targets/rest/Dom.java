// Stand-in helper (part of the REST stand-in for SaaS targets, not in this repo): the DOM helpers that
// its SOAP routes (Cerner, NetSuite) read requests with; namespace prefixes are ignored.
package targets.rest;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class Dom {

    private Dom() {
    }

    /** A node's name without its prefix. */
    public static String local(Node n) {
        String name = n.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    /** The child elements of parent (none where parent is null). */
    public static List<Element> elements(Element parent) {
        List<Element> out = new ArrayList<>();
        if (parent == null)
            return out;
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
            if (nodes.item(i) instanceof Element)
                out.add((Element) nodes.item(i));
        return out;
    }

    public static Element firstElement(Element parent) {
        List<Element> all = elements(parent);
        return all.isEmpty() ? null : all.get(0);
    }

    public static List<Element> children(Element parent, String name) {
        List<Element> out = new ArrayList<>();
        for (Element e : elements(parent))
            if (local(e).equals(name))
                out.add(e);
        return out;
    }

    public static Element child(Element parent, String name) {
        List<Element> all = children(parent, name);
        return all.isEmpty() ? null : all.get(0);
    }

    /** s escaped for XML text and attribute values ("" for null). */
    public static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
