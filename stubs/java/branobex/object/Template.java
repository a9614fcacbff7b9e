// Stand-in for the host's API (not in this repo): a provisioning form template of an application.
package branobex.object;

import java.util.List;

public class Template extends BranoBexObject {

    /** The kind of request the template is for. */
    public enum Usage { Create, Update, Delete }

    private Usage _usage;
    private String _schemaObjectType;
    private List<Field> _fields;

    public Usage getUsage() {
        return _usage;
    }

    public void setUsage(Usage usage) {
        _usage = usage;
    }

    public void setSchemaObjectType(String schemaObjectType) {
        _schemaObjectType = schemaObjectType;
    }

    public List<Field> getFields() {
        return _fields;
    }

    public void setFields(List<Field> fields) {
        _fields = fields;
    }
}
