/*
 * Names connector operations and supplies a readable label for each one, for use in exception
 * messages.
 */
package eldevan.connector.netsuite;

public enum NetSuiteExceptionOperationTypes {

    TESTCONNECTION("test configuration"),
    ITERATE("iterate"),
    GETOBJECT("get object"),
    CREATE("create"),
    MODIFY("modify"),
    DELETE("Delete"),
    DISABLE("disable"),
    ENABLE("enable"),
    UNLOCK("unlock"),
    AUTHENTICATE("authenticate"),
    UNKNOWN("Unknown");
    
    private final String exceptionOpType;

    NetSuiteExceptionOperationTypes(String operation){
    	this.exceptionOpType = operation;
    }

    /**
     * Returns the label rather than the constant name, so DELETE prints as "Delete", while name()
     * still gives "DELETE".
     */
    @Override
    public String toString() {
        return this.exceptionOpType;
    }
}
