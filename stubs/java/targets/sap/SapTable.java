// Part of the SAP stand-in (stubs/java/targets/sap): JCo's table, rows of one structure and a row
// cursor; appendRow adds a row and makes it current, the record methods read and write the current
// row, and reading a row of an empty table is an error as in JCo.
package targets.sap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoTable;

public class SapTable extends SapRecord implements JCoTable {
    private final List<Object[]> rows = new ArrayList<>();
    private int row = 0;

    public SapTable(String name, List<FieldSpec> fields) {
        super(name, fields);
    }

    Object[] values() {
        if (row < 0 || row >= rows.size())
            throw new JCoRuntimeException(JCoException.JCO_ERROR_ILLEGAL_ARGUMENT, "JCO_ERROR_ILLEGAL_ARGUMENT",
                    "Row " + row + " of table " + recordName + " does not exist (" + rows.size() + " rows)");
        return rows.get(row);
    }

    public int getNumRows() {
        return rows.size();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public void setRow(int r) {
        row = r;
    }

    public void firstRow() {
        row = 0;
    }

    public boolean nextRow() {
        if (row + 1 < rows.size()) {
            row++;
            return true;
        }
        return false;
    }

    public void appendRow() {
        rows.add(newValues());
        row = rows.size() - 1;
    }

    public void deleteAllRows() {
        rows.clear();
        row = 0;
    }

    @Override
    public void clear() {
        deleteAllRows();
    }

    /** Every row as a map of field name to value in ABAP's compact text form. */
    public List<Map<String, String>> rows() {
        List<Map<String, String>> out = new ArrayList<>();
        int keep = row;
        for (int i = 0; i < rows.size(); i++) {
            row = i;
            out.add(toMap());
        }
        row = keep;
        return out;
    }

    void copyFrom(SapTable other) {
        deleteAllRows();
        int keep = other.row;
        for (int i = 0; i < other.getNumRows(); i++) {
            other.row = i;
            appendRow();
            copyFrom((SapRecord) other);
        }
        other.row = keep;
        row = 0;
    }
}
