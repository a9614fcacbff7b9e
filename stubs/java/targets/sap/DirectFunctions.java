// Part of the SAP stand-in (stubs/java/targets/sap): the function modules that the SAP direct
// connector calls (user administration BAPIs, role and profile reads, generic table reads), each
// reading and changing the stand-in's tables (USR02, USR21, ADRP/ADR6, AGR_USERS, UST04, …) and
// filling RETURN as SAP does.
package targets.sap;

public class DirectFunctions implements FunctionGroup {
    public void register(SapSystem.Registry r) {
    }
}
