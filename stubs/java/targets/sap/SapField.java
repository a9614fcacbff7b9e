// Part of the SAP stand-in (stubs/java/targets/sap): JCo's field, bound to its record (for a table,
// it reads and writes the current row).
package targets.sap;

import com.sap.conn.jco.JCoParameterField;
import com.sap.conn.jco.JCoRecordField;

public class SapField implements JCoRecordField, JCoParameterField {
    private final SapRecord record;
    private final int index;

    SapField(SapRecord record, int index) {
        this.record = record;
        this.index = index;
    }

    public String getName() {
        return record.spec(index).name;
    }

    public int getType() {
        return record.spec(index).type;
    }

    public String getTypeAsString() {
        return record.spec(index).typeName();
    }

    public Object getValue() {
        return record.getValue(index);
    }

    public String getString() {
        return record.getString(index);
    }

    public void setValue(Object value) {
        record.setValue(index, value);
    }

    @Override
    public String toString() {
        return getName() + "=" + getString();
    }
}
