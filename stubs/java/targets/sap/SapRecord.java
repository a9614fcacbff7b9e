// Part of the SAP stand-in (stubs/java/targets/sap): JCo's record, fields addressed by name or
// index with JCo's conversions and errors (a name the record lacks is "Field X is not a member of
// <record>", JCO_ERROR_FIELD_NOT_FOUND). Structures, table rows and parameter lists extend it.
package targets.sap;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFieldIterator;
import com.sap.conn.jco.JCoMetaData;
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

    boolean has(String name) {
        return name != null && index.containsKey(name.toUpperCase());
    }

    FieldSpec spec(int i) {
        if (i < 0 || i >= fields.size())
            throw new JCoRuntimeException(JCoException.JCO_ERROR_FIELD_NOT_FOUND, "JCO_ERROR_FIELD_NOT_FOUND",
                    "Field index " + i + " is out of range for " + recordName);
        return fields.get(i);
    }

    public JCoMetaData getMetaData() {
        return new Meta();
    }

    public int getFieldCount() {
        return fields.size();
    }

    public Object getValue(String name) {
        return getValue(indexOf(name));
    }

    public Object getValue(int i) {
        spec(i);
        return values()[i];
    }

    public String getString(String name) {
        return getString(indexOf(name));
    }

    public String getString(int i) {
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

    public long getLong(String name) {
        int i = indexOf(name);
        Object v = values()[i];
        if (v instanceof Number)
            return ((Number) v).longValue();
        String s = Values.string(spec(i), v).trim();
        try {
            return s.isEmpty() ? 0 : Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new ConversionException("Cannot convert field " + spec(i).name + " value '" + s + "' to long");
        }
    }

    public Date getDate(String name) {
        int i = indexOf(name);
        Object v = values()[i];
        if (v == null || v instanceof Date)
            return (Date) v;
        FieldSpec f = spec(i);
        return (Date) Values.convert(FieldSpec.date(f.name), v);
    }

    public BigDecimal getBigDecimal(String name) {
        int i = indexOf(name);
        Object v = values()[i];
        if (v instanceof BigDecimal)
            return (BigDecimal) v;
        try {
            return new BigDecimal(Values.string(spec(i), v).trim());
        } catch (NumberFormatException e) {
            throw new ConversionException("Cannot convert field " + spec(i).name + " to BigDecimal");
        }
    }

    public JCoStructure getStructure(String name) {
        return getStructure(indexOf(name));
    }

    public JCoStructure getStructure(int i) {
        Object v = values()[i];
        if (!(v instanceof JCoStructure))
            throw new ConversionException("Field " + spec(i).name + " of " + recordName + " is not a structure");
        return (JCoStructure) v;
    }

    public JCoTable getTable(String name) {
        return getTable(indexOf(name));
    }

    public JCoTable getTable(int i) {
        Object v = values()[i];
        if (!(v instanceof JCoTable))
            throw new ConversionException("Field " + spec(i).name + " of " + recordName + " is not a table");
        return (JCoTable) v;
    }

    public JCoField getField(String name) {
        return new SapField(this, indexOf(name));
    }

    public JCoField getField(int i) {
        spec(i);
        return new SapField(this, i);
    }

    public void setValue(String name, Object value) {
        setValue(indexOf(name), value);
    }

    public void setValue(int i, Object value) {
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

    public Iterator<JCoField> iterator() {
        JCoFieldIterator it = getFieldIterator();
        return new Iterator<JCoField>() {
            public boolean hasNext() {
                return it.hasNextField();
            }

            public JCoField next() {
                return it.nextField();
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

    void appendXML(StringBuilder sb) {
        Object[] v = values();
        for (int i = 0; i < fields.size(); i++) {
            FieldSpec f = fields.get(i);
            sb.append('<').append(f.name).append('>');
            if (v[i] instanceof SapRecord)
                ((SapRecord) v[i]).appendXML(sb);
            else
                sb.append(Values.string(f, v[i]).replace("&", "&amp;").replace("<", "&lt;"));
            sb.append("</").append(f.name).append('>');
        }
    }

    public String toXML() {
        StringBuilder sb = new StringBuilder("<").append(recordName).append('>');
        appendXML(sb);
        return sb.append("</").append(recordName).append('>').toString();
    }

    class Meta implements JCoMetaData {
        public String getName() {
            return recordName;
        }

        public int getFieldCount() {
            return fields.size();
        }

        public String getName(int i) {
            return spec(i).name;
        }

        public int getType(int i) {
            return spec(i).type;
        }

        public String getTypeAsString(int i) {
            return spec(i).typeName();
        }

        public int getLength(int i) {
            return spec(i).length;
        }

        public int indexOf(String name) {
            return has(name) ? SapRecord.this.indexOf(name) : -1;
        }

        public boolean hasField(String name) {
            return has(name);
        }
    }
}
