// Part of the SAP stand-in (stubs/java/targets/sap): the interface of one function module, its
// import, export and tables parameters, as the repository describes it.
package targets.sap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FunctionSpec {
    public final String name;
    public final List<FieldSpec> imports = new ArrayList<>();
    public final List<FieldSpec> exports = new ArrayList<>();
    public final List<FieldSpec> tables = new ArrayList<>();

    public FunctionSpec(String name) {
        this.name = name;
    }

    public FunctionSpec imports(FieldSpec... params) {
        imports.addAll(Arrays.asList(params));
        return this;
    }

    public FunctionSpec exports(FieldSpec... params) {
        exports.addAll(Arrays.asList(params));
        return this;
    }

    public FunctionSpec tables(FieldSpec... params) {
        tables.addAll(Arrays.asList(params));
        return this;
    }
}
