// Part of the SAP stand-in (stubs/java/targets/sap): a class of function modules (like an ABAP
// function group). Each one SapSystem names is created by its no-argument constructor and
// registers its modules' interfaces and bodies.
package targets.sap;

public interface FunctionGroup {
    void register(SapSystem.Registry registry);
}
