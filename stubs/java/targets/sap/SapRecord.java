// Part of the SAP stand-in (stubs/java/targets/sap): JCo's record, fields addressed by name with
// JCo's conversions and errors (a name the record lacks is "Field X is not a member of <record>",
// JCO_ERROR_FIELD_NOT_FOUND). Structures, table rows and parameter lists extend it.
package targets.sap;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFieldIterator;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRecordField;
import com.sap.conn.jco.JCoRecordFieldIterator;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

public abstract class SapRecord implements JCoRecord {
    final String recordName;
    final List<FieldSpec> fields;
    private final Map<String, Integer> index = new LinkedHashMap<>();

    SapRecord(String recordName, List<FieldSpec> fields) {
        this.recordName = recordName;
        this.fields = fields;
        for (int i = 0; i < fields.size(); i++)
            index.put(fields.get(i).name, i);
    }

    /** The values of the current record (a table's current row). */
    abstract Object[] values();

    Object[] newValues() {
        Object[] v = new Object[fields.size()];
        for (int i = 0; i < v.length; i++)
            v[i] = Values.initial(fields.get(i));
        return v;
    }

    int indexOf(String name) {
        Integer i = name == null ? null : index.get(name.toUpperCase());
        if (i == null)
            throw new JCoRuntimeException(JCoException.JCO_ERROR_FIELD_NOT_FOUND, "JCO_ERROR_FIELD_NOT_FOUND",
                    "Field " + name + " is not a member of " + recordName);
        return i;
    }

    /** Whether the record has a field of that name. */
    public boolean has(String name) {
        return name != null && index.containsKey(name.toUpperCase());
    }

    FieldSpec spec(int i) {
        return fields.get(i);
    }

    public Object getValue(String name) {
        return getValue(indexOf(name));
    }

    Object getValue(int i) {
        return values()[i];
    }

    public String getString(String name) {
        return getString(indexOf(name));
    }

    String getString(int i) {
        return Values.string(spec(i), values()[i]);
    }

    public int getInt(String name) {
        int i = indexOf(name);
        Object v = values()[i];
        if (v instanceof Number)
            return ((Number) v).intValue();
        String s = Values.string(spec(i), v).trim();
        try {
            return s.isEmpty() ? 0 : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new ConversionException("Cannot convert field " + spec(i).name + " value '" + s + "' to int");
        }
    }

    public JCoStructure getStructure(String name) {
        int i = indexOf(name);
        Object v = values()[i];
        if (!(v instanceof JCoStructure))
            throw new ConversionException("Field " + spec(i).name + " of " + recordName + " is not a structure");
        return (JCoStructure) v;
    }

    public JCoTable getTable(String name) {
        int i = indexOf(name);
        Object v = values()[i];
        if (!(v instanceof JCoTable))
            throw new ConversionException("Field " + spec(i).name + " of " + recordName + " is not a table");
        return (JCoTable) v;
    }

    public void setValue(String name, Object value) {
        setValue(indexOf(name), value);
    }

    void setValue(int i, Object value) {
        if (value instanceof JCoField)
            value = ((JCoField) value).getValue();
        values()[i] = Values.convert(spec(i), value);
    }

    public void clear() {
        Object[] v = values();
        System.arraycopy(newValues(), 0, v, 0, v.length);
    }

    /** Copies the fields of the same name from another record's current values. */
    void copyFrom(SapRecord other) {
        for (int i = 0; i < fields.size(); i++)
            if (other.has(fields.get(i).name))
                setValue(i, other.values()[other.indexOf(fields.get(i).name)]);
    }

    public JCoFieldIterator getFieldIterator() {
        return getRecordFieldIterator();
    }

    public JCoRecordFieldIterator getRecordFieldIterator() {
        return new JCoRecordFieldIterator() {
            int next = 0;

            public boolean hasNextField() {
                return next < fields.size();
            }

            public JCoField nextField() {
                return nextRecordField();
            }

            public JCoRecordField nextRecordField() {
                return new SapField(SapRecord.this, next++);
            }
        };
    }

    /** The current record as a map of field name to its value in ABAP's compact text form. */
    public Map<String, String> toMap() {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < fields.size(); i++)
            if (!fields.get(i).isStructure() && !fields.get(i).isTable())
                m.put(fields.get(i).name, Values.abap(fields.get(i), values()[i]));
        return m;
    }

    /** Sets the fields of the current record that the map names (others are left alone). */
    public void fill(Map<String, String> row) {
        for (Map.Entry<String, String> e : row.entrySet())
            if (has(e.getKey()))
                setValue(e.getKey(), e.getValue());
    }
}
