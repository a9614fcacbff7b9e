/*
 * Turns delta event entries from two input lists into flat connector resources. Each entry holding
 * a CONTENT JSON string is parsed, and its values are picked out through a fixed map of attribute
 * names to JSON paths; entries without CONTENT pass through unchanged. An entry whose SUMMARY
 * contains "DELETED" in any case takes a delete path that keeps only the person number, then sets
 * address, phone or email attributes to the text "DELETED" when the summary names them. The two
 * processed lists are joined, first then second, into the result. A constructor flag adds a
 * newHire marker to non-delete resources.
 */
package eldevan.connector.oraclefusionhcm;

import connector.common.JsonUtil;
import connector.common.LoggingUtil;
import connector.common.Util;
import connector.sdk.webservices.resource.Resource;
import connector.sdk.webservices.resource.ResourceResolutionStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OracleFusionHCMDeltaResourceResolutionStratergy implements ResourceResolutionStrategy {

	private static final Class<OracleFusionHCMDeltaResourceResolutionStratergy> CLASS = OracleFusionHCMDeltaResourceResolutionStratergy.class;

	/**
	 * Read only by prepareResponseRo, so delete resources never carry the newHire marker; the
	 * no-argument constructor leaves it false.
	 */
	private boolean isNewHireEndpoint = false;

	public OracleFusionHCMDeltaResourceResolutionStratergy() {
	}
	
	public OracleFusionHCMDeltaResourceResolutionStratergy(boolean newHire) {
		this.isNewHireEndpoint = newHire;
	}

	@Override
	public List<Resource> resolve(List<Resource> resourceCollection1, List<Resource> resourceCollection2) {

		List<Resource> newResourceCollection1 = new ArrayList<Resource>();
		List<Resource> newResourceCollection2 = new ArrayList<Resource>();

		if(!Util.isEmpty(resourceCollection1)) {
			resourceCollection1.forEach(resource -> {
				// containsKey is true even when CONTENT maps to null, and that null is then passed
				// on for parsing.
				if(resource.containsKey("CONTENT")) {
					String summary = (String) resource.get("SUMMARY");
					// The test is case-insensitive through toUpperCase, so "Email deleted" counts
					// as a delete. A null or empty summary makes the entry an ordinary change.
					if(!Util.isNothing(summary) && summary.toUpperCase().contains("DELETED")) {
						LoggingUtil.debug(CLASS, "Found delete event trigged", null);
						Resource res = prepareResourceFromContent((String) resource.get("CONTENT"),true);
						// Runs before the null check below, which is why checkDeleteEventsDetails
						// returns early on a null resource itself.
						checkDeleteEventsDetails(summary,res);
						if(res != null) {
							newResourceCollection1.add(res);
						}
					}else {
						newResourceCollection1.add(prepareResourceFromContent((String) resource.get("CONTENT"),false));
					}
				}else {
					// An entry without CONTENT is added as the same object, not rebuilt.
					newResourceCollection1.add(resource);
				}
			});
		}

		// Mirrors the first loop step for step, so any change to one must be made to the other.
		if(!Util.isEmpty(resourceCollection2)) {
			resourceCollection2.forEach(resource -> {
				if(resource.containsKey("CONTENT")) {
					String summary = (String) resource.get("SUMMARY");
					if(!Util.isNothing(summary) && summary.toUpperCase().contains("DELETED")) {
						LoggingUtil.debug(CLASS, "Found delete event trigged", null);
						Resource res = prepareResourceFromContent((String) resource.get("CONTENT"),true);
						checkDeleteEventsDetails(summary,res);
						if(res != null) {
							newResourceCollection2.add(res);
						}
					}else {
						newResourceCollection2.add(prepareResourceFromContent((String) resource.get("CONTENT"),false));
					}
				}else {
					newResourceCollection2.add(resource);
				}
			});
		}

		// Second-list resources follow first-list ones, and newResourceCollection1 is returned
		// directly rather than copied.
		newResourceCollection1.addAll(newResourceCollection2);

		return newResourceCollection1;
	}

	/**
	 * The three checks are independent, so one summary can mark several groups. For example "PHONE
	 * AND EMAIL DELETED" sets both the phone and email attribute lists. Attributes are overwritten
	 * with the string "DELETED", not removed. The caller has already confirmed summary is
	 * non-null.
	 */
	private void checkDeleteEventsDetails(String summary, Resource resource) {
		if(resource == null) {
			return;
		}
		LoggingUtil.debug(CLASS, "Found delete event for employee : {0}", new Object[] {resource});
		if(summary.toUpperCase().contains("ADDRESS")) {
			LoggingUtil.debug(CLASS, " Found delete event on address, nullifying address attributes ", null);
			for(String addAttr : OracleFusionHCMConstants.EMPLOYEE_ADDRESS_ATTR) {
				resource.put(addAttr, "DELETED");
			}
		}
		if(summary.toUpperCase().contains("PHONE")) {
			LoggingUtil.debug(CLASS, " Found delete event on phone, nullifying phone attributes ", null);
			for(String phoneAttr : OracleFusionHCMConstants.EMPLOYEE_PHONE_ATTR) {
				resource.put(phoneAttr, "DELETED");
			}
		}
		if(summary.toUpperCase().contains("EMAIL")) {
			LoggingUtil.debug(CLASS, " Found delete event on email, nullifying email attributes ", null);
			for(String emailAttr : OracleFusionHCMConstants.EMPLOYEE_EMAIL_ATTR) {
				resource.put(emailAttr, "DELETED");
			}
		}
	}

	private Resource prepareResourceFromContent(String contentJson,boolean isDeleteResource) {
		// The content is parsed and then serialized again, so JsonUtil.get below always receives
		// JsonUtil's own rendering of it.
		Object jsonResponse = JsonUtil.parseJson(contentJson);
		Resource resource = null;
		if(jsonResponse!=null) {
			String json = JsonUtil.toJson(jsonResponse);
			if(isDeleteResource) {
				// Each call builds a new mapping, so callers cannot share or alter one between
				// resources.
				resource = prepareDeleteRo(preapreDeltaAggregationAttributeMappings(), json);
			}else {
				resource =  prepareResponseRo(preapreDeltaAggregationAttributeMappings(),json);
			}
		}
		// Stays null when the parsed content is null. resolve adds that null to its output for an
		// ordinary entry and leaves a delete entry out.
		return resource;
	}

	/**
	 * Collects every mapped path, fetches them all in one JsonUtil.get call, then gives each
	 * attribute the value stored under its path. It gets null if that path is absent from the
	 * result. ASSIGNMENT_TERMINATION_DATE and TERMINATION_DATE share a path, so both receive the
	 * same value.
	 */
	private Resource prepareResponseRo(Map<String, String> attributeMappings, String json) {
		Resource resourceObject = new Resource();
		if(!Util.isEmpty(attributeMappings)) {
			Collection<String> pathKeys = attributeMappings.values();
			Map<String,Object> pathToValueMap = JsonUtil.get(json, pathKeys);
			if(!Util.isEmpty(pathToValueMap)) {
				attributeMappings.entrySet().stream().forEach(entry -> {
					resourceObject.put(entry.getKey(),pathToValueMap.get(entry.getValue()));
				});
			}
		}
		// Set even when no attributes were mapped, so a new-hire resource always has this key.
		if(isNewHireEndpoint)
			resourceObject.put("newHire", true);
		return resourceObject;
	}
	
	private Resource prepareDeleteRo(Map<String, String> attributeMappings, String json) {
		// Every mapping key is still put into the result, so a delete resource has the same key
		// set as an ordinary one.
		Resource resourceObject = new Resource();
		if(!Util.isEmpty(attributeMappings)) {
			Collection<String> pathKeys = attributeMappings.values();
			Map<String,Object> pathToValueMap = JsonUtil.get(json, pathKeys);
			if(!Util.isEmpty(pathToValueMap)) {
				// only the person number keeps its value; every other attribute is looked up with a null path
				attributeMappings.entrySet().stream().forEach(entry -> {
					resourceObject.put(entry.getKey(),pathToValueMap.get(entry.getKey().equalsIgnoreCase("PERSON_NUMBER") ? entry.getValue():null));
				});
			}
		}
		return resourceObject;
	}	

	private Map<String, String> preapreDeltaAggregationAttributeMappings() {
		// Keys are the connector's attribute names and values are JSON paths. Paths under
		// Context[0] read fields of the event's first context entry, while ['Changed
		// Attributes'][*] paths match that field in every changed-attributes entry.
		Map<String, String> contextAttributeMapping = new HashMap<String, String>();
		contextAttributeMapping.put("ADDRESS_LINE_1","['Changed Attributes'][*].AddressLine1");
		contextAttributeMapping.put("ADDRESS_LINE_2","['Changed Attributes'][*].AddressLine2");
		contextAttributeMapping.put("ADDRESS_LINE_3","['Changed Attributes'][*].AddressLine3");
		contextAttributeMapping.put("ASSIGNMENT_ACTION_CODE","['Changed Attributes'][*].ActionCode");
		contextAttributeMapping.put("ASSIGNMENT_BUSINESS_UNIT_ID","['Changed Attributes'][*].BusinessUnitId");
		contextAttributeMapping.put("ASSIGNMENT_DEPARTMENT_ID","['Changed Attributes'][*].DepartmentId");
		contextAttributeMapping.put("ASSIGNMENT_EFFECTIVE_END_DATE","['Changed Attributes'][*].EffectiveEndDate");
		contextAttributeMapping.put("ASSIGNMENT_EFFECTIVE_START_DATE","['Changed Attributes'][*].EffectiveStartDate");
		contextAttributeMapping.put("ASSIGNMENT_JOB_ID","['Changed Attributes'][*].JobId");
		contextAttributeMapping.put("ASSIGNMENT_LOCATION_ID","['Changed Attributes'][*].LocationId");        
		contextAttributeMapping.put("ASSIGNMENT_MANAGER_ID","['Changed Attributes'][*].ManagerId");       
		contextAttributeMapping.put("ASSIGNMENT_MANAGER_TYPE","['Changed Attributes'][*].ManagerType");
		contextAttributeMapping.put("ASSIGNMENT_NAME","['Changed Attributes'][*].AssignmentName");
		contextAttributeMapping.put("ASSIGNMENT_POSITION_ID","['Changed Attributes'][*].PositionId");        
		contextAttributeMapping.put("ASSIGNMENT_STATUS","['Changed Attributes'][*].AssignmentStatus");       
		contextAttributeMapping.put("ASSIGNMENT_TERMINATION_DATE","['Changed Attributes'][*].ActualTerminationDate");
		contextAttributeMapping.put("ASSIGNMENT_WORKER_CATEGORY","['Changed Attributes'][*].WorkerCategory");   
		contextAttributeMapping.put("CITY","['Changed Attributes'][*].TownOrCity");  
		contextAttributeMapping.put("COUNTRY","['Changed Attributes'][*].Country");  
		contextAttributeMapping.put("DISPLAY_NAME","Context[0].PersonName");
		contextAttributeMapping.put("FIRST_NAME","['Changed Attributes'][*].FirstName");      
		contextAttributeMapping.put("HIRE_DATE","['Changed Attributes'][*].StartDate");  
		contextAttributeMapping.put("LAST_NAME","['Changed Attributes'][*].LastName");    
		contextAttributeMapping.put("LEGAL_ENTITY_ID","['Changed Attributes'][*].LegalEntityId");    
		contextAttributeMapping.put("NATIONAL_ID","['Changed Attributes'][*].NationalIdentifierId");      
		contextAttributeMapping.put("NATIONAL_ID_TYPE","['Changed Attributes'][*].NationalIdentifierType");
		// prepareDeleteRo looks this key up by name, ignoring case, so renaming it would leave
		// delete resources with no value at all.
		contextAttributeMapping.put("PERSON_NUMBER","Context[0].PersonNumber");   
		contextAttributeMapping.put("REGION","['Changed Attributes'][*].Region1");         
		contextAttributeMapping.put("TERMINATION_DATE","['Changed Attributes'][*].ActualTerminationDate");  
		contextAttributeMapping.put("USER_NAME","['Changed Attributes'][*].Username");   
		contextAttributeMapping.put("WORK_EMAIL","Context[0].WorkEmail");
		contextAttributeMapping.put("WORK_TELEPHONE","Context[0].PrimaryPhoneNumber");     
		contextAttributeMapping.put("WORKER_TYPE","Context[0].WorkerType");  
		return contextAttributeMapping;
	}
}
