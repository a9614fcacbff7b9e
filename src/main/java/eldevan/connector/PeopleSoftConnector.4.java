package eldevan.connector;

import connector.common.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.connector.peoplesoft.PeopleSoft;

@SuppressWarnings("unchecked")
public class PeopleSoftConnector extends AbstractConnector {

    private String KEY_RTE_CNTL_USER_VIEW;
    private String KEY_RTE_CNTL_PROFILE;

    private PeopleSoft.ComponentInterface _ci;
    private String _ciName;
    private String _ciNameRouteControl;
    private Map<String, List<String>> _ciGetKeys;
    private Map<String, HashMap<String, PeopleSoft.PropertyInfo>> _methodsCacheMap;

    // For PropertyInfoCollection caching in individual read item
    private PeopleSoft.PropertyInfoCollection _accntPropInfoCol;
    private PeopleSoft.PropertyInfoCollection _grpPropInfoCol;
    private PeopleSoft.PropertyInfoCollection _routeControlUnderRCPropInfoCol;

    private void setGetKeys(Map<String, Object> dataMap) throws ConnectorException {
        PeopleSoft.PropertyInfoCollection getKeys = _ci.getGetKeyInfoCollection();
        setKeyValues(getKeys, dataMap, true, false);
    }

    // Kept this API just for passing a ci nested struct without changing
    // the existing API
    private void setGetKeys(PeopleSoft.ComponentInterface ci, Map<String, Object> dataMap) throws ConnectorException {
        PeopleSoft.PropertyInfoCollection getKeys = ci.getGetKeyInfoCollection();
        setKeyValues(getKeys, dataMap, true, false, ci);
    }

    private void setGetKeys(PeopleSoft.ComponentInterface ci, Map<String, Object> dataMap, String ciName) throws ConnectorException {
        PeopleSoft.PropertyInfoCollection getKeys = ci.getGetKeyInfoCollection();
        setKeyValues(getKeys, dataMap, true, false, ci, ciName);
    }

    private void setKeyValues(PeopleSoft.PropertyInfoCollection keys, Map<String, Object> obj, boolean allowNullValue, boolean removeFromObj) throws ConnectorException {
        setKeyValues(keys, obj, allowNullValue, removeFromObj, null);
    }

    private void setKeyValues(PeopleSoft.PropertyInfoCollection keys, Map<String, Object> obj, boolean allowNullValue, boolean removeFromObj, PeopleSoft.ComponentInterface ci)
            throws ConnectorException {
        if (obj == null) {
            throw new ConnectorException("Object is required for setting keys.");
        }

        if (keys == null) {
            throw new ConnectorException("Keys on Component Interface are not specified");
        }

        // A null ci falls back to the connector's main component interface.
        ci = (ci != null) ? ci : _ci;

        long keyCount = keys.getCount();

        if (log.isDebugEnabled())
            log.debug("No of keys on Component Interface : " + keyCount);

        List keyList = new ArrayList();
        for (long i = 0; i < keyCount; i++) {

            PeopleSoft.PropertyInfo keyInfo = keys.item(i);
            String keyName = keyInfo.getName();
            Object keyValue = obj.get(keyName);

            if (log.isDebugEnabled())
                log.debug("key name : " + keyName + " ,key value : " + keyValue);

            if (!allowNullValue && (keyValue == null)) {
                throw new ConnectorException("key '" + keyName + "' not specified");
            }

            // A key is set before its value is optionally removed from obj. With allowNullValue
            // true, a missing key is set as null.
            ci.setPropertyByName(keyName, keyValue);

            if (removeFromObj)
                obj.remove(keyName);

            keyList.add(keyName);
        }
        // The key list is stored under _ciName, even when a different ci was passed in. If the
        // collection has no keys, the cache entry is left unchanged.
        if (!keyList.isEmpty()) {
            _ciGetKeys.put(_ciName, keyList);
            if (log.isInfoEnabled())
                log.info("Initializing the get keys for ci " + _ciName);
        }
    }

    private void setKeyValues(PeopleSoft.PropertyInfoCollection keys, Map<String, Object> obj, boolean allowNullValue, boolean removeFromObj, PeopleSoft.ComponentInterface ci,
            String ciName) throws ConnectorException {
        if (obj == null) {
            throw new ConnectorException("Object is required for setting keys.");
        }

        if (keys == null) {
            throw new ConnectorException("Keys on Component Interface are not specified");
        }

        ci = (ci != null) ? ci : _ci;

        long keyCount = keys.getCount();

        if (log.isDebugEnabled())
            log.debug("No of keys on Component Interface : " + keyCount);

        List keyList = new ArrayList();
        for (long i = 0; i < keyCount; i++) {

            PeopleSoft.PropertyInfo keyInfo = keys.item(i);
            String keyName = keyInfo.getName();
            Object keyValue = obj.get(keyName);

            if (log.isDebugEnabled())
                log.debug("key name : " + keyName + " ,key value : " + keyValue);

            if (!allowNullValue && (keyValue == null)) {
                throw new ConnectorException("key '" + keyName + "' not specified");
            }

            ci.setPropertyByName(keyName, keyValue);

            if (removeFromObj)
                obj.remove(keyName);

            keyList.add(keyName);
        }
        if (!keyList.isEmpty()) {
            // Unlike the five-argument overload, the key list is stored under the given ciName.
            _ciGetKeys.put(ciName, keyList);
            if (log.isInfoEnabled())
                log.info("Initializing the get keys for ci " + ciName);
        }
    }

    /**
     * Keys absent from dataMap are set to null on _ci.
     */
    private void setCachedGetKeys(Map<String, Object> dataMap, List<String> keyList) throws ConnectorException {
        Iterator i = keyList.iterator();
        while (i.hasNext()) {
            String keyName = (String) i.next();
            Object keyValue = dataMap.get(keyName);
            _ci.setPropertyByName(keyName, keyValue);
        }
    }

    private Map<String, Object> readItem(PeopleSoft.Item item) throws ConnectorException {

        // The PropertyInfoCollection is cached separately for accounts and
        // for groups
        PeopleSoft.PropertyInfoCollection propInfoCol = null;
        // The property info collection is fetched once per connector instance and object type:
        // "account" uses one cache, every other type shares the group cache. Later items reuse the
        // first item's collection.
        if (objectType.equals("account")) {
            if (_accntPropInfoCol == null) {
                _accntPropInfoCol = item.getPropertyInfoCollection();
            }
            propInfoCol = _accntPropInfoCol;
        } else {
            if (_grpPropInfoCol == null) {
                _grpPropInfoCol = item.getPropertyInfoCollection();
            }
            propInfoCol = _grpPropInfoCol;
        }

        return readItem(item, propInfoCol, null);
    }

    private Map<String, Object> readItemForRouteControl(PeopleSoft.Item item) throws ConnectorException {
        // A fresh collection is fetched on every call. readItem only consults it the first time
        // this route control ci name is read, because after that the cached property map for the
        // name takes over.
        _routeControlUnderRCPropInfoCol = null; // avoid caching
        _routeControlUnderRCPropInfoCol = item.getPropertyInfoCollection();
        return readItem(item, _routeControlUnderRCPropInfoCol, _ciNameRouteControl);
    }

    private Map<String, Object> readItem(PeopleSoft.Item item, PeopleSoft.PropertyInfoCollection properties, String ciName) throws ConnectorException {
        if (item == null) {
            throw new IllegalArgumentException("No item specified");
        }

        if (ciName == null) {
            ciName = _ciName;
        }

        Map<String, Object> map = new HashMap<String, Object>();

        // The property infos are cached per ci name; route control items
        // use the route control ci name as key
        HashMap<String, PeopleSoft.PropertyInfo> tempMap = _methodsCacheMap.get(ciName);
        if (tempMap != null) {
            Iterator iter = tempMap.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                PeopleSoft.PropertyInfo val = tempMap.get(key);
                Object value = readValue(item, val, key);
                // Empty strings are dropped. Non-string values, including null, are still put into
                // the map.
                if (value instanceof String) {
                    if (!isNullOrEmpty((String) value)) {
                        map.put(key, value);
                    }
                } else {
                    map.put(key, value);
                }
            }
        } else {
            tempMap = new HashMap<String, PeopleSoft.PropertyInfo>();
            long numProps = properties.getCount();
            Object value = null;
            // Only the first, uncached read of the route control ci passes the ci name to
            // readValue. Later reads of that ci go through the cached branch above, which uses the
            // three-argument readValue. The null check keeps equalsIgnoreCase from running when no
            // route control ci is set.
            if ((_ciNameRouteControl != null) && ciName.equalsIgnoreCase(_ciNameRouteControl)) {
                for (long attrCount = 0; attrCount < numProps; attrCount++) {
                    PeopleSoft.PropertyInfo propInfo = properties.item(attrCount);
                    String name = propInfo.getName();
                    tempMap.put(name, propInfo);
                    value = readValue(ciName, item, propInfo, name);

                    if (value instanceof String) {
                        if (!isNullOrEmpty((String) value)) {
                            map.put(name, value);
                        }
                    } else {
                        map.put(name, value);
                    }
                }
            } else {
                for (long attrCount = 0; attrCount < numProps; attrCount++) {
                    PeopleSoft.PropertyInfo propInfo = properties.item(attrCount);
                    String name = propInfo.getName();
                    tempMap.put(name, propInfo);
                    value = readValue(item, propInfo, name);
                    if (value instanceof String) {
                        if (!isNullOrEmpty((String) value)) {
                            map.put(name, value);
                        }
                    } else {
                        map.put(name, value);
                    }
                }
            }
            _methodsCacheMap.put(ciName, tempMap);
            if (log.isDebugEnabled())
                log.debug("Caching method for key " + ciName);
        }
        return map;
    }

    /**
     * Copy list of names from original list of maps.
     */
    private void copyNamesList(Map<String, Object> obj, String attrName, String subAttrName, String roAttrName) {
        Object attrValObj = obj.get(attrName);
        if (attrValObj != null) {
            // roAttrName is written only when the source list is non-empty. Every element must be
            // a Map, and elements without subAttrName are skipped.
            List primaryList = asList(attrValObj);
            if (!primaryList.isEmpty()) {
                List names = new ArrayList<String>();
                obj.put(roAttrName, names);

                for (Object current : primaryList) {
                    Map tmpMap = (Map) current;
                    String nameResult = (String) tmpMap.get(subAttrName);
                    if (nameResult != null) {
                        names.add(nameResult);
                    }
                }
            }
        }

    }

    /**
     * Copy role list of names for account/groups from original list of maps,
     * route control array also present in same attribute, so parse and add
     * rolename::routecontrolprofile combination.
     * 
     */
    private void copyRoleNamesList(Map<String, Object> obj, String attrName, String subAttrName, String roAttrName) {
        Object attrValObj = obj.get(attrName);
        if (attrValObj != null) {
            addRoleNameAndRoleAndRoutecontrol(obj, attrValObj, subAttrName, roAttrName);

        }
    }

    private void addRoleNameAndRoleAndRoutecontrol(Map<String, Object> obj, Object attrValObj, String subAttrName, String roAttrName) {
        List primaryList = asList(attrValObj);
        if (!primaryList.isEmpty()) {
            List names = new ArrayList<String>();
            // A set removes duplicate combinations across roles, so its entries come out in no
            // fixed order.
            Set rolesAndRouteControl = new HashSet<String>();
            // The names list is placed into obj before it is filled, so obj sees every entry added
            // below.
            obj.put(roAttrName, names);
            String routeControlCIName = config.getString("Roles_RouteControls.componentInterface");
            boolean isRCCIFound = Util.isNotNullOrEmpty(routeControlCIName);

            String rtControlMapKey = null;
            for (Object current : primaryList) {
                Map tmpMap = (Map) current;
                String nameResult = (String) tmpMap.get(subAttrName);
                Object rtControlObject = tmpMap.get(KEY_RTE_CNTL_USER_VIEW);
                if (log.isDebugEnabled())
                    log.debug("Route control object is " + rtControlObject);
                List rtControlList = (rtControlObject != null) ? (List) rtControlObject : null;

                // A role whose name fails the check, or that has no route controls, goes straight
                // into names, unless the name is null.
                if (!Util.isNotNullOrEmpty(nameResult) || Util.isEmpty(rtControlList)) {
                    if (nameResult != null) {
                        names.add(nameResult);
                    }
                    continue;
                }
                rtControlMapKey = KEY_RTE_CNTL_PROFILE;

                for (Iterator iterator = rtControlList.iterator(); iterator.hasNext();) {
                    Map rtControlMap = (Map) iterator.next();
                    String rtControlProfile = (String) rtControlMap.get(rtControlMapKey);
                    // Each route control profile yields "role::profile", but only when a route
                    // control ci is configured. For example, role R with profiles P1 and P2 gives
                    // "R::P1" and "R::P2". An empty profile, or no configured ci, gives the bare
                    // role name.
                    if (Util.isNotNullOrEmpty(rtControlProfile) && isRCCIFound) {
                        rolesAndRouteControl.add((new StringBuilder()).append(nameResult).append("::").append(rtControlProfile).toString());
                    } else {
                        rolesAndRouteControl.add(nameResult);
                    }
                }
            }
            // Combined entries are appended after all plain role names.
            if (!Util.isEmpty(rolesAndRouteControl)) {
                names.addAll(rolesAndRouteControl);
            }
        }
    }

}
