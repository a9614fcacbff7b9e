package eldevan.connector;

import connector.common.Util;
import connector.common.logging.Untraced;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.connector.peoplesoft.PeopleSoft;

/**
 * The Class PeopleSoftConnector manages users in the PeopleSoft system.
 */
public class PeopleSoftConnector extends AbstractConnector {

    private String KEY_RTE_CNTL_USER_VIEW;

    private String KEY_RTE_CNTL_PROFILE;

    /**
     * Updates the value of the given attribute.
     * 
     * @param ci
     *            the ci
     * @param attrName
     *            the attr name
     * @param val
     *            the val
     */
    private void updateValue(PeopleSoft.Item ci, String attrName, Object val) throws ConnectorException {
        List types = new ArrayList();

        PeopleSoft.PropertyInfo info = ci.getPropertyInfoByName(attrName);

        // Collection properties take a list of maps, one per entry. Scalar properties go through
        // setAttributeValue with their type conversions.
        if (info.isCollection()) {
            List vals = asList(val);
            PeopleSoft.DataCollection collection = ci.getCollectionPropertyByName(attrName);
            if ("EmailAddresses".equals(attrName)) {

                for (int i = 0; i < collection.getCount(); i++) {
                    PeopleSoft.Item item1 = collection.getItem(i);
                    String currentType = (String) item1.getPropertyByName("EmailType");
                    types.add(currentType);

                }

            }
            for (Object current : vals) {
                Map currentMap = (Map) current;
                // Item 0 of the collection is the one filled for IDTypes.
                PeopleSoft.Item newItem = collection.getItem(0L);

                if ("IDTypes".equals(attrName)) {
                    setIdentityType(newItem, currentMap);
                } else {

                    // Only the EmailType key drives an update. Other keys in the map are read only
                    // through it.
                    for (Map.Entry entry : (Set<Map.Entry>)currentMap.entrySet()) {
                        String name = (String) entry.getKey();

                        if (name != null && name.equals("EmailType")) {
                            Object value = entry.getValue();

                            for (int i = 0; i < collection.getCount(); i++) {
                                PeopleSoft.Item item1 = collection.getItem(i);
                                String currentType = (String) item1.getPropertyByName("EmailType");

                                if (currentType != null) {

                                    // An entry with an empty type sends the whole map through
                                    // addOrSetValue on the parent item and stops scanning.
                                    if (currentType.isEmpty()) {

                                        addOrSetValue(ci, attrName, currentMap);
                                        break;
                                    }
                                    // A matching type updates the address and primary flag in
                                    // place. The loop keeps going, but later entries cannot insert
                                    // because the type is already in the snapshot.
                                    if (currentType.equals(value)) {

                                        Object email = currentMap.get("EmailAddress");
                                        Object primaryEmail = currentMap.get("PrimaryEmail");
                                        updateValue(item1, "EmailAddress", email);
                                        updateValue(item1, "PrimaryEmail", primaryEmail);
                                    } else if (!types.contains(value)) {

                                        // A new e-mail entry is inserted only when no entry
                                        // present before this update has the type. Checking the
                                        // types snapshot keeps a mismatch against one entry from
                                        // inserting when another entry carries the type.
                                        PeopleSoft.Item itemToInsert = collection.insertItem(i);
                                        Object emailValue = currentMap.get("EmailAddress");
                                        Object primaryEmailValue = currentMap.get("PrimaryEmail");
                                        addOrSetValue(itemToInsert, "EmailAddress", emailValue);
                                        addOrSetValue(itemToInsert, "PrimaryEmail", primaryEmailValue);
                                        addOrSetValue(itemToInsert, "EmailType", value);
                                        break;
                                    }

                                }

                            }
                        }
                    }
                }

            }

        } else {
            setAttributeValue(ci, attrName, val, info);
        }
    }



    /**
     * Sets IDType on the given item and updates only attributes that already exist in its
     * Attributes collection. Names not found are logged and never added.
     */
    private void setIdentityType(PeopleSoft.Item idTypeItem, Map<String, Object> idType) throws ConnectorException {
        String type = (String) idType.get("IDType");
        idTypeItem.setPropertyByName("IDType", type);
        PeopleSoft.DataCollection attrs = idTypeItem.getCollectionPropertyByName("Attributes");
        List attributesList = (List) idType.get("Attributes");
        // With no Attributes list, only the IDType is set.
        if (attributesList != null) {
            for(Map attributesMap: (List<Map>)attributesList) {
                // Need to set this attribute on the attributes DataCollection.
                String attrName = (String) attributesMap.get("AttributeName");
                String attrValue = (String) attributesMap.get("AttributeValue");
                // We must have an ATTRNAME field.
                if (attrName == null) {
                    if (log.isErrorEnabled()) {
                        log.error("ATTRNAME for ID TYPE " + type + " not specified");
                    }
                    continue;
                }

                boolean attrFieldNameFound = false;
                long fieldSetCount = attrs.getCount();
                for (int i = 0; i < fieldSetCount; i++) {
                    PeopleSoft.Item currentAttr = attrs.getItem(i);
                    String currentAttrName = (String) currentAttr.getPropertyByName("AttributeName");

                    if (attrName.equals(currentAttrName)) {
                        attrFieldNameFound = true;
                        currentAttr.setPropertyByName("AttributeValue", attrValue);

                        break;
                    }
                }

                if ((!attrFieldNameFound) && (log.isErrorEnabled())) {
                    log.error("ATTRNAME " + attrName + " not found for ID TYPE " + idType);
                }
            }
        }
    }

    /**
     * Sets the attribute value.
     * 
     * @param item
     *            the item
     * @param attrName
     *            the attr name
     * @param attrVal
     *            the attr val
     * @param propInfo
     *            the prop info
     */
    @Untraced
    private void setAttributeValue(PeopleSoft.Item item, String attrName, Object attrVal, PeopleSoft.PropertyInfo propInfo)
            throws ConnectorException {

        long attrType = propInfo.getType();
        // Booleans are converted only for types 0 and 2. For any other type the Boolean is passed
        // through unchanged.
        if (attrVal instanceof Boolean) {
            boolean booleanVal = ((Boolean) attrVal).booleanValue();
            // property type 0 takes Y/N, type 2 takes 0/1
            if (0L == attrType) {
                if (log.isInfoEnabled()) {
                    log.info("Converting boolean to Y/N for attribute " + attrName);
                }
                attrVal = (booleanVal) ? "Y" : "N";
            } else if (2L == attrType) {
                if (log.isInfoEnabled()) {
                    log.info("Converting boolean to 0/1 for attribute " + attrName);
                }
                attrVal = (booleanVal) ? 1 : 0;
            }
        }

        // property type 4 is a date
        if (4L == attrType) {
            Date dateVal = null;
            if (attrVal instanceof Date) {
                dateVal = (Date) attrVal;
            } else if (attrVal instanceof String) {
                // The full timestamp form with AM/PM marker and zone is tried first, then plain
                // MM/dd/yyyy. If both fail, a ConnectorException reports both patterns.
                SimpleDateFormat fromDateFormat = new SimpleDateFormat("M/d/y H:m:s a z");
                try {
                    dateVal = fromDateFormat.parse((String) attrVal);
                } catch (ParseException e) {
                    // try the MM/dd/yyyy format

                    fromDateFormat = new SimpleDateFormat("MM/dd/yyyy");
                    try {
                        dateVal = fromDateFormat.parse((String) attrVal);
                    } catch (ParseException e1) {
                        throw new ConnectorException("Cound not parse date string '" + attrVal + "' using "
                                + "M/d/y H:m:s a z" + " or " + "MM/dd/yyyy");
                    }
                }
            }
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            attrVal = sdf.format(dateVal);
            if (log.isDebugEnabled()) {
                log.debug("Converted date to: " + attrVal);
            }
        }

        item.setPropertyByName(attrName, attrVal);
        if (log.isDebugEnabled()) {
            // Password values are masked in the debug log. All other values are logged as set.
            if (attrName.equalsIgnoreCase("Password") || attrName.equalsIgnoreCase("ConfirmPassword")) {
                log.debug("Setting Non collection Attribute : " + attrName + " to " + "********");
            } else {
                log.debug("Setting Non collection Attribute : " + attrName + " to " + attrVal);
            }

        }

    }

    /**
     * Expand simplified roles and route controls, ID types and e-mails.
     * @param obj
     * @param ops
     */
    private void expandSimplifiedAttributes(Map<String, Object> obj, Map<String, HashMap<String, Item.Operation>> ops) {
        // Roles and route control are expanded first, then ID types, then e-mails, each reading
        // and rewriting entries of obj.
        expandSimplifiedRolesAndRouteControl(obj, ops);
        expandSimplifiedIds(obj, ops);
        expandSimplifiedEmails(obj, ops);
    }
    
    /**
     * Expand simplified roles.
     * 
     * @param obj
     *            the obj
     * @param ops
     *            the ops
     */
    private void expandSimplifiedRoles(Map<String, Object> obj, Map<String, HashMap<String, Item.Operation>> ops) {
        // roleNames is removed so only the expanded Roles list is sent on. Each element becomes
        // its own map keyed "RoleName_1".
        Object rolesObj = obj.remove("roleNames");

        if (rolesObj != null) {
            List roles = asList(rolesObj);
            if (log.isInfoEnabled()) {
                log.info("Found roles - expanding: " + roles);
            }
            List newRoles = new ArrayList();

            Iterator iterator = roles.iterator();
            while (iterator.hasNext()) {
                Object roleNames = iterator.next();
                Map roleMap = new HashMap();
                if (roleNames instanceof List<?>) {// roleNames is ArrayList
                    ArrayList rolesArray = (ArrayList) roleNames;
                    for (Object role : rolesArray) {
                        roleMap.put("RoleName" + "_1", (String) role);
                    }
                } else {
                    roleMap.put("RoleName" + "_1", (String) roleNames);
                }

                newRoles.add(roleMap);
            }

            if (log.isInfoEnabled()) {
                log.info("Roles expanded to " + newRoles);
            }
            obj.put("Roles", newRoles);
        }
    }


    private void expandSimplifiedRolesAndRouteControl(Map<String, Object> obj, Map<String, HashMap<String, Item.Operation>> ops) {
        // roleNames is read here rather than removed, so the else branch can still expand it. The
        // route-control branch removes it itself.
        Object rolesObj = obj.get("roleNames");
        List previousRoleList = null;

        if (rolesObj != null) {
            List roles = asList(rolesObj);
            if (log.isInfoEnabled()) {
                log.info("Found roles - expanding: " + roles);
            }
            if (!(Util.isEmpty(roles))) {
                previousRoleList = new ArrayList();
            }
            Iterator iterator = roles.iterator();
            while (iterator.hasNext()) {
                Object roleName = iterator.next();
                if (roleName instanceof List<?>) {// roleName is ArrayList
                    ArrayList role = (ArrayList) roleName;
                    for (Object roleSingle : role) {

                        // previousRoleList is created only for a non-empty role list, so this loop
                        // runs only when it exists.
                        previousRoleList.add((String) roleSingle);
                    }
                } else {
                    previousRoleList.add((String) roleName);
                }
            }

        }

        // With route-control entries present, plain roleNames are folded into the same list and
        // the whole set is written as profile maps under this key. Otherwise the plain role
        // expansion runs.
        Object rolesAndRtCntlObj = obj.remove(KEY_RTE_CNTL_USER_VIEW);
        if (rolesAndRtCntlObj != null) {
            obj.remove("roleNames");
            List rolesAndRouteControlList = asList(rolesAndRtCntlObj);
            // Validation sees only the route-control entries as given, before the roleNames values
            // are added.
            validateRouteControlRequest(rolesAndRouteControlList);
            if (!(Util.isEmpty(previousRoleList))) {
                rolesAndRouteControlList.addAll(previousRoleList);
            }
            // Entries are sorted so the profile maps come out in a stable, name-ordered sequence.
            Collections.sort(rolesAndRouteControlList);

            if (log.isInfoEnabled()) {
                log.info("Found roles and routeControl - expanding: " + (rolesAndRouteControlList));
            }
            List newRoles = new ArrayList();

            Iterator iterator = rolesAndRouteControlList.iterator();

            while (iterator.hasNext()) {
                String rolesAndRouteControl = (String) iterator.next();
                Map roleMap = new HashMap();

                roleMap.put(KEY_RTE_CNTL_PROFILE, rolesAndRouteControl);

                newRoles.add(roleMap);
            }

            obj.put(KEY_RTE_CNTL_USER_VIEW, newRoles);
        } else {
            expandSimplifiedRoles(obj, ops);
        }
    }


    /**
     * To do the following validations: 1. Throw exception if same roleAndRouteControl pair is specified more than once 2. Throw exception if role is specified more than once an one time with route
     * control and other time without route control
     * 
     * @param rolesAndRouteControlList
     */
    private void validateRouteControlRequest(List<String> rolesAndRouteControlList) {
        // Example: ["R1::RC1", "R1::RC2"] passes. ["R1::RC1", "R1"] fails because R1 appears bare
        // and with a route control. ["R1", "R1"] fails as an exact duplicate.
        List roleNameWithOutRCList = new ArrayList();
        List roleNameWithRCList = new ArrayList();
        List roleAndRouteControlList = new ArrayList();
        Iterator iterator = rolesAndRouteControlList.iterator();
        while (iterator.hasNext()) {
            String rolesAndRouteControl = (String) iterator.next();
            // Exact string duplicates are rejected before anything else, including repeated empty
            // or null entries.
            if (roleAndRouteControlList.contains(rolesAndRouteControl)) {
                String errorMessage = "Error: Invalid Request: Duplicate assignments are found. Possible Causes:"
                        + "You are trying to assign the same '" + rolesAndRouteControl
                        + "' RoleAndRouteControl more than once. Possible Solution: Please remove one of the duplicate role:route control assignment";
                throw new ConnectorException(errorMessage);
            }
            roleAndRouteControlList.add(rolesAndRouteControl);
            String roleName = null;
            // Empty entries still count for the duplicate check but belong to neither role list.
            if (!(Util.isEmpty(rolesAndRouteControl))) {
                if (rolesAndRouteControl.indexOf("::") > -1) {
                    roleName = rolesAndRouteControl.substring(0, rolesAndRouteControl.indexOf("::"));
                    if (Util.isNotNullOrEmpty(roleName)) {
                        roleNameWithRCList.add(roleName);
                        if (log.isInfoEnabled()) {
                            log.info("roleNameWithRCList: " + roleNameWithRCList);
                        }
                    }
                } else {
                    roleName = rolesAndRouteControl;

                    if (Util.isNotNullOrEmpty(roleName)) {
                        roleNameWithOutRCList.add(roleName);
                        if (log.isInfoEnabled()) {
                            log.info("roleNameWithOutRCList: " + roleNameWithOutRCList);
                        }
                    }
                }
            }
        }
        // Any role named both with and without a route control rejects the whole request.
        String errorMessage = "Error: Invalid Request: Duplicate assignments are found."
                + "Possible Causes: You are trying to assign role and role:route control, which includes common role. Possible Solution: If you want to assign only role you can choose entitlement type role. if you want to assign role along with route control you can use entitlement type role:routecontrol";
        for (String roleNameWithOutRC : (List<String>) roleNameWithOutRCList) {
            if (roleNameWithRCList.contains(roleNameWithOutRC)) {
                throw new ConnectorException(errorMessage);
            }
        }
    }

    /**
     * Groups the sorted role and route control entries by role.
     * 
     * @param rolesAndRouteControlList
     * @return the grouped role maps
     */
    public List<Map<String, List<String>>> processRolesAndRouteControl(List<String> rolesAndRouteControlList) {
        List<Map<String, List<String>>> newRoles = new ArrayList<>();
        if (log.isDebugEnabled()) {
            log.debug("List is " + rolesAndRouteControlList);
        }
        String previousRole = null;
        Map<String, List<String>> mergedMap = new HashMap<>();
        List<String> routeControlList = null;
        if (!(Util.isEmpty(rolesAndRouteControlList))) {
            // Grouping relies on sorting putting entries of the same role next to each other. The
            // sort reorders the caller's list in place.
            Collections.sort(rolesAndRouteControlList);
            int sizeOfList = rolesAndRouteControlList.size();
            // Example: ["B", "A::r2", "A::r1"] sorts to ["A::r1", "A::r2", "B"]. The A group holds
            // r1 and r2; at "B" it is stored, "B" is reread and appended as the last group.
            for (int i = 0; i < sizeOfList; i++) {
                String rolesAndRouteControlNames = rolesAndRouteControlList.get(i);
                String roleName = null;
                String routeControlName = null;
                if (rolesAndRouteControlNames.indexOf("::") > -1) {
                    roleName = rolesAndRouteControlNames.substring(0, rolesAndRouteControlNames.indexOf("::"));
                    routeControlName = rolesAndRouteControlNames.substring(rolesAndRouteControlNames.indexOf("::") + 2,
                            rolesAndRouteControlNames.length());
                } else {
                    roleName = rolesAndRouteControlNames;
                }

                if ((previousRole != null) && !(previousRole.equals(roleName))) {
                    Map<String, List<String>> tempHoldMap = new HashMap<>();

                    // role changed: store the finished role and process this entry again
                    if (!(Util.isEmpty(mergedMap))) {
                        // Stepping back one index makes the next pass see the same role as
                        // previousRole, so this entry falls into the else branch and starts a
                        // fresh group. This is also how a role change on the last entry still gets
                        // its group appended.
                        i--;
                        tempHoldMap.putAll(mergedMap);
                        mergedMap.clear();
                        mergedMap = null;
                        routeControlList = null;
                    }
                    newRoles = populateList(newRoles, tempHoldMap);
                } else {
                    routeControlList = createRouteControlList(routeControlName, routeControlList);
                    mergedMap = createMergedList(mergedMap, roleName, routeControlName, routeControlList);
                    // The last group has no following role change to flush it, so it is appended
                    // here.
                    if (i == sizeOfList - 1) {
                        newRoles = populateList(newRoles, mergedMap);
                    }
                }
                previousRole = roleName;
            }
        }
        if (log.isInfoEnabled()) {
            log.info("newRoles: " + newRoles);
        }
        return newRoles;
    }

    /**
     * Returns null for a null or empty input, otherwise the profile value of each map in input
     * order.
     */
    private List<String> getFormattedRouteControls(List<Map<String, Object>> rolesAndRouteControlList) {

        List<String> formattedRouteControlList = null;
        if (!(Util.isEmpty(rolesAndRouteControlList))) {
            formattedRouteControlList = new ArrayList<>();
            for (Map routeControlsMap : rolesAndRouteControlList) {
                formattedRouteControlList.add((String) (routeControlsMap.get(KEY_RTE_CNTL_PROFILE)));
            }
        }
        return formattedRouteControlList;
    }

    /**
     * Callers must use the returned list, since a null or empty input is replaced with a new list.
     */
    private List<Map<String, List<String>>> populateList(List<Map<String, List<String>>> newList, Map<String, List<String>> finalRoleMap) {
        if (Util.isEmpty(newList)) {
            newList = new ArrayList();
        }
        newList.add(finalRoleMap);
        return newList;
    }

}
