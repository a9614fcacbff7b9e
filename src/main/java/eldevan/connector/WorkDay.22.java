package eldevan.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.connector.workday.requests.WorkDayFullAggregationRequest;
import eldevan.connector.workday.utility.SoapServiceInvokeUtility;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayExceptionHandler;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import workday.com.Get_References_Request;
import workday.com.Get_References_RequestType;
import workday.com.Get_References_RequestTypeChoice_type0;
import workday.com.Get_References_Request_CriteriaType;
import workday.com.Get_References_Response;
import workday.com.IntegrationsServiceStub;
import workday.com.Reference_ID_Type_type1;
import workday.com.Workday_Common_Header;

/**
* Interact with Workday using the Workday API
*/
public class WorkDay extends AbstractConnector {

	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDay.class);

	private IntegrationsServiceStub _workDayIntegrationServiceStub;

	public String _responsePrefix;

	/**
	 * For each requested reference ID type with no cached entries, calls Get_References, reshapes
	 * the reply with an XSLT and stores the result under that type in the "ReferenceIDMap" config
	 * attribute. Types that already have entries are not requested again.
	 */
	private void fetchReferenceIDsFromMS(final List<String> referenceIDTypeList) {
		Map referenceIDMap = (Map) this.config.getAttribute("ReferenceIDMap");
		Map refIDMapForType = null;
		boolean persistMap = false;
		for (String refIDType : referenceIDTypeList) {
			// A missing or empty cached map is replaced with a new one so that fetched types can
			// be added to it.
			if (Util.isEmpty(referenceIDMap)) {
				referenceIDMap = new HashMap();
			} else {
				refIDMapForType = (Map) referenceIDMap.get(refIDType);
			}
			// persistMap is set before the call, so a request that fails or returns nothing still
			// leads to a save if the map holds other data.
			if (Util.isEmpty(refIDMapForType)) {
				persistMap = true;
				final Get_References_Request getReferencesReq = new Get_References_Request();
				final Reference_ID_Type_type1 referenceIDType = new Reference_ID_Type_type1();
				referenceIDType.setReference_ID_Type_type0(refIDType);
				final Get_References_Request_CriteriaType criteriaTypes = new Get_References_Request_CriteriaType();
				criteriaTypes.setReference_ID_Type(referenceIDType);
				final Get_References_RequestTypeChoice_type0 getReferencesReqTypChoice = new Get_References_RequestTypeChoice_type0();
				getReferencesReqTypChoice.setRequest_Criteria(criteriaTypes);
				final Get_References_RequestType getReferencesReqTyp = new Get_References_RequestType();
				getReferencesReqTyp.setGet_References_RequestTypeChoice_type0(getReferencesReqTypChoice);
				getReferencesReq.setGet_References_Request(getReferencesReqTyp);
				try {
					OMElement om = null;
					StringBuilder respXML = null;
					LOGGER.debug(() -> {
						return "Integration Request is: " + WorkDayFullAggregationRequest
								.getWorkdayRequest(Get_References_Request.MY_QNAME, getReferencesReq);
					});
					final Workday_Common_Header workdayHeader = (Workday_Common_Header) SoapServiceInvokeUtility
							.getWorkdayCommonHeaderAsPerVersion(this.config);
					final Get_References_Response getReferenceRsp = this._workDayIntegrationServiceStub
							.get_References(getReferencesReq, workdayHeader);
					if (getReferenceRsp != null) {
						LOGGER.diag(() -> {
							return "Integration Response is: " + WorkDayFullAggregationRequest
									.getWorkdayRequest(Get_References_Request.MY_QNAME, getReferenceRsp);
						});
						om = getReferenceRsp.getOMElement(Get_References_Response.MY_QNAME,
								OMAbstractFactory.getOMFactory());
						if (om != null) {
							respXML = new StringBuilder(om.toStringWithConsume());
						}
					}
					// respXML stays null when the response or its OM element is null, and then
					// this type adds nothing.
					if (respXML != null) {
						final String xslt = createXSLTForIntegration(refIDType);
						final String formatedResult = WorkDayCommonHelperUtility.createResultXML(respXML, xslt);
						final Map<String, Map<String, Object>> idDetailsMap = getReferenceIDsFromXMLResponse(
								formatedResult);
						final Map idDetailsMap2 = idDetailsMap;
						LOGGER.diag(() -> {
							return "Response map obtained is: " + idDetailsMap2;
						});
						// Phone device types are keyed by descriptor, the other types by ID
						if ("Phone_Device_Type_ID".equals(refIDType)) {
							// With swap false the stored map runs from descriptor to ID, and with
							// swap true from ID to descriptor.
							getUpdatedRefIDMap(idDetailsMap, false, refIDType, referenceIDMap);
						} else {
							getUpdatedRefIDMap(idDetailsMap, true, refIDType, referenceIDMap);
						}
					} else {
						LOGGER.debug(() -> {
							return "Received reference id response is empty ";
						});
					}
				} catch (Exception e) {
					LOGGER.error(() -> {
						return "Exception occurred while fetching RefrenceID for " + refIDType;
					});
					WorkDayExceptionHandler.checkingWorkdayNonThrowableException(e);
				}
			}
		}
		// The map is saved only when at least one type was requested and the map is not empty. It
		// is written to the config, set as connector state, then saved, in that order.
		if (!Util.isEmpty(referenceIDMap) && persistMap) {
			final Map referenceIDMap1 = referenceIDMap;
			LOGGER.debug(() -> {
				return "This map is being persisted in application config " + referenceIDMap1;
			});
			this.config.setAttribute("ReferenceIDMap", referenceIDMap);
			this.setConnectorState("ReferenceIDMap", referenceIDMap);
			this.saveConnectorState();
		}
	}

	/**
	 * Builds one flat map from the XSLT result, whose entries look like id -> {"value":
	 * descriptor}. For example, "A" -> {"value": "Mobile"} becomes "A" -> "Mobile" with swap true,
	 * or "Mobile" -> "A" with swap false. Duplicate keys overwrite, so the last one in iteration
	 * order wins.
	 */
	private void getUpdatedRefIDMap(final Map<String, Map<String, Object>> idDetailsMap, final boolean swap,
			final String refType, final Map<String, Object> referenceIDMap) {
		final Iterator it = idDetailsMap.entrySet().iterator();
		final Map<String, Object> intermediateValueMap = new HashMap<>();
		while (it.hasNext()) {
			final Map.Entry pair = (Map.Entry) it.next();
			final String id = (String) pair.getKey();
			final Map<String, Object> idDetailsTemp = (Map) pair.getValue();
			final String value = (String) idDetailsTemp.get("value");
			if (!swap) {
				intermediateValueMap.put(value, id);
			} else {
				intermediateValueMap.put(id, value);
			}
		}
		// Only these three types are stored, and the map built for any other type is dropped.
		if ("Phone_Device_Type_ID".equals(refType)) {
			referenceIDMap.put("Phone_Device_Type_ID", intermediateValueMap);
		} else if ("Contingent_Worker_Type_ID".equals(refType)) {
			referenceIDMap.put("Contingent_Worker_Type_ID", intermediateValueMap);
		} else if ("Employee_Type_ID".equals(refType)) {
			referenceIDMap.put("Employee_Type_ID", intermediateValueMap);
		}
	}

	/**
	 * Returns an XSLT that turns a Get_References response into <results><object id=ID><attribute
	 * name="value">descriptor</attribute></object>...</results>. The ID is picked by the ID
	 * element whose type equals refIDType.
	 */
	private String createXSLTForIntegration(final String refIDType) {
		final String prefix = this.config.getString("responsePrefix");
		// When the config has no prefix, _responsePrefix keeps whatever value it already holds.
		if (Util.isNotNullOrEmpty(prefix)) {
			this._responsePrefix = prefix;
			LOGGER.debug(() -> {
				return "Response prefix used " + _responsePrefix;
			});
		}
		String intermediate1 = null;
		// For v24.1 the stylesheet uses the configured prefix and reads the Descriptor attribute.
		// Other versions use the fixed ns1 prefix and Referenced_Object_Descriptor.
		if ("v24.1".equals(WorkDayCommonHelperUtility.getWorkdayAPIVersion(this.config))) {
			intermediate1 = new StringBuilder(
					"<?xml version=\"1.0\" encoding=\"iso-8859-1\"?><xsl:stylesheet version=\"1.1\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"xml\" /><xsl:template match=\"/\" xmlns:")
							.append(this._responsePrefix)
							.append("=\"urn:com.workday/bsvc\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">")
							.append("<results>").append("<xsl:for-each select=\"").append(this._responsePrefix)
							.append(":Get_References_Response/").append(this._responsePrefix)
							.append(":Response_Data/").append(this._responsePrefix).append(":Reference_ID\">")
							.append("<object>").append("<xsl:attribute name=\"id\">").append("<xsl:value-of select=\"")
							.append(this._responsePrefix).append(":Reference_ID_Reference/")
							.append(this._responsePrefix).append(":ID[@").append(this._responsePrefix)
							.append(":type='").append(refIDType).append("']\" />").append("</xsl:attribute>")
							.append("<xsl:element name=\"attribute\">").append("<xsl:attribute name=\"name\">")
							.append("value").append("</xsl:attribute>").append("<xsl:value-of select=\"")
							.append(this._responsePrefix).append(":Reference_ID_Reference/@")
							.append(this._responsePrefix).append(":Descriptor\"/>").append("</xsl:element>")
							.toString();
		} else {
			intermediate1 = new StringBuilder(
					"<?xml version=\"1.0\" encoding=\"iso-8859-1\"?><xsl:stylesheet version=\"1.1\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">    <xsl:output method=\"xml\" />    <xsl:template match=\"/\" xmlns:ns1=\"urn:com.workday/bsvc\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">        <results>            <xsl:for-each select=\"ns1:Get_References_Response/ns1:Response_Data/ns1:Reference_ID\">                <object>                    <xsl:attribute name=\"id\">                        <xsl:value-of select=\"ns1:Reference_ID_Reference/ns1:ID[@ns1:type='")
							.append(refIDType).append("']\" />")
							.append("                    </xsl:attribute>")
							.append("                    <xsl:element name=\"attribute\">")
							.append("                        <xsl:attribute name=\"name\">value</xsl:attribute>")
							.append("                        <xsl:value-of select=\"ns1:Reference_ID_Data/ns1:Referenced_Object_Descriptor\" />")
							.append("                    </xsl:element>").toString();
		}
		// Both branches leave <object> and the enclosing elements open, and this shared tail
		// closes them.
		final String intermediate2 = "</object></xsl:for-each></results></xsl:template></xsl:stylesheet>";
		final String intermediateFinal = intermediate1 + intermediate2;
		LOGGER.debug(() -> {
			return "XSLT created for integrations is: " + intermediateFinal;
		});
		return intermediate1 + intermediate2;
	}
}
