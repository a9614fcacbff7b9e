// Stand-in for the host's API (not in this repo): a set of changes for a connector to make, by account and object.
package branobex.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import branobex.tools.GeneralException;
import branobex.tools.Util;
import branobex.tools.xml.XMLObjectFactory;

public class ProvisioningPlan implements Serializable {

    public static final String OBJECT_TYPE_ACCOUNT = "account";
    public static final String OBJECT_TYPE_GROUP = "group";

    public static final String RESULT_COMMITTED = ProvisioningResult.STATUS_COMMITTED;
    public static final String RESULT_FAILED = ProvisioningResult.STATUS_FAILED;

    /** Whether an attribute of this name holds a secret (its name names a password or secret). */
    public static boolean isSecret(String name) {
        if (name == null)
            return false;
        String n = name.toLowerCase();
        return n.contains("password") || n.contains("secret");
    }

    /** What an attribute or permission request does with its value. */
    public enum Operation { Set, Add, Remove, Revoke, Retain }

    /** What an account or object request does with its object. */
    public enum ObjectOperation { Create, Modify, Delete, Enable, Disable, Unlock, Lock }

    private Attributes<String, Object> _arguments;
    private List<AccountRequest> _accounts;
    private List<ObjectRequest> _objectRequests;
    private ProvisioningResult _result;

    public ProvisioningPlan() {
    }

    private String _nativeIdentity;

    /** A plan read back from the map form that toMap() gives. */
    public ProvisioningPlan(Map map) {
        if (map == null)
            return;
        _nativeIdentity = (String) map.get("nativeIdentity");
        if (map.get("arguments") instanceof Map)
            _arguments = new Attributes<String, Object>((Map<String, Object>) map.get("arguments"));
        for (String key : new String[] { "accounts", "objectRequests" }) {
            if (!(map.get(key) instanceof List))
                continue;
            for (Object o : (List) map.get(key)) {
                AbstractRequest req = "accounts".equals(key) ? new AccountRequest() : new ObjectRequest();
                req.fromMap((Map) o);
                add(req);
            }
        }
    }

    /** The native identity of the identity the plan is for; unset, that of its first account request. */
    public String getNativeIdentity() {
        if (_nativeIdentity == null && _accounts != null && !_accounts.isEmpty())
            return _accounts.get(0).getNativeIdentity();
        return _nativeIdentity;
    }

    /** The plan as maps and lists: native identity, arguments, account and object requests. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("nativeIdentity", _nativeIdentity);
        if (_arguments != null)
            map.put("arguments", new LinkedHashMap<String, Object>(_arguments));
        for (String key : new String[] { "accounts", "objectRequests" }) {
            List<? extends AbstractRequest> reqs = "accounts".equals(key) ? _accounts : _objectRequests;
            if (reqs == null)
                continue;
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (AbstractRequest req : reqs)
                list.add(req.toMap());
            map.put(key, list);
        }
        return map;
    }

    /** A copy of the plan to log, with the value of each "password" request masked; the plan is not changed. */
    public static ProvisioningPlan getLoggingPlan(ProvisioningPlan plan) {
        if (plan == null)
            return null;
        ProvisioningPlan copy = new ProvisioningPlan();
        copy.setArguments(plan.getArguments());
        for (AbstractRequest req : Util.safeIterable(plan.getAllRequests())) {
            AbstractRequest reqCopy = req.instantiate();
            reqCopy.cloneRequestProperties(req);
            for (AttributeRequest attr : Util.safeIterable(req.getAttributeRequests())) {
                AttributeRequest attrCopy = new AttributeRequest(attr);
                if ("password".equals(attr.getName()) && attr.getValue() != null)
                    attrCopy.setValue("******");
                reqCopy.add(attrCopy);
            }
            copy.add(reqCopy);
        }
        return copy;
    }

    public Attributes<String, Object> getArguments() {
        return _arguments;
    }

    public void setArguments(Attributes<String, Object> arguments) {
        _arguments = arguments;
    }

    public Object get(String name) {
        return (_arguments != null) ? _arguments.get(name) : null;
    }

    public String getString(String name) {
        return Util.otos(get(name));
    }

    public ProvisioningResult getResult() {
        return _result;
    }

    public void setResult(ProvisioningResult result) {
        _result = result;
    }

    private List<Identity> _requesters;

    /** The identities that asked for the plan (none for a plan from a file). */
    public List<Identity> getRequesters() {
        return _requesters;
    }

    public List<AccountRequest> getAccountRequests() {
        return _accounts;
    }

    public void setAccountRequests(List<AccountRequest> accounts) {
        _accounts = accounts;
    }

    public List<ObjectRequest> getObjectRequests() {
        return _objectRequests;
    }

    public void setObjectRequests(List<ObjectRequest> objectRequests) {
        _objectRequests = objectRequests;
    }

    /** Adds an account request or an object request to its list. */
    public void add(AbstractRequest request) {
        if (request instanceof AccountRequest) {
            if (_accounts == null)
                _accounts = new ArrayList<AccountRequest>();
            _accounts.add((AccountRequest) request);
        } else if (request instanceof ObjectRequest) {
            if (_objectRequests == null)
                _objectRequests = new ArrayList<ObjectRequest>();
            _objectRequests.add((ObjectRequest) request);
        }
    }

    /** The account requests followed by the object requests; null when there are none. */
    public List<AbstractRequest> getAllRequests() {
        List<AbstractRequest> all = new ArrayList<AbstractRequest>();
        if (_accounts != null)
            all.addAll(_accounts);
        if (_objectRequests != null)
            all.addAll(_objectRequests);
        return all.isEmpty() ? null : all;
    }

    private String _source;

    /** Where the plan came from (the host's source name), or null. */
    public String getSource() {
        return _source;
    }

    public String toXml() throws GeneralException {
        return XMLObjectFactory.getInstance().toXml(this);
    }

    /** The part shared by account and object requests: one object of one application. */
    public abstract static class AbstractRequest implements Serializable {

        private String _application;
        private String _type;
        private String _nativeIdentity;
        private ObjectOperation _op;
        private Attributes<String, Object> _arguments;
        private List<AttributeRequest> _attributes;
        private List<PermissionRequest> _permissions;
        private ProvisioningResult _result;

        public boolean isAccountRequest() {
            return this instanceof AccountRequest;
        }

        /** A request on a group or another object that is not an account. */
        public boolean isGroupRequest() {
            return this instanceof ObjectRequest;
        }

        /** A new, empty request of the same kind. */
        public abstract AbstractRequest instantiate();

        public String toXml() throws GeneralException {
            return XMLObjectFactory.getInstance().toXml(this);
        }

        /**
         * Takes the other request's application, type, identity, operation and (a copy of its)
         * arguments; its attribute and permission requests and its result are not taken.
         */
        public void cloneRequestProperties(AbstractRequest src) {
            _application = src._application;
            _type = src._type;
            _nativeIdentity = src._nativeIdentity;
            _op = src._op;
            _arguments = (src._arguments != null) ? new Attributes<String, Object>(src._arguments) : null;
        }

        /** A copy of this request with copies of its attribute requests and its permission requests. */
        public AbstractRequest cloneRequest() {
            AbstractRequest copy = instantiate();
            copy.cloneRequestProperties(this);
            if (_attributes != null)
                for (AttributeRequest req : _attributes)
                    copy.add(new AttributeRequest(req));
            if (_permissions != null)
                for (PermissionRequest req : _permissions)
                    copy.add(req);
            return copy;
        }

        /** Whether it is a Modify that holds no attribute and no permission requests. */
        public boolean isEmpty() {
            return _op == ObjectOperation.Modify && (_attributes == null || _attributes.isEmpty()) && (_permissions == null || _permissions.isEmpty());
        }

        public String getApplicationName() {
            return _application;
        }

        /** The request as maps and lists: application, type, identity, operation, arguments, attribute and permission requests. */
        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            map.put("application", _application);
            map.put("type", _type);
            map.put("nativeIdentity", _nativeIdentity);
            map.put("op", (_op != null) ? _op.name() : null);
            if (_arguments != null)
                map.put("arguments", new LinkedHashMap<String, Object>(_arguments));
            for (String key : new String[] { "attributes", "permissions" }) {
                List<? extends GenericRequest> reqs = "attributes".equals(key) ? _attributes : _permissions;
                if (reqs == null)
                    continue;
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                for (GenericRequest req : reqs) {
                    Map<String, Object> m = new LinkedHashMap<String, Object>();
                    m.put("name", req.getName());
                    m.put("op", (req.getOp() != null) ? req.getOp().name() : null);
                    m.put("value", req.getValue());
                    if (req.getArguments() != null)
                        m.put("arguments", new LinkedHashMap<String, Object>(req.getArguments()));
                    list.add(m);
                }
                map.put(key, list);
            }
            return map;
        }

        /** Takes the values of the map form that toMap() gives. */
        void fromMap(Map map) {
            _application = (String) map.get("application");
            _type = (String) map.get("type");
            _nativeIdentity = (String) map.get("nativeIdentity");
            if (map.get("op") != null)
                _op = ObjectOperation.valueOf((String) map.get("op"));
            if (map.get("arguments") instanceof Map)
                _arguments = new Attributes<String, Object>((Map<String, Object>) map.get("arguments"));
            for (String key : new String[] { "attributes", "permissions" }) {
                if (!(map.get(key) instanceof List))
                    continue;
                for (Object o : (List) map.get(key)) {
                    Map m = (Map) o;
                    Operation op = (m.get("op") != null) ? Operation.valueOf((String) m.get("op")) : null;
                    GenericRequest req = "attributes".equals(key)
                            ? new AttributeRequest((String) m.get("name"), op, m.get("value"))
                            : new PermissionRequest((String) m.get("name"), op, Util.otos(m.get("value")));
                    if (m.get("arguments") instanceof Map)
                        req.setArguments(new Attributes<String, Object>((Map<String, Object>) m.get("arguments")));
                    add(req);
                }
            }
        }

        /** The name of the application. */
        public String getApplication() {
            return _application;
        }

        public void setApplication(String application) {
            _application = application;
        }

        /** The object type; account requests leave it null. */
        public String getType() {
            return _type;
        }

        public void setType(String type) {
            _type = type;
        }

        public String getNativeIdentity() {
            return _nativeIdentity;
        }

        public void setNativeIdentity(String nativeIdentity) {
            _nativeIdentity = nativeIdentity;
        }

        public ObjectOperation getOp() {
            return _op;
        }

        public void setOp(ObjectOperation op) {
            _op = op;
        }

        public Attributes<String, Object> getArguments() {
            return _arguments;
        }

        public void setArguments(Attributes<String, Object> arguments) {
            _arguments = arguments;
        }

        public Object get(String name) {
            return (_arguments != null) ? _arguments.get(name) : null;
        }

        public Object getArgument(String name) {
            return get(name);
        }

        public String getString(String name) {
            return Util.otos(get(name));
        }

        public ProvisioningResult getResult() {
            return _result;
        }

        public void setResult(ProvisioningResult result) {
            _result = result;
        }

        public List<AttributeRequest> getAttributeRequests() {
            return _attributes;
        }

        public void setAttributeRequests(List<AttributeRequest> attributes) {
            _attributes = attributes;
        }

        /** The first attribute request for the named attribute, or null. */
        public AttributeRequest getAttributeRequest(String name) {
            if (_attributes != null && name != null) {
                for (AttributeRequest req : _attributes) {
                    if (name.equals(req.getName()))
                        return req;
                }
            }
            return null;
        }

        /** The attribute requests for the named attribute (an empty list when there are none). */
        public List<AttributeRequest> getAttributeRequests(String name) {
            List<AttributeRequest> found = new ArrayList<AttributeRequest>();
            if (_attributes != null && name != null) {
                for (AttributeRequest req : _attributes) {
                    if (name.equals(req.getName()))
                        found.add(req);
                }
            }
            return found;
        }

        public List<PermissionRequest> getPermissionRequests() {
            return _permissions;
        }

        public void setPermissionRequests(List<PermissionRequest> permissions) {
            _permissions = permissions;
        }

        /** Adds an attribute request or a permission request to its list. */
        public void add(GenericRequest request) {
            if (request instanceof AttributeRequest) {
                if (_attributes == null)
                    _attributes = new ArrayList<AttributeRequest>();
                _attributes.add((AttributeRequest) request);
            } else if (request instanceof PermissionRequest) {
                if (_permissions == null)
                    _permissions = new ArrayList<PermissionRequest>();
                _permissions.add((PermissionRequest) request);
            }
        }

        public void addAll(List<? extends GenericRequest> requests) {
            if (requests != null) {
                for (GenericRequest req : requests)
                    add(req);
            }
        }

        /** Takes that request out of the attribute or permission requests. */
        public void remove(GenericRequest request) {
            if (_attributes != null)
                _attributes.remove(request);
            if (_permissions != null)
                _permissions.remove(request);
        }
    }

    /** A request for one account. */
    public static class AccountRequest extends AbstractRequest {

        /** The account operation; each maps to the ObjectOperation of the same name. */
        public enum Operation { Create, Modify, Delete, Enable, Disable, Unlock, Lock }

        public AccountRequest() {
        }

        public AccountRequest(Operation op, String application, String nativeIdentity) {
            setOperation(op);
            setApplication(application);
            setNativeIdentity(nativeIdentity);
        }

        @Override
        public AbstractRequest instantiate() {
            return new AccountRequest();
        }

        public Operation getOperation() {
            return (getOp() != null) ? Operation.valueOf(getOp().name()) : null;
        }

        public void setOperation(Operation op) {
            setOp((op != null) ? ObjectOperation.valueOf(op.name()) : null);
        }
    }

    /** A request for one object of another type, e.g. a group. */
    public static class ObjectRequest extends AbstractRequest {

        public ObjectRequest() {
        }

        @Override
        public AbstractRequest instantiate() {
            return new ObjectRequest();
        }
    }

    /** The part shared by attribute and permission requests: a name, an operation and a value. */
    public abstract static class GenericRequest implements Serializable {

        private String _name;
        private Operation _op;
        private Object _value;
        private Attributes<String, Object> _arguments;
        private ProvisioningResult _result;

        public String getName() {
            return _name;
        }

        public void setName(String name) {
            _name = name;
        }

        public Operation getOperation() {
            return _op;
        }

        public void setOperation(Operation op) {
            _op = op;
        }

        public Operation getOp() {
            return _op;
        }

        public void setOp(Operation op) {
            _op = op;
        }

        public Object getValue() {
            return _value;
        }

        public void setValue(Object value) {
            _value = value;
        }

        public Attributes<String, Object> getArguments() {
            return _arguments;
        }

        public void setArguments(Attributes<String, Object> arguments) {
            _arguments = arguments;
        }

        public Attributes<String, Object> getArgs() {
            return getArguments();
        }

        public Object get(String name) {
            return (_arguments != null) ? _arguments.get(name) : null;
        }

        /** Sets an argument of the request, e.g. "assignment". */
        public void put(String name, Object value) {
            if (_arguments == null)
                _arguments = new Attributes<String, Object>();
            _arguments.put(name, value);
        }

        public String getString(String name) {
            return Util.otos(get(name));
        }

        public ProvisioningResult getResult() {
            return _result;
        }

        public void setResult(ProvisioningResult result) {
            _result = result;
        }
    }

    /** A change to one attribute. */
    public static class AttributeRequest extends GenericRequest {

        /** The value as text fit for an XML attribute (special characters escaped); null when none. */
        public String getValueXmlAttribute() {
            Object v = getValue();
            if (v == null)
                return null;
            return String.valueOf(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }


        public AttributeRequest() {
        }

        public AttributeRequest(String name, Object value) {
            setName(name);
            setValue(value);
        }

        public AttributeRequest(String name, Operation op, Object value) {
            setName(name);
            setOperation(op);
            setValue(value);
        }

        /** A copy of the other request's name, operation, value and (a copy of its) arguments. */
        public AttributeRequest(AttributeRequest src) {
            this(src.getName(), src.getOperation(), src.getValue());
            if (src.getArguments() != null)
                setArguments(new Attributes<String, Object>(src.getArguments()));
        }

        /** An argument of the request as a boolean, e.g. preExpire; false when unset. */
        public boolean getBoolean(String name) {
            return Util.otob(get(name));
        }

        /** The value as text for messages: a list's items joined with commas. */
        public String getDisplayValue() {
            return (getValue() instanceof List) ? Util.listToCsv((List) getValue()) : Util.otos(getValue());
        }

        /** Whether its arguments mark the value secret ("secret": true). */
        /** A copy of this request. */
        public Object clone() {
            return new AttributeRequest(this);
        }

        public boolean isSecret() {
            return Util.otob(get("secret"));
        }

        /** Drops one argument of the request, e.g. preExpire. */
        public void remove(String name) {
            if (getArguments() != null)
                getArguments().remove(name);
        }
    }

    /** A change to the rights held on one target; the name is the target, the value the rights. */
    public static class PermissionRequest extends GenericRequest {

        public PermissionRequest() {
        }

        public PermissionRequest(String target, Operation op, String rights) {
            setName(target);
            setOperation(op);
            setValue(rights);
        }

        public String getTarget() {
            return getName();
        }

        public String getRights() {
            return Util.otoa(getValue());
        }
    }
}
