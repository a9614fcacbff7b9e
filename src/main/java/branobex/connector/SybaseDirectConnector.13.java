package branobex.connector;

import connector.common.Util;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.apache.commons.logging.Log;
import branobex.connector.util.JDBCUtil;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;

/**
 * Entity types that decide how removeDbUserFromList treats an entry; only DBUSER and UNKNOWN are
 * acted on there.
 */
public class SybaseDirectConnector extends JDBCConnector {

    enum EntityType {
        UNKNOWN,LOGINUSER,DBUSER,DBGROUP,ROLE,ALIASUSER,SINGLELOGINUSER,SINGLEDATABASEUSER,SINGLEDBGROUP,SINGLEROLE,ALIAS,UNIONLOGINUSER,UNIONALIAS
    }

    enum ObjectType {
        UNKNOWN, ACCOUNT,GROUP, DATABASE_GROUP,ALIAS
    }

    /**
     * Splits entries of the form "identity.dbName" into a map from the
     * database name to the identity. Entries without a '.' are skipped.
     * @param dbUserList list of "identity.dbName" entries
     * @return map of database name to identity
     */
    public HashMap<String, String> compileDBUserList(List dbUserList){
        HashMap<String, String> listOpHashMap = new HashMap <String, String>();
        String identity = null;
        String dbName = null;
        String nativeIdentity = null;

        if(!dbUserList.isEmpty()){
            for (Iterator iterator = dbUserList.iterator(); iterator
                    .hasNext();) {
                nativeIdentity = (String) iterator.next();
                if(nativeIdentity != null){
                    int delmiterIndex =  nativeIdentity.indexOf(".");

                    // Splitting happens at the first '.', so "jdoe.sales" maps "sales" to "jdoe"
                    // and "a.b.c" maps "b.c" to "a". Entries naming the same database overwrite
                    // each other, and the last one wins.
                    if(delmiterIndex != -1){
                        identity = nativeIdentity.substring(0,delmiterIndex).trim();
                        dbName = nativeIdentity.substring(delmiterIndex+1).trim();
                        listOpHashMap.put(dbName, identity);
                    }

                }				
            }
        }
        return listOpHashMap;
    }


    /**
     * This method performs removeFromList Operation for DB Users
     * @param dbUserList
     * @param nativeIdentity
     * @param connection
     * @param attrReq 
     * @throws ConnectorException
     */
    public void removeDbUserFromList(List dbUserList, String nativeIdentity, Connection connection, ProvisioningPlan.AttributeRequest attrReq )throws ConnectorException {
        String error = "";
        String listEntry = null;
        String sucess="";
        if(!dbUserList.isEmpty()){
            if (log.isDebugEnabled()) {
                log.debug("dbUserList is " + dbUserList.size());
            }
            for (Iterator iterator = dbUserList.iterator(); iterator
                    .hasNext();) {
                listEntry = (String) iterator.next();
                if(listEntry != null){
                    log.debug("listEntry  is  " + listEntry);
                    StringBuffer dbName = new StringBuffer();     
                    // The branch below reads the static _type as it stands after this call.
                    // Entries whose type is neither DBUSER nor UNKNOWN are passed over without any
                    // message.
                    getManagedSystemName(listEntry,dbName,ObjectType.ACCOUNT);

                    if (_type.equals(EntityType.DBUSER)){
                        // check dbname and getDb user name and compare with name to delete it
                        String s_dbUser = checkIfDBUserExistForLoginUser(nativeIdentity, dbName.toString(), connection);

                        if(s_dbUser != null ){
                            log.debug("  s_dbUser is  " + s_dbUser);
                            // The match is exact and case-sensitive, so the database user is
                            // deleted only if its name equals the login name.
                            if(s_dbUser.equals(nativeIdentity)){
                                log.debug(" The nativeIdentity for deleteDBUser method is :- "+ nativeIdentity);
                                deleteDBUser(nativeIdentity, dbName.toString(),connection,true);
                                sucess+= " Entry " +listEntry + " deleted ,";
                            }else{
                                error+= " No Database user with name "+ nativeIdentity + " exist in "+dbName +",";
                            }
                        }else{
                            error+= " No Database user found for "+dbName +" for login "+ nativeIdentity+" '";
                        }
                    }else if (_type.equals(EntityType.UNKNOWN)){
                        error += " Database name "+ dbName +" not valid  cannot add "+listEntry;
                        // This removes the entry from the caller's list, not from a copy.
                        iterator.remove();
                    }
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("removeDbUserFromList error string is  "+ error);
        }
        // A result is set only when something failed. The success messages are reported only
        // alongside errors.
        if(error != null && error.length()>0){
            // This drops the trailing separator of the last error message. The error string is
            // non-empty here, so the substring cannot go negative.
            error = sucess + "  "+ error.substring(0,error.length()-1);
            ProvisioningResult pr = new ProvisioningResult();
            pr.setStatus("failed");
            pr.addError(error);
            attrReq.setResult(pr);
        }
    }

    /**
     * Function to get the List of DB Users corresponding to a login
     * @param loginName
     * @param connection
     * @param dbgroupList receives the groups of the found DB users
     * @param aliasList receives the aliases of the login
     */	
    public ArrayList<String> getDBUsersConnectedtoLoginUser(String loginName,Connection connection,ArrayList<String> dbgroupList,ArrayList<String> aliasList ) throws ConnectorException {

        PreparedStatement st = null;
        ResultSet rs = null;
        ArrayList<String> dbUserList = new ArrayList<String>();
        String managedDBUserName = null;
        String managedDBGroupName = null;
        String query = null;
        int aliasCount = 1;
        try {
            if (log.isDebugEnabled()) {
                log.debug("getDBUsers query For Login user " + loginName + " is - "+ query);
                log.debug(" Database list is- " + this._dblist);
            }

            //Iterate through each database in DBlist and execute dbUserQuery
            for(String dbName:_dblist){
                // switch to particular database before executing any query, or else the caller will get an exception.

                useDatabase(dbName,connection);
                query = getDBUserQuery();   
                // This closes the previous database's statement and result before new ones are
                // opened, so at most one pair is open at a time. The finally block closes the last
                // pair.
                JDBCUtil.closeStatement(st);
                JDBCUtil.closeResult(rs);
                st = getStatement(connection, query);
                st.setString(1, loginName);
                rs = executeStatement(st, true);

                // Only the first row per database is used. Aliases are looked up only for
                // databases where the login has no database user.
                if(rs.next()){
                    if(log.isDebugEnabled()){
                        log.debug("Adding to dbUserList  ");
                    }

                    managedDBUserName = getManagedEntityName(dbName,rs.getString("username")) ;
                    if(Util.isNotNullOrEmpty(managedDBUserName)){
                        dbUserList.add(managedDBUserName);

                    }
                    managedDBGroupName = getManagedEntityName(dbName,rs.getString("groupname")) ;
                    if(Util.isNotNullOrEmpty(managedDBGroupName)){
                        dbgroupList.add(managedDBGroupName);
                    }
                } else {
                    // no DB user in this database, look for aliases instead
                    getAliases(loginName, connection, aliasQuery, dbName, aliasList, aliasCount);
                }
            }

            if (log.isDebugEnabled()) {
                log.debug("size if list is  "+dbgroupList.size());
            }

        }
        catch(Exception ex) {
            // Any failure, including one in a single database, ends the whole scan and discards
            // the partial lists.
            throw new ConnectorException("getDBUsersConnectedtoLoginUser", ex);
        }  finally {
            JDBCUtil.closeStatement(st);
            JDBCUtil.closeResult(rs);
        }

        return dbUserList;
    }

    /**
     * Returns the name of the DB user mapped to the login in the given database, or null if none exists
     * @param loginName
     * @param dbName
     * @param conn
     * @return
     * @throws ConnectorException
     */
    public String checkIfDBUserExistForLoginUser(String loginName, String dbName,Connection conn) throws ConnectorException {
        PreparedStatement st = null;
        ResultSet rs = null;
        String dbuserName = null;

        try {

            useDatabase(dbName,conn);
            String query = getDBUserQuery();   
            st = getStatement(conn, query);
            st.setString(1, loginName);
            rs = executeStatement(st, true);
            // If several rows match, the username of the last row is returned.
            while(rs.next()){
                dbuserName = rs.getString("username");
            }
        } catch (Exception e) {
            throw new ConnectorException(e);
        }finally {
            closeStatement(st);
            closeResult(rs);
        }
        return dbuserName;
    }

    /**
     * This is static, so it is shared by every connector instance and thread.
     */
    private static EntityType _type;
    private static Log log;
    protected JDBCObjectIterator iterator;
    protected ArrayList<String> _dblist;
    private static String aliasQuery;

}
