package branobex.connector.mssql;

import branobex.connector.AbstractConnector;
import branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV1;
import branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2;
import branobex.object.Application;

/**
 * Picks the SQL Server connector implementation that MSSQLServerConnector delegates to, from the
 * application's attribute {@value #CONNECTOR_VERSION}: "V1" gives MSSQLServerConnectorV1, any other
 * value or none gives MSSQLServerConnectorV2.
 */
public class MSSQLConnectorFactory {

    public static final String CONNECTOR_VERSION = "mssqlConnectorVersion";
    public static final String VERSION_1 = "V1";

    private MSSQLConnectorFactory() {
    }

    public static AbstractConnector getMSSQLConnectorImpl(Application application) {
        Object version = (application != null) ? application.getAttributeValue(CONNECTOR_VERSION) : null;
        if (version != null && VERSION_1.equalsIgnoreCase(version.toString().trim()))
            return new MSSQLServerConnectorV1(application);
        return new MSSQLServerConnectorV2(application);
    }
}
