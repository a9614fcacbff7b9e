// Stand-in for the generated SAP GRC web-service client (no registry serves it): the request of the risk analysis service (GRAC_RISK_ANALYSIS_WOUT_NO_WS).
package mc_style.functions.soap.sap.document.sap_com;

/**
 * Each setter records its value under its element name, and a later call for the same element only
 * replaces the value. The first call fixes where that element sits in the written message.
 * HitCount, an int, is written as its decimal text, and a field set to null is left out.
 */
public class GracIdmRiskWoutNoServices extends GracBean {

    public void setLanguage(functions.rfc.sap.document.sap_com.String param) {
        set("Language", param);
    }

    public void setApplicationType(functions.rfc.sap.document.sap_com.String param) {
        set("ApplicationType", param);
    }

    public void setBusinessProc(functions.rfc.sap.document.sap_com.String param) {
        set("BusinessProc", param);
    }

    public void setHitCount(int param) {
        set("HitCount", param);
    }

    public void setReportFormat(functions.rfc.sap.document.sap_com.String param) {
        set("ReportFormat", param);
    }

    public void setRiskLevel(functions.rfc.sap.document.sap_com.String param) {
        set("RiskLevel", param);
    }

    public void setRoleType(functions.rfc.sap.document.sap_com.String param) {
        set("RoleType", param);
    }

    public void setRuleId(functions.rfc.sap.document.sap_com.String param) {
        set("RuleId", param);
    }

    public void setRuleSetId(functions.rfc.sap.document.sap_com.String param) {
        set("RuleSetId", param);
    }

    public void setSimulationRiskOnly(functions.rfc.sap.document.sap_com.Char1 param) {
        set("SimulationRiskOnly", param);
    }

    public void setUserGroup(functions.rfc.sap.document.sap_com.String param) {
        set("UserGroup", param);
    }

    public void setUserType(functions.rfc.sap.document.sap_com.String param) {
        set("UserType", param);
    }

    public void setObjectType(functions.rfc.sap.document.sap_com.String param) {
        set("ObjectType", param);
    }

    public void setOrgLevel(functions.rfc.sap.document.sap_com.String param) {
        set("OrgLevel", param);
    }

    public void setConnectorId(GracTWsApiConnectorLst param) {
        set("ConnectorId", param);
    }

    public void setObjectId(GracTWsApiObjidLst param) {
        set("ObjectId", param);
    }

    public void setSimulation(GracTWsSimulation param) {
        set("Simulation", param);
    }
}
