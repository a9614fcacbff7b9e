// Stand-in for the host's API (not in this repo): one slice of an aggregation, with the values its connector needs to read it.
package branobex.object;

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
}
