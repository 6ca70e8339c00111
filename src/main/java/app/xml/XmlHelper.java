package app.xml;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Looks up child elements of a server answer by name.
 */
public final class XmlHelper {

    /**
     * Returns the first child with exactly that name, or null when none matches.
     */
    public static Node findNode(NodeList nodes, String name) {
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeName().equals(name)) {
                return nodes.item(i);
            }
        }
        return null;
    }

    /**
     * The element's text as a number; the default when the element is missing, empty or not a
     * number.
     */
    public static int getInt(NodeList nodes, String name, int defaultValue) {
        Node node = findNode(nodes, name);
        // An element with no child node, such as <code/>, gives the default.
        if (node == null || node.getFirstChild() == null) {
            return defaultValue;
        }
        try {
            // Surrounding whitespace is trimmed, so " 12 " gives 12.
            return Integer.parseInt(node.getFirstChild().getNodeValue().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
