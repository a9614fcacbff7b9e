package eldevan.connector;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.connector.gsuite.common.GSuiteConstants;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class GoogleAppsDirect extends AbstractConnector{
	private String _domainName;
	private boolean _isMultiValueAttr;
	private HttpURLConnection _urlConnection;
	private BufferedReader _bufferedReader;
	private String _separator;
	
	private static ConnectorLogger _logger;
	
	/**
	 * Creates a list of user delegates for the user specified in delegatorEmail
	 * using ServiceAccount credentials
	 * 
	 * @param delegatorEmail
	 *            {@code String} email address of person whose delegates are
	 *            being queried .
	 * @return list of delegates for the user specified in delegatorEmail
	 */
	private List getUserDelegatesWithServiceAccount(String delegatorEmail) {
		List emailList = new ArrayList();;
		StringBuffer urlBuffer = new StringBuffer("");
		
		try {
			urlBuffer.append("https://www.googleapis.com/gmail/v1/users/");
			urlBuffer.append(delegatorEmail);
			urlBuffer.append("/settings/delegates");
			
			 processReadRequestUserDelegate(urlBuffer.toString(),delegatorEmail);
			
			StringBuffer paramBuffer = new StringBuffer();
			String inputLine = "";
			// Reading stops at the end of the stream or at the first empty line. The collected
			// lines are joined without separators.
			while (Util.isNotNullOrEmpty(inputLine = _bufferedReader.readLine())) {
				paramBuffer.append(inputLine);
			}
			_bufferedReader.close();
			String emailID = "";
			String status = "";
			// The body is URL-decoded before JSON parsing.
			String responseJson = URLDecoder.decode(paramBuffer.toString(), "UTF-8");

			Map delgeates = JsonUtil.toMap(responseJson);
			List delgeatesList = (List) delgeates.get("delegates");
			for (Iterator iterator = delgeatesList.iterator(); iterator.hasNext();) {
				Map map = (Map) iterator.next();
				for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) map.entrySet()) {
					if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("delegateEmail")) {
						emailID = entry.getValue();
					} else if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("verificationStatus")) {
						status = entry.getValue();
					}
					// A delegate is recorded once both its email and status have been seen, in
					// either order. Both are then cleared for the next pair.
					if (Util.isNotNullOrEmpty(emailID) && Util.isNotNullOrEmpty(status)) {
						emailList.add(emailID + " (" + status + ")");
						emailID = "";
						status = "";
					}
				}
			}
		}catch(Exception e){
			_logger.warn(() -> "Failed to get user delegates with ServiceAccount credentials: "+e.getMessage()+" for user - "+delegatorEmail);
		}
		return emailList;
	}
		
	/**
	 * Creates a list of user delegates for the user specified in delegatorEmail
	 * using OAuth Client Credentials
	 * 
	 * @param delegatorEmail
	 *            {@code String} email address of person whose delegates are
	 *            being queried .
	 * @return list of delegates for the user specified in delegatorEmail
	 */
	private List getUserDelegatesWithClientCredentials(String delegatorEmail) {
		List emailList = new ArrayList();;
		StringBuffer urlBuffer = new StringBuffer("");
		
		try {
			//Call Read operation for Google Apps
			String [] name = delegatorEmail.split("@");
			urlBuffer.append("https://apps-apis.google.com/a/feeds/emailsettings/2.0/");
			if (Util.isNotNullOrEmpty(_domainName)){
				urlBuffer.append(_domainName);
			}
			else if (name != null && name.length > 1){
				urlBuffer.append(name[1]);
			}
			urlBuffer.append("/" + name[0]);
			urlBuffer.append("/delegation");
			
			processReadRequest(urlBuffer.toString(),true);
			
			StringBuffer paramBuffer = new StringBuffer();
			String inputLine = "";
			while (Util.isNotNullOrEmpty(inputLine = _bufferedReader.readLine())) {
				paramBuffer.append(inputLine);
			}
			_bufferedReader.close();
			String responseXML = URLDecoder.decode(paramBuffer.toString(), "UTF-8");
			
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// Reject DOCTYPE declarations to prevent external entity resolution
			docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			InputSource sourceStream = new InputSource();
			sourceStream.setCharacterStream(new StringReader(responseXML));
			Document doc = docBuilder.parse(sourceStream);
			NodeList entryNode = doc.getElementsByTagName("feed");
			// Only the first feed element is read, and its entries are taken from there.
			Element element = (Element)entryNode.item(0);
			entryNode = element.getElementsByTagName("entry");
			String emailID = "";
			String status = "";
			for (int j = 0 ; j < entryNode.getLength(); j++){
				element = (Element)entryNode.item(j);
				NodeList nodeList = element.getElementsByTagName("apps:property");
				Element nodeValue = null;
				emailID = ""; status = "";
				for (int i = 0; i < nodeList.getLength(); i++){
					nodeValue = (Element)nodeList.item(i);
					if (nodeValue != null){
						Attr nodeAttr = nodeValue.getAttributeNode("name");
						if (nodeAttr.getValue().equalsIgnoreCase("address")){
							nodeAttr = nodeValue.getAttributeNode("value");
							emailID = nodeAttr.getValue();
						}
						if (nodeAttr.getValue().equalsIgnoreCase("status")){
							nodeAttr = nodeValue.getAttributeNode("value");
							status = nodeAttr.getValue();
						}
					}
				}
				// One result is added per entry element, formatted as "email (status)". Fields not
				// found stay empty.
				emailList.add(emailID + " (" + status + ")");
			}
		}catch(Exception e){
			_logger.warn(() -> "Failed to get user delegates with Client Credentials: "+e.getMessage()+" for user - "+delegatorEmail);
		}
		return emailList;
	}
	
	/*
	 * Arguments: delegatorEmail (String) - The primary email address of the
	 * user whose delegates need to be retrieved.
	 * 
	 * The logic is to determine the grant type for accessing Google Apps Data.
	 * If the grant type is service account the getUserDelegatesWithServiceAccount()
	 * is called to get the user delegation data. If the grant type is ClientCredentials
	 * the getUserDelegatesWithClientCredentials is called.
	 */
	List getUserDelegates(String delegatorEmail){
		List delegatorList = new ArrayList();
		final String type = this.getConfig().getString("grantType");
		_logger.debug(() -> "getUserDelegates: Grant Type for access token = " + type);
		// An empty or missing grantType falls back to CLIENT_CREDENTIALS. A name that is not an
		// enum constant makes valueOf throw before the switch, so the default branch only sees
		// other constants.
		GSuiteConstants.GrantType grantType = Util.isNotNullOrEmpty(type) ? GSuiteConstants.GrantType.valueOf(type) : GSuiteConstants.GrantType.CLIENT_CREDENTIALS;
		switch (grantType) {
		case SERVICEACCOUNT:
			delegatorList = getUserDelegatesWithServiceAccount(delegatorEmail);
			break;
		case CLIENT_CREDENTIALS:
			delegatorList = getUserDelegatesWithClientCredentials(delegatorEmail);
			break;
		default:
			_logger.error(() -> "Unable to get User Delegates for user: " + delegatorEmail + ". Reason:Invalid Grant Type");
			throw new ConnectorException("Unable to get User Delegates for user: " + delegatorEmail + ". Reason:Invalid Grant Type");
		}
		return delegatorList;	
	}
	
	/*
	 * Arguments: customSchemaMap (Map<String,Object>) - This map is to hold the
	 * name of custom schema attributes and their corresponding values in a
	 * Map. customSchemaOpMap holds the operation (set, add or remove) to apply
	 * to each of those attributes in the corresponding user's custom schema.
	 * 
	 * The logic is to call google apps api to update the corresponding custom
	 * schema attributes for the user that matches with passed email.
	 */
	void updateCustomSchemaAttribute(String email, Map<String,Object>customSchemaMap, Object customSchemaObject, Map<String,Item.Operation> customSchemaOpMap) throws IOException, ParserConfigurationException, SAXException {
		StringBuffer urlBuffer = new StringBuffer("");
		boolean checkCode;
		String keyCopy;
		StringBuffer paramBuffer = null;
		
		Set customSchemaSet = customSchemaMap.keySet();
		Iterator customschemaItr = customSchemaSet.iterator();
		Map customschemaObj = new HashMap();
		Map schemaObj = new HashMap();
		
		Object value = null;
		int type = 0;
		Item.Operation op = null;
		
		urlBuffer = new StringBuffer("");
		urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/");
		urlBuffer.append(email);
		while (customschemaItr.hasNext()){
			String key = (String) customschemaItr.next();
			type = 0;
			keyCopy = key;
			// This is instance state, so it is reset before each key is processed.
			_isMultiValueAttr = false;
			paramBuffer = new StringBuffer("");
			customschemaObj.clear();
			schemaObj.clear();
			
			// Values are expected to be either a List or a String. Any other type fails the cast.
			if (customSchemaMap.get(key) instanceof List){
				value = (List)customSchemaMap.get(key);
			}else{
				value = (String) customSchemaMap.get(key);
			}
			
			// The key must hold at least three parts split by _separator, with the schema second
			// and the attribute third. For example, with separator "." the key "custom.Emp.id"
			// gives schema "Emp" and attribute "id". Any extra parts are ignored.
			String [] val = key.replace(_separator, ";").split(";");
			String attribute = val[2];
			String schema = val[1];
			Object existingValue = null;
			
			op = customSchemaOpMap.get(keyCopy);
			// Any operation other than Add or Remove, including Set, is treated as set (type 0).
			if (op.equals(Item.Operation.Add)){
				type = 1;
			}else if (op.equals(Item.Operation.Remove)){
				type = 2;
			}
			
			switch (type) {
			case 0:
				_logger.debug(() -> "Set Custom schema for email - "+email);
				existingValue = addRemoveCustomschema(email, customSchemaObject, keyCopy, value,0);//set
				break;
			case 1:
				_logger.debug(() -> "Add Custom schema "+key+" for email - "+email);
				existingValue = addRemoveCustomschema(email, customSchemaObject, keyCopy, value,1);//add
				break;
			case 2:
				_logger.debug(() -> "Remove Custom schema "+key+" for email - "+email);
				existingValue = addRemoveCustomschema(email, customSchemaObject, keyCopy, value,2);//remove
				break;
			default:
				break;
			}
			// Each key sends its own PUT whose body carries only that one schema and attribute,
			// e.g. {"customSchemas":{"Emp":{"id":<value>}}}. The value is whatever
			// addRemoveCustomschema returned for the chosen operation.
			Map object = new HashMap();
			object.put(attribute, existingValue);
			schemaObj.put(schema, object);
			customschemaObj.put("customSchemas", schemaObj);
			
			paramBuffer = new StringBuffer("");
			paramBuffer.append(JsonUtil.toJson(customschemaObj));
			
			int responseCode = processUpdateRequest(urlBuffer.toString(),false,"PUT",paramBuffer,false);
			
			// Add succeeds only on 200. Set and remove also accept 204, and 204 on a remove is
			// logged as a warning instead of failing.
			checkCode = type == 1? responseCode == HttpURLConnection.HTTP_OK : responseCode == HttpURLConnection.HTTP_OK
					|| responseCode == HttpURLConnection.HTTP_NO_CONTENT;
			if (responseCode == HttpURLConnection.HTTP_NO_CONTENT && type == 2){
				_logger.warn(() -> "HTTP_NO_CONTENT while updating customschema for  email - "+email);
			}
			if (!checkCode) {
				String responseMessage = _urlConnection.getResponseMessage();
				_logger.error(() -> "In updateCustomSchemaAttribute - HTTP not ended OK. Response Code - "+responseCode+" Error - "+responseMessage);
				throw new ConnectorException("HTTP not ended OK. Response Code - " + responseCode + " Error - "
						+ _urlConnection.getResponseMessage());
			}
		}
	}
}
