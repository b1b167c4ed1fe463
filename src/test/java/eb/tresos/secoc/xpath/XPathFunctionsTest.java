/*
 * Checks the SecOC buffer layout functions against hand-worked sizes and offsets. Each test builds
 * a configuration as an XML string from the builders below, parses it into a DCtxt root, and
 * passes that root to getPduBufferSize or getIntBufferSize. The start and same-buffer index
 * getters take no configuration, so each test calls a size function before it asks for them. Every
 * PDU reference points at an EcuC PDU named L followed by its length, so a reference path also
 * carries the PDU's length.
 */
package eb.tresos.secoc.xpath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dreisoft.tresos.datamodel2.api.model.DCtxt;
import dreisoft.tresos.datamodel2.api.model.xpath.CurrentContext;

import java.io.StringReader;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/**
 * Lays out small configurations, in the stand-in's format, through the public functions as the
 * example does. Every parameter that a PDU does not give is 0, false or a PDU of length 0.
 */
public class XPathFunctionsTest
{
    /**
     * Absolute path prefixes, so a reference's text resolves from any node. They must match the
     * element nesting that load writes.
     */
    private static final String SECOC = "/AUTOSAR/TOP-LEVEL-PACKAGES/SecOC/ELEMENTS/SecOC/";
    private static final String ECUC  = "/AUTOSAR/TOP-LEVEL-PACKAGES/EcuC/ELEMENTS/EcuC/EcucPduCollection/";

    /**
     * R1 counts 20, because REPLACE doubles its 10. R3's pair counts 8 + 4 = 12. Buffer A takes
     * the larger member, 20. On Tx, T1 counts 4 + 8 = 12 and T3 counts 5 + 5 = 10, so buffer B
     * takes 12.
     */
    @Test
    public void processBufferLayout() throws Exception
    {
        int size = pduBufferSize(
                rx("R1", buffer("A"), param("SecOCReceptionOverflowStrategy", "REPLACE"), secured("Rx", 10))
                + rx("R2", secured("Rx", 6))
                + rx("R3", buffer("A"), pair("Rx", 8, 4)),
                tx("T1", buffer("B"), authentic("Tx", 4), secured("Tx", 8))
                + tx("T2", authentic("Tx", 2), secured("Tx", 3))
                + tx("T3", buffer("B"), pair("Tx", 5, 5)));
        // Rx buffer A 20, Rx R2 6, Tx buffer B 12, Tx T2 5
        assertEquals(43, size);
        // Expected order: Rx same buffers from 0, then Rx own PDUs at 20, then Tx same buffers at
        // 20 + 6 = 26, then Tx own PDUs at 26 + 12 = 38.
        assertEquals(0, XPathFunctions.getPduSameBufferIndex("A"));
        assertEquals(20, XPathFunctions.getRxPduStartBufferIndex());
        assertEquals(26, XPathFunctions.getPduSameBufferIndex("B"));
        assertEquals(38, XPathFunctions.getTxPduStartBufferIndex());
    }

    /**
     * With one byte of data id, R1 needs 11 and R3 needs 13, so A takes 13. T1 needs 5 and T3
     * needs 4, so B takes 5.
     */
    @Test
    public void internalBufferLayout() throws Exception
    {
        int size = intBufferSize("UINT8", "CFUNC",
                rx("R1", buffer("A"), authentic("Rx", 10))
                + rx("R2", authentic("Rx", 6))
                + rx("R3", buffer("A"), authentic("Rx", 12)),
                tx("T1", buffer("B"), authentic("Tx", 4))
                + tx("T2", authentic("Tx", 2))
                + tx("T3", buffer("B"), authentic("Tx", 3)));
        // Rx buffer A 13, Rx R2 7, Tx buffer B 5, Tx T2 3, each with 1 byte of data id
        assertEquals(28, size);
        assertEquals(0, XPathFunctions.getIntSameBufferIndex("A"));
        assertEquals(13, XPathFunctions.getRxIntStartBufferIndex());
        assertEquals(20, XPathFunctions.getIntSameBufferIndex("B"));
        assertEquals(25, XPathFunctions.getTxIntStartBufferIndex());
    }

    /**
     * 16 doubled by REPLACE is 32. A pair sums 8 + 12 = 20. On Tx, the authentic 10 is added to
     * the secured 8, giving 18, or to the pair 8 + 12, giving 30.
     */
    @Test
    public void processPduSizeFollowsLayerChoiceAndOverflowStrategy() throws Exception
    {
        assertEquals(32, pduBufferSize(rx("R", param("SecOCReceptionOverflowStrategy", "REPLACE"), secured("Rx", 16)), ""));
        assertEquals(20, pduBufferSize(rx("R", pair("Rx", 8, 12)), ""));
        // The Tx authentic layer PDU is counted on top of either choice
        assertEquals(18, pduBufferSize("", tx("T", authentic("Tx", 10), secured("Tx", 8))));
        assertEquals(30, pduBufferSize("", tx("T", authentic("Tx", 10), pair("Tx", 8, 12))));
    }

    /**
     * R2 sits between the two members of A, yet A still starts at 0 and B right after A's 20. The
     * 25 is A's larger member, 20, plus B's 5.
     */
    @Test
    public void sameBufferPdusAreGroupedWhereverTheyStand() throws Exception
    {
        int size = pduBufferSize(rx("R1", buffer("A"), secured("Rx", 10))
                + rx("R2", buffer("B"), secured("Rx", 5))
                + rx("R3", buffer("A"), secured("Rx", 20)), "");
        assertEquals(25, size);
        assertEquals(0, XPathFunctions.getPduSameBufferIndex("A"));
        assertEquals(20, XPathFunctions.getPduSameBufferIndex("B"));
    }

    /**
     * Every other parameter of R is 0, so the size is the data id's bytes alone.
     */
    @Test
    public void dataIdLengthGivesOneTwoOrFourBytes() throws Exception
    {
        assertEquals(1, intBufferSize("UINT8", "CFUNC", rx("R"), ""));
        assertEquals(2, intBufferSize("UINT16", "CFUNC", rx("R"), ""));
        assertEquals(4, intBufferSize("UINT32", "CFUNC", rx("R"), ""));
    }

    /**
     * A secured area of 6 replaces the 20 of the authentic layer PDU: 1 + 6 = 7, against 1 + 20 =
     * 21 without it.
     */
    @Test
    public void securedAreaCountsInsteadOfAuthenticLayerPdu() throws Exception
    {
        assertEquals(7, intBufferSize("UINT8", "CFUNC", rx("R", authentic("Rx", 20), securedArea("Rx", 6)), ""));
        assertEquals(21, intBufferSize("UINT8", "CFUNC", rx("R", authentic("Rx", 20)), ""));
        assertEquals(7, intBufferSize("UINT8", "CFUNC", "", tx("T", authentic("Tx", 20), securedArea("Tx", 6))));
        assertEquals(21, intBufferSize("UINT8", "CFUNC", "", tx("T", authentic("Tx", 20))));
    }

    /**
     * Both sides read their authentication bits from SecOCAuthInfoTxLength.
     */
    @Test
    public void freshnessAndAuthInfoBitsRoundUpToBytes() throws Exception
    {
        // 1 byte data id, 12 freshness bits 2 bytes, 32 auth bits 4 bytes
        assertEquals(7, intBufferSize("UINT8", "CFUNC",
                rx("R", param("SecOCFreshnessValueLength", 12), param("SecOCAuthInfoTxLength", 32)), ""));
        // 16 freshness bits 2 bytes, 28 auth bits 4 bytes
        assertEquals(7, intBufferSize("UINT8", "CFUNC", "",
                tx("T", param("SecOCFreshnessValueLength", 16), param("SecOCAuthInfoTxLength", 28))));
    }

    /**
     * Under RTE, a non-zero freshness length, from either source, counts as 8 bytes: 1 + 8 = 9.
     */
    @Test
    public void rteWidensFreshnessToEightBytes() throws Exception
    {
        assertEquals(9, intBufferSize("UINT8", "RTE", rx("R", param("SecOCFreshnessValueLength", 8)), ""));
        assertEquals(9, intBufferSize("UINT8", "RTE",
                rx("R", param("SecOCUseAuthDataFreshness", true), param("SecOCAuthDataFreshnessLen", 4)), ""));
        // A zero auth data freshness length stays 0 bytes even when its use is true.
        assertEquals(1, intBufferSize("UINT8", "RTE", rx("R", param("SecOCUseAuthDataFreshness", true)), ""));
        assertEquals(9, intBufferSize("UINT8", "RTE", "", tx("T", param("SecOCFreshnessValueLength", 8))));
        // Tx widens only its own non-zero length
        assertEquals(1, intBufferSize("UINT8", "RTE", "",
                tx("T", param("SecOCUseAuthDataFreshness", true), param("SecOCAuthDataFreshnessLen", 4))));
    }

    /**
     * SecOCFreshnessValueTxLength adds no whole bytes. Data id 1 plus 28 auth bits rounded to 4
     * gives 5, and 12 bits, which do not end on a byte, add 1 more for 6.
     */
    @Test
    public void rxReservesExtraByteWhenFreshnessTxBitsDoNotEndOnByte() throws Exception
    {
        assertEquals(6, intBufferSize("UINT8", "CFUNC",
                rx("R", param("SecOCFreshnessValueTxLength", 12), param("SecOCAuthInfoTxLength", 28)), ""));
        assertEquals(5, intBufferSize("UINT8", "CFUNC",
                rx("R", param("SecOCFreshnessValueTxLength", 16), param("SecOCAuthInfoTxLength", 28)), ""));
    }

    /**
     * No Rx PDUs, so the Rx side takes 0 bytes. B then starts at 0 with T1's 4, and T2's own 3
     * starts at 4.
     */
    @Test
    public void sideWithoutPdusAddsNothing() throws Exception
    {
        int size = pduBufferSize("", tx("T1", buffer("B"), authentic("Tx", 4)) + tx("T2", authentic("Tx", 3)));
        assertEquals(7, size);
        assertEquals(0, XPathFunctions.getRxPduStartBufferIndex());
        assertEquals(0, XPathFunctions.getPduSameBufferIndex("B"));
        assertEquals(4, XPathFunctions.getTxPduStartBufferIndex());
    }

    /**
     * The index getters know only the names of the latest size call. As asserted, asking for an
     * absent name throws NullPointerException.
     */
    @Test
    public void sizeCallDropsNamesOfEarlierCall() throws Exception
    {
        pduBufferSize(rx("R", buffer("A")), "");
        pduBufferSize(rx("R", buffer("B")), "");
        assertThrows(NullPointerException.class, () -> XPathFunctions.getPduSameBufferIndex("A"));
        intBufferSize("UINT8", "CFUNC", rx("R", buffer("A")), "");
        intBufferSize("UINT8", "CFUNC", rx("R", buffer("B")), "");
        assertThrows(NullPointerException.class, () -> XPathFunctions.getIntSameBufferIndex("A"));
    }

    /**
     * The data id length and freshness query are fixed to UINT8 and CFUNC, since the PDU buffer
     * tests do not vary them.
     */
    private static int pduBufferSize(String rxPdus, String txPdus) throws Exception
    {
        return XPathFunctions.getPduBufferSize(new CurrentContext(), load("UINT8", "CFUNC", rxPdus, txPdus));
    }

    private static int intBufferSize(String dataIdLength, String queryFreshness, String rxPdus, String txPdus)
            throws Exception
    {
        return XPathFunctions.getIntBufferSize(new CurrentContext(), load(dataIdLength, queryFreshness, rxPdus, txPdus));
    }

    /**
     * Parses a configuration with the given PDU processings, same buffers A and B, and EcuC PDUs
     * L0 to L40 of length 0 to 40, and wraps its root as the example does.
     */
    private static DCtxt load(String dataIdLength, String queryFreshness, String rxPdus, String txPdus)
            throws Exception
    {
        // Forty-one EcuC PDUs, whose PduLength equals the number in their name. Lengths above 40
        // would reference no node.
        String ecucPdus = IntStream.rangeClosed(0, 40)
                .mapToObj(length -> "<L" + length + ">" + param("PduLength", length) + "</L" + length + ">")
                .collect(Collectors.joining());
        // The nesting must spell out the SECOC and ECUC prefixes, or references and same-buffer
        // paths find nothing.
        String xml = "<AUTOSAR><TOP-LEVEL-PACKAGES>"
                + "<EcuC><ELEMENTS><EcuC><EcucPduCollection>" + ecucPdus + "</EcucPduCollection></EcuC></ELEMENTS></EcuC>"
                + "<SecOC><ELEMENTS><SecOC>"
                + "<SecOCGeneral>" + param("SecOCDataIdLength", dataIdLength)
                + param("SecOCQueryFreshnessValue", queryFreshness) + "</SecOCGeneral>"
                + "<SecOCSameBufferPduCollection><A/><B/></SecOCSameBufferPduCollection>"
                + "<SecOCRxPduProcessing>" + rxPdus + "</SecOCRxPduProcessing>"
                + "<SecOCTxPduProcessing>" + txPdus + "</SecOCTxPduProcessing>"
                + "</SecOC></ELEMENTS></SecOC></TOP-LEVEL-PACKAGES></AUTOSAR>";
        // The root is the AUTOSAR element, the first step of every absolute path.
        return new DCtxt(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement());
    }

    /**
     * Rx defaults: QUEUE overflow, zero-length secured and authentic layer PDUs, zero freshness
     * and authentication lengths, and no auth data freshness.
     */
    private static String rx(String name, String... given)
    {
        return pdu(name, given, param("SecOCReceptionOverflowStrategy", "QUEUE"), secured("Rx", 0), authentic("Rx", 0),
                param("SecOCFreshnessValueLength", 0), param("SecOCFreshnessValueTxLength", 0),
                param("SecOCUseAuthDataFreshness", false), param("SecOCAuthDataFreshnessLen", 0),
                param("SecOCAuthInfoTxLength", 0));
    }

    /**
     * Tx takes fewer defaults, with no overflow strategy and none of the Rx-only freshness
     * parameters.
     */
    private static String tx(String name, String... given)
    {
        return pdu(name, given, secured("Tx", 0), authentic("Tx", 0),
                param("SecOCFreshnessValueLength", 0), param("SecOCAuthInfoTxLength", 0));
    }

    /** A PDU processing holding the given parameters and each default whose element none of them opens. */
    private static String pdu(String name, String[] given, String... defaults)
    {
        // Given parameters come first in the processing, and each default is appended after them.
        String givenXml = String.join("", given);
        StringBuilder xml = new StringBuilder("<" + name + ">" + givenXml);
        for (String parameter : defaults) {
            // Splitting at the first space or '>' keeps the opening tag with its '<', such as
            // "<SecOCRxSecuredPduLayer" for the secured default.
            String element = parameter.split("[ >]")[0];
            // A given tag that opens the same element, with or without attributes, drops that
            // default. A given pair opens the secured layer element too, so it replaces the
            // secured default.
            if (!givenXml.contains(element + ">") && !givenXml.contains(element + " ")) {
                xml.append(parameter);
            }
        }
        return xml + "</" + name + ">";
    }

    private static String param(String name, Object value)
    {
        // The value is joined by string concatenation without escaping, so booleans become true or
        // false and ints become decimal.
        return "<" + name + ">" + value + "</" + name + ">";
    }

    private static String buffer(String name)
    {
        // Absolute path to one of the same buffers A or B declared in load.
        return param("SecOCSameBufferPduRef", SECOC + "SecOCSameBufferPduCollection/" + name);
    }

    private static String authentic(String side, int length)
    {
        // The authentic layer PDU is a reference to EcuC PDU L<length>.
        return "<SecOC" + side + "AuthenticPduLayer>" + param("SecOC" + side + "AuthenticLayerPduRef", ECUC + "L" + length)
                + "</SecOC" + side + "AuthenticPduLayer>";
    }

    private static String securedArea(String side, int length)
    {
        // The secured area gives its length as a number, not as a reference.
        return "<SecOC" + side + "PduSecuredArea>" + param("SecOCSecured" + side + "PduLength", length)
                + "</SecOC" + side + "PduSecuredArea>";
    }

    private static String secured(String side, int length)
    {
        // The selection attribute names the chosen sub-container. Here that is a single secured
        // PDU referencing L<length>.
        return "<SecOC" + side + "SecuredPduLayer selection=\"SecOC" + side + "SecuredPdu\">"
                + param("SecOC" + side + "SecuredLayerPduRef", ECUC + "L" + length) + "</SecOC" + side + "SecuredPduLayer>";
    }

    private static String pair(String side, int authenticLength, int cryptographicLength)
    {
        // This choice instead holds two references, an authentic and a cryptographic PDU, each
        // naming its own EcuC length.
        return "<SecOC" + side + "SecuredPduLayer selection=\"SecOC" + side + "SecuredPduCollection\">"
                + "<SecOC" + side + "AuthenticPdu>" + param("SecOC" + side + "AuthenticPduRef", ECUC + "L" + authenticLength)
                + "</SecOC" + side + "AuthenticPdu>"
                + "<SecOC" + side + "CryptographicPdu>" + param("SecOC" + side + "CryptographicPduRef", ECUC + "L" + cryptographicLength)
                + "</SecOC" + side + "CryptographicPdu>"
                + "</SecOC" + side + "SecuredPduLayer>";
    }
}
