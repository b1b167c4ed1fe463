// Stand-in for the host's datamodel API, written for this project from its callers.
package dreisoft.tresos.datamodel2.api.model.xpath;

/**
 * Context of the XPath evaluation that the host hands each function; the functions only receive it.
 */
public class CurrentContext
{
}
