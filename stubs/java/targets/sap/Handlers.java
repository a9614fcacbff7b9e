// Part of the SAP stand-in (stubs/java/targets/sap): the function groups the SAP stand-in loads,
// by class name. A class that isn't there (yet) is skipped.
package targets.sap;

final class Handlers {
    private Handlers() {
    }

    static final String[] CLASSES = {
        "targets.sap.DirectFunctions",
        "targets.sap.HrFunctions",
        "targets.sap.GrcFunctions",
    };
}
