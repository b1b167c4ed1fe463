// Does the host's part for this project: the host configuration tool that loads the plug-in and
// calls its XPath functions cannot be had here.
package example;

import dreisoft.tresos.datamodel2.api.model.DCtxt;
import dreisoft.tresos.datamodel2.api.model.xpath.CurrentContext;
import eb.tresos.secoc.xpath.XPathFunctions;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Loads a configuration file and prints what the SecOC buffer layout functions return for it.
 * Usage: java -cp target/classes example.Main CONFIG.xml [NAME ...], each NAME a same buffer.
 */
public class Main
{
    public static void main(String[] args)
            throws Exception
    {
        DCtxt root = new DCtxt(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(args[0])).getDocumentElement());

        System.out.println("getPduBufferSize = " + XPathFunctions.getPduBufferSize(new CurrentContext(), root));
        System.out.println("getRxPduStartBufferIndex = " + XPathFunctions.getRxPduStartBufferIndex());
        System.out.println("getTxPduStartBufferIndex = " + XPathFunctions.getTxPduStartBufferIndex());
        for (int i = 1; i < args.length; i++) {
            System.out.println("getPduSameBufferIndex(" + args[i] + ") = " + XPathFunctions.getPduSameBufferIndex(args[i]));
        }
        System.out.println("getIntBufferSize = " + XPathFunctions.getIntBufferSize(new CurrentContext(), root));
        System.out.println("getRxIntStartBufferIndex = " + XPathFunctions.getRxIntStartBufferIndex());
        System.out.println("getTxIntStartBufferIndex = " + XPathFunctions.getTxIntStartBufferIndex());
        for (int i = 1; i < args.length; i++) {
            System.out.println("getIntSameBufferIndex(" + args[i] + ") = " + XPathFunctions.getIntSameBufferIndex(args[i]));
        }
    }
}
