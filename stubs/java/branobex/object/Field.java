// Stand-in for the host's API (not in this repo): one field of a provisioning form.
package branobex.object;

public class Field extends BranoBexObject {

    /** The field's value type ("string", "boolean", ...). */
    private String _type;

    public String getType() {
        return _type;
    }

    public void setType(String type) {
        _type = type;
    }
}
