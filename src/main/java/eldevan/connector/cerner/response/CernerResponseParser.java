package eldevan.connector.cerner.response;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.resource.Resource;
import connector.sdk.webservices.response.HttpResponseParser;

import java.text.MessageFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Permission;
import eldevan.connector.cerner.helper.CernerEnvelopHelper;
import eldevan.connector.cerner.helper.CernerUtil;
import eldevan.connector.cerner.model.RetrieveReferenceDataRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * 
 * This Parser evaluates xml response and converts it into List of Resource
 */
public class CernerResponseParser implements HttpResponseParser 
{
	
	/**
	 * To store the delimiter specified on connector for records with multiple values
	 */
	private String cernerDelimiter;
	/**
	 * To store configuration object
	 */
	private final ConnectorConfig connectorConfig;
	/**
	 * A map containing all the reference data list. Key - data type, Value - map containing all the key-value pairs of the list
	 */
	private final Map<String, Map<String, String>> refDataMap;
	/**
	 * A map containing all the reference data list. Key - data type, Value - map containing all the value-key pairs of the list
	 */
	private final Map<String, Map<String, String>> inverseRefDataMap;
	/**
	 * To store Xpath instance
	 */
	private final XPath xpath;
	/**
	 * A map containing Relationship element's content with display value to identification attribute's id 
	 */
	private final Map<String, String> contentIdMap;
	
	/**
	 * Logger instance
	 */
	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(CernerResponseParser.class);
	
	/**
	 * Constructor
	 * @param connectorConfig
	 * @throws CloneNotSupportedException
	 */
	public CernerResponseParser(ConnectorConfig connectorConfig) throws CloneNotSupportedException {
		super();
		refDataMap = new HashMap<>();
		inverseRefDataMap = new HashMap<>();
		contentIdMap = new HashMap<>();
		this.connectorConfig = connectorConfig;
		final XPathFactory xpathfactory = XPathFactory.newInstance();
		xpath = xpathfactory.newXPath();
		// Runs last because it uses xpath, refDataMap and inverseRefDataMap, which must already be
		// assigned. It fetches reference data from the configured url once per parser instance, so
		// display values are fixed for the life of the parser.
		constructReferenceData();
	}
	
	/**
	 * Method to initialize attributes
	 * @param delimiter
	 */
	private void initializeAttributes(String delimiter) {
		// An empty or missing config value falls back to the default "#~#".
		cernerDelimiter = Util.isEmpty(delimiter)?"#~#":delimiter;
		
	}


	/*
	 * (non-Javadoc)
	 * @see connector.sdk.webservices.response.HttpResponseParser#parseResources(java.lang.String, java.lang.String, java.util.Map)
	 */
	@Override
	public List<Resource> parseResources(String rawResponse, String rootPath, Map<String, String> attributeMappings) 
	{
		// cernerDelimiter belongs to this parser instance. It is re-read from config on each call.
		initializeAttributes(connectorConfig.getString("cernerDelimiter"));
		List<Resource> roList = new ArrayList<>();
		Set<String> schemaAttributes = new HashSet<>();
		schemaAttributes.addAll(getSchemaAttributesByObjectType("account"));
		List<String> psoElements = CernerUtil.getPsoElements(rawResponse, "//pso");
		for (String pso : psoElements) 
		{
			try 
			{
				Resource resource = constructResourceObject(pso, schemaAttributes);
				roList.add(resource);
			}
			catch (Exception e) 
			{
				// One bad pso is logged and dropped, so a single malformed record does not abort
				// the rest of the aggregation.
				LOGGER.warn(() -> "Not able to aggregate Personnel with response " + pso, e);
			}
		}
		return roList;
	}

	/**
	 * To get schema attributes
	 * @param objectType
	 * @return schema attributes
	 */
	public List<String> getSchemaAttributesByObjectType(String objectType) 
	{
		return connectorConfig.getSchema(objectType).getAttributeNames();
	}

	/**
	 * To construct resource object
	 * @param rawResponse
	 * @param schemaAttributes
	 * @return
	 */
	private Resource constructResourceObject(String rawResponse, Set<String> schemaAttributes)
	{
		Resource resource = new Resource();
		try {
			// Content is escaped before the DOM parse. The order matters because getDocument
			// parses the escaped text.
			rawResponse = CernerEnvelopHelper.escapeContent(rawResponse);
			Document xmlResponseDocument = CernerUtil.getDocument(rawResponse);
			evaluateSimpleAttributes(xmlResponseDocument, resource, schemaAttributes);
			evaluateComplexAttributes(xmlResponseDocument, resource, schemaAttributes);
		} catch (XPathExpressionException e) {
			final String msg = "Error while processing xpath expression.  ";
			LOGGER.error(() -> msg, e);
			throw new ConnectorException(msg, e);
		}

		return resource;
	}

	/**
	 * To construct simple attributes
	 * @param xmlResponseDocument
	 * @param resource
	 * @param schemaAttributes
	 * @throws XPathExpressionException
	 */
	private void evaluateSimpleAttributes(Document xmlResponseDocument, Resource resource, Set<String> schemaAttributes)
			throws XPathExpressionException {
		for (String attrName : CernerUtil.SIMPLE_ATTR_LIST) 
		{
			if (schemaAttributes.contains(attrName)) 
			{
				String value = fetchSimpleAttrValue(xpath, xmlResponseDocument, attrName);
				// A missing element yields "", which is skipped, so the attribute stays absent
				// instead of being set empty.
				if (!Util.isNothing(value)) 
				{
					resource.put(attrName, CernerUtil.fetchDisplayValue(attrName, value, refDataMap, attrName));
				}
			}
		}
		// Runs whether or not the schema lists any date attribute. A missing or empty begin or end
		// date makes the parse throw, and parseResources then skips the whole pso with a warning.
		evaluateDisabledAttribute(resource, xmlResponseDocument);
	}

	/**
	 * To construct permission object
	 * @param xmlResponseDocument
	 * @param resource
	 */
	private void evaluatePermission(Document xmlResponseDocument, Resource resource) 
	{
		NodeList nodes=CernerUtil.getNodeList(xmlResponseDocument, xpath, "privilege", "//*[local-name()=\"{0}\"]");
		List<Permission> permissions=new ArrayList<>();
        for (int i=0;i < nodes.getLength();i++) 
        {
        	Permission p = new Permission();
        	// A privilege without a name or assigned attribute throws and drops the pso.
        	String name = nodes.item(i).getAttributes().getNamedItem("name").getTextContent();
        	// Any value other than "true" (case-insensitive) gives false. The permission is still
        	// added, with null rights.
        	boolean assigned=Boolean.parseBoolean(nodes.item(i).getAttributes().getNamedItem("assigned").getTextContent());
        	p.setTarget(name);
        	p.setRights(assigned?"Assigned":null);
        	permissions.add(p);
        }
        if(!permissions.isEmpty())
        {
        	resource.put("*permissions*", permissions);
        }	
	}

	
	
	/**
	 * To construct complex attributes
	 * @param xmlResponseDocument
	 * @param resource
	 * @param schemaAttributes
	 */
	private void evaluateComplexAttributes(Document xmlResponseDocument, Resource resource,
			Set<String> schemaAttributes)
	{
		evaluatePersonnelNameAttributes(resource, xmlResponseDocument, schemaAttributes);
		if (schemaAttributes.contains("restriction")) 		    {
		     evaluateRestriction(xmlResponseDocument, resource);
		}
		for (String attrName : CernerUtil.RELATIONSHIP_ATTR_LIST) 
		{
			if (schemaAttributes.contains(attrName)) 
			{
				evaluateRelationshipElementAndConstructContentToId(resource, xmlResponseDocument, attrName);
			}
		}
		for (String attrName : CernerUtil.REFERENCE_ATTR_LIST)
		{
			if (schemaAttributes.contains(attrName)) 
			{
			   evaluateReferenceElement(resource, xmlResponseDocument, attrName);
			}
		}
		if(schemaAttributes.contains("confidentialityLevel")) 
		{
			evaluateConfidentiality(xmlResponseDocument,resource);
		}
		
		evaluatePsoID(xmlResponseDocument, resource);
		// Permissions are evaluated regardless of the schema and stored only when at least one
		// privilege exists.
		evaluatePermission(xmlResponseDocument,resource);

	}
	
	/**
	 * To extract PsoID
	 * @param xmlResponseDocument
	 * @param resource
	 */
	private void evaluatePsoID(Document xmlResponseDocument, Resource resource) 
	{
		NodeList list=CernerUtil.getNodeList(xmlResponseDocument, xpath, "psoID", "//*[local-name()=\"{0}\"]");
		// Takes the ID attribute of the first psoID in the pso. If it is missing, the pso is
		// skipped.
		String value=list.item(0).getAttributes().getNamedItem("ID").getTextContent();		
		resource.put("ID", value);
	}
	/**
	 * To evaluate disabled attribute
	 * @param resource
	 * @param xmlResponseDocument
	 */
	private void evaluateDisabledAttribute(Resource resource, Document xmlResponseDocument) throws XPathExpressionException 
	{
		String beginEffDateStr = fetchSimpleAttrValue(xpath, xmlResponseDocument,"beginEffectiveDateTime");
		String endEffDateStr = fetchSimpleAttrValue(xpath, xmlResponseDocument,"endEffectiveDateTime");
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
		// The offset in the text must be present for the pattern to match. OffsetDateTime keeps it,
		// so the bounds are compared with now as instants.
		OffsetDateTime localStartDate = OffsetDateTime.parse(beginEffDateStr, dtf);
		OffsetDateTime localEndDate = OffsetDateTime.parse(endEffDateStr, dtf);
		boolean disable=false;
		// A pso is disabled when now is before the start or after the end. A time exactly equal to
		// either bound counts as enabled.
		if (OffsetDateTime.now().isBefore(localStartDate)) 
		{
			disable=true;
		}
		if (!disable && OffsetDateTime.now().isAfter(localEndDate)) 
		{
			disable=true;
		}
		resource.put("*disabled*", disable);
	}

	
	
	
	/**
	 * @param xpath
	 * @param xmlResponseDocument
	 * @param attrName
	 *            - Attribute Name
	 * @return String - Attribute Value
	 * @throws XPathExpressionException
	 */
	private static String fetchSimpleAttrValue(XPath xpath, Document xmlResponseDocument, String attrName)
			throws XPathExpressionException {
		String exp;

		// A bare local-name match would also pick up username elements nested elsewhere. Only the
		// direct child of account is taken.
		if ("username".equals(attrName)) {

			// Only the username directly under the account element
			exp = "//*[local-name()=\"account\"]/*[local-name()=\"username\"]/text()";
		} else {
			exp = MessageFormat.format("//*[local-name()=\"{0}\"]/text()", attrName);
		}

		XPathExpression expression = xpath.compile(exp);
		// In XPath 1.0, the string value of a node-set is the text of the first node in document
		// order, or "" when nothing matches.
		return String.valueOf(expression.evaluate(xmlResponseDocument, XPathConstants.STRING));
	}


	
	/**
	 * To get Confidentiality level for account
	 * @param xmlResponseDocument
	 * @param resource
	 */
	private void evaluateConfidentiality(Document xmlResponseDocument, Resource resource) 
	{
		List<String> confList = new ArrayList<>();
		NodeList nodeRefList1 = CernerUtil.getNodeList(xmlResponseDocument, xpath,
				"confidentialityLevel", "//*[local-name()=\"{0}\"]");
		for (int i = 0; i <nodeRefList1.getLength(); i++) 
		{
			String name = nodeRefList1.item(i).getLocalName();
			if ((name != null && name.trim().length() > 0) ) 
			{
				String confLevel = nodeRefList1.item(i).getTextContent();
				String confLevelDisplay= CernerUtil.fetchDisplayValue("confidentialityLevel", confLevel, refDataMap,"confidentialityLevel");
				// Climbs exactly three levels to the relationship element that holds toPsoID. This
				// assumes that fixed nesting.
				Element parent = (Element) nodeRefList1.item(i).getParentNode().getParentNode().getParentNode();
				String nsPrefix = parent.getPrefix();
				// getElementsByTagName matches the qualified name, so toPsoID must carry the same
				// prefix as that ancestor.
				String orgId = parent.getElementsByTagName(nsPrefix +":"+"toPsoID").item(0).getAttributes().getNamedItem("ID").getTextContent();
				String orgDisplayName=CernerUtil.fetchDisplayValue("organization", orgId, refDataMap,"organization");
				if(Util.isEmpty(orgDisplayName))
				{
					orgDisplayName=orgId;
				}
				// With display "X", org display "Y" and the default delimiter, this gives "X,
				// OrganizationRelationship #~#Y".
				confList.add(confLevelDisplay+", OrganizationRelationship "+cernerDelimiter+orgDisplayName);
			}
		}

		if (!confList.isEmpty()) 
		{
			resource.put("confidentialityLevel", confList);
		}

	}
	
	
	/**
	 * To get the values of the restriction attribute, which is multi valued
	 * @param xmlResponseDocument
	 * @param resource
	 */
	private void evaluateRestriction(Document xmlResponseDocument, Resource resource) 
	{
		NodeList nodes=CernerUtil.getNodeList(xmlResponseDocument, xpath, "restriction", "//*[local-name()=\"{0}\"]");
		List<String> restrictions = new ArrayList<>();
		for (int i=0;i < nodes.getLength();i++) 
		{
			int attrLen=nodes.item(i).getAttributes().getLength();
			// Each restriction becomes name=value pairs, e.g. a="1" b="2" gives "a=1#~#b=2". DOM
			// does not guarantee that attribute order follows the document. An element with no
			// attributes still adds "".
			StringJoiner sj = new StringJoiner(cernerDelimiter);
			for(int j=0;j<attrLen;j++) 
			{
				String name=nodes.item(i).getAttributes().item(j).getLocalName();
				String val=nodes.item(i).getAttributes().item(j).getTextContent();
				String nameValue = name + "=" + val;
				sj.add(nameValue);
			}
			restrictions.add(sj.toString());
		}	
		
		 if (!restrictions.isEmpty()) 
		 {
				resource.put("restriction", restrictions);
			}
		
	}
	
	/**
	 * To evaluate Relationship element to get attribute value and construct Content key TO ID value pair map
	 * @param resource
	 * @param xmlResponseDocument
	 * @param attributeName
	 */
	private void evaluateRelationshipElementAndConstructContentToId(Resource resource, Document xmlResponseDocument,
			String attributeName) 
    {
		NodeList nodes = CernerUtil.getNodeList(xmlResponseDocument, xpath, attributeName,
				"//*[local-name()=\"{0}\"]");
		List<String> elementList = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			// The id comes from the first toPsoID under the grandparent of the relationship
			// element.
			String relationshipElementId = retrieveRelationshipElementId(nodes, i);
			NodeList nodeList = nodes.item(i).getChildNodes();
			StringJoiner sj = new StringJoiner(cernerDelimiter);
			for (int j = 0; j < nodeList.getLength(); j++) 
			{
				String displayName = nodeList.item(j).getLocalName();
				String value = nodeList.item(j).getTextContent();
				// Text and whitespace children have a null local name and are skipped, as are
				// empty values.
				if(!Util.isEmpty(displayName) && !Util.isEmpty(value)) 
				{
					String displayValue = CernerUtil.fetchDisplayValue(attributeName, value, refDataMap,displayName);
					String nameValue = displayName + "=" + displayValue;
					sj.add(nameValue);
				}
							}
			elementList.add(sj.toString());
			// Keys are the joined strings, so two relationship elements that produce the same
			// string keep only the later id. The map is never cleared and builds up over every pso
			// and every call.
			contentIdMap.put(sj.toString(), relationshipElementId);
		}
		if (!elementList.isEmpty()) 
		{
			resource.put(attributeName, elementList);
		}
	}

    /**
     * To evaluate reference element 
	 * @param resource
	 * @param xmlResponseDocument
	 * @param attributeName
	 */
	private void evaluateReferenceElement(Resource resource, Document xmlResponseDocument, String attributeName) 
	{
		// Every reference element in the pso is scanned. Only those whose typeOfReference equals
		// attributeName count, and each contributes its first toPsoID child.
		NodeList nodeList = CernerUtil.getNodeList(xmlResponseDocument, xpath, "reference",
				"//*[local-name()=\"{0}\"]");
		List<String> referenceElementList = new ArrayList<>();
		for (int i = 0; i < nodeList.getLength(); i++) 
		{
			NamedNodeMap attributes = nodeList.item(i).getAttributes();
			String val=(attributes != null && attributes.getNamedItem("typeOfReference") !=null)
					?attributes.getNamedItem("typeOfReference").getTextContent():null;
			if (!Util.isEmpty(val) && val.equals(attributeName)) 
			{
				NodeList nodeChildRefList = nodeList.item(i).getChildNodes();
				for(int j =0;j<nodeChildRefList.getLength();j++) 
				{
					String localName=nodeChildRefList.item(j).getLocalName();
					if (!Util.isEmpty(localName) && localName.equals("toPsoID")) 
					{
						String id=nodeChildRefList.item(j).getAttributes().getNamedItem("ID").getTextContent();
						String value = CernerUtil.fetchDisplayValue(attributeName, id, refDataMap,attributeName);
						if(Util.isEmpty(val)) 
						{
						referenceElementList.add(id);
						break;
					    }
						if(attributeName.equals("organization")) 
						{
							// Organization entries read "display (id)", personnelGroup entries use
							// the display value only, and all other types keep the raw id.
							referenceElementList.add(value+" ("+id+")");
							break;
						} 
						if(attributeName.equals("personnelGroup")) 
						{
							referenceElementList.add(value);
							break;
						} 
						else 
						{
							referenceElementList.add(id);
							break;
						}
					}
				}
			}
		}

		if (!referenceElementList.isEmpty()) {
			resource.put(attributeName, referenceElementList);
		}
		
		
	}

    /**
     * To extract Personal Name related attributes
	 * @param resource
	 * @param xmlResponseDocument
	 * @param schemaAttributes
	 */
	private void evaluatePersonnelNameAttributes(Resource resource, Document xmlResponseDocument,
			Set<String> schemaAttributes) {
		NodeList nodes = CernerUtil.getNodeList(xmlResponseDocument, xpath,
				"personnelName", "//*[local-name()=\"{0}\"]");
		// Only the first personnelName is read. If it is absent, item(0) is null and the pso is
		// skipped. Text children have a null local name, which the schema set never contains.
		NodeList childNodes = nodes.item(0).getChildNodes();

		for (int i = 0; i < childNodes.getLength(); i++) {
			String subAttributeName = childNodes.item(i).getLocalName();
			String value = childNodes.item(i).getTextContent();
			if (schemaAttributes.contains(subAttributeName)) {
				resource.put(subAttributeName, value);
			}
		}
		
	}
	
	
	/**
	 * To construct reference data
	 * @throws CloneNotSupportedException
	 */
	private void constructReferenceData() throws CloneNotSupportedException
	{
		
			String targetID = connectorConfig.getString("targetID");
			String url = connectorConfig.getString("url");
			List<String> schemaAttrs =  getSchemaAttributesByObjectType("account");
			String retrieveRefDataRequest = new RetrieveReferenceDataRequest(targetID,schemaAttrs).toXML();
			Document xmlResponseDocument;		
			String referenceDataResponse=CernerUtil.processXmlQueryAndFetchResponse(retrieveRefDataRequest, "", "Get Object",url);		
			xmlResponseDocument = CernerUtil.getDocument(referenceDataResponse);
			NodeList nodes=CernerUtil.getNodeList(xmlResponseDocument, xpath, "refData", "//*[local-name()=\"{0}\"]");
			for (int i=0;i < nodes.getLength();i++) 
			{
				Element element = (Element) nodes.item(i);
				// Data types are stored trimmed and lowercased.
				String keyName=element.getElementsByTagName("dataType").item(0).getTextContent().trim().toLowerCase();
				Map<String, String> refData = new HashMap<>();
				NodeList valueList=element.getElementsByTagName("value");
				Map<String, String> inverseRefData = new HashMap<>();
				for(int j=0;j<valueList.getLength();j++) 
				{
					String id=valueList.item(j).getAttributes().getNamedItem("ID").getTextContent();
					String displayValue=valueList.item(j).getAttributes().getNamedItem("display").getTextContent();
					// A repeated ID keeps its last display value. A repeated display keeps its
					// last ID in the inverse map.
					refData.put(id, displayValue);
					inverseRefData.put(displayValue, id);
				}
				refDataMap.put(keyName, refData);
				inverseRefDataMap.put(keyName, inverseRefData);
			}		
	}	
	
	/**
	 * To get Inverse reference data map
	 * @return inverseRefDataMap
	 */
	public Map<String, Map<String, String>>getInverseRefDataMap()
	{
		// The live map is returned, so callers see and can change the parser's own data.
		return inverseRefDataMap;
		
	}
	/**
	 * To get XPath
	 * @return xpath
	 */
	public XPath getXpath() 
	{
		return xpath;
	}
	/**
	 * To get relationship element's Id 
	 * @param nodes
	 * @param index position of the relationship element in nodes
	 * @return Id
	 */
	private static String retrieveRelationshipElementId(NodeList nodes, int index) 
	{
		final Element element = (Element) nodes.item(index).getParentNode().getParentNode();
		final String prefix = element.getPrefix();
		final NodeList listNode = element.getElementsByTagName(prefix+":"+"toPsoID");
		return  listNode.item(0).getAttributes().getNamedItem("ID").getTextContent().trim();
	}
	
	/**
	 * To get content Id map
	 * @return contentIdMap
	 */
	public Map<String, String> getContentIdMap()
	{
		// The live map is returned. It keeps growing as further psos are parsed.
		return contentIdMap;
		
	}
}
