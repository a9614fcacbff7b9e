// Part of the SAP stand-in (stubs/java/targets/sap): JCo's structure, one record of fields.
package targets.sap;

import java.util.List;

import com.sap.conn.jco.JCoStructure;

public class SapStructure extends SapRecord implements JCoStructure {
    private final Object[] values;

    public SapStructure(String name, List<FieldSpec> fields) {
        super(name, fields);
        values = newValues();
    }

    Object[] values() {
        return values;
    }
}
