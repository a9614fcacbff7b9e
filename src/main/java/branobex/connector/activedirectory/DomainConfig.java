/*
 * Holds the connection settings for one Active Directory domain, filled from a connector attribute
 * map. Only keys present in the map are copied; absent ones keep the field defaults. The stored
 * password is the encrypted form, and setting it decrypts it through the connector's services. The
 * decrypted value is registered with LogContext as sensitive. Two configs are equal when their
 * domain DNs match after trimming, ignoring case.
 */
package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.LogContext;
import connector.common.logging.SensitiveTraceReturn;
import connector.common.logging.Untraced;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.connector.LDAPConnector;

@Untraced
public class DomainConfig
{
  String _domainDN = null;
  String _netBIOS = null;
  List<String> _serverList = null;
  String _user = null;
  String _password = null;
  String _decryptedPassword = null;
  boolean _useSSL = false;
  /**
   * Kept as a string; the default applies when the attribute map has no "port" key.
   */
  String _port = "389";
  
  /**
   * Filled from the "authorizationType" key, separate from _authenticationType, which is filled
   * from "authenticationType".
   */
  String _authType = "simple";
  String _domainIterateSearchFilter = null;
  String _useGroupMembershipPreloading = null;
  String _forestName = null;
  /**
   * Never set from the attribute map; only setUseServerless changes it.
   */
  boolean _useServerless = false;
  
  String _authenticationType = null;
  /**
   * Needed by setPassword to reach the decryption service, so it must be set before any password
   * is stored.
   */
  LDAPConnector _connectorInstance = null;
  
  boolean _disableShadowAccountMembership = false;
  String _shadowAccountMembershipFilter = null;
  
  @SensitiveTraceReturn
  public String getDecryptedPassword()
  {
    return _decryptedPassword;
  }
  
  /**
   * Sets the plain value directly without decrypting, and still registers it with LogContext as
   * sensitive.
   */
  public void setDecryptedPassword(String decryptedPassword) {
    _decryptedPassword = decryptedPassword;
    LogContext.addSensitiveValue(_decryptedPassword);
  }
  
  /**
   * Delegating to the one-argument constructor first sets _connectorInstance and the "simple"
   * authentication type before setPassword needs the instance.
   */
  DomainConfig(Map connectorAttributes, ADLDAPConnector connectorInstance) throws ConnectorException { this(connectorInstance);
    if (connectorAttributes.get("domainDN") != null) {
      // The DN is passed through removeSpacesFromDN and lowercased, so later comparisons see one
      // normalized form.
      setDomainDN(ADUtil.removeSpacesFromDN(Util.otos(connectorAttributes.get("domainDN"))).toLowerCase());
    }
    if (connectorAttributes.get("domainNetBiosName") != null) {
      _netBIOS = Util.otos(connectorAttributes.get("domainNetBiosName"));
      setNetBIOS(_netBIOS);
    }
    if (connectorAttributes.get("forestName") != null) {
      // Lowercased and trimmed; the user below is only trimmed, and the password is stored exactly
      // as given.
      setForestName(Util.otos(connectorAttributes.get("forestName")).toLowerCase().trim());
    }
    if (connectorAttributes.get("user") != null) {
      setUser(Util.otos(connectorAttributes.get("user")).trim());
    }
    if (connectorAttributes.get("password") != null) {
      setPassword(Util.otos(connectorAttributes.get("password")));
    }
    if (connectorAttributes.get("useSSL") != null) {
      setUseSSL(Util.otob(connectorAttributes.get("useSSL")));
    }
    if (connectorAttributes.get("authenticationType") != null) {
      setAuthenticationType(Util.otos(connectorAttributes.get("authenticationType")));
    }
    if (connectorAttributes.get("servers") != null) {
      List<String> tempServerlist = new ArrayList();
      // Each server entry is trimmed, and the list is rebuilt rather than stored as given.
      for (String str : 
        Util.safeIterable(Util.otol(connectorAttributes.get("servers")))) {
        tempServerlist.add(str.trim());
      }
      setServerList(tempServerlist);
    }
    if (connectorAttributes.get("port") != null) {
      setPort(Util.otos(connectorAttributes.get("port")).trim());
    }
    if (connectorAttributes.get("authorizationType") != null) {
      setAuthType(Util.otos(connectorAttributes.get("authorizationType")));
    }
    if (connectorAttributes.get("domainIterateSearchFilter") != null) {
      setDomainIterateSearchFilter(Util.otos(connectorAttributes.get("domainIterateSearchFilter")));
    }
    if (connectorAttributes.get("useGroupMembershipPreloading") != null) {
      // These two are assigned to the fields directly, without going through their setters.
      _useGroupMembershipPreloading = Util.otos(connectorAttributes.get("useGroupMembershipPreloading"));
    }
    if (connectorAttributes.get("disableShadowAccountMembership") != null) {
      _disableShadowAccountMembership = Util.otob(connectorAttributes.get("disableShadowAccountMembership"));
    }
    if (connectorAttributes.get("shadowAccountMembershipFilter") != null) {
      setShadowAccountMembershipFilter(Util.otos(connectorAttributes.get("shadowAccountMembershipFilter")));
    }
  }
  
  public DomainConfig(ADLDAPConnector connectorInstance) {
    _connectorInstance = connectorInstance;
    setAuthenticationType("simple");
  }
  
  public String getForestName() {
    return _forestName;
  }
  
  public void setForestName(String _forestName) {
    this._forestName = _forestName;
  }
  
  public String getDomainDN() {
    return _domainDN;
  }
  
  public void setDomainDN(String _domainDN) {
    this._domainDN = _domainDN;
  }
  
  public String getNetBIOS() {
    return _netBIOS;
  }
  
  public void setNetBIOS(String _netBIOS) {
    this._netBIOS = _netBIOS;
  }
  
  public List<String> getServerList() {
    return _serverList;
  }
  
  public void setServerList(List<String> _serverList) {
    this._serverList = _serverList;
  }
  
  public String getUser() {
    return _user;
  }
  
  public void setUser(String _user) {
    this._user = _user;
  }
  
  @SensitiveTraceReturn
  public String getPassword() {
    return _password;
  }
  
  /**
   * Decryption runs only for a non-null, non-empty value. With an empty password,
   * _decryptedPassword keeps whatever it held before. Any decryption error is wrapped in a
   * ConnectorException.
   */
  public void setPassword(String encryptedPassword) throws ConnectorException {
    _password = encryptedPassword;
    if (Util.isNotNullOrEmpty(_password)){
      try {
        this._decryptedPassword = this._connectorInstance.getConnectorServices().decrypt(_password);
        LogContext.addSensitiveValue(_decryptedPassword);
      } catch (Exception e) {
        throw new ConnectorException(e);
      }
    }
  }
  
  public String getAuthenticationType() {
    return _authenticationType;
  }
  
  public void setAuthenticationType(String _authenticationType) {
    this._authenticationType = _authenticationType;
  }
  
  public boolean getUseSSL() {
    return _useSSL;
  }
  
  public void setUseSSL(boolean _useSSL) {
    this._useSSL = _useSSL;
  }
  
  public String getPort() {
    return _port;
  }
  
  public void setPort(String _port) {
    this._port = _port;
  }
  
  public String getAuthType() {
    return _authType;
  }
  
  public void setAuthType(String _authType) {
    this._authType = _authType;
  }
  
  public String getDomainIterateSearchFilter() {
    return _domainIterateSearchFilter;
  }
  
  public void setDomainIterateSearchFilter(String _domainIterateSearchFilter)
  {
    this._domainIterateSearchFilter = _domainIterateSearchFilter;
  }
  
  public String getUseGroupMembershipPreloading() {
    return _useGroupMembershipPreloading;
  }
  
  public void setUseGroupMembershipPreloading(String _useGroupMembershipPreloading)
  {
    this._useGroupMembershipPreloading = _useGroupMembershipPreloading;
  }
  
  public boolean getUseServerless()
  {
    return _useServerless;
  }
  
  public void setUseServerless(boolean _useServerless) {
    this._useServerless = _useServerless;
  }
  
  public boolean getDisableShadowAccountMembership()
  {
    return _disableShadowAccountMembership;
  }
  
  public void setDisableShadowAccountMembership(boolean _disableShadowAccountMembership) {
    this._disableShadowAccountMembership = _disableShadowAccountMembership;
  }
  
  public String getShadowAccountMembershipFilter()
  {
    return _shadowAccountMembershipFilter;
  }
  
  public void setShadowAccountMembershipFilter(String _shadowAccountMembershipFilter) {
    this._shadowAccountMembershipFilter = _shadowAccountMembershipFilter;
  }
  
  /**
   * Builds forest/domain - user auth=type, leaving out the password. For example, forest "corp",
   * DN "dc=corp" and user "svc" give "corp/dc=corp - svc auth=simple". Unset fields print as
   * "null".
   */
  public String toString() {
    StringBuilder domainInfoBuilder = new StringBuilder();
    domainInfoBuilder.append(getForestName()).append("/").append(getDomainDN()).append(" - ").append(getUser()).append(" auth=").append(getAuthenticationType());
    return domainInfoBuilder.toString();
  }
  
  /**
   * Only the domain DN is compared: both sides are trimmed, then compared case-insensitively, so
   * "DC=Corp " equals "dc=corp". All other settings are ignored.
   */
  public boolean equals(Object obj) {
    if ((obj != null) && ((obj instanceof DomainConfig)))
    {
      DomainConfig dConfig = (DomainConfig)obj;
      if (Util.nullSafeCaseInsensitiveEq(_domainDN.trim(), dConfig.getDomainDN().trim())) {
        return true;
      }
    }
    
    return false;
  }
}
