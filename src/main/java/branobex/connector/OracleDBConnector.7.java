package branobex.connector;

import connector.common.Util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import branobex.object.ProvisioningPlan;
import branobex.tools.Message;

public class OracleDBConnector extends JDBCConnector {

    private static Log log;

    public String AUTHENTICATION_TYPE;
    public String QUOTA_SIZE_TEMP_TABLE;
    public String QUOTA_SIZE_DEF_TABLE;

    public String PASSWORD_EXP;
    public String EXTERNAL_NAME;
    private boolean bLogEnabled;
    private String _operationName = null;

    /**
     * Procedure to revoke the comma separated sysprivs/roles from the role name passed
     *
     * @param con
     * @param TargetName
     * @param role
     * @throws ConnectorException
     */
    private void removeGroupPermission(Connection con,String TargetName,String role) throws ConnectorException {
    	StringBuilder query = new StringBuilder();
    	String errorMsg = null;
    	Statement statement = null;
    	boolean roleToRemoveExist = false;
    	boolean sysPrivExist = false;
    	List<String> roleList = new ArrayList<String>();
    	roleList.add(role);
    	List<String> tempProvisioningList = new ArrayList<String>();
		tempProvisioningList.addAll(Arrays.asList(TargetName.split(",")));
		if(!Util.isEmpty(tempProvisioningList)) {
			sysPrivExist = checkForSysPrivExist(con, tempProvisioningList, role);
		}
		roleToRemoveExist = checkForRoleExist(con, roleList, role);
		if(sysPrivExist && roleToRemoveExist) {
	    	try{
	        	statement = con.createStatement();
	            query.append("REVOKE ");
	            query.append(TargetName);
	            query.append(" FROM ");
	            query.append("\"");
	            query.append(role.replace("\"", "\"\""));
	            query.append("\"");
	            statement.execute(query.toString());
	        }
	        catch(SQLException se){
	        	if (bLogEnabled){
	                writeExceptionInLog(se); 
	            }
	        	
	            errorMsg = se.getMessage();
	            if (!errorMsg.contains("ORA-01952")){
	            	throw new ConnectorException(errorMsg);
	            }
	            
	        }
	        catch(Exception e){
	        	throw new ConnectorException(e.getMessage());
	        }
		} else {
			throw new ConnectorException(new Message(Message.Type.Info, "con_create_oracle_role_privileges_exist_error"));
		}
        
    }

    /*
     * This Method is called for create role to group operation
     */
    public void addRoleToGroupInCreate(Connection connection, List<String> roleListProvisioning, List<String> sysPrivListProvisioning, String objectName) throws ConnectorException {
        if(bLogEnabled)
            enterFunction("addRoleToGroupInCreate");

        List tempProvisioningList = null;
        boolean roleExist = false;
        boolean sysPrivExist = false;
        String entitlementsToAdd = null;
        String entitlementsToAddWithAdminOption = null;
        
        if(roleListProvisioning != null
                && roleListProvisioning.size()>0){
            
            tempProvisioningList = new ArrayList();
            tempProvisioningList.addAll(roleListProvisioning); 
            
            //Check if all role to be added exist in oracle or not
            if(tempProvisioningList!=null && tempProvisioningList.size()>0){
                roleExist = checkForRoleExist(connection,tempProvisioningList,objectName);
            }

            if(tempProvisioningList.size()>0 && roleExist){
                entitlementsToAdd = addRoles(connection,tempProvisioningList,objectName);                                    
            }
	        
        }
        
        if(sysPrivListProvisioning != null
                && sysPrivListProvisioning.size()>0){
            
            if(tempProvisioningList!=null){
                tempProvisioningList.clear();
            }
            if(tempProvisioningList==null){
                tempProvisioningList = new ArrayList();
            }
            tempProvisioningList.addAll(sysPrivListProvisioning);
            
            if(tempProvisioningList!=null && tempProvisioningList.size()>0){
                sysPrivExist = checkForSysPrivExist(connection, tempProvisioningList, objectName);
            }

            if(tempProvisioningList.size()>0 && sysPrivExist){
                //Add admin option privileges
                entitlementsToAddWithAdminOption = addSysPrivsAdminOption(connection,tempProvisioningList,objectName);

                //check for exisiting sys privs and then add
                if(entitlementsToAdd == null){
                    entitlementsToAdd = addSysPrivsNoAdminOptin(connection, tempProvisioningList, objectName);
                }
                else{
                    String SysPrivToAdd = addSysPrivsNoAdminOptin(connection, tempProvisioningList, objectName);     
                    if(SysPrivToAdd != null){                        
                        entitlementsToAdd = entitlementsToAdd +","+SysPrivToAdd;    
                    }
                }
            }                        
        }

        //Add all the sysprivs and roles without admin option in oracle, if any
        if(entitlementsToAdd!=null){
            addEntitlementsWithoutAdminOption(connection,entitlementsToAdd, objectName);
        }

        //add all the admin previlege entitlements
        if(entitlementsToAddWithAdminOption!=null){
            addEntitlementsWithAdminOption(connection,entitlementsToAddWithAdminOption,objectName); 
        }

        if(bLogEnabled)
            exitFunction("addRoleToGroupInCreate");
    }
    /*
     * This Method is called for create operation
     * Handle attribute provisioning for account object
     */
    public void handleAttributeRequestAccount(Connection connection,ListIterator<ProvisioningPlan.AttributeRequest> itrProvList,String objectName,boolean isAdd) throws ConnectorException{
        if(bLogEnabled)
            enterFunction("handleAttributeRequestAccount");
        
        String password = null;
        String defTableSpace = null;
        String tempTableSpace = null;
        String profile = null;
        String authType = "PASSWORD";
        ProvisioningPlan.Operation passwordOp = null;
        ProvisioningPlan.Operation defTableSpaceOp = null;
        ProvisioningPlan.Operation tempTableSpaceOp = null;
        ProvisioningPlan.Operation profileOp = null;
        ProvisioningPlan.Operation authTypeOp = null;
        ProvisioningPlan.AttributeRequest provElements = null;
        String objAttrName = null;
        Object objAttrValue = null;
        boolean external = false; 
        boolean global = false;
        String globaluserName = null;
        boolean password_expire = false;
        String quota_sizeDefTableSpace = null;
        String quota_sizeTempTableSpace = null;
        String external_name = null;
        
        boolean authPass = true;
        Map attrMap = null;
        List sysPrivListProvisioningtoAdd = new ArrayList();
        List sysPrivListProvisioningtoRemove = new ArrayList();
        List roleListProvisioningToAdd = new ArrayList();
        List roleListProvisioningToRemove = new ArrayList();
       
        // Get all the AttributeRequest provisioning elements
        //Get attributes and roles for add/modify
        while(itrProvList.hasNext()){

            provElements = itrProvList.next();
            objAttrName = provElements.getName();
            objAttrValue = provElements.getValue();
            
            if(objAttrName != null){
                if(objAttrName.equals("ROLES") && objAttrValue !=null){
                    if(objAttrValue != null){
                        if(objAttrValue instanceof String && provElements.getOp().name().equalsIgnoreCase("Add")){
                            roleListProvisioningToAdd.add((String)objAttrValue);
                        }
                        if(objAttrValue instanceof List && provElements.getOp().name().equalsIgnoreCase("Add")){
                            roleListProvisioningToAdd.addAll((List)objAttrValue);
                        }
                        if(objAttrValue instanceof String && provElements.getOp().name().equalsIgnoreCase("Remove")){
                            roleListProvisioningToRemove.add((String)objAttrValue);
                        }
                        if(objAttrValue instanceof List && provElements.getOp().name().equalsIgnoreCase("Remove")){
                            roleListProvisioningToRemove.addAll((List)objAttrValue);
                        }
                    }
                    provElements.getOp();
                }
                if(objAttrName.equals("SYSTEM_PRIVILEGES")){
                    if(objAttrValue != null){
                        if(objAttrValue instanceof String && provElements.getOp().name().equalsIgnoreCase("Add")){
                            sysPrivListProvisioningtoAdd.add((String)objAttrValue);
                        }
                        if(objAttrValue instanceof List && provElements.getOp().name().equalsIgnoreCase("Add")){
                            sysPrivListProvisioningtoAdd.addAll((List)objAttrValue);
                        }
                        if(objAttrValue instanceof String && provElements.getOp().name().equalsIgnoreCase("Remove")){
                            sysPrivListProvisioningtoRemove.add((String)objAttrValue);
                        }
                        if(objAttrValue instanceof List && provElements.getOp().name().equalsIgnoreCase("Remove")){
                            sysPrivListProvisioningtoRemove.addAll((List)objAttrValue);
                        }
                    }
                    provElements.getOp();
                }
                if(objAttrName.equalsIgnoreCase("Password")){
                    passwordOp = provElements.getOp();
                    if(objAttrValue != null){
                        if(objAttrValue instanceof String) {
                            password = (String)objAttrValue;
                        }
                    }
                }
                if(objAttrName.equals("DEFAULT_TABLESPACE")){
                    if(objAttrValue != null){
                        if(objAttrValue instanceof String){
                            defTableSpace = (String)objAttrValue;
                        }
                    }
                    defTableSpaceOp = provElements.getOp();
                }
                if(objAttrName.equals("TEMPORARY_TABLESPACE")){
                    if(objAttrValue != null){
                        if(objAttrValue instanceof String) {
                            tempTableSpace = (String)objAttrValue;
                        }
                    }
                    tempTableSpaceOp = provElements.getOp();
                }
                if(objAttrName.equals("PROFILE")){
                    if(objAttrValue != null){
                        if(objAttrValue instanceof String){
                            profile = (String)objAttrValue;
                        }
                    }
                    profileOp = provElements.getOp();
                }
                if(objAttrName.equalsIgnoreCase(AUTHENTICATION_TYPE)){
                    if(objAttrValue instanceof String) {
                        authType = (String)objAttrValue;
                    }
                    if(authType.equalsIgnoreCase("EXTERNAL")){
                        external = true;
                        authPass = false;
                    }
                    else if(authType.equalsIgnoreCase("GLOBAL")){
                        global = true;
                        authPass = false;
                    }

                    authTypeOp = provElements.getOp();
                    if(log.isDebugEnabled()) log.debug("authentication type - " + authType);
                }
                if(objAttrName.equalsIgnoreCase(EXTERNAL_NAME)){
                    if(objAttrValue instanceof String) {
                        external_name = (String)objAttrValue;
                    }
                    if(log.isDebugEnabled()) log.debug("EXTERNALUESRNAME - " + external_name);
                }
                
                if(objAttrName.equalsIgnoreCase(QUOTA_SIZE_TEMP_TABLE)){
                    if(objAttrValue instanceof String){
                        quota_sizeTempTableSpace = (String)objAttrValue;
                    }
                    if(log.isDebugEnabled()) log.debug("quota size for temp tablespace - " + quota_sizeTempTableSpace);
                }
                if(objAttrName.equalsIgnoreCase(QUOTA_SIZE_DEF_TABLE)){
                    if(objAttrValue instanceof String){
                        quota_sizeDefTableSpace = (String)objAttrValue;
                    }
                    defTableSpaceOp = provElements.getOp();
                    if(log.isDebugEnabled()) log.debug("quota size for default tablespace - " + quota_sizeDefTableSpace);
                }
                if(objAttrName.equalsIgnoreCase(PASSWORD_EXP)){
                	if(objAttrValue instanceof Boolean){
                        password_expire = (Boolean)objAttrValue;
                    }
                    if(log.isDebugEnabled()) log.debug("password exp - " + password_expire);
                }
                if(objAttrName.equalsIgnoreCase("GlobalUserName")){
                	if(objAttrValue instanceof String){
                        globaluserName = (String)objAttrValue;
                    }
                    if(log.isDebugEnabled()) log.debug("globalusername - " + globaluserName);
                }
            }
        }	
        
        //call Create function. This function is called only in case of add operation (and not for update operation).
        if(isAdd){
            attrMap = new HashMap();
            if(objectName != null) {
                attrMap.put("userName",objectName);
            }
            if(password != null) {
                attrMap.put("password",password);
            }
            attrMap.put("external",external);
            attrMap.put("global",global);
            attrMap.put("authPass",authPass);
            if(globaluserName != null){
                attrMap.put("globaluesrName",globaluserName);
            }
        	if(defTableSpace != null){
                attrMap.put("default_tableSpace",defTableSpace);
            }
            if(tempTableSpace != null){
                attrMap.put("temp_tableSpace",tempTableSpace);
            }
            if(profile != null){
                attrMap.put("profile",profile);
            }
            if(authType != null){
                attrMap.put("authType",authType);
            }
            attrMap.put("password_expire",password_expire);
            if(quota_sizeDefTableSpace != null){
                attrMap.put("quota_sizeDefTableSpace",quota_sizeDefTableSpace);
            }
            if(quota_sizeTempTableSpace != null){
                attrMap.put("quota_sizeTempTableSpace",quota_sizeTempTableSpace);
            }
            if (!Util.isNullOrEmpty(external_name)) {
				attrMap.put(EXTERNAL_NAME, external_name);
			}
            try{
                createUser(connection,attrMap,roleListProvisioningToAdd,sysPrivListProvisioningtoAdd);
            }
            catch(ConnectorException ex){
                throw ex;
            }
            
        }
        
        //if any of the attribute is set in update operation, then modify the user
        if(! isAdd && objectName != null){
            if(Util.isNotNullOrEmpty(profile) ||
               Util.isNotNullOrEmpty(defTableSpace) ||
               Util.isNotNullOrEmpty(tempTableSpace) ||
               "EXTERNAL".equalsIgnoreCase(authType) ||
               "GLOBAL".equalsIgnoreCase(authType) ||
               Util.isNotNullOrEmpty(password) ||
               "enable".equalsIgnoreCase(_operationName) ||
               "disable".equalsIgnoreCase(_operationName) ||
               Util.isNotNullOrEmpty(quota_sizeDefTableSpace)){
                modifyUser(connection,password, passwordOp, profile, profileOp, defTableSpace, defTableSpaceOp, tempTableSpace, tempTableSpaceOp, authType, authTypeOp, objectName, quota_sizeDefTableSpace);
            }
            modifyUserEntitlemnet(connection,roleListProvisioningToAdd,roleListProvisioningToRemove,sysPrivListProvisioningtoRemove,sysPrivListProvisioningtoAdd,objectName);
        }

        if(bLogEnabled)
            exitFunction("handleAttributeRequestAccount");
    }

    /*
     * This Method is called by handleAttributeRequestAccount function
     * This function is used to add/remove roles and sys privs from user
     */
    public void modifyUserEntitlemnet(Connection connection,List<String> roleListProvisioningToAdd,List<String> roleListProvisioningToRemove,List<String> sysPrivListProvisioningtoRemove,List<String> sysPrivListProvisioningtoAdd,String objectName) throws ConnectorException{
        if(bLogEnabled)
            enterFunction("modifyUserEntitlement");

        String entitlementsToAdd = null;
        String entitlementsToRemove = null;
        String entitlementsToAddWithAdminOption = null;
        String adminPrevilegesToAdd=null;
        String adminPrevilegesToRemove = null;
        
        try{
            //ROLES -  Add and Remove role
            if(roleListProvisioningToAdd!=null && roleListProvisioningToAdd.size()>0){
                //Check if all role to be added exist in oracle or not
                if(checkForRoleExist(connection,roleListProvisioningToAdd,null)){
                    entitlementsToAdd = addRoles(connection,roleListProvisioningToAdd,objectName);
                }
            }
            if(roleListProvisioningToRemove!=null && roleListProvisioningToRemove.size()>0){
                //Check if role to be revoked exist in oracle or not
                if(checkForRoleExist(connection,roleListProvisioningToRemove,null)){
                    entitlementsToRemove = removeRoles(connection,roleListProvisioningToRemove,objectName);
                }
            }

            //Sys Privileges - Remove sys Privileges
            if(sysPrivListProvisioningtoRemove!=null && sysPrivListProvisioningtoRemove.size()>0){
                //Check if all sys priv's to be revoked exist or not
                if(checkForSysPrivExist(connection,sysPrivListProvisioningtoRemove,null)){

                    adminPrevilegesToRemove = addAdminPrivsNoAdminOptin(sysPrivListProvisioningtoRemove);

                    if(entitlementsToRemove == null){
                            entitlementsToRemove = removeSysprivs(connection, sysPrivListProvisioningtoRemove, objectName);                                                
                    }
                    else{
                        String tempEntitlement = null;
                        tempEntitlement = removeSysprivs(connection, sysPrivListProvisioningtoRemove, objectName);                                  
                        if(tempEntitlement != null){
                            entitlementsToRemove = entitlementsToRemove + "," + tempEntitlement;   
                        }
                    }                    
                }
            }

            //Sys Privileges - Add Sys Privileges
            if(sysPrivListProvisioningtoAdd!=null && sysPrivListProvisioningtoAdd.size()>0){
                //Check if all sys priv exist
                if(checkForSysPrivExist(connection,sysPrivListProvisioningtoAdd,null)){

                    adminPrevilegesToAdd = addAdminPrivsNoAdminOptin(sysPrivListProvisioningtoAdd);
                    
                    entitlementsToAddWithAdminOption = addSysPrivsAdminOption(connection,sysPrivListProvisioningtoAdd,objectName);

                    ///check for exisiting sys privs and then add
                    if(entitlementsToAdd == null){
                        entitlementsToAdd = addSysPrivsNoAdminOptin(connection, sysPrivListProvisioningtoAdd, objectName);
                    }
                    else{
                        String SysPrivToAdd = addSysPrivsNoAdminOptin(connection, sysPrivListProvisioningtoAdd, objectName);                                
                        if(SysPrivToAdd != null){
                            entitlementsToAdd = entitlementsToAdd +","+SysPrivToAdd;    
                        }
                    }
                }
            }

            //Remove all the sysprivs and roles in oracle, if any
            if(entitlementsToRemove!=null){
                removeEntitlements(connection,entitlementsToRemove, objectName);
            }

            if(adminPrevilegesToRemove!=null){
                removeEntitlements(connection,adminPrevilegesToRemove, objectName);
            }

            //Add all the sysprivs and roles without admin option in oracle, if any
            if(entitlementsToAdd!=null){
                addEntitlementsWithoutAdminOption(connection,entitlementsToAdd, objectName);
            }

            //add all the admin previlege entitlements
            if(entitlementsToAddWithAdminOption!=null){
                addEntitlementsWithAdminOption(connection,entitlementsToAddWithAdminOption,objectName); 
            }

            //Administer privileges are also granted without admin option
            if(adminPrevilegesToAdd!=null){
                addEntitlementsWithoutAdminOption(connection,adminPrevilegesToAdd, objectName);
            }
        }
        catch(Exception e){
            if(bLogEnabled)
                log.debug("User entitlements not modified", e);
            throw new ConnectorException("User entitlements not modified" + e);
        }
        if(bLogEnabled)
            exitFunction("modifyUserEntitlement");            
    }

}
