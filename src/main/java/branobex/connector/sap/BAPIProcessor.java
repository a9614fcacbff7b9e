package branobex.connector.sap;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoTable;

import connector.common.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;
import branobex.object.ResourceObject;
import branobex.object.Schema;

public class BAPIProcessor {

	private static Log log = LogFactory.getLog(BAPIProcessor.class);

	public Map<String, Object> mandatoryInputMap;
	public Map<String, Object> metadataMap;
	public Map<String, Object> additionalInputParamMap;

	BAPIExecute execObj;
	ResourceObject _resourceObject;
	Schema _schema;

	public BAPIProcessor() {

		mandatoryInputMap = new HashMap<String, Object>();
		metadataMap = new HashMap<String, Object>();
		additionalInputParamMap = new HashMap<String, Object>();
		execObj = null;
		_resourceObject = null;
		_schema = null;

		execObj = new BAPIExecute();

	}

	/**
	 * This method identifies mandatory BAPI input,metadata,additional attributes
	 * key:value pairs from input Map and creates corresponding individual maps. It
	 * also reads additional attributes by calling method specified below.
	 * 
	 * @param paramMap
	 * @throws branobex.connector.ConnectorException
	 */
	public void createInputForBAPI(final Map<String, Object> paramMap) throws ConnectorException {
		String mapKeyToSet = "";
		// Keys are matched with contains, not as prefixes, and replace strips every occurrence, so
		// a key naming two markers lands in both maps under different names.
		for (Map.Entry<String, Object> paramMapEntry : paramMap.entrySet()) {
			if (paramMapEntry.getKey().contains("mandatoryInputParams_")) {
				mapKeyToSet = paramMapEntry.getKey().replace("mandatoryInputParams_", "");
				mandatoryInputMap.put(mapKeyToSet, paramMapEntry.getValue());
				if (log.isDebugEnabled())
					log.debug("Value for input map :" + mapKeyToSet + "-" + paramMapEntry.getValue());
			}
			if (paramMapEntry.getKey().contains("metadata_")) {
				mapKeyToSet = paramMapEntry.getKey().replace("metadata_", "");
				metadataMap.put(mapKeyToSet, paramMapEntry.getValue());
				if (log.isDebugEnabled())
					log.debug("Value for config map :" + mapKeyToSet + "-" + paramMapEntry.getValue());
			}
			if (paramMapEntry.getKey().contains("additionalInputParams_")) {
				mapKeyToSet = paramMapEntry.getKey().replace("additionalInputParams_", "");
				additionalInputParamMap.put(mapKeyToSet, paramMapEntry.getValue());
				if (log.isDebugEnabled())
					log.debug("Value for additional attribute map :" + mapKeyToSet + "-" + paramMapEntry.getValue());
			}
			// additional attributes
			if (paramMapEntry.getKey().equals("ResourceObject")) {
				_resourceObject = (ResourceObject) paramMapEntry.getValue();
			}
			if (paramMapEntry.getKey().equals("schema")) {
				_schema = (Schema) paramMapEntry.getValue();
			}

		}
		// call method to read additional attributes
		readAdditionalAttributes(mandatoryInputMap, additionalInputParamMap);

	}

	/**
	 * This method identifies configured additional attributes and loads value for
	 * these by calling method getValueForSchema()
	 * 
	 * @param additionalInputParamMap
	 */
	@SuppressWarnings("unchecked")
	private void readAdditionalAttributes(Map<String, Object> manadatoryInputMap,
			Map<String, Object> additionalInputParamMap) {
		Map<String, String> addAttributes = new HashMap<String, String>();
		// Example of additionalInputParamMap:
		// additionalInputParamMap={attribName1={schema.schemaAttribName1=BIRTH_DATE},
		// attribName2={schema.schemaAttribName2=BIRTH_DATE}}
		for (Map.Entry<String, Object> paramMapEntry : additionalInputParamMap.entrySet()) {
			// Each value must be a Map of String to String; any other type throws
			// ClassCastException here.
			addAttributes = (Map<String, String>) paramMapEntry.getValue();
			for (Map.Entry<String, String> inputAttr : addAttributes.entrySet()) {
				// A "schema." key takes its value from the resource object; any other key is
				// copied as a literal parameter name and value.
				if (inputAttr.getKey().contains("schema.")) {
					getValueForSchema(inputAttr.getKey(), inputAttr.getValue());
				} else {
					manadatoryInputMap.put(inputAttr.getKey(), inputAttr.getValue());
				}
			}
		}

	}

	/**
	 * Fetches and updates mandatoryInputMap with the schema attribute and it's
	 * value
	 * 
	 * @param key             key ending in the schema attribute name, e.g.
	 *                        schema.&lt;SchemaAttribName&gt;
	 * @param actualParamName name of the BAPI input parameter to set
	 */
	private void getValueForSchema(final String key, final String actualParamName) {
		// Only the text after the last dot is used: "schema.BIRTH_DATE" gives "BIRTH_DATE", and
		// "schema.a.b" gives "b".
		int delimiterIndex = key.lastIndexOf(".");
		String schemaAttributeName = key.substring(delimiterIndex + 1, key.length());
		boolean isExists = checkIfSchemaAttributeExists(schemaAttributeName);
		// If the attribute is unknown or there is no resource object, the parameter is left unset
		// rather than set to null.
		if (isExists) {
			if (_resourceObject != null)
				mandatoryInputMap.put(actualParamName, this._resourceObject.get(schemaAttributeName));
			else
				log.debug("Could not get value for " + schemaAttributeName);
		} else {
			log.debug("Schema attribute " + schemaAttributeName + " does not exist");
		}
	}

	/**
	 * checks whether the specified schema attribute exists in Schema.
	 * 
	 * @param schemaAttribute
	 * @return true if the schema contains the attribute
	 */
	private boolean checkIfSchemaAttributeExists(final String schemaAttribute) {
		// Requires a schema entry in the input map whenever a "schema." key is configured;
		// otherwise _schema is null here.
		if (_schema.getAttributeNames().contains(schemaAttribute))
			return true;
		else
			return false;
	}

	/**
	 * This method calls BAPIExecute class to execute input BAPI
	 * 
	 * @param mandatoryInputListForBAPI
	 * @return JCoTable response
	 * @throws ConnectorException
	 * @throws JCoException 
	 */
	public JCoTable executeBAPI(List<String> mandatoryInputListForBAPI) throws ConnectorException, JCoException {
		JCoTable response = null;
		if (log.isDebugEnabled()) {
			if (mandatoryInputMap.get("EMPLOYEE_STATUS") != null) { // aggregating based on status
				log.debug("input Map for aggregate filter BAPI for status "
						+ mandatoryInputMap.get("EMPLOYEE_STATUS") + ":" + mandatoryInputMap);
			} else { // for additional attribute scenario
				log.debug("input Map for additional attribute BAPI " + metadataMap.get("bapiName") + ":"
						+ mandatoryInputMap);
			}
			for (Map.Entry<String, Object> paramMapEntry : mandatoryInputMap.entrySet()) {
				log.debug(paramMapEntry.getKey() + ":" + paramMapEntry.getValue());
			}
		}

		try {
			response = execObj.buildStructureAndExecuteFunction(mandatoryInputMap, metadataMap,
					mandatoryInputListForBAPI);
		} finally {
			// Clearing happens whether or not the call returns normally, so the processor can be
			// reused; the schema is kept.
			clearMapData();
		}
			
		

		return response;

	}

	/**
	 * clean up process at end
	 */
	private void clearMapData() {
		if (!Util.isEmpty(mandatoryInputMap))
			mandatoryInputMap.clear();
		if (!Util.isEmpty(metadataMap))
			metadataMap.clear();
		if (!Util.isEmpty(additionalInputParamMap))
			additionalInputParamMap.clear();
		_resourceObject = null;

	}

}
