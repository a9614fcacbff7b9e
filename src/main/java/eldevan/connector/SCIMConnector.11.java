package eldevan.connector;
import com.unboundid.scim.data.ServiceProviderConfig;
import com.unboundid.scim.schema.AttributeDescriptor;
import com.unboundid.scim.schema.ResourceDescriptor;
import com.unboundid.scim.sdk.OAuthToken;
import com.unboundid.scim.sdk.SCIMAttribute;
import com.unboundid.scim.sdk.SCIMAttributeValue;
import com.unboundid.scim.sdk.SCIMException;
import com.unboundid.scim.sdk.SCIMService;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;

import org.apache.commons.codec.binary.Base64;
import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.RequestEntityProcessing;

public class SCIMConnector extends AbstractConnector {

    /**
     * MessageLoggers for the SCIMConnector class and its sub-classes
     */
    private static ConnectorLogger log;

	/**
	 * Keys are expected as "addresses.<type>.<field>" with at least three dot-separated parts,
	 * because index 2 becomes the inner key. For example, "addresses.work.postalCode" is stored in
	 * workMap under "postalCode". Only non-empty type groups are written, so an empty provMap adds
	 * nothing.
	 */
	private void setAddressesMap(Map<String, Object> addressesMap, Map<String, List<Object>> provMap) {
		Map<String,Object> homeMap = new HashMap();
		Map<String,Object> workMap = new HashMap();
		Map<String,Object> otherMap = new HashMap();
		if (!Util.isEmpty(provMap)) {
			for (Map.Entry<String, List<Object>> entry: provMap.entrySet()) {
				String[] splittedAttributeNames=((String)entry.getKey()).split("\\.");
				if (((String)entry.getKey()).startsWith("addresses.home")){
					homeMap.put(splittedAttributeNames[2], entry.getValue());
				}
				else if (((String)entry.getKey()).startsWith("addresses.work")){
					workMap.put(splittedAttributeNames[2], entry.getValue());
				}
				else if (((String)entry.getKey()).startsWith("addresses.other")){
					otherMap.put(splittedAttributeNames[2], entry.getValue());
				}	
			}
			if(!Util.isEmpty(homeMap)) {
				addressesMap.put("addresses.home", homeMap);
			}
			if(!Util.isEmpty(workMap)) {
				addressesMap.put("addresses.work", workMap);
			}
			if(!Util.isEmpty(otherMap)) {
				addressesMap.put("addresses.other", otherMap);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private SCIMAttribute createSCIMAttrbuteForPatch(String attrName,
			Map<String, List<Object>> setValueMap,
			Map<String, List<Object>> remValueMap, ResourceDescriptor rd) {
		SCIMAttribute attribute;
		AttributeDescriptor attrDescriptor = null;
		AttributeDescriptor attrSubAttrDescriptor = null;
        int valueCount = 0;
		int remValueCount = 0;
		int addValueCount = 0;
        if (!Util.isEmpty(setValueMap)) {
            addValueCount = getActualValueCount(setValueMap);
        }
        if(!Util.isEmpty(remValueMap)) {
            remValueCount = getActualValueCount(remValueMap);
        }
        valueCount= addValueCount + remValueCount;
		// The array is sized to the exact number of values counted, and the two loops below must
		// fill it slot by slot. For example, set {emails: ["a", ["b","c"]]} and remove {emails:
		// ["d"]} give 3 + 1 = 4 slots: 0–2 are set values and 3 is a removal. If the counting and
		// filling rules drift apart, slots stay empty or the index overruns.
		SCIMAttributeValue[] scimMutliAttrArray = new SCIMAttributeValue[valueCount];
		List<AttributeDescriptor> attributeDescriptorList = rd.getAttributes();
		// If no descriptor name matches attrName, attrDescriptor stays null and is passed on as
		// null.
		for (AttributeDescriptor currentAttrDescritor : attributeDescriptorList) {
			if (attrName.equals(currentAttrDescritor.getName())) {
				attrDescriptor = currentAttrDescritor;
				break;
			}
		}
		int counter = 0;
		
        if (!Util.isEmpty(setValueMap)) {
            for (Map.Entry<String, List<Object>> entry : setValueMap.entrySet()) {
                List<Object> lstlObjects = entry.getValue();
                for (Object value : lstlObjects) {
                    if (value instanceof String) {
                        createMultiValuedSCIMAttribute(entry.getKey(),
                                attrDescriptor, attrSubAttrDescriptor,
                                scimMutliAttrArray, counter,
                                (String) value, false);
                        counter++;
                    } else if (value instanceof List) {
                        List<String> lstlValues = (List<String>) value;
                        for (String scimValue : lstlValues) {
                            createMultiValuedSCIMAttribute(entry.getKey(),
                                    attrDescriptor, attrSubAttrDescriptor,
                                    scimMutliAttrArray, counter, scimValue, false);
                            counter++;
                        }
                    }
                }
            }
        }
        
        
        // Removals are placed after all set values and are flagged true. Counter carries on from
        // where the set loop stopped.
        if (!Util.isEmpty(remValueMap)) {
            for (Map.Entry<String, List<Object>> entry : remValueMap.entrySet()) {
                List<Object> lstlObjects = entry.getValue();
                for (Object value : lstlObjects) {
                    if (value instanceof String) {
                        createMultiValuedSCIMAttribute(entry.getKey(),
                                attrDescriptor, attrSubAttrDescriptor,
                                scimMutliAttrArray, counter,
                                (String) value, true);
                        counter++;
                    } else if (value instanceof List) {
                        List<String> lstlValues = (List<String>) value;
                        for (String scimValue : lstlValues) {
                            createMultiValuedSCIMAttribute(entry.getKey(),
                                    attrDescriptor, attrSubAttrDescriptor,
                                    scimMutliAttrArray, counter, scimValue, true);
                            counter++;
                        }
                    }
                }
            }
        }
    

        attribute = SCIMAttribute.create(attrDescriptor, scimMutliAttrArray);
        return attribute;
	}
    
    /**
     * A String counts as one value and a List counts as its size. Any other element type counts as
     * zero, matching the fill loops, which also skip it. An empty map gives 0.
     */
    @SuppressWarnings("unchecked")
    private int getActualValueCount(Map<String, List<Object>> map) {
		int valueCount = 0;
		if (!Util.isEmpty(map)) {
            for (Map.Entry<String, List<Object>> entry : map.entrySet()) {
                List<Object> lstlObjects = entry.getValue();
                for (Object value : lstlObjects) {
                    if (value instanceof String) {
                        valueCount++;
                    } else if (value instanceof List) {
                        List<String> lstlValues = (List<String>) value;
                        valueCount += lstlValues.size();
                    }
                }
            }
        }
		
		return valueCount;
	}

    /**
     * Implementation to check against httpPatchSupport
     *
     * @return boolean result
     */
    public boolean isHttpPatchSupported() {

		// The stored state acts as a cache. The provider config is fetched only while the state is
		// unset, and only the exact string "true" means supported afterwards.
		String httpPatchSupport=getString("HttpPatchSupport");
		if(Util.isNullOrEmpty(httpPatchSupport)) {
			boolean value=false;
			SCIMService scimService = createService();
	        try {
	            if (scimService != null) {
	                ServiceProviderConfig config = scimService.getServiceProviderConfig();
	                
                    // With no patch config in the response, false is stored.
                    if(config.getPatchConfig()!=null) {
                        value=config.getPatchConfig().isSupported();
                    }
	                setConnectorState("HttpPatchSupport", value);
	                saveConnectorState();
	                return value;
	            } else {
	                // Nothing is stored here, so the next call queries again.
	                return false;
	            }
	        } catch (SCIMException e) {
	        	
	            //Assume no support if getServiceProviderConfig() failed.
	        	value=false;
	        	// False is stored on failure, so later calls do not retry the provider config
	        	// request.
	        	setConnectorState("HttpPatchSupport", value);
	            saveConnectorState();
	            return value;
	        }
		}
		else if(httpPatchSupport.equals("true")){
			return true;
		}
		else {
			return false;
		}
		
    }

    /**
     * Method to create SCIMService with the necessary configurations
     *
     * @param uri
     *        the URI for the SCIM service
     * @param oAuthToken
     *        the OAUTH token for authentication
     * @param username
     *        for basic authentication
     * @param password
     *        for basic authentication
     * @return the constructed SCIMService instance
     */
    private SCIMService getSCIMService(URI uri, OAuthToken oAuthToken, String username, String password) {

        boolean useHttp = this.config.getBoolean("useHttp");
        log.debug(() -> {
        	return "useHttp -->" + useHttp;
        	
        });
        // The https.* proxy properties win unless useHttp is set. Each property below is chosen
        // separately, so the host and port can come from different scheme families when only some
        // https.* values are present. The scheme follows only https.proxyHost.
        String scheme = (Util.isNotNullOrEmpty(System.getProperty("https.proxyHost")) && !useHttp) ? "https" : "http";

        /** Apply any proxy settings */
        String proxyHost = (Util.isNotNullOrEmpty(System.getProperty("https.proxyHost")) && !useHttp)?System.getProperty("https.proxyHost") : System.getProperty("http.proxyHost");
        String proxyPort = (Util.isNotNullOrEmpty(System.getProperty("https.proxyPort")) && !useHttp)?System.getProperty("https.proxyPort"): System.getProperty("http.proxyPort");
        Integer proxyPortNum=null;
        if(Util.isNotNullOrEmpty(proxyPort)) {
			try {
				proxyPortNum=Integer.parseInt(proxyPort);
			} catch (NumberFormatException e) {
				// A non-numeric port fails the whole service setup instead of silently ignoring
				// the proxy.
				throw new ConnectorException("The port used for proxy setting is not in a valid format. "+e.getMessage(), e);
			}
		}
        String proxyUser = (Util.isNotNullOrEmpty(System.getProperty("https.proxyUser")) && !useHttp)?System.getProperty("https.proxyUser"): System.getProperty("http.proxyUser");
        String proxyPass = (Util.isNotNullOrEmpty(System.getProperty("https.proxyPassword")) && !useHttp)?System.getProperty("https.proxyPassword"): System.getProperty("http.proxyPassword");
        String noProxyHost =(Util.isNotNullOrEmpty(System.getProperty("https.nonProxyHosts")) && !useHttp)?System.getProperty("https.nonProxyHosts"):System.getProperty("http.nonProxyHosts");
        
        log.debug(() -> {
        	return "Retrieved parameters: username " + username + " scheme " + scheme + " proxyHost " + proxyHost;
        	
        });
        log.debug(() -> {
        	return  " proxyPort " + proxyPort + " proxyUser " + proxyUser + " noProxyHost " + noProxyHost;
        	
        });

        ClientConfig clientConfig = new ClientConfig();
        
        // The default HttpURLConnection connector cannot send PATCH, and the method workaround
        // lets it do so. Otherwise the Apache connector is used, which honours the proxy
        // properties set below.
        if(Util.otob(this.config.getAttribute("enableDefaultConnectorProvider"))) {
        	clientConfig.property("jersey.config.client.httpUrlConnection.setMethodWorkaround", true);
        } else {
        	clientConfig.connectorProvider(new ApacheConnectorProvider());	
        }
        
		if (oAuthToken != null) {
			log.debug(() -> {
				return "Adding OAUTH header";
			});
			// The filter adds the header to every request sent through this client.
			clientConfig.register(new ClientRequestFilter() {
				public void filter(ClientRequestContext clientRequestContext) throws IOException {
					clientRequestContext.getHeaders().add("Authorization", oAuthToken.getFormattedValue());
				}
			});

		} else {
			log.debug(() -> {
				return "Applying basic authentication";
			});
			// The credentials are encoded as "username:password" using the platform default
			// charset.
			final String authorizationBasic = new String(Base64.encodeBase64((username + ":" + password).getBytes()));
			clientConfig.register(new ClientRequestFilter() {
				public void filter(ClientRequestContext clientRequestContext) throws IOException {
					clientRequestContext.getHeaders().add("Authorization", "Basic " + authorizationBasic);
				}
			});
		}

        if (Util.isNotNullOrEmpty(proxyHost)) {
        	// The proxy is applied only when checkNoProxyhost accepts the target host against the
        	// non-proxy list.
        	if (checkNoProxyhost(noProxyHost, uri.getHost())) {
	            log.debug(() -> {
	            	return "Adding proxy host information";
	            });
	            URI proxyUri = null;
                try {
                    proxyUri = new URI(scheme, null, proxyHost, proxyPortNum.intValue(), null, null, null);
                } catch (URISyntaxException e) {
                    throw new ConnectorException("Error in creating proxy URI. " + e.getMessage(),e);
                }
				clientConfig.property("jersey.config.client.proxy.uri", proxyUri);
                if (Util.isNotNullOrEmpty(proxyUser)) {
                    log.debug(() -> {
                    	return "Adding proxy user information";
                        
                    });
					clientConfig.property("jersey.config.client.proxy.username", proxyUser);
                }
                if (Util.isNotNullOrEmpty(proxyPass)) {
                    log.debug(() -> {
                    	return "Adding proxy password information";
                        
                    });
					clientConfig.property("jersey.config.client.proxy.password", proxyPass);
                }
            }
        }
        // Buffering sends a Content-Length header instead of chunked transfer encoding.
        clientConfig.property("jersey.config.client.request.entity.processing", RequestEntityProcessing.BUFFERED);
        /** Create the service based on our config */
        return new SCIMService(uri, clientConfig);
    } 
}
