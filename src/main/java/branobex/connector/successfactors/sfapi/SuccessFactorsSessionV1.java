/*
 * Keeps one logged-in SOAP session with the SuccessFactors SFAPI through an Axis2 stub held in
 * fProxy. Callers use createNewSession or getValidSession, and both reach authenticate. It logs
 * out and tears down any existing stub, then has initializeSFProxy build a new one with transport
 * options, proxy settings from JVM properties, timeouts and the Login credential, and then logs
 * in. A failed login ends the session, leaves fProxy null and throws RuntimeException; endSession
 * and cleanup also reset fProxy to null.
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
import connector.common.logging.Untraced;

import java.rmi.RemoteException;
import java.time.Instant;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.axis2.util.JavaUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.common.IdentityIQBridgeUtil;
import branobex.connector.successfactors.SuccessFactorsStatisticMeter;

public class SuccessFactorsSessionV1<SFAPI> {
	private static Log log = LogFactory.getLog(SuccessFactorsSessionV1.class);

	/**
	 * Current stub; null before the first authenticate and after endSession or cleanup.
	 */
	SFAPIServiceStub fProxy;
	private String _endpoint;
	/**
	 * Rebuilt in every initializeSFProxy call, so it is only set once a stub has been created.
	 */
	private Login login;
	private String _username;
	private String _password;
	private String _companyId;
	/**
	 * Timeout in minutes, as text; it is parsed only when a stub is built.
	 */
	private String _timeOut;

	/**
	 * Only stores the settings; nothing reaches the network until createNewSession or
	 * getValidSession.
	 */
	public SuccessFactorsSessionV1(String endpoint, String companyId, String username, String password,
			String timeOut) {
		_endpoint = endpoint;

		_username = username;
		_password = password;
		_companyId = companyId;
		_timeOut = timeOut;
	}

	private SFAPIServiceStub initializeSFProxy() throws AxisFault {
		log.debug("Test connection approach-1 initialization");
		String libraryPath = IdentityIQBridgeUtil.getLibraryPath();
		ConfigurationContext configurationContext = Axis2ConfigurationContextFactory.getConfigurationContext(null,
				libraryPath);
		fProxy = new SFAPIServiceStub(configurationContext, _endpoint);
		fProxy._getServiceClient().getOptions().setProperty("__CHUNKED__", false);
		// Session management keeps the server's session cookie on this client, so later calls run
		// inside the session opened by login.
		fProxy._getServiceClient().getOptions().setManageSession(true);
		fProxy._getServiceClient().getOptions().setCallTransportCleanup(true);

		setProxyConfigurationIfExists();

		// The configured timeout is in minutes; fall back to 5 minutes if it cannot be parsed.
		int timeoutInMilliSec;
		try {
			// Example: "10" gives 10 * 60 * 1000 = 600000 ms, and null or "abc" falls back to
			// 300000 ms. The same value is used for the overall, socket and connection timeouts.
			timeoutInMilliSec = Integer.parseInt(_timeOut) * 60 * 1000;
		} catch (Exception e) {
			timeoutInMilliSec = Integer.parseInt("5") * 60 * 1000;
		}

		fProxy._getServiceClient().getOptions().setTimeOutInMilliSeconds(timeoutInMilliSec);
		fProxy._getServiceClient().getOptions().setProperty("SO_TIMEOUT", timeoutInMilliSec);
		fProxy._getServiceClient().getOptions().setProperty("CONNECTION_TIMEOUT", timeoutInMilliSec);
		fProxy._getServiceClient().getOptions().setProperty("AutoReleaseConnection", Boolean.TRUE);

		// An unset autoOperationCleanup property counts as true because of the default argument;
		// the transport is cleaned only when no separate listener is used.
		if (JavaUtils.isTrue(
				fProxy._getServiceClient().getOptions()
						.getProperty("ServiceClient.autoOperationCleanup"),
				true)) {
			if (!fProxy._getServiceClient().getOptions().isUseSeparateListener()) {
				log.debug("Before cleaning service client");
				fProxy._getServiceClient().cleanupTransport();
			}
		}

		this.login = new Login();
		this.login.setCredential(getSFCredential());
		return fProxy;
	}

	private void setProxyConfigurationIfExists() {
		HttpTransportProperties.ProxyProperties proxyProperties = null;

		/*
		 * Determine the proxy to set based on whether traffic is http or https.
		 */
		if (this._endpoint.startsWith("https") && !Util.isEmpty(System.getProperty("https.proxyHost"))
				&& !Util.isEmpty(System.getProperty("https.proxyPort"))) {
			log.info("Proxy set for https protocol.");
			proxyProperties = new HttpTransportProperties.ProxyProperties();
			proxyProperties.setProxyName(System.getProperty("https.proxyHost"));
			proxyProperties.setProxyPort(Integer.parseInt(System.getProperty("https.proxyPort")));

			String userName = System.getProperty("https.proxyUser");
			String password = System.getProperty("https.proxyPassword");

			setProxyCredentials(userName, password, proxyProperties);

		} else if (!Util.isEmpty(System.getProperty("http.proxyHost"))
				&& !Util.isEmpty(System.getProperty("http.proxyPort"))) {
			log.info("Proxy set for http protocol.");
			proxyProperties = new HttpTransportProperties.ProxyProperties();
			proxyProperties.setProxyName(System.getProperty("http.proxyHost"));
			proxyProperties.setProxyPort(Integer.parseInt(System.getProperty("http.proxyPort")));

			String userName = System.getProperty("http.proxyUser");
			String password = System.getProperty("http.proxyPassword");

			setProxyCredentials(userName, password, proxyProperties);
		}

		// When neither property pair is complete, no PROXY option is set and requests go direct.
		if (proxyProperties != null) {
			fProxy._getServiceClient().getOptions().setProperty("PROXY", proxyProperties);
		}

	}

	@Untraced
	private void setProxyCredentials(String userName, String password,
			HttpTransportProperties.ProxyProperties proxyProperties) {
		// A missing user or password becomes an empty string rather than null.
		if (userName != null) {
			proxyProperties.setUserName(userName);
		} else {
			proxyProperties.setUserName("");
		}

		if (password != null) {
			proxyProperties.setPassWord(password);
		} else {
			proxyProperties.setPassWord("");
		}
	}

	private SFCredential getSFCredential() {
		SFCredential credential = new SFCredential();
		credential.setCompanyId(this._companyId);

		credential.setUsername(this._username);
		credential.setPassword(this._password);

		return credential;
	}

	private boolean authenticate() throws RemoteException {
		// Any failure of the old logout is ignored so that a new login can still proceed; cleanup
		// then releases the old stub and nulls it.
		if (fProxy != null) {
			try {
				fProxy.logout(new Logout());
			} catch (Exception e) {
				log.debug("Logout of the previous SF session did not succeed");
			}
			cleanup();
		}
		fProxy = initializeSFProxy();

		try {
			Instant startLoadGroups = SuccessFactorsStatisticMeter.getTime();
			log.debug("Time before executing the sf authenticate method: " + startLoadGroups);
			LoginResponse response = fProxy.login(this.login);

			if (log.isDebugEnabled()) {
				log.debug("Time taken in milliseconds to execute the sf authenticate method: "
						+ SuccessFactorsStatisticMeter.getTimeDiff(startLoadGroups));
			}

			// An error list in the response counts as a failed login even though no fault was
			// thrown; only the first entry goes into the message.
			com.successfactors.sfapi.sfobject.Error[] errorList = response.getResult().getError();
			if ((errorList != null) && (errorList.length > 0)) {
				if (log.isErrorEnabled()) {
					log.error(getDisplayableErrorMessage(errorList));
				}
				// endSession logs out and nulls fProxy before the exception is thrown. It catches
				// only service faults, so another RemoteException from logout propagates in place
				// of the RuntimeException.
				endSession();
				throw new RuntimeException(getDisplayableErrorMessage(errorList));
			}
			log.info("SOAP Authentication is successful");
		} catch (SFWebServiceFaultException sfwse) {
			endSession();
			// The fault's cause is appended to the message text rather than chained as the
			// exception's cause.
			throw new RuntimeException("SOAP authentication failed" + sfwse.getCause());
		}
		// The return value is ignored by every caller here; failure is reported only by
		// exceptions.
		return true;
	}

	private String getDisplayableErrorMessage(com.successfactors.sfapi.sfobject.Error[] errorList) {
		String message = "Failed to login! Error code : " + errorList[0].getErrorCode() + ". Error message: "
				+ errorList[0].getErrorMessage();

		return message;
	}

	public void createNewSession() throws RemoteException {
		authenticate();
	}

	public SFAPIServiceStub getValidSession() throws RemoteException {
		// isSessionValid makes a remote call, so each getValidSession costs one round trip even
		// when the session is still valid.
		if (isSessionValid()) {
			return fProxy;
		}

		authenticate();
		if (fProxy != null) {
			return fProxy;
		}
		return null;
	}

	public boolean isSessionValid() throws RemoteException {
		boolean result = false;

		IsValidSession session = new IsValidSession();
		try {
			// Any non-null response counts as valid; its content is not examined.
			if (fProxy != null && fProxy.isValidSession(session) != null) {
				result = true;
			}
		} catch (SFWebServiceFaultException e) {
			log.error("An Exception occurred while communicating with SF API");
		}

		return result;
	}

	private void endSession() throws RemoteException {
		Logout logout = new Logout();
		try {
			fProxy.logout(logout);
		} catch (SFWebServiceFaultException e) {
			log.error("An Exception occurred while communicating with SF API");
		}
		fProxy = null;
	}

	public void cleanup() {
		try {
			if (fProxy != null) {
				// Releases the transport, then the service client, then the stub. fProxy is nulled
				// even when an AxisFault interrupts these steps.
				fProxy._getServiceClient().cleanupTransport();
				fProxy._getServiceClient().cleanup();
				fProxy.cleanup();
			}
		} catch (AxisFault e) {
			log.error("An Exception occurred while cleanup SF proxy");
		}

		this.fProxy = null;
	}
}
