/*
 * Holds the Exchange connection settings read from a connector options map: forest, host list,
 * user, password, TLS flag and account forests. The constructor copies only the keys that are
 * present, so absent ones leave fields null or false. Setting a non-empty password decrypts it
 * through the connector's services and registers the plain value with LogContext as sensitive.
 * Because of that, the connector reference must be assigned before the password is set.
 */
package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.LogContext;
import connector.common.logging.SensitiveTraceReturn;
import connector.common.logging.Untraced;

import java.util.List;
import java.util.Map;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.connector.LDAPConnector;

@Untraced
public class ExchangeConfig {
    /**
     * Exchange forest
     */
    String _exchangeForest;
    /**
     * ExchangeHostname
     */
    List<String> _exchHost;
    /**
     * Exchange user name
     */
    String _userName;
    /**
     * Encrypted Exchange password
     */
    String _password;
    /**
     * Decrypted Exchange password
     */
    String _decryptedPassword;
    /**
     * Whether to use TLS
     */
    boolean _useTLS;
    /**
     * List of account forests
     */
    List<String> _accountForestList;

    /**
     * Used only in setPassword to reach the decrypt service.
     */
    LDAPConnector _connectorInstance;

    public ExchangeConfig(Map options,ADLDAPConnector _connectorInstance) throws ConnectorException {
        // This must come first because setPassword below calls decrypt through this field.
        this._connectorInstance=_connectorInstance;
        if (options.get("exchangeForest") != null) {
            // The Exchange forest is lower-cased and trimmed, while account forest entries below
            // are lower-cased but not trimmed.
            setExchangeForest(Util.otos(options.get("exchangeForest")).toLowerCase().trim());
        }
        if (options.get("accountForestList") != null) {
            List<String> accountForestList = Util.otol(options.get("accountForestList"));
            // replaceAll changes the list returned by Util.otol in place; an empty list is still
            // stored.
            if (!Util.isEmpty(accountForestList)) {
                accountForestList.replaceAll(s -> s.toLowerCase());
            }
            setAccountForestList(accountForestList);
        }
        if (options.get("ExchHost") != null) {
            setExchHost(Util.otol(options.get("ExchHost")));
        }
        if (options.get("user") != null) {
            setUserName(Util.otos(options.get("user")));
        }
        if (options.get("password") != null) {
            // A decryption failure propagates out of the constructor as a ConnectorException.
            setPassword(Util.otos(options.get("password")));
        }
        if (options.get("useTLS") != null) {
            setUseTLS(Util.otob(options.get("useTLS")));
        }
    }

    public String getExchangeForest() {
        return _exchangeForest;
    }

    public void setExchangeForest(String exchangeForest) {
        this._exchangeForest = exchangeForest;
    }

    public List<String> getExchHost() {
        return _exchHost;
    }

    public void setExchHost(List<String> xchHost) {
        this._exchHost = xchHost;
    }

    public String getUserName() {
        return _userName;
    }

    public void setUserName(String userName) {
        this._userName = userName;
    }

    @SensitiveTraceReturn
    public String getDecryptedPassword() {
        return _decryptedPassword;
    }

    /**
     * This stores the plain value directly and leaves _password as it was, so the two fields can
     * hold values that do not belong together.
     */
    public void setDecryptedPassword(String password) {
        this._decryptedPassword=password;
        LogContext.addSensitiveValue(this._decryptedPassword);
    }

    @SensitiveTraceReturn
    public String getPassword() {
        return _password;
    }

    public void setPassword(String password) throws ConnectorException {
        this._password = password;
        // A null or empty password skips decryption and leaves any earlier _decryptedPassword in
        // place.
        if(Util.isNotNullOrEmpty(password)) {
            try {
                this._decryptedPassword = _connectorInstance.getConnectorServices().decrypt(this._password);
                LogContext.addSensitiveValue(this._decryptedPassword);
            } catch (Exception e) {
                // Any decryption failure is wrapped, with the original kept as the cause.
                throw new ConnectorException(e);
            }
        }
    }

    public boolean getUseTLS() {
        return _useTLS;
    }

    public void setUseTLS(boolean useTLS) {
        this._useTLS = useTLS;
    }

    public List<String> getAccountForestList() {
        return _accountForestList;
    }

    public void setAccountForestList(List<String> forestList) {
        this._accountForestList = forestList;
    }

}
