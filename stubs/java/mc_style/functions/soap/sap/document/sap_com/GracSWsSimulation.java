// Stand-in for the generated SAP GRC web-service client (no registry serves it): a simulation of a risk analysis (objects added to the analysed ones).
package mc_style.functions.soap.sap.document.sap_com;

public class GracSWsSimulation extends GracBean {

    public void setConnector(functions.rfc.sap.document.sap_com.String param) {
        set("Connector", param);
    }

    public void setSimuobtype(functions.rfc.sap.document.sap_com.String param) {
        set("Simuobtype", param);
    }

    public void setExcludesimu(functions.rfc.sap.document.sap_com.Char1 param) {
        set("Excludesimu", param);
    }

    public void setSimuobjidLst(GracTSimobjLst param) {
        set("SimuobjidLst", param);
    }
}
