/*
 * Holds the connection settings of one cache host: hostname, RMI port, and either multicast
 * auto-detect settings or an optional remote-object port. Instances are built from explicit values
 * or from a configuration map read through the string key constants, and are then read only
 * through getters. Fields the chosen constructor does not set stay null, or false for auto-detect.
 */
package connector.common.cache;

import connector.common.Util;

import java.util.Map;

public class CacheHost {
  public static final String CACHE_HOST_HOSTNAME = "hostname";
  public static final String CACHE_HOST_AUTO_DETECT = "autoDetect";
  public static final String CACHE_HOST_MULTICAST_GROUP_ADDR = "multicastGroupAddress";
  public static final String CACHE_HOST_MULTICAST_GROUP_PORT = "multicastGroupPort";
  public static final String CACHE_HOST_RMI_PORT = "rmiPort";
  public static final String CACHE_HOST_REMOTE_OBJECT_PORT = "remoteObjectPort";
  private String _hostname;
  private boolean _autoDetect;
  private String _multicastGroupAddress;
  private Integer _multicastGroupPort;
  private Integer _rmiPort;
  private Integer _remoteObjectPort;

  public CacheHost(String hostName, int rmiPort) {
    _hostname = hostName;
    _rmiPort = rmiPort;
    _autoDetect = false;
  }
  
  public CacheHost(String hostName, int rmiPort, Integer remoteObjectPort){
    this(hostName,rmiPort);
    _remoteObjectPort=remoteObjectPort;
  }
  
  /**
   * Hostname and rmiPort are required, because getKeyFromMap throws IllegalArgumentException when
   * either is absent or null. rmiPort must also be a String, since it is cast before the
   * Util.isInt check.
   */
  public CacheHost(Map<String,Object> host) throws Exception {
    _hostname = (String) getKeyFromMap(host, CACHE_HOST_HOSTNAME);
    if (getKeyFromMap(host, CACHE_HOST_RMI_PORT) == null)
      throw new Exception("Invalid Cache Configuration: rmiPort must be provided in CacheHosts");
    if (!Util.isInt((String) getKeyFromMap(host, CACHE_HOST_RMI_PORT)))
      throw new Exception("Invalid Cache Configuration: rmiPort provided in CacheHosts is not valid");
    _rmiPort = Util.otoi(getKeyFromMap(host, CACHE_HOST_RMI_PORT));
    // Read with a plain get, so a missing autoDetect entry does not throw here.
    _autoDetect = Util.otob(host.get(CACHE_HOST_AUTO_DETECT));
    // With auto-detect on, the multicast address and port become required; otherwise only a
    // remote-object port is read, and only when its key is present.
    if (_autoDetect) {
      _multicastGroupAddress = (String) getKeyFromMap(host, CACHE_HOST_MULTICAST_GROUP_ADDR);
      _multicastGroupPort = Util.otoi(getKeyFromMap(host, CACHE_HOST_MULTICAST_GROUP_PORT));
    }
    else {
      if (host.containsKey(CACHE_HOST_REMOTE_OBJECT_PORT))
        _remoteObjectPort = Util.otoi(host.get(CACHE_HOST_REMOTE_OBJECT_PORT));
    }
  }
  
  /**
   * The error message includes the whole map so it shows which keys were supplied.
   */
  private Object getKeyFromMap(Map<String, Object> map, String key) {
    Object val = map.get(key);
    if (val == null) {
      throw new IllegalArgumentException("Required key '" + key + "' not found in map - " + map);
    }
    return val;
  }
  
  public boolean isAutoDetect() {
    return _autoDetect;
  }
  
  public String getMulticastGroupAddress() {
    return _multicastGroupAddress;
  }
  
  public Integer getMulticastGroupPort() {
    return _multicastGroupPort;
  }
  
  public String getHostname() {
    return _hostname;
  }
  
  public Integer getRmiPort() {
    return _rmiPort;
  }
  
  public Integer getRemoteObjectPort() {
    return _remoteObjectPort;
  }
}
