package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import branobex.object.Attributes;
import branobex.object.ProvisioningPlan;
import branobex.object.ResourceObject;

public class SAPHANAConnector extends JDBCConnector {
	
	/*logger object*/
	private static final ConnectorLogger log = ConnectorLogger.getLogger("com.branobex.connector.hana", SAPHANAConnector.class);
	
	private JDBCObjectIterator iterator;

	enum SAPHANAGroupType {
		CATALOG_ROLES,
		REPOSITORY_ROLES,
		SYSTEM_PRIVILEGES,
		APPLICATION_PRIVILEGES
	}
	
	enum PasswordMode {
		INITIAL,
		PERMANENT
	}

	private List<SAPHANAGroup> _listOfHANAGroups;
	
	private ResourceObject _currentResourceObject;
	private ProvisioningPlan.ObjectOperation currentOperationType;
	private String _applicationName;
	private boolean manageFutureDatedAccounts;

	/**
	 * This is used to handle account request.
	 * This will retieve all attribute values required for particular attribute along with its operation mentioned.
	 * This will retrieve all operation request that containing changes of privileges, catalog roles, system privileges,
	 * 	repository privileges and Application privileges are added in this instance and will process it.
	 * 
	 * @param connection Database connection
	 * @param itrProvList List of all attributes with their request
	 * @param req ProvisioningPlan for the given operation
	 * @param objectName Name of object on which operation is to performed
	 * @param userId User id
	 * @param isModify Boolean to flag whether operation is Modify or Not
	 * @throws ConnectorException General Exception
	 */
    private void handleAttributeRequestAccount(Connection connection, ListIterator<ProvisioningPlan.AttributeRequest> itrProvList, ProvisioningPlan.AbstractRequest req,
    		String objectName, String userId, boolean isModify) throws ConnectorException, SQLException {

        ProvisioningPlan.AttributeRequest provElements = null;
        String objAttrName = null;
        Object objAttrValue = null;
        boolean isEntitlementAttrReq = false;
        String password=null;
        String userName=null;
        boolean isPreExpire=false;
        String isRestricted=null;
        PasswordMode passwordMode = null;
        String emailAddress=null;
        String timeZone=null;
        String validFrom=null;
        String validUntil=null;
        String disablePassword=null;
        String isClientConnectEnabled=null;
        Map attrMap = new HashMap<>();
        
        _listOfHANAGroups = new ArrayList<>();
        
        while (itrProvList.hasNext()) {
            provElements = itrProvList.next();
            objAttrName = provElements.getName();
            objAttrValue = provElements.getValue();
            
            isEntitlementAttrReq = 	(objAttrName.equals(SAPHANAGroupType.CATALOG_ROLES.toString())
                    || objAttrName.equals(SAPHANAGroupType.REPOSITORY_ROLES.toString())
                    || objAttrName.equals(SAPHANAGroupType.SYSTEM_PRIVILEGES.toString())
                    || objAttrName.equals(SAPHANAGroupType.APPLICATION_PRIVILEGES.toString()));
            
            if(objAttrName.equalsIgnoreCase("USER_NAME")){
            	userName= Util.otos(objAttrValue);
            	attrMap.put("USER_NAME", userName);
        	   /*converting all user name in capital before creating the user*/
            	provElements.setValue(userName.toUpperCase());	
            }
            
            if(objAttrName.equalsIgnoreCase("Password")){
            	password = Util.otos(objAttrValue);
            	attrMap.put("Password", password);

            	Attributes attrAgrument = provElements.getArguments();
            	if(attrAgrument != null){
        			 String preExpireVal=attrAgrument.getString("preExpire");
            		 if(Util.isNotNullOrEmpty(preExpireVal) && preExpireVal.equals("true")){
            			 String objectNameToLog = objectName;
        				 log.debug(() -> "Change password request sent by admin for user "+objectNameToLog+",preExpire found" );
            			 isPreExpire=true;
            		 }
            	}
            }
            // FORCE_PWD_CHG_ON_NEXT_LOGON is mapped to the PasswordMode parameter.
            if(objAttrName.equalsIgnoreCase("FORCE_PWD_CHG_ON_NEXT_LOGON") && objAttrValue != null){
            	String isForcePwdChangeOnNextLogon = Util.otos(objAttrValue);
            	if(Util.isNotNullOrEmpty(isForcePwdChangeOnNextLogon)){
            		if(isForcePwdChangeOnNextLogon.equalsIgnoreCase("YES"))
            			passwordMode = PasswordMode.INITIAL;
            		else if(isForcePwdChangeOnNextLogon.equalsIgnoreCase("NO"))
            			passwordMode = PasswordMode.PERMANENT;
            		attrMap.put("PasswordMode", passwordMode);
            	}
            }
        	   
            if(objAttrName.equals("IS_RESTRICTED")){
            	 isRestricted= Util.otos(objAttrValue);
            	 attrMap.put("IS_RESTRICTED", isRestricted);
            }
            
            if(objAttrName.equalsIgnoreCase("EMAIL_ADDRESS")){
            	emailAddress= Util.otos(objAttrValue);
            	attrMap.put("EMAIL_ADDRESS", emailAddress);
            	provElements.setValue(emailAddress);
            }
            
          	if(objAttrName.equalsIgnoreCase("TIME_ZONE")){
          		timeZone= Util.otos(objAttrValue);
          		attrMap.put("TIME_ZONE", timeZone);
          		provElements.setValue(timeZone);
          	}
          	
        	if(objAttrName.equalsIgnoreCase("VALID_FROM")){
        		validFrom= Util.otos(objAttrValue);
        		attrMap.put("VALID_FROM", validFrom);
        		provElements.setValue(validFrom);
        	}
        	
        	if(objAttrName.equalsIgnoreCase("VALID_UNTIL")){
        		validUntil= Util.otos(objAttrValue);
        		attrMap.put("VALID_UNTIL", validUntil);
        		provElements.setValue(validUntil);
        	}
        	
        	if(objAttrName.equalsIgnoreCase("DISABLE_PASSWORD")){
        		disablePassword= Util.otos(objAttrValue);
        		attrMap.put("DISABLE_PASSWORD", disablePassword);
        		provElements.setValue(disablePassword);
        	}
            
    		//Below field is activate for Modify operation ONLY not for Create.
           	if(isModify){
	    		if(objAttrName.equalsIgnoreCase("IS_CLIENT_CONNECT_ENABLED")){
	    			isClientConnectEnabled= Util.otos(objAttrValue);
	    	   		attrMap.put("IS_CLIENT_CONNECT_ENABLED", isClientConnectEnabled);
	    	   		provElements.setValue(isClientConnectEnabled);
	    		}
           	}
           	
            // If the current changes requests are for entitlements then creating the SAPHANAGroup object
            // for each individual entitlement.
            if (isEntitlementAttrReq) {
                ProvisioningPlan.Operation op = provElements.getOp();
                if (objAttrValue == null || op == null) {
                    throw new ConnectorException("Attribute Request does not contain value or the operation" +
                            " to be performed on it.");
                }

                processAttrRequest(objAttrName, objAttrValue, op, provElements);
            }
        }
        
        // If the current sub requests contains any changes for entitlements, then processing it using
        // objects of SAPHANAGroup.
        if(!Util.isEmpty(_listOfHANAGroups)){
        	log.debug(() -> "Size of list containing SAPHANAGroup objects from in handleAttributeRequestAccount method is : "+_listOfHANAGroups.size());
        }
        if(_currentResourceObject == null){
	        	try {
	        		objectName = createUser(connection, attrMap, req);
	        		String objectNameToLog = objectName;
	        		log.info(() -> "User created with username: "+objectNameToLog+ " for application "+_applicationName);
	        	} catch (Exception e) {
				throw new ConnectorException(e);
	        	}
        }else{
        	try {
        		modifyUser(connection, attrMap, objectName);
        		String username = objectName;
        		log.info(() -> "User "+username+ " updated successfully for application "+_applicationName );
        	} catch (Exception e) {
				throw new ConnectorException(e);
        	}
        	
        	if(Util.isNotNullOrEmpty(password)){
        		/* escaping the password from SQL quotes */
        	    password = escapeQuotes(password, connection,"SELECT ESCAPE_DOUBLE_QUOTES(?) \"ESCAPED_INPUT_SEQUENCE\" FROM DUMMY;");
        	    if(!Util.isNothing(password)){
        	    	changePassword(password, objectName, connection, isPreExpire);
        	   		List authTypeList =Util.otol(_currentResourceObject.get("AUTHENTICATION_TYPE"));
        	   		// Enable password authentication when it is not among the user's authentication types
        	   		if(_currentResourceObject != null && authTypeList == null || !authTypeList.contains("Password")){
        	   			enablePassword(connection, objectName);
        	   		}
        	    }
        	}
        }
        if(!Util.isEmpty(_listOfHANAGroups)){
            processEntitlements(connection, objectName);
        }
    }
    
	/**
	 * This method is responsible to modify the existing use in SAP HANA database, based on sub attributes
	 * requested from IIQ
	 * 
	 * @param connection
	 * @param attrMap
	 * @param userName
	 * @throws ConnectorException
	 */
    private void modifyUser(Connection connection, Map<String, Object> attrMap, String userName) throws ConnectorException {
    	String isRestricted=null,emailAddress=null,timeZone=null,validFrom=null,validUntil=null,disablePassword=null;
    	String isClientConnectEnabled=null;
    	
		List<String> alterQueryList = null;
		StringBuilder alterQueryToUpdateParameters = new StringBuilder();
		PreparedStatement stmt = null;
		boolean isParameter=false;
		
		try {
			//get all the parameter required from IIQ side
			String temp = Util.getString(attrMap, "IS_RESTRICTED");
			if(!Util.isNullOrEmpty(temp))
				isRestricted = temp;
			
			temp = Util.getString(attrMap, "EMAIL_ADDRESS");
			if(!Util.isNullOrEmpty(temp)){
				emailAddress = temp;
				isParameter = true;
			}
			
			temp = Util.getString(attrMap, "TIME_ZONE");
			if(!Util.isNullOrEmpty(temp)){
				timeZone = temp;
				isParameter = true;
			}
			
			temp = Util.getString(attrMap, "VALID_FROM");
			// Valid from is not applied on an Enable operation
			if(!Util.isNullOrEmpty(temp)  && currentOperationType != ProvisioningPlan.ObjectOperation.Enable){
				validFrom = temp;
			}
			
			temp = Util.getString(attrMap, "VALID_UNTIL");
			if(!Util.isNullOrEmpty(temp)){
				validUntil = temp;
			}
			
			temp = Util.getString(attrMap, "DISABLE_PASSWORD");
			if(!Util.isNullOrEmpty(temp)){
				disablePassword = temp;
			}
			
			temp=Util.getString(attrMap, "IS_CLIENT_CONNECT_ENABLED");
			if(!Util.isNullOrEmpty(temp)){
				isClientConnectEnabled = temp;
			}
			
			alterQueryList = new ArrayList<String>();
			
			if(Util.isNotNullOrEmpty(isRestricted))
			{
				if(isRestricted.equalsIgnoreCase("TRUE")){
					String restrictionEnabledQuery = createAlterUserQuery("REVOKE ROLE PUBLIC", userName,null);
					alterQueryList.add(restrictionEnabledQuery);
					String restrictionEnabledQuery1=createAlterUserQuery("REVOKE CREATE ANY ON OWN SCHEMA", userName,null);
					alterQueryList.add(restrictionEnabledQuery1);
					//we shall add restricted + disabled client connect 
					String restrictionEnabledQuery2 = createAlterUserQuery("DISABLE CLIENT CONNECT", userName,null);
					alterQueryList.add(restrictionEnabledQuery2);
				}
				else{
					String restrictionDisabledQuery = createAlterUserQuery("GRANT ROLE PUBLIC", userName,null);
					alterQueryList.add(restrictionDisabledQuery);
					String restrictionDisabledQuery1 = createAlterUserQuery("GRANT CREATE ANY ON OWN SCHEMA", userName,null);
					alterQueryList.add(restrictionDisabledQuery1);
					//we shall add unrestricted + enable client connect 
					String restrictionDisabledQuery2 = createAlterUserQuery("ENABLE CLIENT CONNECT", userName,null);
					alterQueryList.add(restrictionDisabledQuery2);
				}
			}
			
		  	 /*Warn about a valid-from date in the future */
			validateValidFromWithFutureDate(connection, validFrom);
			
			if(validFrom != null && validUntil != null){
				String validFromAndUntilQuery = "ALTER USER "+userName+" VALID FROM "+toSqlLiteral(validFrom)+ " UNTIL "+toSqlLiteral(validUntil);
				alterQueryList.add(validFromAndUntilQuery);
			}else{
				
				if(!Util.isNullOrEmpty(validFrom)){
					String validFromQuery = createAlterUserQuery("VALID FROM", userName,toSqlLiteral(validFrom));
					alterQueryList.add(validFromQuery);
				}
				if(!Util.isNullOrEmpty(validUntil)){
					String validUntilQuery = createAlterUserQuery("VALID UNTIL", userName,toSqlLiteral(validUntil));
					alterQueryList.add(validUntilQuery);
				}
			}
			
			if(Util.isNotNullOrEmpty(isClientConnectEnabled))
			{
				if(isClientConnectEnabled.equalsIgnoreCase("TRUE")){
					String clientConnectEnabledQuery = createAlterUserQuery("ENABLE CLIENT CONNECT", userName,null);
					alterQueryList.add(clientConnectEnabledQuery);
				}else{
					String clientConnectDisabledQuery = createAlterUserQuery("DISABLE CLIENT CONNECT", userName,null);
					alterQueryList.add(clientConnectDisabledQuery);
				}
			}

			if(isParameter){
				alterQueryToUpdateParameters.append(" ALTER USER ");
				alterQueryToUpdateParameters.append(userName);
				alterQueryToUpdateParameters.append(" SET PARAMETER ");
				boolean isFirstParameter = true;
				
				if(!Util.isNullOrEmpty(emailAddress)){
					setParameters("'EMAIL ADDRESS'",emailAddress,alterQueryToUpdateParameters,isFirstParameter);
					isFirstParameter =false;
				}
				
				if(!Util.isNullOrEmpty(timeZone)){
					setParameters("'TIME ZONE'",timeZone,alterQueryToUpdateParameters, isFirstParameter);
					isFirstParameter =false;
				}
			}
			
			// Validation and Execution of Parameters modifications
			Iterator<String> alterQueryIterator = alterQueryList.iterator();
			while(alterQueryIterator.hasNext()){
				String alterQuery = alterQueryIterator.next();
				try (PreparedStatement preparedStatement = connection.prepareStatement(alterQuery)){
					executeStatement(preparedStatement,false);
				}
			}
			
			if(!Util.isNullOrEmpty(alterQueryToUpdateParameters.toString())){
				stmt = connection.prepareStatement(alterQueryToUpdateParameters.toString());
				//Executing ALTER query
				executeStatement(stmt,false);
			}
        	if(Util.otob(disablePassword))
        		disablePassword(connection, userName);
			
		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally{
			closeStatement(stmt);
		}
	    
	    
    }
    
    /**
     * Wraps the given value in single quotes as an SQL string literal, doubling any embedded single quotes.
     * @param value
     * @return SQL string literal
     */
    private static String toSqlLiteral(String value) {
    	return "'" + value.replace("'", "''") + "'";
    }
    
    /**
     * Logs warnings when the given valid-from date lies after the current system date.
     * @param connection
     * @param validFrom
     * @throws ConnectorException
     * @throws SQLException
     * @throws ParseException
     */
	private void validateValidFromWithFutureDate(Connection connection, String validFrom)
			throws ConnectorException, SQLException, ParseException {

		if (validFrom != null) {
			// below method instantiates date in format (yyyy-MM-dd)
			SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd");

			String date = getSystemDateInSpecifiedFormat(connection, "yyyy-mm-dd");

			Date currentDate = dFormat.parse(date);
			Date inputDate = dFormat.parse(validFrom);
			if ((inputDate).compareTo(currentDate) > 0
					&& currentOperationType == ProvisioningPlan.ObjectOperation.Enable) {
				log.warn(() -> "Please note you are trying to enable futured dated account");
			}
			if ((inputDate.compareTo(currentDate) > 0) && !(manageFutureDatedAccounts)) {
				log.warn(() -> "Please note manageFutureDatedAccounts flag should be enable to aggregate Future Dated users");
			}

		}
	}
}
