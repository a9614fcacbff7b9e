package branobex.connector;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import connector.common.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.Attributes;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.tools.Message;

/**
 * Holds the CUA and license state shared between the checks below; the license helpers read and
 * write the flags as a side effect.
 */
public class SAPInternalConnector extends AbstractConnector {

	private static Log log = LogFactory.getLog(SAPInternalConnector.class);

	public boolean _isCUASystem;
	public boolean _validLicence;
	public boolean _isCUASetEmpty;
	
	/**
	 * Maps active license ID to license name and is filled by populateActiveLicenses;
	 * checkLicenseIsActive searches it by value.
	 */
	private HashMap<String, String> _licenseMap;
	
	List<String> licenseList;

	/**
	 * Checks whether the requested values are missing from the given role/profile list.
	 * Values that are missing are reported as already removed through a warning.
	 * Parameter:1) attributeList (String or List of String), 2) roleProfileList<String> 3) warnList<Message> , 4) attribute name<String>
	 * Returns true if at least one value was already removed.
	 */
	public boolean checkDuplicateRolesProfiles(Object attributeList , List<String> roleProfileList ,List<Message> warnList , String attributeName){
		
		List attributeValueList = new ArrayList();
		boolean alreadyRemoved = false;
		boolean roleProfilePresent = false;
		StringBuffer removedRolesProfiles = new StringBuffer();
		// A null or empty role/profile list becomes empty, so every requested value is then
		// reported as already removed.
		if(Util.isEmpty(roleProfileList)){
			roleProfileList = new ArrayList();
		}		
		
		if(attributeList instanceof String){
			attributeValueList.add(attributeList.toString());
		}else{
			// Any value that is not a String must be a List of String; other types fail on the
			// cast.
			attributeValueList = (List)attributeList;
		}
		
		for(Iterator iterator = attributeValueList.iterator(); iterator.hasNext();){
			String attributeValue = (String) iterator.next();
			if(!roleProfileList.contains(attributeValue)){
				alreadyRemoved = true;
				// Missing values are joined with commas, so values A and B give the warning "Role
				// A,B is already removed".
				if(Util.isNullOrEmpty(removedRolesProfiles.toString()))
					removedRolesProfiles.append(attributeValue);
				else
					removedRolesProfiles.append(",").append(attributeValue);
			}
		}
		
		if(alreadyRemoved){
			log.warn(attributeName + " " + removedRolesProfiles.toString() + " is already removed");
			warnList.add(new Message(attributeName + " " + removedRolesProfiles.toString() + " is already removed"));			
			roleProfilePresent = true;
		}
		
		// True means at least one requested value was absent, not that a value is present.
		return roleProfilePresent;
	}

	/**
	 * Fills the UCLASSX import structure from the attribute requests
	 * for CUA and Non-CUA Systems
	 */
	public void setUCLASSX(List<AttributeRequest> attrRequests, JCoFunction userData) throws ConnectorException {
	
		JCoStructure uclassx = getImportStructure(userData, "UCLASSX", false);
		buildStructureFromAttributes(uclassx, attrRequests.listIterator());
		if (log.isDebugEnabled()) {
			log.debug("Set value for UCLASSX stucture for cua and non-cua at the time of modify operation");
		}
	}

	/**
	 * Does nothing unless the list has entries and the operation is Modify.
	 */
	private void setLicenseData(List<String> roleProfileList, JCoFunction userData,ObjectOperation operation,JCoDestination destination,ListIterator<AttributeRequest> attrIterator)throws ConnectorException 
	{
		
		if(!Util.isEmpty(roleProfileList)){
			if(operation == ObjectOperation.Modify){
				setLicenseFromModify(roleProfileList, userData, attrIterator);
			}
			
		}
	}
	
	
	private List<String> checkLicenseExist(JCoDestination destination,
			AttributeRequest attr, List<String> userLicenseList)throws ConnectorException {
		
		if (log.isDebugEnabled())
			log.debug("Into checkLicenseExist");
		
		List<String> licenseList = new ArrayList<>();
		List<String> licenseIDList = new ArrayList<>();
		List<String> systemNameList = new ArrayList<>();
		String[] tokenizedAttrEntry = null;
		String systemName = null;
		String licenseID = null;
		ProvisioningResult licenseReqresult = new ProvisioningResult();
		licenseReqresult.setStatus(ProvisioningResult.STATUS_COMMITTED);
		/*
		 * Populate the global _licenseMap
		 * with all active ID's with corresponding
		 * license i.e Name
		 */
		populateActiveLicenses(destination);
		Object attrVal = attr.getValue();
		if(attrVal!=null){
			if(attrVal instanceof String){
				licenseList.add((String) attrVal);
			}
			else if(attrVal instanceof List){
				licenseList.addAll((List) attr.getValue());
			}
			for (String licenseVal : licenseList) {
				StringBuffer error = new StringBuffer();
				if(_isCUASystem){
					if(!Util.isEmpty(licenseVal)){
					tokenizedAttrEntry = checkCUALicenseValid(licenseVal,systemNameList,error);
					if(Util.isEmpty(error.toString())){
						String licenseName = tokenizedAttrEntry[1]; 
						systemName = tokenizedAttrEntry[0];
						licenseID = checkLicenseIsActive(licenseName,error);
					}
					}
					else if(attr.getOperation() == ProvisioningPlan.Operation.Set){
						_isCUASetEmpty = true;
						break;
					}
				}
				else{
					/*
					 * Check for multiple license value 
					 * assignment for Non_CUA System
					 * and throw exception if 
					 * assigning more then one license
					 */
					if (log.isDebugEnabled())
						log.debug("licenseList for provisioning " + licenseList);
					// A non-CUA user may hold one license, so a second value fails the whole
					// request, not just this value.
					if(licenseList.size() > 1)
						throw new ConnectorException("Assigning multiple contractual license id is not allowed");
					licenseID = checkLicenseIsActive(licenseVal,error);
				}
				updateLicIdData(systemName, attr, userLicenseList, licenseVal,
						licenseIDList, licenseID, error);
				// The first failing value marks the attribute request failed and stops the loop.
				if(!Util.isEmpty(error.toString())){
					licenseReqresult.setStatus(ProvisioningResult.STATUS_FAILED);
					licenseReqresult.addError(error.toString());
					attr.setResult(licenseReqresult);
					if (log.isErrorEnabled())
						log.error(error);
					// Null tells the caller the request failed; an empty list only means there
					// were no values.
					licenseIDList = null;
					break;
				}
			}
		}
		return licenseIDList;
		
	}
	
	private String checkLicenseIsActive(String licenseValue, StringBuffer error) throws ConnectorException {
		if (log.isDebugEnabled())
			log.debug("check the License Id is invalid or inactive");
		String licenseID = null;
		if(!Util.isEmpty(licenseValue)){
			// This is a linear reverse lookup from name to ID; with duplicate names, the first
			// match in map iteration order wins.
			for (Map.Entry<String, String> entry : _licenseMap.entrySet()) {
				if (entry.getValue().equals(licenseValue)) {
					licenseID = entry.getKey();
					break;
				}
			}
		}
		
		if(Util.isNullOrEmpty(licenseID)){
			error.append("Contractual User Type ID '").append(licenseValue).append("' is inactive or invalid");
			// The flag stays false until a later empty Set value resets it in updateLicIdData.
			_validLicence = false;
		}
		return licenseID;
	}

	private void updateLicIdData(String systemName, AttributeRequest attr,
			List<String> userLicenseList, String licenseValue,
			List<String> licenseIDList, String licenseID, StringBuffer error) {
		if(Util.isNotNullOrEmpty(licenseID)){
			if(attr.getOperation() == ProvisioningPlan.Operation.Remove && !Util.isEmpty(userLicenseList)){
				if(!userLicenseList.contains(licenseValue))
					error.append("License '").append(licenseValue).append("' is not assigned to user");
				else
					licenseID=" ";
			}
			if(_isCUASystem)
				licenseIDList.add(new StringBuilder(String.valueOf(systemName)).append("\\").append(licenseID).toString());
			else
				licenseIDList.add(licenseID);
		}
		else{
			if(attr.getOperation() == ProvisioningPlan.Operation.Set && Util.isEmpty(licenseValue)){
				licenseID = " ";
				licenseIDList.add(licenseID);
				// An empty value on a Set is a request to clear the license. This drops the
				// "inactive or invalid" error that checkLicenseIsActive wrote for the empty value.
				error.setLength(0);
				_validLicence = true;
			}
		}
	}

	private String[] checkCUALicenseValid(String licenseVal, List<String> systemNameList, StringBuffer error)throws ConnectorException {
		if (log.isDebugEnabled())
			log.debug("check the License Id format for CUA system");
		String[] tokenizedAttrEntry = null;
		tokenizedAttrEntry = SplitUsingTokenizer(licenseVal, "\\");
		// Exactly one backslash is allowed. The tokens are returned even when the format is wrong,
		// so callers must check the error first.
		if(tokenizedAttrEntry.length == 2){
			String systemName = tokenizedAttrEntry[0];
			/*
			 * If system name list is empty then
			 * add the systemName into system name list and continue
			 */
			if(Util.isEmpty(systemNameList))
				systemNameList.add(systemName);
			
			/*
			 * Check for same system
			 * assign multiple license id,
			 * otherwise remember the system name
			 */
			
			else if(systemNameList.contains(systemName))
				throw new ConnectorException("Assigning multiple contractual license id is not allowed for same system");	
			else
				systemNameList.add(systemName);
		}
		else
			error.append("Invalid License Format: ").append(licenseVal).append(" . Format should be systemName/License Name.");
		return tokenizedAttrEntry;
	}

	private void setLicenseFromModify(List<String> roleProfileList,JCoFunction userData, ListIterator<AttributeRequest> attrIterator)throws ConnectorException {
		JCoTable table = null;
		if(_isCUASystem){
			  table = getTable(userData, "UCLASSSYS");
	          // CUA writes the whole list to the UCLASSSYS table; non-CUA fills the UCLASS
	          // structure from the remaining attribute requests.
	          buildTableFromAttributes(table, "UCLASSSYS", roleProfileList.iterator());
	          if (log.isDebugEnabled())
	  			log.debug("Set license data id from attribute request in UCLASSSYS table");		          
		}
		else
		{
			if (log.isDebugEnabled())
			log.debug("modify license NON_CUA");
			JCoStructure uclass = getImportStructure(userData, "UCLASS", false);
			buildStructureFromAttributes(uclass, attrIterator);
		}
				
	}
	
	private void unlockAccount(AbstractRequest objectReq, JCoDestination destination) throws ConnectorException{
		try {
			JCoFunction getDetail = getFunction(destination, "BAPI_USER_GET_DETAIL");
			getDetail.getImportParameterList().setValue("USERNAME", objectReq.getNativeIdentity());
			executeFunctionForTable(destination, getDetail, null);
			JCoStructure isLocked = getStructure(getDetail, "ISLOCKED",false);
			if(isLocked != null){
				Attributes<String, Object> lockedAttrs = buildAttributesFromStructure(isLocked);
				if(lockedAttrs != null){
					String wrongLogonAttemptLock = lockedAttrs.getString("WRNG_LOGON");
					String localLock = lockedAttrs.getString("LOCAL_LOCK");
					String globalLock = lockedAttrs.getString("GLOB_LOCK");
					// Only a wrong-password lock triggers the unlock; accounts locked only locally
					// or globally are left alone.
					if(Util.nullSafeCompareTo("L", wrongLogonAttemptLock)==0){
						log.info(new StringBuilder("Account ").append(objectReq.getNativeIdentity()).append(" is locked by wrong password attempt.").toString());
						alterAccountStatus(objectReq.getNativeIdentity(), "BAPI_USER_UNLOCK",objectReq);
						// The lock is applied again when a local or global lock was also set, so
						// only the wrong-password lock ends up lifted.
						if("L".equals(localLock) || "L".equals(globalLock)){
							alterAccountStatus(objectReq.getNativeIdentity(), "BAPI_USER_LOCK", objectReq);
						}
					}
				}
			}
		} catch (ConnectorException e) {
			if (log.isErrorEnabled())
				log.error("ConnectorException occured while unlock account on change password:- " + e.getMessage());
			// ConnectorException is rethrown unchanged; any other exception is wrapped so callers
			// see one type.
			throw e;
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error("Exception occured while unlock account on change password:- " + e.getMessage());
			throw new ConnectorException(e);
		}
	}
	
	public ArrayList<String> prepareRoleList(List<String> locRoleListWithDates, List<String> attributeValueList, Operation op){
		ArrayList<String> finalList= new ArrayList<String>();
		ArrayList<String> locRoleListWithoutDates = new ArrayList();
		Map roleMap = new HashMap();
		
		if(!Util.isEmpty(locRoleListWithDates))
		{
			int locRoleListSize = locRoleListWithDates.size();
			for(int index = 0; index < locRoleListSize; index++) { 
				String roleWithDates = locRoleListWithDates.get(index);
				String roleWithoutDates = null;
				
				if(Util.isNotNullOrEmpty(roleWithDates)) {
										
					if(_isCUASystem){
						
						// For CUA, only the first two backslash parts (system\role) are kept, and
						// any trailing date parts are dropped.
						String items[] = roleWithDates.split("\\\\");
						if(!Util.isEmpty(items))
						{
							roleWithoutDates = items[0] + "\\" + items[1];
						}
						
					} else if(!_isCUASystem) {
						// For non-CUA, only the text before the first "#" is kept.
						String items[] = roleWithDates.split("#");
						if(!Util.isEmpty(items))
						{
							roleWithoutDates = items[0];
						}						
					}
					
					// On a Remove, roles that were not requested keep their dated form so they are
					// sent back unchanged.
					if(op == Operation.Remove && !attributeValueList.contains(roleWithoutDates)) {
						finalList.add(roleWithDates);
 					} else {
 						locRoleListWithoutDates.add(roleWithoutDates);
 						// With duplicate role names, the last dated entry replaces earlier ones.
 						roleMap.put(roleWithoutDates, roleWithDates);
 					}
				}
			}
		}
		
		if(op == Operation.Remove) {
		
			for(String roleWithNoDate : locRoleListWithoutDates)
			{
				if(attributeValueList.contains(roleWithNoDate))
				{
					finalList.add(roleWithNoDate);
				} else {
					String roleWithDate = (String)roleMap.get(roleWithNoDate);
					finalList.add(roleWithDate);
				}
			}
		} else if(op == Operation.Set) {
			
			for(String attrVal : attributeValueList)
			{
				finalList.add(attrVal);
			}
		}
		
		return finalList;
		
	}
}
