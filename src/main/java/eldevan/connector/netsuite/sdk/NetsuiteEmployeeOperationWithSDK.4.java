package eldevan.connector.netsuite.sdk;

import connector.common.Util;
import connector.common.XmlUtil;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.SdkUtils;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.auth.impl.NoAuthentication;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import connector.sdk.webservices.resource.Resource;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import eldevan.ConnectorException;
import eldevan.LoggerUtil;
import eldevan.ObjectNotFoundException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class NetsuiteEmployeeOperationWithSDK {

	private static ConnectorLogger log;

	private NetsuiteConnectorWithSDK netSuiteSDKConn;
	private int totalPages;
	private String suiteQLBaseURL;
	private Map<String, String> namespaceMappings;

	private boolean isMoreAccToFetch;

	/* Resource attribute names and JSON paths used when mapping responses. */
	private static final String GROUPS = "Groups";
	private static final String ROLE_NAME = "RoleName";
	private static final String NS_RETURN_COUNT = "count";
	private static final String NS_RETURN_HASMORE = "hasMore";
	private static final String NS_ROLELIST = "$.items[*]";
	private static final String NS_RETURN_ROOT = "$";


	/**
	 * Method to get data of single employee Using EmailID.
	 * 
	 * @param employeeID email id of the employee to search for
	 * @return account map of the employee
	 * @throws ObjectNotFoundException
	 *             No employee with given EmailID exists on Server.
	 * @throws ConnectorException
	 *             More than one employee with given EmailID exists on Server.
	 */
	public Map<String, Object> fetchEmpUsingEmail(String employeeID) {
		// Exactly one match is required: none raises ObjectNotFoundException, and two or more
		// raise ConnectorException.
		Map<String, Map<String, Object>> roEmployee;
		EndpointConfig tcEndpoint = createSearchEndpointConfig(employeeID, netSuiteSDKConn.getOperationType());
		List<Resource> resourcesFromSoap = executeEndPoint(tcEndpoint, "fetchEmpUsingEmail(search)");
		if (Util.isEmpty(resourcesFromSoap)) {
			throw new ObjectNotFoundException("user " + employeeID + " not found on server");
		} else {
			if (resourcesFromSoap.size() > 1) {
				log.debug(() -> {
					return "There are more than one user with same email id";
				});
				throw new ConnectorException("There are more than one user with same email id");
			}
			roEmployee = createROMap(resourcesFromSoap, tcEndpoint, 0, false);
		}
		Map<String, Object> acct = roEmployee.values().stream().findFirst().get();
		return acct;

	}

	/**
	 * The raw response is parsed once so records can be read by XPath. They are then merged into
	 * the connector's shared account or group map, and paging state is updated for aggregation
	 * runs.
	 */
	private Map<String, Map<String, Object>> createROMap(List<Resource> resourcesFromSoap, EndpointConfig tcEndpoint,
			int iteratePage, boolean isGroup) {
		HttpResponseWrapper httpRawResponse = tcEndpoint.getRawResponse();
		Document doc;
		Map<String, Map<String, Object>> acctMap = netSuiteSDKConn.getAccountsMap();
		Map<String, Map<String, Object>> groupMap = netSuiteSDKConn.getGroupsMap();
		String rawResp = httpRawResponse.getResponse();
		try {
			doc = XmlUtil.getDocument(rawResp, true);
			int size = resourcesFromSoap.size();
			// This must run before the map building below, because the XPath lookups there and in
			// fetchCustomAttribute resolve prefixes through namespaceMappings.
			namespaceMappings = SdkUtils.extractNamespaces(rawResp);
			if (netSuiteSDKConn.getOperationType().equals("Account Aggregation")
					|| netSuiteSDKConn.getOperationType().equals("Group Aggregation")) {
				setSearchStatusOfRecords(doc);
			}
			if (!isGroup) {
				acctMap = getAccountMapWithInternalID(doc, resourcesFromSoap);

			} else {
				groupMap = getGroupMap(resourcesFromSoap);
			}

			if (netSuiteSDKConn.getOperationType().equals("Account Aggregation")
					|| netSuiteSDKConn.getOperationType().equals("Group Aggregation")) {

				// With totalPages 3, a call for page 3 clears isMoreAccToFetch, while a call for
				// page 1 only logs " current page is 2". The increment changes this method's
				// argument, not the caller's counter.
				if (iteratePage >= totalPages) {
					log.warn(() -> {
						return " Iteration completed successfully. setting isMoreAccToFetch flag to false";
					});
					isMoreAccToFetch = false;
				} else {
					iteratePage++;
					String currentPageString = " current page is " + iteratePage;
					log.debug(() -> {
						return currentPageString;
					});
				}
			}
		} catch (SAXException | IOException | ParserConfigurationException e) {
			throw new ConnectorException(e);
		}
		return isGroup ? groupMap : acctMap;
	}
	
	/**
	 * Role names are looked up with one SuiteQL query. The result is keyed by role id, and each
	 * value holds GroupInternalID and GroupName. An empty response gives an empty map.
	 */
	private Map<String, Map<String, Object>> createROMapForREST(List<String> roleIds) {
		String methodNameToLog = null;
		List<Map<String, String>> restRoleIdAndNameList = Collections.EMPTY_LIST;
		Map<String, Map<String, Object>> roMap = null;
		try {
			roMap = new HashMap<>();
			methodNameToLog = "createROMapForREST";
			EndpointConfig endpointRoleNames = createRestEndpointConfigForRoleNames(netSuiteSDKConn.getOperationType(), roleIds);
			List<Resource> resourceList = executeEndPoint(endpointRoleNames, methodNameToLog);

			if(!Util.isEmpty(resourceList)) {
				Resource resourceName = resourceList.get(0);
				restRoleIdAndNameList = (List<Map<String, String>>) resourceName.get("items");

				Map<String, String> roleIdAndNameMap = new HashMap<>();

				if (!Util.isEmpty(restRoleIdAndNameList)) {
					for (Map<String, String> roleRecord : restRoleIdAndNameList) {
						String id = Util.otos(roleRecord.get("id"));
						String name = Util.otos(roleRecord.get("name"));

						// A repeated id keeps the last name seen.
						roleIdAndNameMap.put(id, name);
					}

					for (Map.Entry<String, String> entry : roleIdAndNameMap.entrySet()) {
						Map<String, Object> grps = new HashMap<>();
						grps.put("GroupInternalID", entry.getKey());
						grps.put("GroupName", entry.getValue());
						roMap.put(entry.getKey(), grps);
					}
				}
			}
			
		} catch (Exception e) {
			throw new ConnectorException(e);
		}

		return roMap;
	}
	
	private EndpointConfig createRestEndpointConfigForRoleNames(String endPointName,
			List<String> roleIds) {
		StringBuilder body = new StringBuilder();
		// For ids ["3","7"] the query reads "select id,name from role where id in (3,7)". The ids
		// are joined as they are, without quoting.
		body.append("{\n" + "\"q\" : \"select id,name from role where id in (" + String.join(",", roleIds) + ")\"\n}");

		Map<String, String> headers = createHeaderForRest();

		// Count, hasMore and items are read from the JSON root. items becomes the list of role
		// rows read in createROMapForREST.
		Map<String, String> attMapping = new HashMap<String, String>();
		attMapping.put("Count", NS_RETURN_COUNT);
		attMapping.put("hasMore", NS_RETURN_HASMORE);
		attMapping.put("items", NS_ROLELIST);

		EndpointConfig endpoint = new EndpointConfigBuilder(endPointName.toString(), endPointName)
				.httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST).url(suiteQLBaseURL).headers(headers).body(body.toString())
				.authenticationProvider(new NoAuthentication())
				.attributeMapping(attMapping).rootPath(NS_RETURN_ROOT)
				.build();
		return endpoint;
	}
	
	/**
	 * Common method for populating corresponding group maps.
	 *
	 */
	private Map<String, Map<String, Object>> getGroupMap(List<Resource> resourcesFromSoap) {

		// Each populateGroupMap call returns the connector's shared groups map, so the last result
		// already holds every resource's roles. An empty list returns null.
		Map<String, Map<String, Object>> groupMap = null;

		for (Resource resource : resourcesFromSoap) {
			groupMap = populateGroupMap(resource);
		}

		return groupMap;
	}

	private Map<String, Map<String, Object>> populateGroupMap(Resource resourcesFromSoap) {
		List<String> roleIdList = new ArrayList<>();
		List<String> roleNameList = new ArrayList<>();
		roleIdList = Util.otol(resourcesFromSoap.get(GROUPS));
		roleNameList = Util.otol(resourcesFromSoap.get(ROLE_NAME));
		return generateGroupMap(roleNameList, roleIdList);
	}

	/**
	 * roleNameList and roleIdList are parallel, so the name at index i belongs to the id at index
	 * i. Roles already in the connector's role list are skipped, so a role seen on an earlier page
	 * is added only once.
	 */
	private Map<String, Map<String, Object>> generateGroupMap(List<String> roleNameList, List<String> roleIdList) {
		Map<String, Map<String, Object>> groupMap = netSuiteSDKConn.getGroupsMap();
		if (!Util.isEmpty(roleNameList) && !Util.isEmpty(roleIdList)) {
			for (int i = 0; i < roleIdList.size(); i++) {
				String roleId = roleIdList.get(i);
				if (!netSuiteSDKConn.getRoleList().contains(roleId)) {
					Map<String, Object> grps = new HashMap<>();
					grps.put("GroupName", roleNameList.get(i));
					grps.put("GroupInternalID", roleId);
					groupMap.put(roleIdList.get(i), grps);
					LoggerUtil.setNativeIdentity(roleId);
					netSuiteSDKConn.setRoleList(roleId);
				}
			}
		}
		return groupMap;
	}

	/**
	 * Builds an account map for each record of the search result, keyed by the
	 * record's internalId.
	 * 
	 * @param doc document from raw XML
	 * @param resourcesFromSoap resources parsed from the response
	 * @return map of account maps keyed by internalId
	 */
	private Map<String, Map<String, Object>> getAccountMapWithInternalID(Document doc,
			List<Resource> resourcesFromSoap) {
		Element eElement;
		Map acct = null;
		Map<String, Map<String, Object>> acctMap = netSuiteSDKConn.getAccountsMap(); // for retrieved accounts info is
																					// getting stored

		String expression = "//*[local-name()='recordList']/*[local-name()='record']";
		try {
			NodeList nodes = (NodeList) XmlUtil.evaluateXpath(doc, expression, namespaceMappings,
					XPathConstants.NODESET);
			for (int j = 0; j < nodes.getLength(); j++) {
				Node node = nodes.item(j);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					eElement = (Element) node;
					String interanalId = eElement.getAttribute("internalId");
					// The j-th XML record is paired with the j-th parsed resource, so both lists
					// must hold the records in the same order.
					acct = populateAccountMap(resourcesFromSoap.get(j), doc, interanalId);
					acct.put("InternalID", interanalId);
					// New records go into the connector's shared accounts map, and a repeated
					// internalId replaces the earlier entry.
					if (acctMap == null) {
						acctMap = new HashMap<String, Map<String, Object>>();
					}
					acctMap.put(interanalId, acct);

				}
			}
		} catch (XPathExpressionException | SAXException | IOException | ParserConfigurationException | ParseException e) {
			throw new ConnectorException(e);
		}
		return acctMap;
	}

	/**
	 * Reads searchId, and totalPages while it is not yet known, from the search
	 * result.
	 *
	 */
	private void setSearchStatusOfRecords(Document doc) {
		String expressionFortotalPages = "//*[local-name() = 'searchResult']/*[local-name()='totalPages']";
		String expressionForSerachId = "//*[local-name() = 'searchResult']/*[local-name()='searchId']";
		Map<String, String> expressionMap = new HashMap();
		expressionMap.put("searchId", expressionForSerachId);
		// totalPages is read only while it is still 0, so the value from the first page is kept
		// for the rest of the run.
		if (totalPages == 0) {
			expressionMap.put("totalPages", expressionFortotalPages);
		}
		try {
			getElementData(doc, expressionMap);
		} catch (XPathExpressionException | SAXException | IOException | ParserConfigurationException e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Fetching custom attribute values of each account. Updating value of account
	 * map with the same.
	 * 
	 * @param doc document from raw XML
	 * @param acct account map
	 * @param navtiveIdentity internalId of the account record
	 */
	private void fetchCustomAttribute(Document doc, Map<String, Object> acct, String navtiveIdentity) {
		try {
			// This selects the customFieldList of the record whose internalId attribute equals
			// navtiveIdentity.
			String expressionCustomList = "//*[local-name()='record'][@internalId=" + navtiveIdentity
					+ "]/*[local-name()='customFieldList']";

			NodeList nodesWithCustom = (NodeList) XmlUtil.evaluateXpath(doc, expressionCustomList, namespaceMappings,
					XPathConstants.NODESET);

			for (int i = 0; i < nodesWithCustom.getLength(); i++) {
				Node nNode = nodesWithCustom.item(i);
				NodeList childeNodeList = nNode.getChildNodes();

				for (int j = 0; j < childeNodeList.getLength(); j++) {
					Node childNode = childeNodeList.item(j);
					if (childNode.getNodeType() == Node.ELEMENT_NODE) {
						Element eElement = (Element) childNode;
						String customInternalId = eElement.getAttribute("internalId");
						// A field is copied only when its internalId maps to a name through the
						// server custom entry map and that name is in the custom attribute list.
						// That name becomes the account key.
						if (netSuiteSDKConn.getServerCustEntMap() != null
								&& netSuiteSDKConn.getServerCustEntMap().get(customInternalId) != null
								&& netSuiteSDKConn.getIiqCustomAttributeList().contains(
										netSuiteSDKConn.getServerCustEntMap().get(customInternalId))) {

							String lableValue = (String) netSuiteSDKConn.getServerCustEntMap().get(customInternalId);
							String typevalue = eElement.getAttribute("xsi:type");
							String userCustomValue = eElement.getTextContent();

							// This drops the namespace prefix, so "ns:StringCustomFieldRef"
							// becomes "StringCustomFieldRef". Without a colon, indexOf gives -1
							// and the whole value is kept.
							String type = typevalue.substring(typevalue.indexOf(':') + 1);

							if ("BooleanCustomFieldRef".equals(type)) {
								// Any text other than "true", ignoring case, yields false.
								boolean val = Boolean.parseBoolean(userCustomValue);
								acct.put(lableValue, val);
							} else if ("StringCustomFieldRef".equals(type)) {
								acct.put(lableValue, userCustomValue);
							} else if ("DateCustomFieldRef".equals(type)) {
								acct.put(lableValue, getFormatedDate(userCustomValue));
							} else {
								// Other custom field types are left out of the account and only
								// logged.
								log.debug(() -> {
									String message = "Ignoring type" + type + " ==> " + navtiveIdentity
											+ " isValue " + userCustomValue;
									return message;
								});
							}

						}
					}

				}
			}
		} catch (XPathExpressionException | SAXException | IOException | ParserConfigurationException | ParseException e) {
			throw new ConnectorException(e);
		}

	}

}
