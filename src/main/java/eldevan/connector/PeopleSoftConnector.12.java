package eldevan.connector;

import connector.common.Util;
import connector.common.logging.ConnectorTracingAspect;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.Request;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class PeopleSoftConnector extends AbstractConnector {

    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;

    private static JoinPoint.StaticPart ajc$tjp_114;
    private static JoinPoint.StaticPart ajc$tjp_115;
    private static JoinPoint.StaticPart ajc$tjp_116;
    private static JoinPoint.StaticPart ajc$tjp_117;
    private static JoinPoint.StaticPart ajc$tjp_118;
    private static JoinPoint.StaticPart ajc$tjp_119;
    private static JoinPoint.StaticPart ajc$tjp_120;
    private static JoinPoint.StaticPart ajc$tjp_121;
    private static JoinPoint.StaticPart ajc$tjp_122;
    private static JoinPoint.StaticPart ajc$tjp_123;

    private void logClassLoaderName() {
        // Entry, exit and any Throwable are reported to the tracing aspect. The exception is
        // rethrown unchanged, so callers see the same failure as without tracing.
        JoinPoint jp = Factory.makeJP(ajc$tjp_114, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);

            log.info("Classloader name is: " + Thread.currentThread().getContextClassLoader().getClass().getName());

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, th);
            throw th;
        }
    }

    private void logJarPathsForApplication(ConnectorConfig config) {
        JoinPoint jp = Factory.makeJP(ajc$tjp_115, this, this, config);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);

            String jarLocations = config.getString("jar_locations");
            // Each setting is logged only when it is configured.
            if (jarLocations != null) {
                log.info("Configuration 'jar_location' configured  to value: '" + jarLocations + "'");
            }
            List classPath = Util.otolForNonCSVList(config.getAttribute("connector-classpath"));
            if (classPath != null) {
                log.info("Configuration 'connector-classpath' configured  to value: '" + classPath + "'");
            }

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, th);
            throw th;
        }
    }

    private Map<String, Object> createRoleLists(List<Item> items, List<String> addRoleList, List<String> removeRoleList, List<String> oldRoleList, List<String> setRoleList, Request.Operation opr) throws ConnectorException {
        // Only items named "roleNames" are read and everything else is ignored. The caller's lists
        // are filled in place, and the returned map refers to those same list objects.
        JoinPoint jp = Factory.makeJP(ajc$tjp_116, this, this, new Object[]{items, addRoleList, removeRoleList, oldRoleList, setRoleList, opr});
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);

            // A null item list is treated like an empty one. The create check and map building
            // below still run on whatever the caller's lists already hold.
            int itemSize = items != null ? items.size() : 0;
            Map<String, Object> roleLists = new HashMap();
            int setCount = 0;
            boolean addOperation = false;
            boolean setOperation = false;
            if (items != null && itemSize > 0) {
                for (Item item : items) {
                    Item.Operation operation = item.getOperation();
                    Object inputValueObj = item.getValue();
                    String inputName = item.getName();
                    if (inputName.equals("roleNames")) {
                        // Set and Add on roleNames exclude each other in either order. Remove may
                        // be combined with either one.
                        switch (operation) {
                            case Set:
                                if (addOperation) {
                                    throw new ConnectorException("Set and Add request for same attribute not supported.");
                                }
                                setOperation = true;
                                // The current roles are copied into the remove list only on the
                                // first Set item. Later Set items just add more values, so no role
                                // is queued for removal twice.
                                if (setCount < 1) {
                                    if (!Util.isEmpty(oldRoleList)) {
                                        removeRoleList.addAll(oldRoleList);
                                    }
                                    setCount++;
                                }
                                populateList(setRoleList, inputValueObj);
                                break;
                            case Add:
                                if (setOperation) {
                                    throw new ConnectorException("Set and Add request for same attribute not supported.");
                                }
                                addOperation = true;
                                populateList(addRoleList, inputValueObj);
                                break;
                            case Remove:
                                populateList(removeRoleList, inputValueObj);
                                break;
                            default:
                                throw new ConnectorException("Unknown operation for " + item.getName() + ": " + item.getOperation());
                        }
                    }
                }
            }
            // For a create, one request may not both add and remove roles. This is checked after
            // all items are read, so it also counts roles that were in the lists before the call.
            if (opr == Request.Operation.Create && !Util.isEmpty(addRoleList) && !Util.isEmpty(removeRoleList)) {
                throw new ConnectorException("Add and remove operation for same attribute is not suppororted for create operation.");
            }
            // A key is present only when its list is non-empty. Callers must treat a missing key
            // as "nothing to do".
            if (!Util.isEmpty(addRoleList)) {
                roleLists.put("addRoleList", addRoleList);
            }
            if (!Util.isEmpty(removeRoleList)) {
                roleLists.put("removeRoleList", removeRoleList);
            }
            Map<String, Object> map = roleLists;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, roleLists);
            return map;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, th);
            throw th;
        }
    }

    /**
     * Populates the given list with the values either of a string or list, which comes as a part of
     * the request
     * 
     * @param list : list to be populated
     * @param inp: value in form of string or list
     */
    @SuppressWarnings("unchecked")
    private void populateList(List<String> list, Object inp) {
        JoinPoint jp = Factory.makeJP(ajc$tjp_117, this, this, list, inp);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);

            List tempListToAdd = new ArrayList();
            // A null input leaves the list untouched. A value that is neither a String nor a List
            // also adds nothing. List elements are added as they are, without a type check.
            if (inp != null) {
                if (inp instanceof String) {
                    tempListToAdd.add((String) inp);
                } else if (inp instanceof List) {
                    tempListToAdd.addAll((List) inp);
                }
                if (log.isDebugEnabled()) {
                    log.debug("Temporary list to add is " + tempListToAdd);
                }
                // Values are appended, never de-duplicated. The same role given twice appears
                // twice.
                list.addAll(tempListToAdd);
                if (log.isDebugEnabled()) {
                    log.debug("Finally the list to be returned is " + list);
                }
            }

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, th);
            throw th;
        }
    }

    /**
     * Build a map of attributes from the list of items of a request.
     * <p>
     * Values given more than once for the same attribute are collected into one list. The
     * operation requested for each value is recorded in the options map.
     *
     * @param items the list of attributes that need to be set (can contain add/remove for
     *        arrays/multi-valued attributes)
     * @param options a place to store the operations on the values of each attribute
     * @param identityAttr the name of the identity attribute
     * @param nativeId the native id of the identity (may not match identityAttr)
     * @param oldRoleList : roles currently available with user
     * @param opr : passed method is called for create or update
     * @return map of attributes, or null when there are no items
     * 
     * @throws ConnectorException
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> attributesToMap(List<Item> items,
            HashMap<String, HashMap<String, Item.Operation>> options,
            String identityAttr, String nativeId, List<String> oldRoleList, Request.Operation opr) throws ConnectorException {
        JoinPoint jp = Factory.makeJP(ajc$tjp_118, this, this, new Object[]{items, options, identityAttr, nativeId, oldRoleList, opr});
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);

            Map<String, Object> params = null;
            // A null or empty item list yields a null result, not an empty map. The role
            // validation below runs in both cases.
            if (items != null && !items.isEmpty()) {
                params = new HashMap();
                for (Item item : items) {
                    String attrName = item.getName();
                    Object val = item.getValue();
                    // Only the exact name "*password*", in any letter case, is renamed. Other
                    // names containing "password" keep their own key.
                    if (attrName.equalsIgnoreCase("*password*")) {
                        attrName = "password";
                    }
                    // A repeated attribute turns into a list. Nested lists in the stored value are
                    // flattened one level, and the new value is appended unchanged. Example: "A"
                    // then "B" stores ["A","B"]. A third item ["C","D"] stores
                    // ["A","B",["C","D"]], and that inner list is flattened on the next repeat.
                    if (params.get(attrName) != null) {
                        List tempMap = new ArrayList();

                        //sometimes the param value comes as a list of list
                        //in such scenario the values are flattened into a final list
                        Object tempAllValue = params.get(attrName);
                        List valueFromMap = asList(tempAllValue);
                        Iterator itrValue = valueFromMap.iterator();
                        while (itrValue.hasNext()) {
                            Object eachValue = itrValue.next();
                            if (eachValue instanceof List) {
                                ArrayList eachValueArray = (ArrayList) eachValue;
                                Iterator itr = eachValueArray.iterator();
                                while (itr.hasNext()) {
                                    Object singleValue = itr.next();
                                    tempMap.add((String) singleValue);
                                }
                            } else {
                                tempMap.add((String) eachValue);
                            }
                        }
                        tempMap.add(val);
                        params.put(attrName, tempMap);
                    } else {
                        params.put(attrName, val);
                    }
                    // address multi-valued operations 
                    Item.Operation operation = mapOperation(item);
                    // create and populate a Map of values in the event you need to figure out every value in the array and what operation is being done to that value
                    HashMap<String, Item.Operation> mapForSingleEntity = new HashMap<String, Item.Operation>();
                    // Operations are keyed by the value's string form. If the same value appears
                    // again for an attribute, its later operation replaces the earlier one.
                    mapForSingleEntity.put(val.toString(), operation);
                    if (options.get(attrName) == null) {
                        options.put(attrName, mapForSingleEntity);
                    } else {
                        // will need to grab and add to map of options
                        Map<String, Item.Operation> mapForMultipleEntity = new HashMap<String, Item.Operation>();
                        mapForMultipleEntity.putAll(options.get(attrName));
                        mapForMultipleEntity.put(val.toString(), operation);
                        options.put(attrName, (HashMap<String, Item.Operation>) mapForMultipleEntity);
                    }
                }
                // A mismatch between the plan's native identity and the identity attribute only
                // logs a warning. The attribute value from the items is kept.
                String nativeIdFromParams = (String) params.get(identityAttr);
                if (nativeIdFromParams != null) {
                    if (!nativeIdFromParams.equals(nativeId)) {
                        if (log.isWarnEnabled()) {
                            log.warn("Native identity in plan (" + nativeId + ") does not match attribute (" + nativeIdFromParams + ")");
                        }
                    }
                } else {
                    params.put(identityAttr, nativeId);
                    setOperation(identityAttr, nativeId, Item.Operation.Set);
                }
            }
            getValidatedRoleList(items, oldRoleList, opr);

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, params);
            return params;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, th);
            throw th;
        }
    }

    /**
     * Get the requested operation for the given attribute. An attribute value may be specified to
     * determine if a specific operation has been requested for the value.
     *
     * @param attrName Name of the attribute for which to lookup the operation.
     * @param value If specified, check to see if a specific operation has been requested for the
     *        value.
     * @return The requested operation for the attribute/value.
     */
    public Item.Operation getOperation(String attrName, Object value) {
        JoinPoint jp = Factory.makeJP(ajc$tjp_119, this, this, attrName, value);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);

            // Returns null when no entry exists for this attribute and value. Lookup never creates
            // one.
            Object[] valOp = getValueOp(attrName, value, false);

            Item.Operation result = valOp != null ? (Item.Operation) valOp[1] : null;

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, result);
            return result;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, th);
            throw th;
        }
    }

    /**
     * Set the operation that has been requested for the given attribute.
     *
     * @param attrName The name of the attribute.
     * @param value If specified, then set the operation on a specific value for the attribute.
     * @param op The operation that has been requested for this attribute.
     */
    public void setOperation(String attrName, Object value, Item.Operation op) {
        JoinPoint jp = Factory.makeJP(ajc$tjp_120, this, this, new Object[]{attrName, value, op});
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);

            // Lookup with create set, so a missing entry is made before the operation is stored in
            // it.
            Object[] valOp = getValueOp(attrName, value, true);
            valOp[1] = op;

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, th);
            throw th;
        }
    }

    /**
     * Return a [value,operation] array of objects for the given attribute name (and optionally a
     * value). If no array is found, return null or create one - depending on the create argument.
     */
    @SuppressWarnings("unchecked")
    private Object[] getValueOp(String attrName, Object value, boolean create) {
        JoinPoint jp = Factory.makeJP(ajc$tjp_121, this, this, new Object[]{attrName, value, Conversions.booleanObject(create)});
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);

            Object[] valOp = null;
            Map opMap = null;
            if (opMap == null && create) {
                opMap = new HashMap();
            }

            // If a Map was found, then lookup the attribute name.
            if (opMap != null) {
                // Get the entries for this attribute.  If none exist, create an
                // empty list.
                List attrOps = (List) opMap.get(attrName);
                if (attrOps == null && create) {
                    attrOps = new ArrayList();
                    opMap.put(attrName, attrOps);
                }

                // Make sure we have some entries
                if (attrOps != null) {
                    // Entries are matched by equals on the stored value. A null value in a stored
                    // entry would fail here.
                    for (Object attrOp : attrOps) {
                        if (((Object[]) attrOp)[0].equals(value)) {
                            valOp = (Object[]) attrOp;
                            break;
                        }
                    }

                    if ((valOp == null) && create) {
                        // A new entry starts as Set until the caller overwrites its operation.
                        valOp = new Object[2];
                        valOp[0] = value;
                        valOp[1] = Item.Operation.Set;
                        attrOps.add(valOp);
                    }
                }
            }

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, valOp);
            return valOp;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, th);
            throw th;
        }
    }

    /**
     * Map each request Item operation to an Operation which can be treated by the provisioner
     * 
     * @param attrReq the request item
     * @return the operation for the item
     */
    private Item.Operation mapOperation(Item attrReq) throws ConnectorException {
        JoinPoint jp = Factory.makeJP(ajc$tjp_122, this, this, attrReq);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);

            Item.Operation updateOp = Item.Operation.Set;
            Item.Operation operation = attrReq.getOperation();

            // Every operation other than Set, Add and Remove is rejected.
            switch (operation) {
                case Set:
                    updateOp = Item.Operation.Set;
                    break;
                case Add:
                    updateOp = Item.Operation.Add;
                    break;
                case Remove:
                    updateOp = Item.Operation.Remove;
                    break;
                default:
                    throw new ConnectorException("Unknown operation for " + attrReq.getName() + ": " + updateOp);
            }

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, updateOp);
            return updateOp;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, th);
            throw th;
        }
    }

    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }
}
