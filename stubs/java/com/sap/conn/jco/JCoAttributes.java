// Stand-in for SAP JCo (sapjco3): what a destination's system tells about itself after logon.
package com.sap.conn.jco;

public interface JCoAttributes {
    String getSystemID();

    String getClient();

    String getUser();

    String getLanguage();

    String getPartnerHost();

    String getPartnerRelease();
}
