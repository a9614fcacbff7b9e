/*
 * Builds Axis2 ConfigurationContext objects on demand and keeps them in a static map so later
 * calls can return the stored instance. getConfigurationContext keys contexts by the axis2.xml
 * path, or by "Null" when no path is given, while getDefaultConfigurationContext uses the
 * "Default" key. Both check the map, call a private creator on a miss, and then read the map
 * again. Creation failures are rethrown as RuntimeException.
 */
package connector.common.axis2;

import java.net.URLDecoder;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;

public class Axis2ConfigurationContextFactory {

  private static ConcurrentHashMap<String,ConfigurationContext> configurationContextMap = new ConcurrentHashMap<String,ConfigurationContext>();

  public static ConfigurationContext getConfigurationContext(String path, String axis2xml) {
    if (axis2xml == null) {
      if (!configurationContextMap.containsKey("Null")) {
        createConfigurationContext(null,null);
      }
    } else {
      if (!configurationContextMap.containsKey(axis2xml)) {
        // a directory was given: point at the bundled axis2 configuration below it
        if (!axis2xml.endsWith(".xml")) {
          // Example: "/opt/app" becomes "/opt/app/lib-connectors/axis2-config/sp-axis2.xml", and
          // the decode then turns URL escapes such as "%20" back into their characters.
          axis2xml=axis2xml+"/lib-connectors/axis2-config/sp-axis2.xml";
          try {
            axis2xml = URLDecoder.decode(axis2xml,"UTF-8");
          } catch (Exception e) {
            throw new RuntimeException("Exception occured while getting sp-axis2.xml file path. "+e.getMessage(),e);
          }      
        }
        createConfigurationContext(path,axis2xml);
      }
    }
    // The key read here must match the one createConfigurationContext stored under, so the null
    // case reads "Null" rather than a null key.
    return axis2xml!=null? configurationContextMap.get(axis2xml): configurationContextMap.get("Null");
  }

  public static ConfigurationContext getDefaultConfigurationContext() {
    if (!configurationContextMap.containsKey("Default")) {
      createDefaultConfigurationContext();
    }
    return configurationContextMap.get("Default");
  }
  
  private static void createDefaultConfigurationContext() {
    ConfigurationContext configurationContext = null;
    try {
      configurationContext = ConfigurationContextFactory.createDefaultConfigurationContext();
    } catch (Exception e) {
      throw new RuntimeException("Failed to get the default configuration context. "+e.getMessage(),e);
    }
    configurationContextMap.put("Default", configurationContext);
  } 
  
  private static void createConfigurationContext(String path,String axis2xml) {
    ConfigurationContext configurationContext = null;
    try {
      configurationContext = ConfigurationContextFactory.createConfigurationContextFromFileSystem(path,axis2xml);
    } catch (AxisFault e) {
      throw new RuntimeException("Failed to get the configuration context for given data. "+e.getMessage(),e);
    }
    // ConcurrentHashMap rejects null keys, hence the "Null" placeholder; the path argument is not
    // part of the key.
    if (axis2xml!=null) {
      configurationContextMap.put(axis2xml, configurationContext);
    } else {
      configurationContextMap.put("Null", configurationContext);
    }
  }
  

}
