// Part of the SAP stand-in (stubs/java/targets/sap, standing in for an SAP system that can't run
// here): the description of one field or parameter (name, ABAP type, length, and the fields of a
// structure or table), from which the JCo face builds records. Any function module's interface is
// written with these.
package targets.sap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.sap.conn.jco.JCoMetaData;

public final class FieldSpec {
    public final String name;
    public final int type;
    public final int length;
    /** The fields of a structure, or of a table's row; empty for a plain field. */
    public final List<FieldSpec> fields;
    public final boolean optional;

    private FieldSpec(String name, int type, int length, List<FieldSpec> fields, boolean optional) {
        this.name = name;
        this.type = type;
        this.length = length;
        this.fields = Collections.unmodifiableList(new ArrayList<>(fields));
        this.optional = optional;
    }

    private static FieldSpec of(String name, int type, int length) {
        return new FieldSpec(name, type, length, Collections.emptyList(), false);
    }

    public static FieldSpec chr(String name, int length) {
        return of(name, JCoMetaData.TYPE_CHAR, length);
    }

    public static FieldSpec num(String name, int length) {
        return of(name, JCoMetaData.TYPE_NUM, length);
    }

    public static FieldSpec date(String name) {
        return of(name, JCoMetaData.TYPE_DATE, 8);
    }

    public static FieldSpec time(String name) {
        return of(name, JCoMetaData.TYPE_TIME, 6);
    }

    public static FieldSpec integer(String name) {
        return of(name, JCoMetaData.TYPE_INT, 4);
    }

    public static FieldSpec bcd(String name, int length) {
        return of(name, JCoMetaData.TYPE_BCD, length);
    }

    public static FieldSpec string(String name) {
        return of(name, JCoMetaData.TYPE_STRING, 0);
    }

    public static FieldSpec structure(String name, List<FieldSpec> fields) {
        return new FieldSpec(name, JCoMetaData.TYPE_STRUCTURE, 0, fields, false);
    }

    public static FieldSpec structure(String name, FieldSpec... fields) {
        return structure(name, Arrays.asList(fields));
    }

    public static FieldSpec table(String name, List<FieldSpec> fields) {
        return new FieldSpec(name, JCoMetaData.TYPE_TABLE, 0, fields, false);
    }

    public static FieldSpec table(String name, FieldSpec... fields) {
        return table(name, Arrays.asList(fields));
    }

    /** The same parameter, marked optional. */
    public FieldSpec optional() {
        return new FieldSpec(name, type, length, fields, true);
    }

    public boolean isStructure() {
        return type == JCoMetaData.TYPE_STRUCTURE;
    }

    public boolean isTable() {
        return type == JCoMetaData.TYPE_TABLE;
    }

    public String typeName() {
        switch (type) {
        case JCoMetaData.TYPE_CHAR: return "CHAR";
        case JCoMetaData.TYPE_DATE: return "DATE";
        case JCoMetaData.TYPE_BCD: return "BCD";
        case JCoMetaData.TYPE_TIME: return "TIME";
        case JCoMetaData.TYPE_BYTE: return "BYTE";
        case JCoMetaData.TYPE_NUM: return "NUM";
        case JCoMetaData.TYPE_FLOAT: return "FLOAT";
        case JCoMetaData.TYPE_INT: return "INT";
        case JCoMetaData.TYPE_INT2: return "INT2";
        case JCoMetaData.TYPE_INT1: return "INT1";
        case JCoMetaData.TYPE_STRUCTURE: return "STRUCTURE";
        case JCoMetaData.TYPE_STRING: return "STRING";
        case JCoMetaData.TYPE_XSTRING: return "XSTRING";
        case JCoMetaData.TYPE_TABLE: return "TABLE";
        default: return "UNKNOWN(" + type + ")";
        }
    }
}
