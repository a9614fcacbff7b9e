/*
 * Builds the SuccessFactors connector implementation for a requested version string, passing it
 * the application and connector objects stored at construction.
 */
package branobex.connector.successfactors;

import branobex.connector.AbstractConnector;
import branobex.connector.SuccessFactorsConnector;
import branobex.object.Application;

public class SFFactory {
    public SFFactory(Application application, SuccessFactorsConnector successFactorsConnector) {
        this.successFactorsApp = application;
        this.successFactorsConn = successFactorsConnector;
    }
    public AbstractConnector getSuccessFactorConnectorImpl(String version) {
        SuccessFactorsConnectorImpl succFactorsImpl = null;
        // Only the exact string "1.0" yields an implementation; any other version returns null,
        // and a null version throws NullPointerException.
        if(version.equals("1.0")) {
            succFactorsImpl = new SuccessFactorsConnectorImpl(successFactorsApp, successFactorsConn);
        }
        return succFactorsImpl;
    }
    
    private Application successFactorsApp;
    private SuccessFactorsConnector successFactorsConn;
}
