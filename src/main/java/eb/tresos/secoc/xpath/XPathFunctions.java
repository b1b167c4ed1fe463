package eb.tresos.secoc.xpath;

import dreisoft.tresos.datamodel2.api.model.DCtxt;
import dreisoft.tresos.datamodel2.api.model.xpath.AbstractXPathFunctions;
import dreisoft.tresos.datamodel2.api.model.xpath.CurrentContext;
import dreisoft.tresos.lib2.api.log.APIInvalidOperationException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Static helpers called from XPath expressions to lay out the SecOC process and internal buffers.
 * Offsets and same-buffer indices are kept in static fields, so they reflect only the latest call
 * of getPduBufferSize or getIntBufferSize and are shared by every caller of this class.
 */
public class XPathFunctions
extends AbstractXPathFunctions
{
    // Rx secured PDU layer choice value and paths (relative to an Rx PDU processing container)
    private static final String SECOCRXSECUREDPDU                   = "SecOCRxSecuredPdu";
    private static final String SECOCRXSECUREDPDULAYER              = "./SecOCRxSecuredPduLayer";
    private static final String SECOCRXAUTHENTICPDUREF              = "./SecOCRxSecuredPduLayer/SecOCRxAuthenticPdu/SecOCRxAuthenticPduRef";
    private static final String SECOCRXCRYPTOGRAPHICPDUREF          = "./SecOCRxSecuredPduLayer/SecOCRxCryptographicPdu/SecOCRxCryptographicPduRef";
    private static final String SECOCRXSECUREDLAYERPDUREF           = "./SecOCRxSecuredPduLayer/SecOCRxSecuredLayerPduRef";
    // Tx secured PDU layer choice value and paths (relative to a Tx PDU processing container)
    private static final String SECOCTXSECUREDPDU                   = "SecOCTxSecuredPdu";
    private static final String SECOCTXSECUREDPDULAYER              = "./SecOCTxSecuredPduLayer";
    private static final String SECOCTXAUTHENTICPDUREF              = "./SecOCTxSecuredPduLayer/SecOCTxAuthenticPdu/SecOCTxAuthenticPduRef";
    private static final String SECOCTXCRYPTOGRAPHICPDUREF          = "./SecOCTxSecuredPduLayer/SecOCTxCryptographicPdu/SecOCTxCryptographicPduRef";
    private static final String SECOCTXSECUREDLAYERPDUREF           = "./SecOCTxSecuredPduLayer/SecOCTxSecuredLayerPduRef";
    private static final String SECOCTXAUTHENTICLAYERPDUREF         = "./SecOCTxAuthenticPduLayer/SecOCTxAuthenticLayerPduRef";
    
    //         Internal & Process PDU maps (map to store the SecOCSameBufferPduRef index)
    private static Map<String, Integer> intSameBufferIndexMap = new HashMap<String, Integer>();
    /**
     * Keyed by the name of the referenced same-buffer container; the value is that shared buffer's
     * start offset within the whole buffer. Each public size function clears its map before
     * filling it again.
     */
    private static Map<String, Integer> pduSameBufferIndexMap = new HashMap<String, Integer>();
    
    //			Rx & Tx start index variables (to keep current index after the same buffer PDUs)
    private static int rxIntStartBufferIndex = 0;
    /**
     * Offsets where the PDUs without a same-buffer reference begin on each side. They stay 0 until
     * the matching size function has run.
     */
    private static int rxPduStartBufferIndex = 0;
    private static int txIntStartBufferIndex = 0;
    private static int txPduStartBufferIndex = 0;
    
    /**
     * Returns the Start Index for Internal PDUs on RX side.
     * @return the start index value for Internal PDUs on RX side.
     * @throws APIInvalidOperationException
     */
    public static int getRxIntStartBufferIndex()
            throws APIInvalidOperationException
    {
        return rxIntStartBufferIndex;
    }


    /**
     * Returns the Start Index for Process PDUs on RX side.
     * @return the start index value for Process PDUs on RX side.
     * @throws APIInvalidOperationException
     */
    public static int getRxPduStartBufferIndex()
            throws APIInvalidOperationException
    {
        return rxPduStartBufferIndex;
    }
    

    /**
     * Returns the Start Index for Internal PDUs on TX side.
     * @return the start index value for Internal PDUs on TX side.
     * @throws APIInvalidOperationException
     */
    public static int getTxIntStartBufferIndex()
            throws APIInvalidOperationException
    {
        return txIntStartBufferIndex;
    }
    
    
    /**
     * Returns the Start Index for Process PDUs on TX side.
     * @return the start index value for Process PDUs on TX side.
     * @throws APIInvalidOperationException
     */
    public static int getTxPduStartBufferIndex()
            throws APIInvalidOperationException
    {
        return txPduStartBufferIndex;
    }
    

    /**
     * Service to clear the Internal PDU Same Buffer Index Map object
     * @throws APIInvalidOperationException
     */
    private static void clearIntSameBufferIndexMap()
            throws APIInvalidOperationException
    {
        if (intSameBufferIndexMap != null) {
            intSameBufferIndexMap.clear();
        }
    }
    
    
    /**
     * Service to set the Internal PDU Same Buffer Index for the specific Same Buffer Name (Input) from Internal PDUs.
     * @param sameBufferName
     * @param sameBufferIndex
     * @throws APIInvalidOperationException
     */
    private static void setIntSameBufferIndex(String sameBufferName, int sameBufferIndex)
            throws APIInvalidOperationException
    {
        intSameBufferIndexMap.put(sameBufferName, sameBufferIndex);
    }
    
    
    /**
     * Service to retrieve the Internal PDU Same Buffer Index for a specific Same Buffer Name from Internal PDUs.
     * @param sameBufferName
     * @return Same Buffer Index
     * @throws APIInvalidOperationException
     */
    public static int getIntSameBufferIndex(String sameBufferName)
            throws APIInvalidOperationException
    {
        // A name not stored by the last getIntBufferSize call makes get return null, and unboxing
        // that to int throws NullPointerException.
        return intSameBufferIndexMap.get(sameBufferName);
    }
    
    
    /**
     * Service to clear the PDU Same Buffer Index Map object
     * @throws APIInvalidOperationException
     */
    private static void clearPduSameBufferIndexMap()
            throws APIInvalidOperationException
    {
        if (pduSameBufferIndexMap != null) {
            pduSameBufferIndexMap.clear();
        }
    }
    
    
    /**
     * Service to set the Process PDU Same Buffer Index for the specific Same Buffer Name (Input) from Process PDUs.
     * @param sameBufferName
     * @param sameBufferIndex
     * @throws APIInvalidOperationException
     */
    private static void setPduSameBufferIndex (String sameBufferName, int sameBufferIndex)
            throws APIInvalidOperationException
    {
        pduSameBufferIndexMap.put(sameBufferName, sameBufferIndex);
    }
    
    
    /**
     * Service to retrieve the Process PDU Same Buffer Index for a specific Same Buffer Name from Process PDUs.
     * @param sameBufferName
     * @return Same Buffer Index
     * @throws APIInvalidOperationException
     */
    public static int getPduSameBufferIndex(String sameBufferName)
            throws APIInvalidOperationException
    {
        // A name not stored by the last getPduBufferSize call makes get return null, and unboxing
        // that to int throws NullPointerException.
        return pduSameBufferIndexMap.get(sameBufferName);
    }
    
    
	/**
	 * Function to get the buffer size required for the current definition of a received Process PDU
	 * @param rxPdu
	 * @return Buffer Size required for the passed Context (Rx Process PDU)
	 * @throws APIInvalidOperationException
	 */
    private static int getBufferSizeForCurRxPdu(DCtxt rxPdu)
            throws APIInvalidOperationException
    {
        //                  Variable current Rx PDU size, taken either
        //                  from the secured PDU or from the authentic
        //                  and cryptographic PDUs together
        //                  Sum variable to hold the total buffer
        //                  size required for the received Rx PDU
        int curPduSize = 0;
        int sum = 0;
        
        //                  Evaluate and retrieve the PDU Size
        //                  based on received type of PDU
        if (Objects.equals(rxPdu.get(SECOCRXSECUREDPDULAYER).chc.getSelection(), SECOCRXSECUREDPDU)) {
            // A secured PDU carries everything in one PDU, so its length alone counts. Otherwise
            // the authentic and cryptographic PDUs are both held, for example 8 + 12 = 20 bytes.
            curPduSize = (int) rxPdu.get(SECOCRXSECUREDLAYERPDUREF).ref.getRef().get("./PduLength").var.getInt();
        } else {
            curPduSize = (int) rxPdu.get(SECOCRXAUTHENTICPDUREF).ref.getRef().get("./PduLength").var.getInt();
            curPduSize += (int) rxPdu.get(SECOCRXCRYPTOGRAPHICPDUREF).ref.getRef().get("./PduLength").var.getInt();
        }
        // The REPLACE overflow strategy doubles the required size
        if (rxPdu.get("./SecOCReceptionOverflowStrategy").var.getString().equals("REPLACE")) {
            // With REPLACE two copies are reserved; for example, a 16-byte secured PDU needs 32
            // bytes here.
            sum += 2 * curPduSize;
        } else {
            sum += curPduSize;
        }
        return sum;
    }
    
    
	/**
	 * Function to get the buffer size required for the current definition of a transmit Process PDU
	 * @param txPdu
	 * @return Buffer Size required for the passed Context (Tx Process PDU)
	 * @throws APIInvalidOperationException
	 */
    private static int getBufferSizeForCurTxPdu(DCtxt txPdu)
            throws APIInvalidOperationException
    {
        //                  Sum variable to hold the total buffer
        //                  size required for the Tx PDU
        int sum = 0;
        
        //                  Evaluate and retrieve the PDU Size
        //                  based on the type of PDU
        sum += (int) txPdu.get(SECOCTXAUTHENTICLAYERPDUREF).ref.getRef().get("./PduLength").var.getInt();
        
        // The authentic layer PDU is always counted, and the secured layer PDU or the authentic
        // and cryptographic pair is added on top, for example 10 + 8 + 12 = 30.
        if (Objects.equals(txPdu.get(SECOCTXSECUREDPDULAYER).chc.getSelection(), SECOCTXSECUREDPDU)) {
            sum += (int) txPdu.get(SECOCTXSECUREDLAYERPDUREF).ref.getRef().get("./PduLength").var.getInt();
        } else {
            sum += (int) txPdu.get(SECOCTXAUTHENTICPDUREF).ref.getRef().get("./PduLength").var.getInt();
            sum += (int) txPdu.get(SECOCTXCRYPTOGRAPHICPDUREF).ref.getRef().get("./PduLength").var.getInt();
        }

        return sum;
    }

    
	/**
	 * Function to get the buffer size required for the current definition of a received Internal PDU
	 * @param dataIdLen
	 * @param queryFreshnessMode
	 * @param rxPdu
	 * @return Buffer Size required for the passed Context (Rx Internal PDU)
	 * @throws APIInvalidOperationException
	 */
    private static int getIntBufferSizeForCurRxPdu(int dataIdLen, String queryFreshnessMode, DCtxt rxPdu)
            throws APIInvalidOperationException
    {
        //                  Sum variable to hold the total buffer
        //                  size required for the received Rx PDU
        //                  Auxiliary values to represent the byte
        //                  values of a specific configuration setting
        int sum = 0;
        int freshnessValLen = 0;
        int authInfoLen = 0;
        
        //                  Add the data id length
        sum += dataIdLen;

        // When a secured area is configured, its length counts instead of the whole authentic
        // layer PDU.
        if (rxPdu.get("./SecOCRxPduSecuredArea") != null) {
            sum += (int) rxPdu.get("./SecOCRxPduSecuredArea/SecOCSecuredRxPduLength").var.getInt();
        } else {
            sum += (int) rxPdu.get("./SecOCRxAuthenticPduLayer/SecOCRxAuthenticLayerPduRef").ref.getRef().get("./PduLength").var.getInt();
        }
        //                  Variable for freshness value length in Bytes (bits rounded up)
        freshnessValLen = (int)(rxPdu.get("./SecOCFreshnessValueLength").var.getInt()/8L +
                (rxPdu.get("./SecOCFreshnessValueLength").var.getInt()%8L == 0L ? 0 : 1));
        // Freshness values queried via RTE take 8 bytes
        if (Objects.equals(queryFreshnessMode, "RTE") &&
                (freshnessValLen > 0 ||
                (rxPdu.get("./SecOCUseAuthDataFreshness").var.getBool() &&
                 rxPdu.get("./SecOCAuthDataFreshnessLen").var.getInt() > 0L))) {
            // In RTE mode the freshness value is taken as 8 bytes whenever the PDU uses freshness
            // at all, either through its own length or through auth data freshness with a non-zero
            // length. With no freshness it stays 0.
            freshnessValLen = 8;
        }
        
        sum += freshnessValLen;
        //                  Authentication info length in Bytes (bits rounded up)
        authInfoLen = (int)(rxPdu.get("./SecOCAuthInfoTxLength").var.getInt()/8L +
                (rxPdu.get("./SecOCAuthInfoTxLength").var.getInt()%8L == 0L ? 0 : 1));
        
        // One extra byte is reserved when the transmitted freshness bits do not end on a byte
        // boundary. For example, 28 auth bits (4 bytes) with 12 freshness Tx bits gives 5.
        if (rxPdu.get("./SecOCFreshnessValueTxLength").var.getInt()%8L != 0L) {
            authInfoLen ++;
        }
        
        sum += authInfoLen;
        
        // Example: a UINT16 data id (2) plus a 16-byte secured area plus 8 freshness bits (1, or 8
        // with RTE) plus the 5 bytes above gives 24 bytes.
        return sum;
    }
    
    
	/**
	 * Function to get the buffer size required for the current definition of a transmitted Internal PDU
	 * @param dataIdLen
	 * @param queryFreshnessMode
	 * @param txPdu
	 * @return Buffer Size required for the passed Context (Tx Internal PDU)
	 * @throws APIInvalidOperationException
	 */
    private static int getIntBufferSizeForCurTxPdu(int dataIdLen, String queryFreshnessMode, DCtxt txPdu)
            throws APIInvalidOperationException
    {
        //                  Sum variable to hold the total buffer
        //                  size required for the Tx PDU
        //                  Auxiliary values to represent the byte
        //                  values of a specific configuration setting
        int sum = 0;
        int freshnessValLen = 0;
        int authInfoLen = 0;
        
        //                  Add the data id length
        sum += dataIdLen;

        if (txPdu.get("./SecOCTxPduSecuredArea") != null) {
            sum += (int) txPdu.get("./SecOCTxPduSecuredArea/SecOCSecuredTxPduLength").var.getInt();
        } else {
            sum += (int) txPdu.get("./SecOCTxAuthenticPduLayer/SecOCTxAuthenticLayerPduRef").ref.getRef().get("./PduLength").var.getInt();
        }
        //                  Variable for freshness value length in Bytes (bits rounded up)
        freshnessValLen = (int)(txPdu.get("./SecOCFreshnessValueLength").var.getInt()/8L +
                (txPdu.get("./SecOCFreshnessValueLength").var.getInt()%8L == 0L ? 0 : 1));
        
        // Freshness values queried via RTE take 8 bytes
        if (freshnessValLen > 0 && Objects.equals(queryFreshnessMode, "RTE")) {
            // Here RTE mode only widens a non-zero freshness length to 8 bytes; a PDU without
            // freshness adds nothing for it.
            freshnessValLen = 8;
        }
        
        sum += freshnessValLen;
        //                  Authentication info length in Bytes (bits rounded up)
        authInfoLen = (int)(txPdu.get("./SecOCAuthInfoTxLength").var.getInt()/8L +
                (txPdu.get("./SecOCAuthInfoTxLength").var.getInt()%8L == 0L ? 0 : 1));
        sum += authInfoLen;
        
        // Example: a 4-byte data id plus a 20-byte authentic layer PDU plus 24 freshness bits (3)
        // plus 32 auth bits (4) gives 31 bytes.
        return sum;
    }

    
    /**
     * Function to get the buffer size required for the received Rx & Tx Process PDUs, for different
     * 		PDU Links of the same buffer.
     * 
     * @param curSum
     * @param configSide
     * @param ctxt
     * @return Buffer Size required for the specific same buffer link
     * @throws APIInvalidOperationException
     */
    private static int getPduBufferSizeForSameBufferLinkPdus(int curSum, String configSide, DCtxt ctxt)
            throws APIInvalidOperationException
    {
        int sameBuffersCounter = 0;
        int reqBufferSizeForCurPdu = 0;
        int reqMaxBBufferSizeForCurSameBufferId = 0;
        int sum = curSum;
        String  curSameBufferId = "";
        // Only PDUs that reference a same buffer are handled here; the callers take the others
        // with the opposite condition.
        String condition = "[node:exists(./SecOCSameBufferPduRef) = true()]";
        List<DCtxt> pdusCtxt;

        // PDUs sharing a buffer are ordered by their buffer reference; each buffer
        // gets the size of its largest PDU
        if (Objects.equals(configSide, "Rx")) {
            // node:order sorts by the reference value, so the PDUs of one buffer follow each
            // other. The grouping below depends on this, because a name seen again after another
            // name would open a second region.
            pdusCtxt = ctxt.xpath.getAll("node:order(./SecOCRxPduProcessing/*"+condition+",'node:value(./SecOCSameBufferPduRef)')");
        } else {
            pdusCtxt = ctxt.xpath.getAll("node:order(./SecOCTxPduProcessing/*"+condition+",'node:value(./SecOCSameBufferPduRef)')");
        }
        
        // An empty or missing list returns curSum unchanged.
        if (pdusCtxt != null && !pdusCtxt.isEmpty()) {
            for (DCtxt pduCtxt : pdusCtxt) {
                // A new reference name closes the previous buffer: its largest PDU size is added,
                // and the running sum becomes the new buffer's start index. For example, with
                // curSum 0 and PDUs A=10, A=20, B=5, A starts at 0, B starts at 20, and the result
                // is 25.
                if (!Objects.equals(curSameBufferId, pduCtxt.get("./SecOCSameBufferPduRef").ref.getRef().getName())) {
                    curSameBufferId = pduCtxt.get("./SecOCSameBufferPduRef").ref.getRef().getName();
                    sum += reqMaxBBufferSizeForCurSameBufferId;  
                    setPduSameBufferIndex(curSameBufferId, sum);
                    // Reset so the new buffer does not inherit the previous buffer's maximum.
                    reqMaxBBufferSizeForCurSameBufferId = 0;
                }
                
                if (Objects.equals(configSide, "Rx")) {
                    reqBufferSizeForCurPdu = getBufferSizeForCurRxPdu(pduCtxt);
                } else {
                    reqBufferSizeForCurPdu = getBufferSizeForCurTxPdu(pduCtxt);
                }
                
                if (reqBufferSizeForCurPdu > reqMaxBBufferSizeForCurSameBufferId) {
                    reqMaxBBufferSizeForCurSameBufferId = reqBufferSizeForCurPdu;
                }
                
                // The last buffer has no later name change to close it, so its maximum is added
                // after the final PDU.
                if (sameBuffersCounter == pdusCtxt.size() - 1) {
                    sum += reqMaxBBufferSizeForCurSameBufferId;
                }
                
                sameBuffersCounter ++;
            }
        }
        
        return sum;
    }
    
    
    /**
     * Function to get the buffer size for the received Rx & Tx Internal PDUs, for different
     * 		PDU Links of the same buffer.
     * 
     * @param dataIdLen
     * @param queryFreshnessMode
     * @param curSum
     * @param configSide
     * @param ctxt
     * @return Buffer Size required for the specific same buffer link
     * @throws APIInvalidOperationException
     */
    private static int getIntBufferSizeForSameBufferLinkPdus(int dataIdLen, String queryFreshnessMode, int curSum, String configSide, DCtxt ctxt)
            throws APIInvalidOperationException
    {
        int sameBuffersCounter = 0;
        int reqBufferSizeForCurPdu = 0;
        int reqMaxBBufferSizeForCurSameBufferId = 0;
        int sum = curSum;
        String  curSameBufferId = "";
        String condition = "[node:exists(./SecOCSameBufferPduRef) = true()]";
        List<DCtxt> pdusCtxt;

        // PDUs sharing a buffer are ordered by their buffer reference; each buffer
        // gets the size of its largest PDU
        if (Objects.equals(configSide, "Rx")) {
            pdusCtxt = ctxt.xpath.getAll("node:order(./SecOCRxPduProcessing/*"+condition+",'node:value(./SecOCSameBufferPduRef)')");
        } else {
            pdusCtxt = ctxt.xpath.getAll("node:order(./SecOCTxPduProcessing/*"+condition+",'node:value(./SecOCSameBufferPduRef)')");
        }
        
        if (pdusCtxt != null && !pdusCtxt.isEmpty()) {
            for (DCtxt pduCtxt : pdusCtxt) {
                // Same grouping as for process PDUs, but sizes come from the internal PDU layout
                // and start indices go to the internal map.
                if (!Objects.equals(curSameBufferId, pduCtxt.get("./SecOCSameBufferPduRef").ref.getRef().getName())) {
                    curSameBufferId = pduCtxt.get("./SecOCSameBufferPduRef").ref.getRef().getName();
                    sum += reqMaxBBufferSizeForCurSameBufferId;
                    setIntSameBufferIndex(curSameBufferId, sum);
                    reqMaxBBufferSizeForCurSameBufferId = 0;
                }
                
                if (Objects.equals(configSide, "Rx")) {
                    reqBufferSizeForCurPdu = getIntBufferSizeForCurRxPdu(dataIdLen, queryFreshnessMode, pduCtxt);
                } else {
                    reqBufferSizeForCurPdu = getIntBufferSizeForCurTxPdu(dataIdLen, queryFreshnessMode, pduCtxt);
                }
                
                if (reqBufferSizeForCurPdu > reqMaxBBufferSizeForCurSameBufferId) {
                    reqMaxBBufferSizeForCurSameBufferId = reqBufferSizeForCurPdu;
                }
                
                if (sameBuffersCounter == pdusCtxt.size() - 1) {
                    sum += reqMaxBBufferSizeForCurSameBufferId;
                }
                
                sameBuffersCounter ++;
            }
        }
        
        return sum;
    }
    
    
    /**
     * Function to get the total PDU buffer size required for processing all Rx & Tx PDUs as holding
     * 		the security info or performing the security cryptographic operations
     * 
     * @param ctx
     * @param obj
     * @return Buffer Size required for processing all Process PDUs on both Rx and Tx sides
     * @throws APIInvalidOperationException
     */
	public static int getPduBufferSize(CurrentContext ctx, Object obj)
            throws APIInvalidOperationException
	{
	    int sum = 0;
	    DCtxt ctxt = toDCtxt(obj);
	    String nodePath = "/AUTOSAR/TOP-LEVEL-PACKAGES/SecOC/ELEMENTS/SecOC/";
	    String condition = "[node:exists(./SecOCSameBufferPduRef) = false()]";
        
        // Cleared first so names from an earlier evaluation do not keep stale offsets.
        clearPduSameBufferIndexMap();
        
        // Layout order is Rx shared buffers, then Rx unshared PDUs, then Tx shared buffers, then
        // Tx unshared PDUs. Each step continues from the previous sum, so changing the order moves
        // every stored offset.
        sum = getPduBufferSizeForSameBufferLinkPdus(sum, "Rx", ctxt.get(nodePath));
        // Start offset of the unshared Rx PDUs, right after the Rx shared buffers.
        rxPduStartBufferIndex = sum;
        
        List<DCtxt> rxPdus = ctxt.xpath.getAll("node:order(/AUTOSAR/TOP-LEVEL-PACKAGES/SecOC/ELEMENTS/SecOC//SecOCRxPduProcessing/*"+condition+")");
        if (rxPdus != null && !rxPdus.isEmpty()) {
            
            for (DCtxt rxPdu : rxPdus) {
                sum += getBufferSizeForCurRxPdu(rxPdu);
            }
        }
        sum = getPduBufferSizeForSameBufferLinkPdus(sum, "Tx", ctxt.get(nodePath));
        // Tx shared buffers begin where the Rx PDUs end.
        txPduStartBufferIndex = sum;
        
        List<DCtxt> txPdus = ctxt.xpath.getAll("node:order(/AUTOSAR/TOP-LEVEL-PACKAGES/SecOC/ELEMENTS/SecOC/" +
        		"SecOCTxPduProcessing/*"+condition+")");
        if (txPdus != null && !txPdus.isEmpty()) {
            
            for (DCtxt txPdu : txPdus) {
                sum += getBufferSizeForCurTxPdu(txPdu);
            }
        }
        
        return sum;
	}
	
	
    /**
     * Function to get the buffer size required for the current definition of all Rx & Tx Internal PDUs (containing
     * 		Authentic Data, Freshness Data, Security Authentication Data)
     * @param ctx
     * @param obj
     * @return Buffer Size required for Internal PDUs on both Rx and Tx sides
     * @throws APIInvalidOperationException
     */
    public static int getIntBufferSize(CurrentContext ctx, Object obj)
            throws APIInvalidOperationException
    {
        //                  Sum variables to hold the total buffer
        //                  SecOCDataIdLength variable,
        //                  Rx & Tx PDUs lists of contexts
        int sum = 0;
        int dataIdLen = 0;
        String dataIdVal = "";
        String queryFreshnessMode = "";
        DCtxt ctxt = toDCtxt(obj);
        String nodePath = "/AUTOSAR/TOP-LEVEL-PACKAGES/SecOC/ELEMENTS/SecOC/";
        String condition = "[node:exists(./SecOCSameBufferPduRef) = false()]";
        
        dataIdVal = ctxt.get(nodePath + "SecOCGeneral/SecOCDataIdLength").var.getString();
        // UINT8 gives 1 byte and UINT16 gives 2; any other value is counted as 4 bytes.
        if (Objects.equals(dataIdVal, "UINT8")) {
            dataIdLen = 1;
        } else if (Objects.equals(dataIdVal, "UINT16")) {
            dataIdLen = 2;
        } else {
            dataIdLen = 4;
        }
        // Passed on unchanged; only the value "RTE" changes the freshness size.
        queryFreshnessMode = ctxt.get(nodePath + "SecOCGeneral/SecOCQueryFreshnessValue").var.getString();
        
        clearIntSameBufferIndexMap();
        
        // Same layout order as getPduBufferSize, using the internal sizes and the internal map.
        sum = getIntBufferSizeForSameBufferLinkPdus(dataIdLen, queryFreshnessMode, sum, "Rx", ctxt.get("/AUTOSAR/TOP-LEVEL-PACKAGES/SecOC/ELEMENTS/SecOC"));
        rxIntStartBufferIndex = sum;
        
        List<DCtxt> rxPdus = ctxt.xpath.getAll("node:order(/AUTOSAR/TOP-LEVEL-PACKAGES/SecOC/ELEMENTS/SecOC/" +
        		"SecOCRxPduProcessing/*"+condition+")");
        if (rxPdus != null && !rxPdus.isEmpty()) {
            
            for (DCtxt rxPdu : rxPdus) {
                sum += getIntBufferSizeForCurRxPdu(dataIdLen, queryFreshnessMode, rxPdu);
            }
        }
        sum = getIntBufferSizeForSameBufferLinkPdus(dataIdLen, queryFreshnessMode, sum, "Tx", ctxt.get("/AUTOSAR/TOP-LEVEL-PACKAGES/SecOC/ELEMENTS/SecOC"));
        txIntStartBufferIndex = sum;
        
        List<DCtxt> txPdus = ctxt.xpath.getAll("node:order(/AUTOSAR/TOP-LEVEL-PACKAGES/SecOC/ELEMENTS/SecOC/" +
        		"SecOCTxPduProcessing/*"+condition+")");
        if (txPdus != null && !txPdus.isEmpty()) {
            
            for (DCtxt txPdu : txPdus) {
                sum += getIntBufferSizeForCurTxPdu(dataIdLen, queryFreshnessMode, txPdu);
            }
        }
        
        return sum;
    }

}
