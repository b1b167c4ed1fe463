// Stand-in for the host's datamodel API, written for this project from its callers.
package dreisoft.tresos.lib2.api.log;

/**
 * Checked exception that the XPath functions declare for a failed datamodel operation.
 */
public class APIInvalidOperationException
extends Exception
{
}
