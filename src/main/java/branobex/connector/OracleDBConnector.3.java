package branobex.connector;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import branobex.connector.util.JDBCUtil;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Message;

/**
 * Oracle flavour of the JDBC connector: builds account or group objects from a row, then adds
 * object privileges, system privileges and granted roles with further queries on the same
 * connection.
 */
public class OracleDBConnector extends JDBCConnector {

	private static Log log;
	/**
	 * Target name to privilege list for the object being built; buildObject replaces it before
	 * each fill, so the add*Privileges methods must not run before that.
	 */
	Map<String, List<String>> pMap;
	public String AUTHENTICATION_TYPE;
	JDBCConnector.JDBCObjectIterator iterator;
	 private boolean bLogEnabled;

	/**
	 * Decides what a missing identity does: false throws ConnectorException, true makes
	 * buildObject return null so iteration can go on.
	 */
	private boolean  _isMulti;
	public List<String> iiqCustomAttributeList;

	       

    /**
     * Returns null when the identity is missing and _isMulti is set, because the
     * customOracleException is caught below.
     */
    private ResourceObject buildObject(Connection argConnection,
			Schema argSchema, ResultSet argRslt, Map<String,Object> argOption)
			throws SQLException, ConnectorException,customOracleException, GeneralException {
		
		if (bLogEnabled)
		this.enterFunction("buildObject");
		
	    ResourceObject resourceObject = null;
	    String nativeIdentity = null;
	    Map cacheData = new HashMap();
		try{
			/* If we have not loaded the account id we can't continue */
			String id = argSchema.getIdentityAttribute();
			if (id != null) {
				nativeIdentity = argRslt.getString(id);
			    LoggerUtil.setNativeIdentity(nativeIdentity);

			}

			// Null both when the schema has no identity attribute and when the column value is SQL
			// NULL.
			if (nativeIdentity == null) {
				if(bLogEnabled)
				log.debug("Identity attribute [" + id + "]"
						+ " was not found.");
				if(!_isMulti)
				throw new ConnectorException("Identity attribute [" + id + "]"
						+ " was not found.");
				else
				
				{
					if(bLogEnabled)
					log.debug("The object " + id + " not found on server");
					throw new customOracleException(
							"The object " + id + " not found on server, continuing iteration for next object");
				}
			}



			/* Load the "name" attribute if the schema defines one */
			String nativeAttribute = argSchema.getDisplayAttribute();
			String name = null;
			if (nativeAttribute != null) {
				name = argRslt.getString(nativeAttribute);
			}


			String objectType = argSchema.getObjectType();

			/* Create the new ResourceObject */
			resourceObject = new ResourceObject(nativeIdentity, name, objectType);

			/* Add the rest of the attributes defined in the schema. */
			Attributes rsltAttrs =
				buildAttributes(argSchema, argRslt, argOption,argConnection);
			// jdbcbuildMapRule is read only when buildMapRule is null or empty.
			String buildMap = getStringAttribute("buildMapRule");
			if (Util.isNullOrEmpty(buildMap)) {
				buildMap = getStringAttribute("jdbcbuildMapRule");                        
			}
			if (Util.isNotNullOrEmpty(buildMap)) {
				Map temp = buildMap(argRslt, argSchema, cacheData, argConnection);
				// Rule output is merged last, so its keys overwrite same-named schema attributes.
				rsltAttrs.putAll(temp);

			}
			resourceObject.setAttributes(rsltAttrs);

		
			// Optionally build direct permissions list
			if ( argSchema.includePermissions() ) {
				// A fresh map per object keeps one object's permissions out of the next one's
				// list.
				pMap  = new HashMap<String, List<String>>();
				addDirectPermissions(argConnection, resourceObject);
				List permList = mapToPermList(pMap);
				if ( Util.size(permList) > 0 )
					resourceObject.put("directPermissions", permList);
			}
			
			// buildAttributes skips SYSTEM_PRIVILEGES and ROLES; they are filled here, and only
			// when the schema defines them.
			AttributeDefinition systemAttributes = argSchema.getAttributeDefinition("SYSTEM_PRIVILEGES");
			if(systemAttributes!=null){
				addSystemPermission(argConnection,resourceObject);
			}
			
			AttributeDefinition rolesAttributes = argSchema.getAttributeDefinition("ROLES");
			if(rolesAttributes!=null){
				addObjectRoles(argConnection,resourceObject);
			}

			if (bLogEnabled)
				this.exitFunction("ResourceObject");
		
		}catch(customOracleException c){
			if(bLogEnabled)
			log.debug("customOracleException" +c.getMessage());

		}
		
		return resourceObject;
	}
	 
	private void addSystemPermission(Connection argConnection,
			ResourceObject argRscObj) throws ConnectorException,SQLException{
		if(bLogEnabled)
		this.enterFunction("addSystemPermission");
		
        
		List<String> systemPrivilegeslist = new ArrayList<String>();
		addSystemPrivileges(argConnection, argRscObj, systemPrivilegeslist);
		String objectType= argRscObj.getObjectType();

		// Exact, case-sensitive match; admin privileges are added for "account" objects only.
		if(objectType.compareTo("account")==0){
			addAdminPrivileges(argConnection, argRscObj, systemPrivilegeslist);
		}

		// An empty list leaves SYSTEM_PRIVILEGES unset rather than set to an empty list.
		if(!Util.isEmpty(systemPrivilegeslist))
			argRscObj.put("SYSTEM_PRIVILEGES", systemPrivilegeslist);
		
		if (bLogEnabled)
		this.exitFunction("addSystemPermission");
	}
	
	protected Attributes<String,Object> buildAttributes(Schema argSchema, ResultSet argRslt, Map<String,Object> argOption, Connection argConnection)
	throws SQLException,ConnectorException {
	
		if (bLogEnabled)
		this.enterFunction("buildAttributes");
		
		String nObjectType = argSchema.getObjectType();
		
		Attributes spAttrs = new Attributes();
		
		AttributeDefinition attDef = null;
		Object obj = null;

		List strList = null;

		String attribName;
		List<String> attributeNames = (List<String>) Util.get(argOption, "attributeNames");
		
		// Names passed in options are used as given; only the schema's own list has the custom
		// attributes removed.
		if (attributeNames == null) {
			attributeNames = argSchema.getAttributeNames();
			if(iiqCustomAttributeList!=null){
				for( String custAttrName : iiqCustomAttributeList){
					if(attributeNames.contains(custAttrName)) {
						attributeNames.remove(custAttrName);
						if (log.isDebugEnabled ()) {
							log.debug("Skipped the custom Attribute " + custAttrName + " from attribute names");
						}	
					}
				}
			}
		}
		
		Iterator<String> itrAttrNames = attributeNames.iterator();
		while (itrAttrNames.hasNext()) {
			
			attribName = (String) itrAttrNames.next();

			attDef = argSchema.getAttributeDefinition(attribName);

			if (bLogEnabled)
				log.debug("Building attribute [" + attribName + "]" + " multi '" + attDef.isMultiValued() + "'");

			/* ROLES and SYSTEM_PRIVILEGES are filled in separately */
			if ("ROLES".compareTo(attribName) == 0 ||
					"SYSTEM_PRIVILEGES".compareTo(attribName) == 0) {

				if (bLogEnabled)
					log.debug("Filtering internal attribute [" + attribName + "]");
				continue;
			}else if(AUTHENTICATION_TYPE.compareTo(attribName) == 0){
				boolean schemaAttributeExists = checkIfColumnPresent(argConnection,AUTHENTICATION_TYPE,"DBA_USERS");
				if(!schemaAttributeExists){
					if(log.isDebugEnabled()){
						log.debug("AUTHENTICATION_TYPE Column does not exists in Oracle Database");
					}
					continue;
				}else{
					obj = argRslt.getObject(attribName);	
				}

			}else{
				obj = argRslt.getObject(attribName);
			}
			
			// The value must be a String in the first pattern. Output adds the AM/PM marker and
			// the default zone's name; the hour stays 24-hour. On a parse error the raw value is
			// kept.
			if(attribName.equalsIgnoreCase("LAST_LOGIN") && obj != null){
				SimpleDateFormat parseSDUTC = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");
				SimpleDateFormat parseDate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS aa z");
				try {
					Date lastLogindt = parseSDUTC.parse((String) obj);
					obj =  parseDate.format(lastLogindt);
				} catch (java.text.ParseException pe) {
					if(log.isErrorEnabled())
						log.error("Exception in parsing value for LAST_LOGIN ",pe);
				}
			}

			if (obj != null) {

				// Coercion comes first so the status checks below see the coerced value.
				obj = coerceValue(attDef, obj);

				/* Map the account status onto the disabled and locked flags */

				if (nObjectType.equalsIgnoreCase("account") && attribName.equalsIgnoreCase("ACCOUNT_STATUS") && obj instanceof String) {

					// OPEN clears IIQDisabled; any LOCKED sets it; any EXPIRED sets IIQLocked.
					// "EXPIRED & LOCKED" gives both true. Only all-upper or all-lower spellings
					// match.
					if (((String) obj).equalsIgnoreCase("OPEN")) {
						spAttrs.put("IIQDisabled", new Boolean(false));
					}

					if (((String) obj).indexOf("LOCKED") > -1 || ((String) obj).indexOf("locked") > -1) {
						spAttrs.put("IIQDisabled", new Boolean(true));
					}

					if (((String) obj).indexOf("EXPIRED") > -1 || ((String) obj).indexOf("expired") > -1) {
						spAttrs.put("IIQLocked", new Boolean(true));
					}

				}

				if (attDef.isMultiValued()) {

					strList = new ArrayList();

					// A string value is split into a list. An empty result leaves the attribute
					// unset.
					if (obj instanceof String) {
						strList = buildStringList(((String) obj), true);

					} else {

						strList = buildList(obj);

					}

					if (strList != null && strList.size() > 0)
						spAttrs.put(attribName, strList);

				} else {

					spAttrs.put(attribName, obj);
				}

			}

		}

		if (bLogEnabled)
			this.exitFunction("buildAttributes");

		return spAttrs;
	}

	/**
	 *  retrieve all the roles granted to the given object.
	 * @param argConnection java.sql.Connection
	 * @param argRscObj ResourceObject
	 * @throws ConnectorException
	 * @throws java.sql.SQLException
	 */
	void addObjectRoles(java.sql.Connection argConnection, ResourceObject argRscObj)throws java.sql.SQLException,  ConnectorException{
		if (bLogEnabled)
		this.enterFunction("addObjectRoles");
		
		PreparedStatement stGrantedRole = null;
		ResultSet rs = null;
		String objectName=getObjectName(argRscObj);
		try {
			if(objectName!=null){

				// The bound value is the ObjectWithAposTrophie form, not the raw name. With no
				// name, null is bound.
				objectName= ObjectWithAposTrophie(getObjectName(argRscObj));
			}

			String str = rolesSQL( argRscObj);

			stGrantedRole = getStatement(argConnection,str);	
			String nGrantedRole=null;
			stGrantedRole.setString(1, objectName);
			rs = executeStatement(stGrantedRole,true);
			List roleList = new ArrayList();

			while(rs.next()){
				nGrantedRole = (String)rs.getString("GRANTED_ROLE");
				roleList.add(nGrantedRole);       	
			}


			if(roleList.size()>0){
				argRscObj.put("ROLES",roleList);
			}
		} finally {
			//Close resultsets and statements
			closeResult(rs);
			rs=null;
			closeStatement(stGrantedRole);
			stGrantedRole=null;
		}

		if (bLogEnabled)
		this.exitFunction("addObjectRoles");
	}
	
	void addDirectPermissions(java.sql.Connection argConnection, ResourceObject argRscObj)throws java.sql.SQLException,  ConnectorException{
		
		if (bLogEnabled)
		this.enterFunction("addDirectPermissions");
		
		/* Add the object privileges into the permission map */
		addDirectPrivileges( argConnection,  argRscObj);

		if (bLogEnabled)
		this.exitFunction("addDirectPermissions");
	}
	/**
	 * retrieve all the rights which are associated with the given object.
	 * @param argConnection Connection
	 * @param argRscObj ResourceObject
	 * @throws ConnectorException
	 */
	private void addDirectPrivileges(java.sql.Connection argConnection, ResourceObject argRscObj) throws ConnectorException{
		PreparedStatement stDirectPriv = null;
		ResultSet rs = null;
		String targetName=null;
		String rightName = null;
		String objectName = null;
		List targetList=null;

		try{	
			objectName =getObjectName(argRscObj);

			if (objectName != null) {

				String sql = getObjectPrivilegesSQL(argRscObj);

				stDirectPriv = getStatement(argConnection,sql);
				stDirectPriv.setString(1, objectName);
				rs = executeStatement(stDirectPriv,true);

				while(rs.next()){
					targetName = rs.getString("TABLE_NAME");
					String schema = rs.getString("OWNER");
					//addSchemaToAttribute
					if (schema != null) {   

						// Key is OWNER.TABLE_NAME, the same form validateRightsBeforeRevoke
						// matches with OWNER || '.' || TABLE_NAME. With a null owner the bare
						// table name is used.
						targetName = schema + "."+targetName;
					}

					rightName = rs.getString("PRIVILEGE");
					targetList = pMap.get(targetName);
					if(targetList==null)	
						targetList = new ArrayList();

					// Rows are not de-duplicated, so a privilege returned twice is listed twice.
					targetList.add(rightName);
					pMap.put(targetName, targetList);
				}
			}
		}catch(Exception e){
			// Every failure, SQLException included, is passed up as a ConnectorException.
			throw new ConnectorException(e) ;
		}
		finally {
			closeResult(rs);
			rs=null;
			closeStatement(stDirectPriv);
			stDirectPriv=null;
		}
	}

	/**
	 * Validating already granted rights to the user before performing permission request operation.
	 * @param argConnection Connection
	 * @param targetName String
	 * @param rightsName String
	 * @param strUsername String
	 * @return true if the right is already granted on the target
	 * @throws ConnectorException
	 */
	private boolean validateRightsBeforeRevoke(Connection argConnection, String targetName, String rightsName, String strUsername) throws ConnectorException{

		PreparedStatement stGrantedRights=null;
		ResultSet rs = null;
		boolean isRightsValid = false;
		// A blank right becomes null. PRIVILEGE = NULL matches no row, so the method then returns
		// false.
		rightsName=Util.isNotNullOrEmpty(rightsName)? rightsName.trim(): null;
		try{
			//VERIFY THE GRANTED RIGHTS ARE PRESENT IN THE ORACLE DATABASE.
			stGrantedRights = getStatement(argConnection, "select * from SYS.DBA_TAB_PRIVS where GRANTEE = ? and  OWNER || '.' || TABLE_NAME=? AND PRIVILEGE = ?");
			stGrantedRights.setString(1,strUsername);
			stGrantedRights.setString(2, targetName);
			stGrantedRights.setString(3, rightsName);
			rs = executeStatement(stGrantedRights,true);
			if(rs.next()){
				isRightsValid = true;
			}                     

		}catch(Exception e){
			if (log.isErrorEnabled())
				log.error("Unable to validate user rights- ",e);
			throw new ConnectorException(new Message(Message.Type.Info,
					"con_create_oracle_invalid_permission_message"),e);

		}
		finally{
			closeResult(rs);
			closeStatement(stGrantedRights);
		}

		return isRightsValid;

	}


	/**
	 * Retrieve all the rights which are associated with the given object on tables/views column level. The column string is formatted as
	 * TABLE:[table name]:COLUMN:[column name].
	 * @param argConnection java.sql.Connection
	 * @param argRscObj ResourceObject
	 * @throws java.sql.SQLException
	 */
	void addDirectPermissionsOnColumns(java.sql.Connection argConnection, ResourceObject argRscObj) throws java.sql.SQLException{
		if (bLogEnabled)
		this.enterFunction("addDirectPermissionsOnColumns");

		java.sql.Statement statement = null;
		java.sql.ResultSet result = null;

		try {
			statement = argConnection.createStatement();
			String sql = getColumnPrivilegesSQL(argRscObj);

			String tableName=null;
			String columnName=null;
			String rightName=null;
			List targetList=null;

			/* The column privileges query runs as a plain statement */
			boolean status = statement.execute(sql);
			if(status){
				result = statement.getResultSet();
				while (result.next()) {

					tableName = result.getString("TABLE_NAME");
					columnName = result.getString("COLUMN_NAME");
					// Without both names the key is the raw column name, which may be null.
					if((tableName!=null)&&(columnName!=null))
						columnName = "TABLE:"+tableName+":COLUMN:"+columnName;

					rightName = result.getString("PRIVILEGE");
					targetList = pMap.get(columnName);
					if(targetList==null)	
						targetList = new ArrayList();

					targetList.add(rightName);
					pMap.put(columnName, targetList);
				}

			}
		} finally {
			closeResult(result); result = null;
			closeStatement(statement); statement = null;
		}

		if (bLogEnabled)
		this.exitFunction("addDirectPermissionsOnColumns");
	}
	
	/**
	 * Retrieve the system privileges granted to the specified object, together with their admin option.
	 * @param argConnection java.sql.Connection
	 * @param argRscObj ResourceObject
	 * @throws ConnectorException
	 * @throws java.sql.SQLException
	 */
	public void addSystemPrivileges(java.sql.Connection argConnection,ResourceObject argRscObj, List<String> systemPrivilegeslist) throws java.sql.SQLException, ConnectorException {
		if (bLogEnabled)
		this.enterFunction("addSystemPrivileges");
		
		PreparedStatement stSysPrivileges =null;
		ResultSet rs =null; 

		String privilegeName = null;
		String adminOption = null;
		String nObjectName = null;
		try {
			if (getObjectName(argRscObj) != null){

				nObjectName = getObjectName(argRscObj);
			}
			String sql = getSystemPrivilegesSQL(argRscObj);

			stSysPrivileges = getStatement(argConnection,sql);
			// Null is bound when the object has no name.
			stSysPrivileges.setString(1, nObjectName);

			rs = executeStatement(stSysPrivileges,true);

			while (rs.next()) {
				privilegeName = rs.getString("PRIVILEGE");
				adminOption = rs.getString("ADMIN_OPTION");
				// Each entry reads like "CREATE SESSION (ADMIN_OPTION ='NO')".
				systemPrivilegeslist.add(privilegeName+" (ADMIN_OPTION ='"+adminOption+"')");

			}
		} finally {
			closeResult(rs); rs = null;
			closeStatement(stSysPrivileges); stSysPrivileges = null;
		}

		if (bLogEnabled)
		this.exitFunction("addSystemPrivileges");
	}
	
	 /**
     * adds admin privileges into system permission list.
     * @param argConnection Connection
     * @param argRscObj ResourceObject
     * @param systemPrivilegeslist List<String>
     * @throws java.sql.SQLException
     * @throws ConnectorException
     */
    public void addAdminPrivileges(java.sql.Connection argConnection, ResourceObject argRscObj, List<String> systemPrivilegeslist) throws java.sql.SQLException, ConnectorException {
        if (bLogEnabled)
        	this.enterFunction("addAdminPrivileges");
        
        PreparedStatement stAdminPrivileges =null;
        ResultSet rs =null;     
        String objectName = null;
        try {
            objectName = getObjectName(argRscObj);
            if(objectName!=null){
                stAdminPrivileges = getStatement(argConnection,"select * from V$PWFILE_USERS where USERNAME=?");              
                stAdminPrivileges.setString(1, objectName);
                rs = executeStatement(stAdminPrivileges,true);
                // Only the first matching row is passed on.
                if (rs.next()) {
                    populateAdminprivileges(rs,systemPrivilegeslist);
                }                   
            }
           
        }catch(Exception e){
            // A missing or unreadable view and any exception with a null message are only logged.
            // Every other exception is thrown.
            if(e.getMessage()!=null && !(e.getMessage().contains("table or view does not exist"))){
        		throw new ConnectorException(e);  
            }
            else if(bLogEnabled)
            	log.debug("Exception while retrieving admin privileges: "+e);
        } finally {
            JDBCUtil.closeResult(rs); rs = null;
            JDBCUtil.closeStatement(stAdminPrivileges); stAdminPrivileges = null;
        }
   
        if (bLogEnabled)
        	this.exitFunction("addAdminPrivileges");
    }
	
}
