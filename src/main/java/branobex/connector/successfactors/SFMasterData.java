/*
 * Builds, for each CodeNameEnum value, a map from a SuccessFactors code to a display label, either
 * by calling OData endpoints through SuccessFactorsRestApi or by taking a map already stored as an
 * Application attribute. fetchSFMasterData walks every enum value through populateSFCodeValues,
 * which picks the URL template and the code and label fields for that value. It then calls
 * generateReferanceData, which follows paged responses and hands each page to one of the two
 * parseResponse overloads. The parsers write the instance field _next, which the paging loop
 * reads, so calls on one instance must not overlap.
 */
package branobex.connector.successfactors;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.connector.successfactors.odata.SuccessFactorsRestApi;
import branobex.object.Application;

public class SFMasterData {
	
	private static ConnectorLogger log;
	/**
	 * JSON field names read from the OData result rows and from their expanded picklistLabels
	 * entries.
	 */
	private static final String NAME_DEFAULT_VALUE ="name_defaultValue";
	private static final String EXTERNAL_CODE ="externalCode";
	private static final String NAME ="name";
	private static final String EXTERNAL_NAME_DEFAULT_VALUE = "externalName_defaultValue";
	private static final String CODE = "code";
	private static final String ID = "id";
	private static final String PICKLIST_LABELS = "picklistLabels";
	private static final String LABEL = "label";
	private static final String LOCALE = "locale";
	/**
	 * URL of the next result page, taken from the response's "__next" field by either
	 * parseResponse overload; null tells generateReferanceData's loop that the last page was read.
	 */
	public String _next;
	/**
	 * When true, every case that has a stored attribute fallback fetches from the API anyway;
	 * GENDER still uses the stored map or the defaults, since its branch never checks this flag.
	 */
	private boolean isAggregateOperation ;
	
	public void setAggregateOperation(boolean isAggregateOperation) {
		this.isAggregateOperation = isAggregateOperation;
	}

	/**
	 * Supplies stored code maps, the gender map and the picklistConfigMap overrides, all looked up
	 * by attribute name.
	 */
	private Application app;
	/*
	 	Department - fetching externalCode and name_defaultValue value from FODepartment API 
		Country - fetching code and externalName_defaultValue value from Country API 
		BusinessUnit - fetching externalCode and name_defaultValue value from FOBusinessUnit API 
		Division - fetching externalCode and name_defaultValue value from FODivision API 
		cost center - fetching externalCode and name_defaultValue value from FOCostCenter API 
		company - fetching externalCode and name_defaultValue value  from  FOCompany API
		location -  fetching externalCode and name value from FOLocation API 
		employee class - EmployeeClass picklist is been fetched 
		Business Phone- Phone type picklist is been fetched
		Gender - values for codes M,F and O from the genderKeyValueMap attribute or the defaults
		Employee Status - Employee Status type picklist is been fetched
		global_assignment_type - Assignment type picklist is been fetched
	 */
	
	private static final String URL_DEPARTMENT = "%sFODepartment?$format=json&$select=externalCode,name_defaultValue";
	/**
	 * Each template's %s is filled with the base OData URL from get_restOdataUrl, and $select
	 * limits each row to the code and label fields that the flat parser reads.
	 */
	private static final String URL_COUNTRY = "%sCountry?$format=json&$select=externalName_defaultValue,code";
	private static final String URL_DIVISION = "%sFODivision?$format=json&$select=externalCode,name_defaultValue";
	private static final String URL_BUSINESS_UNIT = "%sFOBusinessUnit?$format=json&$select=externalCode,name_defaultValue";
	private static final String URL_COMPANY = "%sFOCompany?$format=json&$select=externalCode,name_defaultValue";
	private static final String URL_COST_CENTER = "%sFOCostCenter?$format=json&$select=externalCode,name_defaultValue";
	private static final String URL_LOCATION = "%sFOLocation?$format=json&$select=externalCode,name";
 	private static final String URL_COMMON = "/picklistOptions?$format=json&$expand=picklistLabels&$select=externalCode,picklistLabels/label,picklistLabels/locale";
	private static final String URL_PREFIX = "%sPicklist('";
	/**
	 * Selects picklistLabels/id rather than externalCode, which is why ASSIGNMENT_TYPE passes ID
	 * as its code key and takes each code from the label entry.
	 */
	private static final String URL_ASSIGNMENT_TYPE = "%sPicklist('global_assignment_type')/picklistOptions?$format=json&$expand=picklistLabels&$select=picklistLabels/id,picklistLabels/label,picklistLabels/locale";
	private static final String URL_PHONE_NUMBER_TYPE = "%sPicklist('ecPhoneType')/picklistOptions?$format=json&$expand=picklistLabels&$select=externalCode,picklistLabels/label,picklistLabels/locale";
	/**
	 * Attribute whose map, when present, replaces the default gender map.
	 */
	private static final String APPKEY_GENDER = "genderKeyValueMap";
	
	/**
	 * Default gender labels, returned as the same shared map object whenever the genderKeyValueMap
	 * attribute is absent.
	 */
	private static final Map<String, String>GENDER_KV_MAP = new HashMap<>();
	
	/**
	 * Config key to picklist URL template; it lives on the instance, so overrides written by
	 * updatePicklistConfMap stay in place for later calls on the same object.
	 */
	private Map<String , String> PICKLIST_CONF_MAP;

	
	static {
		log  = ConnectorLogger.getLogger(SFMasterData.class);
		GENDER_KV_MAP.put("M", "Male");
		GENDER_KV_MAP.put("F", "Female");
		GENDER_KV_MAP.put("O", "Others");
	}
	
	/**
	 * Starts with aggregate mode off and the three default picklist templates, which
	 * updatePicklistConfMap may later replace.
	 */
	public SFMasterData(Application app){
		isAggregateOperation = false;
		PICKLIST_CONF_MAP = new HashMap<>();
        PICKLIST_CONF_MAP.put("employeeClassPickList", "%sPicklist('EMPLOYEECLASS')/picklistOptions?$format=json&$expand=picklistLabels&$select=externalCode,picklistLabels/label,picklistLabels/locale");
        PICKLIST_CONF_MAP.put("employeeTypePicklist", "%sPicklist('employee-type')/picklistOptions?$format=json&$expand=picklistLabels&$select=externalCode,picklistLabels/label,picklistLabels/locale");
        PICKLIST_CONF_MAP.put("employeeStatusPickList", "%sPicklist('employee-status')/picklistOptions?$format=json&$expand=picklistLabels&$select=externalCode,picklistLabels/label,picklistLabels/locale");
		this.app =app;
	}
	
	
	/**
	 * Returns one entry per enum value whose lookup gave a non-null map; a value whose switch
	 * branch sets nothing, or whose stored attribute is null, has no key in the result.
	 */
	public Map<CodeNameEnum, Map<String, String>> fetchSFMasterData(SuccessFactorsRestApi _restApi) throws ConnectorException {
		Map<CodeNameEnum, Map<String, String>> masterCodeValueMap = new EnumMap<>(CodeNameEnum.class);
		Map<String, String> codeValueMap = null;
		// Values are processed in enum order, and the first failure stops the loop, so no partial
		// result is returned.
		for(CodeNameEnum codeName : CodeNameEnum.values()){
			try {
				codeValueMap = populateSFCodeValues( codeName, _restApi);	
				if(codeValueMap != null) {
					masterCodeValueMap.put(codeName, codeValueMap);
				}
					
			}catch(ConnectorException ce) {
				// A ConnectorException passes through unchanged, while any other exception is
				// wrapped, which keeps the method's single checked exception type.
				throw ce;
			}
			catch(Exception e) {
				throw new ConnectorException(e.getMessage(),e);
			}
		}
		log.debug(()-> this.printMap(masterCodeValueMap));
		return masterCodeValueMap;
	}

	/**
	 * Chooses per value between a live fetch and a stored attribute map; stored maps are cast
	 * unchecked, so a wrongly typed attribute only fails later, when its entries are read.
	 */
	public Map<String , String> populateSFCodeValues(CodeNameEnum codeName , SuccessFactorsRestApi restApiClient) throws ConnectorException {
		String restClientUrl =null;

		Map<String , String> codeValueMap = null;
		restClientUrl = restApiClient.get_restOdataUrl();
		// Overrides are re-read on every call, so a changed picklistConfigMap takes effect on the
		// next lookup.
		updatePicklistConfMap();
		
		switch(codeName ) {
		
		case DEPARTMENT:
			// DEPARTMENT, COUNTRY and LOCATION have no stored fallback and are always fetched.
			codeValueMap = generateReferanceData(String.format(URL_DEPARTMENT,restClientUrl),CodeNameEnum.DEPARTMENT, EXTERNAL_CODE, NAME_DEFAULT_VALUE, restApiClient);
			break; 
		case COUNTRY:
			codeValueMap = generateReferanceData(String.format(URL_COUNTRY, restClientUrl),CodeNameEnum.COUNTRY, CODE, EXTERNAL_NAME_DEFAULT_VALUE, restApiClient);
			break;
		
		case DIVISION:
			// Fetch when aggregate mode is on or nothing is stored under the enum name; otherwise
			// the stored map is returned as is, with no request made.
			if(isAggregateOperation == true || app.getAttributeValue(CodeNameEnum.DIVISION.toString()) == null ) {
				codeValueMap = generateReferanceData(String.format(URL_DIVISION, restClientUrl),CodeNameEnum.DIVISION, EXTERNAL_CODE, NAME_DEFAULT_VALUE, restApiClient);
				
			}else {
				codeValueMap = (Map<String, String>) app.getAttributeValue(CodeNameEnum.DIVISION.toString());
			}
			break;
		
		case BUSINESS_UNIT:
			if(isAggregateOperation == true || app.getAttributeValue(CodeNameEnum.BUSINESS_UNIT.toString()) == null ) {
				codeValueMap = generateReferanceData(String.format(URL_BUSINESS_UNIT, restClientUrl),CodeNameEnum.BUSINESS_UNIT, EXTERNAL_CODE, NAME_DEFAULT_VALUE, restApiClient);
			}else {
				codeValueMap = (Map<String, String>) app.getAttributeValue(CodeNameEnum.BUSINESS_UNIT.toString());
			}
			break;
		
		case COMPANY:
			if(isAggregateOperation == true || app.getAttributeValue(CodeNameEnum.COMPANY.toString()) == null) {
				codeValueMap = generateReferanceData(String.format(URL_COMPANY,restClientUrl) , CodeNameEnum.COMPANY, EXTERNAL_CODE, NAME_DEFAULT_VALUE, restApiClient);
			}else {
				codeValueMap = (Map<String, String>) app.getAttributeValue(CodeNameEnum.COMPANY.toString());
			}
			break;
		case COST_CENTER:
			if(isAggregateOperation == true || app.getAttributeValue(CodeNameEnum.COST_CENTER.toString()) == null) {
				codeValueMap = generateReferanceData(String.format(URL_COST_CENTER,restClientUrl) ,CodeNameEnum.COST_CENTER, EXTERNAL_CODE, NAME_DEFAULT_VALUE, restApiClient);
			}else {
				codeValueMap = (Map<String, String>) app.getAttributeValue(CodeNameEnum.COST_CENTER.toString());
			}
			break;
		case LOCATION:
			codeValueMap = generateReferanceData(String.format(URL_LOCATION,restClientUrl),CodeNameEnum.LOCATION, EXTERNAL_CODE, NAME, restApiClient);
			break;
		
		case EMPLOYEE_CLASS:
			if (isAggregateOperation == true || app.getAttributeValue(CodeNameEnum.EMPLOYEE_CLASS.toString()) == null ) {
				// Passing PICKLIST_LABELS as the label field makes generateReferanceData use the
				// picklist parser, which reads the en_US label instead of a flat field.
				codeValueMap = generateReferanceData( String.format(PICKLIST_CONF_MAP.get("employeeClassPickList"), restClientUrl), CodeNameEnum.EMPLOYEE_CLASS, EXTERNAL_CODE, PICKLIST_LABELS, restApiClient);
			} else {
				codeValueMap = (Map<String, String>) app.getAttributeValue(CodeNameEnum.EMPLOYEE_CLASS.toString());
			}
			break;
		
		case EMPLOYEE_TYPE:
			if (isAggregateOperation == true || app.getAttributeValue(CodeNameEnum.EMPLOYEE_TYPE.toString()) == null ) {
				codeValueMap = generateReferanceData( String.format(PICKLIST_CONF_MAP.get("employeeTypePicklist"), restClientUrl), CodeNameEnum.EMPLOYEE_TYPE, EXTERNAL_CODE, PICKLIST_LABELS, restApiClient);			
			} else {
				codeValueMap = (Map<String, String>) app.getAttributeValue(CodeNameEnum.EMPLOYEE_TYPE.toString());
			}
			break;
		
		case BUSINESS_PHONE:
			if(isAggregateOperation == true || app.getAttributeValue(CodeNameEnum.BUSINESS_PHONE.toString()) == null) {
				codeValueMap = generateReferanceData(String.format(URL_PHONE_NUMBER_TYPE,restClientUrl), CodeNameEnum.BUSINESS_PHONE, EXTERNAL_CODE, PICKLIST_LABELS, restApiClient);
			} else {
				codeValueMap = (Map<String, String>) app.getAttributeValue(CodeNameEnum.BUSINESS_PHONE.toString());
			}
			break;
		
		case GENDER:
			// Ignores isAggregateOperation: a stored gender map always wins over the M, F, O
			// defaults.
			if(app.getAttributeValue(APPKEY_GENDER) != null) {
				codeValueMap = (Map<String, String>) app.getAttributeValue(APPKEY_GENDER);
			}else {
				codeValueMap = GENDER_KV_MAP;		
			}
			break;
		
		case EMPLOYEE_STATUS:
			if (isAggregateOperation == true || app.getAttributeValue(CodeNameEnum.EMPLOYEE_STATUS.toString()) == null ) {
				codeValueMap = generateReferanceData( String.format(PICKLIST_CONF_MAP.get("employeeStatusPickList"), restClientUrl), CodeNameEnum.EMPLOYEE_STATUS, EXTERNAL_CODE, PICKLIST_LABELS, restApiClient);			
			} else {
				codeValueMap = (Map<String, String>) app.getAttributeValue(CodeNameEnum.EMPLOYEE_STATUS.toString());
			}
			break;
		
		case ASSIGNMENT_TYPE:
			if (isAggregateOperation == true || app.getAttributeValue(CodeNameEnum.ASSIGNMENT_TYPE.toString()) == null ) {
				// ID makes the picklist parser take each code from the en_US label's id rather
				// than the option's externalCode.
				codeValueMap = generateReferanceData(String.format(URL_ASSIGNMENT_TYPE , restClientUrl),CodeNameEnum.ASSIGNMENT_TYPE, ID, PICKLIST_LABELS, restApiClient);
			} else {
				codeValueMap = (Map<String, String>) app.getAttributeValue(CodeNameEnum.ASSIGNMENT_TYPE.toString());
			}
			break;
			
		// Leaves codeValueMap null, so fetchSFMasterData leaves such a value out.
		default:
			break;
		
		}
		return codeValueMap;
	}
	
	
	/**
	 * Gathers all pages into one map; a code seen on several pages keeps the label from the last
	 * page. COE_RECORD_NOT_FOUND and COE_ENTITY_NOT_FOUND errors are only logged, and the pages
	 * read so far are returned, which may be an empty map.
	 */
	public Map<String , String> generateReferanceData(String url , CodeNameEnum codeName , String externalCode ,String defaultValue, SuccessFactorsRestApi restApiClient) throws ConnectorException {
		
		Map<String , String> codeValueMap = new HashMap<>();
		Map<String , String> dataMap = new HashMap<>();
		String response;
		String mainUrl = url;
		
		try{
			HashMap<String , String> headerAttrsMap = new HashMap<>();
			// Same header map reused for every page request.
			headerAttrsMap.put("ContentType", "application/json;charset=utf-8");
			
			log.debug(()-> "Fetching picklist mapping for " + codeName);
			
			// follow the __next links until the last page is read
			do {
				// Reset before each request so that a page without a "d" object leaves _next null
				// and ends the loop instead of refetching the previous link.
				_next = null;
				response = restApiClient.executeGetRequest(url,headerAttrsMap);
				// On a null response dataMap still holds the previous page, and putAll adds it
				// again. That leaves the result unchanged, and with _next null the loop ends.
				if(response!= null) {
					// Case-insensitive match on the label field name picks which parseResponse
					// overload reads the page.
					if(defaultValue.equalsIgnoreCase(PICKLIST_LABELS)) {
						dataMap = parseResponse(response,restApiClient,externalCode);
					}else {
						dataMap =  parseResponse(response,externalCode,defaultValue,restApiClient);
					}
				}
				codeValueMap.putAll(dataMap);
				// On the last page this sets url to null as well, which the loop condition then
				// stops on.
				url = _next;
			}while(_next != null);
			log.debug(()-> "Picklist for "+codeName+" is fetched");
		}catch(Exception oe) {
			// An exception without a message is wrapped directly, since the not-found checks below
			// need a message to search.
			if(oe.getMessage()== null)
				throw new ConnectorException(oe);
			else if(oe.getMessage().contains("COE_RECORD_NOT_FOUND") || oe.getMessage().contains("COE_ENTITY_NOT_FOUND")) {
				log.warn(() -> "Picklist doesn't exist for : " + codeName +" where url is " + mainUrl);
			}else {
				throw new ConnectorException(oe.getMessage(), oe);
			}
			
		}
		return codeValueMap; 
	}
	
	/**
	 * Reads d.results and maps each row's code field to its label field; a row without a code is
	 * skipped and a missing label becomes "". For example, the row
	 * {"externalCode":"D1","name_defaultValue":"Sales"} with code externalCode and label
	 * name_defaultValue gives D1 → Sales. A non-string value fails its cast and is rethrown as
	 * ConnectorException.
	 */
	public Map<String , String> parseResponse(String queryOutput, String code, String defaultValue , SuccessFactorsRestApi restApiClient) throws ConnectorException {
		
		Map<String , String> codeValueMap = new HashMap<>();
		Map<String ,?> parentMap = null;

		List<Map<String,?>> jsonArray = null;
		try{
			parentMap = JsonUtil.toMap(queryOutput);
			Map<String ,?> childMap = null;
			if(!Util.isEmpty(parentMap)) {
				childMap = (Map<String, ?>) ((Map<String, Object>) parentMap).get("d");
			}

			if(!Util.isEmpty(childMap)) {
				jsonArray = (List<Map<String, ?>>) childMap.get("results");
				// A missing "__next" sets _next to null, marking this as the last page.
				_next = (String) childMap.get("__next");
			}
			if(jsonArray != null) {
				Iterator<Map<String, ?>> parentItr = jsonArray.iterator();
				while(parentItr.hasNext()) {
					String labelValue="";

					Map<String , ?> jsonObjOfUserName = parentItr.next();
					if(jsonObjOfUserName.get(defaultValue) !=null ) {

						labelValue = (String) jsonObjOfUserName.get(defaultValue);
					}
					
						
					if(jsonObjOfUserName.get(code)!= null) {
						codeValueMap.put((String) jsonObjOfUserName.get(code), labelValue );
					}
						
				}
			}
		}catch(final Exception e){
			
			throw new ConnectorException("Error occurred while parsing respose. "+ e.getMessage(),e);
		}

		return codeValueMap;
	}
	
	/**
	 * For each option, scans picklistLabels.results and uses only the first label whose locale is
	 * en_US; an option without one adds nothing. For example, externalCode "FT" with labels de_DE
	 * "Vollzeit" and en_US "Full time" gives FT → Full time.
	 */
	public Map<String , String> parseResponse(String queryOutput,SuccessFactorsRestApi restApiClient,String codeKeyName) throws ConnectorException {
		
		Map<String , String> codeValueMap = new HashMap<>();
		Map<String ,?> parentMap = null;
		List<Map<String,?>> jsonArray = null;
		List<Map<String, ?>> jsonArrayPickList;
		
		try{
			parentMap = JsonUtil.toMap(queryOutput);
			Map<String ,?> childMap = null;
			if(!Util.isEmpty(parentMap)) {
				childMap = (Map<String, ?>) ((Map<String, Object>) parentMap).get("d");
			}
			Iterator<Map<String, ?>> childItr;
			Iterator<Map<String, ?>> parentItr;
			if(!Util.isEmpty(childMap)) {

				jsonArray = (List<Map<String, ?>>) childMap.get("results");
				// Paging is handled the same way as in the flat parser: this page's "__next" or
				// null.
				_next = (String) childMap.get("__next");

				if(jsonArray != null) {
					parentItr = jsonArray.iterator();
					while(parentItr.hasNext()) {
						String code="";
						String labelValue;
						Map<String , ?> jsonObjOfUserName = parentItr.next();
						// The expanded labels sit one level down, under picklistLabels.results; an
						// option without picklistLabels throws here, and the catch below rethrows
						// that as a ConnectorException.
						Map<String , ?> pickListResult = (Map<String,?>) jsonObjOfUserName.get(PICKLIST_LABELS);
						jsonArrayPickList = (List<Map<String, ?>>) pickListResult.get("results");
						
						if(jsonArrayPickList !=null) {
							childItr = jsonArrayPickList.iterator();
							while(childItr.hasNext()) {
									Map<String,?> pickListDetails = childItr.next();
									if(pickListDetails.get(LOCALE).equals("en_US")) {
										
										// If the chosen code source is null, code stays "", so
										// such labels are stored under the empty key and each one
										// overwrites the previous.
										if(codeKeyName.equals(EXTERNAL_CODE) && jsonObjOfUserName.get("externalCode")!= null) {
											code = (String) jsonObjOfUserName.get(EXTERNAL_CODE);
										} else if(codeKeyName.equals(ID) && pickListDetails.get(ID)!= null) {
											code = (String) pickListDetails.get(ID);
										}
										
										labelValue="";
										if(pickListDetails.get(LABEL) != null) {
											labelValue = (String) pickListDetails.get(LABEL);
										}
										codeValueMap.put(code, labelValue);
										// Stops at the first en_US label, so any later en_US
										// entries for the same option are not read.
										break;
									}
									
							}
						}
				 	}
				}
			}
		}catch(final Exception e){
			
			throw new ConnectorException("Error occurred while parsing respose. "+ e.getMessage(),e);
		}


		return codeValueMap;
	}
	
	/**
	 * Debug text: one banner per enum value, then every key and value appended with no separator
	 * between entries; a missing map gets a "null" banner.
	 */
	private String printMap(Map<CodeNameEnum, Map<String, String>> codeValueMap) {
		
		StringBuilder messageBuilder = new StringBuilder();
		for(CodeNameEnum codeName : CodeNameEnum.values()) {
			
			messageBuilder.append("==================== "+ codeName.toString()+" =====================").append("\n");
			if (codeValueMap.get(codeName) != null && codeValueMap.get(codeName).keySet() != null) {
				
				for(String key : codeValueMap.get(codeName).keySet()) {
					
					key = key.toString();
					messageBuilder.append("key==>"+key+" value==>"+codeValueMap.get(codeName).get(key));
					
				}
				
			} else {
				messageBuilder.append("====================== "+ codeName.toString()+" code value map is null ==============================");
			}
		}
		
		return messageBuilder.toString();
	}
	
	/**
	 * Only the three keys already in PICKLIST_CONF_MAP can be overridden, and only by a non-empty
	 * value, which is the picklist id put into the standard template. For example,
	 * {"employeeTypePicklist":"myType"} gives "%sPicklist('myType')/picklistOptions?…". Unknown
	 * keys are ignored.
	 */
	private void updatePicklistConfMap() {
		Map<String,String> picklistConfigMap = (Map<String,String>) app.getAttributeValue("picklistConfigMap");
		
		if (picklistConfigMap != null) {
			
			for (Map.Entry<String, String> entry : picklistConfigMap.entrySet()) {
				String key = entry.getKey();
	            String value = entry.getValue();
	            if ( Util.isNotNullOrEmpty(value) && PICKLIST_CONF_MAP.containsKey(key))
	            	PICKLIST_CONF_MAP.put(key, "%sPicklist('"+value+"')"+"/picklistOptions?$format=json&$expand=picklistLabels&$select=externalCode,picklistLabels/label,picklistLabels/locale");
			}
		}
	}

}
