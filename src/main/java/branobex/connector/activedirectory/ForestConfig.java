/*
 * Holds the connection settings for one Active Directory forest, filled either through setters or
 * from an options map whose keys the map constructor reads one by one. Both constructors first set
 * the authentication type to "simple", so the map only overrides it when it holds
 * "authenticationType". Setting a non-empty password decrypts it at once through the connector
 * instance's services and registers the plain value with LogContext, so the connector instance
 * must be in place before setPassword runs. Equality and hashing depend only on the trimmed forest
 * name, ignoring case, so configs for the same forest with different credentials collide in sets
 * and maps.
 */
package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.LogContext;
import connector.common.logging.SensitiveTraceReturn;
import connector.common.logging.Untraced;

import java.util.Map;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.connector.LDAPConnector;

/**
 * <br>
 * Forest name <br>
 * GlobalCatalog name <br>
 * User (this user must have privileges on this forest e.g. inter-domain
 * privileges within forest)<br>
 * Password <br>
 */
@Untraced
public class ForestConfig
{

    String  _authorizationType;

    String  _forestName;

    String  _gcServer;

    String  _userName;

    /**
     * Holds the value as supplied, which setPassword treats as encrypted.
     */
    String  _password;

    /**
     * Plain-text counterpart of _password, filled by setPassword; left unchanged when the password
     * set is null or empty.
     */
    String  _decryptedPassword;

    boolean _useTLS;

    boolean _manageAllDomains;

    boolean _resourceForest;
    
    String  _groupMembershipPreloading;

    String  _authenticationType   = null;

    /**
     * Supplies the connector services whose decrypt call setPassword uses.
     */
    LDAPConnector _connectorInstance;

    public ForestConfig(ADLDAPConnector connectorInstance)
    {
        _connectorInstance = connectorInstance;
        setAuthenticationType("simple");
    }

    public ForestConfig(Map options, ADLDAPConnector connectorInstance) throws ConnectorException
    {
        // The chained constructor stores the connector instance first, which the setPassword call
        // below depends on.
        this(connectorInstance);
        // Each key is applied only when present; absent keys keep the defaults of null strings,
        // false flags and "simple" authentication.
        if (options.get("authorizationType") != null)
            setAuthorisationType(Util.otos(options.get("authorizationType")));

        // Forest name and GC server are lower-cased and trimmed, so " Corp.Example.COM " becomes
        // "corp.example.com"; the user name is only trimmed and the password is kept exactly as
        // given.
        if (options.get("forestName") != null)
            setForestName(Util.otos(options.get("forestName")).toLowerCase().trim());

        if (options.get("gcServer") != null)
            setGcServer(Util.otos(options.get("gcServer")).toLowerCase().trim());

        if (options.get("user") != null)
            setUserName(Util.otos(options.get("user")).trim());

        if (options.get("password") != null)
            setPassword(Util.otos(options.get("password")));

        if (options.get("useTLS") != null)
            setUseTLS(Util.otob(options.get("useTLS")));
        // "useSSL" is read after "useTLS", so when both keys are present the value of "useSSL"
        // wins.
        if (options.get("useSSL") != null)
            setUseTLS(Util.otob(options.get("useSSL")));

        if (options.get("manageAllDomains") != null)
            setManageAllDomains(Util.otob(options.get("manageAllDomains")));

        if (options.get("authenticationType") != null)
            setAuthenticationType(Util.otos(options.get("authenticationType")));
        // Stored as a lower-cased string rather than converted to a boolean.
        if (options.get("useGroupMembershipPreloading") != null)
            setGroupMembershipPreloading(Util.otos(options.get("useGroupMembershipPreloading")).toLowerCase());
        if (options.get("isResourceForest") != null)
            setResourceForest(Util.otob(options.get("isResourceForest")));
    }


    public String getGroupMembershipPreloading() {
        return _groupMembershipPreloading;
    }


    public void setGroupMembershipPreloading(String _groupMembershipPreloading) {
        this._groupMembershipPreloading = _groupMembershipPreloading;
    }


    public String getAuthorisationType()
    {
        return _authorizationType;
    }

    public void setAuthorisationType(String authorizationType)
    {
        _authorizationType = authorizationType;
    }

    public String getForestName()
    {
        return _forestName;
    }

    public void setForestName(String forestName)
    {
        _forestName = forestName;
    }

    public String getGcServer()
    {
        return _gcServer;
    }

    public void setGcServer(String gcServer)
    {
        _gcServer = gcServer;
    }

    public String getUserName()
    {
        return _userName;
    }

    public void setUserName(String userName)
    {
        _userName = userName;
    }

    @SensitiveTraceReturn
    public String getPassword()
    {
        return _password;
    }

    public void setPassword(String password) throws ConnectorException
    {
        // The raw value is stored before decryption, so if decryption throws, _password is already
        // replaced while _decryptedPassword keeps its earlier value.
        _password = password;
        if (Util.isNotNullOrEmpty(_password))
        {
            // password is the encrypted password. So we need to decrypt
            try
            {
                this._decryptedPassword = this._connectorInstance.getConnectorServices().decrypt(_password);
                // Registering the plain value lets the logging layer mask it wherever it appears.
                LogContext.addSensitiveValue(_decryptedPassword);
            } catch (Exception e)
            {
                // Any failure from the decrypt call surfaces as a ConnectorException wrapping the
                // cause.
                throw new ConnectorException(e);
            }
        }
    }

    public String getAuthenticationType()
    {
        return _authenticationType;
    }

    public void setAuthenticationType(String authType)
    {
        this._authenticationType = authType;
    }

    public boolean isUseTLS()
    {
        return this._useTLS;
    }

    public void setUseTLS(boolean useTLS)
    {
        this._useTLS = useTLS;
    }

    public boolean isResourceForest()
    {
        return _resourceForest;
    }

    public void setResourceForest(boolean resourceAccount)
    {
        this._resourceForest = resourceAccount;
    }

    @SensitiveTraceReturn
    public String getDecryptedPassword()
    {
        return _decryptedPassword;
    }

    public void setDecryptedPassword(String password)
    {
        // Sets the plain value directly, without touching _password or calling decrypt.
        _decryptedPassword = password;
    }

    public boolean isManageAllDomains()
    {
        return this._manageAllDomains;
    }

    public void setManageAllDomains(boolean manageAllDomains)
    {
        this._manageAllDomains = manageAllDomains;
    }

    @Override
    public String toString()
    {

        // No separator precedes "auth=", so a config for forest "corp", server "gc1" and user
        // "admin" prints as "corp/gc1@adminauth=simple".
        return getForestName() + "/" + getGcServer() + "@" + getUserName() + "auth=" + getAuthenticationType();
    }

    // Two configurations are equal when their forest names match, ignoring case
    @Override
    public boolean equals(Object obj)
    {
        if (obj != null && obj instanceof ForestConfig)
        {
            ForestConfig fConfig = (ForestConfig) obj;
            String otherForestName = fConfig.getForestName();
            // Both names are trimmed before the comparison, so "corp " and "CORP" match.
            if (Util.nullSafeCaseInsensitiveEq(_forestName == null ? null : _forestName.trim(),
                    otherForestName == null ? null : otherForestName.trim()))
                return true;
        }

        return false;
    }

    // Consistent with equals: based on the trimmed forest name, ignoring case
    @Override
    public int hashCode()
    {
        int hash = 0;
        // A null forest name hashes to 0, as does an empty or all-blank one.
        if (_forestName != null)
        {
            String name = _forestName.trim();
            for (int i = 0; i < name.length(); i++)
                hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(name.charAt(i)));
        }
        return hash;
    }

}
