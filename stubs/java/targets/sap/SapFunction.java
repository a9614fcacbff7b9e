// Part of the SAP stand-in (stubs/java/targets/sap): JCo's function, an instance of a function
// module's interface; execute logs on with the destination and runs the module in the SAP stand-in.
// A function without parameters of one kind returns null for that list, as JCo does.
package targets.sap;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;

public class SapFunction implements JCoFunction {
    final FunctionSpec spec;
    private final SapParameterList imports;
    private final SapParameterList exports;
    private final SapParameterList tables;

    SapFunction(FunctionSpec spec) {
        this.spec = spec;
        imports = spec.imports.isEmpty() ? null : new SapParameterList("INPUT", spec.imports);
        exports = spec.exports.isEmpty() ? null : new SapParameterList("OUTPUT", spec.exports);
        tables = spec.tables.isEmpty() ? null : new SapParameterList("TABLES", spec.tables);
    }

    public String getName() {
        return spec.name;
    }

    public JCoParameterList getImportParameterList() {
        return imports;
    }

    public JCoParameterList getExportParameterList() {
        return exports;
    }

    public JCoParameterList getTableParameterList() {
        return tables;
    }

    public void execute(JCoDestination destination) throws JCoException {
        if (!(destination instanceof SapDestination))
            throw new JCoException(JCoException.JCO_ERROR_ILLEGAL_ARGUMENT, "JCO_ERROR_ILLEGAL_ARGUMENT",
                    "Not a destination of this JCo: " + destination);
        SapSession session = ((SapDestination) destination).logon();
        if (exports != null)
            exports.clear();
        SapSystem.get().execute(session, this);
    }
}
