// Stand-in for the host's API (not in this repo): one slice of an aggregation, with the values its connector needs to read it.
package branobex.object;

import java.util.LinkedHashMap;
import java.util.Map;

public class Partition extends BranoBexObject {

    private String _objectType;
    /** The number of objects the slice is expected to hold. */
    private int _size;
    private Attributes<String, Object> _attributes;

    public Partition() {
    }

    public String getObjectType() {
        return _objectType;
    }

    public void setObjectType(String objectType) {
        _objectType = objectType;
    }

    public int getSize() {
        return _size;
    }

    public void setSize(int size) {
        _size = size;
    }

    public Attributes<String, Object> getAttributes() {
        return _attributes;
    }

    public void setAttributes(Attributes<String, Object> attributes) {
        _attributes = attributes;
    }

    public Object get(String name) {
        return (_attributes != null) ? _attributes.get(name) : null;
    }

    /** Same as get. */
    public Object getAttribute(String name) {
        return get(name);
    }

    public int getInteger(String name) {
        return (_attributes != null) ? _attributes.getInt(name) : 0;
    }

    public String getString(String name) {
        return (_attributes != null) ? _attributes.getString(name) : null;
    }

    public void setAttribute(String name, Object value) {
        if (_attributes == null)
            _attributes = new Attributes<String, Object>();
        _attributes.put(name, value);
    }

    private String _originalXml;

    public void setOriginalXml(String originalXml) {
        _originalXml = originalXml;
    }

    /** The partition as JSON: name, size, object type, original XML and attributes (the form CIBConnector reads back). */
    public String toJSONString() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("name", getName());
        map.put("size", _size);
        map.put("objectType", _objectType);
        map.put("originalXml", _originalXml);
        map.put("attributes", _attributes);
        return new com.google.gson.GsonBuilder().serializeNulls().create().toJson(map);
    }
}
