/*
 * Manages one SOAP session against the SuccessFactors SFAPI web service through an Axis2 stub. The
 * constructor only stores the endpoint, company, credentials and timeout. The stub is built or
 * reconfigured and a login is sent whenever authenticate runs, which happens through
 * createNewSession or getValidSession. getValidSession reuses the stub while the service reports
 * the session as valid, and otherwise logs in again. A failed login logs out, drops the stub and
 * throws a RuntimeException; cleanup releases transport resources and also drops the stub, so the
 * next getValidSession authenticates afresh.
 */
package branobex.connector.successfactors.sfapi;

import com.successfactors.sfapi.server.SFAPIServiceStub;
import com.successfactors.sfapi.server.SFWebServiceFaultException;
import com.successfactors.sfapi.sfobject.IsValidSession;
import com.successfactors.sfapi.sfobject.Login;
import com.successfactors.sfapi.sfobject.LoginResponse;
import com.successfactors.sfapi.sfobject.Logout;
import com.successfactors.sfapi.sfobject.SFCredential;

import connector.common.Util;
import connector.common.axis2.Axis2ConfigurationContextFactory;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.Untraced;

import java.rmi.RemoteException;
import java.time.Instant;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.transport.http.HttpTransportProperties;

import branobex.common.IdentityIQBridgeUtil;
import branobex.connector.successfactors.SuccessFactorsStatisticMeter;

public class SuccessFactorsSession<SFAPI> {

  private static ConnectorLogger log = ConnectorLogger.getLogger(SuccessFactorsSession.class);

  /**
   * Stub shared by every method. It is null before the first login and after endSession or
   * cleanup, and isSessionValid treats a null stub as an invalid session.
   */
  SFAPIServiceStub fProxy;
  private String  _endpoint;
  /**
   * Request rebuilt from the stored credentials on every initializeSFProxy call and sent by
   * authenticate.
   */
  private Login login;
  private String _username;
  private String _password;
  private String _companyId;
  /**
   * Timeout in minutes, kept as text and parsed only in initializeSFProxy.
   */
  private String _timeOut;

  public SuccessFactorsSession (final String endpoint, final String companyId, final String username, final String password, final String timeOut)
  {
    this._endpoint = endpoint;
    this._username = username;
    this._password = password;
    this._companyId = companyId;
    this._timeOut = timeOut;
  }

  /**
   * An existing stub is reused, but its options, proxy, timeouts and Login request are reapplied
   * on every call. A re-authentication therefore picks up the current proxy system properties.
   */
  private SFAPIServiceStub initializeSFProxy() throws org.apache.axis2.AxisFault{
    String libPath = IdentityIQBridgeUtil.getLibraryPath();
    ConfigurationContext configurationContext = Axis2ConfigurationContextFactory.getConfigurationContext(null, libPath);
    if (fProxy == null) {
      fProxy = new SFAPIServiceStub(configurationContext, _endpoint);
    }
    // setManageSession keeps the session state returned by login for later calls on the same
    // client.
    fProxy._getServiceClient().getOptions().setProperty("__CHUNKED__", false);
    fProxy._getServiceClient().getOptions().setManageSession(true);
    fProxy._getServiceClient().getOptions().setCallTransportCleanup(true);
    setProxyConfigurationIfExists();

    // the configured timeout is in minutes; falls back to 5 minutes if it can't be parsed
    int timeoutInMilliSec;
    try{
      // For example, "2" gives 2*60*1000 = 120000 ms, while null or non-numeric text throws, is
      // caught, and gives 300000 ms.
      timeoutInMilliSec = Integer.parseInt(_timeOut)*60*1000;
    }catch (Exception e){
      timeoutInMilliSec = Integer.parseInt("5")*60*1000;
    }
    // The same value serves as the overall operation timeout, the socket read timeout and the
    // connection timeout.
    fProxy._getServiceClient().getOptions().setTimeOutInMilliSeconds(timeoutInMilliSec);
    fProxy._getServiceClient().getOptions().setProperty("SO_TIMEOUT", timeoutInMilliSec);
    fProxy._getServiceClient().getOptions().setProperty("CONNECTION_TIMEOUT", timeoutInMilliSec);

    login = new Login();
    login.setCredential(getSFCredential());

    return fProxy;
  }
  private void setProxyConfigurationIfExists() {
    HttpTransportProperties.ProxyProperties proxyProperties = null;
    // The HTTPS proxy is used only for endpoints starting with "https" that have both
    // https.proxyHost and https.proxyPort set. Otherwise the http.proxy* properties are tried,
    // even for an https endpoint. A non-numeric port throws NumberFormatException out of
    // initializeSFProxy.
    if (_endpoint.startsWith("https") && !Util.isEmpty(System.getProperty("https.proxyHost")) && !Util.isEmpty(System.getProperty("https.proxyPort"))) {
      log.info(() -> "Proxy set for https protocol.");
      proxyProperties = new HttpTransportProperties.ProxyProperties();
      proxyProperties.setProxyName(System.getProperty("https.proxyHost"));
      proxyProperties.setProxyPort(Integer.parseInt(System.getProperty("https.proxyPort")));
      String userName = System.getProperty("https.proxyUser");
      String password = System.getProperty("https.proxyPassword");
      setProxyCredentials(userName, password, proxyProperties);
    } else if (!Util.isEmpty(System.getProperty("http.proxyHost")) && !Util.isEmpty(System.getProperty("http.proxyPort"))) {
      log.info(() -> "Proxy set for http protocol.");
      proxyProperties = new HttpTransportProperties.ProxyProperties();
      proxyProperties.setProxyName(System.getProperty("http.proxyHost"));
      proxyProperties.setProxyPort(Integer.parseInt(System.getProperty("http.proxyPort")));
      String userName = System.getProperty("http.proxyUser");
      String password = System.getProperty("http.proxyPassword");
      setProxyCredentials(userName, password, proxyProperties);
    }
    if (proxyProperties != null) {
      fProxy._getServiceClient().getOptions().setProperty("PROXY", proxyProperties);
    }
  }

  @Untraced
  private void setProxyCredentials(String userName, String password, HttpTransportProperties.ProxyProperties proxyProperties) {
    if (userName != null) { proxyProperties.setUserName(userName); } else { proxyProperties.setUserName(""); }
    if (password != null) { proxyProperties.setPassWord(password); } else { proxyProperties.setPassWord(""); }
  }

  private SFCredential getSFCredential() {
    SFCredential sfc = new SFCredential();
    sfc.setCompanyId(_companyId);
    sfc.setUsername(_username);
    sfc.setPassword(_password);
    return sfc;
  }

  /**
   * Returns true only on success. Every failure logs out, nulls the stub and throws instead, so
   * callers never see false.
   */
  private boolean authenticate() throws RemoteException {
    fProxy = initializeSFProxy();
    try {
      final Instant start = SuccessFactorsStatisticMeter.getTime();
      log.debug(() -> "Time before executing the sf authenticate method: " + start);
      final LoginResponse response = fProxy.login(login);
      log.debug(() -> "Time taken in milliseconds to execute the sf authenticate method: " + SuccessFactorsStatisticMeter.getTimeDiff(start));
      // Login rejections come back as error entries in the result rather than as a fault, and only
      // the first entry is reported.
      com.successfactors.sfapi.sfobject.Error[] errorList = response.getResult().getError();
      if (errorList != null && errorList.length > 0) {
        log.error(() -> getDisplayableErrorMessage(errorList));
        endSession();
        throw new RuntimeException(getDisplayableErrorMessage(errorList));
      } else {
        log.info(() -> "SOAP Authentication is successful");
      }
    } catch (SFWebServiceFaultException sfwse) {
      // A service fault also ends the session, and its cause is appended to the message of the new
      // exception.
      endSession();
      throw new RuntimeException("SOAP authentication failed" + sfwse.getCause());
    }
    return true;
  }

  private String getDisplayableErrorMessage(com.successfactors.sfapi.sfobject.Error[] errorList) {
    return "Failed to login! Error code : " + errorList[0].getErrorCode() + ". Error message: " + errorList[0].getErrorMessage();
  }

  public void createNewSession() throws RemoteException
  {
    authenticate();
  }

  /**
   * Each call costs one isValidSession round trip. When that check fails, authenticate either
   * throws or leaves a freshly logged-in stub, which is returned.
   */
  public SFAPIServiceStub getValidSession() throws RemoteException {
    if (isSessionValid()) {
      return fProxy;
    } else {
      authenticate();
      if (fProxy == null) {
        return null;
      } else
        return fProxy;
    }
  }

  public boolean isSessionValid() throws RemoteException
  {
    boolean validSession = false;

    // endSession clears out the connection to the server and sets the proxy
    // to null, so a null proxy can't be checked and counts as invalid.

    IsValidSession svs = new IsValidSession();
    try {
      // Any non-null response counts as valid. A service fault is logged and reported as invalid,
      // while other RemoteExceptions propagate to the caller.
      validSession = fProxy != null && fProxy.isValidSession(svs) != null;
    } catch (SFWebServiceFaultException swsfe) {
      log.error(() -> "An Exception occurred while communicating with SF API", swsfe);
    }
    return validSession;
  }

  /**
   * Requires a non-null stub, which authenticate guarantees before calling here. A logout fault is
   * only logged, and the stub is dropped regardless, so the next use must authenticate again.
   */
  private void endSession() throws RemoteException {
    Logout logout = new Logout();
    try {
      fProxy.logout(logout);
    } catch (SFWebServiceFaultException swsfe) {
      log.error(() -> "An Exception occurred while communicating with SF API", swsfe);
    }
    fProxy = null;
    log.debug(() -> "SOAP session logged out successfully.");
  }

  /**
   * Frees the transport and client resources without sending a logout. An AxisFault here is logged
   * and the stub is still dropped.
   */
  public void cleanup() {
    try {
      if(fProxy != null) {
        fProxy._getServiceClient().cleanupTransport();
        fProxy._getServiceClient().cleanup();
        fProxy.cleanup();
        log.debug(() -> "Service client clean up done.");
      }
    } catch (AxisFault ae) {
      log.error(() -> "An Exception occurred while cleanup SF proxy", ae);
    }
    fProxy = null;
  }
}
