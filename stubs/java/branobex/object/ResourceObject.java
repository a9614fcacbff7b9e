// Stand-in for the host's API (not in this repo): an account, group or other object read from a target.
package branobex.object;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import branobex.tools.GeneralException;
import branobex.tools.Util;
import branobex.tools.xml.XMLObjectFactory;

public class ResourceObject implements Serializable, Cloneable {

    private String _identity;
    private String _uuid;
    private String _displayName;
    private String _objectType;
    private String _instance;
    private Attributes<String, Object> _attributes;
    /** The object was deleted on the target (delta). */
    private boolean _delete;
    /** The object carries only some of its attributes. */
    private boolean _incomplete;
    /** The object's attribute values are to be removed, not replaced (delta). */
    private boolean _remove;
    /** The object's attribute values are to be added to the current ones, not replace them (delta). */
    private boolean _incremental;
    /** No further part of this object's change follows in the same aggregation (delta). */
    private boolean _finalUpdate;

    public ResourceObject() {
    }

    public ResourceObject(String identity, String displayName, String objectType) {
        _identity = identity;
        _displayName = displayName;
        _objectType = objectType;
    }

    /** An object with its attributes; identity and display name given as any value are kept as text. */
    public ResourceObject(Object identity, Object displayName, String objectType, Map<String, Object> attributes) {
        this(Util.otos(identity), Util.otos(displayName), objectType);
        if (attributes != null)
            _attributes = new Attributes<String, Object>(attributes);
    }

    /** An object read from the map form that toMap() gives. */
    public ResourceObject(Map map) {
        fromMap(map);
    }

    public String getIdentity() {
        return _identity;
    }

    public void setIdentity(String identity) {
        _identity = identity;
    }

    public String getUuid() {
        return _uuid;
    }

    public void setUuid(String uuid) {
        _uuid = uuid;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public void setDisplayName(String displayName) {
        _displayName = displayName;
    }

    public String getObjectType() {
        return _objectType;
    }

    public void setObjectType(String objectType) {
        _objectType = objectType;
    }

    public String getInstance() {
        return _instance;
    }

    public Attributes<String, Object> getAttributes() {
        return _attributes;
    }

    public void setAttributes(Attributes<String, Object> attributes) {
        _attributes = attributes;
    }

    public Object getAttribute(String name) {
        return (_attributes != null) ? _attributes.get(name) : null;
    }

    public String getStringAttribute(String name) {
        return Util.otos(getAttribute(name));
    }

    public List getStringList(String name) {
        return (_attributes != null) ? _attributes.getList(name) : null;
    }

    public Object remove(String name) {
        return (_attributes != null) ? _attributes.remove(name) : null;
    }

    /** Same as getAttribute. */
    public Object get(String name) {
        return getAttribute(name);
    }

    /** Same as setAttribute. */
    public void put(String name, Object value) {
        setAttribute(name, value);
    }

    /** Sets the attribute; a null value removes it. */
    public void setAttribute(String name, Object value) {
        if (_attributes == null)
            _attributes = new Attributes<String, Object>();
        if (value == null)
            _attributes.remove(name);
        else
            _attributes.put(name, value);
    }

    public boolean isDelete() {
        return _delete;
    }

    public void setDelete(boolean delete) {
        _delete = delete;
    }

    public void setIncomplete(boolean incomplete) {
        _incomplete = incomplete;
    }

    public void setRemove(boolean remove) {
        _remove = remove;
    }

    public void setIncremental(boolean incremental) {
        _incremental = incremental;
    }

    public void setFinalUpdate(boolean finalUpdate) {
        _finalUpdate = finalUpdate;
    }

    /** A copy with its own attribute map; the values themselves are shared. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        ResourceObject copy = (ResourceObject) super.clone();
        if (_attributes != null)
            copy._attributes = new Attributes<String, Object>(_attributes);
        return copy;
    }

    /** The object as a map: identity, display name, object type, the flags that are set and the attributes. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("identity", _identity);
        map.put("displayName", _displayName);
        map.put("objectType", _objectType);
        if (_delete)
            map.put("delete", true);
        if (_incomplete)
            map.put("incomplete", true);
        if (_remove)
            map.put("remove", true);
        if (_attributes != null)
            map.put("attributes", new LinkedHashMap<String, Object>(_attributes));
        return map;
    }

    /** Takes identity, display name, object type, flags and attributes from the map form that toMap() gives. */
    public void fromMap(Map<String, Object> map) {
        if (map == null)
            return;
        _identity = Util.otos(map.get("identity"));
        _displayName = Util.otos(map.get("displayName"));
        _objectType = Util.otos(map.get("objectType"));
        _delete = Boolean.TRUE.equals(map.get("delete"));
        _incomplete = Boolean.TRUE.equals(map.get("incomplete"));
        _remove = Boolean.TRUE.equals(map.get("remove"));
        if (map.get("attributes") instanceof Map)
            _attributes = new Attributes<String, Object>((Map<String, Object>) map.get("attributes"));
    }

    public Object deepCopy(Resolver resolver) throws GeneralException {
        return XMLObjectFactory.getInstance().clone(this, resolver);
    }

    public String toXml() throws GeneralException {
        return XMLObjectFactory.getInstance().toXml(this);
    }
}
