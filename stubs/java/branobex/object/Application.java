// Stand-in for the host's API (not in this repo): an application definition (connector class, configuration, schemas).
package branobex.object;

import java.util.ArrayList;
import java.util.List;

import branobex.tools.GeneralException;
import branobex.tools.Util;

public class Application extends BranoBexObject {

    public static final String SCHEMA_ACCOUNT = "account";
    public static final String SCHEMA_GROUP = "group";

    /** What a connector can do for the host. */
    public enum Feature {
        AUTHENTICATE,
        DIRECT_PERMISSIONS,
        DISCOVER_SCHEMA,
        ENABLE,
        MANAGER_LOOKUP,
        NO_AGGREGATION,
        NO_RANDOM_ACCESS,
        PASSWORD,
        PROVISIONING,
        PROXY,
        SEARCH,
        UNLOCK,
        UNSTRUCTURED_TARGETS
    }

    private String _type;
    private String _connector;
    private Attributes<String, Object> _attributes = new Attributes<String, Object>();
    private List<Schema> _schemas = new ArrayList<Schema>();
    private List<Feature> _features = new ArrayList<Feature>();
    private List<Template> _templates;

    public Application() {
    }

    /** The kind of application, e.g. "Delimited File". */
    public String getType() {
        return _type;
    }

    public void setType(String type) {
        _type = type;
    }

    public void setConnector(String connector) {
        _connector = connector;
    }

    public Attributes<String, Object> getAttributes() {
        return _attributes;
    }

    public void setAttributes(Attributes<String, Object> attributes) {
        _attributes = (attributes != null) ? attributes : new Attributes<String, Object>();
    }

    public Object getAttributeValue(String name) {
        return _attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        if (value == null)
            _attributes.remove(name);
        else
            _attributes.put(name, value);
    }

    public String getStringAttributeValue(String name) {
        return Util.otos(getAttributeValue(name));
    }

    public boolean getBooleanAttributeValue(String name) {
        return Util.otob(getAttributeValue(name));
    }

    public int getIntAttributeValue(String name) {
        return Util.otoi(getAttributeValue(name));
    }

    /** A list as it is, a comma-separated string split into a list, any other value wrapped. */
    public List getListAttributeValue(String name) {
        return _attributes.getList(name);
    }

    /** The names of the attributes the host keeps encrypted: the "encrypted" attribute, a comma-separated list. */
    public List<String> getEncrpytedConfigAttributes() {
        List<String> names = Util.csvToList(getStringAttributeValue("encrypted"));
        return (names != null) ? names : new ArrayList<String>();
    }

    public List<Schema> getSchemas() {
        return _schemas;
    }

    /** Replaces the schema of the same object type, if any. */
    public void addSchema(Schema schema) {
        if (schema == null)
            return;
        Schema existing = getSchema(schema.getObjectType());
        if (existing != null)
            _schemas.remove(existing);
        _schemas.add(schema);
    }

    public Schema getSchema(String objectType) {
        if (objectType != null) {
            for (Schema schema : _schemas) {
                if (objectType.equals(schema.getObjectType()))
                    return schema;
            }
        }
        return null;
    }

    public Schema getAccountSchema() {
        return getSchema(SCHEMA_ACCOUNT);
    }

    /**
     * The account attribute that holds references to groups of the given object type (the
     * account schema's attribute whose schemaObjectType names it), or null.
     */
    public String getGroupAttribute(String objectType) {
        Schema account = getAccountSchema();
        if (account != null && objectType != null) {
            for (AttributeDefinition def : account.getAttributes()) {
                if (objectType.equals(def.getSchemaObjectType()))
                    return def.getName();
            }
        }
        return null;
    }

    /** A copy of this application to be changed and saved as another one. */
    public Application derive(Resolver resolver) throws GeneralException {
        return (Application) deepCopy(resolver);
    }

    public List<Feature> getFeatures() {
        return _features;
    }

    public void addFeature(Feature feature) {
        if (feature != null && !_features.contains(feature))
            _features.add(feature);
    }

    private Application _proxy;
    private String _proxiedName;
    private Identity _owner;
    private List<Template> _oldTemplates;

    /** The names of the attributes kept secret: the encrypted ones and those the definition lists under "secret". */
    public List<String> getEncryptedAndSecretAttrList() {
        List<String> names = new ArrayList<String>(getEncrpytedConfigAttributes());
        List<String> secret = Util.csvToList(getStringAttributeValue("secret"));
        if (secret != null)
            for (String n : secret)
                if (!names.contains(n))
                    names.add(n);
        return names;
    }

    public void removeAttribute(String name) {
        if (_attributes != null)
            _attributes.remove(name);
    }

    /** The application that proxies this one (its connector does the work), or null. */
    public Application getProxy() {
        return _proxy;
    }

    public void setProxy(Application proxy) {
        _proxy = proxy;
    }

    public void setProxiedName(String proxiedName) {
        _proxiedName = proxiedName;
    }

    public Identity getOwner() {
        return _owner;
    }

    public void setOwner(Identity owner) {
        _owner = owner;
    }

    public void setOldTemplates(List<Template> templates) {
        _oldTemplates = templates;
    }

    /** The provisioning form templates of the application (null when it has none). */
    public List<Template> getTemplates() {
        return _templates;
    }

    /** The names of the account schema's entitlement attributes (empty when there is none). */
    public List<String> getEntitlementAttributeNames() {
        List<String> names = new ArrayList<String>();
        Schema account = getAccountSchema();
        if (account != null) {
            for (AttributeDefinition def : account.getAttributes()) {
                if (def.isEntitlement())
                    names.add(def.getName());
            }
        }
        return names;
    }

    /** The object type the named account attribute refers to (its schemaObjectType), or null. */
    public String getObjectTypeForAttribute(String name) {
        Schema account = getAccountSchema();
        AttributeDefinition def = (account != null) ? account.getAttributeDefinition(name) : null;
        return (def != null) ? def.getSchemaObjectType() : null;
    }

    /**
     * The application in the host's XML form: its attributes as
     * {@code <Attributes><Map><entry key="k" value="text"/>} for simple values and
     * {@code <entry key="k"><value><Map>|<List>|<Integer>|<Boolean>...</value></entry>} for the others.
     */
    @Override
    public String toXml() throws GeneralException {
        StringBuilder sb = new StringBuilder("<Application name=\"").append(xmlText(getName()))
                .append("\" type=\"").append(xmlText(getType())).append("\"><Attributes>");
        appendXmlValue(sb, getAttributes() != null ? getAttributes() : new java.util.HashMap<String, Object>());
        return sb.append("</Attributes></Application>").toString();
    }

    private static void appendXmlValue(StringBuilder sb, Object value) {
        if (value instanceof java.util.Map) {
            sb.append("<Map>");
            for (java.util.Map.Entry<?, ?> e : ((java.util.Map<?, ?>) value).entrySet()) {
                Object v = e.getValue();
                sb.append("<entry key=\"").append(xmlText(String.valueOf(e.getKey()))).append('"');
                if (v == null) {
                    sb.append("/>");
                } else if (v instanceof String) {
                    sb.append(" value=\"").append(xmlText((String) v)).append("\"/>");
                } else {
                    sb.append("><value>");
                    appendXmlValue(sb, v);
                    sb.append("</value></entry>");
                }
            }
            sb.append("</Map>");
        } else if (value instanceof java.util.Collection) {
            sb.append("<List>");
            for (Object o : (java.util.Collection<?>) value)
                appendXmlValue(sb, o);
            sb.append("</List>");
        } else if (value != null) {
            String tag = value.getClass().getSimpleName();
            sb.append('<').append(tag).append('>').append(xmlText(String.valueOf(value))).append("</").append(tag).append('>');
        }
    }

    private static String xmlText(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
