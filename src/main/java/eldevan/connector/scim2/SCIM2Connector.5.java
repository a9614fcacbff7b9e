package eldevan.connector.scim2;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.LoggerUtil;
import eldevan.Result;
import eldevan.rest.RestApi;

import branobex.scim.common.JSONReader;
import branobex.scim.common.ServiceProviderConfig;
import branobex.scim.mapping.AttributeMapping;
import branobex.service.scim.SchemaPropertyMapping;

public class SCIM2Connector extends AbstractConnector {

    
    private static final ConnectorLogger log = ConnectorLogger.getLogger(SCIM2Connector.class);
    
    //Constant for URI containg /
    private static final String URI_SEPRATOR = "/";

    private static final String USE_PATCH = "usePatch";

    private static final String SCHEMA_PROPERTY_MAPPING = "schemaPropertyMappings";
  
    private List<SchemaPropertyMapping> _schemaPropertyMappingList;
    
    ServiceProviderConfig spg; 
    
    //Common method call to reuse works for both enable and disable.
    public Result enable(String id, Map<String, Object> options)
    {
        LoggerUtil.setOperation(LoggerUtil.opEnable);
        LoggerUtil.setNativeIdentity(id);
        Result result = null;
        // Enabling and disabling both reduce to an update that sets the boolean "active"
        // attribute; disable does the same with FALSE.
        Item item1 = new Item("active", Item.Operation.Set, Boolean.TRUE);
        List<Item> items = new ArrayList(); 
        items.add(item1);
        result = createOrUpdate(id, items, false);
        LoggerUtil.clearMDCData();
        return result;
    }
    //Common method call to reuse works for both enable and disable.
    public Result disable(String id, Map<String, Object> options)
    {
        LoggerUtil.setOperation(LoggerUtil.opDisable);
        LoggerUtil.setNativeIdentity(id);
        Result result = null;
        Item item1 = new Item("active", Item.Operation.Set, Boolean.FALSE);
        List<Item> items = new ArrayList();
        items.add(item1);
        result = createOrUpdate(id, items, false);  
        LoggerUtil.clearMDCData();
        return result;
    }
    
    /**
     * Returns the saved usePatch value if one exists. Otherwise reads the
     * patch support flag from the service provider config and saves it in
     * the connector state.
     *
     * @throws ConnectorException if the patch support flag has not been set
     * and cannot be determined
     */
    private boolean isPatchSupported(ServiceProviderConfig resource) {
	boolean isPatchSupported = false;
	String usePatchString = getString(USE_PATCH);
	// A missing value is fetched once from the service provider and saved in connector state.
	// Later calls reuse it, and only the exact string "true" counts as supported.
	if(usePatchString == null) {
	    try {
			// Only a null argument triggers the fetch. Otherwise the spg field is used as it
			// already stands.
			if (resource == null) {
				spg = getServiceProviderConfig();
			}
			isPatchSupported = spg.isPatchSupported();
			setConnectorState(USE_PATCH, isPatchSupported);
			saveConnectorState();
	    } catch (Exception e) {
	    	 String eMsg = e.getMessage();
	         log.error(()-> "Exception while checking Patch Supported : "+ eMsg, e);
		    throw new ConnectorException(eMsg,e);
	    }
	} else if (usePatchString.equals("true")) {
	    isPatchSupported = true;
	}
	return isPatchSupported;
    }
    

	//Common method to get and update schemaProperty mapping
    private List<SchemaPropertyMapping> getSchemaPropertyMapping(boolean isDiscoverSchema, eldevan.Schema newSchema){
        try {
        _schemaPropertyMappingList = (List<SchemaPropertyMapping>) config.getAttribute(SCHEMA_PROPERTY_MAPPING);
        // A saved list holding even one null entry is discarded whole, and mappings are rebuilt
        // from an empty list.
        if(_schemaPropertyMappingList == null || _schemaPropertyMappingList.contains(null)){
            _schemaPropertyMappingList = new ArrayList<SchemaPropertyMapping>();
        }
        SchemaPropertyMapping coreSchema=null;
        try {
        	 coreSchema = this.createCoreSchemaPropertyMapping(getResourceTypeCoreSchema(this.mapObjectTypeToSCIMResource()),getSCIMContext(false),newSchema,isDiscoverSchema);
		} catch (Exception e) {
			log.error(() -> "Error while preparing SchemaPropertyMapping, please check whether response of /ResourceTypes, /Schemas follows SCIM2 specs");
			throw e;
		}   
	    if(coreSchema != null){
	    	updateSchemaMapping(isDiscoverSchema, coreSchema);
        }
        List<SchemaPropertyMapping> extendedSchemaList = this.createExtendedSchemaPropertyMapping(getResourceTypeExtendedSchemaList(this.mapObjectTypeToSCIMResource()),getSCIMContext(false),newSchema,isDiscoverSchema);
        
        if(!Util.isEmpty(extendedSchemaList)){
            for(SchemaPropertyMapping extendedSchemaMapping : extendedSchemaList){
                updateSchemaMapping(isDiscoverSchema,extendedSchemaMapping);
            }
        }
        }catch (ConnectorException ce) {
			throw ce;
		} catch (Exception e) {
        	throw new ConnectorException(e);
        }
        return _schemaPropertyMappingList;
    }

	/**
	 * A URN not yet present is appended. A known URN is merged only during schema discovery;
	 * otherwise the saved mapping is kept as is.
	 */
	private void updateSchemaMapping(boolean isDiscoverSchema, SchemaPropertyMapping updatedSchema) {
        if(!this.checkForExistingMapping(updatedSchema.getUrn())){
            _schemaPropertyMappingList.add(updatedSchema);
        }else{
            if(isDiscoverSchema){
                for(ListIterator<SchemaPropertyMapping> itr = _schemaPropertyMappingList.listIterator(); itr.hasNext();){
                    SchemaPropertyMapping existingMapping = itr.next();
                    // Existing mappings with a null URN never match and are left untouched.
                    if(existingMapping.getUrn()!= null && existingMapping.getUrn().equals(updatedSchema.getUrn())){
                        List<AttributeMapping> existingAttributeMapping = existingMapping.getAttributeMappingList();
                        List<AttributeMapping> updatedAttributeMapping = updatedSchema.getAttributeMappingList();
                        if(!Util.isEmpty(updatedAttributeMapping)){
                            if(Util.isEmpty(existingAttributeMapping)){
                                existingMapping.addAttributePropertyMappings(updatedAttributeMapping);
                            }else{ 
                                if(!Util.isEmpty(existingAttributeMapping)){
                                    this.mergeAttributeMapping(existingAttributeMapping, updatedAttributeMapping);
                                }
                            }
                        }
                    }
                }
                    log.debug(() -> "SchemaProperty Mapping is updated successfully");
            }else{
                log.debug(() -> "SchemaProperty Mapping is not updating " + updatedSchema);
            }
        }
    
	}

    /**
     * Merges the new attribute mappings into the existing ones. Child mappings
     * of attributes with the same name are merged recursively; attributes not
     * yet present are appended.
     *
     * @param existingAttributeMapping
     * @param newAttributeMapping
     */
    private void mergeAttributeMapping(List<AttributeMapping> existingAttributeMapping,
			List<AttributeMapping> newAttributeMapping) {
		try {
			if (!Util.isEmpty(existingAttributeMapping) && !Util.isEmpty(newAttributeMapping)) {
				// New attributes are collected here and added after the loop, so the list being
				// scanned is not changed while it is iterated. They also cannot match later
				// entries of the same batch, so a name repeated in the new list is appended twice.
				List<AttributeMapping> additionalAttributeMapping = new ArrayList<>();
				for (Iterator<AttributeMapping> mapItr = newAttributeMapping.iterator(); mapItr.hasNext();) {
					AttributeMapping newAttr = mapItr.next();
					boolean isAdditional = true;
					for (AttributeMapping existingAttr : existingAttributeMapping) {
						// Example: existing [a, b] and new [b, c] merges b's child mappings
						// recursively, appends c, and gives [a, b, c].
						if (newAttr.getName().equals(existingAttr.getName())) {
							isAdditional = false;
							if (!Util.isEmpty(newAttr.getChildAttributeMappingList())) {
								if (Util.isEmpty(existingAttr.getChildAttributeMappingList())) {
									// An existing attribute with no children takes the new child
									// list itself rather than a merged copy.
									existingAttr.setChildAttributeMappingList(newAttr.getChildAttributeMappingList());
								} else if (!Util.isEmpty(existingAttr.getChildAttributeMappingList())) {
									this.mergeAttributeMapping(existingAttr.getChildAttributeMappingList(),
											newAttr.getChildAttributeMappingList());
								}
							}
						}
					}
					if (isAdditional) {
						log.debug(()-> "isAdditional------>" + newAttr.getName());
						additionalAttributeMapping.add(newAttr);
					}

				}
				existingAttributeMapping.addAll(additionalAttributeMapping);
			}
		} catch (Exception e) {
			log.error(()-> "Exception occurred during merging existing attributes---" + existingAttributeMapping + " new attributes" + newAttributeMapping);
		}
	}


    
    
    public ServiceProviderConfig getServiceProviderConfig() {
		RestApi restApi = null;
		ServiceProviderConfig resource = new ServiceProviderConfig();
		InputStream streamResponse = null;
		String url = null;
		String ref = null;
		try {
			restApi = this.getRestService();
			SCIM2Context scimContext = this.getSCIMContext(false);
			JSONReader scimJreader = new SCIM2JsonReader(scimContext);
			url = restApi.buildWsapiUrl() + URI_SEPRATOR + "ServiceProviderConfig";
			ref = this.buildRefString(url, null);
			streamResponse = restApi.doRawGet(ref);
			// With no response stream, the empty ServiceProviderConfig created above is returned.
			if (streamResponse != null) {
				String responseStr = convertInputStreamToString(streamResponse);
				log.debug(() -> "Response returned: " + responseStr);
				scimJreader.fromString(responseStr, resource);
			}

		} catch (Exception e) {
			String errorMsg = null;
			if (e.getCause() != null) {
				errorMsg = e.getCause().getMessage();
			}
			// Only the cause's message is checked, case-insensitively, for a 401. Any other
			// failure, or one with no cause, is logged and rethrown as a ConnectorException.
			if (Util.isNotNullOrEmpty(errorMsg) && errorMsg.toUpperCase().contains("401 UNAUTHORIZED")) {
				// Lets try to regenerate Access Token.
				regenerateAccessToken(e);
				// Each 401 regenerates the token and repeats the whole request. The inner call
				// releases its own RestApi, and the finally below releases this one.
				resource = this.getServiceProviderConfig();
			} else {
				String effRef = ref;
				log.error(()-> "Unable to get response for URL " + effRef, e);
				throw new ConnectorException(e.getMessage(),e);
			}
		} finally {
			this.release(restApi);
		}
		return resource;
	}
}
