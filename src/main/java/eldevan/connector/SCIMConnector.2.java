package eldevan.connector;
import com.unboundid.scim.data.BaseResource;
import com.unboundid.scim.data.GroupResource;
import com.unboundid.scim.data.UserResource;
import com.unboundid.scim.schema.AttributeDescriptor;
import com.unboundid.scim.schema.ResourceDescriptor;
import com.unboundid.scim.sdk.ResourceNotFoundException;
import com.unboundid.scim.sdk.Resources;
import com.unboundid.scim.sdk.SCIMAttribute;
import com.unboundid.scim.sdk.SCIMAttributeValue;
import com.unboundid.scim.sdk.SCIMEndpoint;
import com.unboundid.scim.sdk.SCIMException;
import com.unboundid.scim.sdk.SCIMObject;
import com.unboundid.scim.sdk.SCIMService;
import com.unboundid.scim.sdk.UnauthorizedException;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.LoggerUtil;
import eldevan.ObjectNotFoundException;
import eldevan.Schema;

/**
 * Connector to a SCIM service provider.
 */
@SuppressWarnings("unchecked")
public class SCIMConnector extends AbstractConnector {
    private static ConnectorLogger log;

    /**
     * Schema discovery
     */
    public Schema discoverSchema() throws ConnectorException {
        Schema schema = null;

        // get schema for the resource of the correct type
        SCIMService svc = createService();
        SCIMEndpoint schemaEndpoint = svc.getResourceSchemaEndpoint();

        try {
            Resources resources = queryResource(schemaEndpoint, null, null);
            Iterator it = resources.iterator();
            ResourceDescriptor rd = null;

            // find the descriptor for either user or group resource type
            while (it.hasNext() && rd == null) {
                ResourceDescriptor current = (ResourceDescriptor) it.next();
                // The object type "account" maps to the SCIM "User" descriptor and "group" to
                // "Group". Any other object type leaves rd null and ends in the exception below.
                // The loop stops at the first match.
                if ("account".equals(getObjectType()) && "User".equals(current.getName())) {
                    rd = current;
                } else if ("group".equals(getObjectType()) && "Group".equals(current.getName())) {
                    rd = current;
                }
            }

            if (rd == null) {
                throw new ConnectorException("Could not load schema for "+getObjectType());
            }

            schema = new Schema();
            schema.setIdentityAttribute("id");
            schema.setObjectType(getObjectType());

            Collection<AttributeDescriptor> ads = rd.getAttributes();
            for (AttributeDescriptor ad : ads) {
                Schema.Attribute attr = new Schema.Attribute();
                attr.setName(ad.getName());
                attr.setMulti(ad.isMultiValued());
                attr.setType(mapType(ad.getDataType()));
                schema.addAttribute(attr);
            }
        } catch (UnauthorizedException ue) {
            log.error(() -> {
                return  "Exception occured while discoverschema: " + ue.getMessage();
            }, ue);
            regenerateAccessToken(ue);
            // Once the access token has been regenerated, the whole discovery runs again. Every
            // further unauthorized response logs, regenerates and recurses once more.
            schema = discoverSchema();
        } catch (SCIMException e) {
            throw new ConnectorException(e);
        }

        return schema;
    }

    private static Schema.Type mapType(AttributeDescriptor.DataType dataType) {
        Schema.Type type = null;

        if (dataType != null) {
            switch (dataType) {
                case STRING:
                    type = Schema.Type.STRING;
                    break;
                case BOOLEAN:
                    type = Schema.Type.BOOLEAN;
                    break;
                case DATETIME:
                    type = Schema.Type.DATETIME;
                    break;
                case LONG:
                    type = Schema.Type.LONG;
                    break;
                case INT:
                    type = Schema.Type.INT;
                    break;
                case BINARY:
                    // BINARY and REFERENCE have no own schema type and are carried as strings.
                    type = Schema.Type.STRING;
                    break;
                case REFERENCE:
                    type = Schema.Type.STRING;
                    break;
                default:
                    // Any type not listed, COMPLEX included, aborts schema discovery. A null data
                    // type instead yields a null schema type.
                    throw new ConnectorException("Unknown data type: " + dataType);
            }
        }

        return type;
    }

    /**
     * Reading
     */
    public Map<String, Object> read(String id) throws ConnectorException, ObjectNotFoundException {
        LoggerUtil.setOperation(LoggerUtil.opGetObject);
        LoggerUtil.setNativeIdentity(id);

        Map<String, Object> map = null;
        BaseResource object = null;
        getEndpoint();
        try {
            String requestedAttributes[] = null;
            // Only accounts restrict the requested attributes. Groups pass null.
            if ("account".equals(objectType)) {
                List attributeList = getQuerySchemaAttributes();
                requestedAttributes = (String[]) attributeList.toArray(new String[attributeList.size()]);
            }
            object = getResource(id, requestedAttributes);
            // The lambda needs an effectively final copy of the resource.
            BaseResource effObject = object;
            log.debug(() -> {
                return logResource(effObject);
            });

            map = objectToMap(object);
        } catch (ResourceNotFoundException e) {
            throw new ObjectNotFoundException(e);
        } catch (UnauthorizedException ue) {
            regenerateAccessToken(ue);
            // The read is retried after regenerating the token. The nested call sets and clears
            // the logging context itself.
            map = read(id);
        } catch (SCIMException e) {
            // The object is still null if the failure came from getResource itself.
            BaseResource effObject1 = object;
            log.error(() -> {
                return  "Json Response: " + logResource(effObject1);
            });
            throw new ConnectorException(e);
        }

        // The logging context is cleared only on normal return. The exception paths leave it set.
        LoggerUtil.clearMDCData();

        return map;
    }

    /**
     * Iterate
     */
    public Iterator<Map<String, Object>> iterate(Filter filter) throws ConnectorException {
        Iterator<Map<String, Object>> scimIterator = null;

        LoggerUtil.setOperation(LoggerUtil.opIterateObjects);
        LoggerUtil.setObjectType("account");

        scimIterator = new PagingIterator(filter);

        LoggerUtil.clearMDCData();

        return scimIterator;
    }

    /**
     * Object mapping
     */
    protected Map<String, Object> objectToMap(BaseResource object) {
        Map<String, Object> map;

        if (object instanceof UserResource) {
            map = userToMap((UserResource) object);
        } else if (object instanceof GroupResource) {
            map = groupToMap((GroupResource) object);
        } else {
            // A null object also lands here, since instanceof is false for null.
            throw new ConnectorException("Unknown object type - "+object);
        }

        return map;
    }

    private Map<String, Object> userToMap(UserResource user) {
        // read the attributes defined in the schema
        Map<String, Object> map = readAttributes(user);

        // groups are stored as an array of objects
        List<Map<String, String>> fullGroups = (List<Map<String, String>>) map.get("groups_objects");
        if (fullGroups != null) {
            List<String> groups = new ArrayList<String>();

            for (Map<String, String> fullGroup : fullGroups) {
                // Entries without a value are skipped. A missing type counts as direct, so
                // {value:"g1"} is kept while {value:"g2", type:"indirect"} is dropped.
                String group = fullGroup.get("value");
                String type = fullGroup.get("type");

                // 'indirect' is set if user belongs to the group by function of a parent group
                boolean isDirect = type == null || "direct".equals(type);
                if (group != null && isDirect) {
                    groups.add(group);
                }
            }

            map.put("groups", groups);
        }

        // check for 'active' property only if it exist in the schema.
        boolean isActive = true;
        // When the resource has no core "active" attribute, the user counts as active, so
        // "*disabled*" is false.
        if (user.getScimObject().hasAttribute("urn:scim:schemas:core:1.0", "active")) {
            isActive = user.isActive();
        }

        // disabled is the inverse of active
        map.put("*disabled*", !isActive);

        return map;
    }

    private Map<String, Object> groupToMap(GroupResource group) {
        // read the attributes defined in the schema
        Map<String, Object> map = readAttributes(group);

        List<Map<String, Object>> members = (List<Map<String, Object>>) map.get("members_objects");

        // Only members typed "Group" are collected. When there are none, "memberGroups" is left
        // out of the map rather than set to an empty list.
        List<String> memberGroups = getValuesByType(members, "Group");
        if (!memberGroups.isEmpty()) {
            map.put("memberGroups", memberGroups);
        }

        return map;
    }

    private static List<String> getValuesByType(List<Map<String, Object>> objects, String type) {
        List<String> values = new ArrayList<>();
        if (objects != null) {
            for (Map<String, Object> current : objects) {
                if (type.equals(current.get("type"))) {
                    // A non-string value here throws ClassCastException.
                    values.add((String) current.get("value"));
                }
            }
        }

        return values;
    }

    /**
     * Reads the values of the schema attributes from the given resource.
     *
     * @param object the resource to read
     * @return the attribute values by attribute name
     */
    private Map<String, Object> readAttributes(BaseResource object) {
        Map<String, Object> map = new HashMap<>();

        Schema schema = getSchema();
        for (Schema.Attribute attr : schema.getAttributes()) {
            String attrName = attr.getName();

            SCIMAttribute scimAttr = findAttribute(object, attrName);
            // Attributes missing from the resource get no map entry at all, not a null value.
            if (scimAttr != null) {
                read(map, attrName, scimAttr);
            }
        }

        return map;
    }

    private SCIMAttribute findAttribute(BaseResource object, String attrName) {
        SCIMAttribute attr = null;

        SCIMObject scimobject = object.getScimObject();
        final Set<String> schemas = scimobject.getSchemas();
        // The first schema URN holding the name wins, in the iteration order of the set.
        for (String scimSchema : schemas) {
            attr = scimobject.getAttribute(scimSchema, attrName);

            if (attr != null) {
                SCIMAttribute effAttr = attr;
                log.debug(() -> {
                    return  scimobject +
                            " has attribute " + effAttr +
                            "in scimSchema: " + scimSchema;
                });
                break;
            }
        }

        // check if the attribute name happens to be a sub-attribute of a complex attribute
        if (attr == null) {
            Collection<AttributeDescriptor> ads = object.getResourceDescriptor().getAttributes();
            for (AttributeDescriptor currentAd : ads) {
                if (AttributeDescriptor.DataType.COMPLEX.equals(currentAd.getDataType())) {
                    String subName = mapSubAttributeName(currentAd.getName(), attrName);
                    AttributeDescriptor subAd = findSubAttribute(currentAd, subName);
                    if (subAd != null) {
                        SCIMAttribute parentAttr = scimobject.getAttribute(currentAd.getSchema(), currentAd.getName());
                        if (parentAttr != null) {
                            // Only the first value of the parent is searched, so this applies to
                            // single-valued complex parents.
                            attr = parentAttr.getValue().getAttribute(subName);
                            if (attr != null) {
                                break;
                            }
                        }
                    }
                }
            }
        }

        return attr;
    }

    private String mapSubAttributeName(String parentName, String subName) {
        String mapped = subName;

        // The mapping is keyed by complex parent name, then by flat attribute name. For example,
        // {"name": {"firstName": "givenName"}} turns "firstName" into the sub-attribute
        // "givenName" under "name". Without an entry, the name is used unchanged.
        Map<String, Object> map = (Map<String, Object>) config.getAttribute("scimAttrMapping");

        if (map != null) {
            Map<String, String> subattr = (Map<String, String>) map.get(parentName);
            if (subattr != null) {
                String value = subattr.get(subName);
                if (value != null) {
                    mapped = value;
                }
            }
        }

        return mapped;
    }

    private void read(Map<String, Object> map, String attrName, SCIMAttribute attr) {
        AttributeDescriptor desc = attr.getAttributeDescriptor();
        AttributeDescriptor.DataType dataType = desc.getDataType();
        SCIMAttributeValue[] values = attr.getValues();

        // An attribute with no values adds nothing to the map.
        if (values == null || values.length == 0) {
            // no attribute value
        } else {
            // The first value is used only by the single-valued branches. Multi-valued attributes
            // read all values.
            SCIMAttributeValue value = attr.getValue();

            if (desc.isMultiValued()) {
                // the attribute value is an array and it could be either simple or complex
                readMultiValued(map, attrName, attr);
            } else if (value.isComplex()) {
                // single-valued complex
                Map<String,Object>  complex = readComplex(value);
                // expand this object into individual attributes
                map.putAll(complex);
            } else {
                // single-valued simple
                map.put(attrName, readSimple(value, dataType));
            }
        }
    }

}
