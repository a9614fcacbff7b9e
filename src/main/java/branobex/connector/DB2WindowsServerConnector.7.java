package branobex.connector;

import connector.common.Util;
import connector.common.logging.SensitiveTraceReturn;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import branobex.object.ProvisioningPlan;
import branobex.object.Schema;
import branobex.tools.Message;

public class DB2WindowsServerConnector extends JDBCConnector
{

    /**
     * Logger for this class.
     */
    private static Log _log;

    private HashMap<String, String> _permissionsTarget;

    private static List<String> privilegeList;

    private boolean isExist(PreparedStatement stmt, String objectName, String schemaName)
            throws ConnectorException, SQLException
    {
        boolean isExist = false;
        ResultSet result = null;
        try
        {
            int setCount = 1;
            if (Util.isNotNullOrEmpty(schemaName))
            {
                stmt.setString(setCount++, schemaName);
            }
            if (Util.isNotNullOrEmpty(objectName))
            {
                stmt.setString(setCount++, objectName);
            }
            result = stmt.executeQuery();
            if (result != null && result.next())
            {
                isExist = true;
            }
            else
            {
                throw new ConnectorException(objectName + " doesn't exist.");
            }
        }
        catch (SQLException ex)
        {
            throw ex;
        }
        finally
        {
            if (result != null)
            {
                result.close();
            }
            if (stmt != null)
            {
                stmt.close();
            }

        }
        return isExist;
    }

    /**
     * This method checks if the input privilege exists in DB2 server or not.
     */
    private boolean isPrivilegeExist(Connection conn, String privilege)
            throws SQLException, ConnectorException
    {
        boolean isExist = false;
        if (!privilegeList.contains(privilege.toUpperCase()))
        {
            Statement stmt = null;
            ResultSet result = null;
            try
            {
                stmt = conn.createStatement();
                result = stmt
                        .executeQuery("SELECT DISTINCT PRIVILEGE FROM  SYSIBMADM.PRIVILEGES");
                if (result != null)
                {
                    while (result.next())
                    {
                        if (result.getString("PRIVILEGE").equalsIgnoreCase(privilege))
                        {
                            privilegeList.add(privilege);
                            isExist = true;
                            break;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                throw new ConnectorException(e);
            }
            finally
            {
                if (result != null)
                {
                    result.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
            }
            if (!isExist)
            {
                throw new ConnectorException(privilege + " doesn't exist.");
            }
        }
        else
        {
            isExist = true;
        }
        return isExist;
    }

    private void removeGroupPermission(String role, String TargetName, String right,
            Connection con) throws ConnectorException
    {

        StringTokenizer st = null;
        String obj = null;

        String schema = null;
        String name = null;

        // Target is "<object type> <schema>[.<name>]"
        st = new StringTokenizer(TargetName, " .");
        obj = st.nextToken();

        schema = st.nextToken();

        while (st.hasMoreTokens())
        {
            name = st.nextToken();
        }

        StringBuilder query = new StringBuilder();
        try
        {
            if (role.startsWith("SYSROLE"))
            {

                throw new ConnectorException(new Message(
                        "con_db2_specific_privileges_revoke_error", new Object[] {}).getLocalizedMessage());
            }
            Statement stmt = con.createStatement();
            role = role.replace("\"", "\"\"");

            if (obj.equals("TABLE") || obj.equals("VIEW"))
            {
                query.append("REVOKE ");
                query.append(right);
                query.append(" ON ");
                query.append(name);
                query.append(" FROM ROLE \"");
                query.append(role);
                query.append("\"");
                if (_log.isDebugEnabled())
                    _log.debug("Revocation Query is: " + query);
            }

            else if (obj.equals("TABLESPACE"))
            {
                query.append("REVOKE ");
                query.append("USE OF TABLESPACE ");
                query.append(schema);
                query.append(" FROM ROLE \"");
                query.append(role);
                query.append("\"");
                if (_log.isDebugEnabled())
                    _log.debug("Revocation Query is: " + query);
            }

            else if (obj.equals("ROLE"))
            {
                query.append("REVOKE ");
                query.append("ROLE ");
                query.append(name);
                query.append(" FROM ROLE \"");
                query.append(role);
                query.append("\"");
                if (_log.isDebugEnabled())
                    _log.debug("Revocation Query is: " + query);
            }

            else if (obj.equals("INDEX"))
            {
                query.append("REVOKE ");
                query.append("CONTROL ON INDEX ");
                query.append(schema);
                query.append(".");
                query.append(name);
                query.append(" FROM ROLE \"");
                query.append(role);
                query.append("\"");
                if (_log.isDebugEnabled())
                    _log.debug("Revocation Query is: " + query);
            }

            else if (obj.equals("SCHEMA"))
            {
                query.append("REVOKE ");
                query.append(right);
                query.append(" ON SCHEMA ");
                query.append(schema);
                query.append(" FROM ROLE \"");
                query.append(role);
                query.append("\"");
                if (_log.isDebugEnabled())
                    _log.debug("Revocation Query is: " + query);
            }

            else if (obj.equals("PACKAGE"))
            {
                query.append("REVOKE ");
                query.append(right);
                query.append(" ON PACKAGE ");
                query.append(schema);
                query.append(".");
                query.append(name);
                query.append(" FROM ROLE \"");
                query.append(role);
                if (_log.isDebugEnabled())
                    _log.debug("Revocation Query is: " + query);
                query.append("\"");
            }

            else if (obj.equals("SEQUENCE"))
            {
                query.append("REVOKE ");
                query.append(right);
                query.append(" ON sequence ");
                query.append(name);
                query.append(" FROM ROLE \"");
                query.append(role);
                query.append("\"");
                if (_log.isDebugEnabled())
                    _log.debug("Revocation Query is: " + query);
            }

            else if (obj.equals("PROCEDURE"))
            {
                query.append("REVOKE ");
                query.append(right);
                query.append(" ON PROCEDURE ");
                query.append(schema);
                query.append(".");
                query.append(name);
                query.append(" FROM ROLE \"");
                query.append(role);
                query.append("\" RESTRICT");
                if (_log.isDebugEnabled())
                    _log.debug("Revocation Query is: " + query);
            }

            else if (obj.equals("FUNCTION"))
            {
                query.append("REVOKE ");
                query.append(right);
                query.append(" ON SPECIFIC FUNCTION ");
                query.append(schema);
                query.append(".");
                query.append(name);
                query.append(" FROM ROLE \"");
                query.append(role);
                query.append("\" RESTRICT");
                if (_log.isDebugEnabled())
                    _log.debug("Revocation Query is: " + query);
                if (_log.isDebugEnabled())
                {
                    _log.debug(query.toString());
                }
            }

            stmt.execute(query.toString());
        }
        catch (SQLException ex)
        {
            throw new ConnectorException(ex.getMessage());
        }
        catch (Exception e)
        {
            throw new ConnectorException(e.getMessage());
        }
        
    }

    @SuppressWarnings("unchecked")
    private void setUserAttributes(
            Connection connection,
            ProvisioningPlan.AbstractRequest object,
            boolean isAdd,
            Schema schema)
                    throws ConnectorException
    {

        ProvisioningPlan.AttributeRequest req;
        Object val;
        ProvisioningPlan.Operation operation = null;
        String opName = null;
        String target = null;
        String rights = null;
        StringBuilder addUserRights = new StringBuilder();
        StringBuilder remUserRights = new StringBuilder();

        String role = null;
        List<String> roleList = new ArrayList<String>();
        Statement addUserRightStatement = null;
        Statement removeUserRightStatement = null;
        Statement permStatement = null;
        ProvisioningPlan.AttributeRequest temp;
        HashMap<ProvisioningPlan.AttributeRequest, Object> addRoleMap = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
        try
        {
            if (object.getNativeIdentity() != null)
            {
                String entity = object.getNativeIdentity();

                if (entity != null)
                {
                    entity = entity.trim().toUpperCase();
                }

                if ((object.getAttributeRequests() != null)
                        || (object.getPermissionRequests() != null))
                {
                    List attrRequests = object.getAttributeRequests();
                    List permsRequests = object.getPermissionRequests();

                    if (attrRequests != null)
                    {

                        for (Iterator i = attrRequests.iterator(); i.hasNext();)
                        {

                            req = (ProvisioningPlan.AttributeRequest) i.next();
                            val = req.getValue();

                            operation = req.getOp();

                            temp = req;
                            opName = operation.name();

                            String iiqElement = req.getName();

                            if (val != null)
                            {
                                String appendString = null;
                                if (opName.equals("Add") || opName.equals("Set"))
                                {
                                    if (val.toString().equalsIgnoreCase("Y"))
                                    {
                                        appendString = _permissionsTarget.get(iiqElement);
                                        addUserRights.append(appendString);
                                        addUserRights.append(" , ");
                                    }
                                }
                                else if (opName.equals("Remove"))
                                {
                                    if (val.toString().equalsIgnoreCase("N")
                                            || val.toString().equalsIgnoreCase(""))
                                    {
                                        appendString = _permissionsTarget.get(iiqElement);
                                        remUserRights.append(appendString);
                                        remUserRights.append(" , ");
                                    }
                                }

                                if (req.getName().equalsIgnoreCase("roles")) {
                                    if ((val instanceof String))
                                    {
                                        role = (String) val;
                                        addRoleMap.put(req, role);
                                    }
                                    else if (val instanceof List)
                                    {
                                        roleList = (List<String>) val;
                                        addRoleMap.put(temp, roleList);
                                        if (_log.isDebugEnabled())
                                            _log.debug("group - " + roleList);

                                    }
                                }
                            }

                            if (!addRoleMap.isEmpty())
                            {
                                this.connectionConfiguration(connection, entity, addRoleMap);
                                addRoleMap = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
                            }
                        }

                        if (addUserRights.length() > 0)
                        {
                            addUserRights.deleteCharAt(addUserRights.lastIndexOf(","));
                            addUserRightStatement = connection.createStatement();
                            String addRightQuery = " GRANT "
                                    + addUserRights.toString() + " ON DATABASE TO USER "
                                    + this.wrapInputInDoubleQuotes(entity, false) + " ";
                            if (_log.isDebugEnabled())
                                _log.debug(addRightQuery);
                            addUserRightStatement.execute(addRightQuery);
                            closeStatement(addUserRightStatement);
                            addUserRightStatement = null;
                        }
                        if (remUserRights.length() > 0)
                        {
                            remUserRights.deleteCharAt(remUserRights.lastIndexOf(","));
                            removeUserRightStatement = connection.createStatement();
                            String removeRightQuery = " REVOKE "
                                    + remUserRights.toString() + " ON DATABASE FROM USER "
                                    + this.wrapInputInDoubleQuotes(entity, false) + " ";
                            if (_log.isDebugEnabled())
                                _log.debug(removeRightQuery);
                            removeUserRightStatement.execute(removeRightQuery);
                            closeStatement(removeUserRightStatement);
                            removeUserRightStatement = null;
                        }
                    }

                    if (permsRequests != null)
                    {
                        permStatement = connection.createStatement();
                        for (Iterator i = permsRequests.iterator(); i.hasNext();)
                        {
                            ProvisioningPlan.PermissionRequest permReq = (ProvisioningPlan.PermissionRequest) i.next();
                            if (permReq != null)
                            {
                                String revokeQuery = null;
                                target = permReq.getTarget();
                                rights = permReq.getRights();
                                if (rights.indexOf(":") > -1)
                                {
                                    rights = rights.substring(0, rights.indexOf(":") - 1);
                                }

                                boolean isValid = validateRightsBeforeRevoke(connection, "U",
                                        rights, target, entity);
                                if (isValid)
                                {
                                    if ((target.indexOf("FUNCTION") > -1)
                                            || (target.indexOf("PROCEDURE") > -1)
                                            || (target.indexOf("METHOD") > -1))
                                    {

                                        revokeQuery = " REVOKE " + rights + " ON " + target
                                                + " FROM USER " + this.wrapInputInDoubleQuotes(entity, false)
                                                + " RESTRICT ";
                                    
                                        if (_log.isDebugEnabled())
                                            _log.debug(revokeQuery);
                                    }

                                    else if (target.indexOf("TABLESPACE") > -1)
                                    {

                                        revokeQuery = " REVOKE " + rights + " OF " + target
                                                + " FROM USER " + this.wrapInputInDoubleQuotes(entity, false);

                                        if (_log.isDebugEnabled())
                                            _log.debug(revokeQuery);
                                    }
                                    else
                                    {

                                        revokeQuery = " REVOKE " + rights + " ON " + target
                                                + " FROM USER " + this.wrapInputInDoubleQuotes(entity, false);

                                        if (_log.isDebugEnabled())
                                            _log.debug(revokeQuery);
                                    }

                                    // The statement is closed after each revoke, so reopen it when needed
                                    if (permStatement == null)
                                    {
                                        permStatement = connection.createStatement();
                                    }
                                    permStatement.execute(revokeQuery);
                                    closeStatement(permStatement);
                                    permStatement = null;
                                }
                                else
                                {
                                    throw new ConnectorException(
                                            new Message(
                                                    "con_db2_revoke_user_privileges_error",
                                                    new Object[] {}).getLocalizedMessage());
                                }
                            }
                        }
                    }
                }

            }

        }
        catch (Exception e)
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("Exception occured.", e);
            }
            throw new ConnectorException(e);

        }
        finally
        {
            closeStatement(removeUserRightStatement);
            removeUserRightStatement = null;
            closeStatement(addUserRightStatement);
            addUserRightStatement = null;
            closeStatement(permStatement);
            permStatement = null;
        }

    }

    /**
     * Wraps the input in double quotes. Double quotes inside the input are
     * doubled first.
     */
    @SensitiveTraceReturn
    private String wrapInputInDoubleQuotes(String input, boolean isPassword)
    {
        String modifiedInput = input;
        if (!Util.isNothing(input))
        {
            if (isPassword)
            {
                modifiedInput = "\"" + input.replaceAll("\"", "\"\"") + "\"";
            }
            else
            {
                modifiedInput = "\"" + input.replace("\"", "\"\"") + "\"";
            }
        }
        return modifiedInput;
    }
}
