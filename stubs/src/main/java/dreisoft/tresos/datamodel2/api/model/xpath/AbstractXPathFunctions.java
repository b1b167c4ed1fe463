// Stand-in for the host's datamodel API, written for this project from its callers.
package dreisoft.tresos.datamodel2.api.model.xpath;

import dreisoft.tresos.datamodel2.api.model.DCtxt;

/**
 * Base class of the static functions that the host calls from its XPath expressions.
 */
public abstract class AbstractXPathFunctions
{
    /**
     * Turns the node argument that the host hands an XPath function into a node of the datamodel.
     * @param obj the node argument, here already a DCtxt
     * @return the node, as it is
     */
    protected static DCtxt toDCtxt(Object obj)
    {
        return (DCtxt) obj;
    }
}
