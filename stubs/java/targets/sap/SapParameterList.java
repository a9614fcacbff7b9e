// Part of the SAP stand-in (stubs/java/targets/sap): JCo's parameter list (INPUT, OUTPUT or TABLES
// of a function). A parameter set inactive is not filled by the call and its field iterator leaves
// it out.
package targets.sap;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoParameterField;
import com.sap.conn.jco.JCoParameterFieldIterator;
import com.sap.conn.jco.JCoParameterList;

public class SapParameterList extends SapStructure implements JCoParameterList {
    private final Set<String> inactive = new HashSet<>();

    SapParameterList(String name, List<FieldSpec> params) {
        super(name, params);
    }

    public void setActive(String name, boolean active) {
        String n = fields.get(indexOf(name)).name;
        if (active)
            inactive.remove(n);
        else
            inactive.add(n);
    }

    public boolean isActive(String name) {
        return !inactive.contains(fields.get(indexOf(name)).name);
    }

    public JCoParameterFieldIterator getParameterFieldIterator() {
        return new JCoParameterFieldIterator() {
            int next = skip(0);

            private int skip(int i) {
                while (i < fields.size() && inactive.contains(fields.get(i).name))
                    i++;
                return i;
            }

            public boolean hasNextField() {
                return next < fields.size();
            }

            public JCoField nextField() {
                return nextParameterField();
            }

            public JCoParameterField nextParameterField() {
                SapField f = new SapField(SapParameterList.this, next);
                next = skip(next + 1);
                return f;
            }
        };
    }
}
