// Part of the SAP stand-in (stubs/java/targets/sap): JCo's field, bound to its record (for a table,
// it reads and writes the current row).
package targets.sap;

import java.util.Date;

import com.sap.conn.jco.JCoParameterField;
import com.sap.conn.jco.JCoRecordField;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

public class SapField implements JCoRecordField, JCoParameterField {
    private final SapRecord record;
    private final int index;

    SapField(SapRecord record, int index) {
        this.record = record;
        this.index = index;
    }

    private FieldSpec spec() {
        return record.spec(index);
    }

    public String getName() {
        return spec().name;
    }

    public String getDescription() {
        return spec().name;
    }

    public int getType() {
        return spec().type;
    }

    public String getTypeAsString() {
        return spec().typeName();
    }

    public int getLength() {
        return spec().length;
    }

    public Object getValue() {
        return record.getValue(index);
    }

    public String getString() {
        return record.getString(index);
    }

    public int getInt() {
        return record.getInt(getName());
    }

    public Date getDate() {
        return record.getDate(getName());
    }

    public boolean isStructure() {
        return spec().isStructure();
    }

    public boolean isTable() {
        return spec().isTable();
    }

    public JCoStructure getStructure() {
        return record.getStructure(index);
    }

    public JCoTable getTable() {
        return record.getTable(index);
    }

    public void setValue(Object value) {
        record.setValue(index, value);
    }

    public boolean isActive() {
        return !(record instanceof SapParameterList) || ((SapParameterList) record).isActive(getName());
    }

    public boolean isOptional() {
        return spec().optional;
    }

    public boolean isImport() {
        return record instanceof SapParameterList && ((SapParameterList) record).isImportList();
    }

    public boolean isExport() {
        return record instanceof SapParameterList && !((SapParameterList) record).isImportList();
    }

    @Override
    public String toString() {
        return getName() + "=" + getString();
    }
}
