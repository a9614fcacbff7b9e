// Part of the SAP stand-in (stubs/java/targets/sap): the body of one function module. It reads the
// function's import and tables parameters and fills its exports and tables (the RETURN messages
// among them) from and into the stand-in's store; an AbapException is raised as the module's own
// exception.
package targets.sap;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoFunction;

@FunctionalInterface
public interface FunctionModule {
    void call(SapSystem system, SapSession session, JCoFunction function) throws AbapException;
}
