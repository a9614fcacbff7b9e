// Stand-in for the generated SAP GRC web-service client (no registry serves it): an object id of a simulation.
package mc_style.functions.soap.sap.document.sap_com;

public class GracSSimobjLst extends GracBean {

    public void setSimuobjid(functions.rfc.sap.document.sap_com.String param) {
        set("Simuobjid", param);
    }
}
