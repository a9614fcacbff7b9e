// Stand-in for SAP HANA's JDBC driver class (served as com.sap.cloud.db.jdbc:ngdbc, which can't reach the
// stand-in database, so it is left out of the pom): the class name SAPHANAConnector is configured with and
// logs the jar of; the work is done by targets.hana.HANADriver.
package com.sap.db.jdbc;

public class Driver extends targets.hana.HANADriver {
}
