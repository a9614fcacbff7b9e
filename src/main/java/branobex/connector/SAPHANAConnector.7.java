package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;

public class SAPHANAConnector extends JDBCConnector {

    private static final ConnectorLogger log = new ConnectorLogger(SAPHANAConnector.class);

     // Object iterator
     private JDBCObjectIterator iterator;

     // Roles and Privs List
     private List<SAPHANAGroup> _listOfHANAGroups;

     // Current resource object
     private ResourceObject _currentResourceObject;

     // application name
     private String _applicationName;
    
    /**
     * Constant names are compared case-insensitively against attribute names through toString().
     */
    enum SAPHANAGroupType {

        CATALOG_ROLES,
        REPOSITORY_ROLES,
        SYSTEM_PRIVILEGES,
        APPLICATION_PRIVILEGES;

    }

    /*
     * Enables password authentication for the SAP HANA user  
     * @param userName, username of the user 
     * @throws ConnectorException
     */
    private void enablePassword(Connection connection, String userName) throws ConnectorException {

        StringBuilder query = new StringBuilder("ALTER USER ");
        // JDBC placeholders cannot stand for an identifier, so the user name is spliced into the
        // statement text through toUserIdentifier.
        query.append(toUserIdentifier(userName));
        query.append(" ENABLE PASSWORD");

        try (PreparedStatement stmt = connection.prepareStatement(query.toString())) {
            executeStatement(stmt, false);
        } catch (ConnectorException | SQLException ex) {

            throw new ConnectorException("Exception occured in enablePassword ", ex);
        }
    }

    /*
     * Method to create alter query
     * @param query
     * @param username
     * @param value
     * @return String
     */
    private String createAlterUserQuery(String query, String username, String value) {

        StringBuilder alterQuery = new StringBuilder();
        alterQuery.append(" ALTER USER ");
        alterQuery.append(toUserIdentifier(username));
        alterQuery.append(" ");
        // The clause and the value are appended verbatim, with no quoting. Only the user name is
        // escaped, so callers must pass finished SQL.
        alterQuery.append(query);
        alterQuery.append(" ");

        // A null value leaves the clause with its trailing space, for example " ALTER USER U1
        // ENABLE PASSWORD ".
        if (value != null) {
            alterQuery.append(value);
        }

        String alterString = alterQuery.toString();
        return alterString;
    }

    /*
     * Returns the user name as an SQL identifier: simple identifiers are kept
     * as they are, any other name is written as a delimited identifier
     * @param userName
     * @return String
     */
    private static String toUserIdentifier(String userName) {

        // Only a plain identifier (letter or underscore first, then letters, digits, _, # or $)
        // goes out unquoted, because the name is spliced into the SQL text rather than bound. A
        // null name is returned as null.
        if (userName == null || userName.matches("[A-Za-z_][A-Za-z0-9_#$]*")) {
            return userName;
        }
        // Any other name is delimited and each inner double quote is doubled, so my"user becomes
        // "my""user".
        return "\"" + userName.replace("\"", "\"\"") + "\"";
    }

    /*
     * Method to process the AttributeRequest 
     * @param objAttrName
     * @param attrReqValue
     * @param op
     * @param currentAttrReq
     * @throws ConnectorException
     */
    private void processAttrRequest(String objAttrName, Object attrReqValue, Operation op, AttributeRequest currentAttrReq) throws ConnectorException {

        if (attrReqValue instanceof String) {

            String roleValue = Util.otos(attrReqValue);

            // For Add and Remove, null or empty values are skipped. For Set they are kept, because
            // an empty Set still has to clear what the user has.
            if (!op.equals(Operation.Set)) {

                if (Util.isNotNullOrEmpty(roleValue)) {
                    populateHANAGroups(objAttrName, roleValue, op, currentAttrReq);
                }
            } else {
                populateHANAGroups(objAttrName, roleValue, op, currentAttrReq);
            }

        } else if (attrReqValue instanceof List) {

            List roleList = Util.asList(attrReqValue);

            if (!Util.isEmpty(roleList)) {

                List<String> listOfRoles = roleList;

                for (String roleValue : listOfRoles) {

                    if (!op.equals(Operation.Set)) {

                        if (Util.isNotNullOrEmpty(roleValue)) {
                            populateHANAGroups(objAttrName, roleValue, op, currentAttrReq);
                        }
                    } else {
                        populateHANAGroups(objAttrName, roleValue, op, currentAttrReq);
                    }

                }

            } else {

                // An empty list under Set is recorded as one entry with an empty value, so the Set
                // is not lost. Values that are neither String nor List are ignored.
                if (op.equals(Operation.Set)) {

                    populateHANAGroups(objAttrName, "", op, currentAttrReq);

                }
            }
        }    
    }

    /*
     * Method to create a object of sap group data
     * @param attrName
     * @param attrValue
     * @param op
     * @param currentAttrReq
     * @return void
     */
    private void populateHANAGroups(String attrName, String attrValue, Operation op, AttributeRequest currentAttrReq) {
        String operation = op.toString();
        SAPHANAGroup sapHanaGrp = new SAPHANAGroup();
        sapHanaGrp.setName(attrName);
        sapHanaGrp.setValue(attrValue);
        // The operation is stored as op.toString(), and processEntitlements compares against
        // Operation.Set.toString().
        sapHanaGrp.setOperation(operation);
        sapHanaGrp.setAttrRequest(currentAttrReq);
        // _listOfHANAGroups must already be created, or this throws NullPointerException.
        _listOfHANAGroups.add(sapHanaGrp);
    }

    /*
     * Method to process the AttributeRequest of type Entitlement
     * @param connection
     * @param userName
     * @throws ConnectorException
     */
    @SuppressWarnings("unchecked")
    private void processEntitlements(Connection connection, String userName) throws ConnectorException {

        String grpValue = "";
        String name = "";
        String operation = "";
        AttributeRequest attrReq;
        StringBuilder paramsToSet = new StringBuilder();
        Map<String, AttributeRequest> mapOfRoles;
        Map<String, AttributeRequest> mapOfPrivs;
        boolean isGrantor = true;

        try {

            mapOfRoles = new HashMap<>(); // Map containing Role names and Repo names
            mapOfPrivs = new HashMap<>(); // Map containing Privs

            // fetching the values out of HANAObject list and adding into two maps
            for (Iterator<SAPHANAGroup> iterator = _listOfHANAGroups.iterator(); iterator.hasNext(); ) {

                SAPHANAGroup sapHANAGrpClass = iterator.next();
                log.debug(() -> "SAP HANA group class : " + sapHANAGrpClass.toString());

                name = sapHANAGrpClass.getName();
                grpValue = sapHANAGrpClass.getValue();
                operation = sapHANAGrpClass.getOperation();
                attrReq = sapHANAGrpClass.getAttrRequest();

                // Add and Remove entries are consumed here and taken out of the list. Set entries
                // stay behind for prepareMapsToSetEntitlements.
                if (name.equalsIgnoreCase(SAPHANAGroupType.CATALOG_ROLES.toString()) || name.equalsIgnoreCase(SAPHANAGroupType.REPOSITORY_ROLES.toString())) {

                    // NO need to read in case of SET, Because roles are either being assigned or
                    // revoked
                    if (!operation.equals(Operation.Set.toString())) {

                        // check if the role exists in map
                        if (!mapOfRoles.containsKey(grpValue)) {

                            // Add Role name and repo name to the map
                            mapOfRoles.put(grpValue, attrReq);
                            // One "?," is appended per distinct role key, so paramsToSet always
                            // matches the size of mapOfRoles.
                            paramsToSet.append("?,");

                        } else {

                            // if operations are not identical, then remove it from the map
                            if (!mapOfRoles.get(grpValue).getOp().toString().equalsIgnoreCase(operation.toString())) {
                                mapOfRoles.remove(grpValue);
                                paramsToSet = subStringMethod(paramsToSet, 2);
                            }
                        }
                        iterator.remove();
                    }

                } else if (name.equalsIgnoreCase(SAPHANAGroupType.SYSTEM_PRIVILEGES.toString()) || name.equalsIgnoreCase(SAPHANAGroupType.APPLICATION_PRIVILEGES.toString())) {

                    // NO need to read in case of SET, Because privs are either being assigned or
                    // revoked
                    if (!operation.equals(Operation.Set.toString())) {

                        // check if the priv exists in map
                        if (!mapOfPrivs.containsKey(grpValue)) {

                            // grantor check applies only to the current priv
                            isGrantor = true;

                            // Check if system priv
                            if (Util.nullSafeCaseInsensitiveEq(name, SAPHANAGroupType.SYSTEM_PRIVILEGES.toString())) {
                                if (Util.nullSafeCaseInsensitiveEq(operation, Operation.Remove.toString())) {
                                    // A system privilege is revoked only when the service account
                                    // granted it. Otherwise the request is marked failed and the
                                    // priv is never put in the map. A later opposite operation on
                                    // the same priv is then treated as new.
                                    isGrantor = getGrantorOfROLE(grpValue, attrReq, connection, userName);
                                }
                            }
                            if (isGrantor) {
                                // Add priv name to the map
                                mapOfPrivs.put(grpValue, attrReq);
                            }

                        } else {

                            // if operations are not identical, then remove it from the map
                            if (!mapOfPrivs.get(grpValue).getOp().toString().equalsIgnoreCase(operation.toString())) {
                                mapOfPrivs.remove(grpValue);
                            }
                        }

                        iterator.remove();
                    }
                }
            }

            // Roles are executed before privs, and only then are Set entries applied.
            if (!Util.isEmpty(mapOfRoles)) {

                populateRolesNamesFromRoleIds(connection, mapOfRoles, paramsToSet, userName);
                executeEntitlements(connection, userName, mapOfRoles);
            }

            if (!Util.isEmpty(mapOfPrivs)) {

                executeEntitlements(connection, userName, mapOfPrivs);
            }

            // Set attribute
            if(!Util.isEmpty(_listOfHANAGroups) && _currentResourceObject != null) {
                prepareMapsToSetEntitlements(connection, userName);     
            }

        } catch (Exception e) {

            log.error(()-> "Exception occured in processEntitlements method for Application : " +_applicationName, e);
            // Every failure, SQL or not, is logged with the application name and rethrown as
            // ConnectorException.
            throw new ConnectorException(e);
        }
    }

    /**
     * This method check whether service account is a grantor of Role or Privilege
     * @param roleName
     * @param attrReq
     * @param connection
     * @param userName
     * @return boolean true, if current account is a grantor, false, otherwise
     * @throws ConnectorException, SQLException
     */
    private boolean getGrantorOfROLE(String roleName, AttributeRequest attrReq, Connection connection, String userName) throws ConnectorException, SQLException   {

        boolean isGrantor = false;
        // The "user" configuration attribute is the grantor being checked, matched against the
        // grantee userName.
        String user = getStringAttribute("user");
        PreparedStatement stmt = null;
        ResultSet result = null;
        StringBuilder errorMsg = new StringBuilder();
        StringBuilder query = new StringBuilder();

        String name = attrReq.getName();

        if(Util.nullSafeCaseInsensitiveEq(name, SAPHANAGroupType.CATALOG_ROLES.toString())) {

            // For catalog roles an empty service user skips the query. isGrantor then stays false
            // and the request fails.
            if (Util.isNotNullOrEmpty(user)) {

                query.append("select * from granted_roles where ROLE_NAME= ?");
                query.append(" and grantor= ?");
                query.append(" and grantee= ?");

                stmt = connection.prepareStatement(query.toString());
                stmt.setString(1, roleName);
                stmt.setString(2, user);
                stmt.setString(3, userName);

                result = executeStatement(stmt, true);

                if (result.next()) {
                    isGrantor = true;
                }
            }
        } else if(Util.nullSafeCaseInsensitiveEq(name, SAPHANAGroupType.SYSTEM_PRIVILEGES.toString())) {

            query.append("select * from granted_privileges where privilege= ?");
            query.append(" and grantor= ?");
            query.append(" and grantee= ?");

            stmt = connection.prepareStatement(query.toString());
            stmt.setString(1, roleName);
            stmt.setString(2, user);
            stmt.setString(3, userName);

            result = executeStatement(stmt, true);

            if (result.next()) {
                isGrantor = true;
            }
        }

        // An attribute name matching neither branch also ends here as not a grantor.
        if(!isGrantor) {

            errorMsg.append("Service account does not have permission to revoke ");
            // The last character of the attribute name is dropped, so SYSTEM_PRIVILEGES reads as
            // SYSTEM_PRIVILEGE.
            errorMsg.append(name.substring(0, name.length()-1));
            errorMsg.append(" : ");
            errorMsg.append(roleName);

            // An existing result is reused, so earlier errors on the same request are kept.
            ProvisioningResult provResult = attrReq.getResult();
            if (provResult == null) {
                provResult = new ProvisioningResult();
            }
            provResult.addError(errorMsg.toString()); 
            provResult.setStatus(ProvisioningResult.STATUS_FAILED);
            attrReq.setResult(provResult);
        }
        return isGrantor;
    }

    /**
     * This method prepares four maps based on type of role/priv to be set
     * @param connection
     * @param userName
     * @throws ConnectorException, SQLException
     */
    private void prepareMapsToSetEntitlements(Connection connection, String userName) throws ConnectorException, SQLException  {

        StringBuilder paramsForCatalog = new StringBuilder();
        StringBuilder paramsForRepository = new StringBuilder();
        Map<String, AttributeRequest> mapOfCatalogRolesToSet;
        Map<String, AttributeRequest> mapOfRepoRolesToSet;
        Map<String, AttributeRequest> mapOfSysPrivsToSet;
        Map<String, AttributeRequest> mapOfAppPrivsToSet;

        mapOfCatalogRolesToSet = new HashMap<>();
        mapOfRepoRolesToSet = new HashMap<>();
        mapOfSysPrivsToSet = new HashMap<>();
        mapOfAppPrivsToSet = new HashMap<>();

        // Only Set entries remain at this point. Each is filed by type and removed so the list
        // ends empty.
        for (Iterator<SAPHANAGroup> iterator = _listOfHANAGroups.iterator(); iterator.hasNext(); ) {

            SAPHANAGroup sapHANAGrpClass = iterator.next();
            log.debug(() -> "SAP HANA group class : " + sapHANAGrpClass.toString());

            String attrType = sapHANAGrpClass.getName();
            String value = sapHANAGrpClass.getValue();
            AttributeRequest attrReq = sapHANAGrpClass.getAttrRequest();

            if (attrType.equalsIgnoreCase(SAPHANAGroupType.CATALOG_ROLES.toString())) {

                // A Set to empty contributes the empty string as a key here.
                mapOfCatalogRolesToSet.put(value, attrReq);
                paramsForCatalog.append("?,");

            } else if (attrType.equalsIgnoreCase(SAPHANAGroupType.REPOSITORY_ROLES.toString())) {

                mapOfRepoRolesToSet.put(value, attrReq);
                paramsForRepository.append("?,");

            } else if (attrType.equalsIgnoreCase(SAPHANAGroupType.SYSTEM_PRIVILEGES.toString())) {

                mapOfSysPrivsToSet.put(value, attrReq);

            } else if (attrType.equalsIgnoreCase(SAPHANAGroupType.APPLICATION_PRIVILEGES.toString())) {

                mapOfAppPrivsToSet.put(value, attrReq);

            } 
            iterator.remove();
        }

        if (!Util.isEmpty(mapOfCatalogRolesToSet)) {

            String attrName = SAPHANAGroupType.CATALOG_ROLES.toString();
            // The account's current values for the attribute are passed along as the candidates
            // for removal.
            List entitlementsToRemove = Util.asList(_currentResourceObject.get(attrName));
            executeSetForRoles(connection, userName, mapOfCatalogRolesToSet, attrName, paramsForCatalog, entitlementsToRemove);
        }

        if (!Util.isEmpty(mapOfRepoRolesToSet)) {

            String attrName = SAPHANAGroupType.REPOSITORY_ROLES.toString();
            List entitlementsToRemove = Util.asList(_currentResourceObject.get(attrName));
            executeSetForRoles(connection, userName, mapOfRepoRolesToSet, attrName, paramsForRepository, entitlementsToRemove);
        }

        if(!Util.isEmpty(mapOfSysPrivsToSet)) {

            String attrName = SAPHANAGroupType.SYSTEM_PRIVILEGES.toString();
            List entitlementsToRemove = Util.asList(_currentResourceObject.get(attrName));
            executeSetForPrivs(connection, userName, mapOfSysPrivsToSet, attrName, entitlementsToRemove);
        } 

        if(!Util.isEmpty(mapOfAppPrivsToSet)) {

            String attrName = SAPHANAGroupType.APPLICATION_PRIVILEGES.toString();
            List entitlementsToRemove = Util.asList(_currentResourceObject.get(attrName));
            executeSetForPrivs(connection, userName, mapOfAppPrivsToSet, attrName, entitlementsToRemove);
        }
    }

    /**
     * This method removes the given number of trailing characters from the builder
     * @param stringToModify
     * @param lastIndex
     * @return the same builder, shortened
     */
    private StringBuilder subStringMethod(StringBuilder stringToModify, int lastIndex) {

        // An empty builder is returned unchanged. A builder shorter than lastIndex makes substring
        // throw StringIndexOutOfBoundsException.
        if(Util.isNotNullOrEmpty(stringToModify.toString())) {

            String tempString = stringToModify.substring(0, stringToModify.length() - lastIndex);
            // The builder is changed in place, so callers holding it see the shorter text, for
            // example "?,?," cut by 2 gives "?,".
            stringToModify.setLength(0);
            stringToModify.append(tempString);
        }

        return stringToModify;
    }

}
