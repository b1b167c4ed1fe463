// Stand-in for the host's datamodel API, written for this project from its callers.
package dreisoft.tresos.datamodel2.api.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFunction;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One node of the configuration, an element of the configuration file, which holds the datamodel
 * tree as it stands: a parameter's value and a reference's target path are the element's text, and a
 * choice container names its chosen sub-container in a selection attribute. Paths and expressions go
 * through javax.xml.xpath, which is given the node: functions that the expressions use.
 */
public class DCtxt
{
    // Namespace bound to the prefix "node" of the node: functions
    private static final String NODE_PREFIX    = "node";
    private static final String NODE_NAMESPACE = "urn:secoc-stubs:node";
    private static final XPathFactory XPATH_FACTORY = XPathFactory.newInstance();
    private static final NamespaceContext NODE_CONTEXT = new NamespaceContext()
    {
        public String getNamespaceURI(String prefix)
        {
            return NODE_PREFIX.equals(prefix) ? NODE_NAMESPACE : XMLConstants.NULL_NS_URI;
        }

        public String getPrefix(String namespaceURI)
        {
            return NODE_NAMESPACE.equals(namespaceURI) ? NODE_PREFIX : null;
        }

        public Iterator<String> getPrefixes(String namespaceURI)
        {
            return NODE_NAMESPACE.equals(namespaceURI)
                    ? Collections.singletonList(NODE_PREFIX).iterator() : Collections.emptyIterator();
        }
    };

    private final Element element;

    /** The node read as a parameter value. */
    public final VarPart var = new VarPart();
    /** The node read as a reference. */
    public final RefPart ref = new RefPart();
    /** The node read as a choice container. */
    public final ChcPart chc = new ChcPart();
    /** XPath expressions evaluated with this node as context. */
    public final XPathPart xpath = new XPathPart();

    public DCtxt(Element element)
    {
        this.element = element;
    }

    /**
     * Returns the node at a relative or absolute path; a trailing '/' is allowed.
     * @param path
     * @return the node, or null where there is no such node
     */
    public DCtxt get(String path)
    {
        String expr = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        Node node = (Node) evaluate(expr, element, XPathConstants.NODE);
        return node == null ? null : new DCtxt((Element) node);
    }

    /**
     * Returns the node's name.
     * @return the element's name
     */
    public String getName()
    {
        return element.getNodeName();
    }

    public class VarPart
    {
        public long getInt()
        {
            return Long.parseLong(getString());
        }

        public String getString()
        {
            return element.getTextContent().trim();
        }

        public boolean getBool()
        {
            return Boolean.parseBoolean(getString());
        }
    }

    public class RefPart
    {
        /**
         * @return the node at the absolute path that the element's text holds
         */
        public DCtxt getRef()
        {
            return get(var.getString());
        }
    }

    public class ChcPart
    {
        /**
         * @return the name of the chosen sub-container
         */
        public String getSelection()
        {
            return element.getAttribute("selection");
        }
    }

    public class XPathPart
    {
        /**
         * Returns the nodes that an expression gives with this node as context.
         * @param expr
         * @return the nodes, in the order the expression gives them
         */
        public List<DCtxt> getAll(String expr)
        {
            NodeList nodes = (NodeList) evaluate(expr, element, XPathConstants.NODESET);
            List<DCtxt> all = new ArrayList<DCtxt>();
            for (int i = 0; i < nodes.getLength(); i++) {
                all.add(new DCtxt((Element) nodes.item(i)));
            }
            return all;
        }
    }

    private static Object evaluate(String expr, Node context, QName returnType)
    {
        XPath xpath = XPATH_FACTORY.newXPath();
        xpath.setNamespaceContext(NODE_CONTEXT);
        xpath.setXPathFunctionResolver(DCtxt::resolveNodeFunction);
        try {
            return xpath.evaluate(expr, context, returnType);
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException("Cannot evaluate " + expr, e);
        }
    }

    /**
     * The node: functions. node:exists(nodes) tells whether the node set is not empty,
     * node:value(nodes) is the text of its first node, node:order(nodes) gives the nodes in document
     * order and node:order(nodes, 'expr') sorts them, stably, by the string that expr gives with
     * each node as context.
     */
    private static XPathFunction resolveNodeFunction(QName name, int arity)
    {
        if (!NODE_NAMESPACE.equals(name.getNamespaceURI())) {
            return null;
        }
        if (name.getLocalPart().equals("exists")) {
            return args -> ((NodeList) args.get(0)).getLength() > 0;
        } else if (name.getLocalPart().equals("value")) {
            return args -> {
                NodeList nodes = (NodeList) args.get(0);
                return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
            };
        } else if (name.getLocalPart().equals("order")) {
            return args -> order((NodeList) args.get(0), arity > 1 ? (String) args.get(1) : null);
        }
        return null;
    }

    private static NodeList order(NodeList nodes, String keyExpr)
    {
        List<Node> ordered = new ArrayList<Node>();
        for (int i = 0; i < nodes.getLength(); i++) {
            ordered.add(nodes.item(i));
        }
        ordered.sort((a, b) -> a == b ? 0
                : (a.compareDocumentPosition(b) & Node.DOCUMENT_POSITION_FOLLOWING) != 0 ? -1 : 1);
        if (keyExpr != null) {
            // Each node's key is evaluated once, not at every comparison
            Map<Node, String> keys = new HashMap<Node, String>();
            for (Node node : ordered) {
                keys.put(node, (String) evaluate(keyExpr, node, XPathConstants.STRING));
            }
            ordered.sort(Comparator.comparing(keys::get));
        }
        return new NodeList()
        {
            public Node item(int index)
            {
                return ordered.get(index);
            }

            public int getLength()
            {
                return ordered.size();
            }
        };
    }
}
