/*
 * Base connector that reaches IQService over RPC using connection settings read from the
 * application's attributes. One IQServiceInfo per connector is built on first use and cached; it
 * holds the host, port, TLS flags, secondary ports and decrypted credentials. getService turns
 * that cached info into a new RPCService on each call. doHealthCheck runs testConfiguration and
 * then getDependencyData, which sends a "getDependancyData" request and returns the response
 * attributes with TLS and auth flags added, or a status map describing the failure. When the
 * response has no PrimaryService entry, the reported secondary ports are written back to connector
 * state.
 */
package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.LogContext;
import connector.common.logging.SensitiveTraceReturn;
import connector.common.logging.Untraced;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.object.Application;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.tools.GeneralException;

/**
 * Base class for connectors that talk to a target system through IQService,
 * a custom RPC service.
 */
public abstract class AbstractIQserviceConnector extends AbstractConnector {

    /**
     * These key names are looked up in both the flat application attributes and the
     * IQServiceConfiguration entries; USE_TLS_FOR_IQSERVICE is also used as a key in the map
     * getDependencyData returns.
     */
    public static final String USE_TLS_FOR_IQSERVICE = "useTLSForIQService";
    public static final String DISABEL_HOSTNAME_VERIFICATION = "disableHostnameVerification";
    public static final String IQSERVICE_HOST = "IQServiceHost";
    public static final String IQSERVICE_PORT = "IQServicePort";
    public static final String SECONDARY_PORT = "secondaryPort";
    public static final String SECONDARY_TLS_PORT = "secondaryTlsPort";
    /**
     * getDependencyData reads index 2 ("PrimaryService") to decide whether to store secondary
     * ports, so reordering this list changes that check.
     */
    public static final List<String> IQSERVICE_KEYS = new ArrayList<>(Arrays.asList("Port",
			"TLS Port", "PrimaryService", "primaryPort", "primaryTlsPort",
			"SecondaryService", "SecondaryServiceStatus",
			"PrimaryServiceStatus"));

    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(AbstractIQserviceConnector.class);
	// IQService connection details, created lazily
	private IQServiceInfo iqserviceInfoInstance;
	
    /**
     * Constructor
     * @param application Application
     */
    public AbstractIQserviceConnector(Application application) {
        super(application);
        // Left null so the attributes are read when getIQServiceInfoInstance is first called, not
        // when the connector is constructed.
        this.iqserviceInfoInstance = null;
    }
    
    /**
     * Constructor
     * @param application Application
     * @param instance String
     */
    public AbstractIQserviceConnector(Application application, String instance) {
    	super(application, instance);
    	this.iqserviceInfoInstance = null;
    }

    /**
     * Test the configuration.
     * Do Dependency analysis to test the IQService configuration
     *
     * @param options Map of options
     * @return Map
     */   
    @Override
    public Map doHealthCheck(Map<String, Object> options)
    		throws ConnectorException, UnsupportedOperationException {
    	// If testConfiguration throws, the exception propagates and no dependency request is sent.
    	testConfiguration();
    	return getDependencyData();
    }
    
    /**
	 * Get dependency details of the target ecosystem
	 *
	 * @return Map
	 * @throws ConnectorException
	 * 			Throw Connector exception if error encountered.
	 */
    public Map<String, Object> getDependencyData() throws ConnectorException {
        // These defaults are what the finally block logs when the request fails before they are
        // set; state stays null only if nothing below assigns it.
        Map state = null;
        boolean isAuthEnable = false;
        boolean isTLSEnabled = false;
        String version = "";
        Map iqserviceDetails = new HashMap<>();
		String highestDotNETVersion = "N/A";
		try {
            LOGGER.debug(() -> {
                return "Getting the dependency data";
            });			
            RPCService service = getService();

            // The password returned here is the decrypted value, or the stored value as-is if
            // decryption failed in setIQServicePassword.
            String iqserviceUser = getIQServiceInfoInstance().getIQServiceUser();
		    String iqservicePassword = getIQServiceInfoInstance().getIQServicePassword();
		    Map data = new HashMap();
		    data.put("IQServiceUser", iqserviceUser);
		    data.put("IQServicePassword", iqservicePassword);
		    isTLSEnabled = getIQServiceInfoInstance().isUseTls();
					
		    // Client auth is reported as enabled only when both user and password are non-empty;
		    // one without the other counts as disabled.
		    if (Util.isNotNullOrEmpty(iqserviceUser) && Util.isNotNullOrEmpty(iqservicePassword)) {
		           isAuthEnable = true;
		    }			
            RpcRequest request = new RpcRequest("DependancyData",
            		"getDependancyData", data);
			RpcResponse response = service.execute(request);

			// The response's result map is modified in place and returned as the health-check
			// result.
			state = response.getResultAttributes();

			// An empty or null result is returned unchanged, without the TLS and auth flags.
			if (!Util.isEmpty(state)) {
				Map responseData = (Map) state
						.get("IQService");
				if (!Util.isEmpty(responseData)) {
					version = (String) responseData
							.get("Version");					
					if (responseData
							.containsKey("highestDotNetVersion")) {
						highestDotNETVersion = (String) responseData
								.get("highestDotNetVersion");
						if (Util.isNullOrEmpty(highestDotNETVersion)) {
							highestDotNETVersion = "N/A";
						}
					}

					// For example, a response holding Version, secondaryPort and secondaryTlsPort
					// but no PrimaryService key causes those ports to be persisted.
					if (responseData.get(IQSERVICE_KEYS.get(2)) == null) {
						// updating the secondary port details if the response dosnot contains the primary
						// service IQService
						updateSecondaryPortDetails(responseData);
					}
					poupulateIQServiceDetails(iqserviceDetails, responseData);
				}
				// These flags are added whenever the result is non-empty, even if it has no
				// "IQService" submap.
				state.put(USE_TLS_FOR_IQSERVICE, isTLSEnabled);
				state.put("IQServiceClientAuthEnabled", isAuthEnable);
			}

		} catch (Exception e) {
			LOGGER.warn(() -> {
				return "Could not get the dependency data: " + e.getMessage();
			});
            // Any exception from the try block, including the ConnectorException getService throws
            // for a missing host, is swallowed here and replaced by a fresh map of the form
            // {"IQService": {"Name": "IQService", "IQServiceStatus": ...}}.
            state = new HashMap();
            Map data = new HashMap();
            data.put("Name", "IQService");
            // The match ignores case: a message such as "INVALID SERVICE requested" produces the
            // "Running" status, while any other message, such as a connection error, produces "Not
            // Reachable".
            if (e.getMessage() != null && e.getMessage().toLowerCase()
                    .contains("Invalid service".toLowerCase())) {
                LOGGER.debug(() -> {
                    return "IQService version information functionality is not available";
                });
                data.put("IQServiceStatus",
                        "Running : VersionInfo Functionality not available.");
            } else {
                LOGGER.debug(() -> {
                    return "IQService is not reachable";
                });
                data.put("IQServiceStatus",
                        "Not Reachable : " + e.getMessage());
            }
            state.put("IQService", data);
        } finally {
            // The lambda can only capture effectively final values, so the locals are copied
            // first; the summary is logged at warn level on both success and failure, with empty
            // details after a failure.
            final String loggingVersion = version;
            final boolean loggingIsTLSEnabled = isTLSEnabled;
            final boolean loggingisAuthEnable = isAuthEnable;
            final String logginghighestDotNETVersion = highestDotNETVersion;
            final Map iqserviceTraceDetails = iqserviceDetails;
            LOGGER.warn(() -> {
                return "IQService-INFO:  IQServiceVersion=" + loggingVersion + " IQServiceTLSEnabled="
                        + loggingIsTLSEnabled + " IQServiceClientAuthEnabled="
                        + loggingisAuthEnable + " SourceType=" + getApplication().getType()
                        + " SourceName=" + getApplication().getName() + " Highest .NET Version="
                        + logginghighestDotNETVersion + " IQService Details: "
                        + iqserviceTraceDetails;
            });
        }
		return state;
	}

	/**
	 * Copies the IQService port and service status entries of the response
	 * into the provided map
	 * 
	 * @param iqserviceDetails
	 * @param responseData
	 */
	private void poupulateIQServiceDetails(Map<String, Object> iqserviceDetails,
			Map<String, Object> responseData) {
		// Only port and service-status keys are copied; Version and the .NET entry are logged
		// separately, and other keys are dropped.
		for (String key : responseData.keySet()) {
			if (IQSERVICE_KEYS.contains(key) || key.equals(SECONDARY_PORT)
					|| key.equals(SECONDARY_TLS_PORT)) {
				iqserviceDetails.put(key, responseData.get(key));
			}
		}
	}

	/**
	 * This will update the secondary port details based on the response from the
	 * IQService
	 * 
	 * @param responseData
	 *            Map
	 */
	public void updateSecondaryPortDetails(Map<String, Object> responseData) {
		LOGGER.debug(() -> {
			return "Updating and storing the secondary port details";
		});
		// Values are converted with toString, so an Integer 5051 becomes "5051"; a missing key
		// becomes "0".
		String secondaryPort = null;
		String secondaryTlsPort = null;

		if (responseData.get(SECONDARY_PORT) != null) {
			secondaryPort = responseData.get(SECONDARY_PORT).toString();
		} else {
			secondaryPort = "0";
		}

		if (responseData.get(SECONDARY_TLS_PORT) != null) {
			secondaryTlsPort = responseData.get(SECONDARY_TLS_PORT).toString();
		} else {
			secondaryTlsPort = "0";
		}

		// Connector state is saved only when at least one port differs from the current attribute,
		// so a repeated identical response causes no save.
		boolean isConnectorStateModified = false;

		if (!secondaryPort
				.equals(this.getAttribute(SECONDARY_PORT))) {
			setConnectorState(SECONDARY_PORT, secondaryPort);
			isConnectorStateModified = true;
		}

		if (!secondaryTlsPort
				.equals(this.getAttribute(SECONDARY_TLS_PORT))) {
			setConnectorState(SECONDARY_TLS_PORT, secondaryTlsPort);
			isConnectorStateModified = true;
		}

		// Saving the connector state.
		if (isConnectorStateModified)
			saveConnectorState();
	}
    
    /**
     * Get an RPCService instance
     * (Alias for getService(false))
     * @return RPCService
     * @throws ConnectorException on internal error
     */
    protected RPCService getService() throws ConnectorException {
        // Services created this way are constructed with performInit set to false.
        return getService(false);
    }

    /**
     * Get an RPCService instance
     * @param performInit passed on to the RPCService
     * @return RPCService
     * @throws ConnectorException on internal error
     */
    protected RPCService getService(boolean performInit) throws ConnectorException {
    	RPCService service = null;
    	try {
    		IQServiceInfo iqserviceInfo = getIQServiceInfoInstance();

        	// A null or empty host, or a port of zero or less, is rejected; the GeneralException
        	// is wrapped in a ConnectorException by the catch below.
        	if (Util.isNotNullOrEmpty(iqserviceInfo.getIQServiceHost()) && iqserviceInfo.getIQServicePort() > 0) {
        		service = new RPCService(iqserviceInfo.getIQServiceHost(), iqserviceInfo.getIQServicePort(), 
        				performInit, iqserviceInfo.isUseTls(), iqserviceInfo.isDisableHostNameVerification(),
        				iqserviceInfo.getSecondaryPort(), iqserviceInfo.getSecondaryTlsPort());
                // The connector's services are handed to the RPCService before it is returned.
                service.setConnectorServices(getConnectorServices());
        	} else {
        		throw new GeneralException("IQService Host and/or Port must have a valid value.");
        	}
    	} catch(GeneralException ex) {
    		throw new ConnectorException(ex);
    	}    	
        return service;
    }
    
    /**
     * Reads the attributes only once per connector instance; attribute changes made afterwards are
     * not seen by this cached object.
     */
    public IQServiceInfo getIQServiceInfoInstance() {
    	if (iqserviceInfoInstance == null)
    		iqserviceInfoInstance = new IQServiceInfo();
    	
    	return iqserviceInfoInstance;
    }
    
    /**
     * @exclude
     * Encapsulating IQService specific details into one class
     */
    @Untraced
    public class IQServiceInfo {
    	private static final String IQSERVICE_CONFIGURATION = "IQServiceConfiguration";
    	private String iqServiceHost;
		private int iqServicePort;
		private int secondaryPort;
		private int secondaryTlsPort;
    	private boolean useTls;
    	private boolean disableHostNameVerification;
    	private String iqServiceUser;
    	private String iqServicePassword;
    	private String iqserviceRawPwd;
    	
    	/**
    	 * Constructor
    	 */
    	public IQServiceInfo() {
    		iqServiceHost = null;
    		iqServicePort = 0;
			secondaryPort = 0;
			secondaryTlsPort = 0;
    		useTls = false;
    		disableHostNameVerification = false;
    		iqServiceUser = null;
			iqServicePassword = null;
			iqserviceRawPwd = null;
			// Every field is filled from the attributes during construction, overwriting the
			// defaults above.
			fetchIQServiceDetails();
    	}
    	
    	/**
    	 * Fetch IQService details based on backward compatability
    	 */
		private void fetchIQServiceDetails() {
			/*
			 * Backward compatibility: without an IQServiceConfiguration list, read the
			 * flat application attributes
			 */

			if (Util.isEmpty(getListAttribute(IQSERVICE_CONFIGURATION))) {
				setIQServiceHost(getStringAttribute(IQSERVICE_HOST));
				setIQServicePort(getIntAttribute(IQSERVICE_PORT));
				setUseTls(getBooleanAttribute(USE_TLS_FOR_IQSERVICE));
				setDisableHostNameVerification(
						getBooleanAttribute(DISABEL_HOSTNAME_VERIFICATION));
				setIQServiceUser(getStringAttribute("IQServiceUser"));
				setIQServicePassword(getStringAttribute("IQServicePassword"));
			} else {
				// Else read from IQServiceConfiguration list
				List iqserviceConfig = getListAttribute(IQSERVICE_CONFIGURATION);
				// Only the first entry of the list is used
				Map iqserviceInfo = ((Map) iqserviceConfig.get(0));
				setIQServiceHost(
						Util.otos(iqserviceInfo.get(IQSERVICE_HOST)));
				setIQServicePort(
						Util.otoi(iqserviceInfo.get(IQSERVICE_PORT)));
				setUseTls(
						Util.otob(iqserviceInfo.get(USE_TLS_FOR_IQSERVICE)));
				setDisableHostNameVerification(
						Util.otob(iqserviceInfo.get(DISABEL_HOSTNAME_VERIFICATION)));
				setIQServiceUser(
						Util.otos(iqserviceInfo.get("IQServiceUser")));
				setIQServicePassword(
						Util.otos(iqserviceInfo.get("IQServicePassword")));
			}
			// In both branches the secondary ports come from the flat attributes, the same keys
			// updateSecondaryPortDetails writes.
			setSecondaryPort(getIntAttribute(SECONDARY_PORT));
			setSecondaryTlsPort(getIntAttribute(SECONDARY_TLS_PORT));
		}
		
		public String getIQServiceHost() {
			return iqServiceHost;
		}
		public void setIQServiceHost(String iqServiceHost) {
			this.iqServiceHost = iqServiceHost;
		}
		public int getIQServicePort() {
			return iqServicePort;
		}
		public void setIQServicePort(int iqServicePort) {
			this.iqServicePort = iqServicePort;
		}
		public boolean isUseTls() {
			return useTls;
		}
		public void setUseTls(boolean useTls) {
			this.useTls = useTls;
		}
		public boolean isDisableHostNameVerification() {
			return disableHostNameVerification;
		}
		public void setDisableHostNameVerification(boolean disableHostNameVerification) {
			this.disableHostNameVerification = disableHostNameVerification;
		}

		public String getIQServiceUser() {
			return this.iqServiceUser;
		}
		
		public void setIQServiceUser(String iQServiceUser) {
			this.iqServiceUser = iQServiceUser;
		}
		public int getSecondaryPort() {
			return secondaryPort;
		}
		public void setSecondaryPort(int secondaryPort) {
			this.secondaryPort = secondaryPort;
		}
		public int getSecondaryTlsPort() {
			return secondaryTlsPort;
		}
		public void setSecondaryTlsPort(int secondaryTlsPort) {
			this.secondaryTlsPort = secondaryTlsPort;
		}
		/**
		 * Marks the return value as sensitive for tracing, since it holds the decrypted password.
		 */
		@SensitiveTraceReturn
		public String getIQServicePassword() {
			return iqServicePassword;
		}
	  
		public void setIQServicePassword(String password) {
			try {
				// Null or empty input is stored as null without decrypting. The raw value is
				// recorded only after decryption succeeds, so after a failure getIqserviceRawPwd
				// keeps its earlier value.
				this.iqServicePassword = (Util.isNotNullOrEmpty(password) ? AbstractIQserviceConnector.this.getConnectorServices().decrypt(password) : null);
				setIqserviceRawPwd(password);
	      }
			catch (Exception ex)
	      {
				LOGGER.warn(() -> {
					return "Failed to decrypt IQService password. Using encode value";
				});
	          // The value as given is used unchanged as the password.
	          this.iqServicePassword = password;
	      }
	      finally
	      {
	          // Both the decrypted and the stored form are registered with LogContext as sensitive
	          // values; when decryption failed the two are equal ignoring case, so only one is
	          // registered.
	          if (Util.isNotNullOrEmpty(this.iqServicePassword))
	          {
	              LogContext.addSensitiveValue(this.iqServicePassword);
	          }
	          
	          if (Util.isNotNullOrEmpty(password) && Util.isNotNullOrEmpty(this.iqServicePassword)
	        		  && !password.equalsIgnoreCase(this.iqServicePassword))
	          {
	              LogContext.addSensitiveValue(password);
	          }
	      }
		 
		}
		 
		 public String getIqserviceRawPwd() {
				return iqserviceRawPwd;
			}

		public void setIqserviceRawPwd(String iqserviceRawPwd) {
				this.iqserviceRawPwd = iqserviceRawPwd;
			}
    }

}
